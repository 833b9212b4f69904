/*
 * Runs a short compatibility questionnaire by swapping one fragment at a time into a single
 * container. Each fragment reports its answer through a listener interface implemented here, and
 * each callback picks the next step. A shared args Bundle carries "brandSelectedId" and
 * "shouldDisplayHomeBridge" from earlier answers to later screens, which read them when their
 * views are created. The flow ends either at sign-up or at the buy-now offer.
 */
package com.veldetro.myq.features.startup;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.myq.base.BaseActivity;

public class CompatibilityActivity extends BaseActivity implements View.OnClickListener,
        BuyNowFragment.BuyNowListener, CompatibilityFragment.CompatibilityListener,
        GetStartedFragment.GetStartedListener, MyQLogoFragment.MyQLogoListener,
        WiFiLogoFragment.WiFiLogoListener {

    private final String selectionTag = "Compatibility_Selection";
    private final String wifiLogoTag = "Compatibility_WiFi_Logo";
    private final String myqLogoTag = "Compatibility_MyQ_Logo";
    private final String buyNowTag = "Compatibility_Buy_Now";
    private final String getStartedTag = "Compatibility_Get_Started";
    private Toolbar compatibilityToolbar;
    private ImageButton backButton, closeButton;
    /**
     * Shared by all steps and saved in onSaveInstanceState. Values are only ever put into it and
     * never removed, so a brand written earlier stays there if the user later takes another
     * branch.
     */
    private Bundle args;

    private void showWiFiLogo() {
        replaceFragment(R.id.fragment_compatibility_container, new WiFiLogoFragment(), wifiLogoTag,args);
    }

    private void showGetStarted() {
        replaceFragment(R.id.fragment_compatibility_container, new GetStartedFragment(), getStartedTag,args);
    }

    private void showMyqLogo() {
        replaceFragment(R.id.fragment_compatibility_container, new MyQLogoFragment(), myqLogoTag,args);
    }

    private void showBuyNow() {
        replaceFragment(R.id.fragment_compatibility_container, new BuyNowFragment(), buyNowTag,args);
    }

    private void openSignUp() {
        final Intent sign_up_intent = new Intent(this, SignUpActivity.class);
        startActivity(sign_up_intent);
    }

    @Override
    public void onVeldetroSelected() {
        args.putInt("brandSelectedId",R.id.button_compatibility_veldetro_logo);
        showWiFiLogo();
    }

    @Override
    public void onLiftmasterSelected() {
        args.putInt("brandSelectedId",R.id.button_compatibility_liftmaster_logo);
        showWiFiLogo();
    }

    /**
     * Merlin skips the Wi-Fi question and goes straight to the get-started step, which shows
     * Merlin-specific text.
     */
    @Override
    public void onMerlinSelected() {
        args.putInt("brandSelectedId",R.id.button_compatibility_merlin_logo);
        showGetStarted();
    }

    @Override
    public void onCraftsmanSelected() {
        args.putInt("brandSelectedId",R.id.button_compatibility_craftsman_logo);
        // Craftsman sets the flag to false here, because its "no Wi-Fi" answer leads directly to
        // the buy-now offer.
        args.putBoolean("shouldDisplayHomeBridge",false);
        showWiFiLogo();
    }

    @Override
    public void onOtherSelected() {
        // "Other" leaves brandSelectedId as it was and only forces the Smart Garage offer.
        args.putBoolean("shouldDisplayHomeBridge",false);
        showBuyNow();
    }

    @Override
    public void onWifiYes() {
        showGetStarted();
    }

    @Override
    public void onWifiNo() {

        // A Craftsman opener without the Wi-Fi logo goes straight to the offer; Veldetro and
        // Liftmaster are asked about the MyQ logo first. getInt returns 0 for a missing key, which
        // takes the MyQ branch.
        if (args.getInt("brandSelectedId") == R.id.button_compatibility_craftsman_logo) {
            showBuyNow();
        } else {
            showMyqLogo();
        }

    }

    @Override
    public void onGetStartedClicked() {
        // Finishing first keeps this questionnaire out of the back stack, so leaving sign-up does
        // not return to the questions.
        finish();
        openSignUp();
    }

    @Override
    public void onMyqYes() {
        // Yes and no differ only in the flag: yes shows the Home Bridge offer, no shows the Smart
        // Garage offer.
        args.putBoolean("shouldDisplayHomeBridge",true);
        showBuyNow();
    }

    @Override
    public void onMyqNo() {
        args.putBoolean("shouldDisplayHomeBridge",false);
        showBuyNow();
    }

    @Override
    public void onBuyNowClicked() {
        Toast.makeText(this, "Buy Now Web View", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void hideCloseButton() {
        // Looks up the close button through the toolbar's root view rather than the closeButton
        // field. INVISIBLE keeps its space in the layout, so the toolbar does not shift.
        compatibilityToolbar.getRootView().findViewById(R.id.button_compatibility_close_toolbar).setVisibility(View.INVISIBLE);
    }

    @Override
    public void showCloseButton() {
        compatibilityToolbar.getRootView().findViewById(R.id.button_compatibility_close_toolbar).setVisibility(View.VISIBLE);

    }

    @Override
    public void onClick(View view) {
        // Back defers to onBackPressed; close finishes the activity outright.
        if (view == backButton) {
            onBackPressed();
        } else if (view == closeButton) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compatibility);
        backButton = findViewById(R.id.button_compatibility_back_toolbar);
        closeButton = findViewById(R.id.button_compatibility_close_toolbar);
        InstrumentationCallbacks.setOnClickListenerCalled(backButton, this);
        InstrumentationCallbacks.setOnClickListenerCalled(closeButton, this);

        compatibilityToolbar = findViewById(R.id.compatibility_toolbar);
        setSupportActionBar(compatibilityToolbar);

        // On recreation the fragment manager restores the current step itself, so the selection
        // screen is added only on a fresh start.
        if (savedInstanceState == null) {
            addFragment(R.id.fragment_compatibility_container, new CompatibilityFragment(), selectionTag);
        }
        // Restores the answers saved in onSaveInstanceState, so restored and later steps see the
        // same keys. A fresh start begins with an empty Bundle.
        Bundle savedArgs = savedInstanceState == null ? null : savedInstanceState.getBundle("compatibilityArgs");
        args = savedArgs != null ? savedArgs : new Bundle();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle("compatibilityArgs", args);
    }
}
