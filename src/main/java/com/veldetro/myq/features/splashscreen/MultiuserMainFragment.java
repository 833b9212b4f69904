/*
 * Main multi-user onboarding screen with three buttons: add a user, remind later, or never show
 * again. Each button sets the remind-multiuser setting, saves and applies settings, logs an
 * analytics event and finishes the host activity. Add a user first opens the invite-user screen. A
 * display event is logged each time the view is created.
 */
package com.veldetro.myq.features.splashscreen;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.myq.activity.HomeTabsActivity;
import com.veldetro.myq.activity.NavigationActivity;
import com.veldetro.myq.features.analytics.AnalyticsTracker;

public class MultiuserMainFragment extends Fragment
{
	/**
	 * Captured in onCreateView and used by the click listeners and addUser; the host must be a
	 * NavigationActivity or the cast throws.
	 */
	private NavigationActivity activity;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.multiuser_onboarding, container, false);

		activity = (NavigationActivity) getActivity();

		Button addUserButton = (Button) view.findViewById(R.id.button_mu_onboarding_add_user);
		InstrumentationCallbacks.setOnClickListenerCalled(addUserButton, new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// addUser starts the home screen before the host is finished.
				addUser();
				activity.finish();
			}
		});

		Button remindMeButton = (Button) view.findViewById(R.id.button_mu_onboarding_remind_me);
		InstrumentationCallbacks.setOnClickListenerCalled(remindMeButton, new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				AnalyticsTracker.getInstance().trackEvent("multiuser_nnboarding", "remind_later");
				// True keeps the reminder on, while the other two buttons set it false.
				AppServices.getSettingsHelper().setRemindMultiuserOnboarding(true);
				AppServices.getSettingsHelper().saveSettings();
				AppServices.getSettingsHelper().applySettings();
				activity.finish();
			}
		});

		Button dontShowButton = (Button) view.findViewById(R.id.button_mu_onboarding_dont_show);
		InstrumentationCallbacks.setOnClickListenerCalled(dontShowButton, new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				AppServices.getSettingsHelper().setRemindMultiuserOnboarding(false);
				AppServices.getSettingsHelper().saveSettings();
				AppServices.getSettingsHelper().applySettings();

				AnalyticsTracker.getInstance().trackEvent("multiuser_nnboarding", "don't_show_again");

				activity.finish();
			}
		});

		AnalyticsTracker.getInstance().trackEvent("multiuser_nnboarding", "display");

		return view;
	}

	/**
	 * Starts HomeTabsActivity with CLEAR_TOP, asking for the invite_user fragment with new_user
	 * set. It then turns the reminder off, saves and applies settings, and logs add_a_user.
	 */
	private void addUser()
	{
		Intent intent = new Intent(activity, HomeTabsActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("requested_fragment", "invite_user");
		intent.putExtra("new_user", true);

		startActivity(intent);

		AppServices.getSettingsHelper().setRemindMultiuserOnboarding(false);
		AppServices.getSettingsHelper().saveSettings();
		AppServices.getSettingsHelper().applySettings();

		AnalyticsTracker.getInstance().trackEvent("multiuser_nnboarding", "add_a_user");
	}
}
