/*
 * Runs a swipeable feature tour of two or three SplashDetailsFragment pages, with a dots
 * indicator, a next arrow that hides on the last page, and a dismiss button. The pager adapter
 * records each fragment it creates or restores in pages, by position. The page-change listener
 * uses that list to update the dots, the arrow and the analytics screen name, and to give the
 * selected page the shared description image. Dismissing, or calling startScheduling, saves the
 * shown time and flag, ends the display timer started in onCreate and finishes. startScheduling
 * first opens the home tabs with a new-schedule request.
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
import com.veldetro.android.liftmaster.myq.AppFeatures;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.myq.activity.HomeTabsActivity;
import com.veldetro.myq.activity.NavigationActivity;
import com.veldetro.myq.features.analytics.AnalyticsTracker;
import com.veldetro.myq.view.PageDotsIndicator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class FeatureSplashActivity extends NavigationActivity {

    private ViewPager viewPager;
    private PagerAdapter pagerAdapter;
    private TextView dismissButton;
    private ImageView nextButton;
    private ImageView descriptionImage;
    private LinearLayout dotsLayout;
    private PageDotsIndicator dotsIndicator;
    private float pageOffset = 0;
    /**
     * One-based number of the visible page, used as the suffix of analytics screen names; for
     * example, the second page gives display_screen_2.
     */
    private int currentPage = 1;
    private Context context;
    /**
     * Static, so it is shared by every instance; once onCreate lowers it to 2 for the short
     * splash, later instances in the same process also see 2.
     */
    public static int pageCount = 3;
    /**
     * Fragments indexed by pager position, padded with nulls for positions not yet created; the
     * adapter fills it and onPageSelected reads it.
     */
    private List<Fragment> pages;

    private void trackScreen(String label) {
        String screenCode = label + "_screen_" + currentPage;

        AnalyticsTracker.get(context).trackScreen(screenCode);
    }

    /**
     * True only for the promotion market or beta builds and while the current time is not past the
     * fixed end moment. The calendar keeps the current seconds and milliseconds, since set does
     * not touch them.
     */
    public static boolean isPromotionActive() {
        Calendar endPromo = Calendar.getInstance();
        endPromo.set(2016, Calendar.NOVEMBER, 23, 23, 59);

        return (AppFeatures.FeatureChecks.isPromotionMarket() || AppFeatures.FeatureChecks.isPromotionBeta())
                && (System.currentTimeMillis() <= endPromo.getTimeInMillis());
    }

    /**
     * Both exits, dismiss and startScheduling, go through here, so the shown flag, its time and
     * the end of the display timer are saved together.
     */
    private void completeSplash() {
        AppServices.getSettings().setSplashShownTime(System.currentTimeMillis());
        AppServices.getSettings().markSplashShown();
        AppServices.getSettings().save();

        AppServices.getApplication().recordEndTime("SchedulingSplash", "DisplayTime", null);
        finish();
    }

    public void startScheduling() {
        AnalyticsTracker.get(context).trackScreen("start_scheduling");

        Intent i = new Intent(this, HomeTabsActivity.class);
        // CLEAR_TOP reuses an existing home tabs activity in the task, closing the activities
        // above it, instead of stacking a new one.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("requested_fragment", "new_Schedule");
        if (isPromotionActive()) {
            i.putExtra("light_promotion", true);
        }
        startActivity(i);
        completeSplash();
    }

    /**
     * Back is ignored; the tour is left through the dismiss button or startScheduling.
     */
    @Override
    public void onBackPressed() {
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.feature_splash_screen);

        context = this;

        // This must run before the adapter and the dots are built, because both read pageCount.
        if (AppFeatures.FeatureChecks.usesShortSplash()) {
            pageCount = 2;
        }

        pages = new ArrayList<>();

        // record timer for display of splash screen
        AppServices.getApplication().recordStartTime("SchedulingSplash", "DisplayTime");

        // currentPage is still 1 here, so the first page is recorded as display_screen_1.
        trackScreen("display");

        descriptionImage = (ImageView) findViewById(R.id.description);

        viewPager = (ViewPager) findViewById(R.id.pager);
        pagerAdapter = new SplashPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // pages fills as the adapter instantiates fragments; a position without one goes
                // home instead.
                if (position < pages.size() && pages.get(position) != null) {
                    // Position 0 maps to currentPage 1 before tracking, so the screen name matches
                    // the page number.
                    currentPage = position+1;
                    dotsIndicator.setCurrentDot(position);
                    trackScreen("display");
                    // With three pages the arrow hides at position 2; with the short splash it
                    // hides at position 1.
                    if (position == pageCount - 1) {
                        nextButton.setVisibility(View.GONE);
                    } else {
                        nextButton.setVisibility(View.VISIBLE);
                    }
                    // hand the description image to the selected page
                    SplashDetailsFragment fragment = (SplashDetailsFragment) pages.get(position);
                    fragment.bindTextImage(descriptionImage);
                } else {
                    AppServices.getApplication().startHomeScreen();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        dismissButton = (TextView) findViewById(R.id.dismiss);

        InstrumentationCallbacks.setOnClickListenerCalled(dismissButton, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                trackScreen("dismiss");
                completeSplash();
            }
        });

        nextButton = (ImageView) findViewById(R.id.next);
        nextButton.setVisibility(View.VISIBLE);

        InstrumentationCallbacks.setOnClickListenerCalled(nextButton, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The guard stops the arrow from paging past the last position even if it is
                // tapped.
                if (viewPager.getCurrentItem() < pageCount-1) {
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                }
            }
        });

        dotsLayout = (LinearLayout) findViewById(R.id.viewPagerDots);

        // The dot count comes from the adapter, so it follows pageCount as set above.
        dotsIndicator = new PageDotsIndicator(this, dotsLayout, pagerAdapter.getCount());

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (pages != null) {
            pages.clear();
        }
    }


    /**
     * The state adapter can destroy and recreate page fragments. getItem and instantiateItem store
     * the newest fragment for each position so onPageSelected talks to the live one.
     */
    private class SplashPagerAdapter extends FragmentStatePagerAdapter {
        public SplashPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            super.destroyItem(collection, position, view);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super may return a fragment restored from saved state rather than one from getItem,
            // so the returned item is recorded as well. Padding lets set reach a position past the
            // list end: for example, position 2 on an empty list adds three nulls and then sets
            // index 2.
            Object item = super.instantiateItem(container, position);
            while (pages.size() <= position) {
                pages.add(null);
            }
            pages.set(position, (Fragment) item);
            return item;
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public Fragment getItem(int position) {
            // Each call creates a new fragment and overwrites the list entry for that position.
            SplashDetailsFragment fragment = new SplashDetailsFragment();
            fragment.setPage(position);

            while (pages.size() <= position) {
                pages.add(null);
            }
            pages.set(position, fragment);

            return fragment;
        }
    }
}
