/*
 * Defines the callback through which the security service reports the result of
 * ISecurityService.syncData. SyncDataCallback attaches its descriptor, and onTransact maps code 1
 * to syncDataSuccess with no payload and code 2 to syncDataFailure with an int code and a message.
 */
package app.security.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface SyncDataListener extends IInterface {
    void syncDataSuccess() throws RemoteException;
    void syncDataFailure(int errorCode, String errorMessage) throws RemoteException;

    public abstract static class SyncDataCallback extends Binder implements SyncDataListener {
        public SyncDataCallback() {
            this.attachInterface(this, "com.gardevex.securitycom.ISyncDataListener");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = "com.gardevex.securitycom.ISyncDataListener";
            if (code != 1) {
                if (code != 2) {
                    if (code != INTERFACE_TRANSACTION) {
                        return super.onTransact(code, data, reply, flags);
                    }

                    reply.writeString(descriptor);
                    return true;
                } else {
                    data.enforceInterface(descriptor);
                    this.syncDataFailure(data.readInt(), data.readString());
                    reply.writeNoException();
                    return true;
                }
            } else {
                data.enforceInterface(descriptor);
                this.syncDataSuccess();
                // writeNoException puts the zero header into the reply that the calling side's
                // readException expects, and returning true tells the caller that the code was
                // handled.
                reply.writeNoException();
                return true;
            }
        }

    }
}
