/*
 * Common base for pingback records. It holds the fields every record shares and offers setters
 * that return this for chaining. getMembersMap turns any subclass instance into a map of field
 * name to value by reflection, so each private field name is the key under which its value is
 * reported.
 */
package com.telledex.pingback.info;

import android.util.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BasePingbackInfo {
	private String t = "";
	private String pf = "";
	private String p = "";
	private String p1 = "";
	private String p2 = "";
	private String pu = "";
	//新老pingback的设备id字段统一在base类中处理，其他字段则分在各自的子类中
	private String deviceid = "";
	
	public BasePingbackInfo() {
		
	}
	
	public String getT() {
		return t;
	}
	
	/**
	 * t参数，即消息类型
	 */
	public BasePingbackInfo setT(String t) {
		this.t = t;
		return this;
	}
	
	public String getPf() {
		return pf;
	}
	
	/**
	 * pf参数, 产品标识
	 */
	public BasePingbackInfo setPf(String pf) {
		this.pf = pf;
		return this;
	}
	
	public String getP() {
		return p;
	}
	
	/**
	 * p参数，分组标识
	 */
	public BasePingbackInfo setP(String p) {
		this.p = p;
		return this;
	}
	
	public String getP1() {
		return p1;
	}
	
	/**
	 * p1参数，软件标识
	 */
	public BasePingbackInfo setP1(String p1) {
		this.p1 = p1;
		return this;
	}
	
	public String getP2() {
		return p2;
	}
	
	/**
	 * p2参数：硬件标识
	 */
	public BasePingbackInfo setP2(String p2) {
		this.p2 = p2;
		return this;
	}
	
	public String getPu() {
		return pu;
	}
	
	/**
	 * pu参数，渠道标识
	 */
	public BasePingbackInfo setPu(String pu) {
		this.pu = pu;
		return this;
	}
	
	public String getDeviceid() {
		return deviceid;
	}
	
	/**
	 * 设备id
	 */
	public BasePingbackInfo setDeviceid(String deviceid) {
		this.deviceid = deviceid;
		return this;
	}
	
	/**
	 * Fields of the runtime class come first and base fields last, so if a subclass declared a
	 * field with a base field's name, the base value would win. If reflection fails partway, the
	 * partly filled map is returned after logging.
	 */
	public Map<String, Object> getMembersMap() {
		Map<String, Object> properties = new HashMap<String, Object>();
		try {
			List<Field> fields = getAllFields(new ArrayList<Field>(),this.getClass());
			for (Field f : fields) {
				if (!f.isAccessible()) {
					f.setAccessible(true);
				}				
		    	properties.put(f.getName(), f.get(this));
			}
		} catch(Exception e) {
			Log.d("Pingback", "serialize pingback failed", e);
		}
		
		return properties;
	}
	
	public List<Field> getAllFields(List<Field> listFields, Class<?> type) {  
        listFields.addAll(Arrays.asList(type.getDeclaredFields())); 
        
        // Recursion stops at Object, since only Object itself is assignable from Object. For
        // PlayerPingbackInfo, the walk covers that class and BasePingbackInfo.
        if (type.getSuperclass() != null && !type.getSuperclass().isAssignableFrom(java.lang.Object.class)) {
            getAllFields(listFields, type.getSuperclass());  
        }  
        return listFields;  
    } 
}
