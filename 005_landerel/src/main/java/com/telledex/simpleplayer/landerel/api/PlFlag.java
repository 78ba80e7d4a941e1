/*
 * Gson target for the flag JSON: auth values, main entry and backups.
 */
package com.telledex.simpleplayer.landerel.api;

import java.util.List;

class PlFlag {
    LiveAuth auth;
    String main;
    List<String> backup;
}
