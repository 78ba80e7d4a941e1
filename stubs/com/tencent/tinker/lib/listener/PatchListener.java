// Stand-in for the patch library's com.tencent.tinker.lib.listener.PatchListener (not served as a
// usable jar).
package com.tencent.tinker.lib.listener;

public interface PatchListener {
    /** Checks a received patch file and starts patching it; 0 when started, else an error code. */
    int onPatchReceived(String path, boolean isUpgrade);
}
