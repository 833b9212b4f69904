/*
 * Welcome screen: a three-page pager of StartupPageFragment instances with a dot indicator that
 * tracks the selected page, plus entry points to the compatibility check, sign-up and login. A
 * Handler task started in onCreate advances the pager every 3 s and is removed in onStop. The open
 * methods start the next activity without finishing this one, so back returns here.
 */
package com.veldetro.myq.features.startup;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.myq.alerts.LinkSpan;
import com.veldetro.myq.base.BaseActivity;
import com.veldetro.myq.features.login.LoginActivity;
import com.veldetro.myq.view.PageDotsIndicator;

public class StartupScreenActivity extends BaseActivity {

    public final int pageCount = 3;
    public final int autoAdvanceDelayMillis = 3000;
    final Handler handler = new Handler();
    /**
     * While not on the last page, it moves one page forward and re-posts itself. On the last page
     * it resets the dots, jumps to page 0 without animation and stops re-posting. With 3 pages:
     * page 1 at 3 s, page 2 at 6 s, page 0 at 9 s, then no more auto advance. It reads the current
     * item each time, so a manual swipe shifts this schedule.
     */
    final Runnable autoAdvanceTask = new Runnable() {
        @Override
        public void run() {
            if (pager.getCurrentItem() < (pageCount - 1)) {
                pager.setCurrentItem(pager.getCurrentItem() + 1, true);
                handler.postDelayed(autoAdvanceTask, autoAdvanceDelayMillis);
            } else {
                dotIndicator.setDotCount(pageCount);
                pager.setCurrentItem(0);
            }
        }
    };
    private PageDotsIndicator dotIndicator;
    private LinearLayout dotProgressLayout;
    private ViewPager pager;
    private PagerAdapter pagerAdapter;

    private void openLogin() {
        final Intent login_intent = new Intent(this, LoginActivity.class);
        startActivity(login_intent);
    }

    private void openSignUp() {
        final Intent sign_up_intent = new Intent(this, SignUpActivity.class);
        startActivity(sign_up_intent);
    }

    private void openCompatibility() {
        final Intent compatibility_intent = new Intent(this, CompatibilityActivity.class);
        startActivity(compatibility_intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // hide the menu bar
        //noinspection ConstantConditions
        getSupportActionBar().hide();

        setContentView(R.layout.startup_screen_main);

        pager = findViewById(R.id.pager_startup_screen);
        pagerAdapter = new StartupPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int
                    positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the dots in step with both swipes and auto advance; positions 0 to 2 are
                // the three pages.
                if (position < 3) {
                    dotIndicator.setCurrentDot(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // setup and customize the page indicator
        dotProgressLayout = findViewById(R.id.layout_startup_dot_progress);
        // The indicator gets the adapter's count, which is pageCount, so the dots and pages match.
        dotIndicator = new PageDotsIndicator(this, dotProgressLayout, pagerAdapter.getCount());
        dotIndicator.setDotResources(R.drawable.ic_dot_circle, R.drawable.ic_white_dot);
        dotIndicator.setDotCount(pageCount);

        TextView doorCompatibilityText = findViewById(R.id.text_startup_door_compatibility);
        // Each entry point is wired through the instrumentation callback to its matching open
        // method.
        InstrumentationCallbacks.setOnClickListenerCalled(doorCompatibilityText, v -> openCompatibility());

        Button getStartedButton = findViewById(R.id.button_startup_get_started);
        InstrumentationCallbacks.setOnClickListenerCalled(getStartedButton, v -> openSignUp());

        TextView signInText = findViewById(R.id.text_startup_sign_in);
        String signInPhrase = getString(R.string.sign_in);
        // The sign-in phrase from resources, shown in white, is attached to signInText with
        // openLogin as its action.
        LinkSpan.applyLink(signInText, signInPhrase, R.color.white, this::openLogin);

        // post a delayed task to start auto advancing through the pages
        handler.postDelayed(autoAdvanceTask, autoAdvanceDelayMillis);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // remove any pending auto advance task from the queue
        handler.removeCallbacks(autoAdvanceTask);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            // Hides system UI again whenever focus returns, keeping the pager full screen.
            hideSystemUi();
        }
    }

    /**
     * Creates a fresh StartupPageFragment for each requested position and tells it which page it
     * is. Being a state adapter, it can destroy off-screen pages and rebuild them through getItem.
     */
    private class StartupPagerAdapter extends FragmentStatePagerAdapter {

        public StartupPagerAdapter(FragmentManager fragMgr) {

            super(fragMgr);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only delegates to the superclass, which removes the fragment and keeps its saved
            // state.
            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public Fragment getItem(int position) {

            StartupPageFragment pageFragment = new StartupPageFragment();
            pageFragment.setPageIndex(position);

            return pageFragment;
        }
    }
}
