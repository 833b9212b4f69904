package com.veldetro.myq.activity;

import android.os.Bundle;

import com.veldetro.myq.fragment.WebViewFragment;

/**
 * Shows the page of the "web_view_url" extra in a WebViewFragment, under the "web_view_title"
 * extra when one is given.
 */
public class WebViewFragmentActivity extends NavigationActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();

        String title = getIntent().getStringExtra("web_view_title");
        if (title != null) {
            setTitle(title);
        }

        WebViewFragment fragment = new WebViewFragment();
        fragment.setUrl(getIntent().getStringExtra("web_view_url"));
        showFragment(fragment, "web_view");
    }
}
