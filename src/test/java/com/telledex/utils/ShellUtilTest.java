package com.telledex.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ShellUtilTest {

    @Test(timeout = 20000)
    public void aCommandWithMuchErrorOutputEndsWithBothOutputs() {
        ShellUtil.CommandResult r = ShellUtil.execCommand(
                "i=0; while [ $i -lt 20000 ]; do echo warning $i >&2; i=$((i+1)); done; echo done", false);
        assertEquals(0, r.result);
        assertEquals("done", r.successMsg);
        assertEquals("warning 19999", r.errorMsg.substring(r.errorMsg.lastIndexOf('\n') + 1));
    }
}
