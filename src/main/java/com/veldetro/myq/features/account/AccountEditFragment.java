/*
 * Lets the user edit their account profile, load the country and timezone lists, check the input
 * and send the changed profile. onCreate fetches the stored profile and builds empty spinner
 * adapters, and onCreateView binds the form views. The first onResume shows a loading message,
 * fills the text fields and requests countries. onCountries fills and selects the country, sets
 * the state field, then requests timezones, and onTimezones selects the user's timezone and hides
 * the loading message. The Save button or the menu item runs saveProfile, which checks the input,
 * copies the fields into the shared profile object and submits it; the callback then leaves the
 * screen or shows the error.
 */
package com.veldetro.myq.features.account;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.veldetro.account.UserApi;
import com.veldetro.myq.device.DeviceController;
import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.android.liftmaster.myq.BuildEnvironment;
import com.veldetro.android.liftmaster.myq.MyqUtils;
import com.veldetro.android.liftmaster.myq.ViewUtils;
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

public class AccountEditFragment extends Fragment implements View.OnClickListener,
                                                             AdapterView.OnItemSelectedListener, UserApi.CountriesCallback, UserApi.TimezonesCallback
{
    /**
     * Account object read once in onCreate, shown by populateFields and changed in place by
     * saveProfile just before it is submitted.
     */
    private AccountInfo profile;
    private NavigationActivity host;
    private EditText email;
    private EditText displayName;
    private TextView languageLabel;
    /**
     * Culture code taken from the profile in onCreate, replaced by the language selection screen's
     * listener, and written back to the profile by saveProfile.
     */
    private String language;
    private EditText firstName;
    private EditText lastName;
    private EditText address1;
    private EditText address2;
    private EditText city;
    private EditText state;
    private EditText zip;
    private EditText mobilePhone;
    private RelativeLayout languageLayout;
    /**
     * Inline language selector overlay; while it is visible, the Cancel and Save buttons act on it
     * instead of on the form.
     */
    private View languageSelector;
    private RadioGroup languageGroup;
    private Button cancelButton;
    private Button saveButton;
    /**
     * Used only by saveProfile to submit the edited profile.
     */
    private DeviceController profileApi;
    /**
     * Stays null until onTimezones runs; while it is null, saveProfile leaves the profile's
     * timezone unchanged.
     */
    private ArrayList<DeviceOption> timezones;
    private Map<String, String> timezoneOptions;
    private MapSpinnerAdapter timezoneAdapter;
    private MapSpinnerAdapter countryAdapter;
    private Map<String, String> countryOptions;
    private MessageHelper loadingIndicator;
    private CheckBox optInCheckBox;
    /**
     * Stays null until onCountries runs; while it is null, saveProfile leaves the country
     * unchanged.
     */
    private List<String> countryNames;
    private Spinner countrySpinner;
    private Spinner timezoneSpinner;
    // Country codes whose addresses have no state field
    private ArrayList<String> countriesWithoutState = new ArrayList<String>(Arrays.asList("BEL", "BRB", "FRA", "DEU", "ITA", "NLD", "GBR", "001", "002",
                                                                                          "003", "ESP", "SAU", "BGR", "TWN", "CZE", "DNK", "GRC", "FIN",
                                                                                          "ISR", "HUN", "ISL", "JPN", "KOR", "NOR", "POL", "BRA", "CHE",
                                                                                          "ROU", "RUS", "HRV", "SVK", "ALB", "SWE", "THA", "TUR", "PAK",
                                                                                          "IDN", "UKR", "BLR", "SVN", "EST", "LVA", "LTU", "TAJ", "IRN",
                                                                                          "VNM", "ARM", "AZE", "MKD", "ZAF", "GEO", "FRO", "IND", "MLT",
                                                                                          "MYS", "KAZ", "KGZ", "KEN", "TKM", "UZB", "MNG", "CHN", "KHM",
                                                                                          "LAO", "SYR", "LKA", "ETH", "NPL", "AFG", "PHL", "MDV", "NGA",
                                                                                          "BOL", "LUX", "GRL", "CHL", "NZL", "GTM", "RWA", "SEN", "IRQ",
                                                                                          "PRT", "SCG", "IRL", "BRN", "BGD", "DZA", "ECU", "EGY", "HKG",
                                                                                          "AUT", "AUS", "PER", "LBY", "SGP", "BIH", "MAC", "LIE", "CRI",
                                                                                          "MAR", "PAN", "MCO", "TUN", "DOM", "OMN", "JAM", "VEN", "YEM",
                                                                                          "COL", "SRB", "BLZ", "JOR", "TTO", "ARG", "MNE", "LBN", "ZWE",
                                                                                          "KWT", "ARE", "URY", "BHR", "PRY", "QAT", "SLV", "HND", "NIC"));
    /**
     * Cleared after the first onResume, so later resumes of this instance do not refetch the lists
     * or overwrite typed values with the stored profile.
     */
    private boolean firstLoad = true;

    /**
     * Copies stored values into the text fields and the opt-in box; the email comes from the
     * settings helper, not the profile. Country, timezone and language are set elsewhere: in
     * onCountries, onTimezones and onCreateView.
     */
    private void populateFields()
    {
        ViewUtils.setTextIfValid(firstName, profile.getFirstName());
        ViewUtils.setTextIfValid(lastName, profile.getLastName());
        ViewUtils.setTextIfValid(address1, profile.getAddressLine1());
        ViewUtils.setTextIfValid(address2, profile.getAddressLine2());
        ViewUtils.setTextIfValid(city, profile.getCity());
        ViewUtils.setTextIfValid(state, profile.getState());
        ViewUtils.setTextIfValid(zip, profile.getPostalCode());
        ViewUtils.setTextIfValid(mobilePhone, profile.getCompanyName());
        ViewUtils.setTextIfValid(displayName, profile.getMiddleName());
        ViewUtils.setTextIfValid(email, AppServices.getSettingsHelper().getEmail());
        optInCheckBox.setChecked(profile.isMarketingOptIn());
    }

    /**
     * Returns true once the request is sent, not when it succeeds; the real outcome arrives later
     * in the status callback. The zip is checked before the names, so if both the zip and the
     * first name are empty, only the zip message is shown.
     */
    private boolean saveProfile()
    {
        int errorString;

        // The zip must be 1 to 50 characters long, counted before trimming; a 51-character zip
        // gets the same message as an empty one.
        if (zip.getText().toString().length() != 0 && zip.getText().toString().length() <= 50)
        {
            // Only emptiness is checked, on the raw text, so a name of "  " passes and is then
            // saved trimmed to an empty string.
            if (firstName.getText().toString().length() != 0 && lastName.getText().toString().length() != 0)
            {
                profile.setFirstName(ViewUtils.getTrimmedText(firstName));
                profile.setLastName(ViewUtils.getTrimmedText(lastName));
                profile.setCity(ViewUtils.getTrimmedText(city));
                profile.setCompanyName(ViewUtils.getTrimmedText(mobilePhone));
                profile.setPhone(ViewUtils.getTrimmedText(mobilePhone));
                profile.setState(ViewUtils.getTrimmedText(state));
                profile.setAddressLine2(ViewUtils.getTrimmedText(address2));
                profile.setAddressLine1(ViewUtils.getTrimmedText(address1));
                profile.setPostalCode(ViewUtils.getTrimmedText(zip));
                profile.setMiddleName(ViewUtils.getTrimmedText(displayName));
                profile.setUserName(ViewUtils.getTrimmedText(email));
                profile.setCultureCode(language);

                // The country spinner only has entries once the list has loaded. The code is found
                // by looking up the displayed country name in the adapter's map.
                if (countryNames != null)
                {
                    profile.setDistrict(countrySpinner.getSelectedItem().toString());
                    profile.setCountryCode(countryAdapter.findKeyByValue(countrySpinner.getSelectedItem().toString()));
                }

                profile.setMarketingOptIn(optInCheckBox.isChecked());

                // The spinner shows timezone names, so the selected name is matched against the
                // loaded options to get the ID to store. If no name matches, the profile keeps its
                // old timezone ID.
                if (timezones != null)
                {
                    String timeZoneValue = timezoneSpinner.getSelectedItem().toString();

                    for (DeviceOption deviceOption : timezones)
                    {
                        if (deviceOption.getName().equals(timeZoneValue))
                        {
                            String timeZoneId = deviceOption.getValue();
                            AppLog.debug(this, String.format("Saving timezone Id: %s", timeZoneId));
                            profile.setTimeZoneId(timeZoneId);
                            AppLog.debug(this, String.format("new timezone id: %s", timeZoneId));
                            break;
                        }
                    }
                }

                // Shown before the asynchronous call and dismissed in the callback, whichever way
                // it ends.
                loadingIndicator.showTitledMessage(R.string.Save, R.string.SavingUserProfile);

                profileApi.connectDevice(profile, new DeviceController.StatusCallback()
                {
                    @Override
                    public void onStatus(boolean succeeded, boolean pending, String message)
                    {
                        loadingIndicator.dismissAll();

                        // On success, back navigation closes the screen. On failure, the screen
                        // stays open with the edits intact and the returned message is shown.
                        if (succeeded)
                        {
                            TimingAnalytics.trackFlowWithoutDetail(true, TimingAnalytics.Outcome.SUCCESS, TimingAnalytics.ActionType.ACCOUNT_EDIT);
                            host.onBackPressed();
                        }
                        else
                        {
                            TimingAnalytics.trackFlow(true, TimingAnalytics.Outcome.FAILURE, TimingAnalytics.ActionType.ACCOUNT_EDIT, message);
                            loadingIndicator.showMessage(message);
                        }
                    }
                });
                return true;
            }
            else
            {
                //didn't enter a name so force them to do it
                errorString = R.string.EnterName;
                TimingAnalytics.trackFlow(true, TimingAnalytics.Outcome.VALIDATION_ERROR, TimingAnalytics.ActionType.ACCOUNT_EDIT, getString(errorString));
                loadingIndicator.showMessage(getString(errorString));
                return false;
            }
        }
        else
        {
            //didn't enter a zip code so force them to do it
            errorString = R.string.EnterZipcode;
            TimingAnalytics.trackFlow(true, TimingAnalytics.Outcome.VALIDATION_ERROR, TimingAnalytics.ActionType.ACCOUNT_EDIT, getString(errorString));
            loadingIndicator.showMessage(getString(errorString));
            return false;
        }
    }

    /**
     * Dismisses the loading message shown in onResume, through the host activity's helper.
     */
    private void hideLoading()
    {
        host.getHelper().dismissAll();
    }

    /**
     * The listener only updates the in-memory language field; the profile gets the new code only
     * when saveProfile runs.
     */
    private void openLanguageSelector()
    {
        LanguageSelectFragment fragmentNext = new LanguageSelectFragment();
        fragmentNext.setLanguageCode(language);
        fragmentNext.setListener(new LanguageSelectFragment.LanguageListener()
        {
            @Override
            public void onLanguageChanged(String newLanguageCode)
            {
                language = newLanguageCode;
            }
        });
        host.showFragmentWithAnimation(fragmentNext, "language_selection");
    }

    /**
     * Timezones are not requested after a failure, so both spinners stay empty, the loading
     * message is dismissed, and saves then leave the country and timezone unchanged.
     */
    @Override
    public void onCountriesFailed()
    {
        AppLog.debug(this, "in getCountriesFailed");
        hideLoading();
    }

    /**
     * Sorts the country names alphabetically and selects the position of the user's country name
     * in that list. For example, names {"Canada","Austria"} sort to ["Austria","Canada"], and a
     * profile code that maps to "Canada" selects index 1. An unknown or null code leaves index 0
     * selected, and with duplicate names the last match wins because the loop does not break.
     */
    @Override
    public void onCountries(Map<String, String> countries)
    {
        AppLog.debug(this, "in getCountriesSucceeded");

        countryNames = new ArrayList<String>(countries.values());
        countryAdapter.setEntries(countries);
        String userCountryValue = countries.get(profile.getCountryCode());

        Collections.sort(countryNames);

        int i = 0;
        int userCountryIndex = 0;

        for (String name : countryNames)
        {
            if (name.equals(userCountryValue))
            {
                userCountryIndex = i;
            }

            i++;
        }
        countrySpinner.setSelection(userCountryIndex);
        countryAdapter.notifyDataSetChanged();

        // The decision uses the stored profile code, not the spinner selection: the state field is
        // cleared and locked for stateless countries, and otherwise re-enabled and refilled from
        // the profile.
        if (countriesWithoutState.contains(profile.getCountryCode()))
        {
            state.setEnabled(false);
            state.setText("");
        }
        else
        {
            state.setEnabled(true);
            ViewUtils.setTextIfValid(state, profile.getState());
        }

        // Need to wait for countries to be loaded before getting the timezones
        AppServices.getApiClient().getTimezones(this);
    }

    /**
     * Keeps the current timezone options for the lookup in saveProfile. Before comparing, the
     * profile's ID is stripped of its DST suffix; the first option whose value matches has its
     * name looked up in the adapter to find the spinner position. The loading message started in
     * onResume is dismissed here.
     */
    @Override
    public void onTimezones(Map<String, String> timezonesMap, ArrayList<DeviceOption> allTimezones, ArrayList<DeviceOption> currentTimezones)
    {
        AppLog.debug(this, "in getTimezonesSucceeded");

        timezones = currentTimezones;
        timezoneAdapter.setEntries(timezonesMap);
        timezoneAdapter.notifyDataSetChanged();

        if (timezones != null)
        {
            String profileTimezone = MapSpinnerAdapter.stripDstSuffix(profile.getTimeZoneId());

            for (DeviceOption timezone : timezones)
            {
                // Match just against the base timezone string, without the DST suffix
                if (timezone.getValue().equals(profileTimezone))
                {
                    Integer index = timezoneAdapter.indexOfValue(timezone.getName());
                    timezoneSpinner.setSelection(index);
                    break;
                }
            }
        }

        hideLoading();
    }

    /**
     * The timezone spinner stays empty and timezones stays null, so saves leave the profile's
     * timezone unchanged.
     */
    @Override
    public void onTimezonesFailed()
    {
        AppLog.debug(this, "in getTimezonesFailed");
        hideLoading();
    }

    /**
     * Both buttons do two jobs. While the inline selector is visible, Cancel just hides it, and
     * Save hides it and updates the language label. Otherwise, Cancel leaves the screen and Save
     * runs saveProfile.
     */
    @Override
    public void onClick(View v)
    {
        if (v == cancelButton)
        {
            if (languageSelector.getVisibility() == View.VISIBLE)
            {
                languageSelector.setVisibility(View.INVISIBLE);
            }
            else
            {
                //need to close soft keyboard before we navigate away.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(cancelButton.getWindowToken(), 0);
                getActivity().onBackPressed();
            }
        }
        else if (v == saveButton)
        {
            if (languageSelector.getVisibility() == View.VISIBLE)
            {
                languageSelector.setVisibility(View.INVISIBLE);

                // Only the label text changes here; the language field that saveProfile writes is
                // set only by the language selection screen. If no radio button is checked, the id
                // matches no branch and the label stays as it is.
                int id = languageGroup.getCheckedRadioButtonId();

                if (id == R.id.radio_language_en)
                {
                    languageLabel.setText(R.string.en);
                }
                else if (id == R.id.radio_language_fr)
                {
                    languageLabel.setText(R.string.fr);
                }
                else if (id == R.id.radio_language_es)
                {
                    languageLabel.setText(R.string.es);
                }
                else if (id == R.id.radio_language_nl)
                {
                    languageLabel.setText(R.string.nl);
                }
                else if (id == R.id.radio_language_de)
                {
                    languageLabel.setText(R.string.de);
                }
            }
            else
            {
                saveProfile();
            }
        }
    }

    /**
     * Casts the activity to NavigationActivity, so any other host activity throws here. The
     * adapters start on empty maps that the country and timezone callbacks fill later.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        profile = AppServices.getAccountManager().getAccountInfo();
        host = (NavigationActivity)getActivity();
        loadingIndicator = host.getHelper();
        profileApi = new DeviceController();
        countryOptions = new HashMap<String, String>();
        timezoneOptions = new HashMap<String, String>();
        timezoneAdapter = new MapSpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item, timezoneOptions, true);
        countryAdapter = new MapSpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item, countryOptions, false);
        language = profile.getCultureCode();
    }

    /**
     * Binds the form views and wires the buttons, spinners and language row. The text fields are
     * filled later in onResume, not here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_account_edit, container, false);

        getActivity().setTitle(R.string.EditInfo);

        firstName = (EditText)v.findViewById(R.id.account_first_name);
        lastName = (EditText)v.findViewById(R.id.account_last_name);
        address1 = (EditText)v.findViewById(R.id.account_address1);
        address2 = (EditText)v.findViewById(R.id.account_address2);
        city = (EditText)v.findViewById(R.id.account_city);
        state = (EditText)v.findViewById(R.id.account_state);
        zip = (EditText)v.findViewById(R.id.account_zip);
        email = (EditText)v.findViewById(R.id.account_email);
        displayName = (EditText)v.findViewById(R.id.account_name);
        mobilePhone = (EditText)v.findViewById(R.id.account_mobile_phone);

        languageLayout = (RelativeLayout)v.findViewById(R.id.layout_acctedit_language);
        // Tapping the language row opens the separate language selection screen.
        InstrumentationCallbacks.setOnClickListenerCalled(languageLayout, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openLanguageSelector();
            }
        });

        // Some builds hide the language row, which leaves no way to change the language from this
        // screen.
        if (BuildEnvironment.DeviceInfo.hidesLanguageOption())
        {
            languageLayout.setVisibility(View.GONE);
        }

        languageSelector = v.findViewById(R.id.include_acctedit_language_selector);
        languageGroup = (RadioGroup)languageSelector.findViewById(R.id.radiogrp_language);

        languageLabel = (TextView)v.findViewById(R.id.account_language);

        cancelButton = ViewUtils.setupButton(v, R.id.button_left, R.string.Cancel, this);
        saveButton = ViewUtils.setupButton(v, R.id.single_button, R.string.Save, this);

        optInCheckBox = (CheckBox)v.findViewById(R.id.fragment_edit_account_email_checkbox);

        // Starts hidden, so Cancel and Save first act on the form.
        languageSelector.setVisibility(View.INVISIBLE);

        optInCheckBox.setText(this.getString(R.string.craftsman_OptInText));

        countrySpinner = (Spinner)v.findViewById(R.id.fragment_account_edit_spinner_country);
        // Lets the state field follow the user's changes to the country selection.
        countrySpinner.setOnItemSelectedListener(this);
        countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countrySpinner.setAdapter(countryAdapter);

        timezoneSpinner = (Spinner)v.findViewById(R.id.fragment_account_edit_spinner_timezone);
        timezoneAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        timezoneSpinner.setAdapter(timezoneAdapter);
        // The timezone spinner shares the listener, but onItemSelected ignores any spinner other
        // than the country one.
        timezoneSpinner.setOnItemSelectedListener(this);

        // Needed so onPrepareOptionsMenu and onOptionsItemSelected are called for this fragment.
        setHasOptionsMenu(true);

        // Shows the name of the current culture code; it reflects the language field at the time
        // the view is built.
        languageLabel.setText(MyqUtils.getLanguageResId(language));

        AnalyticsTracker.getInstance().trackEvent("account_view_edit_info", null);
        return v;
    }

    /**
     * Looks up the code for the chosen country name. Stateless countries clear and lock the state
     * field. Other countries only re-enable it without refilling it, so a state cleared by an
     * earlier choice stays empty.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long l)
    {

        if(parent.getId() == R.id.fragment_account_edit_spinner_country)
        {
            String data = (String)parent.getItemAtPosition(position);
            String key = countryAdapter.findKeyByValue(data);

            if(countriesWithoutState.contains(key))
            {
                state.setEnabled(false);
                state.setText("");
            }
            else
            {
                state.setEnabled(true);
            }
        }

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {

    }

    /**
     * The save menu item runs saveProfile directly, even while the inline language selector is
     * open.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.save:
                saveProfile();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Clears the menu on every prepare and inflates only the save menu, which drops any items
     * added by the activity or other fragments.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);

        menu.clear();
        host.getMenuInflater().inflate(R.menu.menu_save, menu);
    }

    /**
     * On first load the text fields are filled at once, while the country and timezone selections
     * wait for their callbacks, which also dismiss the loading message.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        if (firstLoad)
        {
            loadingIndicator.showTitledMessage(0, R.string.loading);
            AppServices.getApiClient().getCountries(this);
            populateFields();
            firstLoad = false;
        }
    }
}
