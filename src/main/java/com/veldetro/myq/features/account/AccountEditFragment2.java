/*
 * Screen for editing the signed-in user's account profile. onCreate loads the shared AccountInfo
 * and creates two empty spinner adapters. onCreateView binds the views, fills them from the
 * profile and requests the country and timezone lists. Those lists arrive through the
 * CountriesCallback and TimezonesCallback methods, which fill the adapters and select the
 * profile's current values. The Save menu item runs saveProfile, which checks the form, copies
 * every field back into the same AccountInfo and sends it through DeviceController. Picking a
 * country turns the state field on or off depending on whether that country code is in the
 * stateless list.
 */
package com.veldetro.myq.features.account;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.android.liftmaster.myq.MyqUtils;
import com.veldetro.android.liftmaster.myq.ViewUtils;
import com.veldetro.android.liftmaster.myq.BuildEnvironment;
import com.veldetro.myq.device.DeviceController;
import com.veldetro.account.UserApi.CountriesCallback;
import com.veldetro.account.UserApi.TimezonesCallback;
import com.veldetro.myq.activity.NavigationActivity;
import com.veldetro.myq.adapter.MapSpinnerAdapter;
import com.veldetro.myq.alerts.AccountInfo;
import com.veldetro.myq.alerts.DeviceOption;
import com.veldetro.myq.features.analytics.AnalyticsTracker;
import com.veldetro.myq.features.analytics.TimingAnalytics;
import com.veldetro.myq.format.MessageHelper;
import com.veldetro.myq.logging.AppLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *
 * Fragment to handle editing of the user profile.
 */
public class AccountEditFragment2 extends Fragment implements AdapterView.OnItemSelectedListener, CountriesCallback, TimezonesCallback {


    private EditText mAddress1Field;
    private EditText mAddress2Field;
    private EditText mCityField;
    private EditText mFirstNameField;
    private EditText mLastNameField;
    private EditText mStateField;
    private EditText mZipField;
    private EditText mAccountNameField;
    private EditText mEmailField;
    private EditText mMobilePhoneField;
    private RelativeLayout languageContainer;
    private TextView languageText;
    private CheckBox emailOptInCheckBox;
    private Spinner countrySpinner;
    private Spinner timezoneSpinner;
    /**
     * Account object from the account manager, edited in place. saveProfile writes the form into
     * it before sending, so the changes are set on it even if the request later fails.
     */
    private AccountInfo userProfile;
    private DeviceController accountService;
    private NavigationActivity activity;
    private MessageHelper progressController;
    /**
     * Starts empty and is handed to countryAdapter in onCreate. onCountries gives the adapter the
     * map it receives through setEntries, so this field is not what fills the spinner.
     */
    private Map<String, String> countryMap;
    /**
     * Starts empty and is handed to timezoneAdapter in onCreate. onTimezones refills the adapter
     * through setEntries.
     */
    private Map<String, String> timezoneMap;
    private MapSpinnerAdapter countryAdapter;
    private MapSpinnerAdapter timezoneAdapter;
    /**
     * Stays null until onCountries runs. saveProfile uses that null to skip saving the country
     * when the list never loaded.
     */
    private List<String> countryNames;
    /**
     * Starts as the profile's culture code. The language picker's listener replaces it, and
     * saveProfile writes it back into the profile.
     */
    private String languageCode;

    /**
     * Timezone options, each pairing a display name with an id. Filled by onTimezones and used by
     * saveProfile to turn the selected name back into an id. It stays null until the list loads.
     */
    private ArrayList<DeviceOption> timezones;

    // Country codes for which the state/region field is disabled
    private ArrayList<String> countriesWithoutState = new ArrayList<String>(Arrays.asList("BEL", "BRB", "FRA", "DEU",
            "ITA", "NLD", "GBR", "001", "002", "003", "ESP", "SAU", "BGR", "TWN", "CZE", "DNK", "GRC", "FIN", "ISR",
            "HUN", "ISL", "JPN", "KOR", "NOR", "POL", "BRA", "CHE", "ROU", "RUS", "HRV", "SVK", "ALB", "SWE", "THA",
            "TUR", "PAK", "IDN", "UKR", "BLR", "SVN", "EST", "LVA", "LTU", "TAJ", "IRN", "VNM", "ARM", "AZE", "MKD",
            "ZAF", "GEO", "FRO", "IND", "MLT", "MYS", "KAZ", "KGZ", "KEN", "TKM", "UZB", "MNG", "CHN", "KHM", "LAO",
            "SYR", "LKA", "ETH", "NPL", "AFG", "PHL", "MDV", "NGA", "BOL", "LUX", "GRL", "CHL", "NZL", "GTM", "RWA",
            "SEN", "IRQ", "PRT", "SCG", "IRL", "BRN", "BGD", "DZA", "ECU", "EGY", "HKG", "AUT", "AUS", "PER", "LBY",
            "SGP", "BIH", "MAC", "LIE", "CRI", "MAR", "PAN", "MCO", "TUN", "DOM", "OMN", "JAM", "VEN", "YEM", "COL",
            "SRB", "BLZ", "JOR", "TTO", "ARG", "MNE", "LBN", "ZWE", "KWT", "ARE", "URY", "BHR", "PRY", "QAT", "SLV",
            "HND", "NIC"));

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Everything set up here is used by onCreateView and the callbacks, so it must exist
        // before the view is built or any list arrives.
        super.onCreate(savedInstanceState);

        userProfile = AppServices.getAccountManager().getAccountInfo();

        // The cast requires the host activity to be a NavigationActivity; another host would throw
        // ClassCastException here.
        activity = (NavigationActivity) getActivity();
        progressController = activity.getHelper();
        accountService = new DeviceController();
        countryMap = new HashMap<String, String>();
        timezoneMap = new HashMap<String, String>();
        // Both adapters are created over empty maps so the spinners can be attached at once. The
        // lists are filled in later by the network callbacks.
        timezoneAdapter = new MapSpinnerAdapter(this.getActivity(), android.R.layout.simple_spinner_item, timezoneMap, true);
        countryAdapter = new MapSpinnerAdapter(this.getActivity(), android.R.layout.simple_spinner_item, countryMap,
            false);

        this.languageCode = userProfile.getCultureCode();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Infalte the layout for this fragment
        View v = inflater.inflate(R.layout.account_edit_info, container, false);

        // The title is set here and again in onHiddenChanged, because the language picker replaces
        // this fragment's title while it is open.
        activity.setTitle(activity.getString(R.string.EditInfo));

        // Find the views
        mFirstNameField = (EditText) v.findViewById(R.id.account_first_name);
        mLastNameField = (EditText) v.findViewById(R.id.account_last_name);

        mAddress1Field = (EditText) v.findViewById(R.id.account_address1);
        mAddress2Field = (EditText) v.findViewById(R.id.account_address2);

        mCityField = (EditText) v.findViewById(R.id.account_city);

        mStateField = (EditText) v.findViewById(R.id.account_state);
        mZipField = (EditText) v.findViewById(R.id.account_zip);

        mEmailField = (EditText) v.findViewById(R.id.account_email);
        mAccountNameField = (EditText) v.findViewById(R.id.account_name);
        mMobilePhoneField = (EditText) v.findViewById(R.id.account_mobile_phone);
        languageText = (TextView) v.findViewById(R.id.account_language);
        languageContainer = (RelativeLayout) v.findViewById(R.id.account_language_container);
        // Tapping the language row opens the language picker instead of an inline control. The row
        // is removed from the layout when the build turns language selection off.
        InstrumentationCallbacks.setOnClickListenerCalled(languageContainer, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLanguagePicker();
            }
        });
        if (BuildEnvironment.isLanguageSelectionDisabled())
        {
            languageContainer.setVisibility(View.GONE);
        }

        emailOptInCheckBox = (CheckBox) v.findViewById(R.id.fragment_edit_account_email_checkbox);
        emailOptInCheckBox.setText(getString(R.string.craftsman_OptInText));

        countrySpinner = (Spinner) v.findViewById(R.id.fragment_account_edit_spinner_country);
        // This fragment listens to both spinners. onItemSelected uses the spinner id to tell them
        // apart.
        countrySpinner.setOnItemSelectedListener(this);
        countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countrySpinner.setAdapter(countryAdapter);

        timezoneSpinner = (Spinner) v.findViewById(R.id.fragment_account_edit_spinner_timezone);
        timezoneAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        timezoneSpinner.setAdapter(timezoneAdapter);
        timezoneSpinner.setOnItemSelectedListener(this);

        setHasOptionsMenu(true);

        // Both requests start only after the adapters are attached to their spinners, so the
        // results can be shown right away. Each progress bar is hidden by its own success or
        // failure callback.
        AppServices.getApiClient().getCountries(this);
        AppServices.getApiClient().getTimezones(this);

        // Fills the text fields before either list has loaded. onCountries may later clear the
        // state field or set it again.
        populateFields();

        AnalyticsTracker.getInstance().trackEvent("account_view_edit_info", null);
        return v;
    }

    @Override
    public void onHiddenChanged(boolean hidden)
    {
        super.onHiddenChanged(hidden);

        // Runs when the fragment becomes visible again, for example after the language picker
        // closes. It resets the title and refreshes the language label from languageCode, which
        // the picker listener may have changed.
        if (!hidden) {
            activity.setTitle(activity.getString(R.string.EditInfo));

            languageText.setText(MyqUtils.getLanguageResId(languageCode));
        }
    }

    /**
     * Set Account info fields in UI
     */
    private void populateFields() {

        // Each field is set through ViewUtils.setTextIfValid, so a profile value that the helper
        // rejects leaves that field as it is. The account name field is filled from the profile's
        // middle name, and saveProfile writes it back to the same property.
        ViewUtils.setTextIfValid(mFirstNameField, userProfile.getFirstName());
        ViewUtils.setTextIfValid(mLastNameField, userProfile.getLastName());
        ViewUtils.setTextIfValid(mAddress1Field, userProfile.getAddressLine1());
        ViewUtils.setTextIfValid(mAddress2Field, userProfile.getAddressLine2());
        ViewUtils.setTextIfValid(mCityField, userProfile.getCity());
        ViewUtils.setTextIfValid(mStateField, userProfile.getState());
        ViewUtils.setTextIfValid(mZipField, userProfile.getPostalCode());
        ViewUtils.setTextIfValid(mMobilePhoneField, userProfile.getPhone());
        ViewUtils.setTextIfValid(mAccountNameField, userProfile.getMiddleName());

        // The email comes from the stored settings, not from the profile object.
        ViewUtils.setTextIfValid(mEmailField, AppServices.getSettingsHelper().getUserEmail());

        emailOptInCheckBox.setChecked(userProfile.isMarketingOptIn());
        languageText.setText(MyqUtils.getLanguageResId(languageCode));
    }

    private void showLanguagePicker() {
        // The listener only updates languageCode. The label on screen is refreshed later by
        // onHiddenChanged.
        LanguageSelectFragment languageFragment = new LanguageSelectFragment();
        languageFragment.setLanguageCode(languageCode);
        languageFragment.setListener(new LanguageSelectFragment.LanguageListener() {
            @Override
            public void onLanguageChanged(String languageCode) {
                AccountEditFragment2.this.languageCode = languageCode;
            }
        });

        activity.navigateTo(languageFragment, "language_selection");
    }

    /**
     * Saves the profile currently in the UI to the userProfile field of the fragment
     *
     * @return Whether the profile was saved successfully.
     */
    private boolean saveProfile() {
        // The checks run in a fixed order, and the first one that fails shows its message, logs a
        // validation error and returns false without changing the profile. A zip of "   " trims to
        // length 0 and is rejected. One of 51 characters is also rejected. One of 1 to 50
        // characters passes.
        int zipCodeLength = mZipField.getText().toString().trim().length();

        if (zipCodeLength == 0 || zipCodeLength > 50) {
            // Postal code is not valid
            progressController.showMessage(getString(R.string.EnterZipcode));
            TimingAnalytics.trackFlow(true, TimingAnalytics.Outcome.VALIDATION_ERROR, TimingAnalytics.ActionType.ACCOUNT_EDIT, getString(R.string.EnterZipcode));
            return false;
        }
        if (mFirstNameField.getText().toString().trim().isEmpty() || mLastNameField.getText().toString().trim().isEmpty()) {
            TimingAnalytics.trackFlow(true, TimingAnalytics.Outcome.VALIDATION_ERROR, TimingAnalytics.ActionType.ACCOUNT_EDIT, getString(R.string.EnterName));
            progressController.showMessage(getString(R.string.EnterName));
            return false;
        }
        if (mAccountNameField.getText().toString().trim().isEmpty()) {
            TimingAnalytics.trackFlow(true, TimingAnalytics.Outcome.VALIDATION_ERROR, TimingAnalytics.ActionType.ACCOUNT_EDIT, getString(R.string.EnterAccountName));
            progressController.showMessage(R.string.EnterAccountName);
            return false;
        }

        // Every field is trimmed through ViewUtils before it is stored.
        userProfile.setFirstName(ViewUtils.getTrimmedText(mFirstNameField));
        userProfile.setLastName(ViewUtils.getTrimmedText(mLastNameField));
        userProfile.setCity(ViewUtils.getTrimmedText(mCityField));
        userProfile.setCompanyName(ViewUtils.getTrimmedText(mMobilePhoneField));
        userProfile.setPhone(ViewUtils.getTrimmedText(mMobilePhoneField));
        userProfile.setState(ViewUtils.getTrimmedText(mStateField));
        userProfile.setAddressLine2(ViewUtils.getTrimmedText(mAddress2Field));
        userProfile.setAddressLine1(ViewUtils.getTrimmedText(mAddress1Field));
        userProfile.setPostalCode(ViewUtils.getTrimmedText(mZipField));
        userProfile.setMiddleName(ViewUtils.getTrimmedText(mAccountNameField));
        userProfile.setUserName(ViewUtils.getTrimmedText(mEmailField));
        userProfile.setCultureCode(languageCode);

        // Country is saved only when the list has loaded. The district gets the selected display
        // name, and the country code is found by looking that name up in the adapter's map.
        if (countryNames != null) {
            userProfile.setDistrict(countrySpinner.getSelectedItem().toString());
            // Save the country code not the country name.
            userProfile.setCountryCode(countryAdapter.findKeyByValue(countrySpinner.getSelectedItem().toString()));
        }

        userProfile.setMarketingOptIn(emailOptInCheckBox.isChecked());

        // Matches the selected display name against the loaded options and stores the id of the
        // first match. If no name matches, the old timezone id is kept.
        if (timezones != null) {
            String timezoneName = timezoneSpinner.getSelectedItem().toString();
            for (DeviceOption timezone : timezones) {
                if (timezone.getName().equals(timezoneName)) {
                    String timezoneId = timezone.getValue();
                    AppLog.debug(this, String.format("Saving timezone Id: %s", timezoneId));
                    userProfile.setTimeZoneId(timezoneId);
                    AppLog.debug(this, String.format("new timezone id: %s", timezoneId));
                    break;
                }
            }
        }

        // A titled progress message stays up until the callback's dismissAll. On success the
        // fragment goes back. On failure the status message is shown and the user stays on the
        // form, which still holds their edits.
        progressController.showTitledMessage(R.string.Save, R.string.SavingUserProfile);
        accountService.connectDevice(userProfile, new DeviceController.StatusCallback() {
            @Override
            public void onStatus(boolean success, boolean errorHandled, String statusMessage) {
                progressController.dismissAll();
                if (success) {
                    activity.onBackPressed();

                    TimingAnalytics.trackFlowWithoutDetail(true, TimingAnalytics.Outcome.SUCCESS,
                            TimingAnalytics.ActionType.ACCOUNT_EDIT);
                } else {
                    // Display the error message
                    TimingAnalytics.trackFlow(true, TimingAnalytics.Outcome.FAILURE,
                            TimingAnalytics.ActionType.ACCOUNT_EDIT, statusMessage);
                    progressController.showMessage(statusMessage);
                }
            }
        });
        // True means only that validation passed and the request was sent. The real outcome
        // arrives later in onStatus.
        return true;
    }


    private void dismissProgress() {
        // Reads the helper from the activity again rather than using progressController, though
        // both came from activity.getHelper().
        activity.getHelper().dismissAll();
    }

    /*
     * (non-Javadoc)
     * @see android.widget.AdapterView.OnItemSelectedListener#onItemSelected(android.widget.AdapterView, android
     * .view.View, int, long)
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        // Force the label to a color consistent with the label color
        ((TextView) parent.getChildAt(0)).setTextColor(ContextCompat.getColor(getContext(), R.color.text_fg_color));

        // The timezone spinner shares this listener but only needs the label colour fix above.
        // Country selection decides the state field.
        if( parent.getId() == R.id.fragment_account_edit_spinner_country ) {
            String selectedItem = (String) parent.getItemAtPosition(position);

            // Allow state/region to be disabled if the country doesn't use states
            String countryCode = countryAdapter.findKeyByValue(selectedItem);
            // Countries in the stateless list get the state field turned off and emptied, so
            // saveProfile stores an empty state for them. Any other code, including one the lookup
            // could not find, turns the field back on without restoring old text.
            if (countriesWithoutState.contains(countryCode)) {
                mStateField.setEnabled(false);
                mStateField.setText("");
            }
            else {
                mStateField.setEnabled(true);
            }

        }
    }

    /*
     * (non-Javadoc)
     * @see android.widget.AdapterView.OnItemSelectedListener#onNothingSelected(android.widget.AdapterView)
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.save) {
            // The return value of saveProfile is ignored, since validation and request errors are
            // already shown to the user inside it.
            saveProfile();
            return true;
        }
        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Clears the menu before inflating menu_save, so items left by the activity or by earlier
        // screens do not appear next to Save.
        menu.clear();
        MenuInflater inflater = activity.getMenuInflater();
        inflater.inflate(R.menu.menu_save, menu);
    }

    @Override
    public void onCountries(Map<String, String> countryMap) {
        AppLog.debug(this, "in getCountriesSucceeded");
        // Copies the country names into a list and sorts it alphabetically. The selection index is
        // searched in this sorted list.
        countryNames = new ArrayList<String>(countryMap.values());
        countryAdapter.setEntries(countryMap);
        String existingCountry = countryMap.get(userProfile.getCountryCode());
        Collections.sort(countryNames);

        // Defaults to position 0 when no name matches, for example when the profile has no country
        // code and existingCountry is null. The loop does not stop early, so if a name appears
        // twice the last match wins.
        int selectedCountry = 0;
        for (int index = 0; index < countryNames.size(); index++) {
            if (countryNames.get(index).equals(existingCountry)) {
                selectedCountry = index;
            }
        }

        countrySpinner.setSelection(selectedCountry);
        countryAdapter.notifyDataSetChanged();

        // Applies the same stateless rule as onItemSelected, using the profile's stored code, and
        // restores the saved state text for countries that use states.
        if (countriesWithoutState.contains(userProfile.getCountryCode())) {
            mStateField.setEnabled(false);
            mStateField.setText("");
        }
        else {
            mStateField.setEnabled(true);
            ViewUtils.setTextIfValid(mStateField, userProfile.getState());
        }

        ViewUtils.hideView(getView(), R.id.country_progressbar);
    }

    @Override
    public void onCountriesFailed() {
        AppLog.debug(this, "in getCountriesFailed");
        // On failure the spinner stays empty and countryNames stays null, so saveProfile leaves
        // the country unchanged.
        dismissProgress();
        ViewUtils.hideView(getView(), R.id.country_progressbar);
    }

    @Override
    public void onTimezones(Map<String, String> timezones, ArrayList<DeviceOption> timezoneOptions,
            ArrayList<DeviceOption> timezoneIds) {
        AppLog.debug(this, "in getTimezonesSucceeded");

        // The id list is kept for saveProfile, while the map given to the adapter drives what the
        // spinner shows.
        this.timezones = timezoneIds;

        timezoneAdapter.setEntries(timezones);
        timezoneAdapter.notifyDataSetChanged();

        if (timezoneIds != null) {
            // Strip DST suffix
            String tzId = MapSpinnerAdapter.stripDstSuffix(userProfile.getTimeZoneId());

            for (DeviceOption timezone : timezoneIds) {
                if (timezone.getValue().equals(tzId)) {
                    Integer selectedTimezone = timezoneAdapter.indexOfValue(timezone.getName());
                    timezoneSpinner.setSelection(selectedTimezone);
                    break;
                }
            }
        }

        // Dismisses any progress message still shown by the activity's helper, then hides this
        // list's progress bar.
        dismissProgress();
        ViewUtils.hideView(getView(), R.id.timezone_progressbar);
    }

    @Override
    public void onTimezonesFailed() {
        AppLog.debug(this, "in getTimezonesFailed");
        dismissProgress();
        // The timezone list stays empty and timezones stays null, so saveProfile keeps the
        // profile's existing timezone id.
        ViewUtils.hideView(getView(), R.id.timezone_progressbar);
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onResume()
     */
    @Override
    public void onResume() {
        // No work is needed on resume, because the lists are requested once in onCreateView.
        super.onResume();

    }

}
