// Stand-in for org.cybergarage.upnp.IconList of the UPnP library, which is not served.
package org.cybergarage.upnp;

import java.util.Vector;

public class IconList extends Vector<Icon> {
	private static final long serialVersionUID = 1L;
}
