/*
 * Shows the multi-user overlay layout with its own image and a skip button that finishes the host
 * activity.
 */
package com.veldetro.myq.features.splashscreen;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.veldetro.android.craftsman.assurelink.R;

public class MultiuserMenuFragment extends Fragment
{
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.mu_onboarding_overlay, container, false);

		Button closeButton = (Button) view.findViewById(R.id.button_mu_onboarding_skip);
		InstrumentationCallbacks.setOnClickListenerCalled(closeButton, new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// No setting is written here; skipping only closes the host.
				getActivity().finish();
			}
		});

		return view;
	}
}
