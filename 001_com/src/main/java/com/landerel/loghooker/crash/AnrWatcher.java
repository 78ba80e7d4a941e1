/*
 * Exposes a static init entry point whose body performs no work.
 */
package com.landerel.loghooker.crash;

public class AnrWatcher {
    public static void init() {
    }
}
