/*
 * Shows the terms-of-service step full screen. onCreate hides the action bar and shows
 * TermsOfServiceFragment under its tag, and system UI is hidden again each time the window regains
 * focus.
 */
package com.veldetro.myq.features.startup;

import android.os.Bundle;

import com.veldetro.myq.base.BaseActivity;

public class SignUpActivity extends BaseActivity {

    private final String termsTag = "Terms_Of_Service";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // hide the menu bar
        //noinspection ConstantConditions
        getSupportActionBar().hide();

        showFragment(new TermsOfServiceFragment(), termsTag);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            hideSystemUi();
        }
    }

}
