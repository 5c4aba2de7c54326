/*
 * Connects a host app to a separately installed system service, reached over binder IPC, and
 * forwards the host's requests to it. init checks its arguments and the server package, then
 * binds; when the service connects, fetchToken gets a token, which is encrypted with the app
 * secret on older servers. register, activate, getStatus, syncServerData, getDeviceTag and the
 * permission and privacy policy requests all use the bound interface. Each result goes to the
 * caller's listener on the main thread through a notify helper, and most helpers also report an
 * analytics event through reportAthena. The outcomes of permission and privacy policy requests can
 * also arrive as broadcasts, handled by PermissionReceiver. release unbinds the service and
 * unregisters both receivers, after which init must run again.
 */
package app.permission;

import app.security.ipc.ISecurityService;
import app.security.ipc.RemoteServiceApi;
import app.security.ipc.ActivateListener;
import app.security.ipc.DeviceTagListener;
import app.security.ipc.PermissionRequestListener;
import app.security.ipc.PrivacyPolicyRequestListener;
import app.security.ipc.RegisterListener;
import app.security.ipc.StatusListener;
import app.security.ipc.SyncDataListener;
import app.dialog.BaseCenterDialog;
import app.dialog.DownloadDialog;
import app.log.EventTracker;
import app.log.MainHandler;
import app.log.NetworkUtil;
import app.log.RsaCipher;
import app.log.SdkLog;
import app.log.VersionComparator;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.gardevex.securitycomsdk.SecurityComManager;
import com.transsion.ga.AthenaAnalytics;

public class SecurityComImpl extends SecurityComManager {
    /**
     * Set only by init, and only once the context, appId and appSecret checks pass; nothing clears
     * it, so it stays set even if a later init check fails or release runs.
     */
    public Context mContext;
    /**
     * mToken is written only in fetchToken's success path, either as received or encrypted with
     * the app secret; an empty mToken makes the guarded APIs fail with ERROR_CODE_NO_INITED.
     * mAppId and mAppSecret are stored by init just before binding and are read by fetchToken.
     */
    public String mToken, mAppId, mAppSecret;
    /**
     * Created by setInitListener and set to null by release or by a failed bind; bindService
     * refuses to run while it is null.
     */
    public ServerConnection mServiceConnection;
    /**
     * Non-null only between onServiceConnected and a release, disconnect or binding death; every
     * remote call checks it first.
     */
    public ISecurityService mService;
    /**
     * Makes initAthena run the analytics init at most once per instance; it is set only after that
     * init succeeds, so a failure is retried on the next call.
     */
    public boolean athenaInitialized;
    /**
     * Set true just before binding and false by release, disconnect or binding death;
     * onServiceConnected reads it to choose between fetching a token and releasing at once.
     */
    public boolean mBound;
    /**
     * The server package found by init; registerEasily checks its version code, and reportAthena
     * sends its package name.
     */
    public PackageInfo serverPackageInfo;
    /**
     * Version string read from the service after each successful init; getDeviceTag, fetchToken
     * and registerEasily compare it with fixed thresholds. It stays null if getVersion has never
     * succeeded.
     */
    public String mServerVersion;
    /**
     * Created on the first request of each kind and reused afterwards with the listener swapped;
     * release unregisters both.
     */
    public PermissionReceiver permissionReceiver, privacyReceiver;
    /**
     * Tag from the last successful register or registerEasily; it is read only by reportAthena.
     */
    public String deviceTag;
    /**
     * Version of the host app itself, read in init; it is 0 (or null for the name) if the lookup
     * fails, and it is sent only with analytics.
     */
    public long hostVersionCode;
    public String hostVersionName;

    /**
     * Nothing is usable until init succeeds.
     */
    public SecurityComImpl() {
    }

    @Override
    public void getStatus(final IStatusListener listener) {
        // mService appears only after the service connects and mToken only after fetchToken
        // succeeds, so before init has finished, or after release, both checks fail.
        if (mService == null || TextUtils.isEmpty(mToken) || TextUtils.isEmpty(mAppId)) {
            SdkLog.error("Can't get status, mService or mToken or mAppId is null");
            notifyStatusFail(listener, ERROR_CODE_NO_INITED, describeError(ERROR_CODE_NO_INITED));
            return;
        }
        // Checked locally before any IPC so an offline device fails fast with
        // ERROR_CODE_NO_NETWORK.
        if (!NetworkUtil.isNetworkConnected(mContext)) {
            SdkLog.error("Can't getStatus, no network");
            notifyStatusFail(listener, ERROR_CODE_NO_NETWORK, describeError(ERROR_CODE_NO_NETWORK));
            return;
        }

        try {
            mService.getStatus(mAppId, mToken, 20, "1.0.0.20",
                    new StatusListener.StatusCallback() {

                        @Override
                        public void getStatusSuccess(int status) {
                            SdkLog.info("getStatusSuccess status: " + status);
                            notifyStatusSuccess(listener, status);
                        }

                        @Override
                        public void statusFailure(int reason, String reasonMes) {
                            SdkLog.error("getStatusFail reason: " + reason);
                            notifyStatusFail(listener, reason, reasonMes);
                        }
                    });
        } catch (RemoteException e) {
            SdkLog.error("getStatus fail, exception: " + e.toString());
            notifyStatusFail(listener, ERROR_CODE_UNKNOWN, describeError(ERROR_CODE_UNKNOWN));
            e.printStackTrace();
        }
    }

    @Override
    public int getLockedReason() {
        // Synchronous, unlike the listener-based calls. The caller gets 0 both when the SDK is not
        // initialized and when the service itself answers 0.
        int reason = 0;
        if (mService != null && !TextUtils.isEmpty(mToken)) {
            try {
                reason = mService.getLockReason(20, "1.0.0.20");
                // Negative reasons are still returned to the caller but are logged as a failure
                // with detail "-5". For example, a reply of -2 returns -2 while analytics records
                // result 1 with detail "-5".
                if (reason >= 0) {
                    reportAthena(EventTracker.SdkEvent.SDK_GET_LOCK_REASON,
                            0, String.valueOf(reason));
                } else {
                    reportAthena(EventTracker.SdkEvent.SDK_GET_LOCK_REASON,
                            1, "-5");
                }
            } catch (RemoteException e) {
                SdkLog.error("getLockedReason fail, exception: " + e.toString());
                reportAthena(EventTracker.SdkEvent.SDK_GET_LOCK_REASON,
                        1, "-1");
                e.printStackTrace();
            }
        } else {
            SdkLog.error("Can't get LockedReason, mService or mToken is null");
            reportAthena(EventTracker.SdkEvent.SDK_GET_LOCK_REASON,
                    1, "-4");
            return 0;
        }
        return reason;
    }

    @Override
    public void init(Context context, String appId, String appSecret, IInitListener listener) {
        // Runs before the argument checks so that even a rejected init can report its failure
        // event.
        initAthena(context);
        if (context != null) {
            // Runs before the context null check below fails, so the host version travels with the
            // failure event too.
            PackageManager pm = context.getApplicationContext().getPackageManager();
            try {
                PackageInfo pkgInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                // getServerVersionCode only reads the version code according to the API level, so
                // it works for the host's own package as well.
                hostVersionCode = getServerVersionCode(pkgInfo);
                hostVersionName = pkgInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                SdkLog.warn("Get host app version code fail");
            }
        }
        // Failures up to the binding step report through notifyInitFail and return without
        // touching mAppId, mAppSecret or the connection.
        if (context == null || TextUtils.isEmpty(appId) || TextUtils.isEmpty(appSecret)) {
            SdkLog.error("init fail, context, appId or appSecret is null");
            notifyInitFail(listener, ERROR_CODE_BAD_PARAM, describeError(ERROR_CODE_BAD_PARAM));
            return;
        }
        // Stored before the server checks, so launchDownloadComp() can use it even when init fails
        // for a missing or unsupported server.
        mContext = context;
        // Null unless the service package is installed, enabled, and a system or updated system
        // app.
        serverPackageInfo = getServerPackage(mContext);

        if (serverPackageInfo == null) {
            SdkLog.error("init fail, has no securitycom");
            notifyInitFail(listener, ERROR_CODE_NOT_SUPPORT, describeError(ERROR_CODE_NOT_SUPPORT));
            return;
        }

        // Accepts server version codes 20 to 999 and 1052 upward; see isSupportedSdk.
        if (!isSupportedSdk(serverPackageInfo)) {
            SdkLog.error("init fail, not support sdk");
            notifyInitFail(listener, ERROR_CODE_NOT_SUPPORT_SDK, describeError(ERROR_CODE_NOT_SUPPORT_SDK));
            return;
        }

        if (!NetworkUtil.isNetworkConnected(mContext)) {
            SdkLog.error("init fail, no network");
            notifyInitFail(listener, ERROR_CODE_NO_NETWORK, describeError(ERROR_CODE_NO_NETWORK));
            return;
        }

        // Written only after every check passes; fetchToken sends these values to the service.
        mAppId = appId;
        mAppSecret = appSecret;

        // Makes the connection callbacks report to this call's listener, including on repeated
        // init calls that reuse an existing connection.
        setInitListener(listener);

        // A fresh connection from setInitListener always has mService set to null, so binding
        // happens on the first init and after any release. When the connection already exists and
        // the service is bound, only a new token is fetched.
        if (mService == null) {
            bindService(mContext, listener);
        } else {
            fetchToken(listener);
        }
    }

    @Override
    public void launchDownloadComp(Context activity) {
        // Detail "-4" records a null context and "-5" records an unsupported server; "1" records a
        // dialog shown.
        if (activity == null) {
            SdkLog.error("Can't launch download component, context is null, need init again");
            reportAthena(EventTracker.SdkEvent.SDK_DOWNLOAD_COMP,
                    1, "-4");
            return;
        }
        PackageInfo pkgInfo = getServerPackage(activity);
        if (pkgInfo == null) {
            SdkLog.error("Can't launch download component, not support securitycom");
            reportAthena(EventTracker.SdkEvent.SDK_DOWNLOAD_COMP,
                    1, "-5");
            return;
        }
        // Passes the installed server's version code to the dialog; the dialog is built with the
        // caller's context.
        BaseCenterDialog dialog = DownloadDialog.getInstance(activity, getServerVersionCode(pkgInfo));
        dialog.show();
        reportAthena(EventTracker.SdkEvent.SDK_DOWNLOAD_COMP,
                0, "1");
    }

    @Override
    public void launchDownloadComp() {
        // Uses the context saved by init, which stays set even if init failed after its argument
        // check.
        if (mContext == null) {
            SdkLog.error("Can't launch download component, mContext is null, need init again");
            reportAthena(EventTracker.SdkEvent.SDK_DOWNLOAD_COMP,
                    1, "-4");
            return;
        }
        PackageInfo pkgInfo = getServerPackage(mContext);
        if (pkgInfo == null) {
            SdkLog.error("Can't launch download component, not support securitycom");
            reportAthena(EventTracker.SdkEvent.SDK_DOWNLOAD_COMP,
                    1, "-5");
            return;
        }
        BaseCenterDialog dialog = DownloadDialog.getInstance(mContext, getServerVersionCode(pkgInfo));
        dialog.show();
        reportAthena(EventTracker.SdkEvent.SDK_DOWNLOAD_COMP,
                0, "1");
    }

    @Override
    public void register(final IRegisterListener listener) {
        // Every guarded API requires this full set of state; mContext is also needed for the
        // network check below.
        if (mService == null || mContext == null || TextUtils.isEmpty(mToken) || TextUtils.isEmpty(mAppId)) {
            SdkLog.error("Can't register, need init again");
            notifyRegisterFail(listener, ERROR_CODE_NO_INITED, describeError(ERROR_CODE_NO_INITED), true);
            return;
        }

        if (!NetworkUtil.isNetworkConnected(mContext)) {
            SdkLog.error("Can't register, no network");
            notifyRegisterFail(listener, ERROR_CODE_NO_NETWORK, describeError(ERROR_CODE_NO_NETWORK), true);
            return;
        }

        try {
            // registerDevice answers asynchronously; true as the last notify argument selects the
            // SDK_REGISTER event rather than SDK_REGISTER_EASILY.
            mService.registerDevice(mAppId, mToken, 20, "1.0.0.20",
                    new RegisterListener.RegisterCallback() {
                        @Override
                        public void registerSuccess(String tk) {
                            SdkLog.info("registerSuccess");
                            // Stored before notifying, so the success event that
                            // notifyRegisterSuccess reports already carries the new tag.
                            deviceTag = tk;
                            notifyRegisterSuccess(listener, tk, true);
                        }

                        @Override
                        public void registerFailure(int reason, String reasonMes) {
                            SdkLog.warn("registerFail reason: " + reason);
                            notifyRegisterFail(listener, reason, reasonMes, true);
                        }
                    });
        } catch (RemoteException e) {
            SdkLog.error("register fail, exception: " + e.toString());
            notifyRegisterFail(listener, ERROR_CODE_UNKNOWN, describeError(ERROR_CODE_UNKNOWN), true);
            e.printStackTrace();
        }
    }

    @Override
    public void activate(final IActivateListener listener) {
        // Same preconditions as register. notifyActivate* deliver to the listener only and report
        // no analytics event.
        if (mService == null || mContext == null || TextUtils.isEmpty(mToken) || TextUtils.isEmpty(mAppId)) {
            SdkLog.error("Can't activate, need init again");
            notifyActivateFail(listener, ERROR_CODE_NO_INITED, describeError(ERROR_CODE_NO_INITED));
            return;
        }

        if (!NetworkUtil.isNetworkConnected(mContext)) {
            SdkLog.error("Can't activate, no network");
            notifyActivateFail(listener, ERROR_CODE_NO_NETWORK, describeError(ERROR_CODE_NO_NETWORK));
            return;
        }

        try {
            mService.activate(mAppId, mToken, 20, "1.0.0.20",
                    new ActivateListener.ActivateCallback() {
                        @Override
                        public void activateSuccess() {
                            SdkLog.info("activateSuccess");
                            notifyActivateSuccess(listener);
                        }

                        @Override
                        public void activateFailure(int reason, String reasonMes) {
                            SdkLog.warn("activateFail reason: " + reason);
                            notifyActivateFail(listener, reason, reasonMes);
                        }
                    });
        } catch (RemoteException e) {
            SdkLog.warn("activateFail exception: " + e.toString());
            notifyActivateFail(listener, ERROR_CODE_UNKNOWN, describeError(ERROR_CODE_UNKNOWN));
            e.printStackTrace();
        }
    }

    @Override
    public void syncServerData(final ISyncDataListener listener) {
        // Same preconditions as register; the outcome is reported as SDK_SYNC_SERVER_DATA.
        if (mService == null || mContext == null || TextUtils.isEmpty(mToken) || TextUtils.isEmpty(mAppId)) {
            SdkLog.error("Can't syncServerData, need init again");
            notifySyncDataFail(listener, ERROR_CODE_NO_INITED, describeError(ERROR_CODE_NO_INITED));
            return;
        }

        if (!NetworkUtil.isNetworkConnected(mContext)) {
            SdkLog.error("Can't syncServerData, no network");
            notifySyncDataFail(listener, ERROR_CODE_NO_NETWORK, describeError(ERROR_CODE_NO_NETWORK));
            return;
        }

        try {
            mService.syncData(mAppId, mToken, 20, "1.0.0.20",
                    new SyncDataListener.SyncDataCallback() {
                        @Override
                        public void syncDataSuccess() {
                            notifySyncDataSuccess(listener);
                        }

                        @Override
                        public void syncDataFailure(int reason, String reasonMes) {
                            SdkLog.warn("syncDataFail reason: " + reason);
                            notifySyncDataFail(listener, reason, reasonMes);
                        }
                    });
        } catch (RemoteException e) {
            SdkLog.warn("syncDataFail exception: " + e.toString());
            notifySyncDataFail(listener, ERROR_CODE_UNKNOWN, describeError(ERROR_CODE_UNKNOWN));
            e.printStackTrace();
        }
    }

    @Override
    public void release() {
        SdkLog.info("release");

        // unbindService throws when the connection is not registered, for example after a failed
        // bind, so the error is logged and cleanup continues.
        try {
            if (mContext != null && mServiceConnection != null) {
                mContext.unbindService(mServiceConnection);
            }
        } catch (Exception e) {
            SdkLog.error("release exception: " + e.toString());
        }
        // A connection that completes after this point sees mBound false and calls release again
        // instead of fetching a token. mToken and mAppId stay set, but a null mService already
        // fails every guarded API.
        mBound = false;
        mServiceConnection = null;
        mService = null;
        if (mContext != null) {
            // Unregisters with the application context, the same kind of context createReceiver
            // was given.
            unregisterReceiver(mContext.getApplicationContext(), 1);
            unregisterReceiver(mContext.getApplicationContext(), 2);
        }
        reportAthena(EventTracker.SdkEvent.SDK_RELEASE, 0, "");
    }

    /**
     * Start receiving the permission request result and ask the service to request permissions
     */
    @Override
    public void requestPermissions(final IPermissionRequestListener listener) {
        // Only mService is checked; it is set only after init stored mContext, so mContext is
        // non-null here.
        if (mService == null) {
            SdkLog.error("Can't requestPermissions, need init again");
            notifyPermissionFail(listener, ERROR_CODE_NO_INITED, describeError(ERROR_CODE_NO_INITED));
            return;
        }

        try {
            // createReceiver returns null for a null listener, which leaves the field null and
            // makes the next request try again. Reusing the receiver swaps in the latest listener,
            // so only that listener hears later broadcasts.
            if (permissionReceiver == null) {
                permissionReceiver = createReceiver(mContext.getApplicationContext(), 1, listener);
            } else {
                permissionReceiver.setListeners(listener, null);
            }

            // The listener can be told the outcome both by this callback and by the broadcast that
            // permissionReceiver handles.
            mService.requestPermission(20, "1.0.0.20",
                    new PermissionRequestListener.PermissionCallback() {
                        @Override
                        public void requestSuccess() {
                            notifyPermissionSuccess(listener);
                        }

                        @Override
                        public void requestFailure(int reason, String reasonMes) {
                            notifyPermissionFail(listener, reason, reasonMes);
                        }
                    });
        } catch (RemoteException e) {
            notifyPermissionFail(listener, ERROR_CODE_UNKNOWN, describeError(ERROR_CODE_UNKNOWN));
            e.printStackTrace();
        }
    }

    /**
     * Start receiving the privacy policy request result and ask the service to show the privacy policy
     */
    @Override
    public void requestPrivacyPolicy(final IPrivacyPolicyRequestListener listener) {
        if (mService == null) {
            SdkLog.error("Can't requestPrivacyPolicy, need init again");
            notifyPrivacyPolicyFail(listener, ERROR_CODE_NO_INITED, describeError(ERROR_CODE_NO_INITED));
            return;
        }

        try {
            if (privacyReceiver == null) {
                // Type 2 registers for the privacy policy action; an existing receiver keeps only
                // the new privacy listener.
                privacyReceiver = createReceiver(mContext.getApplicationContext(), 2, listener);
            } else {
                privacyReceiver.setListeners(null, listener);
            }

            // As with permissions, the outcome can arrive by this callback and by the privacy
            // policy broadcast.
            mService.requestPrivacyPolicy(20, "1.0.0.20",
                    new PrivacyPolicyRequestListener.PrivacyPolicyCallback() {
                        @Override
                        public void requestSuccess() {
                            notifyPrivacyPolicySuccess(listener);
                        }

                        @Override
                        public void requestFailure(int reason, String reasonMes) {
                            notifyPrivacyPolicyFail(listener, reason, reasonMes);
                        }
                    });
        } catch (RemoteException e) {
            notifyPrivacyPolicyFail(listener, ERROR_CODE_UNKNOWN, describeError(ERROR_CODE_UNKNOWN));
            e.printStackTrace();
        }
    }

    /**
     * Get the device tag
     */
    @Override
    public void getDeviceTag(final IDeviceTagListener listener) {
        if (mService == null) {
            SdkLog.error("Can't getDeviceTag, need init again");
            notifyDeviceTagFail(listener, ERROR_CODE_NO_INITED, describeError(ERROR_CODE_NO_INITED));
            return;
        }
        int compareResult = VersionComparator.compareVersions(mServerVersion, "1.0.0.4");
        if (compareResult < 0) {
            String info = "Can't call getDeviceTag, the api is not supported in SDK Server version: " + mServerVersion;
            SdkLog.error(info);
            notifyDeviceTagFail(listener, ERROR_CODE_NOT_SUPPORT_API, describeError(ERROR_CODE_NOT_SUPPORT_API));
            return;
        }
        try {
            // mAppId and mToken are not checked here; the service receives whatever init left in
            // them.
            mService.fetchDeviceTag(mAppId, mToken, 20, "1.0.0.20",
                    new DeviceTagListener.DeviceTagCallback() {

                        @Override
                        public void getDeviceTagSuccess(String tag) {
                            notifyDeviceTagSuccess(listener, tag);
                        }

                        @Override
                        public void deviceTagFailure(int reason, String reasonMes) {
                            notifyDeviceTagFail(listener, reason, reasonMes);
                        }
                    }
            );
        } catch (RemoteException e) {
            e.printStackTrace();
            notifyDeviceTagFail(listener, ERROR_CODE_UNKNOWN, describeError(ERROR_CODE_UNKNOWN));
        }
    }

    @Override
    public String getVersion() {
        // Returns null and records detail "-4" when not bound. The version is read fresh from the
        // service on each call, unlike the cached mServerVersion.
        if (mService == null) {
            SdkLog.error("Can't getVersion, need init again");
            reportAthena(EventTracker.SdkEvent.SDK_VERSION,
                    1, "-4");
            return null;
        }

        try {
            String version = mService.getVersion(20, "1.0.0.20");
            reportAthena(EventTracker.SdkEvent.SDK_VERSION,
                    0, "");
            return version;
        } catch (RemoteException e) {
            reportAthena(EventTracker.SdkEvent.SDK_VERSION,
                    1, "-1");
            e.printStackTrace();
            SdkLog.error("Can't getVersion, exception:" + e.toString());
            return null;
        }
    }

    @Override
    public int getSdkVersionCode() {
        // Matches the version code sent with every remote call in this class.
        return 20;
    }

    @Override
    public String getSdkVersionName() {
        // Matches the version name sent with every remote call and the "vc_sdk" analytics field.
        return "1.0.0.20";
    }

    @Override
    public boolean isSupportSecurityCom(Context context) {
        // Checks only that the package is present, enabled and system-installed; it does not apply
        // the version ranges of isSupportedSdk, so it can return true where init fails with
        // ERROR_CODE_NOT_SUPPORT_SDK.
        return (getServerPackage(context) != null);
    }

    @Override
    public void registerEasily(final IRegisterListener listener) {
        if (mService == null || mContext == null || TextUtils.isEmpty(mToken) || TextUtils.isEmpty(mAppId)) {
            SdkLog.error("Can't register, need init again");
            // false selects the SDK_REGISTER_EASILY event for every outcome of this method.
            notifyRegisterFail(listener, ERROR_CODE_NO_INITED, describeError(ERROR_CODE_NO_INITED), false);
            return;
        }

        if (!NetworkUtil.isNetworkConnected(mContext)) {
            SdkLog.error("Can't register, no network");
            notifyRegisterFail(listener, ERROR_CODE_NO_NETWORK, describeError(ERROR_CODE_NO_NETWORK), false);
            return;
        }

        // Uses the package version code captured by init. A server with code 52 passes init, since
        // 20 to 999 is accepted there, but fails here; a server with code 1052 continues.
        if (isServerVersionTooOld(serverPackageInfo)) {
            notifyRegisterFail(listener, ERROR_CODE_NOT_SUPPORT_API, describeError(ERROR_CODE_NOT_SUPPORT_API), false);
            return;
        }

        // Servers older than 1.0.0.9 go through the privacy policy request instead
        int compareResult = VersionComparator.compareVersions(mServerVersion, "1.0.0.9");
        if (compareResult < 0) {
            String info = "Can't call registerEasily, the api is not supported in SDK Server version: " + mServerVersion;
            SdkLog.info(info);
            // The same listener is handed, wrapped in PrivacyPolicyCallback, to
            // requestPrivacyPolicy, so on these servers the outcome arrives through that path
            // instead of reRegister.
            requestPrivacyPolicy(new PrivacyPolicyCallback(this, listener));
            return;
        }

        try {
            // reRegister takes the same arguments as registerDevice in register; on success the
            // returned tag replaces deviceTag.
            mService.reRegister(mAppId, mToken, 20, "1.0.0.20",
                    new RegisterListener.RegisterCallback() {
                        @Override
                        public void registerSuccess(String tk) {
                            SdkLog.info("registerSuccess");
                            deviceTag = tk;
                            notifyRegisterSuccess(listener, tk, false);
                        }

                        @Override
                        public void registerFailure(int reason, String reasonMes) {
                            SdkLog.warn("registerFail reason: " + reason);
                            notifyRegisterFail(listener, reason, reasonMes, false);
                        }
                    });
        } catch (RemoteException e) {
            SdkLog.error("register fail, exception: " + e.toString());
            notifyRegisterFail(listener, ERROR_CODE_UNKNOWN, describeError(ERROR_CODE_UNKNOWN), false);
            e.printStackTrace();
        }
    }

    /**
     * Runs from onServiceConnected after a fresh bind, or straight from init when already bound.
     * It relies on mAppId, mAppSecret and mContext having been stored by init.
     */
    public final void fetchToken(final IInitListener listener) {
        if (mService == null) {
            SdkLog.error("init fail, mService is null");
            notifyInitFail(listener, ERROR_CODE_BIND_SERVICE_FAIL, describeError(ERROR_CODE_BIND_SERVICE_FAIL));
            return;
        }

        try {
            // Sends the host package name with the app credentials; the token arrives
            // asynchronously in initSuccess or initFailure.
            mService.init(mAppId, mAppSecret, mContext.getPackageName(), 20, "1.0.0.20",
                    new RemoteServiceApi.TokenCallback() {

                        @Override
                        public void initSuccess(String token) {
                            try {
                                // Read before the token checks because the version decides below
                                // how the token is stored. A failure here leaves mServerVersion at
                                // its previous value.
                                mServerVersion = mService.getVersion(20, "1.0.0.20");
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                            if (TextUtils.isEmpty(token)) {
                                // release drops the connection, so the next init binds again from
                                // scratch.
                                release();
                                SdkLog.error("bad token");
                                notifyInitFail(listener, ERROR_CODE_BAD_TOKEN, describeError(ERROR_CODE_BAD_TOKEN));
                                return;
                            }

                            int compareResult = VersionComparator.compareVersions(mServerVersion, "1.0.0.4");

                            // Servers older than 1.0.0.4 need the token combined with the app secret
                            if (compareResult < 0) {
                                try {
                                    // The public key is parsed from mAppSecret and the token is
                                    // RSA-encrypted with it; a secret that fails to parse, or a
                                    // failed encryption, ends init with ERROR_CODE_BAD_APPSECRET.
                                    mToken = RsaCipher.encrypt(token, RsaCipher.parsePublicKey(mAppSecret));
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                    SdkLog.error("bad appSecret");
                                    release();
                                    notifyInitFail(listener, ERROR_CODE_BAD_APPSECRET, describeError(ERROR_CODE_BAD_APPSECRET));
                                    return;
                                }
                            } else {
                                mToken = token;
                            }

                            // Catches an encryption result that is empty even though no exception
                            // was thrown.
                            if (!TextUtils.isEmpty(mToken)) {
                                SdkLog.info("init success");
                                notifyInitSuccess(listener);
                            } else {
                                release();
                                SdkLog.error("bad appSecret");
                                notifyInitFail(listener, ERROR_CODE_BAD_APPSECRET, describeError(ERROR_CODE_BAD_APPSECRET));
                            }
                        }

                        @Override
                        public void initFailure(int reason, String reasonMes) {
                            // Releasing on any init failure leaves no half-bound state for the
                            // next init.
                            release();
                            SdkLog.error("init fail, reason: " + reason);
                            notifyInitFail(listener, reason, reasonMes);
                        }
                    });
        } catch (RemoteException e) {
            SdkLog.error("init fail, exception: " + e.toString());
            // The remote init call itself failed, so no callback will come; the listener is told
            // here.
            release();
            notifyInitFail(listener, ERROR_CODE_UNKNOWN, describeError(ERROR_CODE_UNKNOWN));
        }
    }


    // Init IInitListener to serviceConnection
    public final void setInitListener(IInitListener listener) {
        // A new connection also resets mService, which sends init down the bindService path.
        if (mServiceConnection == null) {
            mServiceConnection = new ServerConnection(listener);
            mService = null;
        } else {
            mServiceConnection.setInitListener(listener);
        }
    }

    /**
     * Precondition: setInitListener has run, so mServiceConnection is non-null.
     */
    public final void bindService(Context context, IInitListener listener) {
        if (context == null || mServiceConnection == null) {
            SdkLog.error("Can't bind service, context or mServiceConnection is null");
            notifyInitFail(listener, ERROR_CODE_BAD_PARAM, describeError(ERROR_CODE_BAD_PARAM));
            return;
        }

        // The explicit package makes this an explicit intent, which Android requires for binding
        // to a service.
        Intent serviceIntent = new Intent("com.securitycom.action.SERVICE_API");
        serviceIntent.setPackage("com.gardevex.securitycom");

        try {
            // Set before bindService so it is already true when onServiceConnected checks it.
            mBound = true;
            // A false return means the service could not be found or bound; the connection is
            // dropped so the next init creates a new one.
            if (!context.bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE)) {
                SdkLog.warn("bindService fail, please try it again");

                mBound = false;
                mServiceConnection = null;
                notifyInitFail(listener, ERROR_CODE_BIND_SERVICE_FAIL, describeError(ERROR_CODE_BIND_SERVICE_FAIL));
            }
        } catch (Exception e) {
            SdkLog.warn("bindService fail, please try it again");

            mBound = false;
            mServiceConnection = null;
            notifyInitFail(listener, ERROR_CODE_BIND_SERVICE_FAIL, describeError(ERROR_CODE_BIND_SERVICE_FAIL));
            e.printStackTrace();
        }
    }

    /**
     * Turns the inherited ERROR_CODE_* constants into short messages. Codes it does not list
     * become their decimal text; for example, 42 gives "42".
     */
    public final String describeError(int err) {
        String message;
        switch (err) {
            case ERROR_CODE_NO_INITED:
                message = "Not initialized";
                break;
            case ERROR_CODE_UNKNOWN:
                message = "Unknown";
                break;
            case ERROR_CODE_BAD_PARAM:
                message = "Bad param";
                break;
            case ERROR_CODE_NO_NETWORK:
                message = "No network";
                break;
            case ERROR_CODE_NO_PERMISSION:
                message = "No permission";
                break;
            case ERROR_CODE_NOT_SUPPORT:
                message = "Not support";
                break;
            case ERROR_CODE_DEPRECATED_API:
                message = "Deprecated API";
                break;
            case ERROR_CODE_BAD_TOKEN:
                message = "Bad token";
                break;
            case ERROR_CODE_BAD_APPSECRET:
                message = "Bad appSecret";
                break;
            case ERROR_CODE_NOT_AUTHORIZED:
                message = "Not authorized";
                break;
            case ERROR_CODE_NULL_DEVICETAG:
                message = "No deviceTag, need register again";
                break;
            case ERROR_CODE_NO_SIGNATURE:
                message = "No signature";
                break;
            case ERROR_CODE_BAD_STATE_SYNC_DATA:
                message = "Bad state, can't sync data";
                break;
            case ERROR_CODE_REACTIVATE:
                message = "Has been activated, can't reactivate";
                break;
            case ERROR_CODE_REGISTER_FAIL_WHEN_ACTIVE_STATUS:
                message = "Can't register on active status";
                break;
            case ERROR_CODE_BIND_SERVICE_FAIL:
                message = "Bind service fail";
                break;
            case ERROR_CODE_NOT_SUPPORT_SDK:
                message = "Not support sdk";
                break;
            case ERROR_CODE_NOT_SIGN_PRIVACY_POLICY:
                message = "Not sign privacy policy";
                break;
            case ERROR_CODE_BINDING_DIED:
                message = "Binding_died";
                break;
            case ERROR_CODE_DISCONNECTED:
                message = "disconnected";
                break;
            case ERROR_CODE_NOT_SUPPORT_API:
                message = "Not support api";
                break;
            default:
                message = err + "";
        }
        return message;
    }

    /**
     * Pattern shared by every notify helper: a null listener is skipped, the listener runs
     * directly on the main thread and is otherwise posted to MainHandler's handler, and the
     * analytics event is still reported either way, with result 1 for failure and the error code
     * as the detail.
     */
    public final void notifyInitFail(final IInitListener listener, final int errorCode, final String reason) {
        if (listener != null) {
            if (isMainThread()) {
                listener.initFail(new Result(errorCode, reason));
            } else {
                MainHandler.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.initFail(new Result(errorCode, reason));
                    }
                });
            }
        }
        reportAthena(EventTracker.SdkEvent.SDK_INIT, 1, String.valueOf(errorCode));
    }

    /**
     * Success reports result 0 with an empty detail; SDK_INIT is reported for both outcomes of
     * init.
     */
    public final void notifyInitSuccess(final IInitListener listener) {
        if (listener != null) {
            if (isMainThread()) {
                listener.initSuccess();
            } else {
                MainHandler.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.initSuccess();
                    }
                });
            }
        }
        reportAthena(EventTracker.SdkEvent.SDK_INIT, 0, "");
    }

    public final void notifyStatusFail(final IStatusListener listener, final int errorCode, final String reason) {
        if (listener != null) {
            if (isMainThread()) {
                listener.getStatusFail(new Result(errorCode, reason));
            } else {
                MainHandler.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.getStatusFail(new Result(errorCode, reason));
                    }
                });
            }
        }
        reportAthena(EventTracker.SdkEvent.SDK_GET_STATUS, 1, String.valueOf(errorCode));
    }

    /**
     * The status value itself is sent as the analytics detail.
     */
    public final void notifyStatusSuccess(final IStatusListener listener, final int status) {
        if (listener != null) {
            if (isMainThread()) {
                listener.getStatusSuccess(status);
            } else {
                MainHandler.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.getStatusSuccess(status);
                    }
                });
            }
        }
        reportAthena(EventTracker.SdkEvent.SDK_GET_STATUS, 0, String.valueOf(status));
    }


    public final void notifyPermissionFail(final IPermissionRequestListener listener, final int errorCode, final String reason) {
        if (listener != null) {
            if (isMainThread()) {
                listener.requestFail(new Result(errorCode, reason));
            } else {
                MainHandler.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.requestFail(new Result(errorCode, reason));
                    }
                });
            }
        }
        reportAthena(EventTracker.SdkEvent.SDK_REQUEST_PERMISSION, 1, String.valueOf(errorCode));
    }

    public final void notifyPermissionSuccess(final IPermissionRequestListener listener) {
        if (listener != null) {
            if (isMainThread()) {
                listener.requestSuccess();
            } else {
                MainHandler.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.requestSuccess();
                    }
                });
            }
        }
        reportAthena(EventTracker.SdkEvent.SDK_REQUEST_PERMISSION, 0, "");
    }

    public final void notifyPrivacyPolicyFail(final IPrivacyPolicyRequestListener listener, final int errorCode, final String reason) {
        if (listener != null) {
            if (isMainThread()) {
                listener.requestFail(new Result(errorCode, reason));
            } else {
                MainHandler.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.requestFail(new Result(errorCode, reason));
                    }
                });
            }
        }
        reportAthena(EventTracker.SdkEvent.SDK_REQUEST_PRIVACY_POLICY, 1, String.valueOf(errorCode));
    }

    public final void notifyPrivacyPolicySuccess(final IPrivacyPolicyRequestListener listener) {
        if (listener != null) {
            if (isMainThread()) {
                listener.requestSuccess();
            } else {
                MainHandler.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.requestSuccess();
                    }
                });
            }
        }
        reportAthena(EventTracker.SdkEvent.SDK_REQUEST_PRIVACY_POLICY, 0, "");
    }

    public final void notifyDeviceTagFail(final IDeviceTagListener listener, final int errorCode, final String reason) {
        if (listener != null) {
            if (isMainThread()) {
                listener.getDeviceTagFail(new Result(errorCode, reason));
            } else {
                MainHandler.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.getDeviceTagFail(new Result(errorCode, reason));
                    }
                });
            }
        }
        reportAthena(EventTracker.SdkEvent.SDK_GET_DEVICE_TAG, 1, String.valueOf(errorCode));
    }

    public final void notifyDeviceTagSuccess(final IDeviceTagListener listener, final String tag) {
        if (listener != null) {
            if (isMainThread()) {
                listener.getDeviceTagSuccess(tag);
            } else {
                MainHandler.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.getDeviceTagSuccess(tag);
                    }
                });
            }
        }
        reportAthena(EventTracker.SdkEvent.SDK_GET_DEVICE_TAG, 0, "");
    }

    /**
     * isUsable only chooses the event: SDK_REGISTER for register and SDK_REGISTER_EASILY for
     * registerEasily.
     */
    public final void notifyRegisterFail(final IRegisterListener listener, final int errorCode, final String reason, boolean isUsable) {
        if (listener != null) {
            if (isMainThread()) {
                listener.registerFail(new Result(errorCode, reason));
            } else {
                MainHandler.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.registerFail(new Result(errorCode, reason));
                    }
                });
            }
        }
        reportAthena(isUsable ? EventTracker.SdkEvent.SDK_REGISTER : EventTracker.SdkEvent.SDK_REGISTER_EASILY, 1, String.valueOf(errorCode));
    }

    /**
     * The token argument is the device tag returned by the service; the caller has already stored
     * it in deviceTag.
     */
    public final void notifyRegisterSuccess(final IRegisterListener listener, final String token, boolean isUsable) {
        if (listener != null) {
            if (isMainThread()) {
                listener.registerSuccess(token);
            } else {
                MainHandler.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.registerSuccess(token);
                    }
                });
            }
        }
        reportAthena(isUsable ? EventTracker.SdkEvent.SDK_REGISTER : EventTracker.SdkEvent.SDK_REGISTER_EASILY, 0, "");
    }

    /**
     * Unlike the other notify helpers, the two activate helpers report no analytics event.
     */
    public final void notifyActivateFail(final IActivateListener listener, final int errorCode, final String reason) {
        if (listener != null) {
            if (isMainThread()) {
                listener.activateFail(new Result(errorCode, reason));
            } else {
                MainHandler.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.activateFail(new Result(errorCode, reason));
                    }
                });
            }
        }
    }

    public final void notifyActivateSuccess(final IActivateListener listener) {
        if (listener != null) {
            if (isMainThread()) {
                listener.activateSuccess();
            } else {
                MainHandler.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.activateSuccess();
                    }
                });
            }
        }
    }

    public final void notifySyncDataFail(final ISyncDataListener listener, final int errorCode, final String reason) {
        if (listener != null) {
            if (isMainThread()) {
                listener.syncDataFail(new Result(errorCode, reason));
            } else {
                MainHandler.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.syncDataFail(new Result(errorCode, reason));
                    }
                });
            }
        }
        reportAthena(EventTracker.SdkEvent.SDK_SYNC_SERVER_DATA, 1, String.valueOf(errorCode));
    }

    public final void notifySyncDataSuccess(final ISyncDataListener listener) {
        if (listener != null) {
            if (isMainThread()) {
                listener.syncDataSuccess();
            } else {
                MainHandler.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.syncDataSuccess();
                    }
                });
            }
        }
        reportAthena(EventTracker.SdkEvent.SDK_SYNC_SERVER_DATA, 0, "");
    }

    /**
     * Synchronized on this instance, together with unregisterReceiver. Returns null for a null
     * context or listener, or for a type other than 1 (permission) or 2 (privacy policy). The
     * listener is cast according to type, so it must match.
     */
    public final synchronized PermissionReceiver createReceiver(Context appContext, int type, Object listener) {
        if (appContext == null || listener == null) {
            SdkLog.warn("registerBroadcastReceiver fail, appContext: " + appContext + ", listener: " + listener);
            return null;
        }
        PermissionReceiver receiver;
        IntentFilter filter;
        if (type == 1) {
            receiver = new PermissionReceiver((IPermissionRequestListener) listener, null);
            filter = new IntentFilter("com.securitycom.REQ_PERM");
        } else if (type == 2) {
            receiver = new PermissionReceiver(null, (IPrivacyPolicyRequestListener) listener);
            filter = new IntentFilter("com.securitycom.PRIVACY_POLICY");
        } else {
            SdkLog.warn("registerBroadcastReceiver fail, bad type: " + type);
            return null;
        }
        // Only the security component, which holds this permission, may send the results
        ContextCompat.registerReceiver(appContext, receiver, filter, "com.securitycom.permission.SEND_RESULT",
                null, ContextCompat.RECEIVER_EXPORTED);

        return receiver;
    }

    /**
     * Unregisters only the receiver stored for the given type and clears its field; an unknown
     * type does nothing.
     */
    public final synchronized void unregisterReceiver(Context appContext, int type) {
        if (appContext == null) {
            SdkLog.warn("unRegisterReceiver fail, appContext is null");
            return;
        }

        if (type == 1) {
            if (permissionReceiver != null) {
                appContext.unregisterReceiver(permissionReceiver);
                permissionReceiver = null;
            }
        } else if (type == 2) {
            if (privacyReceiver != null) {
                appContext.unregisterReceiver(privacyReceiver);
                privacyReceiver = null;
            }
        }
    }

    /**
     * Every event carries the same context fields, and any that are missing become "unknown",
     * except host_ver, which may be null. Tracking exceptions are caught so analytics never breaks
     * an SDK call.
     */
    public final void reportAthena(EventTracker.SdkEvent event, int result, String detailResult) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Bundle params = new Bundle();
            params.putLong("tm", System.currentTimeMillis());
            // The "vc" key carries the server package name, not a version code.
            params.putString("vc", serverPackageInfo != null ? serverPackageInfo.packageName : "unknown");
            params.putString("sdk_server_ver", mServerVersion != null ? mServerVersion : "unknown");
            params.putString("vc_sdk", "1.0.0.20");
            params.putString("appname", mContext != null ? mContext.getPackageName() : "unknown");
            params.putString("host_ver", hostVersionName);
            params.putLong("host_vc", hostVersionCode);
            params.putString("devicetag", deviceTag != null ? deviceTag : "unknown");
            params.putInt("result", result);
            params.putString("detail_result", detailResult);
            try {
                EventTracker.track(event, params);
            } catch (Exception e) {
                SdkLog.warn("Athena exception: " + e.toString());
            }
        } else {
            SdkLog.warn("Not support athena");
        }
    }

    public final boolean isMainThread() {
        // Remote callbacks may arrive off the main thread, so the notify helpers use this to
        // decide whether to post.
        return (Thread.currentThread() == Looper.getMainLooper().getThread());
    }

    public final PackageInfo getServerPackage(Context context) {
        if (context == null) {
            SdkLog.error("getServerPkg fail, context is null");
            return null;
        }
        // Starts analytics here too, because isSupportSecurityCom and launchDownloadComp can run
        // before init.
        initAthena(context);
        PackageManager pm = context.getApplicationContext().getPackageManager();
        PackageInfo pkgInfo;
        try {
            // A missing package throws NameNotFoundException, which ends in the null return below.
            pkgInfo = pm.getPackageInfo("com.gardevex.securitycom", PackageManager.GET_META_DATA);

            if (pkgInfo == null) {
                SdkLog.warn("getServerPkg fail, no server pkg");
                return null;
            }

            if (!pkgInfo.applicationInfo.enabled) {
                SdkLog.warn("getServerPkg fail, server pkg is not enabled");
                // A disabled server is reported with its flags before being rejected.
                reportAthena(EventTracker.SdkEvent.SDK_DISABLED, 1,
                        "flags:" + pkgInfo.applicationInfo.flags);
                return null;
            }

            // Only a system app or an updated system app is accepted as the server
            if ((pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                return pkgInfo;
            }
            if ((pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
                return pkgInfo;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            SdkLog.warn("getServerPkg fail, exception: " + e.toString());
        }
        // Reached when the package is neither a system nor an updated system app, or is not
        // installed.
        return null;
    }

    /**
     * Worked cases: code 19 gives false, 20 and 999 give true, 1000 through 1051 give false, and
     * 1052 gives true; a null package reads as 0 and gives false.
     */
    public final boolean isSupportedSdk(PackageInfo pkgInfo) {
        long serverVersionCode = getServerVersionCode(pkgInfo);
        return ((serverVersionCode >= 20L && serverVersionCode < 1000L)
                || serverVersionCode >= 1052L);
    }

    public final boolean isServerVersionTooOld(PackageInfo pkgInfo) {
        long serverVersionCode = getServerVersionCode(pkgInfo);
        // Codes below 1000, including 0 for a null package, cannot use registerEasily's reRegister
        // path.
        return serverVersionCode < 1000L;
    }

    public final long getServerVersionCode(PackageInfo pkgInfo) {
        if (pkgInfo == null) {
            SdkLog.error("getServerPkgVersionCode fail, pkgInfo is null");
            return 0;
        }
        // From API 28 the long version code, which also carries the high 32 bits, is read; older
        // releases have only the int field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return pkgInfo.getLongVersionCode();
        } else {
            return pkgInfo.versionCode;
        }
    }

    public final void initAthena(Context context) {
        if (context != null && !athenaInitialized) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                try {
                    // Initialized with the application context so no Activity is held.
                    AthenaAnalytics.init(context.getApplicationContext(),
                            "PayTriggerSDK", 1096, false, false);
                    AthenaAnalytics.setTest(false);
                    athenaInitialized = true;
                } catch (Exception e) {
                    SdkLog.warn("Athena exception: " + e.toString());
                }
            } else {
                SdkLog.warn("Can't init athena, not support it");
            }
        }
    }

    /**
     * Inner class, so its callbacks write the outer mService and mBound directly. init can
     * retarget the listener through setInitListener without rebinding.
     */
    public class ServerConnection implements ServiceConnection {
        public IInitListener mInitListener;

        public ServerConnection(IInitListener listener) {
            setInitListener(listener);
        }

        public void setInitListener(IInitListener listener) {
            mInitListener = listener;
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            SdkLog.info("onServiceConnected componentName: " + componentName);
            // Turns the raw binder into the service interface before anything else uses mService.
            mService = ISecurityService.ServiceStub.asInterface(iBinder);
            if (mBound) {
                fetchToken(mInitListener);
            } else {
                release();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            SdkLog.info("onServiceDisconnected componentName: " + componentName);
            mBound = false;
            // Clearing mService makes every guarded API fail with ERROR_CODE_NO_INITED until init
            // runs again. The failure goes to the listener of the last init call.
            mService = null;
            notifyInitFail(mInitListener, ERROR_CODE_DISCONNECTED, describeError(ERROR_CODE_DISCONNECTED));
        }

        @Override
        public void onBindingDied(ComponentName componentName) {
            SdkLog.warn("onBindingDied componentName: " + componentName);
            mBound = false;
            mService = null;
            notifyInitFail(mInitListener, ERROR_CODE_BINDING_DIED, describeError(ERROR_CODE_BINDING_DIED));
        }
    }

    /**
     * Receives the permission and privacy policy request results
     */
    public class PermissionReceiver extends BroadcastReceiver {
        /**
         * Each receiver holds only one of these: createReceiver and both request methods pass null
         * for the other one.
         */
        public IPermissionRequestListener permissionListener;
        public IPrivacyPolicyRequestListener privacyListener;

        public PermissionReceiver(IPermissionRequestListener permissionListener,
                           IPrivacyPolicyRequestListener privacyListener) {
            setListeners(permissionListener, privacyListener);
        }

        public void setListeners(IPermissionRequestListener permissionListener,
                          IPrivacyPolicyRequestListener privacyListener) {
            this.permissionListener = permissionListener;
            this.privacyListener = privacyListener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                // Each receiver is registered for a single action, so at most one of the flags
                // below ends up true.
                String action = intent.getAction();
                //request permissions result
                boolean requestPermission = false;
                if ("com.securitycom.REQ_PERM".equals(action)) {
                    requestPermission = true;
                }

                //request privacy policy result
                boolean requestPrivacyPolicy = false;
                if ("com.securitycom.PRIVACY_POLICY".equals(action)) {
                    requestPrivacyPolicy = true;
                }

                // A missing extra counts as false, so it takes the failure path.
                boolean result = intent.getBooleanExtra("RESULT", false);
                SdkLog.info("receiver result: " + result);

                if (result) {
                    if (requestPermission) {
                        notifyPermissionSuccess(permissionListener);
                    }

                    if (requestPrivacyPolicy) {
                        notifyPrivacyPolicySuccess(privacyListener);
                    }
                } else {
                    if (requestPermission) {
                        // A refusal is reported as ERROR_CODE_NO_PERMISSION for permission results
                        // and as ERROR_CODE_NOT_SIGN_PRIVACY_POLICY for privacy results. A null
                        // listener still produces the analytics event.
                        notifyPermissionFail(permissionListener, ERROR_CODE_NO_PERMISSION,
                                describeError(ERROR_CODE_NO_PERMISSION));
                    }

                    if (requestPrivacyPolicy) {
                        notifyPrivacyPolicyFail(privacyListener, ERROR_CODE_NOT_SIGN_PRIVACY_POLICY,
                                describeError(ERROR_CODE_NOT_SIGN_PRIVACY_POLICY));
                    }
                }
            }
        }
    }
}
