/*
 * Shows a swipeable onboarding tour that is pageCount pages long, built from SplashDetailsFragment
 * pages supplied by an inner FragmentStatePagerAdapter. The adapter records every fragment it
 * creates or restores in the shared fragments list, by position. The page-change listener reads
 * that list to put the selected page's caption into the activity's single description image, move
 * the dot indicator and log a display event. The tour ends through the dismiss button or the last
 * page's start-now button. Both paths run finishOnboarding, which stores the shown time and closes
 * the timed analytics event opened in onCreate.
 */
package com.veldetro.myq.features.splashscreen;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.android.liftmaster.myq.BuildEnvironment;
import com.veldetro.myq.activity.HomeTabsActivity;
import com.veldetro.myq.activity.NavigationActivity;
import com.veldetro.myq.features.analytics.AnalyticsTracker;
import com.veldetro.myq.view.PageDotsIndicator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class FeatureOnboardingActivity extends NavigationActivity
{
	/**
	 * Shared page total: the adapter's count, the next-button limit and SplashDetailsFragment's
	 * last-page test all read it.
	 */
	public static int pageCount = 3;

	private ViewPager viewPager;
	private PagerAdapter pagerAdapter;
	private ImageView descriptionView;
	private LinearLayout dotProgressLayout;
	private PageDotsIndicator dotIndicator;
	private TextView dismissButton;
	private ImageView nextButton;
	private Context context;
	/**
	 * Indexed by pager position; it may hold null gaps until the adapter fills that slot.
	 */
	private List<Fragment> fragments;
	private float scrollOffset = 0.0f;
	/**
	 * One-based page number used in analytics labels; it starts at 1 so the first display event
	 * reads display_screen_1.
	 */
	private int currentPage = 1;

	/**
	 * Back is swallowed, so the tour can only be left through dismiss or start-now.
	 */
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

		setContentView(R.layout.feature_splash_screen);

		this.context = this;

		this.fragments = new ArrayList<Fragment>();

		// Paired with endTimedEvent in finishOnboarding, which closes this same category and name.
		AppServices.getApplication().startTimedEvent("SchedulingSplash", "DisplayTime");
		this.trackDisplayEvent("display");

		this.descriptionView = (ImageView) findViewById(R.id.description);

		this.viewPager = (ViewPager) findViewById(R.id.pager);
		this.pagerAdapter = new OnboardingPagerAdapter(this.getSupportFragmentManager());
		this.viewPager.setAdapter(this.pagerAdapter);
		this.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrollStateChanged(int state)
			{
				// no-op
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
				// no-op
			}

			@Override
			public void onPageSelected(int position)
			{
				// The list is filled by the adapter, so a selected position with no recorded entry
				// is logged as unexpected instead of being indexed.
				if (position < fragments.size())
				{
					// Updated before trackDisplayEvent so the label names the newly selected page;
					// for example, position 1 logs display_screen_2.
					currentPage = position + 1;
					dotIndicator.setCurrentDot(position);
					trackDisplayEvent("display");

					// With pageCount 3 the arrow hides at position 2, where the fragment shows its
					// own start-now button instead.
					nextButton.setVisibility(position == pageCount - 1 ? View.GONE : View.VISIBLE);
					((SplashDetailsFragment) fragments.get(position)).bindTextImage(descriptionView);
				}
				else
				{
					AppServices.getApplication().logUnexpectedState();
				}
			}
		});

		this.dismissButton = (TextView) findViewById(R.id.dismiss);
		InstrumentationCallbacks.setOnClickListenerCalled(dismissButton, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				trackDisplayEvent("dismiss");
				finishOnboarding();
			}
		});

		this.nextButton = (ImageView) findViewById(R.id.next);
		this.nextButton.setVisibility(View.VISIBLE);
		InstrumentationCallbacks.setOnClickListenerCalled(nextButton, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Stops at the last page; moving the pager triggers the page-change listener,
				// which handles dots, caption and analytics.
				if (viewPager.getCurrentItem() < pageCount - 1)
				{
					viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
				}
			}
		});

		this.dotProgressLayout = (LinearLayout) findViewById(R.id.layout_dot_progress);
		// Created after the adapter, so it takes its dot count from getCount.
		this.dotIndicator = new PageDotsIndicator(this, this.dotProgressLayout, this.pagerAdapter.getCount());
	}

	/**
	 * Builds labels such as dismiss_screen_3 from the action and the current one-based page.
	 */
	private void trackDisplayEvent(String action)
	{
		String actionLabel = action + "_screen_" + currentPage;
		AnalyticsTracker.getInstance().trackEvent("Scheduling_Onboarding", actionLabel);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Drops the fragment references that were kept for the page-change listener.
		if (fragments != null)
		{
			fragments.clear();
		}
	}

	/**
	 * True only when either brand check passes and the current time is at or before the fixed end
	 * time set here; read by onAccountChanged.
	 */
	public static boolean isLightPromotionActive()
	{
		Calendar endTimeCal = Calendar.getInstance();
		endTimeCal.set(2016, Calendar.NOVEMBER, 23, 23, 59);
		return (BuildEnvironment.DeviceInfo.isPrimaryBrandBuild() || BuildEnvironment.DeviceInfo.isSecondaryBrandBuild()) &&
				System.currentTimeMillis() <= endTimeCal.getTimeInMillis();
	}

	/**
	 * Persists the shown time, then saves and applies settings before finishing, and closes the
	 * timed event opened in onCreate.
	 */
	private void finishOnboarding()
	{
		AppServices.getSettingsHelper().setSchedulingSplashShownTime(System.currentTimeMillis());
		AppServices.getSettingsHelper().saveSettings();
		AppServices.getSettingsHelper().applySettings();

		AppServices.getApplication().endTimedEvent("SchedulingSplash", "DisplayTime", null);
		this.finish();
	}

	/**
	 * Invoked by the last page's start-now button. Starts HomeTabsActivity with CLEAR_TOP, asking
	 * for the new_Schedule fragment, and adds light_promotion only while isLightPromotionActive
	 * holds. It then finishes the tour the same way dismiss does.
	 */
	public void onAccountChanged()
	{
		AnalyticsTracker.getInstance().trackEvent("Scheduling_Onboarding", "start_scheduling");

		Intent intent = new Intent(this, HomeTabsActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("requested_fragment", "new_Schedule");
		if (isLightPromotionActive())
		{
			intent.putExtra("light_promotion", true);
		}

		startActivity(intent);

		finishOnboarding();
	}

	/**
	 * Builds one SplashDetailsFragment per position and keeps fragments in step for both new and
	 * restored pages.
	 */
	private class OnboardingPagerAdapter extends FragmentStatePagerAdapter
	{
		public OnboardingPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			super.destroyItem(container, position, object);
		}

		@Override
		public int getCount()
		{
			return FeatureOnboardingActivity.pageCount;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			// Fragments restored from saved state skip getItem, so record them here by position.
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			// Pads with nulls so set works at any position; for example, an empty list at position
			// 2 grows to three slots before slot 2 is filled.
			while (fragments.size() <= position)
			{
				fragments.add(null);
			}
			fragments.set(position, fragment);
			return fragment;
		}

		@Override
		public Fragment getItem(int position)
		{
			// The page must be set before the view is created, since onCreateView chooses the
			// images and the start-now button from it.
			SplashDetailsFragment fragment = new SplashDetailsFragment();
			fragment.setPage(position);

			// Appends after padding when the position lies past the end; otherwise it replaces the
			// slot's current entry.
			if (position >= fragments.size())
			{
				while (fragments.size() < position)
				{
					fragments.add(null);
				}
				fragments.add(fragment);
			}
			else
			{
				fragments.set(position, fragment);
			}

			return fragment;
		}
	}
}
