/*
 * Holds the login screen's view state as flags plus a status string, starting with the form
 * enabled and no passcode, pending login or success.
 */
package com.veldetro.myq.features.login;

import com.veldetro.myq.base.ViewState;

public class LoginState extends ViewState {

    private boolean formEnabled = true;
    private boolean passcodeShown = false;
    private boolean pendingLogin = false;
    private boolean success = false;
    private String status;

    public void setFormEnabled(boolean enabled) { formEnabled = enabled; }

    public boolean isFormEnabled() { return formEnabled; }

    public void setPasscodeShown(boolean shown) { passcodeShown = shown; }

    public boolean isPasscodeShown() { return passcodeShown; }

    public void setPendingLogin(boolean pending) { pendingLogin = pending; }

    public void setSuccess(boolean success) { this.success = success; }

    /**
     * Returns the flag written by setSuccess.
     */
    public boolean isSessionReady() { return success; }

    public void setStatus(String status) { this.status = status; }
}
