package com.telledex.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The network as the device sees it: state, addresses, Wi-Fi SSID, signal and link speed. The LTE
 * and device-AP members go through the {@link com.telledex.android.hideapi.WifiManager} wrapper.
 */
public class NetProfile {
    private static final String TAG = "NetProfile";

    /** What getIp answers when there is no address. */
    public static final String NO_IP = "Guest";

    private static final String P2P_INTERFACE = "p2p0";
    private static final int PING_TIMEOUT = 3000;

    private static volatile boolean sIsHotspot = false;
    private static final Set<String> sCaptiveSsids = Collections.synchronizedSet(new HashSet<String>());

    private static Context context() {
        return ContextUtil.getContext();
    }

    private static ConnectivityManager connectivity() {
        Context c = context();
        return c == null ? null : (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static WifiManager wifi() {
        Context c = context();
        return c == null ? null : (WifiManager) c.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    private static com.telledex.android.hideapi.WifiManager hideWifi() {
        return new com.telledex.android.hideapi.WifiManager(wifi());
    }

    @SuppressWarnings("deprecation")
    private static NetworkInfo activeInfo() {
        ConnectivityManager cm = connectivity();
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /**
     * True when a network is connected.
     */
    @SuppressWarnings("deprecation")
    public static boolean isAvaliable() {
        NetworkInfo info = activeInfo();
        return info != null && info.isConnected();
    }

    public static boolean isAvailable() {
        return isAvaliable();
    }

    /**
     * The ConnectivityManager type of the connected network, -1 when none.
     */
    @SuppressWarnings("deprecation")
    public static int getNetworkType() {
        NetworkInfo info = activeInfo();
        return (info != null && info.isConnected()) ? info.getType() : -1;
    }

    /**
     * "WIFI", "ETHERNET", "MOBILE"..., "" when not connected.
     */
    @SuppressWarnings("deprecation")
    public static String getNetworkTypeName() {
        NetworkInfo info = activeInfo();
        return (info != null && info.isConnected()) ? info.getTypeName() : "";
    }

    public static boolean isHotspot() {
        return sIsHotspot;
    }

    public static void setHotspot(boolean isHotspot) {
        sIsHotspot = isHotspot;
    }

    /**
     * The IPv4 address of the active interface, else of the first interface that has one
     * (loopback and p2p0 aside); "Guest" when there is none.
     */
    public static String getIp() {
        String name = getActivedNetworkInerfaceName();
        if (!StringUtils.isEmpty(name)) {
            String ip = getIp(name);
            if (!NO_IP.equals(ip)) {
                return ip;
            }
        }
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (ni.isLoopback() || !ni.isUp() || P2P_INTERFACE.equals(ni.getName())) {
                    continue;
                }
                String ip = ipv4Of(ni);
                if (ip != null) {
                    return ip;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "getIp failed", e);
        }
        return NO_IP;
    }

    /**
     * The IPv4 address of the named interface, "Guest" when it has none; an empty name (the
     * service state machine's "no interface chosen") means the active network's.
     */
    public static String getIp(String interfaceName) {
        if (StringUtils.isEmpty(interfaceName)) {
            return getIp();
        }
        try {
            NetworkInterface ni = NetworkInterface.getByName(interfaceName);
            String ip = ni == null ? null : ipv4Of(ni);
            return ip != null ? ip : NO_IP;
        } catch (Exception e) {
            Log.w(TAG, "getIp " + interfaceName + " failed", e);
            return NO_IP;
        }
    }

    /**
     * The address on the Wi-Fi Direct interface, "Guest" when it has none.
     */
    public static String getP2PIp() {
        return getIp(P2P_INTERFACE);
    }

    private static String ipv4Of(NetworkInterface ni) {
        for (InetAddress address : Collections.list(ni.getInetAddresses())) {
            if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                return address.getHostAddress();
            }
        }
        return null;
    }

    /**
     * The address without its last number, "192.168.1.20" gives "192.168.1."; "" without an
     * address.
     */
    public static String getSubnetIp() {
        String ip = getIp();
        int dot = ip.lastIndexOf('.');
        return (NO_IP.equals(ip) || dot < 0) ? "" : ip.substring(0, dot + 1);
    }

    /**
     * The last number of the address, "192.168.1.20" gives "20"; the input itself when it has no
     * dot.
     */
    public static String getIpIndentity(String ip) {
        if (ip == null) {
            return "";
        }
        int dot = ip.lastIndexOf('.');
        return dot < 0 ? ip : ip.substring(dot + 1);
    }

    /**
     * The name of the interface carrying the active network ("wlan0", "eth0"...), null when not
     * connected.
     */
    public static String getActivedNetworkInerfaceName() {
        ConnectivityManager cm = connectivity();
        if (cm == null || !isAvaliable()) {
            return null;
        }
        try {
            android.net.LinkProperties lp = cm.getLinkProperties(cm.getActiveNetwork());
            return lp == null ? null : lp.getInterfaceName();
        } catch (Exception e) {
            Log.w(TAG, "getActivedNetworkInerfaceName failed", e);
            return null;
        }
    }

    @SuppressWarnings("deprecation")
    private static WifiInfo wifiInfo() {
        WifiManager wm = wifi();
        return wm == null ? null : wm.getConnectionInfo();
    }

    /**
     * The connected Wi-Fi SSID without quotes, "" when none.
     */
    @SuppressWarnings("deprecation")
    public static String getSSID() {
        WifiInfo info = wifiInfo();
        String ssid = info == null ? null : info.getSSID();
        if (ssid == null || WifiManager.UNKNOWN_SSID.equals(ssid)) {
            return "";
        }
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    public static int getRssi() {
        WifiInfo info = wifiInfo();
        return info == null ? -127 : info.getRssi();
    }

    /**
     * 0 (none) to 4 (full bars).
     */
    @SuppressWarnings("deprecation")
    public static int getRssiLevel(int rssi) {
        return WifiManager.calculateSignalLevel(rssi, 5);
    }

    /**
     * Mbps, 0 when not on Wi-Fi.
     */
    public static int getLinkSpeed() {
        WifiInfo info = wifiInfo();
        return info == null ? 0 : Math.max(info.getLinkSpeed(), 0);
    }

    /**
     * The MAC of eth0 (else wlan0) as 12 upper-case hex digits, "" when none can be read.
     */
    public static String getMacAddressEthFirst() {
        return getMacAddressEthFirstWithColon().replace(":", "");
    }

    /**
     * The MAC of eth0 (else wlan0) as "AA:BB:CC:DD:EE:FF", "" when none can be read.
     */
    public static String getMacAddressEthFirstWithColon() {
        for (String name : new String[] {"eth0", "wlan0"}) {
            try {
                NetworkInterface ni = NetworkInterface.getByName(name);
                byte[] mac = ni == null ? null : ni.getHardwareAddress();
                if (mac != null && mac.length > 0) {
                    StringBuilder sb = new StringBuilder();
                    for (byte b : mac) {
                        if (sb.length() > 0) {
                            sb.append(':');
                        }
                        sb.append(String.format(Locale.US, "%02X", b));
                    }
                    return sb.toString();
                }
            } catch (Exception e) {
                Log.w(TAG, "read mac of " + name + " failed", e);
            }
        }
        return "";
    }

    /**
     * Milliseconds to reach the address, -1 when it does not answer.
     */
    public static long getConnectivitySpeed(String ip) {
        if (StringUtils.isEmpty(ip)) {
            return -1;
        }
        try {
            long start = System.currentTimeMillis();
            boolean reachable = InetAddress.getByName(ip).isReachable(PING_TIMEOUT);
            return reachable ? System.currentTimeMillis() - start : -1;
        } catch (Exception e) {
            Log.w(TAG, "ping " + ip + " failed", e);
            return -1;
        }
    }

    /**
     * Milliseconds to reach the Wi-Fi gateway, -1 when unknown or unreachable.
     */
    @SuppressWarnings("deprecation")
    public static long getConnectivityToGateway() {
        WifiManager wm = wifi();
        if (wm == null || wm.getDhcpInfo() == null || wm.getDhcpInfo().gateway == 0) {
            return -1;
        }
        int gw = wm.getDhcpInfo().gateway;
        String ip = (gw & 0xff) + "." + ((gw >> 8) & 0xff) + "." + ((gw >> 16) & 0xff) + "."
                + ((gw >> 24) & 0xff);
        return getConnectivitySpeed(ip);
    }

    public static int getLteSignalLevel() {
        return hideWifi().getLteSignalLevel();
    }

    public static int getLteCarrierID() {
        return hideWifi().getLteCarrier();
    }

    public static int getLteMode() {
        return hideWifi().getLteMode();
    }

    public static boolean reconnect4G() {
        return hideWifi().reconnect4G();
    }

    public static boolean disconnect4G() {
        return hideWifi().disconnect4G();
    }

    /**
     * Sets the SSID, password and hidden flag of the device's own access point.
     */
    public static void setLandeRelSSid(String ssid, String password, boolean hidden) {
        hideWifi().setP2pGoParams(ssid, password, hidden);
    }

    /**
     * {ssid, password, hidden ("1"/"0")} of the device's own access point.
     */
    public static String[] getLandeRelSSid() {
        return hideWifi().getP2pGoParams();
    }

    /**
     * True for a network that addWifiConfiguration was told sits behind a captive portal.
     */
    public static boolean isCaptiveNetwork(String ssid) {
        return ssid != null && sCaptiveSsids.contains(ssid);
    }

    /**
     * Adds (or replaces) the network sent by the phone during smart config and connects to it.
     * type: 0 open, 1 WEP, otherwise WPA/WPA2-PSK. A captive-portal network also has the portal
     * set up once connected.
     */
    @SuppressWarnings("deprecation")
    public static void addWifiConfiguration(String ssid, String pwd, int type, boolean isHotspot,
            boolean isCaptivePortal, String ip) {
        Log.d(TAG, "addWifiConfiguration " + ssid + " type=" + type + " hotspot=" + isHotspot
                + " captive=" + isCaptivePortal + " ip=" + ip);
        if (StringUtils.isEmpty(ssid)) {
            return;
        }
        if (isCaptivePortal) {
            sCaptiveSsids.add(ssid);
        } else {
            sCaptiveSsids.remove(ssid);
        }
        setHotspot(isHotspot);
        WifiManager wm = wifi();
        if (wm == null) {
            return;
        }
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        if (type == 0 || StringUtils.isEmpty(pwd)) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else if (type == 1) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.wepKeys[0] = "\"" + pwd + "\"";
            config.wepTxKeyIndex = 0;
        } else {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            config.preSharedKey = "\"" + pwd + "\"";
        }
        int netId = wm.addNetwork(config);
        if (netId >= 0) {
            wm.enableNetwork(netId, true);
            wm.saveConfiguration();
            if (isCaptivePortal) {
                hideWifi().setupCaptivePortal();
            }
        } else {
            Log.w(TAG, "addNetwork failed for " + ssid);
        }
    }
}
