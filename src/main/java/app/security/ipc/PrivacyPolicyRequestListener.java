/*
 * Defines the callback through which the security service reports the result of a privacy policy
 * request; it is passed as the listener of ISecurityService.requestPrivacyPolicy.
 * PrivacyPolicyCallback attaches its descriptor, and its onTransact sends code 1 to requestSuccess
 * with no payload and code 2 to requestFailure with an int code and a message.
 */
package app.security.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface PrivacyPolicyRequestListener extends IInterface {
    void requestSuccess() throws RemoteException;
    void requestFailure(int errorCode, String errorMessage) throws RemoteException;

    public abstract static class PrivacyPolicyCallback extends Binder implements PrivacyPolicyRequestListener {
        public PrivacyPolicyCallback() {
            this.attachInterface(this, "com.gardevex.securitycom.IPrivacyPolicyRequestListener");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = "com.gardevex.securitycom.IPrivacyPolicyRequestListener";
            if (code != 1) {
                if (code != 2) {
                    if (code != INTERFACE_TRANSACTION) {
                        return super.onTransact(code, data, reply, flags);
                    }

                    // Answers the framework's descriptor query with the same string attached in
                    // the constructor, and returns true so the query counts as handled.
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
