/*
 * Shows a spinning indicator while one migration request runs, and picks the request from the
 * fragment's tag. "transferring_devices" sends setMigrationAction with true and
 * "transferring_account" sends it with false, both for the current account id and the activity's
 * stored username. Success replaces this screen with TransferCompleteFragment under a matching
 * completion tag. Failure shows an error dialog whose button flags the failure on the activity and
 * presses back. onCreate resets that flag, so the activity blocks back during a device transfer
 * until the dialog is dismissed.
 */
package com.veldetro.myq.features.migrateusers;

import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldetro.api.ApiRequest;
import com.veldetro.account.AccountService;
import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;

public class TransferProgressFragment extends Fragment {

    MigrateUsersActivity activity;
    ImageView spinner;
    TextView statusText;
    String tag;


    private void transferDevices(){

        // The boolean true marks this request as the device migration.
        AppServices.getApiClient().setMigrationAction(AppServices.getAccountManager().getAccountId(), activity.getUserName(), true, new AccountService.ResultCallback() {
            @Override
            public void onResult(ApiRequest.ApiResponse response) {
                if(response.isSuccessful()) {
                    openCompleteScreen("transfer_devices_complete");
                } else {
                    activity.getHelper().showError(R.string.network_issue_error,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // The flag is set before pressing back, because the activity
                                    // lets a "transferring_devices" screen close only once
                                    // transferFailed is true.
                                    activity.setTransferFailed(true);
                                    activity.onBackPressed();
                                }
                            }, false);
                }
            }
        });
    }

    private void openCompleteScreen(String screen) {
        activity.showFragmentWithAnimation(new TransferCompleteFragment(), screen);
    }

    private void transferAccount() {
        // Same request with false for the account migration; the activity does not block back for
        // this tag.
        AppServices.getApiClient().setMigrationAction(AppServices.getAccountManager().getAccountId(), activity.getUserName(), false, new AccountService.ResultCallback() {
            @Override
            public void onResult(ApiRequest.ApiResponse response) {
                if(response.isSuccessful()) {
                    openCompleteScreen("transfer_account_complete");
                } else {
                    activity.getHelper().showError(R.string.network_issue_error,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    activity.setTransferFailed(true);
                                    activity.onBackPressed();
                                }
                            }, false);
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.activity = (MigrateUsersActivity)getActivity();
        if (activity != null) {
            // Each new attempt starts unfailed, so back is blocked again for a device transfer.
            activity.setTransferFailed(false);
        }

        this.tag = getTag();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_transferring, container, false);

        statusText = (TextView)view.findViewById(R.id.text_transferring_message);
        spinner = (ImageView)view.findViewById(R.id.image_spinner);

        // Turns the image a full turn about its center every 1000 ms, repeating without end at
        // constant speed.
        final RotateAnimation anim = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        anim.setDuration(1000);
        anim.setRepeatCount(ValueAnimator.INFINITE);
        anim.setInterpolator(new LinearInterpolator());
        spinner.setAnimation(anim);

        // Any other tag sends no request and leaves the layout's status text.
        if (tag.equals("transferring_devices")) {
            statusText.setText(R.string.transferring_devices_message);
            transferDevices();
        } else if (tag.equals("transferring_account")) {
            statusText.setText(R.string.transferring_account_message);
            transferAccount();
        }


        return view;
    }
}
