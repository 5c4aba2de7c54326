/*
 * Defines the callback through which the security service reports a registration outcome; both
 * ISecurityService.registerDevice and reRegister accept it, so the callback alone does not say
 * which call it answers. RegisterCallback attaches its descriptor, and onTransact maps code 1 to
 * registerSuccess with one string and code 2 to registerFailure with an int code and a message.
 */
package app.security.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface RegisterListener extends IInterface {
    void registerSuccess(String result) throws RemoteException;
    void registerFailure(int errorCode, String errorMessage) throws RemoteException;

    public abstract static class RegisterCallback extends Binder implements RegisterListener {
        public RegisterCallback() {
            this.attachInterface(this, "com.gardevex.securitycom.IRegisterListener");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = "com.gardevex.securitycom.IRegisterListener";
            if (code != 1) {
                if (code != 2) {
                    if (code != INTERFACE_TRANSACTION) {
                        return super.onTransact(code, data, reply, flags);
                    }

                    reply.writeString(descriptor);
                    return true;
                } else {
                    data.enforceInterface(descriptor);
                    this.registerFailure(data.readInt(), data.readString());
                    reply.writeNoException();
                    return true;
                }
            } else {
                data.enforceInterface(descriptor);
                // readString returns null if the service wrote a null string, so registerSuccess
                // may receive null.
                this.registerSuccess(data.readString());
                reply.writeNoException();
                return true;
            }
        }

    }
}
