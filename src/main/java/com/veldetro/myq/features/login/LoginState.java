package com.veldetro.myq.features.login;

import com.veldetro.myq.base.ViewState;

public class LoginState extends ViewState {

    private boolean formEnabled = true;
    private boolean passcodeShown = false;
    private boolean pendingLogin = false;

    public void setFormEnabled(boolean enabled) { formEnabled = enabled; }

    public boolean isFormEnabled() { return formEnabled; }

    public void setPasscodeShown(boolean shown) { passcodeShown = shown; }

    public boolean isPasscodeShown() { return passcodeShown; }

    public void setPendingLogin(boolean pending) { pendingLogin = pending; }
}
