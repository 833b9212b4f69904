/*
 * Hosts the user-migration flow as a sequence of tagged fragments. The target_fragment extra picks
 * the first screen, and the fragments call back into the public show and set methods to move on.
 * onBackPressed uses the current fragment's tag to block back on the device-confirmation screen.
 * During a device transfer it also blocks back until setTransferFailed records a failure.
 * userName, hasMyqAccount and transferFailed hold state shared between those fragments.
 */
package com.veldetro.myq.features.migrateusers;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;

import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.myq.activity.NavigationActivity;
import com.veldetro.myq.logging.AppLog;

public class MigrateUsersActivity extends NavigationActivity {

    private Boolean hasMyqAccount = false;
    private String userName = "";
    /**
     * Reset to false by TransferProgressFragment when it is created, and set to true when the user
     * dismisses a transfer failure dialog.
     */
    private Boolean transferFailed = false;

    public void onAccountChanged() {
        showFragmentWithAnimation(new VerifyMyqLoginFragment(), "verify_myq_login");
    }

    public void setTransferFailed(Boolean failed) {
        this.transferFailed = failed;
    }

    public void setUserName(String username) {
        this.userName = username;
    }

    public void setHasMyqAccount(boolean hasMyqAccount) {
        this.hasMyqAccount = hasMyqAccount;
    }

    public void showConfirmAccountTransfer() {
        showFragmentWithAnimation(new ConfirmAccountTransferFragment(), "confirm_account_transfer");
    }

    public void setHomeUpVisible(boolean visible) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(visible);
        }
    }

    public boolean getHasMyqAccount() {
        return hasMyqAccount;
    }

    public String getUserName() {
        return userName;
    }

    public Boolean getTransferFailed() {
        return transferFailed;
    }

    @Override
    public void onBackPressed() {
        switch(getCurrentFragmentTag()) {
            case "confirm_device_transfer": {
                // Back navigation is disabled on this screen
                return;
            }
            // While devices are transferring, back is swallowed until a failure is flagged, and
            // then it reaches the default handling. Other tags, including "transferring_account",
            // fall through to the default.
            case "transferring_devices": {
                if (getTransferFailed()) {
                    super.onBackPressed();
                    return;
                }
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.black)));
        }

        // A missing extra counts as having no myQ account.
        hasMyqAccount = getIntent().getBooleanExtra("has_myq_account", false);

        // A missing tag shows no fragment; an unrecognised tag is only logged and also shows none.
        String tag = getIntent().getStringExtra("target_fragment");
        if (tag != null) {
            switch(tag) {
                case "no_devices": {
                    showFragment(new DownloadMyqFragment(), "no_devices");
                } break;
                case "check_for_myq_account": {
                    showFragment(new InitiateTransferFragment(), "check_for_myq_account");
                } break;
                case "verify_myq_login": {
                    showFragment(new VerifyMyqLoginFragment(), "verify_myq_login");
                } break;
                default: {
                    AppLog.debug(this, "Unexpected request tag: " + tag);
                }
            }
        }
    }
}
