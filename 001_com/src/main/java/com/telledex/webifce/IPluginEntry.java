package com.telledex.webifce;

import android.content.Context;

import java.util.EnumSet;

/**
 * Description:
 * This interface should be implemented by all plugins. It contains the
 * initialization and control functions of a plugin. A plugin is
 * initialized with a context, a url and a category.
 *
 */
public interface IPluginEntry {
    /**
     * The request feature LTE
     */
    public static final int FEATURE_LTE = 0x01; // 0000 0000 0000 0001
    /**
     * Each feature owns one bit, so flags combine with OR: FEATURE_LTE | FEATURE_SAMBA = 0x03.
     */
    public static final int FEATURE_SAMBA = 0x02; // 0000 0000 0000 0010

    /**
     * Several server categories can be passed at once through the EnumSet.
     */
    void initPlugin(Context context, String url, EnumSet<ServerCategories> serverCategories);

    void setCommandDisposer(ICommandDisposer cmdDisposer);

    void enable();

    void disable();
}
