/*
 * Shows a product offer whose title, description and image depend on one boolean argument, and
 * passes taps on its buy button to the host activity. onAttach stores the host as the listener
 * before onCreateView runs, so view setup and clicks can rely on it. onCreateView reads
 * "shouldDisplayHomeBridge", fills the views through updateContent, and then wires the button.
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
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.veldetro.android.craftsman.assurelink.R;

public class BuyNowFragment extends Fragment implements View.OnClickListener {

    private ImageView deviceImage;
    private TextView titleText,descriptionText;
    private Button buyNowButton;
    private boolean displayHomeBridge;
    private BuyNowListener listener;

    public interface BuyNowListener {
        void onBuyNowClicked();
    }

    /**
     * True selects the Home Bridge strings and drawable; false selects the Smart Garage ones. For
     * example, the "other brand" choice sets false and gets Smart Garage content. It must run
     * after all three views are found, because it writes to each of them.
     */
    private void updateContent(boolean shouldDisplayHomeBridge) {
        if(shouldDisplayHomeBridge){
            titleText.setText(R.string.MyQHomeBridge);
            descriptionText.setText(R.string.Home_Bridge_Description);
            deviceImage.setImageResource(R.drawable.myq_home_bridge);
        } else{
            titleText.setText(R.string.MyQSmartGarage);
            descriptionText.setText(R.string.Smart_Garage_Description);
            deviceImage.setImageResource(R.drawable.myq_smart_garage);
        }
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);

        try {
            // The host activity must implement BuyNowListener. A failed cast is rethrown with a
            // message naming the host and the required interface.
            listener = (BuyNowListener) context;

        } catch (ClassCastException except) {
            throw new ClassCastException(context.toString() + " must implement BuyNowListener");
        }
    }

    @Override
    public void onClick(View view) {

        if (view == buyNowButton) {
            listener.onBuyNowClicked();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        //Inflate the Layout
        View view = inflater.inflate(R.layout.fragment_compatibility_buy_now, container, false);
        //Initialize Views
        deviceImage = view.findViewById(R.id.image_compatibility_buy_device);
        titleText = view.findViewById(R.id.text_compatibility_device_title);
        descriptionText = view.findViewById(R.id.text_compatibility_device_description);
        // Bundle.getBoolean returns false when the key is absent, so missing flags fall back to
        // the Smart Garage content.
        displayHomeBridge = getArguments().getBoolean("shouldDisplayHomeBridge");
        updateContent(displayHomeBridge);

        buyNowButton = view.findViewById(R.id.button_compatibility_buy_now);
        // Registers this fragment as the button's click listener, so taps arrive in onClick; only
        // clicks on this button are forwarded.
        InstrumentationCallbacks.setOnClickListenerCalled(buyNowButton, this);

        return view;
    }
}
