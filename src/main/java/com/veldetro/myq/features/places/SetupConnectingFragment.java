/*
 * Shows a static connecting screen under the Setup title inside the BaseHeaderFragment frame, with
 * no behaviour of its own.
 */
package com.veldetro.myq.features.places;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.myq.fragment.BaseHeaderFragment;

public class SetupConnectingFragment  extends BaseHeaderFragment {

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title is set at creation, before any view exists.
		getActivity().setTitle(R.string.Setup);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		View view = super.onCreateView(inflater, container, savedInstanceState);
		setContentLayout(R.layout.devices_wifi_setup_connecting_hub);
		return  view;
	}
}
