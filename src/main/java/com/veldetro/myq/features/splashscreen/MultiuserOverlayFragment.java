/*
 * Reuses the multi-user overlay layout but replaces its image with the device graphic; its skip
 * button finishes the host activity without changing settings.
 */
package com.veldetro.myq.features.splashscreen;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.veldetro.android.craftsman.assurelink.R;

public class MultiuserOverlayFragment extends Fragment
{
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.mu_onboarding_overlay, container, false);

		ImageView graphic = (ImageView) view.findViewById(R.id.image_mu_onboarding_overlay);
		// Set in code because the layout is shared with MultiuserMenuFragment, which keeps the
		// layout's own image.
		graphic.setImageResource(R.drawable.mu_onboarding_device);

		Button closeButton = (Button) view.findViewById(R.id.button_mu_onboarding_skip);
		InstrumentationCallbacks.setOnClickListenerCalled(closeButton, new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				getActivity().finish();
			}
		});

		return view;
	}
}
