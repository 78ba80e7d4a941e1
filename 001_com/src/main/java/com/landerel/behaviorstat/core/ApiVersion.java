/*
 * Holds the statistics core API version as a constant string.
 */
package com.landerel.behaviorstat.core;

public class ApiVersion {

    public static final String VERSION = "1.0.0.0";
}
