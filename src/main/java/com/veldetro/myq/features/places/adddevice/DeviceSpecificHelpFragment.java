/*
 * Shows serial-number help for one kind of device. The kind is chosen by comparing the string
 * given to setDeviceType with three localized type names, and each branch fills two images and a
 * help text. setDeviceType must be called before the view is created, because onCreateView reads
 * deviceType once; a null or unmatched type leaves the layout's default content. The host is
 * expected to be a SerialNumHelpActivity, which supplies the title and the string lookups. The
 * garage-door branch also shows a no-serial link that routes to that activity or, on tablets, to a
 * purchase link.
 */
package com.veldetro.myq.features.places.adddevice;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.BuildEnvironment;
import com.veldetro.myq.activity.NavigationActivity;
import com.veldetro.myq.features.help.HelpLinks;
import com.veldetro.myq.features.places.SerialNumHelpActivity;
import com.crashlytics.android.Crashlytics;

public class DeviceSpecificHelpFragment extends Fragment implements View.OnClickListener
{
    View rootView;
    TextView contentText;
    ImageView sideImage;
    ImageView frontImage;
    private String deviceType;
    private View addDeviceButton;
    private TextView noSerialText;
    private SerialNumHelpActivity helpActivity;

    private Spanned getHelpText(int resId)
    {
        // The resource text is a format string whose placeholder receives the serial-number label
        // wrapped in b tags, and Html.fromHtml turns those tags into a bold span. For example,
        // "Find the %s on the back" becomes "Find the <b>label</b> on the back" before parsing.
        return Html.fromHtml(String.format(getString(resId), "<b>" + getString(R.string.MyQSerialNumberString) + "</b>"));
    }

    private void showGarageDoorHelp()
    {
        sideImage.setImageResource(R.drawable.gdo_side);
        frontImage.setImageResource(R.drawable.gdo_label);
        contentText.setText(getHelpText(R.string.GDODeviceHelpTextContent));
        // Only the garage-door branch looks up and shows this link, so for other types
        // noSerialText stays null and the comparison in onClick never matches it.
        noSerialText = ((TextView) rootView.findViewById(R.id.text_specifichelp_no_serial_num));
        noSerialText.setVisibility(View.VISIBLE);
        InstrumentationCallbacks.setOnClickListenerCalled(noSerialText, this);

        noSerialText.setTextColor(ContextCompat.getColor(getContext(), R.color.craftsmanColor));
    }

    private void showGatewayHelp()
    {
        sideImage.setImageResource(R.drawable.internet_gateway_front);
        frontImage.setImageResource(R.drawable.internet_gateway_back);
        contentText.setText(getHelpText(R.string.IGDeviceHelpTextContent));
    }

    private void showMyQGarageHelp()
    {
        sideImage.setImageResource(R.drawable.myq_garage_front);
        frontImage.setImageResource(R.drawable.myq_garage_back);
        contentText.setText(getHelpText(R.string.MyQDeviceHelpTextContent));
    }

    public void setDeviceType(String deviceType)
    {
        this.deviceType = deviceType;
    }

    @Override
    public void onClick(View v)
    {
        // One listener serves both the add button and the link, so the clicked view is identified
        // by reference.
        if (v == addDeviceButton)
        {
            getActivity().finish();
        }
        else if (v == noSerialText)
        {
            if (BuildEnvironment.DeviceInfo.isTablet())
            {
                HelpLinks.openBuyInternetGateway((NavigationActivity)getActivity());
            }
            else
            {
                // The cast fails when the host is some other activity. The failure is only logged,
                // and the click then has no effect.
                try
                {
                    ((SerialNumHelpActivity) getActivity()).showCompatibleDeviceHelp();
                }
                catch(ClassCastException ex)
                {
                    Crashlytics.log(6, v.getTag().toString(), ex.getMessage());
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_device_specific_help, container, false);

        // If the host cast fails, the views after it are not looked up and the host is asked to
        // finish; execution still continues below.
        try
        {
            helpActivity = (SerialNumHelpActivity) getActivity();
            contentText = (TextView) rootView.findViewById(R.id.textContent);
            sideImage = (ImageView) rootView.findViewById(R.id.image_specifichelp_above_divider);
            frontImage = (ImageView) rootView.findViewById(R.id.image_specifichelp_main_image);
            addDeviceButton = rootView.findViewById(R.id.button_specifichelp_add_device);
            InstrumentationCallbacks.setOnClickListenerCalled(addDeviceButton, this);
        }
        catch(ClassCastException ex)
        {
            Crashlytics.log(6, rootView.getTag().toString(), ex.getMessage());
            getActivity().finish();
        }

        // The title is replaced only when a type was set; otherwise the host keeps its current
        // title.
        if (deviceType != null)
        {
            helpActivity.setTitle(deviceType);
        }

        // Calling equals on the localized name lets a null deviceType fall through all three
        // branches without throwing.
        if (helpActivity.getString(R.string.GarageDoor).equals(deviceType))
        {
            showGarageDoorHelp();
        }
        else if (helpActivity.getString(R.string.InternetGateway).equals(deviceType))
        {
            showGatewayHelp();
        }
        else if (helpActivity.getString(R.string.MyQGarage).equals(deviceType))
        {
            showMyQGarageHelp();
        }

        return rootView;
    }
}
