/*
 * Shows a fixed redirect layout whose one button opens an app store listing through an ACTION_VIEW
 * intent; the activity itself is the button's click listener.
 */
package com.veldetro.myq.features.account;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.myq.base.BaseActivity;

public class SignUpRedirectActivity extends BaseActivity implements View.OnClickListener
{
   /**
    * Store listing page that the button opens.
    */
   private final String playStoreUrl = "https://play.google.com/store/apps/details?id=com.veldetro.android.liftmaster.myq";

   @Override
   public void onClick( View v )
   {
      // Dispatches on the view id; only the get-new-app button is registered, and any other id
      // does nothing.
      switch( v.getId() )
      {
         case R.id.button_get_new_app:
            startActivity( new Intent( Intent.ACTION_VIEW,
               Uri.parse( playStoreUrl ) ) );
            break;
         default:
            break;
      }
   }

   @Override
   protected void onCreate( Bundle savedInstanceState )
   {
      super.onCreate( savedInstanceState );
      setContentView( R.layout.activity_sign_up_redirect );
      setTitle( R.string.we_are_moving );
      InstrumentationCallbacks.setOnClickListenerCalled( findViewById( R.id.button_get_new_app ), this );
   }
}
