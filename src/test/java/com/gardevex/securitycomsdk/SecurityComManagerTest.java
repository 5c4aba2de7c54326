/*
 * Checks SecurityComManager's calls against SecurityComStandIn, a binder that Robolectric returns
 * when the manager binds the security component's service. Each test resets the manager singleton,
 * installs the component with a versionCode and a version string, and runs init, which the other
 * calls need. One Recorder acts as every listener type, so each assertion reads the last answer it
 * heard, as a word or "fail" with the Result code. Answers to binds and broadcasts are posted to
 * the main looper, so tests idle it before checking.
 */
package com.gardevex.securitycomsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.gardevex.securitycom.SecurityComStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.List;

import android.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class SecurityComManagerTest {
    /**
     * The install helper registers this pair in the component's apps map; init with any other
     * secret is refused.
     */
    static final String APP_ID = "host-app";
    static final String SECRET = "host-secret";

    Application app;
    SecurityComStandIn standIn;
    /**
     * JUnit builds a new test instance per test, so each test starts with an empty Recorder.
     */
    Recorder recorder = new Recorder();

    @Before
    public void setUp() {
        // Without the reset the manager would still be bound to the previous test's component.
        SecurityComManager.impl = null;
        app = RuntimeEnvironment.getApplication();
    }

    SecurityComStandIn install(long versionCode, String version) {
        standIn = SecurityComStandIn.install(versionCode);
        standIn.version = version;
        standIn.apps.put(APP_ID, SECRET);
        return standIn;
    }

    SecurityComManager init(String secret) {
        SecurityComManager manager = SecurityComManager.getInstance();
        manager.init(app, APP_ID, secret, recorder);
        // The bind and the init answer arrive on the main looper, so idling here lets callers
        // assert at once.
        idle();
        return manager;
    }

    SecurityComManager installAndInit() {
        install(1052, "1.0.0.20");
        SecurityComManager manager = init(SECRET);
        assertEquals("initSuccess", recorder.last);
        return manager;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void isSupportSecurityComNeedsAnEnabledSystemApp() {
        SecurityComManager manager = SecurityComManager.getInstance();
        // No package installed yet, so no support.
        assertFalse(manager.isSupportSecurityCom(app));

        // Installed, enabled and flagged FLAG_SYSTEM: supported.
        SecurityComStandIn.install(1052);
        assertTrue(manager.isSupportSecurityCom(app));

        PackageInfo disabled = SecurityComStandIn.packageInfo(1052);
        disabled.applicationInfo.enabled = false;
        // installPackage replaces the package, so each case below tests one flag alone.
        shadowOf(app.getPackageManager()).installPackage(disabled);
        assertFalse(manager.isSupportSecurityCom(app));

        PackageInfo notSystem = SecurityComStandIn.packageInfo(1052);
        notSystem.applicationInfo.flags = 0;
        shadowOf(app.getPackageManager()).installPackage(notSystem);
        assertFalse(manager.isSupportSecurityCom(app));
    }

    @Test
    public void initSucceedsForAKnownApp() {
        installAndInit();
    }

    @Test
    public void initFailsWhereTheSdkOrTheServiceRefuses() {
        SecurityComManager manager = SecurityComManager.getInstance();
        // A null context and an empty secret are both expected to fail with -2 before any bind.
        manager.init(null, APP_ID, SECRET, recorder);
        assertEquals("fail -2", recorder.last);
        manager.init(app, APP_ID, "", recorder);
        assertEquals("fail -2", recorder.last);

        // Nothing installed: -5.
        manager.init(app, APP_ID, SECRET, recorder);
        assertEquals("fail -5", recorder.last);

        // versionCode 1051, one below the 1052 used elsewhere, is expected to fail with -17.
        shadowOf(app.getPackageManager()).installPackage(SecurityComStandIn.packageInfo(1051));
        manager.init(app, APP_ID, SECRET, recorder);
        assertEquals("fail -17", recorder.last);

        install(1052, "1.0.0.20");
        // No active network: -3, even with the component installed.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        manager.init(app, APP_ID, SECRET, recorder);
        assertEquals("fail -3", recorder.last);

        install(1052, "1.0.0.20");
        // The component answers a wrong secret with -9 before the unbind.
        init("wrong-secret");
        // Robolectric reports the unbind that follows a refusal as a disconnect (-21)
        assertTrue(recorder.heard.contains("fail -9"));
    }

    @Test
    public void getStatusAndLockedReasonComeFromTheService() {
        SecurityComManager manager = SecurityComManager.getInstance();
        // Before init, getStatus fails with -4 and getLockedReason gives 0.
        manager.getStatus(recorder);
        assertEquals("fail -4", recorder.last);
        assertEquals(0, manager.getLockedReason());

        installAndInit();
        // The listener gets the flags as the service holds them, 12 for this pair.
        standIn.status = SecurityComManager.STATUS_LOCKED | SecurityComManager.STATUS_NEED_UPGRADE;
        standIn.lockReason = SecurityComManager.LOCK_REASON_SIM_CHANGE;
        manager.getStatus(recorder);
        assertEquals("status 12", recorder.last);
        assertEquals(SecurityComManager.LOCK_REASON_SIM_CHANGE, manager.getLockedReason());
    }

    @Test
    public void registerGivesTheTagThatGetDeviceTagReturns() {
        SecurityComManager manager = installAndInit();
        // No tag exists before register, so -12.
        manager.getDeviceTag(recorder);
        assertEquals("fail -12", recorder.last);

        manager.register(recorder);
        // register creates a new tag; getDeviceTag must return that same one.
        assertEquals("register " + standIn.deviceTag, recorder.last);
        manager.getDeviceTag(recorder);
        assertEquals("tag " + standIn.deviceTag, recorder.last);

        // Once activated, register is refused with -6.
        manager.activate(recorder);
        manager.register(recorder);
        assertEquals("fail -6", recorder.last);
    }

    @Test
    public void registerEasilyUsesReRegisterOnNewServers() {
        SecurityComManager manager = installAndInit();
        // A current server is expected to register without asking for the privacy policy, since
        // refusing it still succeeds.
        standIn.acceptPrivacyPolicy = false;
        manager.registerEasily(recorder);
        assertEquals("register " + standIn.deviceTag, recorder.last);
    }

    @Test
    public void registerEasilyOnOldServersAsksPrivacyPolicyThenPermissions() {
        install(1052, "1.0.0.8");
        SecurityComManager manager = init(SECRET);
        // The older server's path asks the user through broadcasts, so the looper must run before
        // the answer is known.
        manager.registerEasily(recorder);
        idle();
        assertEquals("register " + standIn.deviceTag, recorder.last);

        standIn.acceptPermission = false;
        manager.registerEasily(recorder);
        idle();
        assertEquals("fail -7", recorder.last);

        // The policy is asked before permissions, so refusing it gives -16 even with permissions
        // still refused.
        standIn.acceptPrivacyPolicy = false;
        manager.registerEasily(recorder);
        idle();
        assertEquals("fail -16", recorder.last);
    }

    @Test
    public void registerEasilyNeedsVersionCode1000() {
        // versionCode 999 still passes init; only registerEasily is expected to need 1000.
        install(999, "1.0.0.20");
        SecurityComManager manager = init(SECRET);
        assertEquals("initSuccess", recorder.last);
        manager.registerEasily(recorder);
        assertEquals("fail -19", recorder.last);
    }

    @Test
    public void activateAndSyncServerDataReachTheService() {
        SecurityComManager manager = installAndInit();
        // Sync before any register has no tag, so -14.
        manager.syncServerData(recorder);
        assertEquals("fail -14", recorder.last);

        manager.activate(recorder);
        assertEquals("activated", recorder.last);
        // A successful activate sets the activated bit in the component's status.
        assertEquals(SecurityComManager.STATUS_ACTIVATED, standIn.status);
        manager.activate(recorder);
        // A second activate is refused with -13.
        assertEquals("fail -13", recorder.last);

        // Clearing status lets register run again, giving the tag that sync needs.
        standIn.status = 0;
        manager.register(recorder);
        manager.syncServerData(recorder);
        assertEquals("synced", recorder.last);
    }

    @Test
    public void requestPermissionsAndPrivacyPolicyHearTheUsersChoice() {
        SecurityComManager manager = installAndInit();
        manager.requestPermissions(recorder);
        // The choice comes back as a broadcast, handled when the looper runs.
        idle();
        assertEquals("requested", recorder.last);
        standIn.acceptPermission = false;
        manager.requestPermissions(recorder);
        idle();
        assertEquals("fail -7", recorder.last);
        // Another app, without the security component's permission, can't answer for the user
        app.sendBroadcast(new Intent("com.securitycom.REQ_PERM").putExtra("RESULT", true));
        idle();
        // Still -7: the unprivileged broadcast was ignored and produced no new answer.
        assertEquals("fail -7", recorder.last);

        manager.requestPrivacyPolicy(recorder);
        idle();
        assertEquals("requested", recorder.last);
        standIn.acceptPrivacyPolicy = false;
        manager.requestPrivacyPolicy(recorder);
        idle();
        assertEquals("fail -16", recorder.last);
    }

    @Test
    public void getVersionIsTheServersVersion() {
        SecurityComManager manager = SecurityComManager.getInstance();
        // null before init, with no service to ask.
        assertNull(manager.getVersion());
        installAndInit();
        // Changing the version after init changes the result, so getVersion asks the service on
        // each call.
        standIn.version = "1.0.0.12";
        assertEquals("1.0.0.12", manager.getVersion());
    }

    @Test
    public void oldServersTakeTheTokenEncryptedWithTheAppKey() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // The X.509 encoding in Base64 serves as the app's secret for a server before 1.0.0.4.
        String publicKey = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
        install(1052, "1.0.0.3");
        standIn.apps.put(APP_ID, publicKey);
        // With this private key the component decrypts each token the manager sends, so status
        // succeeds only if the token was encrypted with the public key.
        standIn.privateKeys.put(APP_ID, keys.getPrivate());
        SecurityComManager manager = init(publicKey);
        assertEquals("initSuccess", recorder.last);

        standIn.status = SecurityComManager.STATUS_BASE_APP;
        manager.getStatus(recorder);
        assertEquals("status 2", recorder.last);
        manager.getDeviceTag(recorder);
        // The same old server has no device tag call: -19.
        assertEquals("fail -19", recorder.last);
    }

    @Test
    public void releaseUnbindsAndUnregisters() {
        SecurityComManager manager = installAndInit();
        manager.requestPermissions(recorder);
        manager.requestPrivacyPolicy(recorder);
        // One receiver each for the permission and the privacy policy request.
        assertEquals(2, shadowOf(app).getRegisteredReceivers().size());

        manager.release();
        // release unbinds once and unregisters both receivers.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
        manager.register(recorder);
        // After release, calls fail with -4 as before init.
        assertEquals("fail -4", recorder.last);
    }

    /** Every listener of the SDK, noting the last answer it heard. */
    static class Recorder implements SecurityComManager.IInitListener, SecurityComManager.IStatusListener,
            SecurityComManager.IRegisterListener, SecurityComManager.IActivateListener,
            SecurityComManager.ISyncDataListener, SecurityComManager.IPermissionRequestListener,
            SecurityComManager.IPrivacyPolicyRequestListener, SecurityComManager.IDeviceTagListener {
        /**
         * Answers in order, for tests such as the refused init where the wanted answer is not the
         * last.
         */
        final List<String> heard = new ArrayList<>();
        String last;

        void hear(String answer) {
            heard.add(answer);
            last = answer;
        }

        void fail(SecurityComManager.Result result) {
            hear("fail " + result.getCode());
        }

        public void initSuccess() { hear("initSuccess"); }
        public void initFail(SecurityComManager.Result result) { fail(result); }
        public void getStatusSuccess(int status) { hear("status " + status); }
        public void getStatusFail(SecurityComManager.Result result) { fail(result); }
        public void registerSuccess(String token) { hear("register " + token); }
        public void registerFail(SecurityComManager.Result result) { fail(result); }
        public void activateSuccess() { hear("activated"); }
        public void activateFail(SecurityComManager.Result result) { fail(result); }
        public void syncDataSuccess() { hear("synced"); }
        public void syncDataFail(SecurityComManager.Result result) { fail(result); }
        public void requestSuccess() { hear("requested"); }
        public void requestFail(SecurityComManager.Result result) { fail(result); }
        public void getDeviceTagSuccess(String deviceTag) { hear("tag " + deviceTag); }
        public void getDeviceTagFail(SecurityComManager.Result result) { fail(result); }
    }
}
