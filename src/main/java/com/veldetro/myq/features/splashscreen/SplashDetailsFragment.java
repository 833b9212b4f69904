/*
 * One page of the feature tour. setPage fixes the page's position, and resolvePageIndex turns that
 * position into an index into the background and caption image tables, depending on whether the
 * device is a schedule device. onCreateView shows the background and, on the last page only, a
 * start-now button that hands off to the host's onAccountChanged. bindTextImage writes this page's
 * caption into the host's shared description view when the page is selected.
 */
package com.veldetro.myq.features.splashscreen;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.BuildEnvironment;

public class SplashDetailsFragment extends Fragment
{
	private int page = 0;
	private FeatureOnboardingActivity onboardingActivity;

	private ImageView backgroundImage;
	private ImageView textImage;
	private ImageView startNowButton;

	private int[] backgroundImages =
			{
					R.drawable.screen1_scheduler,
					R.drawable.screen2_scheduler,
					R.drawable.screen3_scheduler
			};

	private int[] textImages =
			{
					R.drawable.screen1_scheduler_text,
					R.drawable.screen2_scheduler_text,
					R.drawable.screen1_scheduler_text
			};

	/**
	 * Maps page positions to table rows for schedule devices: page 0 uses row 0 and page 1 uses
	 * row 2.
	 */
	private int[] scheduleIndexes = {0, 2};

	private int resolvePageIndex()
	{
		// Return correct page based on device.  If a schedule device, activate 1st and 3rd page; if not, activate
		// first 3 pages
		if (BuildEnvironment.DeviceInfo.isScheduleDevice())
		{
			return scheduleIndexes[this.page];
		}

		return this.page;
	}

	/**
	 * Uses the raw position, not the resolved index, so the last page is pageCount - 1 on every
	 * device.
	 */
	private boolean isLastPage(int page)
	{
		return page == FeatureOnboardingActivity.pageCount - 1;
	}

	public void setPage(int page)
	{
		this.page = page;
	}

	/**
	 * Called by the host on page selection. The view passed in is shared by all pages, so each
	 * selection overwrites it, and the caption is hidden on the last page.
	 */
	public void bindTextImage(ImageView textImage)
	{
		this.textImage = textImage;
		this.textImage.setImageResource(this.textImages[this.resolvePageIndex()]);

		this.textImage.setVisibility(isLastPage(this.page) ? View.GONE : View.VISIBLE);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.feature_splash_details, container, false);
		// The host must be FeatureOnboardingActivity; any other host throws ClassCastException
		// here.
		this.onboardingActivity = (FeatureOnboardingActivity) getActivity();

		this.backgroundImage = (ImageView) view.findViewById(R.id.image_splashdetails_background);
		this.backgroundImage.setImageResource(this.backgroundImages[this.resolvePageIndex()]);

		this.startNowButton = (ImageView) view.findViewById(R.id.image_splashdetails_start_now);
		// Hidden first so that only the last page shows it.
		this.startNowButton.setVisibility(View.GONE);
		if (isLastPage(this.page))
		{
			startNowButton.setVisibility(View.VISIBLE);
			InstrumentationCallbacks.setOnClickListenerCalled(startNowButton, new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onboardingActivity.onAccountChanged();
				}
			});
		}

		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}
}
