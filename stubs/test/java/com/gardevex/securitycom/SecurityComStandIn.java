package com.gardevex.securitycom;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Base64;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.security.PrivateKey;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;

/**
 * Stand-in for the device's security component app (a system app that can't be had here), on a
 * Robolectric device: its service binder answers the SDK's transactions over the binder protocol,
 * computing each answer from the state its starter sets.
 */
public class SecurityComStandIn extends Binder {
    public static final String PACKAGE = "com.gardevex.securitycom";
    static final String DESCRIPTOR = PACKAGE + ".ISecurityComApiService";
    static final int STATUS_ACTIVATED = 1;
    static final String RESULT_PERMISSION = "com.securitycom.permission.SEND_RESULT";

    /** appId to secret; for a server before 1.0.0.4 the secret is an X.509 public key. */
    public final Map<String, String> apps = new HashMap<>();
    /** appId to the private key that opens the tokens of such an app. */
    public final Map<String, PrivateKey> privateKeys = new HashMap<>();
    public String version = "1.0.0.20";
    public int status;
    public int lockReason;
    public boolean acceptPermission = true;
    public boolean acceptPrivacyPolicy = true;
    public String deviceTag;
    final Map<String, String> tokens = new HashMap<>();
    final Application app;

    SecurityComStandIn(Application app) {
        this.app = app;
    }

    public static PackageInfo packageInfo(long versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.setLongVersionCode(versionCode);
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.enabled = true;
        info.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        return info;
    }

    /** Installs the app with this versionCode, a connected network, and its service for the SDK's bind intent. */
    public static SecurityComStandIn install(long versionCode) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).installPackage(packageInfo(versionCode));
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        SecurityComStandIn standIn = new SecurityComStandIn(app);
        Intent intent = new Intent("com.securitycom.action.SERVICE_API").setPackage(PACKAGE);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(PACKAGE, PACKAGE + ".ApiService"), standIn);
        return standIn;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code == INTERFACE_TRANSACTION) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(DESCRIPTOR);
        if (code == 4 || code == 9 || code == 2 || code == 10) {
            data.readInt();
            data.readString();
            reply.writeNoException();
            if (code == 4) {
                reply.writeInt(lockReason);
            } else if (code == 9) {
                reply.writeString(version);
            } else {
                // The user's choice reaches the SDK as a broadcast, sent with the permission this app holds
                boolean permission = code == 2;
                shadowOf(app).grantPermissions(RESULT_PERMISSION);
                app.sendBroadcast(new Intent(permission ? "com.securitycom.REQ_PERM" : "com.securitycom.PRIVACY_POLICY")
                        .putExtra("RESULT", permission ? acceptPermission : acceptPrivacyPolicy));
                shadowOf(app).denyPermissions(RESULT_PERMISSION);
            }
            return true;
        }
        String appId = data.readString();
        String secret = data.readString();
        if (code == 1) {
            data.readString();
        }
        data.readInt();
        data.readString();
        IBinder listener = data.readStrongBinder();
        reply.writeNoException();
        answer(code, appId, secret, listener);
        return true;
    }

    void answer(int code, String appId, String secretOrToken, IBinder listener) throws RemoteException {
        if (code == 1) {
            if (!apps.containsKey(appId)) {
                send(listener, "IInitListener", 2, -18, "Not authorized");
            } else if (!apps.get(appId).equals(secretOrToken)) {
                send(listener, "IInitListener", 2, -9, "Bad appSecret");
            } else {
                String token = UUID.randomUUID().toString();
                tokens.put(token, appId);
                send(listener, "IInitListener", 1, token);
            }
            return;
        }
        String descriptor = code == 3 ? "IStatusListener" : code == 6 ? "IActivateListener"
                : code == 7 ? "ISyncDataListener" : code == 11 ? "IDeviceTagListener" : "IRegisterListener";
        if (!appId.equals(tokens.get(openToken(appId, secretOrToken)))) {
            send(listener, descriptor, 2, -10, "Bad token");
        } else if (code == 3) {
            send(listener, descriptor, 1, status);
        } else if (code == 5 && (status & STATUS_ACTIVATED) != 0) {
            send(listener, descriptor, 2, -6, "Can't register on active status");
        } else if (code == 5 || code == 12) {
            deviceTag = UUID.randomUUID().toString();
            send(listener, descriptor, 1, deviceTag);
        } else if (code == 11 && deviceTag == null) {
            send(listener, descriptor, 2, -12, "No deviceTag");
        } else if (code == 11) {
            send(listener, descriptor, 1, deviceTag);
        } else if (code == 6 && (status & STATUS_ACTIVATED) != 0) {
            send(listener, descriptor, 2, -13, "Has been activated");
        } else if (code == 6) {
            status |= STATUS_ACTIVATED;
            send(listener, descriptor, 1);
        } else if (deviceTag == null) {
            send(listener, descriptor, 2, -14, "Bad state, can't sync data");
        } else {
            send(listener, descriptor, 1);
        }
    }

    /** Tokens for a server before 1.0.0.4 come RSA-encrypted with the app's public key. */
    String openToken(String appId, String token) {
        PrivateKey key = privateKeys.get(appId);
        if (key == null) {
            return token;
        }
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            return new String(cipher.doFinal(Base64.decode(token, Base64.DEFAULT)), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    /** Calls the listener: transaction 1 with the success payload, 2 with an int code and a message. */
    static void send(IBinder listener, String descriptor, int transaction, Object... payload) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(PACKAGE + "." + descriptor);
            for (Object value : payload) {
                if (value instanceof Integer) {
                    data.writeInt((Integer) value);
                } else {
                    data.writeString((String) value);
                }
            }
            listener.transact(transaction, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
