/*
 * Client half of a Binder contract with the security service: the proxy turns each interface call
 * into a synchronous transaction, writing the descriptor token, the arguments and, where the
 * method has one, a listener binder into a Parcel. ServiceStub.asInterface chooses what a caller
 * gets, either a same-process implementation or a new SecurityComApiServiceProxy around the remote
 * binder. Every proxy method runs the same sequence: obtain two parcels, write, transact, then
 * either delegate to the shared default implementation when the service leaves the code unhandled,
 * or read the reply's exception header and any return value, and finally recycle both parcels.
 * Outcomes of listener-based calls arrive later on the listener classes' own onTransact.
 */
package app.security.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client-side contract for the security service. Each method maps to a fixed transaction code (1
 * to 7, then 9 to 12) that must stay in step with the service's dispatch. Apart from getLockReason and
 * getVersion, results come back through the listener argument rather than a return value.
 */
public interface ISecurityService extends IInterface {
    void init(String appId, String appSecret, String packageName,int sdkVersionCode, String sdkVersionName, RemoteServiceApi listener) throws RemoteException;
    void requestPermission(int sdkVersionCode, String sdkVersionName, PermissionRequestListener listener) throws RemoteException;
    void getStatus(String appId, String token, int sdkVersionCode, String sdkVersionName, StatusListener listener) throws RemoteException;
    int getLockReason(int sdkVersionCode, String sdkVersionName) throws RemoteException;
    void registerDevice(String appId, String token, int sdkVersionCode, String sdkVersionName, RegisterListener listener) throws RemoteException;
    void activate(String appId, String token, int sdkVersionCode, String sdkVersionName, ActivateListener listener) throws RemoteException;
    void syncData(String appId, String token, int sdkVersionCode, String sdkVersionName, SyncDataListener listener) throws RemoteException;
    String getVersion(int sdkVersionCode, String sdkVersionName) throws RemoteException;
    void requestPrivacyPolicy(int sdkVersionCode, String sdkVersionName, PrivacyPolicyRequestListener listener) throws RemoteException;
    void fetchDeviceTag(String appId, String token, int sdkVersionCode, String sdkVersionName, DeviceTagListener listener) throws RemoteException;
    /**
     * reRegister takes the same arguments and listener type as registerDevice, so only the
     * transaction code tells the service which of the two was called.
     */
    void reRegister(String appId, String token, int sdkVersionCode, String sdkVersionName, RegisterListener listener) throws RemoteException;

    /**
     * Holds the static entry points for getting an ISecurityService from a binder; the nested
     * proxy does all the marshalling.
     */
    public abstract static class ServiceStub extends Binder implements ISecurityService {
        /**
         * Returns null for a null binder. If the binder lives in this process and was attached
         * under the service descriptor, queryLocalInterface yields that object, and calls then run
         * directly without parcels. Otherwise each call returns a fresh proxy, so two calls with
         * the same binder give two proxy objects sharing one remote.
         */
        public static ISecurityService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            } else {
                // This descriptor must match the token each proxy method writes and the one the
                // service side attaches, or the local lookup fails and enforceInterface on the far
                // side rejects the call.
                IInterface local = binder.queryLocalInterface("com.gardevex.securitycom.ISecurityComApiService");
                return local != null && local instanceof ISecurityService ? (ISecurityService)local : new SecurityComApiServiceProxy(binder);
            }
        }

        /**
         * Returns the static fallback that the proxies consult when transact reports a code
         * unhandled; it stays null unless something assigns defaultImpl.
         */
        public static ISecurityService getDefaultImpl() {
            return SecurityComApiServiceProxy.defaultImpl;
        }

        /**
         * Implements each interface method as a two-way transaction on remote with flags 0, so the
         * calling thread waits until the service's handler has returned.
         */
        public static class SecurityComApiServiceProxy implements ISecurityService {
            /**
             * The service binder that every transaction goes to; the constructor sets it, but it
             * is public and not final.
             */
            public IBinder remote;
            /**
             * Static, so one value is shared by all proxy instances and threads; when non-null, it
             * receives any call whose transaction the service did not handle.
             */
            public static ISecurityService defaultImpl;

            public SecurityComApiServiceProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote binder rather than the proxy, so passing this interface into
                // another binder call hands on the service itself.
                return this.remote;
            }

            @Override
            public void init(String appId, String appSecret, String packageName, int sdkVersionCode, String sdkVersionName,RemoteServiceApi listener) throws RemoteException {
                // Both parcels come from the framework's pool and go back in the finally block,
                // including when transact or readException throws.
                Parcel data =  Parcel.obtain();
                Parcel reply =  Parcel.obtain();

                try {
                    // The token goes first, then the arguments in declaration order: three
                    // strings, the SDK version code and name, then the listener binder. The service
                    // must read them in exactly this order.
                    data.writeInterfaceToken("com.gardevex.securitycom.ISecurityComApiService");
                    data.writeString(appId);
                    data.writeString(appSecret);
                    data.writeString(packageName);
                    data.writeInt(sdkVersionCode);
                    data.writeString(sdkVersionName);
                    // A null listener is written as a null binder instead of failing here, and the
                    // service then gets no callback object.
                    IBinder listenerBinder = listener != null ? listener.asBinder() : null;
                    data.writeStrongBinder(listenerBinder);
                    // transact returns false when the service's handler did not accept code 1; a
                    // RemoteException, such as one for a dead service process, propagates to the
                    // caller after the parcels are recycled.
                    boolean handled = this.remote.transact(1, data, reply, 0);
                    // Only when the code went unhandled and a default implementation is set does
                    // the call repeat on that object with the same arguments; the reply parcel is
                    // then left unread.
                    if (!handled && ServiceStub.getDefaultImpl() != null) {
                        ServiceStub.getDefaultImpl().init(appId, appSecret, packageName,sdkVersionCode,sdkVersionName, listener);
                    } else {
                        // Reads the status header at the start of the reply and rethrows any
                        // exception the service wrote there; a normal reply starts with a zero
                        // header, and this then returns quietly.
                        reply.readException();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void requestPermission(int sdkVersionCode, String sdkVersionName, PermissionRequestListener listener) throws RemoteException {
                Parcel data =  Parcel.obtain();
                Parcel reply =  Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.gardevex.securitycom.ISecurityComApiService");
                    // Only the version code, name and listener are sent, with no app id or token;
                    // requestPrivacyPolicy uses this same layout under code 10.
                    data.writeInt(sdkVersionCode);
                    data.writeString(sdkVersionName);
                    IBinder listenerBinder = listener != null ? listener.asBinder() : null;
                    data.writeStrongBinder(listenerBinder);
                    // This 2 is the service's transaction number and has nothing to do with the
                    // code 2 that the listener binders receive for failures.
                    boolean handled = this.remote.transact(2, data, reply, 0);
                    if (!handled && ServiceStub.getDefaultImpl() != null) {
                        ServiceStub.getDefaultImpl().requestPermission(sdkVersionCode, sdkVersionName, listener);
                    } else {
                        reply.readException();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public void getStatus(String appId, String token, int sdkVersionCode, String sdkVersionName, StatusListener listener) throws RemoteException {
                Parcel data =  Parcel.obtain();
                Parcel reply =  Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.gardevex.securitycom.ISecurityComApiService");
                    data.writeString(appId);
                    data.writeString(token);
                    data.writeInt(sdkVersionCode);
                    data.writeString(sdkVersionName);
                    IBinder listenerBinder = listener != null ? listener.asBinder() : null;
                    data.writeStrongBinder(listenerBinder);
                    // Code 3. The layout is two strings, the SDK version code and name, and the
                    // listener, as in registerDevice, activate, syncData, fetchDeviceTag and
                    // reRegister.
                    boolean handled = this.remote.transact(3, data, reply, 0);
                    if (!handled && ServiceStub.getDefaultImpl() != null) {
                        ServiceStub.getDefaultImpl().getStatus(appId, token, sdkVersionCode, sdkVersionName, listener);
                    } else {
                        reply.readException();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public int getLockReason(int sdkVersionCode, String sdkVersionName) throws RemoteException {
                Parcel data =  Parcel.obtain();
                Parcel reply =  Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.gardevex.securitycom.ISecurityComApiService");
                    data.writeInt(sdkVersionCode);
                    data.writeString(sdkVersionName);
                    // There is no listener here; the lock reason comes back directly in the reply.
                    boolean handled = this.remote.transact(4, data, reply, 0);
                    if (!handled && ServiceStub.getDefaultImpl() != null) {
                        // The fallback's return value goes straight back to the caller, and the
                        // reply is not read.
                        return ServiceStub.getDefaultImpl().getLockReason(sdkVersionCode, sdkVersionName);
                    } else {
                        // The exception header must be read before the int. On success the reply
                        // holds 0 for no exception, followed by the reason, so reading the int
                        // first would return that 0.
                        reply.readException();
                        return reply.readInt();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public void registerDevice(String appId, String token, int sdkVersionCode, String sdkVersionName,RegisterListener listener) throws RemoteException {
                Parcel data =  Parcel.obtain();
                Parcel reply =  Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.gardevex.securitycom.ISecurityComApiService");
                    data.writeString(appId);
                    data.writeString(token);
                    data.writeInt(sdkVersionCode);
                    data.writeString(sdkVersionName);
                    IBinder listenerBinder = listener != null ? listener.asBinder() : null;
                    data.writeStrongBinder(listenerBinder);
                    // Code 5; reRegister sends the identical layout under code 12 with the same
                    // listener type.
                    boolean handled = this.remote.transact(5, data, reply, 0);
                    if (!handled && ServiceStub.getDefaultImpl() != null) {
                        ServiceStub.getDefaultImpl().registerDevice(appId, token, sdkVersionCode, sdkVersionName,listener);
                    } else {
                        reply.readException();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public void activate(String appId, String token, int sdkVersionCode, String sdkVersionName,ActivateListener listener) throws RemoteException {
                Parcel data =  Parcel.obtain();
                Parcel reply =  Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.gardevex.securitycom.ISecurityComApiService");
                    data.writeString(appId);
                    data.writeString(token);
                    data.writeInt(sdkVersionCode);
                    data.writeString(sdkVersionName);
                    IBinder listenerBinder = listener != null ? listener.asBinder() : null;
                    data.writeStrongBinder(listenerBinder);
                    // Code 6; it shares its argument layout with getStatus, so swapping the two
                    // codes would send a well-formed request to the wrong handler.
                    boolean handled = this.remote.transact(6, data, reply, 0);
                    if (!handled && ServiceStub.getDefaultImpl() != null) {
                        ServiceStub.getDefaultImpl().activate(appId, token, sdkVersionCode, sdkVersionName,listener);
                    } else {
                        reply.readException();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public void syncData(String appId, String token, int sdkVersionCode, String sdkVersionName,SyncDataListener listener) throws RemoteException {
                Parcel data =  Parcel.obtain();
                Parcel reply =  Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.gardevex.securitycom.ISecurityComApiService");
                    data.writeString(appId);
                    data.writeString(token);
                    data.writeInt(sdkVersionCode);
                    data.writeString(sdkVersionName);
                    IBinder listenerBinder = listener != null ? listener.asBinder() : null;
                    data.writeStrongBinder(listenerBinder);
                    // Code 7; here the reply holds only the exception header.
                    boolean handled = this.remote.transact(7, data, reply, 0);
                    if (!handled && ServiceStub.getDefaultImpl() != null) {
                        ServiceStub.getDefaultImpl().syncData(appId, token, sdkVersionCode, sdkVersionName,listener);
                    } else {
                        reply.readException();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public String getVersion(int sdkVersionCode, String sdkVersionName) throws RemoteException {
                Parcel data =  Parcel.obtain();
                Parcel reply =  Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.gardevex.securitycom.ISecurityComApiService");
                    data.writeInt(sdkVersionCode);
                    data.writeString(sdkVersionName);
                    // Code 9, the number after syncData's 7 in this numbering; the service must
                    // use the same numbers.
                    boolean handled = this.remote.transact(9, data, reply, 0);
                    if (!handled && ServiceStub.getDefaultImpl() != null) {
                        return ServiceStub.getDefaultImpl().getVersion(sdkVersionCode, sdkVersionName);
                    } else {
                        reply.readException();
                        // readString returns null if the service wrote a null string, so the
                        // caller may receive null.
                        return reply.readString();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public void requestPrivacyPolicy(int sdkVersionCode, String sdkVersionName, PrivacyPolicyRequestListener listener) throws RemoteException {
                Parcel data =  Parcel.obtain();
                Parcel reply =  Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.gardevex.securitycom.ISecurityComApiService");
                    data.writeInt(sdkVersionCode);
                    data.writeString(sdkVersionName);
                    IBinder listenerBinder = listener != null ? listener.asBinder() : null;
                    data.writeStrongBinder(listenerBinder);
                    // Code 10; the parcel layout is the same as for requestPermission, but the
                    // listener binder carries its own descriptor.
                    boolean handled = this.remote.transact(10, data, reply, 0);
                    if (!handled && ServiceStub.getDefaultImpl() != null) {
                        ServiceStub.getDefaultImpl().requestPrivacyPolicy(sdkVersionCode, sdkVersionName, listener);
                    } else {
                        reply.readException();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void fetchDeviceTag(String appId, String token, int sdkVersionCode, String sdkVersionName, DeviceTagListener listener) throws RemoteException {
                Parcel data =  Parcel.obtain();
                Parcel reply =  Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.gardevex.securitycom.ISecurityComApiService");
                    data.writeString(appId);
                    data.writeString(token);
                    data.writeInt(sdkVersionCode);
                    data.writeString(sdkVersionName);
                    IBinder listenerBinder = listener != null ? listener.asBinder() : null;
                    data.writeStrongBinder(listenerBinder);
                    // Code 11; the tag itself comes back through DeviceTagListener's code 1, not
                    // in this reply.
                    boolean handled = this.remote.transact(11, data, reply, 0);
                    if (!handled && ServiceStub.getDefaultImpl() != null) {
                        ServiceStub.getDefaultImpl().fetchDeviceTag(appId, token, sdkVersionCode, sdkVersionName,listener);
                    } else {
                        reply.readException();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void reRegister(String appId, String token, int sdkVersionCode, String sdkVersionName, RegisterListener listener) throws RemoteException {
                Parcel data =  Parcel.obtain();
                Parcel reply =  Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.gardevex.securitycom.ISecurityComApiService");
                    data.writeString(appId);
                    data.writeString(token);
                    data.writeInt(sdkVersionCode);
                    data.writeString(sdkVersionName);
                    IBinder listenerBinder = listener != null ? listener.asBinder() : null;
                    data.writeStrongBinder(listenerBinder);
                    // Code 12; apart from the code this matches registerDevice exactly, so the
                    // service's dispatch on the code is what separates the two.
                    boolean handled = this.remote.transact(12, data, reply, 0);
                    if (!handled && ServiceStub.getDefaultImpl() != null) {
                        ServiceStub.getDefaultImpl().reRegister(appId, token, sdkVersionCode, sdkVersionName,listener);
                    } else {
                        reply.readException();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
