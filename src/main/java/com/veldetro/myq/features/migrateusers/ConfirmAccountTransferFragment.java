/*
 * Asks the user to accept the terms before their account is transferred. The message is filled
 * with the stored username, and the agreement label links to the license and terms. Checking the
 * box enables the create button, which opens TransferProgressFragment tagged
 * "transferring_account". The host must be a MigrateUsersActivity; it is cast in onCreate and then
 * used by onCreateView and onClick.
 */
package com.veldetro.myq.features.migrateusers;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.myq.features.help.HelpLinks;
import com.veldetro.myq.logging.AppLog;
import com.veldetro.myq.alerts.LinkSpan;

public class ConfirmAccountTransferFragment extends Fragment implements View.OnClickListener {
    MigrateUsersActivity activity;
    CheckBox agreeCheckBox;

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.radio_agreement: {

            } break;
            // This tag selects the account branch in TransferProgressFragment.
            case R.id.button_create: {
                activity.showFragmentWithAnimation(new TransferProgressFragment(), "transferring_account");
            } break;
            default: {
                AppLog.debug(this, "Unexpected onClick id");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.activity = (MigrateUsersActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_confirm_account_transfer, container, false);
        // The stored username is substituted into the account_transfer_message format string.
        String username = AppServices.getSettingsHelper().getUserName();
        ((TextView)view.findViewById(R.id.text_account_transfer_message)).setText(String.format(activity.getString(R.string.account_transfer_message), username));

        // Set up "Agree" label with link
        agreeCheckBox = (CheckBox)view.findViewById(R.id.check_agree);
        // The agreement text is underlined in white and opens the license and terms outside the
        // app when tapped.
        LinkSpan.applyLinkWithUnderline((TextView) view.findViewById(R.id.text_agree_label), activity.getString(R.string.agreement), R.color.white, true, new LinkSpan.ClickCallback() {
            @Override
            public void onLinkClick() {
                HelpLinks.openLicenseAndTermsExternal(activity);
            }
        });

        final Button createButton = (Button)view.findViewById(R.id.button_create);
        createButton.setOnClickListener(this);

        // The button's enabled state follows every later change of the box; until the first change
        // it keeps the state set in the layout.
        agreeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                createButton.setEnabled(isChecked);
            }
        });
        return view;
    }
}
