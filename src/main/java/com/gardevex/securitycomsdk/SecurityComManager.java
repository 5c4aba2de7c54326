/*
 * Defines the public surface of a device security component: status and lock-reason codes, a
 * broadcast action and its extra keys, negative error codes, callback interfaces, and the
 * operations an app calls. The class is abstract, and getInstance returns one shared
 * SecurityComImpl object, created on first use and typed as this class. Every operation here
 * either has an empty body or returns a fixed default (0, null or false), so behaviour comes only
 * from a subclass that overrides it. Asynchronous operations report through listener pairs whose
 * failure method receives a Result holding an error code and a message.
 */
package com.gardevex.securitycomsdk;

import app.permission.SecurityComImpl;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.RequiresPermission;

/**
 * 安全组件管理器
 */
public abstract class SecurityComManager {

    /**
     * Suppresses the lint warning about a static field that may hold a Context. The shared
     * instance lives as long as the class stays loaded.
     */
    @SuppressLint("StaticFieldLeak")
    public static volatile SecurityComImpl impl;

    /**
     * Double-checked lazy creation; the field is volatile and public, so it can be replaced from
     * outside.
     */
    public static SecurityComManager getInstance() {
        // This first read takes no lock, so callers skip synchronization once the instance exists.
        // Because the field is volatile, other threads see the fully built object.
        if (impl != null) {
            return impl;
        }
        synchronized (SecurityComManager.class) {
            // Checked again under the lock, so two threads that both pass the first check still
            // create only one instance.
            if (impl == null) {
                impl = new SecurityComImpl();
            }
            return impl;
        }
    }

    /**
     * 设备锁定状态
     */
    public static final int STATUS_ACTIVATED = 1;
    /**
     * The status codes are distinct powers of two, so a combined value such as 9 breaks down only
     * into 1 and 8.
     */
    public static final int STATUS_BASE_APP = 2;
    public static final int STATUS_NEED_UPGRADE = 4;
    public static final int STATUS_LOCKED = 8;

    /**
     * 接收是否锁定信息的广播action
     */
    public static final String ACTION_LOCK_STATUS = "com.securitycom.action.LOCK_STATUS_CHANGE";

    /**
     * 锁定信息key
     */
    public static final String IS_LOCKED = "is_locked";
    /**
     * The key string differs from the constant's name, so readers of the broadcast extra must use
     * "locked_type".
     */
    public static final String LOCK_REASON = "locked_type";

    /**
     * 设备锁定的原因
     */
    @Deprecated
    public static final int LOCK_REASON_OFFLINE = 1;   // -- 已废弃
    @Deprecated
    public static final int LOCK_REASON_CERTIFICATE_ERROR = 2;     //  -- 已废弃
    /**
     * These reasons are distinct powers of two as well. Values 1 and 2 remain taken by the
     * deprecated reasons above.
     */
    public static final int LOCK_REASON_SIM_CHANGE = 4;          //SIM卡变化
    public static final int LOCK_REASON_TIMEOUT = 8;           //超时
    public static final int LOCK_REASON_SERVER_CONNECTION_FAIL = 16;   //服务器连接失败


    /**
     * 公共错误码（负值）
     */
    public static final int ERROR_CODE_UNKNOWN = -1;

    // If security component SDK get some bad parameters, e.g. null mandatory params, return this error code.
    public static final int ERROR_CODE_BAD_PARAM = -2;
    /**
     * Error codes run from -1 down to -21 with no gaps or repeats, so each negative value names
     * one cause.
     */
    public static final int ERROR_CODE_NO_NETWORK = -3;

    // If security component didn't init
    public static final int ERROR_CODE_NO_INITED = -4;

    public static final int ERROR_CODE_NOT_SUPPORT = -5;

    public static final int ERROR_CODE_REGISTER_FAIL_WHEN_ACTIVE_STATUS = -6;

    public static final int ERROR_CODE_NO_PERMISSION = -7;

    public static final int ERROR_CODE_BIND_SERVICE_FAIL = -8;

    public static final int ERROR_CODE_BAD_APPSECRET = -9;

    public static final int ERROR_CODE_BAD_TOKEN = -10;

    public static final int ERROR_CODE_NO_SIGNATURE = -11;

    public static final int ERROR_CODE_NULL_DEVICETAG = -12;

    public static final int ERROR_CODE_REACTIVATE = -13;

    // sync device data status to server error
    public static final int ERROR_CODE_BAD_STATE_SYNC_DATA = -14;

    public static final int ERROR_CODE_DEPRECATED_API = -15;

    public static final int ERROR_CODE_NOT_SIGN_PRIVACY_POLICY = -16;

    public static final int ERROR_CODE_NOT_SUPPORT_SDK = -17;

    public static final int ERROR_CODE_NOT_AUTHORIZED = -18;

    public static final int ERROR_CODE_NOT_SUPPORT_API = -19;

    // service connection is died
    public static final int ERROR_CODE_BINDING_DIED = -20;

    // service connection is not connected or disconnected
    public static final int ERROR_CODE_DISCONNECTED = -21;

    /**
     * 异步回调接口，失败时返回Result（包括错误码和错误信息）
     */
    public interface IInitListener {
        /**
         * Each listener pairs a success callback with a failure callback that takes a Result.
         */
        void initSuccess();

        void initFail(Result result);
    }

    public interface IStatusListener {
        void getStatusSuccess(int status);

        void getStatusFail(Result result);
    }

    public interface IRegisterListener {
        void registerSuccess(String token);

        void registerFail(Result result);
    }

    public interface IActivateListener {
        void activateSuccess();

        void activateFail(Result result);
    }

    public interface ISyncDataListener {
        void syncDataSuccess();

        void syncDataFail(Result result);
    }

    public interface IPermissionRequestListener {
        void requestSuccess();

        void requestFail(Result result);
    }

    public interface IPrivacyPolicyRequestListener {
        void requestSuccess();

        void requestFail(Result result);
    }

    public interface IDeviceTagListener {
        void getDeviceTagSuccess(String deviceTag);

        void getDeviceTagFail(Result result);
    }

    /**
     * 初始化
     */
    @RequiresPermission(android.Manifest.permission.ACCESS_NETWORK_STATE)
    public void init(Context context, String appId, String publicKey, IInitListener listener) {
    }

    /**
     * 获取设备状态
     */
    public void getStatus(IStatusListener listener) {
    }

    /**
     * Unless overridden, this returns 0, which matches none of the LOCK_REASON_ constants.
     */
    public int getLockedReason() {
        return 0;
    }

    /**
     * 下载组件
     */
    public void launchDownloadComp() {
    }

    /**
     * This Context overload does nothing here, like the no-argument version.
     */
    public void launchDownloadComp(Context context) {
    }

    /**
     * 注册接口，成功与否通过接口返回
     */
    @RequiresPermission(android.Manifest.permission.ACCESS_NETWORK_STATE)
    public void register(IRegisterListener listener) {
    }

    /**
     * 激活操作
     */
    @Deprecated
    @RequiresPermission(android.Manifest.permission.ACCESS_NETWORK_STATE)
    public void activate(IActivateListener listener) {
    }

    /**
     * Method to synchronized some device info data to server.
     * @param listener get notice when sync is finished.
     */
    @RequiresPermission(android.Manifest.permission.ACCESS_NETWORK_STATE)
    public void syncServerData( ISyncDataListener listener) {}

    /**
     * 释放资源
     */
    public void release() {

    }

    /***
     * 请求权限
     */
    public void requestPermissions(IPermissionRequestListener listener) {
    }

    /**
     * 获取隐私策略是否签署
     */
    public void requestPrivacyPolicy(IPrivacyPolicyRequestListener listener) {
    }

    /**
     * Like the other listener-based operations in this class, the default body never calls its
     * listener.
     */
    public void getDeviceTag(IDeviceTagListener listener) {
    }

    /**
     * 获取当前版本server code
     */
    public String getVersion() {
        // Defaults to null. VersionComparator.compareVersions returns -1 whenever one side is
        // null.
        return null;
    }

    /**
     * 获取当前 sdk 版本号
     */
    public int getSdkVersionCode() {
        return 0;
    }

    /**
     * 获取当前 sdk 版本名称
     */
    public String getSdkVersionName() {
        return null;
    }

    /**
     * 查询当前手机是否支持安全组件
     */
    public boolean isSupportSecurityCom(Context context) {
        // Defaults to false, so without an override every device reports no support.
        return false;
    }

    /**
     * 注册接口
     */
    @RequiresPermission(android.Manifest.permission.ACCESS_NETWORK_STATE)
    public void registerEasily(IRegisterListener listener) {
    }

    /**
     * 失败结果（包括错误码和错误信息）
     */
    public class Result {
        /**
         * Result is an inner, non-static class, so creating one needs an enclosing manager
         * instance, e.g. manager.new Result(ERROR_CODE_BAD_PARAM, "msg").
         */
        public int mCode;
        /**
         * Both fields are public and mutable, so code can read or change them without the getters.
         */
        public String mMsg;

        public Result(int code, String msg) {
            this.mCode = code;
            this.mMsg = msg;
        }

        public int getCode() {
            return mCode;
        }

        public String getMsg() {
            return mMsg;
        }

        @Override
        public String toString() {
            // For example, a Result with code -3 and message "no net" prints "Code: -3, msg: no
            // net".
            return "Code: " + mCode + ", msg: " + mMsg;
        }
    }

}
