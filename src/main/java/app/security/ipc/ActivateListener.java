/*
 * Defines the callback through which the security service reports how an activate call ended; an
 * instance is passed as the listener of ISecurityService.activate and travels there as a binder.
 * ActivateCallback attaches its descriptor in the constructor, and onTransact maps code 1 to
 * activateSuccess and code 2 to activateFailure, which a subclass implements.
 */
package app.security.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ActivateListener extends IInterface {
    void activateSuccess() throws RemoteException;
    void activateFailure(int errorCode, String errorMessage) throws RemoteException;

    public abstract static class ActivateCallback extends Binder implements ActivateListener {
        public ActivateCallback() {
            this.attachInterface(this, "com.gardevex.securitycom.IActivateListener");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = "com.gardevex.securitycom.IActivateListener";
            if (code != 1) {
                if (code != 2) {
                    if (code != INTERFACE_TRANSACTION) {
                        return super.onTransact(code, data, reply, flags);
                    }

                    reply.writeString(descriptor);
                    return true;
                } else {
                    data.enforceInterface(descriptor);
                    // The int error code is read before the message string, so the service must
                    // write them in that order, or both values come out wrong.
                    this.activateFailure(data.readInt(), data.readString());
                    reply.writeNoException();
                    return true;
                }
            } else {
                data.enforceInterface(descriptor);
                this.activateSuccess();
                reply.writeNoException();
                return true;
            }
        }

    }
}
