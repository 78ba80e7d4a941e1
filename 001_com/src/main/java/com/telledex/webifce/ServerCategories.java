package com.telledex.webifce;

/**
 * Description: This class is a "data" class, which stores
 * data about server categories.
 *
 */
public enum ServerCategories {
    /**
     * EnumSet iteration and ordinals follow this declaration order.
     */
    NONE,
    LTE,
    SAMBA,
}
