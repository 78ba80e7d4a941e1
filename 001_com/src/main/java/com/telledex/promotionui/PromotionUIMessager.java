/*
 * Static gateway to the service's StateProperties for code that holds no reference to it.
 * Observers added before setProp are queued in sObservers and moved onto the prop when setProp
 * runs. Once a prop is set, adds and removes go straight to it, and setState and notify are
 * dropped while none is set.
 */
package com.telledex.promotionui;

import com.telledex.tvguotools.util.StateProperties;

import java.util.LinkedList;
import java.util.List;

public class PromotionUIMessager {

    private static List<StateProperties.PropObserver> sObservers;
    private static StateProperties sProp;

    static {
        sObservers = new LinkedList<StateProperties.PropObserver>();
    }

    /**
     * Observers already on an earlier prop stay there; only queued ones are moved.
     */
    static void setProp(StateProperties prop) {
        sProp = prop;

        for (StateProperties.PropObserver po : sObservers) {
            sProp.addObserver(po);
        }
        sObservers.clear();
    }

    public static void setState(String key, Object value) {
        if (sProp != null) {
            sProp.set(key, value);
        }
    }

    public static void notify(String key, Object value) {
        if (sProp != null) {
            sProp.notify(key, value);
        }
    }

    public static void addObserver(StateProperties.PropObserver observer) {
        if (sProp != null) {
            sProp.addObserver(observer);
        } else {
            sObservers.add(observer);
        }
    }

    public static void removeObserver(StateProperties.PropObserver observer) {
        if (sProp != null) {
            sProp.removeObserver(observer);
        } else {
            sObservers.remove(observer);
        }
    }
}
