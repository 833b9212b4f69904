/*
 * Collects the fields for a new account, checks them and sends a create-user request, whose result
 * decides between returning to the previous screen and showing the email verification step. The
 * country and time zone adapters are created in onCreate and survive view rebuilds. onCreateView
 * rebinds the fields, and applyHints starts the list downloads only while the time zone adapter is
 * still empty. The submit menu item drives submitSignUp, which validates through validateFields,
 * builds the payload with buildUserJson and hands the response to signUpCallback. The saved menu
 * lets that callback re-enable the button after a failure.
 */
package com.veldetro.myq.features.account;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.veldetro.account.UserApi;
import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.android.liftmaster.myq.BuildEnvironment;
import com.veldetro.android.liftmaster.myq.MyqUtils;
import com.veldetro.myq.adapter.MapSpinnerAdapter;
import com.veldetro.myq.alerts.AccountInfo;
import com.veldetro.myq.alerts.DeviceOption;
import com.veldetro.myq.alerts.LinkSpan;
import com.veldetro.myq.features.help.HelpLinks;
import com.veldetro.myq.features.login.LoginActivity;
import com.veldetro.myq.format.DialogHelper;
import com.veldetro.myq.format.PasswordGuide;
import com.veldetro.myq.logging.AppLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the item-selected listener for both spinners.
 */
public class SignUpFragment extends Fragment implements AdapterView.OnItemSelectedListener {

    /**
     * Fields whose empty text blocks sign-up with the generic error, rebuilt on every
     * onCreateView. Email is not in it: an empty email instead fails the address pattern check.
     */
    private Set<EditText> requiredFields;
    private LoginActivity activity;

    private EditText firstNameField;
    private EditText lastNameField;
    private EditText passwordField;
    private EditText confirmPasswordField;
    private EditText emailField;
    private EditText zipField;

    /**
     * Sorted copy of the country names, used only to find the default selection.
     */
    private ArrayList<String> countryNames;
    private MapSpinnerAdapter countryAdapter;
    private Spinner countrySpinner;
    private MapSpinnerAdapter timeZoneAdapter;
    private Spinner timeZoneSpinner;
    /**
     * Full time zone list from the last successful load. buildUserJson maps the selected name back
     * to an id through it, and keeps the default id while it is null.
     */
    private ArrayList<DeviceOption> timeZones;

    /**
     * Read from the fragment arguments in onCreateView and put into the request payload.
     */
    private String invitationId;
    private String from;
    /**
     * Backing maps handed to the adapters in onCreate; the loads replace the items through
     * setItems.
     */
    private Map<String,String> countryMap;
    private Map<String,String> timeZoneMap;

    /**
     * Saved in onPrepareOptionsMenu so signUpCallback can re-enable the submit item after a failed
     * request.
     */
    private Menu menu;

    private ScrollView scrollView;
    private TextView languageText;
    /**
     * Language code for the new account; it starts as the default and is changed by the language
     * selection screen.
     */
    private String language;
    /**
     * Email passed in the arguments; when it matches the sign-up email, success simply goes back.
     */
    private String email;

    private TextView termsText;

    /**
     * Passed to showProgress in submitSignUp as the progress dialog's cancel action, so cancelling
     * leaves the screen.
     */
    private Runnable navigateBackAction = new Runnable() {
        @Override
        public void run() {
            activity.onBackPressed();
        }
    };

    // Handles response after user tries creating email account
    private UserApi.StringResultCallback signUpCallback = new UserApi.StringResultCallback() {
        @Override
        public void onResult(boolean success, String result, String error) {
            // Any exception from these UI calls is printed and swallowed, so it does not escape
            // the API callback.
            try {
                activity.getHelper().hideProgress();

                if (success) {
                    String newEmail = emailField.getText().toString().trim();

                    // User created. If the sign-up email matches the email passed in, go back
                    if (!TextUtils.isEmpty(email) && email.equalsIgnoreCase(newEmail)) {
                        activity.onBackPressed();

                    } else {
                        activity.showVerifyEmail();
                    }

                } else {
                    activity.getHelper().showError(error);

                    // if error, re-enable sign-up button
                    if (menu != null) {
                        // Undoes the disable done in onOptionsItemSelected so the user can try
                        // again.
                        menu.findItem(R.id.submit).setEnabled(true);
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Set all placeholder texts for fields to include asterisks and load the country and time zone lists
     */
    private void applyHints () {
        // The time zone adapter is created in onCreate and outlives the view, so it is only empty
        // until the first load. Hints are set on every view rebuild; both list requests run once.
        firstNameField.setHint(getText(R.string.FirstName) + "*");
        lastNameField.setHint(getText(R.string.LastName) + "*");
        passwordField.setHint(getText(R.string.CreatePassword) + "*");
        confirmPasswordField.setHint(getText(R.string.VerifyPassword) + "*");
        emailField.setHint(getText(R.string.Username) + "*");
        zipField.setHint(getText(R.string.Zip) + "*");

        // An empty time zone adapter means nothing has loaded yet, so both lists are requested.
        // Otherwise the view was rebuilt over data already present, and only the progress bars
        // need hiding.
        if (timeZoneAdapter.isEmpty()) {
            loadCountries();

            loadTimeZones();

        } else {
            View root = firstNameField.getRootView();
            root.findViewById(R.id.timezone_progressbar).setVisibility(View.GONE);
            // The country bar is hidden only if countries have loaded, since the country request
            // can fail on its own and leave its list empty.
            if (!countryAdapter.isEmpty()) {
                root.findViewById(R.id.country_progressbar).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Validate the inputs and attempt to create the user
     */
    private boolean submitSignUp() {
        // Create JSON from the fields
        JSONObject requestData;
        try {
            // Validate user inputs
            if (validateFields()) {
                // validateFields returns true when something is missing, not when the fields are
                // valid, and has already shown the matching error.
                return false;
            }

            // Runs once the required fields pass, in this order, stopping at the first failure:
            // email pattern on the trimmed text, exact match of password and confirmation,
            // strength rule, then maximum length.
            if (!android.util.Patterns.EMAIL_ADDRESS.matcher(emailField.getText().toString().trim()).matches()) {
                DialogHelper.getInstance().showError(getActivity(), getString(R.string.AccountEmailInvalid));
                return false;
            }

            if (!confirmPasswordField.getText().toString().equals(passwordField.getText().toString())) {
                DialogHelper.getInstance().showError(getActivity(), getString(R.string.AccountPasswordMismatch));
                return false;

            }

            if (!AppServices.isValidPassword(passwordField.getText().toString())) {
                DialogHelper.getInstance().showError( getActivity(), getResources().getString(R.string.PasswordStrength_Message), getResources().getString(R.string.PasswordStrength_Title) );
                return false;
            }

            if ( !AppServices.isWithinMaxLength(passwordField.getText().toString()) ) {
                DialogHelper.getInstance().showError( getActivity(), R.string.PasswordTooLongError);
                return false;
            }

            requestData = buildUserJson();

            // Then send the request to create the user
            activity.getHelper().showProgress( 0, R.string.loading, navigateBackAction );
            // The request goes out after the progress dialog is up. Returning true keeps the
            // submit item disabled until signUpCallback re-enables it on failure.
            AppServices.getApiClient().createUser(requestData, signUpCallback);

            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            DialogHelper.getInstance().showError(getActivity(), getString(R.string.InputError));

            return false;
        }
    }

    /**
     * Builds the payload from trimmed field values and the spinner selections. Terms accepted,
     * unlocked and active are fixed values, and the invitation id is null when no arguments were
     * given.
     */
    private JSONObject buildUserJson () throws JSONException {
        AccountInfo accountInfo = new AccountInfo();

        accountInfo.setFirstName(firstNameField.getText().toString().trim());
        accountInfo.setLastName(lastNameField.getText().toString().trim());
        accountInfo.setEmail(emailField.getText().toString().trim());

        String password = passwordField.getText().toString().trim();

        accountInfo.setZip(zipField.getText().toString().trim());
        // Get the country id that corresponds to the selected country name
        accountInfo.setCountryId(countryAdapter.getKey(countrySpinner.getSelectedItem().toString()));
        accountInfo.setLanguage(language);
        accountInfo.setTermsAccepted(true);
        accountInfo.setLocked(false);
        accountInfo.setActive(true);
        // Default time zone, replaced below by the selected one if found
        accountInfo.setTimeZoneId(MyqUtils.getDefaultTimeZoneId());

        // Get selected timezone id
        if (timeZones != null) {
            // Linear search by display name: the first option whose name equals the selected text
            // wins, and when none matches the default id set above remains.
            String selectedTimeZone = timeZoneSpinner.getSelectedItem().toString();
            for (DeviceOption option : timeZones) {
                if (option.getName().equals(selectedTimeZone)) {
                    String timeZoneId = option.getId();
                    accountInfo.setTimeZoneId(timeZoneId);
                    AppLog.debug(this, String.format("new timezone id: %s", timeZoneId));
                    break;
                }
            }
        }
        accountInfo.setInvitationId(invitationId);
        // The password goes to toJson separately rather than being set on the AccountInfo.
        JSONObject userJson = accountInfo.toJson(password);

        AppLog.debug(this, "user json created");

        return userJson;

    }

    /**
     * Validate all of the fields in this fragment.
     * @return  true if any required field is missing
     */
    private boolean validateFields() {
        // Check the first and last name fields
        if (firstNameField.getText().toString().isEmpty() || lastNameField.getText().toString().isEmpty()) {
            // Names are checked first with their own message, so a form missing both a name and a
            // password shows EnterName.
            DialogHelper.getInstance().showError(getActivity(),getString(R.string.EnterName));
            return true;
        }
        
        // Then check other required fields
        for (EditText field : requiredFields) {
            // The generic "complete fields" error is shown for this case.
            if (field.getText().toString().equals("")) {
                // requiredFields is a HashSet with no fixed order, which does not matter since
                // every field gives the same message.
                DialogHelper.getInstance().showError(getActivity(), getString(R.string.CompleteFieldsError));
                return true;
            }
        }

        // Check if country has been selected
        if (countrySpinner.getSelectedItem() == null || countrySpinner.getSelectedItem().toString().equals("")) {
            // A null selection covers a spinner whose list is still empty, such as while loading
            // or after a failed request.
            DialogHelper.getInstance().showError( getActivity(), getString(R.string.SelectCountryLabel) );
            return true;
        }

        // Check if time zone has been selected
        if (timeZoneSpinner.getSelectedItem() == null || timeZoneSpinner.getSelectedItem().toString().equals("")) {
            DialogHelper.getInstance().showError(getActivity(),getString(R.string.SelectTimeZoneLabel));
            return true;
        }

        return false;
    }

    private void hideProgress() {
        activity.getHelper().hideProgress();
    }

    /**
     * Retrieve a list of the supported countries
     */
    private void loadCountries() {
        // On failure only the progress dialog is hidden; the country progress bar stays visible
        // and the list stays empty.
        AppServices.getApiClient().getCountries( new UserApi.CountriesCallback() {

            @Override
            public void onCountriesFailed() {
                hideProgress();
            }

            @Override
            public void onCountries(Map<String,String> countries) {

                // The names are copied and sorted apart from the adapter's items, and the index of
                // the United States name in that sorted list becomes the spinner selection. When
                // the name is absent, indexOf gives -1 and the selection is left unchanged.
                countryNames = new ArrayList<String>( countries.values() );
                countryAdapter.setItems( countries );

                // sort the names in the list
                Collections.sort(countryNames);
                // find the US and make it the default selection on the spinner
                int selection = countryNames.indexOf(getString(R.string.UnitedStates));
                if (selection >= 0) {
                    countrySpinner.setSelection( selection );
                }

                // update the spinner adapter with the retrieved data
                countryAdapter.notifyDataSetChanged();

                // hide spinner
                if (getView() != null)
                    getView().findViewById(R.id.country_progressbar).setVisibility(View.GONE);

            }
        });
    }

    /**
     * Retrieve a list of the supported Time Zones
     */
    private void loadTimeZones () {
        AppServices.getApiClient().getTimezones( new UserApi.TimezonesCallback() {

            @Override
            public void onTimezones(Map<String,String> timeZoneNames, ArrayList<DeviceOption> selectedOptions, ArrayList<DeviceOption> allTimezones){

                // Items are replaced before notifyDataSetChanged so the spinner redraws with the
                // new names. The selection index comes from MyqUtils.getSelectedIndex on the
                // server's selected options.
                timeZoneAdapter.setItems( timeZoneNames );

                // update the spinner adapter with the retrieved data
                timeZoneAdapter.notifyDataSetChanged();

                // select the default time zone
                timeZoneSpinner.setSelection(MyqUtils.getSelectedIndex(selectedOptions) );

                // Kept for buildUserJson, which searches it by display name to get the time zone
                // id.
                timeZones = allTimezones;

                // hide spinner
                if (getView() != null)
                    getView().findViewById(R.id.timezone_progressbar).setVisibility(View.GONE);

                // On success, only the time zone load hides the progress dialog; the country
                // success path leaves it to this one.
                hideProgress();

            }
            @Override
            public void onTimezonesFailed() {

                // A time zone failure is shown as a network error. Any open alert is dismissed
                // first so only this one shows, and its OK button leaves the screen.
                activity.getHelper().hideProgress();
                activity.getHelper().dismissAlert();

                activity.getHelper().showAlert( R.string.Blank, R.string.NoNetworkError, R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        activity.onBackPressed();

                    }
                });

            }

        });
    }

    /**
     * Opens the language screen seeded with the current code. The listener only updates the
     * language field; the label is refreshed in onHiddenChanged when this fragment is shown again.
     */
    private void showLanguageSelection () {

        LanguageSelectFragment f = new LanguageSelectFragment() ;
        f.setLanguageCode(language);
        f.setListener( new LanguageSelectFragment.LanguageListener() {
            @Override
            public void onLanguageChanged( String newLanguage ) {
                language = newLanguage;
            }
        } );

        activity.navigateTo( f, "language_selection" );

    }

    @Override
    public void onCreate( @Nullable Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        // The host must be a LoginActivity, or the cast fails. The action bar shown here is hidden
        // again in onDestroyView.
        activity = (LoginActivity)getActivity();

        activity.getSupportActionBar().show();
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Empty maps back both adapters until the loads fill them. Creating them here makes the
        // adapters and their loaded items live as long as the fragment rather than its view.
        countryMap = new HashMap<>();
        timeZoneMap = new HashMap<>();

        // Setup drop-down menu for time zone
        timeZoneAdapter = new MapSpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item, timeZoneMap, true);

        // Setup drop-down menu for country
        countryAdapter = new MapSpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item, countryMap , false);

        language  = MyqUtils.getDefaultLanguage();
    }

    @Override
    public View onCreateView ( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {

        View accountCreateView = inflater.inflate(R.layout.account_signup, container, false);
        activity.setTitle( activity.getString(R.string.SignUp) );

        // Arguments are optional; without them invitationId and email stay null, and the sign-up
        // callback then always calls showVerifyEmail.
        if (getArguments() != null) {
            invitationId = getArguments().getString("invitationId");
            from = getArguments().getString("from");
            email = getArguments().getString("email");
        }

        firstNameField = (EditText)accountCreateView.findViewById(R.id.fragment_account_create_firstname_edittext);
        lastNameField = (EditText)accountCreateView.findViewById(R.id.fragment_account_create_lastname_edittext);
        passwordField = (EditText)accountCreateView.findViewById(R.id.fragment_account_create_password_edittext);
        confirmPasswordField = (EditText)accountCreateView.findViewById(R.id.fragment_account_create_confirm_password_edittext);
        emailField = (EditText)accountCreateView.findViewById(R.id.fragment_account_create_email_edittext );
        zipField = (EditText)accountCreateView.findViewById(R.id.fragment_account_create_zip_edittext);
        termsText = (TextView) accountCreateView.findViewById(R.id.tvLicenseAgreementTermsOfUse);
        // Rebuilt with each view so it holds the current EditText instances.
        requiredFields = new HashSet<EditText>();

        requiredFields.add(passwordField);
        requiredFields.add(confirmPasswordField);
        requiredFields.add(zipField);
        scrollView = (ScrollView)accountCreateView.findViewById(R.id.scrollview_account_create);

        LinearLayout passwordGuide =(LinearLayout)accountCreateView.findViewById(R.id.fragment_account_create_passwordguide);

        // PasswordGuide is attached to the password field, the guide layout and the scroll view;
        // the instance is not kept.
        new PasswordGuide(getContext(), passwordGuide,scrollView, passwordField);

        passwordField.setTransformationMethod(new PasswordTransformationMethod());
        confirmPasswordField.setTransformationMethod(new PasswordTransformationMethod());

        String termsWithLinks = getString( R.string.LicenseAgreementAndroid );

        accountCreateView.findViewById( R.id.tvTermsPretext ).setVisibility( View.VISIBLE );
        termsText.setVisibility( View.VISIBLE );
        termsText.setText( termsWithLinks );

        // The link in the terms text opens the license and terms pages through HelpLinks.
        LinkSpan.applyLink(termsText, termsWithLinks, R.color.brand_accent, new LinkSpan.ClickCallback() {
            @Override
            public void onLinkClick() {
                HelpLinks.openLicenseAndTerms(activity);
            }
        });

        // The language row can be hidden by build configuration; languageText is still set up
        // below.
        if ( BuildEnvironment.DeviceInfo.isLanguageSelectionHidden() ) {
            accountCreateView.findViewById( R.id.account_language_container ).setVisibility( View.GONE );
        }

        languageText = (TextView)accountCreateView.findViewById( R.id.account_language );
        languageText.setText( MyqUtils.getLanguageName(language) );

        InstrumentationCallbacks.setOnClickListenerCalled(languageText, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLanguageSelection();
            }
        } );

        // Set up the country spinner
        countrySpinner = (Spinner) accountCreateView.findViewById( R.id.fragment_account_create_spinner_country );
        countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countrySpinner.setAdapter(countryAdapter);
        // Both spinners share this fragment as listener, so onItemSelected recolors whichever one
        // changed.
        countrySpinner.setOnItemSelectedListener(this);

        timeZoneSpinner = (Spinner) accountCreateView.findViewById( R.id.fragment_account_create_spinner_time_zone );

        timeZoneAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        timeZoneSpinner.setAdapter(timeZoneAdapter);

        timeZoneSpinner.setOnItemSelectedListener( this );

        // Runs after both spinners have their adapters, since it may start the loads and reach
        // their progress bars.
        applyHints();

        setHasOptionsMenu(true);

        return accountCreateView;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Child 0 is the view showing the current selection; it is recolored to the normal text
        // color once any item is chosen.
        TextView childTextView = (TextView) parent.getChildAt(0);
        childTextView.setTextColor( ContextCompat.getColor( getContext(), R.color.text_fg_color ) );
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) { }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()) {
            case R.id.submit:
                // Disabled before submitting to block repeated taps; it stays disabled only when a
                // request was actually sent.
                item.setEnabled(false);
                if (!submitSignUp()) {
                    // re-enable the button if the request was not sent
                    item.setEnabled(true);
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPrepareOptionsMenu ( Menu menu ) {

        super.onPrepareOptionsMenu(menu);
        // Cleared before inflating so repeated calls do not add a second submit item.
        menu.clear();

        activity.getMenuInflater().inflate(R.menu.menu_submit, menu);

        // save reference to this menu in order to be able to disable it
        // after it is pressed (avoids multiple submissions)
        this.menu = menu;

    }

    @Override
    public void onDestroy () {
        super.onDestroy();

        // Pending list or sign-up requests on the shared API client are cancelled when the
        // fragment goes away.
        AppServices.getApiClient().cancelRequests();
    }

    @Override
    public void onResume ()
    {
        super.onResume();
    }

    @Override
    public void onDestroyView () {
        super.onDestroyView();

        // Pairs with the show in onCreate.
        activity.getSupportActionBar().hide();
    }

    @Override
    public void onHiddenChanged( boolean hidden ) {

        super.onHiddenChanged(hidden);

        // On becoming visible again, for example after the language screen, the title and the
        // language label are restored from the current language.
        if ( !hidden ) {
            activity.setTitle(activity.getString(R.string.SignUp));
            languageText.setText( MyqUtils.getLanguageName(language) );
        }

    }
}
