package com.veldetro.myq.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.FrameLayout;

import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.ViewUtils;
import com.veldetro.myq.format.MessageHelper;

/**
 * Base of the app's activities. It owns the activity's MessageHelper and one fragment container
 * (R.id.content_frame) that the show/push methods fill; a subclass with its own layout keeps
 * that id on the view that holds its screens.
 */
public abstract class BaseActivity extends AppCompatActivity {

    private final MessageHelper helper = new MessageHelper(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.content_frame);
        setContentView(container);
    }

    public MessageHelper getHelper() {
        return helper;
    }

    /**
     * Replaces the screen without animation and without a back stack entry.
     */
    public void showFragment(Fragment fragment, String tag) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment, tag)
                .commit();
    }

    /**
     * Slides the new screen in from the right; back slides it out again.
     */
    public void showFragmentWithAnimation(Fragment fragment, String tag) {
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
                .replace(R.id.content_frame, fragment, tag)
                .addToBackStack(tag)
                .commit();
    }

    public void navigateTo(Fragment fragment, String tag) {
        showFragmentWithAnimation(fragment, tag);
    }

    /**
     * Slides the new screen in over the current one, which stays underneath until back.
     */
    public void pushFragment(Fragment fragment, String tag) {
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
                .add(R.id.content_frame, fragment, tag)
                .addToBackStack(tag)
                .commit();
    }

    public void addFragment(int containerId, Fragment fragment, String tag) {
        getSupportFragmentManager().beginTransaction()
                .add(containerId, fragment, tag)
                .commit();
    }

    public void replaceFragment(int containerId, Fragment fragment, String tag, Bundle args) {
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
                .replace(containerId, fragment, tag)
                .addToBackStack(tag)
                .commit();
    }

    public Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * The tag of the fragment on screen, or "" when none is showing.
     */
    public String getCurrentFragmentTag() {
        Fragment fragment = getCurrentFragment();
        if (fragment == null || fragment.getTag() == null) {
            return "";
        }
        return fragment.getTag();
    }

    public void hideKeyboard() {
        ViewUtils.hideKeyboard(this, getWindow().getDecorView());
    }

    /**
     * Full-screen immersive mode: status and navigation bars stay hidden until swiped in.
     */
    public void hideSystemUi() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
