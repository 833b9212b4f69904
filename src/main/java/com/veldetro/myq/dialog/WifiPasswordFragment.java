/*
 * Dialog for entering Wi-Fi credentials. The caller supplies a DeviceStatus through setNetwork and
 * optionally a listener through setListener before showing it. onCreateView decides from the
 * network's name and availability whether the SSID box is shown; the security spinner writes the
 * chosen type into that DeviceStatus as the user picks. Connect fills in name and password and
 * hands the same object to the listener; both Connect and Cancel hide the soft keyboard and
 * dismiss.
 */
package com.veldetro.myq.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.ViewUtils;
import com.veldetro.myq.alerts.DeviceStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WifiPasswordFragment extends DialogFragment {

    /**
     * When null, Connect just dismisses without reporting anything.
     */
    private OnNetworkSavedListener listener;

    /**
     * Shared mutable object: spinner selections write into it immediately, so the caller's
     * instance changes even if the user then cancels.
     */
    private DeviceStatus network;

    private EditText ssidEdit;

    private EditText passwordEdit;

    private Spinner securitySpinner;

    /**
     * Spinner entries in display order; the position is also stored on the network, so reordering
     * changes the stored numbers.
     */
    private List<String> securityTypes = new ArrayList<>(Arrays.asList("Open", "WEP-PSK", "WPA-TKIP", "WPA-AES", "WPA2-AES", "WPA2-TKIP", "WPA2-MIEXED"));

    private ArrayAdapter securityAdapter;

    private String networkName;

    private View networkNameContainer;

    private View passwordContainer;

    public void setListener(OnNetworkSavedListener listener) {
        this.listener = listener;
    }

    public void setNetwork(DeviceStatus network) {
        this.network = network;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps listener and network, which arrive through setters rather
        // than arguments, across configuration changes.
        setRetainInstance(true);
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Material_Light_Dialog);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View password_dialog = inflater.inflate(R.layout.password_dialog, container, false);

        networkNameContainer = password_dialog.findViewById(R.id.network_name_container);
        passwordContainer = password_dialog.findViewById(R.id.password_container);

        // setNetwork must be called before the view is created, since the name is read here.
        networkName = network.getDeviceName();
        // SSID entry is shown when the name is empty or the network reports available; otherwise
        // the name becomes the title and the password box is shown.
        if (TextUtils.isEmpty(networkName) || network.isAvailable()) {
            networkNameContainer.setVisibility(View.VISIBLE);
            getDialog().setTitle(R.string.Add_WiFi_Network);
        } else {
            getDialog().setTitle(networkName);
            networkNameContainer.setVisibility(View.GONE);
            passwordContainer.setVisibility(View.VISIBLE);
        }

        ssidEdit = (EditText) password_dialog.findViewById(R.id.edit_enter_ssid);
        passwordEdit = (EditText) password_dialog.findViewById(R.id.edit_enter_password);

        CheckBox showPasswordCheckBox = (CheckBox) password_dialog.findViewById(R.id.checkbox_show_password);
        showPasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Switches between a visible and a masked password input type, then puts the
                // cursor after the last character so typing continues at the end.
                passwordEdit.setInputType(isChecked ? 0x00000091 : 0x00000081);
                passwordEdit.setSelection(passwordEdit.length());
            }
        });

        securitySpinner = (Spinner) password_dialog.findViewById(R.id.spinner_security);
        // Set up the security spinner.
        securityAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, securityTypes);
        securityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        securitySpinner.setAdapter(securityAdapter);
        securitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String state = securityTypes.get(position);
                // The comparison ignores case, so only the "Open" entry hides the password box.
                passwordContainer.setVisibility(state.equalsIgnoreCase("open") ? View.GONE : View.VISIBLE);
                network.setState(state);
                // Stores the list position, e.g. "WPA-AES" stores 3.
                network.setSignalStrength(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        Button cancel = (Button) password_dialog.findViewById(R.id.button_cancel);
        InstrumentationCallbacks.setOnClickListenerCalled(cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.hideKeyboard(getActivity(), getView());
                getDialog().dismiss();
            }
        });

        Button connect = (Button) password_dialog.findViewById(R.id.button_connect);
        InstrumentationCallbacks.setOnClickListenerCalled(connect, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Same test as the initial layout, so the SSID is read from the box exactly
                    // when that box was shown.
                    if (TextUtils.isEmpty(networkName) || network.isAvailable()) {
                        // Read the ssid from the edit box.
                        networkName = ssidEdit.getText().toString();
                    }
                    network.setDeviceName(networkName);
                    // The typed password travels to the listener in the network's lastUpdated
                    // field.
                    network.setLastUpdated(passwordEdit.getText().toString());
                    listener.onNetworkSaved(network);
                }
                ViewUtils.hideKeyboard(getActivity(), getView());
                getDialog().dismiss();
            }
        });

        return password_dialog;
    }

    /**
     * Receives the same DeviceStatus instance given to setNetwork, with name, password and
     * security already written into it.
     */
    public interface OnNetworkSavedListener {
        void onNetworkSaved(DeviceStatus network);
    }

}
