package com.gardevex.securitycomsdk.bean;

/**
 * The update server's answer to the latest component request; field names are the JSON names.
 */
public class RequestApkUrl {
    public int code;
    public DataBean data;

    public int getCode() {
        return code;
    }

    public DataBean getData() {
        return data;
    }

    /**
     * apkSize and versionCode are strings, not numbers; a reader must parse them before comparing.
     */
    public static class DataBean {
        public String apkUrl;
        public String apkMd5;
        public String apkSize;
        public String versionCode;

        public String getApkUrl() {
            return apkUrl;
        }

        public String getApkMd5() {
            return apkMd5;
        }

        public String getApkSize() {
            return apkSize;
        }

        public String getVersionCode() {
            return versionCode;
        }
    }
}
