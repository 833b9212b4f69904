/*
 * Alert dialog with seven day check boxes, Monday first, whose on/off states are copied from a
 * boolean array and written back into a private copy as the user toggles them. The constructor
 * inflates the layout and binds each box to its array slot. One shared listener maps a toggled
 * box's view id back to that slot, and getCheckedDays exposes the resulting states.
 */
package com.veldetro.myq.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.veldetro.android.craftsman.assurelink.R;

public class DayPickerDialog extends AlertDialog {

    /**
     * Working copy of day states, index 0 = Monday through 6 = Sunday, matching the id order used
     * in both bindDayCheckBoxes and the listener.
     */
    private boolean[] checkedDays;

    public DayPickerDialog(Activity activity, OnClickListener positiveButton, boolean[] checkedDays) {
        super(activity);
        // Cloned so toggling boxes never changes the caller's array; the input needs at least
        // seven entries or binding fails with an index error.
        this.checkedDays = checkedDays.clone();

        // Set up buttons.
        setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.Done), positiveButton);
        // The Cancel-labelled button only cancels the dialog; it does not restore checkedDays, so
        // toggles made before cancelling stay in the copy.
        setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.Cancel), new OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        setTitle(R.string.Days_Of_The_Week);
        View dayContainer = getLayoutInflater().inflate(R.layout.day_picker_dialog, null, false);
        setView(dayContainer);
        bindDayCheckBoxes(dayContainer);
    }

    private void bindDayCheckBoxes(View dayContainer) {
        CompoundButton.OnCheckedChangeListener dayCheckListener = createDayCheckListener();
        int[] dayCheckBoxes = new int[]{
                R.id.check_daypicker_monday,
                R.id.check_daypicker_tuesday,
                R.id.check_daypicker_wednesday,
                R.id.check_daypicker_thursday,
                R.id.check_daypicker_friday,
                R.id.check_daypicker_saturday,
                R.id.check_daypicker_sunday};
        for (int i = 0; i < dayCheckBoxes.length; i++) {
            CheckBox dayCheck = (CheckBox) dayContainer.findViewById(dayCheckBoxes[i]);
            // The listener is attached before setChecked, so the initial setChecked may fire it,
            // but it only writes the same value back into the same slot.
            dayCheck.setOnCheckedChangeListener(dayCheckListener);
            dayCheck.setChecked(checkedDays[i]);
        }
    }

    private CompoundButton.OnCheckedChangeListener createDayCheckListener() {
        return new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Must list ids in the same day order as bindDayCheckBoxes so the index found
                // addresses the right slot in checkedDays.
                int[] dayCheckBoxes = new int[]{
                        R.id.check_daypicker_monday,
                        R.id.check_daypicker_tuesday,
                        R.id.check_daypicker_wednesday,
                        R.id.check_daypicker_thursday,
                        R.id.check_daypicker_friday,
                        R.id.check_daypicker_saturday,
                        R.id.check_daypicker_sunday};
                boolean handled = false;
                int buttonId = buttonView.getId();
                // Stops at the first matching id; a view whose id is not in the list leaves the
                // array untouched.
                for (int i = 0; i < dayCheckBoxes.length && !handled; i++) {
                    if (buttonId == dayCheckBoxes[i]) {
                        checkedDays[i] = isChecked;
                        handled = true;
                    }
                }
            }
        };
    }

    /**
     * Returns the live working array, not a copy, so later toggles stay visible through the
     * returned reference.
     */
    public boolean[] getCheckedDays() {
        return checkedDays;
    }

}
