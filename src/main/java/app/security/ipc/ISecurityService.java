package app.security.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client-side contract for the security service. Each method maps to a fixed transaction code (1
 * to 7, then 9 to 12) that must stay in step with the service's dispatch. Apart from queryFlag and
 * queryValue, results come back through the listener argument rather than a return value.
 */
public interface ISecurityService extends IInterface {
    void init(String first, String second, String third,int code, String extra, RemoteServiceApi listener) throws RemoteException;
    void requestPermission(int code, String value, PermissionRequestListener listener) throws RemoteException;
    void getStatus(String first, String second, int code, String extra, StatusListener listener) throws RemoteException;
    int queryFlag(int code, String value) throws RemoteException;
    void registerDevice(String first, String second, int code, String extra, RegisterListener listener) throws RemoteException;
    void activate(String first, String second, int code, String extra, ActivateListener listener) throws RemoteException;
    void syncData(String first, String second, int code, String extra, SyncDataListener listener) throws RemoteException;
    String queryValue(int code, String value) throws RemoteException;
    void requestPrivacyPolicy(int code, String value, PrivacyPolicyRequestListener listener) throws RemoteException;
    void fetchDeviceTag(String first, String second, int code, String extra, DeviceTagListener listener) throws RemoteException;
    void reRegister(String first, String second, int code, String extra, RegisterListener listener) throws RemoteException;

    public abstract static class ServiceStub extends Binder implements ISecurityService {
        /**
         * Turns a raw binder into this interface, and a null binder gives null. If the binder
         * lives in the same process, the local object is returned and calls skip marshalling.
         * Otherwise calls go through the proxy.
         */
        public static ISecurityService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            } else {
                IInterface local = binder.queryLocalInterface("com.gardevex.securitycom.ISecurityComApiService");
                return (ISecurityService)(local != null && local instanceof ISecurityService ? (ISecurityService)local : new SecurityComApiServiceProxy(binder));
            }
        }

        /**
         * Fallback implementation, consulted only when transact returns false because the remote
         * did not handle the code. It starts as null, and in that case the proxy reads the reply
         * as usual.
         */
        public static ISecurityService getDefaultImpl() {
            return SecurityComApiServiceProxy.defaultImpl;
        }

        public static class SecurityComApiServiceProxy implements ISecurityService {
            public IBinder remote;
            public static ISecurityService defaultImpl;

            /**
             * Holds the service binder, and every call is a transaction on it.
             */
            public SecurityComApiServiceProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void init(String first, String second, String third, int code, String extra,RemoteServiceApi listener) throws RemoteException {
                // Both parcels are recycled in the finally block, even when transact or
                // readException throws, so neither may be kept or used after the method returns.
                Parcel data =  Parcel.obtain();
                Parcel reply =  Parcel.obtain();

                try {
                    // The token goes first, then the arguments in declaration order: three
                    // strings, the int, the extra string, then the listener binder. The service
                    // must read them in exactly this order.
                    data.writeInterfaceToken("com.gardevex.securitycom.ISecurityComApiService");
                    data.writeString(first);
                    data.writeString(second);
                    data.writeString(third);
                    data.writeInt(code);
                    data.writeString(extra);
                    // A null listener is written as a null binder, and the service receives null
                    // in its place.
                    IBinder listenerBinder = listener != null ? ((IInterface)listener).asBinder() : null;
                    data.writeStrongBinder(listenerBinder);
                    // Flags 0 makes this a two-way call: the calling thread blocks until the
                    // service returns, though the init outcome is reported through the listener.
                    boolean handled = this.remote.transact(1, data, reply, 0);
                    if (!handled && ServiceStub.getDefaultImpl() != null) {
                        ServiceStub.getDefaultImpl().init(first, second, third,code,extra, listener);
                    } else {
                        // Rethrows any exception the service wrote into the reply.
                        reply.readException();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void requestPermission(int code, String value, PermissionRequestListener listener) throws RemoteException {
                Parcel data =  Parcel.obtain();
                Parcel reply =  Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.gardevex.securitycom.ISecurityComApiService");
                    data.writeInt(code);
                    data.writeString(value);
                    IBinder listenerBinder = listener != null ? ((IInterface)listener).asBinder() : null;
                    data.writeStrongBinder(listenerBinder);
                    // Code 2. The payload is the int, the string, then the listener binder.
                    boolean handled = this.remote.transact(2, data, reply, 0);
                    if (!handled && ServiceStub.getDefaultImpl() != null) {
                        ServiceStub.getDefaultImpl().requestPermission(code, value, listener);
                    } else {
                        reply.readException();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public void getStatus(String first, String second, int code, String extra, StatusListener listener) throws RemoteException {
                Parcel data =  Parcel.obtain();
                Parcel reply =  Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.gardevex.securitycom.ISecurityComApiService");
                    data.writeString(first);
                    data.writeString(second);
                    data.writeInt(code);
                    data.writeString(extra);
                    IBinder listenerBinder = listener != null ? ((IInterface)listener).asBinder() : null;
                    data.writeStrongBinder(listenerBinder);
                    // Code 3. The layout is two strings, the int, the extra string and the
                    // listener, as in registerDevice, activate, syncData, fetchDeviceTag and
                    // reRegister.
                    boolean handled = this.remote.transact(3, data, reply, 0);
                    if (!handled && ServiceStub.getDefaultImpl() != null) {
                        ServiceStub.getDefaultImpl().getStatus(first, second, code, extra, listener);
                    } else {
                        reply.readException();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public int queryFlag(int code, String value) throws RemoteException {
                Parcel data =  Parcel.obtain();
                Parcel reply =  Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.gardevex.securitycom.ISecurityComApiService");
                    data.writeInt(code);
                    data.writeString(value);
                    // There is no listener here; the flag comes back directly in the reply.
                    boolean handled = this.remote.transact(4, data, reply, 0);
                    if (!handled && ServiceStub.getDefaultImpl() != null) {
                        return ServiceStub.getDefaultImpl().queryFlag(code, value);
                    } else {
                        // readException must come before readInt, because the exception header
                        // precedes the result in the reply.
                        reply.readException();
                        return reply.readInt();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public void registerDevice(String first, String second, int code, String extra,RegisterListener listener) throws RemoteException {
                Parcel data =  Parcel.obtain();
                Parcel reply =  Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.gardevex.securitycom.ISecurityComApiService");
                    data.writeString(first);
                    data.writeString(second);
                    data.writeInt(code);
                    data.writeString(extra);
                    IBinder listenerBinder = listener != null ? ((IInterface)listener).asBinder() : null;
                    data.writeStrongBinder(listenerBinder);
                    boolean handled = this.remote.transact(5, data, reply, 0);
                    if (!handled && ServiceStub.getDefaultImpl() != null) {
                        ServiceStub.getDefaultImpl().registerDevice(first, second, code, extra,listener);
                    } else {
                        reply.readException();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public void activate(String first, String second, int code, String extra,ActivateListener listener) throws RemoteException {
                Parcel data =  Parcel.obtain();
                Parcel reply =  Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.gardevex.securitycom.ISecurityComApiService");
                    data.writeString(first);
                    data.writeString(second);
                    data.writeInt(code);
                    data.writeString(extra);
                    IBinder listenerBinder = listener != null ? ((IInterface)listener).asBinder() : null;
                    data.writeStrongBinder(listenerBinder);
                    boolean handled = this.remote.transact(6, data, reply, 0);
                    if (!handled && ServiceStub.getDefaultImpl() != null) {
                        ServiceStub.getDefaultImpl().activate(first, second, code, extra,listener);
                    } else {
                        reply.readException();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public void syncData(String first, String second, int code, String extra,SyncDataListener listener) throws RemoteException {
                Parcel data =  Parcel.obtain();
                Parcel reply =  Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.gardevex.securitycom.ISecurityComApiService");
                    data.writeString(first);
                    data.writeString(second);
                    data.writeInt(code);
                    data.writeString(extra);
                    IBinder listenerBinder = listener != null ? ((IInterface)listener).asBinder() : null;
                    data.writeStrongBinder(listenerBinder);
                    boolean handled = this.remote.transact(7, data, reply, 0);
                    if (!handled && ServiceStub.getDefaultImpl() != null) {
                        ServiceStub.getDefaultImpl().syncData(first, second, code, extra,listener);
                    } else {
                        reply.readException();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public String queryValue(int code, String value) throws RemoteException {
                Parcel data =  Parcel.obtain();
                Parcel reply =  Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.gardevex.securitycom.ISecurityComApiService");
                    data.writeInt(code);
                    data.writeString(value);
                    // This sends code 9, not 8. The number must match the service's dispatch, so
                    // renumbering breaks the call.
                    boolean handled = this.remote.transact(9, data, reply, 0);
                    if (!handled && ServiceStub.getDefaultImpl() != null) {
                        return ServiceStub.getDefaultImpl().queryValue(code, value);
                    } else {
                        reply.readException();
                        // Returns null if the service wrote a null string.
                        return reply.readString();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public void requestPrivacyPolicy(int code, String value, PrivacyPolicyRequestListener listener) throws RemoteException {
                Parcel data =  Parcel.obtain();
                Parcel reply =  Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.gardevex.securitycom.ISecurityComApiService");
                    data.writeInt(code);
                    data.writeString(value);
                    IBinder listenerBinder = listener != null ? ((IInterface)listener).asBinder() : null;
                    data.writeStrongBinder(listenerBinder);
                    // Code 10, with the same layout as requestPermission but its own listener
                    // type.
                    boolean handled = this.remote.transact(10, data, reply, 0);
                    if (!handled && ServiceStub.getDefaultImpl() != null) {
                        ServiceStub.getDefaultImpl().requestPrivacyPolicy(code, value, listener);
                    } else {
                        reply.readException();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void fetchDeviceTag(String first, String second, int code, String extra, DeviceTagListener listener) throws RemoteException {
                Parcel data =  Parcel.obtain();
                Parcel reply =  Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.gardevex.securitycom.ISecurityComApiService");
                    data.writeString(first);
                    data.writeString(second);
                    data.writeInt(code);
                    data.writeString(extra);
                    IBinder listenerBinder = listener != null ? ((IInterface)listener).asBinder() : null;
                    data.writeStrongBinder(listenerBinder);
                    boolean handled = this.remote.transact(11, data, reply, 0);
                    if (!handled && ServiceStub.getDefaultImpl() != null) {
                        ServiceStub.getDefaultImpl().fetchDeviceTag(first, second, code, extra,listener);
                    } else {
                        reply.readException();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void reRegister(String first, String second, int code, String extra, RegisterListener listener) throws RemoteException {
                Parcel data =  Parcel.obtain();
                Parcel reply =  Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.gardevex.securitycom.ISecurityComApiService");
                    data.writeString(first);
                    data.writeString(second);
                    data.writeInt(code);
                    data.writeString(extra);
                    IBinder listenerBinder = listener != null ? ((IInterface)listener).asBinder() : null;
                    data.writeStrongBinder(listenerBinder);
                    // Code 12 uses the same layout and listener type as registerDevice at code 5,
                    // so only the code tells the service which operation is meant.
                    boolean handled = this.remote.transact(12, data, reply, 0);
                    if (!handled && ServiceStub.getDefaultImpl() != null) {
                        ServiceStub.getDefaultImpl().reRegister(first, second, code, extra,listener);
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
