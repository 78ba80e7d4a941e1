/*
 * Holds the common pingback fields, with chainable setters, and turns an instance into a key/value
 * map by reflection. getMembersMap asks getAllFields for the declared fields of the runtime class
 * and of each superclass below Object. It then reads each field's value into a map keyed by the
 * field name, so a subclass's fields are included without extra code. Renaming a field changes its
 * key in the output.
 */
package com.telledex.miscservice.pingback;

import android.util.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BasePingbackInfo {

    // Field names are serialized as pingback keys via reflection
    private String t = "";
    private String pf = "";
    private String p = "";
    private String p1 = "";
    private String p2 = "";
    private String pu = "";
    private String deviceid = "";

    public BasePingbackInfo(){}

    public String getT() {
        return this.t;
    }

    public BasePingbackInfo setT(String t) {
        this.t = t;
        return this;
    }

    public String getPf() {
        return this.pf;
    }

    public BasePingbackInfo setPf(String pf) {
        this.pf = pf;
        return this;
    }

    public String getP() {
        return this.p;
    }

    public BasePingbackInfo setP(String p) {
        this.p = p;
        return this;
    }

    public String getP1() {
        return this.p1;
    }

    public BasePingbackInfo setP1(String p1) {
        this.p1 = p1;
        return this;
    }

    public String getP2() {
        return this.p2;
    }

    public BasePingbackInfo setP2(String p2) {
        this.p2 = p2;
        return this;
    }

    public String getPu() {
        return this.pu;
    }

    public BasePingbackInfo setPu(String pu) {
        this.pu = pu;
        return this;
    }

    public String getDeviceid() {
        return this.deviceid;
    }

    public BasePingbackInfo setDeviceid(String deviceid) {
        this.deviceid = deviceid;
        return this;
    }

    public Map<String, Object> getMembersMap() {

        Map<String, Object> resultMap = new HashMap<String, Object>();

        try {
            List<Field> fields = this.getAllFields(new ArrayList<Field>(), this.getClass());

            for (Field field : fields) {
                // The fields are private, so without setAccessible the get below would throw
                // IllegalAccessException.
                if (!field.isAccessible()) {
                    field.setAccessible(true);
                }
                // A HashMap keeps no order. Subclass fields are listed first, so if a subclass
                // declares a field with the same name as one here, the value read later from this
                // class replaces it.
                resultMap.put(field.getName(), field.get(this));
            }

        } catch (Exception e) {
            // Any reflection failure is only logged, and the map built up to that point is
            // returned, so the output can be partial.
            Log.d("Pingback", "serialize pingback failed", e);
        }

        return resultMap;
    }

    /**
     * Appends the declared fields of type, then recurses into its superclass, stopping once the
     * superclass is Object. The same list is filled and returned. For a direct subclass that gives
     * its own fields, then this class's fields, then the walk stops.
     */
    public List<Field> getAllFields(List<Field> fields, Class<?> type) {
        fields.addAll(Arrays.asList(type.getDeclaredFields()));
        if (type.getSuperclass() != null && type.getSuperclass().isAssignableFrom(Object.class) == false) {
            fields = getAllFields(fields, type.getSuperclass());
        }
        return fields;
    }

}
