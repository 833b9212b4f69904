/*
 * Decides on each app launch whether to show a rate-this-app dialog, keeping counters and
 * timestamps in a private preferences file named after the package. appLaunched counts launches,
 * restarts the count on a version change, and shows the dialog once both the launch count and the
 * days since first launch reach configured thresholds, with a separate wait after a remind-later
 * press. The dialog's three buttons write their outcome through the same preferences editor and
 * report it to AnalyticsTracker.
 */
package com.veldetro.myq.features.analytics;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.BuildEnvironment;

public class AppRater {

    public static void appLaunched(final Context context) {
        // In test mode the dialog is shown on every launch, ignoring the stored opt-out flags and
        // counters.
        boolean test = context.getResources().getBoolean(R.bool.appirator_test_mode);
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + ".appirater", 0);
        // Once the user has chosen to rate or to send feedback, the prompt is not shown again
        // outside test mode.
        if (!test && (prefs.getBoolean("dontshow", false) || prefs.getBoolean("rateclicked", false))) return;

        final SharedPreferences.Editor editor = prefs.edit();

        if(test){
            showRatingDialog(context, editor);
            // Returning here skips counting, so test launches change the stored values only
            // through what the dialog buttons write.
            return;
        }
        long launch_count = prefs.getLong("launch_count", 0);
        long event_count = prefs.getLong("event_count", 0);
        long date_firstlaunch = prefs.getLong("date_firstlaunch", 0);
        long date_reminder_pressed = prefs.getLong("date_reminder_pressed", 0);

        // Get version code to reset launch counter if app version has been updated
        int currentVersionCode;
        // If reading the package info throws, the stored version code stays unchanged and counting
        // goes on as normal.
        try {
            currentVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            // A new version code restarts the launch count; this 0 becomes 1 after the increment
            // below. The first-launch date is kept, so only the launch threshold starts over.
            if (prefs.getInt("versioncode", 0) != currentVersionCode) {
                launch_count = 0;
                editor.putLong("event_count", 0);
            }
            editor.putInt("versioncode", currentVersionCode);
        } catch (Exception e) {
        }

        // Increment launch counter
        long launches_until_prompt = context.getResources().getInteger(R.integer.appirator_launches_until_prompt);
        launch_count++;
        editor.putLong("launch_count", launch_count);

        // Store first launch date if not stored
        if (date_firstlaunch == 0) {
            date_firstlaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstlaunch);
        }

        // Example: with thresholds of 5 launches and 3 days, the dialog first appears on the fifth
        // or later launch that comes at least 259,200,000 ms after the first launch.
        if (launch_count >= launches_until_prompt) {
            long days_until_prompt = context.getResources().getInteger(R.integer.appirator_days_until_prompt);
            // The L suffixes keep the day-to-millisecond product in long arithmetic.
            if (System.currentTimeMillis() >= date_firstlaunch + days_until_prompt * 24L * 60L * 60L * 1000L) {
                // After a remind-later press the wait is measured from that press rather than from
                // the first launch.
                if (date_reminder_pressed != 0) {
                    long days_before_reminding = context.getResources().getInteger(R.integer.appirator_days_before_reminding);

                    if((System.currentTimeMillis() >= date_reminder_pressed + days_before_reminding * 24L * 60L * 60L * 1000L)){
                        showRatingDialog(context, editor);
                    }
                } else {
                    showRatingDialog(context, editor);
                }
            }
        }
        // Commits the counters; the dialog buttons apply their own changes later through this same
        // editor.
        editor.apply();
    }

    /**
     * Opens the store page whose URL comes from a format string filled with the package name;
     * rateclicked is stored only when startActivity returns without throwing, and any exception is
     * swallowed.
     */
    private static void openMarketPage(Context context, SharedPreferences.Editor editor) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(context.getString(R.string.appirator_market_url),  context.getPackageName()))));
            if (editor != null) {
                editor.putBoolean("rateclicked", true);
                editor.apply();
            }
        } catch (Exception e) {

        }
    }

    @SuppressLint("NewApi")
    private static void showRatingDialog(final Context context, final SharedPreferences.Editor editor) {
        String app_name = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout customDialogLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.appirater, null);

        LinearLayout headerLayout = (LinearLayout) customDialogLayout.findViewById(R.id.layout_appirater_header);
        headerLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.craftsmanColor));

        // Wraps the app-name placeholder in bold tags so Html.fromHtml renders the name in bold
        // after String.format fills in the app label.
        String dialogMessage = context.getString(R.string.app_review_message).replace("%s MyQ", "<b>%s MyQ</b>");

        if (BuildEnvironment.defaultEnvironment.isCraftsman()) {
            ImageView craftsmanLogo = (ImageView) customDialogLayout.findViewById(R.id.image_appirater_myq_logo);
            craftsmanLogo.setImageResource(R.mipmap.ic_launcher_craftsman);
            // Craftsman builds drop the placeholder from the message entirely and show their own
            // launcher icon instead.
            dialogMessage = context.getString(R.string.app_review_message).replace("%s MyQ", "");
        }

        TextView appMessage = (TextView) customDialogLayout.findViewById(R.id.text_appirater_message);
        appMessage.setText(Html.fromHtml(String.format(dialogMessage, app_name)));
        appMessage.setTextColor(ContextCompat.getColor(context, R.color.craftsmanColor));

        TextView rateApp = (TextView) customDialogLayout.findViewById(R.id.text_appirater_rate);
        InstrumentationCallbacks.setOnClickListenerCalled(rateApp, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMarketPage(context, editor);
                dialog.dismiss();
                AnalyticsTracker.getInstance().trackReview("app_review_rate");
            }
        });

        TextView remindLater = (TextView) customDialogLayout.findViewById(R.id.text_appirater_rate_later);
        InstrumentationCallbacks.setOnClickListenerCalled(remindLater, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editor != null) {
                    // Starts the reminder wait that appLaunched checks.
                    editor.putLong("date_reminder_pressed", System.currentTimeMillis());
                    editor.apply();
                }
                dialog.dismiss();
                AnalyticsTracker.getInstance().trackReview("app_review_remind_later");
            }
        });

        TextView openEmail = (TextView) customDialogLayout.findViewById(R.id.text_appirater_feedback);
        InstrumentationCallbacks.setOnClickListenerCalled(openEmail, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editor != null) {
                    // Setting dontshow stops future prompts before the email chooser opens with a
                    // review subject.
                    editor.putBoolean("dontshow", true);
                    editor.apply();

                    Intent email = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "feedback@support.example", null));
                    email.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.MyQReview));
                    context.startActivity(Intent.createChooser(email, "Send email..."));
                }
                dialog.dismiss();
                AnalyticsTracker.getInstance().trackReview("app_review_declined");
            }
        });

        dialog.setContentView(customDialogLayout);
        // Not cancelable, so back or an outside touch cannot close it; the user must pick one of
        // the three buttons, each of which dismisses the dialog and records a review event.
        dialog.setCancelable(false);
        dialog.show();

        // Reported whenever the dialog is shown, test mode included.
        AnalyticsTracker.getInstance().trackReview("app_review_prompt");
    }
}
