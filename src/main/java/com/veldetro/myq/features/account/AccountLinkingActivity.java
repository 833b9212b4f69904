/*
 * Hosts the account-linking fragment in a navigation activity with an up button, and calls finish
 * when app services are not initialized.
 */
package com.veldetro.myq.features.account;

import android.os.Bundle;

import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.myq.activity.NavigationActivity;

public class AccountLinkingActivity extends NavigationActivity
{
   @Override
   protected void onCreate( Bundle savedInstanceState )
   {
      super.onCreate( savedInstanceState );
      if( !AppServices.isInitialized() )
      {
         finish();
      }

      showFragment( new AccountLinkingFragment(), "account_linking" );
      getSupportActionBar().setDisplayHomeAsUpEnabled( true );
   }
}
