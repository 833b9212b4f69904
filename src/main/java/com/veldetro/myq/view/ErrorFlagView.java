package com.veldetro.myq.view;

import android.content.Context;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;

/**
 * custom relative layout for displaying different errors on a device in the device gallery. the
 * icon is chosen from the error text.
 */
public class ErrorFlagView extends RelativeLayout {

    /**
     * The icon is chosen by comparing errorText with the string resources, so callers must pass
     * exactly those strings. Any other text gets the exclamation icon.
     */
    public ErrorFlagView(Context context, String errorText) {
        super(context);
        inflate(context, R.layout.error_flag_view, this);
        TextView error = (TextView) findViewById(R.id.text_error_flag);
        ImageView icon = (ImageView) findViewById(R.id.image_error_flag_icon);
        error.setText(errorText);

        // shrink the text size when the settings ask for compact text
        if (AppServices.getSettingsHelper().useCompactText()) {
            // setTextSize with a plain number uses scaled pixels, so 12 still follows the user's
            // font scale.
            error.setTextSize(12);
        }

        int iconResource = R.drawable.device_error_exclamation;
        if (errorText.equals(context.getString(R.string.DeviceErrorMessageMonitorOnly))) {
            iconResource = R.drawable.device_error_monitor_only;
        } else if (errorText.equals(context.getString(R.string.DeviceErrorMessageSensorLowBattery))) {
            iconResource = R.drawable.device_error_battery;
        }

        icon.setImageResource(iconResource);
    }

}
