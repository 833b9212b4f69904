/*
 * Asks whether the user's opener shows a MyQ logo. The picture is chosen from the
 * "brandSelectedId" argument, and the yes/no buttons are reported to the host through
 * MyQLogoListener. onYes and onNo are thin wrappers, so onClick only decides which answer was
 * given. The host turns that answer into the Home Bridge flag for the next screen.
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

public class MyQLogoFragment extends Fragment implements View.OnClickListener {

    private Button yesButton,noButton;
    private ImageView logoImage;
    private MyQLogoListener listener;
    private int brandId;

    public interface MyQLogoListener {
        void onMyqYes();
        void onMyqNo();
    }

    private void onYes() {
        listener.onMyqYes();
    }

    private void onNo() {
        listener.onMyqNo();
    }


    /**
     * Picks the drawable from the brand button ID chosen earlier. Only Liftmaster, Craftsman and
     * Veldetro have cases, so Merlin or a missing value (getInt's 0) leaves the layout's default
     * image. It must run after logoImage is found.
     */
    public void updateLogo(int brandId){
        switch (brandId) {
            //Change resource id according to the brand selected in previous fragment
            case R.id.button_compatibility_liftmaster_logo:
            logoImage.setImageResource(R.drawable.liftmaster_myq);
            break;
            case R.id.button_compatibility_craftsman_logo:
            logoImage.setImageResource(R.drawable.craftsman_wifi);
            break;
            case R.id.button_compatibility_veldetro_logo:
            logoImage.setImageResource(R.drawable.veldetro_myq);
            break;
        }
    }
         @Override
         public void onAttach(Context context){
            super.onAttach(context);

            try {
                // Runs before onCreateView, so the listener is ready before any click. A host
                // without MyQLogoListener fails with a message naming it.
                listener = (MyQLogoListener) context;

            } catch(ClassCastException except) {
                throw new ClassCastException(context.toString() + " must implement MyQLogoListener");
            }
         }

        @Override
        public void onClick(View view) {
            // Clicks from any other view are ignored.
            if(view == yesButton) {
                onYes();
            } else if(view == noButton) {
                onNo();
            }
        }


        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

            //Inflate the fragment layout
            View view = inflater.inflate(R.layout.fragment_compatibility_myq_logo, container, false);
            //Initialize the views
            logoImage = view.findViewById(R.id.image_compatibility_myq_logo);
            // Read before updateLogo so the image matches the brand picked on the selection
            // screen.
            brandId = getArguments().getInt("brandSelectedId");
            updateLogo(brandId);

            yesButton = view.findViewById(R.id.button_compatibility_myq_yes);
            noButton = view.findViewById(R.id.button_compatibility_myq_no);

            //Set onClick listeners
            InstrumentationCallbacks.setOnClickListenerCalled(yesButton, this);
            InstrumentationCallbacks.setOnClickListenerCalled(noButton, this);

            return view;
        }
}
