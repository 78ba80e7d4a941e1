/*
 * Declares an empty package-private interface with no members.
 */
package com.telledex.ota;

interface NULL {
}
