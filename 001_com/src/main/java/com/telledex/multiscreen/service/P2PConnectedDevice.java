/*
 * Address and name of a connected P2P device; toString joins them as address|name.
 */
package com.telledex.multiscreen.service;

class P2PConnectedDevice {
	public String address;
	public String name;
	
	@Override
	public String toString() {
		return new String(address + "|" + name);
	}
}
