/*
 * Builds the terms-of-service screen. The license and privacy texts open the matching help pages,
 * and the sign-in text gets a white link that starts the login screen. Every listener uses the
 * host activity captured in onCreateView.
 */
package com.veldetro.myq.features.startup;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.myq.alerts.LinkSpan;
import com.veldetro.myq.base.BaseActivity;
import com.veldetro.myq.features.help.HelpLinks;
import com.veldetro.myq.features.login.LoginActivity;

public class TermsOfServiceFragment extends Fragment {

    private BaseActivity activity;
    private View tosLayout;

    /**
     * Starts LoginActivity without finishing the host activity.
     */
    private void openLogin() {
        startActivity(new Intent(activity, LoginActivity.class));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.terms_of_service, container, false);

        // Assumes the host is a BaseActivity; any other host makes this cast throw.
        activity = (BaseActivity) getActivity();

        tosLayout = view.findViewById(R.id.layout_tos);

        InstrumentationCallbacks.setOnClickListenerCalled((TextView)view.findViewById(R.id.text_tos_license), new View.OnClickListener() {
            public void onClick(View v) {
                HelpLinks.openLicenseAndTerms(activity);
            }
        });
        InstrumentationCallbacks.setOnClickListenerCalled((TextView)view.findViewById(R.id.text_tos_privacy), new View.OnClickListener() {
            public void onClick(View v) {
                HelpLinks.openPrivacyStatement(activity);
            }
        });

        TextView tv = (TextView) view.findViewById(R.id.text_tos_sign_in);
        LinkSpan.ClickCallback callback = new LinkSpan.ClickCallback() {
            @Override
            public void onLinkClick() {
                openLogin();
            }
        };
        // Passes the localized sign-in string, the white colour and the callback to LinkSpan; a
        // click on the link runs openLogin.
        LinkSpan.applyLink(tv, getString(R.string.sign_in), R.color.white, callback);

        return view;
    }
}
