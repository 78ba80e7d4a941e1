/* Stand-in for the network-diagnosis SDK's file types (com.netdoc, not served): the type its callers name. */
package com.netdoc;

public enum FileType {
    TYPE_F4V
}
