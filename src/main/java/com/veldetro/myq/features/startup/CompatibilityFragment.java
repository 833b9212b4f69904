/*
 * First step of the compatibility check: five brand buttons, each reported to the host through its
 * own CompatibilityListener method. The fragment also drives the host's close button. It hides the
 * button whenever this screen's view is created and shows it again after any click, so the close
 * control appears only once the user has moved past brand selection.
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

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.veldetro.android.craftsman.assurelink.R;

public class CompatibilityFragment extends Fragment implements View.OnClickListener  {

    private Button veldetroButton,liftmasterButton,merlinButton,craftsmanButton,otherButton;
    private CompatibilityListener listener;

    /**
     * Implemented by the host activity. The five selection methods route the flow; the last two
     * toggle the host's close button.
     */
    public interface CompatibilityListener {
        void onVeldetroSelected();
        void onLiftmasterSelected();
        void onMerlinSelected();
        void onCraftsmanSelected();
        void onOtherSelected();
        void hideCloseButton();
        void showCloseButton();
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);

        try{
            // Runs before onCreateView, so listener is set by the time hideCloseButton is called
            // there. A host without the interface fails here with a descriptive
            // ClassCastException.
            listener = (CompatibilityListener) context;

        } catch(ClassCastException except) {
            throw new ClassCastException(context.toString() + " must implement CompatibilityListener");
        }

    }

    @Override
    public void onClick(View view){
        if(view == veldetroButton){
            listener.onVeldetroSelected();
        } else if (view == liftmasterButton){
            listener.onLiftmasterSelected();
        } else if(view == merlinButton){
            listener.onMerlinSelected();
        } else if(view == craftsmanButton){
            listener.onCraftsmanSelected();
        } else if(view == otherButton){
            listener.onOtherSelected();
        }
        // Runs after every click that reaches this handler, including one that matches no button,
        // and only after the selection callback has returned.
        listener.showCloseButton();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        //Inflate the layout
        View view = inflater.inflate(R.layout.fragment_compatibility, container, false);
        //Initialize the buttons
        veldetroButton = view.findViewById(R.id.button_compatibility_veldetro_logo);
        InstrumentationCallbacks.setOnClickListenerCalled(veldetroButton,this);

        liftmasterButton = view.findViewById(R.id.button_compatibility_liftmaster_logo);
        InstrumentationCallbacks.setOnClickListenerCalled(liftmasterButton,this);

        merlinButton = view.findViewById(R.id.button_compatibility_merlin_logo);
        InstrumentationCallbacks.setOnClickListenerCalled(merlinButton,this);

        craftsmanButton = view.findViewById(R.id.button_compatibility_craftsman_logo);
        InstrumentationCallbacks.setOnClickListenerCalled(craftsmanButton,this);

        otherButton = view.findViewById(R.id.button_compatibility_other);
        InstrumentationCallbacks.setOnClickListenerCalled(otherButton,this);
        // Called on each view creation, so coming back to this screen hides the close button
        // again.
        listener.hideCloseButton();

        return view;
    }
}
