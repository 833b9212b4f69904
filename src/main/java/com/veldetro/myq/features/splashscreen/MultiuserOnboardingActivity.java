/*
 * Full-screen host for the multi-user onboarding screens. It hides the action bar, draws under a
 * transparent status bar in immersive mode, and shows the one fragment named by the
 * requested_fragment intent extra. The extra's value doubles as the tag passed to showFragment.
 */
package com.veldetro.myq.features.splashscreen;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.veldetro.myq.activity.NavigationActivity;

public class MultiuserOnboardingActivity extends NavigationActivity
{
	@Override
	public void onBackPressed()
	{
		// no-op
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Null-checked so a window without an action bar skips hiding it.
		if (getSupportActionBar() != null)
		{
			getSupportActionBar().hide();
		}

		getWindow().setStatusBarColor(Color.TRANSPARENT);

		// The LAYOUT flags let content extend behind the system bars; FULLSCREEN with IMMERSIVE
		// hides the status bar until the user swipes.
		getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_FULLSCREEN
						| View.SYSTEM_UI_FLAG_IMMERSIVE
		);

		String requestedFragment = getIntent().getStringExtra("requested_fragment");
		// A missing extra, or an unknown value that hits the default return, shows no fragment.
		if (requestedFragment != null)
		{
			Fragment targetFragment;
			String tag;
			switch (requestedFragment)
			{
				case "mu_onboarding_main_screen":
					targetFragment = new MultiuserMainFragment();
					tag = "mu_onboarding_main_screen";
					break;
				case "mu_onboarding_menu_screen":
					targetFragment = new MultiuserMenuFragment();
					tag = "mu_onboarding_menu_screen";
					break;
				case "mu_onboarding_device_screen":
					targetFragment = new MultiuserOverlayFragment();
					tag = "mu_onboarding_device_screen";
					break;
				default:
					return;
			}

			showFragment(targetFragment, tag);
		}
	}
}
