/*
 * Holds a fixed version string that other code reads as a constant.
 */
package com.landerel;

public class ApiVersion {
    public static final String VERSION = "1.0.0.7";
}
