// Stand-in for the crash reporter SDK's com.qualafen.crashreporter.generic.CrashReportParams (the SDK
// is not served): the values a crash record is tagged with.
package com.qualafen.crashreporter.generic;

public class CrashReportParams {
    final String processName;
    final String pf;
    final String p;
    final String p1;
    final String crpo;
    final String v;
    final String soPath;

    CrashReportParams(CrashReportParamsBuilder builder) {
        processName = builder.processName;
        pf = builder.pf;
        p = builder.p;
        p1 = builder.p1;
        crpo = builder.crpo;
        v = builder.v;
        soPath = builder.soPath;
    }

    @Override
    public String toString() {
        return "processName=" + processName + "\npf=" + pf + "\np=" + p + "\np1=" + p1 + "\ncrpo=" + crpo
                + "\nv=" + v + "\nsoPath=" + soPath + "\n";
    }
}
