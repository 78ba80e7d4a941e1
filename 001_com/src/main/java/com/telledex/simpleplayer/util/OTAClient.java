/*
 * Asks an update server whether a newer firmware exists on a named release channel and turns the
 * answer into an OTAInfo. The shared instance needs initialize before checkOTA, which reads its
 * HTTP client. checkOTA posts the device details as a form and reads back a "<br>"-separated list
 * of channel=url pairs. It then downloads the XML descriptor at the url for the requested channel
 * and hands it to parseXML. Static helpers convert between six-digit version strings and dotted
 * four-part versions.
 */
package com.telledex.simpleplayer.util;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.telledex.simpleplayer.core.util.PLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OTAClient {
    
    public static final String TAG = "OTAClient";
    
    public static final String CHANNEL_STABLE = "stable";
    public static final String CHANNEL_BETA = "beta";
    public static final String CHANNEL_DEVELOP = "develop";
    
    private static final String OTA_SERVER_URL = "https://updates.example/otaupdate/update";
    private static final long TIMEOUT = 15000;
    private static final TimeUnit TIMEOUT_UNIT = TimeUnit.MILLISECONDS;
    
    private static final String DEFAULT_DEVICEID = "0";
    
    /**
     * Created lazily under the class lock by getInstance, so every caller shares one client and
     * its timeouts.
     */
    private static OTAClient sInstance;
    
    /**
     * Set by initialize and cleared by destory; both requests in checkOTA run on this client with
     * 15 second connect and read timeouts.
     */
    private OkHttpClient mHttpClient;
    
    public synchronized static OTAClient getInstance() {
        if (null == sInstance) {
            sInstance = new OTAClient();
        }
        return sInstance;
    }
    
    private OTAClient() {
        
    }
    
    public void initialize() {
        mHttpClient = new OkHttpClient();
        mHttpClient.setConnectTimeout(TIMEOUT, TIMEOUT_UNIT);
        mHttpClient.setReadTimeout(TIMEOUT, TIMEOUT_UNIT);
    }
    
    public void destory() {
        mHttpClient = null;
    }
    
    /**
     * Uses the device name as the board too, sends deviceId "0" and leaves out id.
     */
    public OTAInfo checkOTA(String device, String firmware, String channel) {
        return checkOTA(device, device, firmware, DEFAULT_DEVICEID, null, channel);
    }
    
    /**
     * Returns null when the channel is missing, either request answers other than 200, or an
     * IOException occurs. Returns an empty OTAInfo when the server answered but offers nothing to
     * install, so callers can tell a failed check from an up-to-date device.
     */
    public OTAInfo checkOTA(String device, String board, String firmware, String deviceId, String id, String channel) {
        PLog.d(TAG, "checkOTA");
        // The channel selects which channel=url pair to follow, so without it no descriptor can be
        // picked.
        if (null == channel) {
            PLog.d(TAG, "channel must be set!");
            return null;
        }
        
        // Only non-null values become form fields; addEncoded sends each value as given, without
        // percent-encoding it.
        FormEncodingBuilder feb = new FormEncodingBuilder();
        if (null != device) {
            feb.addEncoded("device", device);
        }
        if (null != board) {
            feb.addEncoded("board", board);
        }
        if (null != firmware) {
            feb.addEncoded("firmware", firmware);
        }
        if (null != deviceId) {
            feb.addEncoded("deviceId", deviceId);
        }
        if (null != id) {
            feb.addEncoded("id", id);
        }
        
        Request.Builder builder = new Request.Builder();
        builder.url(OTA_SERVER_URL);
        builder.post(feb.build());
        
        try {
            Response response = mHttpClient.newCall(builder.build()).execute();
            if (200 != response.code()) {
                PLog.d(TAG, "request ota server error: " + response.code());
                return null;
            }
            
            // Stripping line breaks leaves "<br>" as the only separator, so
            // "stable=u1<br>\nbeta=latest" becomes the two entries "stable=u1" and "beta=latest".
            String result = response.body().string().replaceAll("\n|\r", ""); // remove all lineseparators
            // parse result
            String[] lines = result.split("<br>");
            String xmlUrl = null;
            // split drops trailing empty strings, so this is reached only when the body holds
            // nothing but "<br>" separators; an empty body still yields one empty entry.
            if (0 == lines.length) {
                PLog.d(TAG, "ota server response invalid, content: " + result);
                return new OTAInfo();
            }
            
            // Entries are checked in order and the first one for the channel wins; a "no available
            // version" entry ends the check even if it comes after other entries.
            for (String line : lines) {
                if ("no available version".equals(line)) {
                    PLog.d(TAG, "no available version");
                    return new OTAInfo();
                }
                // A line must split into exactly two parts, so an entry whose url itself contains
                // "=" is never matched.
                String[] kv = line.split("=");
                if (2 == kv.length && channel.equals(kv[0])) {
                    xmlUrl = kv[1];
                    break;
                }
            }
            
            if (null == xmlUrl) {
                PLog.d(TAG, "ota server response invalid, content: " + result);
                return new OTAInfo();
            }
            
            // "latest" in place of a url means the channel has nothing newer for this device.
            if ("latest".equals(xmlUrl)) {
                PLog.d(TAG, "no available version in this channel");
                return new OTAInfo();
            }
            
            builder = new Request.Builder();
            // The second request fetches the descriptor from whatever url the server listed.
            Response xmlResponse = mHttpClient.newCall(builder.url(xmlUrl).get().build()).execute();
            if (200 != xmlResponse.code()) {
                PLog.d(TAG, "request ota xml error: " + xmlResponse.code());
                return null;
            }
            
            String xml = xmlResponse.body().string();
            OTAInfo info = parseXML(xml);
            // An incomplete descriptor is still returned after logging, so callers must check
            // isValid themselves.
            if (!info.isValid()) {
                PLog.d(TAG, "parse ota xml error, xml:" + xml);
            }
            PLog.d(TAG, "checkOTA end");
            return info;
            
        } catch (IOException e) {
            PLog.d(TAG, "IOException occur, msg:" + e.getMessage());
            e.printStackTrace();
        }
        
        return null;
    }
    
    /**
     * Expects update, then command, then url, md5 and version elements. Any exception stops
     * parsing and returns the fields filled so far.
     */
    private OTAInfo parseXML(String xml) {
        OTAInfo info = new OTAInfo();
        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // refuse DTDs so external entities cannot be resolved, where the parser supports it
            try {
                dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                dbFactory.setExpandEntityReferences(false);
            }
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
            
            Element docE = doc.getDocumentElement();
            if (!"update".equals(docE.getNodeName())) {
                return info;
            }
            Node commandNode = docE.getFirstChild();
            // Skips leading text such as whitespace, so only the first element child of the root
            // is taken as the command.
            while (null != commandNode && Node.ELEMENT_NODE != commandNode.getNodeType()) {
                commandNode = commandNode.getNextSibling();
            }
            if (null != commandNode && "command".equals(commandNode.getNodeName())) {
                NodeList infoNodeList = commandNode.getChildNodes();
                if (null != infoNodeList) {
                    int length = infoNodeList.getLength();
                    Node infoNode;
                    for (int i = 0; i < length; ++i) {
                        infoNode = infoNodeList.item(i);
                        if (null != infoNode) {
                            if ("url".equals(infoNode.getNodeName())) {
                                // An empty element has no first child, so reading its value throws
                                // and parsing stops with the fields set before it.
                                info.url = infoNode.getFirstChild().getNodeValue();
                            } else if ("md5".equals(infoNode.getNodeName())) {
                                info.md5 = infoNode.getFirstChild().getNodeValue();
                            } else if ("version".equals(infoNode.getNodeName())) {
                                info.version = toDotVersion(infoNode.getFirstChild().getNodeValue());
                            }
                        }
                    }
                }
            }
            
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info;
    }
    
    
    public static class OTAInfo {
        
        public String version;
        public String url;
        public String md5;
        
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("[");
            builder.append("version: ");
            builder.append(version);
            builder.append(", url: ");
            builder.append(url);
            builder.append(", md5: ");
            builder.append(md5);
            builder.append("]");
            return builder.toString();
        }
        
        /**
         * Requires a non-empty version and url; md5 is not checked.
         */
        public boolean isValid() {
            return null != version && !"".equals(version) && null != url && !"".equals(url);
        }
        
    }
    
    public static String toDotVersion(String versionString) {
        if (null == versionString  || 6 != versionString.length()) {
            return null;
        }
        
        try {
            int major = Integer.parseInt(versionString.substring(0, 1));
            int minor = Integer.parseInt(versionString.substring(1, 3));
            int revision = Integer.parseInt(versionString.substring(3, 4));
            int build = Integer.parseInt(versionString.substring(4, 6));
            // parseInt accepts a sign, so "1-1305" parses minor as -1 and is rejected here.
            if (major >= 0 && minor >= 0 && revision >= 0 && build >= 0) {
                return String.valueOf(major) + "." 
                        + String.valueOf(minor) + "."
                        + String.valueOf(revision) + "."
                        + String.valueOf(build);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        
        return null;
    }
    
    public static String toNumVersion(String versionString) {
        if (null == versionString) {
            return null;
        }
        
        String[] splits = versionString.split("\\.");
        if (4 != splits.length) {
            return null;
        }
        try {
            int major = Integer.parseInt(splits[0]);
            int minor = Integer.parseInt(splits[1]);
            int revision = Integer.parseInt(splits[2]);
            int build = Integer.parseInt(splits[3]);
            if (major >= 0 && minor >= 0 && revision >= 0 && build >= 0
                    && major <= 9 && minor <= 99 && revision <= 9 && build <= 99) {
                return String.valueOf(major) + String.format("%02d", minor) 
                        + revision + String.format("%02d", build);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        
        return null;
    }
}
