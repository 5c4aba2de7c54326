/*
 * Defines the callback through which the security service reports the result of a permission
 * request; it is passed as the listener of ISecurityService.requestPermission. PermissionCallback
 * attaches its descriptor, and onTransact maps code 1 to requestSuccess with no payload and code 2
 * to requestFailure with an int code and a message.
 */
package app.security.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface PermissionRequestListener extends IInterface {
    void requestSuccess() throws RemoteException;
    void requestFailure(int errorCode, String errorMessage) throws RemoteException;

    public abstract static class PermissionCallback extends Binder implements PermissionRequestListener {
        public PermissionCallback() {
            this.attachInterface(this, "com.gardevex.securitycom.IPermissionRequestListener");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The method names match PrivacyPolicyRequestListener, but the descriptor differs, so
            // a transaction meant for the other callback fails enforceInterface here.
            String descriptor = "com.gardevex.securitycom.IPermissionRequestListener";
            if (code != 1) {
                if (code != 2) {
                    if (code != INTERFACE_TRANSACTION) {
                        // Codes other than 1, 2 and INTERFACE_TRANSACTION go to Binder's default
                        // handling, which returns false for codes it does not know.
                        return super.onTransact(code, data, reply, flags);
                    }

                    reply.writeString(descriptor);
                    return true;
                } else {
                    data.enforceInterface(descriptor);
                    this.requestFailure(data.readInt(), data.readString());
                    reply.writeNoException();
                    return true;
                }
            } else {
                data.enforceInterface(descriptor);
                this.requestSuccess();
                reply.writeNoException();
                return true;
            }
        }
    }
}
