/*
 * Holds the HTML video API version as a constant string.
 */
package com.landerel.htmlvideoapi;

public class HtmlApiVersion {

    public static final String VERSION = "1.0.0.9";
}
