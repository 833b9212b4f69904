/*
 * Routes the user-account screens: onCreate reads the requested_fragment extra, tracks an
 * analytics event and shows the matching fragment, or else falls back to the password change flow.
 * That fallback first opens LoginActivity for a new login when settings require one, and
 * onActivityResult then moves to password change on success or closes on cancel. The show methods
 * use a plain transition during setup and an animated one otherwise.
 */
package com.veldetro.myq.features.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.myq.activity.NavigationActivity;
import com.veldetro.myq.features.analytics.AnalyticsTracker;
import com.veldetro.myq.features.login.LoginActivity;
import com.veldetro.myq.features.login.ManagePasscodeFragment;
import com.veldetro.myq.logging.AppLog;

public class UserAccountActivity extends NavigationActivity
{
   /**
    * The login screen is opened cancelable with an account-login reason; its request code,
    * RESULT_FIRST_USER, is how onActivityResult recognises the reply.
    */
   public void onAccountChanged()
   {
      if( AppServices.getSettingsHelper().isLoginRequired() )
      {
         Intent intent = new Intent( this, LoginActivity.class );
         intent.putExtra( "requested_fragment", "fragment_login" );
         intent.putExtra( "login_cancelable", true );
         intent.putExtra( "login_reason", getString( R.string.AccountLogin ) );
         startActivityForResult( intent, Activity.RESULT_FIRST_USER );
      }
      else
      {
         showChangePassword( true );
      }
   }

   public void showChangeEmail( boolean isInitializing )
   {
      if( isInitializing )
      {
         showFragment( new ChangeEmailFragment(), "change_email" );
      }
      else
      {
         showFragmentWithAnimation( new ChangeEmailFragment(), "change_email" );
      }
   }

   public void showAccountEdit()
   {
      // The settings flag selects between the two edit fragment classes; both use the same tag.
      Fragment fragment = AppServices.getSettingsHelper().isNewAccountEditEnabled()
         ? new AccountEditFragment2() : new AccountEditFragment();
      showFragment( fragment, "account_edit" );
   }

   public void showChangePassword( boolean isInitializing )
   {
      if( isInitializing )
      {
         showFragment( new PasswordChangeFragment(), "change_password" );
      }
      else
      {
         showFragmentWithAnimation( new PasswordChangeFragment(),
            "change_password" );
      }
   }

   public void showManagePasscode( boolean isInitializing )
   {
      if( isInitializing )
      {
         showFragment( new ManagePasscodeFragment(), "manage_passcode" );
      }
      else
      {
         showFragmentWithAnimation( new ManagePasscodeFragment(),
            "manage_passcode" );
      }

   }

   public void showSecurity( boolean isInitializing )
   {
      if( isInitializing )
      {
         showFragment( new SecuritySettingsFragment(), "security" );
      }
      else
      {
         showFragmentWithAnimation( new SecuritySettingsFragment(),
            "security" );
      }
   }

   @Override
   protected void onActivityResult( int requestCode, int resultCode, Intent intent )
   {
      // Only the reply to the login started in onAccountChanged is handled here; other request
      // codes go to the base class.
      if( requestCode == RESULT_FIRST_USER )
      {
         if( resultCode == Activity.RESULT_OK )
         {
            showChangePassword( true );
         }
         else if( resultCode == Activity.RESULT_CANCELED )
         {
            finish();
         }
         else
         {
            // Any result other than OK or canceled is only logged.
            AppLog.log( AppLog.LogLevel.ERROR, this,
               "We should only receive success or cancel results from the login activity." );
         }
      }
      else
      {
         super.onActivityResult( requestCode, resultCode, intent );
      }
   }

   @Override
   protected void onCreate( Bundle savedInstanceState )
   {
      super.onCreate( savedInstanceState );

      // The extra may be absent; then no event is tracked and the fallback below runs.
      String requestedFragment = getIntent()
         .getStringExtra( "requested_fragment" );

      getSupportActionBar().setDisplayHomeAsUpEnabled( true );

      if( requestedFragment != null )
      {
         // Example: "security" tracks user_account_view_security and shows the security settings
         // fragment; any non-null value is tracked, even one the switch does not know.
         AnalyticsTracker.getInstance()
            .trackEvent( "user_account_view_" + requestedFragment, null );

         // Each known value returns right away, so these screens open without the initialization
         // check below.
         switch( requestedFragment )
         {
            case "account_edit":
               showAccountEdit();
               return;
            case "change_email":
               showChangeEmail( true );
               return;
            case "change_password":
               showChangePassword( true );
               return;
            case "environment_manager":
               showFragment( EnvironmentManagerFragment.newInstance(),
                  "environment_manager" );
               return;
            case "manage_passcode":
               showManagePasscode( true );
               return;
            case "security":
               showSecurity( true );
               return;
            case "guest_invites":
               showFragment( new AccountInvitationsFragment(),
                  "guest_invites" );
               return;
            default:
               break;
         }
      }

      // Unknown or absent values reach this point: initialized services lead to the password
      // change flow, and otherwise the activity closes.
      if( AppServices.isInitialized() )
      {
         onAccountChanged();
      }
      else
      {
         finish();
      }
   }
}
