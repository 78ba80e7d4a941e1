package com.telledex.utils;

/**
 * HTML and XML escaping for URLs and metadata pushed by phones, done by commons-lang3.
 */
public class StringEscapeUtils {

    public static String unescapeHtml4(String input) {
        return org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(input);
    }

    /**
     * HTML 4.0 escaping (the callers' name for escapeHtml4).
     */
    public static String escapeHtm4(String input) {
        return org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(input);
    }

    public static String escapeXml(String input) {
        return org.apache.commons.lang3.StringEscapeUtils.escapeXml10(input);
    }
}
