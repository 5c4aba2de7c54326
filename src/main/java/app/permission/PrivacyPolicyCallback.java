package app.permission;

import com.gardevex.securitycomsdk.SecurityComManager;

/**
 * First step of registration. Acceptance moves on to the permission request, passing itself so the
 * next step can reach the same SecurityComImpl and listener; refusal reports code -16.
 */
public class PrivacyPolicyCallback implements SecurityComManager.IPrivacyPolicyRequestListener {
    final SecurityComImpl securityComImpl;
    final SecurityComManager.IRegisterListener registerListener;

    public PrivacyPolicyCallback(SecurityComImpl securityComImpl, SecurityComManager.IRegisterListener registerListener) {
        this.securityComImpl = securityComImpl;
        this.registerListener = registerListener;
    }

    @Override
    public void requestSuccess() {
        // A new PermissionCallback per acceptance; it reads securityComImpl and registerListener
        // straight from this object, so both fields stay package-visible.
        securityComImpl.requestPermissions(new PermissionCallback(this));
    }

    @Override
    public void requestFail(SecurityComManager.Result result) {
        securityComImpl.notifyRegisterFail(
                registerListener,
                SecurityComManager.ERROR_CODE_NOT_SIGN_PRIVACY_POLICY,
                securityComImpl.describeError(SecurityComManager.ERROR_CODE_NOT_SIGN_PRIVACY_POLICY),
                false);
    }
}
