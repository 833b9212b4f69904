/*
 * Asks whether the user's opener shows a Wi-Fi logo, with the picture chosen from the
 * "brandSelectedId" argument, and reports the yes or no answer to the host through
 * WiFiLogoListener. In the shown host, yes leads to the get-started step. No leads to the buy-now
 * offer or to the MyQ-logo question, depending on the brand.
 */
package com.veldetro.myq.features.startup;

import android.content.Context;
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

public class WiFiLogoFragment extends Fragment implements View.OnClickListener {

    private Button yesButton,noButton;
    private ImageView logoImage;
    private WiFiLogoListener listener;
    private int brandId;


    public interface WiFiLogoListener {
        void onWifiYes();
        void onWifiNo();
    }

    /**
     * Maps the brand button ID chosen earlier to that brand's Wi-Fi drawable. IDs without a case,
     * including 0 from a missing key, keep the layout's default image. It must run after logoImage
     * is found.
     */
    public void updateLogo(int brandId) {
        switch (brandId) {
            //Change resource id according to the brand selected in previous fragment
            case R.id.button_compatibility_liftmaster_logo:
            logoImage.setImageResource(R.drawable.liftmaster_wifi);
            break;
            case R.id.button_compatibility_craftsman_logo:
            logoImage.setImageResource(R.drawable.craftsman_wifi);
            break;
            case R.id.button_compatibility_veldetro_logo:
            logoImage.setImageResource(R.drawable.veldetro_wifi);
            break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // Set before onCreateView, so clicks find a listener. A host lacking WiFiLogoListener
            // fails with a message naming it.
            listener = (WiFiLogoListener) context;

        } catch (ClassCastException except) {
            throw new ClassCastException(context.toString() + " must implement WiFiLogoListener");
        }

    }

    @Override
    public void onClick(View view) {
        if(view == yesButton) {
            listener.onWifiYes();
        } else if(view == noButton) {
            listener.onWifiNo();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        //Inflate the layout
        View view = inflater.inflate(R.layout.fragment_compatibility_wifi_logo, container, false);

        //Initialize Views
        logoImage = view.findViewById(R.id.image_compatibility_wifi_logo);
        // Example: picking Liftmaster stores its button ID, which selects liftmaster_wifi here.
        brandId = getArguments().getInt("brandSelectedId");
        updateLogo(brandId);
        yesButton = view.findViewById(R.id.button_compatibility_wifi_yes);
        noButton = view.findViewById(R.id.button_compatibility_wifi_no);

        //Set onClick Listeners
        InstrumentationCallbacks.setOnClickListenerCalled(yesButton,this);
        InstrumentationCallbacks.setOnClickListenerCalled(noButton, this);

        return view;

    }
}
