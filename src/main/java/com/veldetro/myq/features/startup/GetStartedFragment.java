/*
 * Last step of the check for a compatible opener: shows brand-specific artwork and text chosen
 * from the "brandSelectedId" argument, and forwards the get-started tap to the host. onCreateView
 * finds the title, image and sub-text views first, then calls updateForBrand, then wires the
 * button. That order lets updateForBrand assume its views exist.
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

public class GetStartedFragment extends Fragment implements View.OnClickListener {

    private Button getStartedButton;
    private GetStartedListener listener;
    private ImageView imageView;
    private TextView titleText,subText;
    private int brandId;

    public interface GetStartedListener {
        void onGetStartedClicked();
    }

    /**
     * Keys on the layout ID of the brand button chosen earlier. Merlin is the only case that
     * changes the title and reveals the sub-text; the other three swap only the image. An ID that
     * matches no case, such as the 0 getInt returns for a missing key, leaves the layout's
     * defaults untouched.
     */
    public void updateForBrand(int brandId) {
       switch (brandId) {
           case R.id.button_compatibility_merlin_logo:
                titleText.setText(R.string.Get_Started_Merlin_Msg);
                imageView.setImageResource(R.drawable.merlin_get_started);
                subText.setVisibility(View.VISIBLE);
                break;
           case R.id.button_compatibility_liftmaster_logo:
               imageView.setImageResource(R.drawable.liftmaster_get_started);
               break;
           case R.id.button_compatibility_craftsman_logo:
               imageView.setImageResource(R.drawable.craftsman_get_started);
               break;
           case R.id.button_compatibility_veldetro_logo:
               imageView.setImageResource(R.drawable.veldetro_get_started);
               break;
       }
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);

        try {
            // The host must implement GetStartedListener. Otherwise the cast failure is rethrown
            // with a message naming the interface.
            listener = (GetStartedListener) context;
        }
        catch (ClassCastException except) {
            throw new ClassCastException(context.toString() + " must implement GetStartedListener");
        }
    }

    @Override
    public void onClick(View view) {
        if (view == getStartedButton) {
            listener.onGetStartedClicked();
        }
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        //Inflate the view
        View view = inflater.inflate(R.layout.fragment_compatibility_get_started, container, false);
        //Initialize Views
        titleText = view.findViewById(R.id.text_compatibility_get_started);
        imageView = view.findViewById(R.id.image_compatibility_get_started);
        subText = view.findViewById(R.id.text_compatibility_get_started_sub_text);

        // Example: after choosing Merlin the value is R.id.button_compatibility_merlin_logo, so
        // updateForBrand sets the Merlin title and image and shows the sub-text.
        brandId = getArguments().getInt("brandSelectedId");
        updateForBrand(brandId);

        // Wired after the content is set. Only clicks on this button reach the host.
        getStartedButton = view.findViewById(R.id.button_compatibility_get_started);
        //set onclick listeners
        InstrumentationCallbacks.setOnClickListenerCalled(getStartedButton, this);

        return view;
    }
}
