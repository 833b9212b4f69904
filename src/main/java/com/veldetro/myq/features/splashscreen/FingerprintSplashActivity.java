/*
 * Asks once whether to unlock with a fingerprint, using two images as a radio pair that swap
 * checked and unchecked drawables and track the choice in fingerprintEnabled. The done button
 * writes the choice to settings, logs it as a lowercase yes or no event, saves and applies
 * settings, and finishes. Back is disabled, so done is the only way out.
 */
package com.veldetro.myq.features.splashscreen;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.myq.activity.NavigationActivity;
import com.veldetro.myq.features.analytics.AnalyticsTracker;

import java.util.Locale;

public class FingerprintSplashActivity extends NavigationActivity
{
	/**
	 * Starts true, so pressing done without touching either image enables fingerprint.
	 */
	private boolean fingerprintEnabled = true;
	private ImageView enableImage;
	private ImageView disableImage;
	private ImageView doneButton;
	private Context context;

	@Override
	public void onBackPressed()
	{
		// no-op
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		getSupportActionBar().hide();

		setContentView(R.layout.splash_fingerprint);

		this.context = this;

		this.enableImage = (ImageView) this.findViewById(R.id.fingerprint_enable);
		this.disableImage = (ImageView) this.findViewById(R.id.fingerprint_disable);

		InstrumentationCallbacks.setOnClickListenerCalled(this.enableImage, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Acts only on a change, so repeated taps on the already selected option do
				// nothing.
				if (!fingerprintEnabled)
				{
					enableImage.setImageResource(R.drawable.fingerprint_checked);
					disableImage.setImageResource(R.drawable.fingerprint_unchecked);
					fingerprintEnabled = true;
				}
			}
		});
		InstrumentationCallbacks.setOnClickListenerCalled(this.disableImage, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (fingerprintEnabled)
				{
					enableImage.setImageResource(R.drawable.fingerprint_unchecked);
					disableImage.setImageResource(R.drawable.fingerprint_checked);
					fingerprintEnabled = false;
				}
			}
		});

		this.doneButton = (ImageView) this.findViewById(R.id.button_done);
		InstrumentationCallbacks.setOnClickListenerCalled(this.doneButton, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String analyticsEvent;
				// Enabling also turns the passcode off; choosing no changes no security setting
				// but still saves and applies below.
				if (fingerprintEnabled)
				{
					AppServices.getSettingsHelper().setFingerprintEnabled(true);
					AppServices.getSettingsHelper().setPasscodeEnabled(false);
					AppServices.getSettingsHelper().setSecurityOption(0, true);

					analyticsEvent = "Fingerprint_Onboarding" + "_yes";
				}
				else
				{
					analyticsEvent = "Fingerprint_Onboarding" + "_no";
				}

				// After lowercasing, the label is fingerprint_onboarding_yes or
				// fingerprint_onboarding_no.
				AnalyticsTracker.getInstance().trackEvent("Fingerprint_Onboarding", analyticsEvent.toLowerCase(Locale.US));

				AppServices.getSettingsHelper().saveSettings();
				AppServices.getSettingsHelper().applySettings();

				finish();
			}
		});
	}
}
