package com.telledex.webifce;

/**
 * Description: The API version.
 *
 */
public class ApiVersion {
    /**
     * Held as a compile-time constant, so code that reads it inlines the value and needs
     * recompiling after a change.
     */
    public static final String VERSION = "1.0.0.0";
}
