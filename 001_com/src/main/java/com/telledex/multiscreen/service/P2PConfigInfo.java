/*
 * A plain holder of P2P settings, all stored as strings: max, period and type values for the
 * player, leisure and up roles, plus cache options.
 */
package com.telledex.multiscreen.service;

class P2PConfigInfo {
	public String p2p;
	public String player;
	public String leisure;
	
	public String playerMax;
	public String leisureMax;
	public String upMax;
	
	public String playerPeriod;
	public String leisurePeriod;
	public String upPeriod;
	
	public String playerType;
	public String leisureType;
	public String upType;
	
	public String cacheType;
	public String cachePeriod;
	public String toFlash;
	
}
