/*
 * Static helpers that build HTTP-style GMT dates, append bytes to files, format bytes as hex or
 * MAC text, build read-only string maps, choose a hardware address for the device, and read or
 * write Android system properties by reflection. The property helpers share three cached
 * reflection fields that getMethod fills on first use.
 */
package com.landerel.airplay.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class AirplayUtils {
	private static Class<?> mClassType = null;
	private static Method mGetMethod = null;
	private static Method mSetMethod = null;
	
	/** 生成http时间 */
	public static String getDate(){
		Date d = new Date();
        // Locale.US keeps day and month names in English, and the GMT zone matches the literal
        // suffix. The day of the month is not zero-padded.
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
    	sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.format(d);
	}

	public static void writeToFile(String path, byte[] b) {
		FileOutputStream os = null;
		try {
			// Opens the file in append mode, so repeated calls add to the end of an existing file.
			os = new FileOutputStream(path, true);
            os.write(b);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
	}

	public static void writeToFile(String path, String text) {
		writeToFile(path, text.getBytes());
	}

	/**
	 * Starts with a newline, then writes each byte as two lowercase hex digits followed by a
	 * space, or by a newline after every sixteenth byte. For example, bytes 0x05 and -1 give "\n05
	 * ff ".
	 */
	public static String bytes2HexString(byte[] b) {
		 String ret = "\n";
		 for (int i = 0; i < b.length; i++) {
			 String hex = Integer.toHexString(b[i] & 0xFF);
			 if (hex.length() == 1) {
				 hex = '0' + hex;
			 }
			 ret = ret + hex;
			 if (! ((i+1) % 16 == 0))
				 ret = ret + " ";
			 else
				 ret = ret + "\n";
		 }
		 return ret;
	 } //end bytes2HexString
	
	/**
	 * Pairs the arguments as key, value, key, value. An odd count returns null, and a repeated key
	 * keeps its last value.
	 */
	public static Map<String, String> map(String... values){
	    if( values.length % 2 != 0 ){
	      return null;
	    }else{
	      Map<String, String> map = new HashMap<String, String>( values.length / 2 );
	      for( int i = 0; i < values.length; i += 2 ){
	        map.put( values[ i ], values[ i + 1 ] );
	      }
	      //使得map无法被修改
	      return Collections.unmodifiableMap( map );
	    }
	 }
	
	public static boolean isBlockedHardwareAddress(byte[] a) {
        return ((a[0] & 0x02) != 0) || (a[0] == 0x00 && a[1] == 0x50 && a[2] == 0x56) ||
                (a[0] == 0x00 && a[1] == 0x1C && a[2] == 0x42) || (a[0] == 0x00 && a[1] == 0x25 && a[2] == (byte) 0xAE);
    }

    /**
     * Returns the first six-byte address, from an interface that is neither loopback nor
     * point-to-point, that isBlockedHardwareAddress does not reject. An error on one interface
     * only skips that interface.
     */
    public static byte[] getHardwareAddress() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface iface : interfaces) {
                if (iface.isLoopback() || iface.isPointToPoint()) {
                    continue;
                }
                try {
                    byte[] a = iface.getHardwareAddress();
                    if (a == null) {
                        continue;
                    }

                    if (a.length != 6) {
                        continue;
                    }

                    if (isBlockedHardwareAddress(a)) {
                        continue;
                    }

                    return Arrays.copyOfRange(a, 0, 6);
                } catch (Throwable ignore) {
                }
            }
        } catch (Throwable ignore) {
        }

        byte[] result;
        try {
            // The fallback takes the ASCII codes of the last six hex digits of the current time in
            // milliseconds. For example, a string ending "2b3f10" gives the bytes of
            // '2','b','3','f','1','0'; if this throws, the fixed array below is used.
            byte[] a = Long.toHexString(System.currentTimeMillis()).getBytes();
            result = Arrays.copyOfRange(a, a.length - 6, a.length);
        } catch (Throwable ignore) {
            result = new byte[]{0, (byte) 0xDE, (byte) 0xAD, (byte) 0xBE, (byte) 0xEF, 0};
        }

        return result;
    }
    
    /**
     * 把字节数组转换为人性易读的mac地址格式。
     */
    public static String toMacString(byte[] mac){
    	Locale defloc = Locale.getDefault();
        StringBuilder s = new StringBuilder();
        for (byte b : mac) {
        	// OR-ing with 0x100 keeps at least three hex digits, so the last two are the byte,
        	// e.g. 0x0A gives "10a" and then "0A". A negative byte sign-extends to "ffffff.." and
        	// still ends in its own two digits. An empty array leaves no colon, and
        	// deleteCharAt(-1) throws.
        	String h = Integer.toHexString(b | 0x100);
        	String temp = h.substring(h.length() - 2, h.length()).toUpperCase(defloc);
            s.append(temp);
            s.append(":");
        }
        s.deleteCharAt(s.lastIndexOf(":"));
        return s.toString();
    }
    
    /**
     * 把字节数组转换为16进制字符串
     */
    public static String toHexString(byte[] mac){
    	Locale defloc = Locale.getDefault();
        StringBuilder s = new StringBuilder();
        for (byte b : mac) {
        	String h = Integer.toHexString(b | 0x100);
        	String temp = h.substring(h.length() - 2, h.length()).toUpperCase(defloc);
            s.append(temp);
        }
        return s.toString();
    }
    
    /**
     * 合并字节
     */
    public static byte[] byteMerger(byte[] arr_1, byte[] arr_2){
     //byte类型的数组arr_3的长度是arr_1和arr_2的长度之和
     byte[] arr_3 = new byte[arr_1.length+arr_2.length];
     //两个数组合并成一个数组
     System.arraycopy(arr_1, 0, arr_3, 0, arr_1.length);
     System.arraycopy(arr_2, 0, arr_3, arr_1.length, arr_2.length);
     return arr_3;
    }
    
    
	/**
	 * Looks up android.os.SystemProperties and its get and set methods once, then caches them. On
	 * failure it clears mClassType, so the next call tries again, and it returns false.
	 */
	private static boolean getMethod() {
		if (mClassType == null) {
			try {
				mClassType = Class.forName("android.os.SystemProperties");
				mSetMethod = mClassType.getDeclaredMethod("set",
						new Class[] { String.class, String.class });
				mGetMethod = mClassType.getDeclaredMethod("get",
						new Class[] { String.class });
			} catch (Exception e) {
				e.printStackTrace();
				mClassType = null;
				return false;
			}
		}
		return true;
	}

	/** 获取android属性 */
	public static String SystemGetPro(String key) {
		String value = null;
		if (!getMethod()) {
			return value;
		}
		try {
			// get is static, so the receiver passed to invoke is ignored; a failed call leaves
			// value null.
			value = (String) mGetMethod.invoke(mClassType, key);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	/** 设置android属性 */
	public static Boolean SystemSetPro(String key, String value) {
		if (!getMethod()) {
			return false;
		}
		try {
			mSetMethod.invoke(mClassType, key, value);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	public static void deleteFile(String filePath){
		File tempFile = new File(filePath);
		if(tempFile.exists()){
			tempFile.delete();
		}
	}
}
