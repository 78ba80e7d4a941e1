// Stand-in for the crash reporter SDK's com.qualafen.crashreporter.generic.CrashReportParamsBuilder
// (the SDK is not served): only the setters this project calls.
package com.qualafen.crashreporter.generic;

public class CrashReportParamsBuilder {
    String processName;
    String pf;
    String p;
    String p1;
    String crpo;
    String v;
    String soPath;

    public CrashReportParamsBuilder setProcessName(String processName) {
        this.processName = processName;
        return this;
    }

    public CrashReportParamsBuilder setPf(String pf) {
        this.pf = pf;
        return this;
    }

    public CrashReportParamsBuilder setP(String p) {
        this.p = p;
        return this;
    }

    public CrashReportParamsBuilder setP1(String p1) {
        this.p1 = p1;
        return this;
    }

    public CrashReportParamsBuilder setCrpo(String crpo) {
        this.crpo = crpo;
        return this;
    }

    public CrashReportParamsBuilder setV(String v) {
        this.v = v;
        return this;
    }

    public CrashReportParamsBuilder setSoPath(String soPath) {
        this.soPath = soPath;
        return this;
    }

    public CrashReportParams build() {
        return new CrashReportParams(this);
    }
}
