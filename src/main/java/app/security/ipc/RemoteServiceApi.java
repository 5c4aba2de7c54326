/*
 * Defines the callback through which the security service reports the result of
 * ISecurityService.init. TokenCallback attaches a descriptor, and onTransact maps code 1 to
 * initSuccess with one string and code 2 to initFailure with an int code and a message; a subclass
 * implements both methods.
 */
package app.security.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface RemoteServiceApi extends IInterface {
    void initSuccess(String result) throws RemoteException;
    void initFailure(int errorCode, String errorMessage) throws RemoteException;

    public abstract static class TokenCallback extends Binder implements RemoteServiceApi {
        public TokenCallback() {
            // The descriptor attached here is the one enforceInterface checks in onTransact, so
            // the service must write exactly this string as the token of each callback
            // transaction.
            this.attachInterface(this, "com.gardevex.securitycom.IInitListener");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = "com.gardevex.securitycom.IInitListener";
            if (code != 1) {
                if (code != 2) {
                    if (code != INTERFACE_TRANSACTION) {
                        return super.onTransact(code, data, reply, flags);
                    }

                    reply.writeString(descriptor);
                    return true;
                } else {
                    data.enforceInterface(descriptor);
                    this.initFailure(data.readInt(), data.readString());
                    reply.writeNoException();
                    return true;
                }
            } else {
                data.enforceInterface(descriptor);
                this.initSuccess(data.readString());
                reply.writeNoException();
                return true;
            }
        }
    }
}
