// Stand-in for org.cybergarage.upnp.Icon of the UPnP library, which is not served: one entry of the
// device description's icon list.
package org.cybergarage.upnp;

public class Icon {
	private final int width;
	private final int height;
	private final String depth;
	private final String url;

	/** url is the file name the icon is served under, relative to the description. */
	public Icon(int width, int height, String depth, String url) {
		this.width = width;
		this.height = height;
		this.depth = depth;
		this.url = url;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public String getDepth() {
		return depth;
	}

	public String getURL() {
		return url;
	}
}
