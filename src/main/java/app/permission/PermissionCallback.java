/*
 * Second registration step: when permissions are granted it starts registration with the listener
 * held by the PrivacyPolicyCallback that created it; on refusal it reports
 * ERROR_CODE_NO_PERMISSION and its description to that listener.
 */
package app.permission;

import com.gardevex.securitycomsdk.SecurityComManager;

public class PermissionCallback implements SecurityComManager.IPermissionRequestListener {
    private final PrivacyPolicyCallback privacyPolicyCallback;

    public PermissionCallback(PrivacyPolicyCallback privacyPolicyCallback) {
        this.privacyPolicyCallback = privacyPolicyCallback;
    }

    @Override
    public void requestSuccess() {
        // The package-private fields of the privacy step make both steps report to the same
        // SecurityComImpl and listener.
        privacyPolicyCallback.securityComImpl.register(privacyPolicyCallback.registerListener);
    }

    @Override
    public void requestFail(SecurityComManager.Result result) {
        privacyPolicyCallback.securityComImpl.notifyRegisterFail(
                privacyPolicyCallback.registerListener,
                SecurityComManager.ERROR_CODE_NO_PERMISSION,
                privacyPolicyCallback.securityComImpl.describeError(SecurityComManager.ERROR_CODE_NO_PERMISSION),
                false);
    }
}
