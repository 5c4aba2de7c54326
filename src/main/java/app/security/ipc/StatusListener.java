/*
 * Defines the callback through which the security service reports a status value; it is passed as
 * the listener of ISecurityService.getStatus. StatusCallback attaches its descriptor, and
 * onTransact maps code 1 to getStatusSuccess and code 2 to statusFailure with an int code and a
 * message.
 */
package app.security.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface StatusListener extends IInterface {
    void getStatusSuccess(int status) throws RemoteException;
    void statusFailure(int errorCode, String errorMessage) throws RemoteException;

    public static abstract class StatusCallback extends Binder implements StatusListener {
        public StatusCallback() {
            this.attachInterface(this, "com.gardevex.securitycom.IStatusListener");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = "com.gardevex.securitycom.IStatusListener";
            if (code != 1) {
                if (code != 2) {
                    if (code != INTERFACE_TRANSACTION) {
                        return super.onTransact(code, data, reply, flags);
                    }

                    reply.writeString(descriptor);
                    return true;
                } else {
                    data.enforceInterface(descriptor);
                    this.statusFailure(data.readInt(), data.readString());
                    reply.writeNoException();
                    return true;
                }
            } else {
                data.enforceInterface(descriptor);
                // Unlike the other callbacks, the success payload here is an int read with
                // readInt, so the service must write an int, not a string.
                this.getStatusSuccess(data.readInt());
                reply.writeNoException();
                return true;
            }
        }

    }
}
