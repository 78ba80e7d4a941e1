/*
 * Holds the configuration for the hotfix client and turns it into two GET URLs: one that asks the
 * server for patch info and one that reports a patch result. Builder supplies defaults for most
 * values. When they are not set, it fills appV from the app's version name and the load reporter
 * with a QYPatchLoadReporter, and it passes the Application as the context. The patch manager then
 * reads everything through the getters, and no field changes after construction.
 */
package com.velreren.qyhotfix;

import android.content.Context;
import android.os.Build;

import com.velreren.qyhotfix.reporter.QYPatchLoadReporter;
import com.velreren.qyhotfix.utils.Utility;
import com.tencent.tinker.lib.reporter.LoadReporter;
import com.tencent.tinker.lib.service.AbstractResultService;
import com.tencent.tinker.loader.app.ApplicationLike;

import java.io.InputStream;
import java.util.Map;

public class QYHotfix {
    public static final String TAG = "Tinker.QYHotfix";

    /**
     * Base of the report URL; getPatchReportUrl appends its first parameter right after the
     * trailing "?", so that parameter needs no "&".
     */
    private static final String HOTFIX_STAT_URL = "http://stats.example/v5/mbd/qos_hotfix?";

    /**
     * Every field is final and set once by the constructor; Builder.build() is the path that fills
     * defaults before calling it.
     */
    final String p1;
    final String platformId;
    final String appK;
    final String appV;
    final String appT;
    final String secureV;
    final String secureP;
    final String qyid;
    final String aqyid;
    final String qyidv2;
    final boolean isDebug;
    final String patchUrl;
    final Context context;
    final LoadReporter loadReporter;
    final Map<String, String> securityInfo;
    final String type;
    final Class<? extends AbstractResultService> serviceClass;
    final InputStream[] certificates;

    /**
     * Arguments are positional and several are Strings next to each other, so callers must keep
     * this exact order (qyid, qyidv2, aqyid); a null isDebug throws NullPointerException when
     * unboxed into the boolean field.
     */
    public QYHotfix(String p1, String platformId, String appK, String appV, String appT, String secureV, String secureP, Map<String, String> securityInfo,
                    String qyid, String qyidv2, String aqyid, Boolean isDebug, String patchUrl, Context context,
                    LoadReporter loadReporter, String type, Class<? extends AbstractResultService> serviceClass, InputStream[] certificates) {
        this.p1 = p1;
        this.platformId = platformId;
        this.appK = appK;
        this.appV = appV;
        this.appT = appT;
        this.secureP = secureP;
        this.secureV = secureV;
        this.securityInfo = securityInfo;
        this.qyid = qyid;
        this.aqyid = aqyid;
        this.qyidv2 = qyidv2;
        this.isDebug = isDebug;
        this.patchUrl = patchUrl;
        this.context = context;
        this.loadReporter = loadReporter;
        this.type = type;
        this.serviceClass = serviceClass;
        this.certificates = certificates;
    }

    /**
     * 补丁结果上报的url
     * 里面包含了常用的用户信息以及hotfix相关的信息
     */
    public String getPatchReportUrl() {
        // Model and brand pass through Utility.encoding, while the other values are appended as
        // given; crpo, plgv, plg, u, pu and pchv always carry fixed "0" or empty values. For
        // example, p1 "2_22_222" and appV "1.0" give
        // "...qos_hotfix?p1=2_22_222&crpo=0&plgv=&plg=&v=1.0&u=&qyid=...".
        StringBuffer statUrl = new StringBuffer();
        statUrl.append(HOTFIX_STAT_URL);
        statUrl.append("p1=").append(p1).append("&crpo=").append("0").append("&plgv=").append("").
                append("&plg=").append("").append("&v=").append(appV).append("&u=").append("")
                .append("&qyid=").append(qyid).append("&pu=").append("").append("&mkey=").append(appK).append
                ("&os=" + android.os.Build.VERSION.RELEASE).
                        append("&ua_model=").append(Utility.encoding(android.os.Build.MODEL))
                .append("&net_work=").append(Utility.getNetWorkType(context))
                .append("&aqyid=").append(aqyid).append("&qyidv2=").append(qyidv2)
                .append("&pchv=").append("").append("&brand=").append(Utility.encoding(android.os.Build.BRAND));
        return statUrl.toString();
    }


    public InputStream[] getCertificates() {
        return certificates;
    }

    public LoadReporter getLoadReporter() {
        return loadReporter;
    }

    public Class<? extends AbstractResultService> getResultService() {
        return serviceClass;
    }

    /**
     * 常用的用户信息以及hotfix相关的信息
     * app_k, app_v, app_t, platform_id, dev_os, dev_ua, qyid, secure_v, scrn_sts,scrn_res,scrn_dpi, aqyid, qyidv2
     */
    public String getPatchInfoUrl() {
        StringBuffer patchInfoUrl = new StringBuffer();
        if (patchUrl.endsWith("?")) {
            patchInfoUrl.append(patchUrl);
        } else {
            patchInfoUrl.append(patchUrl + "?");
        }

        // Screen status, resolution and dpi are constant values, not read from the device; type
        // comes from Builder, "GPHONEPATCH" unless overridden.
        patchInfoUrl.append("app_k=").append(appK).append("&app_v=").append(appV).append("&app_t=").append(appT)
                .append("&platform_id=").append(platformId).append("&dev_os=" + android.os.Build.VERSION.RELEASE).
                append("&dev_ua=").append(Utility.encoding(android.os.Build.MODEL))
                .append("&qyid=").append(qyid).append("&secure_v=").append(secureV).append("&secure_p=").append(secureP)
                .append("&aqyid=").append(aqyid).append("&qyidv2=").append(qyidv2).append("&dev_hw=").append(Utility.encoding(android.os.Build.HARDWARE))
                .append("&scrn_sts=").append("0").
                append("&scrn_res=").append("100*100").append("&scrn_dpi=").append("400").append("&type=").append(type);

        return patchInfoUrl.toString();
    }

    public Map<String, String> getSecurityInfo() {
        return this.securityInfo;
    }

    public boolean isDebug() {
        return isDebug;
    }

    public String getPatchUrl() {
        return patchUrl;
    }

    /**
     * Starts from the defaults below. appK, securityInfo, serviceClass and certificates have no
     * default and stay null unless set, and build() fills only appV and loadReporter.
     */
    public static class Builder {
        private String p1 = "2_22_222";
        private String platformId = "10";
        private String appK;
        private String appV;
        private String appT = "0";
        private String secureV = "1";
        private String secureP = "GPhone";
        private String type = "GPHONEPATCH";
        private String qyid = "";
        private String qyidv2 = "";
        private String aqyid = "";
        private boolean isDebug = false;
        private String patchUrl = "http://patches.example/fusion/3.0/hotfix/js";
        private ApplicationLike app;
        private Map<String, String> securityInfo;
        private LoadReporter loadReporter;
        private InputStream[] certificates;

        private Class<? extends AbstractResultService> serviceClass;


        /**
         * build() reads app for the Application context, the fallback version name and the default
         * reporter, so a null app makes build() throw.
         */
        public Builder(ApplicationLike app) {
            this.app = app;
        }

        /**
         * 系列号
         */
        public Builder p1(String p1) {
            this.p1 = p1;
            return this;
        }

        /**
         * 平台id
         */
        public Builder platformId(String platformId) {
            this.platformId = platformId;
            return this;
        }

        /**
         * mbd的appK
         */
        public Builder appK(String appk) {
            this.appK = appk;
            return this;
        }

        /**
         * mbd的appV, 默认为AndroidManifest中的versionName
         */
        public Builder appV(String appV) {
            this.appV = appV;
            return this;
        }

        /**
         * 平台标识
         */
        public Builder appT(String appT) {
            this.appT = appT;
            return this;
        }

        /**
         * mbd的secureV
         */
        public Builder secureV(String secureV) {
            this.secureV = secureV;
            return this;
        }

        /**
         * mbd的secureP
         */
        public Builder secureP(String secureP) {
            this.secureP = secureP;
            return this;
        }

        /**
         * mbd中的qyid, 将会用于获取补丁, 以及上报补丁结果
         */
        public Builder qyid(String qyid) {
            this.qyid = qyid;
            return this;
        }

        /**
         * mbd中的qyidv2，将用于补丁结果上报
         */
        public Builder qyidv2(String qyidv2) {
            this.qyidv2 = qyidv2;
            return this;
        }

        /**
         * mbd中的aqyid, 将用于补丁结果上报
         */
        public Builder aqyid(String aqyid) {
            this.aqyid = aqyid;
            return this;
        }

        /**
         * 是否是debug状态
         */
        public Builder isDebug(Boolean isDebug) {
            // The Boolean is unboxed here, so passing null throws NullPointerException.
            this.isDebug = isDebug;
            return this;
        }

        /**
         * 获取补丁信息的url
         */
        public Builder patchUrl(String patchUrl) {
            this.patchUrl = patchUrl;
            return this;
        }

        /**
         * 认证信息
         */
        public Builder securityInfo(Map<String, String> securityInfo) {
            this.securityInfo = securityInfo;
            return this;
        }

        /**
         * 设置LoadReporter用于接入统计
         */
        public Builder loadReporter(LoadReporter loadReporter) {
            this.loadReporter = loadReporter;
            return this;
        }

        public Builder resultService(Class<? extends AbstractResultService> clz) {
            this.serviceClass = clz;
            return this;
        }

        public Builder type(String type) {
            this.type = type;
            return this;
        }

        /**
         * 设置证书
         */
        public Builder beliveCertificate(InputStream... certificate) {
            // Null or empty input leaves any earlier certificates in place, so calling this with
            // no arguments does not clear a previous set.
            if (certificate != null && certificate.length > 0) {
                this.certificates = certificate;
            }
            return this;
        }

        public QYHotfix build() {
            // Only a never-set appV falls back to the manifest version name; an explicitly set
            // empty string is kept as is.
            if (appV == null) {
                appV = com.velreren.qyhotfix.utils.Utility.getVersionName(app.getApplication());
            }

            if (loadReporter == null) {
                // A missing reporter is replaced here, so QYHotfix.getLoadReporter() never returns
                // null for Builder-made instances.
                loadReporter = new QYPatchLoadReporter(app.getApplication());
            }

            // The stored context is app.getApplication(), and the later URL helpers use it for
            // network type lookup.
            return new QYHotfix(p1, platformId, appK, appV, appT, secureV, secureP, securityInfo, qyid, qyidv2, aqyid, isDebug,
                    patchUrl, app.getApplication(), loadReporter, type, serviceClass, certificates);
        }


    }


}
