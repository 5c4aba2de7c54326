/*
 * Defines the callback through which the security service hands back a device tag; it is passed as
 * the listener of ISecurityService.fetchDeviceTag. DeviceTagCallback attaches its descriptor so
 * queryLocalInterface finds it in-process. Its onTransact turns code 1 into getDeviceTagSuccess
 * with one string, and code 2 into deviceTagFailure with an int code and a message.
 */
package app.security.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface DeviceTagListener extends IInterface {
    void getDeviceTagSuccess(String deviceTag) throws RemoteException;
    void deviceTagFailure(int errorCode, String errorMessage) throws RemoteException;

    public abstract static class DeviceTagCallback extends Binder implements DeviceTagListener {
        public DeviceTagCallback() {
            this.attachInterface(this, "com.gardevex.securitycom.IDeviceTagListener");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = "com.gardevex.securitycom.IDeviceTagListener";
            if (code != 1) {
                if (code != 2) {
                    if (code != INTERFACE_TRANSACTION) {
                        return super.onTransact(code, data, reply, flags);
                    }

                    reply.writeString(descriptor);
                    return true;
                } else {
                    data.enforceInterface(descriptor);
                    this.deviceTagFailure(data.readInt(), data.readString());
                    reply.writeNoException();
                    return true;
                }
            } else {
                // enforceInterface throws SecurityException when the incoming token differs from
                // this descriptor, so a caller using the wrong interface never reaches the
                // callback.
                data.enforceInterface(descriptor);
                this.getDeviceTagSuccess(data.readString());
                reply.writeNoException();
                return true;
            }
        }

    }

}
