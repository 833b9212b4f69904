/*
 * Help tab that lists support and legal pages. loadHelpItems builds the labels from string
 * resources and filters them by build flags, and onCreateView shows them in a list together with a
 * version line. onItemClick matches the tapped label text back to a resource to choose which
 * HelpLinks page or screen to open, then logs an analytics event named after the label. Because
 * entries are identified by their displayed text, the list and the click handler must use the same
 * resources.
 */
package com.veldetro.myq.features.help;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.BuildEnvironment;
import com.veldetro.myq.activity.HomeTabsActivity;
import com.veldetro.myq.features.analytics.AnalyticsTracker;

import java.util.ArrayList;
import java.util.List;

public class HelpTabFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Labels in display order; loadHelpItems rebuilds the list on every onCreateView, and
     * onItemClick indexes it by list position.
     */
    private List<String> helpItems;

    private void loadHelpItems() {
        Resources resources = getResources();
        // Before filtering, the candidate order is users guide, FAQ, support, license and terms,
        // privacy statement, legal disclaimer.
        String[] items = new String[]{
                resources.getString(R.string.UsersGuide),
                resources.getString(R.string.FAQ),
                resources.getString(R.string.MyQSupport),
                resources.getString(R.string.LicenseAndTermsOfUse),
                resources.getString(R.string.PrivacyStatement),
                resources.getString(R.string.LegalDisclaimer)
        };

        helpItems = new ArrayList<>();

        String myQSupport = resources.getString(R.string.MyQSupport);
        String usersGuide = resources.getString(R.string.UsersGuide);
        String legalDisclaimer = resources.getString(R.string.LegalDisclaimer);
        String faq = resources.getString(R.string.FAQ);

        // Add the items to our UI list based on opco
        for (String item : items) {

            // Matching is by label text, ignoring case. For example, a build that has no support
            // screen and is not a retailer build yields support (taken from the FAQ slot),
            // license, privacy and legal. A retailer build with a support screen yields users
            // guide, FAQ, support, license and privacy.
            if (item.equalsIgnoreCase(myQSupport) || item.equalsIgnoreCase(usersGuide)) {
                if (!BuildEnvironment.defaultEnvironment.hasSupportScreen()) {
                    continue;
                }
            } else if (item.equalsIgnoreCase(legalDisclaimer)) {
                if (BuildEnvironment.defaultEnvironment.isRetailerBuild()) {
                    continue;
                }
            } else if (item.equalsIgnoreCase(faq)) {
                if (!BuildEnvironment.defaultEnvironment.hasSupportScreen()) {
                    helpItems.add(resources.getString(R.string.MyQSupport)); // FAQ is listed as support instead
                    continue;
                }
            }

            helpItems.add(item);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Needed for onPrepareOptionsMenu to be called, which is where the menu is cleared.
        setHasOptionsMenu(true);

        View view = inflater.inflate(R.layout.tab_help, container, false);
        ListView listView = (ListView) view.findViewById(R.id.list);
        TextView notificationsWarning = (TextView) view.findViewById(R.id.text_help_app_version);
        // The text reads as the Garage_Door label, then " Ver. ", then the build's version name.
        notificationsWarning.setText(String.format("%s Ver. %s", getString(R.string.Garage_Door), BuildEnvironment.defaultEnvironment.getVersionName()));

        // Must run before the adapter is built, because the adapter is given this list directly.
        loadHelpItems();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                R.layout.clickable_item_row, R.id.item_title, helpItems);
        listView.setAdapter(adapter);
        InstrumentationCallbacks.setOnItemClickListenerCalled((AdapterView) listView, this);
        getActivity().setTitle(R.string.HelpTabBarLabel);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Precondition: the hosting activity is a HomeTabsActivity; otherwise this cast throws.
        HomeTabsActivity activity = (HomeTabsActivity) getActivity();
        String item = helpItems.get(position);

        Resources resources = getResources();
        // These are exact, case-sensitive comparisons against each resource text; a label that
        // matches none of them opens nothing but is still tracked below.
        if (item.contentEquals(resources.getString(R.string.QuickStartGuide))) {
            HelpLinks.openQuickStartGuide(activity);
        } else if (item.contentEquals(resources.getString(R.string.UsersGuide))) {
            HelpLinks.openUsersGuide(activity);
        } else if (item.contentEquals(resources.getString(R.string.FAQ))) {
            HelpLinks.openFaq(activity);
        } else if (item.contentEquals(resources.getString(R.string.MyQSupport))) {
            if (BuildEnvironment.defaultEnvironment.hasSupportScreen()) {
                openSupportScreen();
            } else { // Support item opens the FAQ URL
                HelpLinks.openFaq(activity);
            }
        } else if (item.contentEquals(resources.getString(R.string.LicenseAndTermsOfUse))) {
            HelpLinks.openLicenseAndTerms(activity);
        } else if (item.contentEquals(resources.getString(R.string.PrivacyStatement))) {
            HelpLinks.openPrivacyStatement(activity);
        } else if (item.contentEquals(resources.getString(R.string.LegalDisclaimer))) {
            HelpLinks.openLegalDisclaimer(activity);
        }

        if (!item.isEmpty()) {
            // The event name contains the displayed label, so it depends on the active language.
            AnalyticsTracker.getInstance().trackEvent("help_view_user_" + item.toString(), null);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Clearing after the superclass call removes every item, which leaves this tab with an
        // empty options menu.
        menu.clear();
    }

    public void openSupportScreen() {
        Intent supportIntent = new Intent(getActivity(), SupportActivity.class);
        startActivity(supportIntent);
        // Slides the support screen in from the bottom; SupportActivity reverses the animation
        // when it is closed with back.
        getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.non_move);
    }
}
