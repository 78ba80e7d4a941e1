// Stand-in for the renderer SDK's DlnaMediaModel, which is not served: the item a control point
// describes in its DIDL-Lite metadata. Missing fields read as "", never null.
package com.iqiyi.android.dlna.sdk.mediarenderer;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class DlnaMediaModel {
	private String url = "";
	private String title = "";
	private String artist = "";
	private String album = "";
	private String albumUri = "";
	private String objectClass = "";

	public DlnaMediaModel() {
	}

	/**
	 * Reads the first item of DIDL-Lite metadata; metadata that is empty or not XML gives a model
	 * with no fields set.
	 */
	static DlnaMediaModel parse(String didl) {
		DlnaMediaModel model = new DlnaMediaModel();
		if (didl == null || didl.trim().length() == 0) {
			return model;
		}
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(didl)));
			Element item = firstByName(doc.getDocumentElement(), "item");
			Element root = item != null ? item : doc.getDocumentElement();
			model.title = text(root, "title");
			model.artist = text(root, "artist");
			if (model.artist.length() == 0) {
				model.artist = text(root, "creator");
			}
			model.album = text(root, "album");
			model.albumUri = text(root, "albumArtURI");
			model.objectClass = text(root, "class");
			model.url = text(root, "res");
		} catch (Exception e) {
			org.cybergarage.util.Debug.message("bad DIDL-Lite metadata: " + e);
		}
		return model;
	}

	private static Element firstByName(Element root, String localName) {
		if (localName.equals(root.getLocalName())) {
			return root;
		}
		NodeList list = root.getElementsByTagNameNS("*", localName);
		return list.getLength() > 0 ? (Element) list.item(0) : null;
	}

	private static String text(Element root, String localName) {
		Element e = firstByName(root, localName);
		if (e == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
				sb.append(n.getNodeValue());
			}
		}
		return sb.toString().trim();
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getTitle() {
		return title;
	}

	public String getArtist() {
		return artist;
	}

	public String getAlbum() {
		return album;
	}

	public String getAlbumUri() {
		return albumUri;
	}

	/** The UPnP class, e.g. "object.item.videoItem.movie". */
	public String getObjectClass() {
		return objectClass;
	}

	@Override
	public String toString() {
		return "DlnaMediaModel{" + objectClass + ", " + title + ", " + url + "}";
	}
}
