/*
 * Runs the sign-up form: it loads countries and then time zones from the API client behind a
 * progress indicator, and on submit it validates the fields, builds a JSON request and calls
 * createUser. The toolbar submit item and the bottom button both go through submitAccount.
 * accountCallback then goes back, shows email verification, or shows the error and re-enables the
 * item. The first inflated view is kept in rootView and reused on later onCreateView calls, so the
 * typed values and loaded spinner data survive. A separate language picker writes languageCode
 * back through a listener.
 */
package com.veldetro.myq.features.account;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.android.liftmaster.myq.MyqUtils;
import com.veldetro.android.liftmaster.myq.DeviceInfo;
import com.veldetro.account.UserApi;
import com.veldetro.myq.adapter.MapSpinnerAdapter;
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

public class AccountCreateFragment extends Fragment implements AdapterView.OnItemSelectedListener
{
   private TextView languageView;
   /**
    * Culture code sent with the request; it starts as the device language in onCreate and is
    * replaced by the language picker's listener.
    */
   private String languageCode;
   /**
    * First inflated view tree; later onCreateView calls reuse it instead of the fresh inflation.
    */
   private View rootView;
   /**
    * Backing maps handed to the two adapters in onCreate; the adapters are filled through
    * setEntries once each load succeeds.
    */
   private Map<String, String> countryMap;
   private Map<String, String> timeZoneMap;
   private MapSpinnerAdapter countryAdapter;
   private MapSpinnerAdapter timeZoneAdapter;
   private EditText firstName;
   private EditText lastName;
   private EditText password;
   private EditText zipCode;
   private EditText email;
   private EditText confirmPassword;
   private Spinner countrySpinner;
   private Spinner timeZoneSpinner;
   private TextView termsTextView;
   private CheckBox agreeCheckBox;
   private CheckBox optInCheckBox;
   private CheckBox accountLinkingCheckBox;
   private CheckBox acceptInvitationCheckBox;
   /**
    * Time zone options from the last successful load; while null, no TimeZoneId is sent.
    */
   private ArrayList<DeviceOption> timeZones;
   private ArrayList<String> countryNames;
   /**
    * Password, confirmation and zip fields that hasMissingFields checks for emptiness; the two
    * names are checked separately.
    */
   private Set<EditText> requiredFields;
   private LoginActivity loginActivity;
   private ScrollView scrollView;
   private String invitationId;
   private String fromSource;
   /**
    * Email from the arguments; a successful sign-up with the same address, ignoring case, goes
    * back instead of to email verification.
    */
   private String prefilledEmail;
   /**
    * Menu from the last onPrepareOptionsMenu, kept so a failed create call can re-enable the
    * submit item.
    */
   private Menu menu;

   private View.OnClickListener submitListener = new View.OnClickListener()
   {
      @Override
      public void onClick( View view )
      {
         // The return value is ignored here; only the toolbar path uses it to re-enable its item.
         submitAccount();
      }
   };

   /**
    * Passed to each progress indicator this fragment shows; it leaves the screen through the
    * activity's back handling.
    */
   private Runnable navigateBackRunnable = new Runnable()
   {
      @Override
      public void run()
      {
         loginActivity.onBackPressed();
      }
   };

   private void startLoading()
   {
      // The time zone adapter stays empty until the second load succeeds, so a recreated view with
      // loaded data skips both the hints and a new load, while one after a failed load tries
      // again.
      if( timeZoneAdapter.isEmpty() )
      {
         // The trailing asterisk marks each hint as a required field.
         firstName.setHint( getText( R.string.FirstName ) + "*" );
         lastName.setHint( getText( R.string.LastName ) + "*" );
         password.setHint( getText( R.string.CreatePassword ) + "*" );
         confirmPassword
            .setHint( getText( R.string.VerifyPassword ) + "*" );
         email.setHint( getText( R.string.Username ) + "*" );
         zipCode.setHint( getText( R.string.Zip ) + "*" );

         loginActivity.getHelper().showProgress( 0,
            R.string.loading, navigateBackRunnable );
         // Starts the chain countries then time zones; whichever step ends the chain hides the
         // progress.
         loadCountries();
      }
   }

   private UserApi.StringResultCallback accountCallback = new UserApi.StringResultCallback()
   {
      @Override
      public void onResult( final boolean result, @Nullable String response,
                            @Nullable String errorMessage )
      {
         try
         {
            // The progress shown before createUser is hidden first in both outcomes.
            loginActivity.getHelper().hideProgress();
            if( result )
            {
               String newEmail = email.getText().toString();
               if( !TextUtils.isEmpty( prefilledEmail )
                  && prefilledEmail.equalsIgnoreCase( newEmail ) )
               {
                  loginActivity.onBackPressed();
               }
               else
               {
                  loginActivity.showVerifyEmail();
               }
            }
            else
            {
               loginActivity.getHelper().showError( errorMessage );
               // menu stays null until onPrepareOptionsMenu has run; onOptionsItemSelected
               // disabled the submit item before the call.
               if( menu != null )
               {
                  menu.findItem( R.id.submit ).setEnabled( true );
               }
            }
         }
         catch( Exception e )
         {
            // Any exception while updating the UI here is printed and otherwise dropped.
            e.printStackTrace();
         }
      }
   };

   /**
    * Runs the checks in a fixed order and shows only the first failure: missing fields, email
    * format, password match, password strength, password length, then terms accepted. Returns true
    * only when createUser was called, which onOptionsItemSelected uses to decide whether its item
    * stays disabled.
    */
   private boolean submitAccount()
   {
      boolean invoked = false;
      try
      {
         if( !hasMissingFields() )
         {
            // The email is trimmed before it is matched against the platform address pattern, as
            // it is when it goes into the request.
            if( !Patterns.EMAIL_ADDRESS.matcher(
               email.getText().toString().trim() ).matches() )
            {
               DialogHelper.getInstance()
                  .showError( getActivity(),
                     getString( R.string.AccountEmailInvalid ) );
            }
            else if( !confirmPassword.getText().toString()
               .equals( password.getText().toString() ) )
            {
               DialogHelper.getInstance()
                  .showError( getActivity(),
                     getString( R.string.AccountPasswordMismatch ) );
            }
            else if( !AppServices
               .isValidPassword( password.getText().toString() ) )
            {
               DialogHelper.getInstance().showError( getActivity(),
                  getResources()
                     .getString( R.string.PasswordStrength_Message ),
                  getResources().getString( R.string.PasswordStrength_Title )
               );
            }
            else if( !AppServices
               .isWithinMaxLength( password.getText().toString() ) )
            {
               DialogHelper.getInstance()
                  .showError( getActivity(), R.string.PasswordTooLongError );
            }
            else if( !agreeCheckBox.isChecked() )
            {
               DialogHelper.getInstance()
                  .showError( getActivity(),
                     getString( R.string.TermsOfUseError ) );
            }
            else
            {
               JSONObject jsonObject = buildRequestJson();

               // The progress is shown before the request goes out, and accountCallback hides it.
               loginActivity.getHelper().showProgress( 0,
                  R.string.loading, navigateBackRunnable );
               AppServices.getApiClient().createUser( jsonObject, accountCallback );
               invoked = true;
            }
         }
      }
      catch( JSONException e )
      {
         // A JSON failure while building the request shows InputError and leaves invoked false, so
         // the toolbar item is re-enabled.
         e.printStackTrace();
         DialogHelper.getInstance().showError( getActivity(), getString( R.string.InputError ) );
      }
      return invoked;
   }

   /**
    * Reads every field at call time, so onCreateView must already have bound the views. Each text
    * value is trimmed, and the email fills both UserName and Email.
    */
   private JSONObject buildRequestJson() throws JSONException
   {
      JSONObject userAccount = new JSONObject();
      String firstNameString = firstName.getText().toString()
         .trim();
      String lastNameString = lastName.getText().toString()
         .trim();
      String emailString = email.getText().toString().trim();
      String passwordString = password.getText().toString()
         .trim();
      String postalString = zipCode.getText().toString().trim();

      userAccount.put( "UserName", emailString );
      userAccount.put( "FirstName", firstNameString );
      userAccount.put( "LastName", lastNameString );
      userAccount.put( "Password", passwordString );
      userAccount.put( "Email", emailString );
      userAccount.put( "StreetPostalCode", postalString );
      // The spinner shows country names, so the country code is recovered by a reverse lookup of
      // the selected name in the adapter's map.
      userAccount.put( "CountryCode", countryAdapter
         .findKeyByValue( countrySpinner.getSelectedItem().toString() ) );

      // Linear search by display name; when the list is null or no name matches, TimeZoneId is
      // left out of the request.
      if( timeZones != null )
      {
         String selectedTimeZone = timeZoneSpinner.getSelectedItem().toString();
         for( DeviceOption timeZone : timeZones )
         {
            if( timeZone.getName().equals( selectedTimeZone ) )
            {
               userAccount.put( "TimeZoneId", timeZone.getId() );
               break;
            }
         }
      }

      // Holds the device language unless the language picker changed it.
      userAccount.put( "CultureCode",
         languageCode );

      userAccount.put( "MailingListOptIn", optInCheckBox.isChecked() );

      // The linking choice is sent as 1 or 0 while the opt-in is sent as a boolean; the box is
      // read even when its row was hidden.
      userAccount.put( "RequestAccountLinkInfo",
         accountLinkingCheckBox.isChecked() ? 1 : 0 );

      userAccount.put( "BrandId", 3 );

      // The password is left out of the logged copy
      JSONObject loggedAccount = new JSONObject( userAccount.toString() );
      // The key is removed from the reparsed copy only, so the returned userAccount keeps the
      // password.
      loggedAccount.remove( "Password" );
      AppLog.debug( this, "user json: " + loggedAccount.toString() );
      return userAccount;
   }

   /**
    * Returns true when any field is missing, after showing its dialog: a missing name, country or
    * time zone its own, an empty password, confirmation or zip CompleteFieldsError.
    */
   private boolean hasMissingFields()
   {
      // These locals record which dialog to show, so the single showError at the end serves the
      // name, country and time zone cases.
      DialogHelper helper;
      FragmentActivity activity;
      int resource;

      // Names are checked first so that a missing name gets EnterName rather than the generic
      // message.
      if( firstName.getText().toString().isEmpty()
         || lastName.getText().toString().isEmpty() )
      {
         helper = DialogHelper.getInstance();
         activity = getActivity();
         resource = R.string.EnterName;
      }
      else
      {
         // Set order does not matter, since any empty field shows the same dialog.
         for( EditText editText : requiredFields )
         {
            if( editText.getText().toString().equals( "" ) )
            {
               DialogHelper.getInstance().showError( getActivity(),
                  getString( R.string.CompleteFieldsError ) );
               return true;
            }
         }
         // getSelectedItem is null while the adapter has no entries, for example after a failed
         // country load.
         if( countrySpinner.getSelectedItem() == null
            || countrySpinner.getSelectedItem().toString().equals( "" ) )
         {
            helper = DialogHelper.getInstance();
            activity = getActivity();
            resource = R.string.SelectCountryLabel;
         }
         else if( timeZoneSpinner.getSelectedItem() == null
            || timeZoneSpinner.getSelectedItem().toString().equals( "" ) )
         {
            helper = DialogHelper.getInstance();
            activity = getActivity();
            resource = R.string.SelectTimeZoneLabel;
         }
         else
         {
            // Every check passed, so no dialog is shown.
            return false;
         }
      }
      helper.showError( activity, getString( resource ) );
      return true;
   }

   private void hideLoading()
   {
      loginActivity.getHelper().hideProgress();
   }

   private void loadCountries()
   {
      // On failure only the progress is hidden, which leaves the form with an empty country
      // spinner.
      AppServices.getApiClient()
         .getCountries( new UserApi.CountriesCallback()
         {
            @Override
            public void onCountriesFailed()
            {
               hideLoading();
            }

            @Override
            public void onCountries( Map<String, String> countries )
            {
               // The United States position is looked up in this separately sorted list. Example:
               // names Canada, Mexico and United States give index 2; a missing name gives -1 and
               // the selection is left unchanged.
               countryNames = new ArrayList<>( countries.values() );
               countryAdapter.setEntries( countries );
               Collections.sort( countryNames );
               String us = getString( R.string.UnitedStates );
               int USCountryPosition = countryNames.indexOf( us );
               if( USCountryPosition >= 0 )
               {
                  countrySpinner.setSelection( USCountryPosition );
               }
               countryAdapter.notifyDataSetChanged();

               // Time zones load only after countries succeed, which keeps the two requests in
               // sequence.
               loadTimeZones();
            }
         } );
   }

   private void loadTimeZones()
   {
      AppServices.getApiClient().getTimezones( new UserApi.TimezonesCallback()
      {
         @Override
         public void onTimezones( Map<String, String> timezones,
                                  ArrayList<DeviceOption> allDeviceOptions,
                                  ArrayList<DeviceOption> timezoneOptions )
         {
            timeZoneAdapter.setEntries( timezones );
            timeZoneAdapter.notifyDataSetChanged();

            // The preselected index is chosen from allDeviceOptions, while the list kept for the
            // TimeZoneId lookup is timezoneOptions.
            int timezoneIndex = MyqUtils.findTimeZoneIndex( allDeviceOptions );
            timeZoneSpinner.setSelection( timezoneIndex );

            timeZones = timezoneOptions;
            // Last step of the loading chain when both loads succeed.
            hideLoading();
         }

         @Override
         public void onTimezonesFailed()
         {
            loginActivity.getHelper().hideProgress();
            // Existing dialogs are cleared before the no-network alert, whose OK button leaves the
            // screen.
            loginActivity.getHelper().clearDialogs();
            loginActivity.getHelper().showAlert( R.string.Blank,
               R.string.NoNetworkError, R.string.OK,
               new DialogInterface.OnClickListener()
               {
                  @Override
                  public void onClick( DialogInterface dialog, int which )
                  {
                     loginActivity.onBackPressed();
                  }
               } );
         }
      } );
   }

   /**
    * The listener only stores the new code; onHiddenChanged refreshes the label when this fragment
    * becomes visible again.
    */
   private void showLanguageSelection()
   {
      LanguageSelectFragment fragment = new LanguageSelectFragment();
      fragment.setLanguageCode( languageCode );
      fragment.setListener( new LanguageSelectFragment.LanguageListener()
      {
         @Override
         public void onLanguageChanged( String languageCode )
         {
            AccountCreateFragment.this.languageCode = languageCode;
         }
      } );

      loginActivity.navigateTo( fragment, "language_selection" );
   }

   @Override
   public void onCreate( @Nullable Bundle savedInstanceState )
   {
      super.onCreate( savedInstanceState );
      // The adapters are created here rather than in onCreateView, so they and their entries live
      // as long as the fragment and are reattached to the spinners on each view creation.
      countryMap = new HashMap<>();
      timeZoneMap = new HashMap<>();
      timeZoneAdapter = new MapSpinnerAdapter( getActivity(),
         android.R.layout.simple_spinner_item, timeZoneMap, true );
      countryAdapter = new MapSpinnerAdapter( getActivity(),
         android.R.layout.simple_spinner_item, countryMap, false );

      languageCode = MyqUtils.getDeviceLanguage();
   }

   @Override
   public View onCreateView( LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState )
   {
      // A fresh layout is inflated on every call, but after the first it is discarded in favour of
      // rootView.
      View inflatedView = inflater.inflate( R.layout.fragment_account_create,
         container, false );
      if( rootView == null )
      {
         rootView = inflatedView;
      }
      else
      {
         inflatedView = rootView;
      }

      // The host is cast to LoginActivity, and the progress, navigation and menu inflation calls
      // go through it.
      loginActivity = (LoginActivity) getActivity();
      loginActivity.getSupportActionBar().show();
      loginActivity.setTitle( loginActivity.getString( R.string.SignUp ) );
      loginActivity.getSupportActionBar().setDisplayHomeAsUpEnabled( true );

      // Arguments are optional; without them prefilledEmail stays null, and a successful sign-up
      // leads to email verification.
      if( getArguments() != null )
      {
         invitationId = getArguments().getString( "invitationId" );
         fromSource = getArguments().getString( "from" );
         prefilledEmail = getArguments().getString( "email" );
      }

      firstName = inflatedView
         .findViewById( R.id.fragment_account_create_firstname_edittext );
      lastName = inflatedView
         .findViewById( R.id.fragment_account_create_lastname_edittext );
      password = inflatedView
         .findViewById( R.id.fragment_account_create_password_edittext );
      confirmPassword = inflatedView
         .findViewById(
            R.id.fragment_account_create_confirm_password_edittext );
      email = inflatedView
         .findViewById( R.id.fragment_account_create_email_edittext );
      zipCode = inflatedView
         .findViewById( R.id.fragment_account_create_zip_edittext );
      termsTextView = inflatedView
         .findViewById( R.id.tvLicenseAgreementTermsOfUse );

      // Rebuilt on each view creation so it holds the current field instances.
      requiredFields = new HashSet<>();
      requiredFields.add( password );
      requiredFields.add( confirmPassword );
      requiredFields.add( zipCode );

      scrollView = inflatedView
         .findViewById( R.id.scrollview_account_create );
      LinearLayout passwordLayout = inflatedView
         .findViewById(
            R.id.fragment_account_create_passwordguide );
      // The guide receives the layout, scroll view and password field and is not stored here.
      new PasswordGuide( getContext(), passwordLayout, scrollView, password );

      password.setTransformationMethod( new PasswordTransformationMethod() );
      confirmPassword.setTransformationMethod( new PasswordTransformationMethod() );

      String licenseAgreementText = getString( R.string.LicenseAgreementAndroid );

      inflatedView.findViewById( R.id.layout_acctcreate_optin )
         .setVisibility( View.VISIBLE );
      optInCheckBox = (CheckBox) inflatedView.findViewById( R.id.check_acctcreate_opt_in );
      optInCheckBox.setText( R.string.craftsman_OptInText );

      // The linking row is hidden for Australasian or restricted regions, but the checkbox is
      // still bound below.
      if( MyqUtils.isAustralasianRegion() || DeviceInfo.isRestrictedRegion() )
      {
         inflatedView.findViewById( R.id.layout_acctcreate_linking )
            .setVisibility( View.GONE );
      }
      accountLinkingCheckBox = (CheckBox) inflatedView.findViewById( R.id.fragment_account_create_account_linking_checkbox );

      TextView linkingLabelTextView = (TextView) inflatedView.findViewById( R.id.text_acctcreate_linking_checkbox_label );
      linkingLabelTextView.setMovementMethod( LinkMovementMethod.getInstance() );
      String moreText = getString( R.string.LearnMoreButton );
      // The label is formatted around the learn-more text, and LinkSpan then makes that same
      // substring clickable.
      linkingLabelTextView.setText( getString( R.string.AccountLinkingLearnMoreAndroid, moreText ) );
      LinkSpan.applyLink( linkingLabelTextView, moreText, R.color.brand_accent, new LinkSpan.ClickCallback()
      {
         @Override
         public void onLinkClick()
         {
            HelpLinks.openAccountLinkingInfo( loginActivity );
         }
      } );

      agreeCheckBox = (CheckBox) inflatedView
         .findViewById( R.id.check_acctcreate_agree );

      TextView agreeTextView = (TextView) inflatedView
         .findViewById( R.id.text_acctcreate_agree_label );
      agreeTextView.setMovementMethod( LinkMovementMethod.getInstance() );
      // Same pattern: the license agreement text is embedded in the label and then turned into the
      // link.
      agreeTextView.setText(
         getString( R.string.IAgreeToTheAndroid,
            licenseAgreementText ) );
      LinkSpan.applyLink( agreeTextView, licenseAgreementText, R.color.brand_accent,
         new LinkSpan.ClickCallback()
         {
            @Override
            public void onLinkClick()
            {
               HelpLinks.openLicenseAndTerms( loginActivity );
            }
         } );

      InstrumentationCallbacks.setOnClickListenerCalled( (TextView) inflatedView
         .findViewById( R.id.text_acctcreate_legal_disclaimer ),
         new View.OnClickListener()
         {
            @Override
            public void onClick( View view )
            {
               HelpLinks.openLegalDisclaimer( loginActivity );
            }
         } );

      InstrumentationCallbacks.setOnClickListenerCalled( (TextView) inflatedView
         .findViewById( R.id.text_acctcreate_privacy_statement ),
         new View.OnClickListener()
         {
            @Override
            public void onClick( View view )
            {
               HelpLinks.openPrivacyStatement( loginActivity );
            }
         } );

      // Restricted regions also lose the divider, the legal disclaimer and the language picker, so
      // languageCode stays at the device language.
      if( DeviceInfo.isRestrictedRegion() )
      {
         inflatedView.findViewById( R.id.view_acctcreate_divider )
            .setVisibility( View.GONE );
         inflatedView.findViewById( R.id.text_acctcreate_legal_disclaimer )
            .setVisibility( View.GONE );

         View languageContainer = inflatedView.findViewById( R.id.account_language_container );
         languageContainer.setVisibility( View.GONE );
      }

      languageView = (TextView) inflatedView.findViewById( R.id.account_language );
      // The label is a string resource chosen from languageCode.
      languageView.setText( MyqUtils.getLanguageResId( languageCode ) );
      InstrumentationCallbacks.setOnClickListenerCalled( languageView, new View.OnClickListener()
      {
         @Override
         public void onClick( View view )
         {
            showLanguageSelection();
         }
      } );

      acceptInvitationCheckBox = (CheckBox) inflatedView
         .findViewById( R.id.check_acctcreate_accept_invitation );

      Button createAccountButton = (Button) inflatedView
         .findViewById( R.id.single_button );
      createAccountButton.setText( R.string.SubmitButtonLabel );
      // The bottom button submits through the same path as the toolbar item.
      InstrumentationCallbacks.setOnClickListenerCalled( createAccountButton, submitListener );

      countrySpinner = (Spinner) inflatedView
         .findViewById( R.id.fragment_account_create_spinner_country );
      countryAdapter.setDropDownViewResource(
         android.R.layout.simple_spinner_dropdown_item );
      countrySpinner.setAdapter( countryAdapter );
      // Both spinners report to this fragment, whose selection callbacks do nothing; selections
      // are read only in buildRequestJson and hasMissingFields.
      countrySpinner.setOnItemSelectedListener( this );

      timeZoneSpinner = (Spinner) inflatedView
         .findViewById( R.id.fragment_account_create_spinner_time_zone );
      timeZoneAdapter.setDropDownViewResource(
         android.R.layout.simple_spinner_dropdown_item );
      timeZoneSpinner.setAdapter( timeZoneAdapter );
      timeZoneSpinner.setOnItemSelectedListener( this );

      // Loads only when no time zones are loaded yet; see startLoading.
      startLoading();
      // Enables onPrepareOptionsMenu, which adds the submit item.
      setHasOptionsMenu( true );
      return inflatedView;
   }

   @Override
   public void onDestroy()
   {
      super.onDestroy();
      // Asks the API client to cancel pending requests, which include this fragment's load or
      // create calls if they are still running.
      AppServices.getApiClient().cancelPendingRequests();
   }

   @Override
   public void onDestroyView()
   {
      super.onDestroyView();
      // Undoes the show in onCreateView.
      loginActivity.getSupportActionBar().hide();
   }

   @Override
   public void onHiddenChanged( boolean hidden )
   {
      super.onHiddenChanged( hidden );
      // When the fragment becomes visible again, the title and the language label are refreshed,
      // because the picker may have changed languageCode meanwhile.
      if( !hidden )
      {
         loginActivity.setTitle( loginActivity.getString( R.string.SignUp ) );
         languageView.setText( MyqUtils.getLanguageResId( languageCode ) );
      }
   }

   @Override
   public void onItemSelected( AdapterView<?> adapterView, View view, int position, long id )
   {
   }

   @Override
   public void onNothingSelected( AdapterView<?> adapterView )
   {
   }

   @Override
   public boolean onOptionsItemSelected( MenuItem item )
   {
      if( item.getItemId() != R.id.submit )
      {
         return super.onOptionsItemSelected( item );
      }

      // Disabled before submitting to block repeated taps; it is re-enabled at once if validation
      // fails, or later by accountCallback if the request fails.
      item.setEnabled( false );
      if( !submitAccount() )
      {
         item.setEnabled( true );
      }
      return true;
   }

   @Override
   public void onPrepareOptionsMenu( Menu menu )
   {
      super.onPrepareOptionsMenu( menu );

      // Clearing first drops any items already in the menu, leaving only the submit menu.
      menu.clear();
      loginActivity.getMenuInflater().inflate( R.menu.menu_submit, menu );

      this.menu = menu;
   }

   @Override
   public void onResume()
   {
      super.onResume();
   }

   @Override
   public void onStart()
   {
      super.onStart();
   }
}
