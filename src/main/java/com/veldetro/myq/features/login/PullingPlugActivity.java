/*
 * Shows a notice screen whose underlined FAQ text opens a help article and whose download button
 * opens the app download through the application object.
 */
package com.veldetro.myq.features.login;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.myq.alerts.LinkSpan;
import com.veldetro.myq.base.BaseActivity;
import com.veldetro.myq.features.help.HelpLinks;

public class PullingPlugActivity extends BaseActivity implements View.OnClickListener
{
    /**
     * Holds this activity so the anonymous link callback can pass it to HelpLinks.
     */
    PullingPlugActivity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        activity = this;

        setContentView(R.layout.activity_pulling_plug);
        setTitle(R.string.pulling_plug);

        TextView textView = (TextView)findViewById(R.id.text_moving_to_myq_message);
        // Sends download button clicks to onClick below through the instrumentation helper.
        InstrumentationCallbacks.setOnClickListenerCalled(findViewById(R.id.button_download),this);

        // The FAQ string becomes an underlined white link inside the message text.
        LinkSpan.applyLinkWithUnderline(textView, this.getString(R.string.FAQ), R.color.white, true, new LinkSpan.ClickCallback()
        {
            @Override
            public void onLinkClick()
            {
                HelpLinks.openMyQNewAppArticle(activity);
            }
        });
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        // Only the download button is handled; other views are ignored.
        if (id == R.id.button_download)
        {
            AppServices.getApplication().openAppDownload();
        }
    }
}
