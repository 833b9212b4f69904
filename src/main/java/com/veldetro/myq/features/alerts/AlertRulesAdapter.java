/*
 * Drives an expandable list in which every group is a device and every group has exactly one child
 * row holding that device's alert settings. When a default rule for the device is found in
 * defaultAlerts, the row shows only a switch that deletes it; otherwise it shows a form bound to a
 * per-device draft rule in alerts, plus a switch that creates a default rule. Save and delete
 * callbacks change defaultAlerts and then call notifyDataSetChanged, which rebinds the rows so
 * each group picks the right branch. Validation and save failures are reported through dialogs and
 * TimingAnalytics, and the host receives the time picker and edit requests through
 * AlertActionListener.
 */
package com.veldetro.myq.features.alerts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.api.ApiRequest;
import com.veldetro.account.RuleSceneClient;
import com.veldetro.myq.alerts.AlertRule;
import com.veldetro.myq.alerts.Device;
import com.veldetro.myq.dialog.TimePickerDialogFragment;
import com.veldetro.myq.features.analytics.TimingAnalytics;
import com.veldetro.myq.format.NetworkHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;

public class AlertRulesAdapter extends BaseExpandableListAdapter {
    private Activity activity;
    private DialogInterface.OnClickListener okListener;

    /**
     * Implemented by the host: showFragment must display the time picker built for the duration
     * button, and editAlert receives the draft rule of the tapped group for further editing.
     */
    public interface AlertActionListener{
        void showFragment(TimePickerDialogFragment fragment);
        void editAlert(final AlertRule rule);
    }

    /**
     * Written in getChildView each time a row is bound with the new-alert form, so it holds the
     * group position most recently bound that way.
     */
    public int expandedGroup;
    private List<Device> groups;
    /**
     * Default rules for any device, matched to groups by connect-server device id in getChildView;
     * grows after a successful default save and shrinks after a successful delete.
     */
    public ArrayList<AlertRule> defaultAlerts;
    /**
     * One draft rule per group, kept at the same index as groups; the save button replaces an
     * entry with a fresh rule once its save and enable calls have answered.
     */
    public List<AlertRule> alerts;
    private AlertActionListener listener;

    /**
     * Builds one fresh draft per device, so alerts starts with the same size and order as groups;
     * groups must be non-null, and later changes to that list are not mirrored here.
     */
    public AlertRulesAdapter(Activity activity, List<Device> groups, AlertActionListener listener, ArrayList<AlertRule> defaultAlerts){
        this.activity = activity;
        this.groups = groups;
        this.defaultAlerts = defaultAlerts;
        this.listener = listener;
        alerts = new Vector<AlertRule>();
        for(int i=0; i<this.groups.size(); i++){
            AlertRule tempAlert = new AlertRule(this.groups.get(i));
            alerts.add(tempAlert);
        }
    }

    /**
     * Splits nothing itself; callers pass whole hours and leftover minutes, e.g. 125 minutes
     * arrives as (2, 5) and yields "2 Hours, 5 Minutes" in resource text, while (1, 0) yields "1
     * Hour" with no comma.
     */
    private StringBuilder formatDuration(int hours, int minutes) {
        StringBuilder builder = new StringBuilder();

        // Without this case both branches below would be skipped and the label would be empty.
        if( 0 == hours && 0 == minutes )
        {
            builder.append( "0 " );
            builder.append( activity.getString( R.string.Minutes ) );
            return builder;
        }

        if( hours > 0 )
        {
            builder.append( hours );
            builder.append( " " );
            if( hours == 1 )
            {
                builder.append( activity.getString( R.string.Hour ) );
            }
            else
            {
                builder.append( activity.getString( R.string.Hours ) );
            }

            // The separator is written only when a minutes part will follow.
            if( minutes > 0 )
                builder.append( ", " );
        }

        if( minutes > 0 )
        {
            builder.append( minutes );
            builder.append( " " );
            if( minutes == 1 )
            {
                builder.append( activity.getString( R.string.Minute ) );
            }
            else
            {
                builder.append( activity.getString( R.string.Minutes ) );
            }
        }

        return builder;
    }

    /**
     * Called from the save callbacks when the server reports failure; besides the dialog it
     * records a failed rule flow.
     */
    public void showSaveFailure()
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setTitle( R.string.SaveRuleFailed );
        alertDialogBuilder.setMessage(R.string.SaveRuleFailedDetail );
        alertDialogBuilder.setNeutralButton(R.string.OK, okListener);

        AlertDialog helpAlert = alertDialogBuilder.create();
        helpAlert.show();

        TimingAnalytics.trackFlowWithoutDetail( true,
                TimingAnalytics.Outcome.FAILURE, TimingAnalytics.ActionType.RULE );
    }

    /**
     * Checks run in a fixed order and only the first failing one is reported, e.g. a rule with an
     * empty name and no actions shows only the name dialog. Each failure also records a validation
     * error carrying the shown message text. Returns true only when all four checks pass.
     */
    public boolean validateAlert( AlertRule rule )
    {
        boolean retVal = false;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( activity );

        // Only an exactly empty name fails; a name made of spaces passes.
        if( rule.getDisplayName().toString().equals( "" ) )
        {
            alertDialogBuilder.setTitle( R.string.NoAlertName );
            alertDialogBuilder.setMessage( R.string.NoAlertNameMessage );

            TimingAnalytics.trackFlow( true,
                    TimingAnalytics.Outcome.VALIDATION_ERROR, TimingAnalytics.ActionType.RULE,
                    activity.getText( R.string.NoAlertNameMessage ).toString() );
        }
        else if( !rule.isNotifyClosed() && !rule.isNotifyOpened() )
        {
            alertDialogBuilder.setTitle( R.string.NoRuleActionsChosen );
            alertDialogBuilder.setMessage( R.string.NoActionsChosenMessage );

            TimingAnalytics.trackFlow( true,
                    TimingAnalytics.Outcome.VALIDATION_ERROR, TimingAnalytics.ActionType.RULE,
                    activity.getText( R.string.NoActionsChosenMessage ).toString() );
        }
        else if( !rule.isNotifyEmail() && !rule.isNotifyPush() )
        {
            alertDialogBuilder.setTitle( R.string.NoNotificationsChosen );
            alertDialogBuilder.setMessage( R.string.NoNotificationsChosenMessage );

            TimingAnalytics.trackFlow( true,
                    TimingAnalytics.Outcome.VALIDATION_ERROR, TimingAnalytics.ActionType.RULE,
                    activity.getText( R.string.NoNotificationsChosenMessage ).toString() );
        }
        else if( !rule.isAllDay() && !rule.hasAnyDay() )
        {
            alertDialogBuilder.setTitle( R.string.NoAlertDaySelectedTitle );
            alertDialogBuilder.setMessage( R.string.NoAlertDaySelectedMessage );

            TimingAnalytics.trackFlow( true,
                    TimingAnalytics.Outcome.VALIDATION_ERROR, TimingAnalytics.ActionType.RULE,
                    activity.getText( R.string.NoAlertDaySelectedMessage ).toString() );
        }
        else
            retVal = true;

        // The builder is made on every call but shown only on failure, with a single OK button.
        if( !retVal )
        {
            alertDialogBuilder.setNeutralButton( R.string.OK, okListener );

            AlertDialog helpAlert = alertDialogBuilder.create();
            helpAlert.show();
        }

        return retVal;
    }

    /**
     * The single child of a group represents the same device, so the group object is returned.
     */
    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        return groups.get(groupPosition);
    }

    /**
     * Every group has one child, so this is 0 in practice.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /**
     * Chooses between the default-rule switch and the new-alert form for this group's device and
     * wires every control to the draft at alerts[groupPosition].
     */
    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final Device device = (Device) getGroup(groupPosition);
        boolean groupHasDefault = false;
        int pos = -1;
        // Find the last default alert that belongs to this group's device
        for(int i=0; i<defaultAlerts.size(); i++){
            // Each default rule's serial is mapped back to a Device so both sides compare by
            // connect-server device id.
            if(Device.getByConnectServerId(defaultAlerts.get(i).getDeviceSerial()).getConnectServerDeviceId().equals(device.getConnectServerDeviceId())){
                groupHasDefault = true;
                pos = i;
            }
        }
        LayoutInflater infalInflater = (LayoutInflater) activity.getLayoutInflater();
        // A new view is inflated on every bind instead of reusing convertView, so no visibility,
        // checked state or listener from an earlier binding of either branch remains.
        convertView = infalInflater.inflate(R.layout.rulessplit_item, parent,
                false);

        if(groupHasDefault){
            LinearLayout hasDefault = (LinearLayout) convertView.findViewById( R.id.noDefault );
            hasDefault.setVisibility( View.GONE );
            final Switch defaultSwitch = (Switch) convertView.findViewById(R.id.switch_alerts_defaultSplit);
            // Checking the switch while no listener is attached keeps the bind itself from
            // starting a delete.
            defaultSwitch.setOnCheckedChangeListener( null );
            defaultSwitch.setChecked(true);
            // The position is captured at bind time and the callback removes by this position.
            final int defaultIndex = pos;
            defaultSwitch.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(
                        CompoundButton buttonView, boolean isChecked )
                {
                    // When the network check fails no request is sent and the adapter is not
                    // redrawn.
                    if( NetworkHelper.getInstance().checkNetwork( activity, true ) )
                    {
                        AlertRule tempRule = defaultAlerts.get( defaultIndex );
                        // The switch starts checked, so any change here means the user turned the
                        // default off.
                        AppServices.getApiClient().deleteRule( tempRule,
                                new RuleSceneClient.RuleCallback()
                                {
                                    @Override
                                    public void onRule(
                                            final ApiRequest.ApiResponse response,
                                            final AlertRule rule )
                                    {
                                        // Removing the entry and redrawing makes this group bind
                                        // the new-alert form on the next pass; on failure the
                                        // redraw turns the switch back on.
                                        if( response.isSuccess() )
                                        {
                                            defaultAlerts.remove(defaultIndex);
                                        }
                                        notifyDataSetChanged();
                                    }
                                } );
                    }
                }
            } );
        }
        else{
            LinearLayout hasDefault = (LinearLayout) convertView.findViewById( R.id.noDefault);
            hasDefault.setVisibility(View.VISIBLE);
            final ImageButton durationBtn = (ImageButton) convertView.findViewById( R.id.button_alerts_ReqDurationBtn);
            final TextView durationLabel = (TextView) convertView.findViewById( R.id.text_alerts_ReqDurationLabel);
            final ImageButton whenEnabledBtn = (ImageButton) convertView.findViewById( R.id.button_alerts_whenEnabledBtn);

            // A delay is shown as hours and leftover minutes, e.g. 95 minutes becomes 1 and 35,
            // shown as "1 Hour, 35 Minutes".
            int totalDurationInMinutes = alerts.get( groupPosition ).getDelayMinutes();
            int durationHours = totalDurationInMinutes / 60;
            int durationMinutes = totalDurationInMinutes - ( durationHours * 60 );
            durationLabel.setText( formatDuration( durationHours, durationMinutes ) );
            expandedGroup = groupPosition;

            // A zero delay marks the draft with clearDelay(true); choosing a time in the picker
            // later calls clearDelay(false).
            if( alerts.get(groupPosition).getDelayMinutes() == 0 )
                alerts.get(groupPosition).clearDelay(true);

            InstrumentationCallbacks.setOnClickListenerCalled( whenEnabledBtn,new View.OnClickListener()
            {
                @Override
                public void onClick( View arg0 )
                {
                    // The host receives the draft object itself, so changes it makes to that rule
                    // are the ones the save button sends.
                    listener.editAlert(alerts.get(groupPosition));
                }
            } );

            InstrumentationCallbacks.setOnClickListenerCalled( durationBtn,new View.OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    int totalDurationInMinutes = alerts.get(groupPosition).getDelayMinutes();

                    int hours = totalDurationInMinutes / 60;
                    int minutes =
                            totalDurationInMinutes - ( hours * 60 );

                    // The picker works in time-of-day units, so the delay is carried as hour and
                    // minute of the day, e.g. 95 minutes becomes 01:35.
                    Calendar c = Calendar.getInstance();
                    c.set( Calendar.HOUR_OF_DAY, hours );
                    c.set( Calendar.MINUTE, minutes );

                    TimePickerDialogFragment prompt = new TimePickerDialogFragment();
                    prompt.setListener(new TimePickerDialogFragment.OnTimeChosenListener() {
                        @Override
                        public void onTimeChosen(int hours, int minutes) {
                            // The chosen time turns back into a delay in minutes, e.g. 2 hours 15
                            // minutes gives 135.
                            alerts.get(groupPosition).setDelayMinutes( Integer.valueOf( (hours * 60) + minutes ) );
                            alerts.get(groupPosition).clearDelay(false);

                            // Builds the label in the same format as formatDuration, using
                            // resource strings read through getResources.
                            StringBuilder builder = new StringBuilder();

                            if( 0 == hours && 0 == minutes )
                            {
                                builder.append( "0 " );
                                builder.append( activity.getResources().getString( R.string.Minutes ) );
                            }
                            else
                            {
                                if( hours > 0 )
                                {
                                    builder.append( hours );
                                    builder.append( " " );
                                    if( hours == 1 )
                                    {
                                        builder.append( activity.getResources().getString( R.string.Hour ) );
                                    }
                                    else
                                    {
                                        builder.append( activity.getResources().getString( R.string.Hours ) );
                                    }

                                    if( minutes > 0 )
                                        builder.append( ", " );
                                }

                                if( minutes > 0 )
                                {
                                    builder.append( minutes );
                                    builder.append( " " );
                                    if( minutes == 1 )
                                    {
                                        builder.append( activity.getResources().getString( R.string.Minute ) );
                                    }
                                    else
                                    {
                                        builder.append( activity.getResources().getString( R.string.Minutes ) );
                                    }
                                }
                            }
                            durationLabel.setText( builder.toString() );
                        }
                    });

                    prompt.set24Hour(true);
                    Bundle bundle = new Bundle();
                    // Calendar is Serializable, so the current delay can travel in the fragment's
                    // argument bundle under this key.
                    bundle.putSerializable("TimePickerFragment", c);
                    prompt.setArguments(bundle);
                    // Display is left to the host, which owns the fragment manager.
                    listener.showFragment(prompt);
                }
            });

            final TextView nameField = (TextView) convertView.findViewById( R.id.text_alerts_NameField);
            final TextView descriptionView = (TextView) convertView.findViewById( R.id.text_alerts_AlertDescription);
            final CheckBox openedBox = (CheckBox) convertView.findViewById( R.id.checkBox_alerts_OpenedBox);
            final CheckBox closedBox = (CheckBox) convertView.findViewById( R.id.checkBox_alerts_ClosedBox);
            final CheckBox pushBox =  (CheckBox) convertView.findViewById( R.id.checkBox_alerts_PushBox);
            final CheckBox emailBox = (CheckBox) convertView.findViewById( R.id.checkBox_alerts_EmailBox);

            // The type string picks the description and the wording of the two state checkboxes;
            // any other type keeps whatever text the layout supplies.
            if(device.getType().equals("garagedooropener") || device.getType().equals("commercialdooropener")){
                descriptionView.setText(R.string.AlertDescriptionDoor);
                openedBox.setText(R.string.Opened);
                closedBox.setText(R.string.Closed);
            }
            else if(device.getType().equals("lamp")){
                descriptionView.setText(R.string.AlertDescriptionLight);
                openedBox.setText(R.string.TurnedOn);
                closedBox.setText(R.string.TurnedOff);
            }
            else if(device.getType().equals("gate")){
                descriptionView.setText(R.string.AlertDescriptionGate);
                openedBox.setText(R.string.Opened);
                closedBox.setText(R.string.Closed);
            }

            // Each checkbox is seeded from the draft before its listener is attached, so seeding
            // writes nothing back; after that every toggle writes straight into the draft at this
            // group's index.
            openedBox.setChecked(alerts.get(groupPosition).isNotifyOpened());
            openedBox.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged( CompoundButton compoundButton, boolean b )
                {
                    alerts.get( groupPosition ).setNotifyOpened( b );
                }
            } );

            closedBox.setChecked(alerts.get(groupPosition).isNotifyClosed());
            closedBox.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged( CompoundButton compoundButton, boolean b )
                {
                    alerts.get( groupPosition ).setNotifyClosed( b );
                }
            } );

            pushBox.setChecked(alerts.get(groupPosition).isNotifyPush());
            pushBox.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged( CompoundButton compoundButton, boolean b )
                {
                    alerts.get( groupPosition ).setNotifyPush( b );
                }
            } );

            emailBox.setChecked(alerts.get(groupPosition).isNotifyEmail());
            emailBox.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged( CompoundButton compoundButton, boolean b )
                {
                    alerts.get( groupPosition ).setNotifyEmail( b );
                }
            } );

            // Tapping the name opens a text dialog prefilled with the draft's current name.
            nameField.setText(alerts.get(groupPosition).getDisplayName());
            InstrumentationCallbacks.setOnClickListenerCalled( nameField,new View.OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( activity );
                    alertDialogBuilder.setTitle( R.string.EnterNameAlert );
                    final EditText input = new EditText( activity );
                    input.setInputType( InputType.TYPE_CLASS_TEXT );
                    input.setText( alerts.get( groupPosition )
                            .getDisplayName() );

                    final InputMethodManager imm =
                            (InputMethodManager) activity
                                    .getSystemService( Context.INPUT_METHOD_SERVICE );

                    // Pressing Done applies the name just as OK does, and returning false leaves
                    // the editor's default action handling in place.
                    input.setOnEditorActionListener( new TextView.OnEditorActionListener()
                    {
                        @Override
                        public boolean onEditorAction( TextView v, int actionId,
                                KeyEvent event )
                        {
                            if( actionId == EditorInfo.IME_ACTION_DONE )
                            {
                                String displayName = input.getText().toString();
                                alerts.get( groupPosition ).setDisplayName( displayName );
                                nameField.setText( displayName );
                                imm.hideSoftInputFromWindow( input.getWindowToken(), 0 );
                            }
                            return false;
                        }
                    } );
                    alertDialogBuilder.setView( input );
                    alertDialogBuilder.setPositiveButton( R.string.OK, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick( DialogInterface dialog, int id )
                        {
                            // OK commits the typed text even when it is empty; validateAlert
                            // catches that at save time.
                            String displayName = input.getText().toString();
                            alerts.get( groupPosition ).setDisplayName( displayName );
                            nameField.setText( displayName );
                            imm.hideSoftInputFromWindow( input.getWindowToken(), 0 );
                        }
                    } );

                    // Cancel leaves the draft as it was, unless Done already applied a name
                    // earlier.
                    alertDialogBuilder.setNegativeButton( R.string.Cancel,
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick( DialogInterface dialog, int id )
                                {
                                    dialog.cancel();
                                }
                            } );

                    alertDialogBuilder.show();
                }
            } );

            // In this branch the switch creates the device's default rule: any change builds a
            // rule from setDefaults, saves it, and on success enables it.
            final Switch defaultSwitch = (Switch) convertView.findViewById(R.id.switch_alerts_defaultSplit);
            defaultSwitch.setOnCheckedChangeListener( null );
            defaultSwitch.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(
                        CompoundButton buttonView, boolean isChecked )
                {
                    // The default rule is built from the device, not from the draft, so the form's
                    // values are neither used nor changed.
                    AlertRule tempRule = new AlertRule(device);
                    tempRule.setDefaults();
                    AppServices.getApiClient().saveRule(tempRule, new RuleSceneClient.RuleCallback() {
                        @Override
                        public void onRule(ApiRequest.ApiResponse retval, final AlertRule defaultRule) {
                            if (retval.isSuccess()) {
                                // The rule is added before the redraw so the lookup at the top of
                                // getChildView finds it and this group switches to the default
                                // branch.
                                defaultAlerts.add(defaultRule);
                                notifyDataSetChanged();

                                AppServices.getApiClient().setRuleEnabled(defaultRule, new RuleSceneClient.RuleCallback() {
                                    @Override
                                    public void onRule(final ApiRequest.ApiResponse response, final AlertRule rule) {

                                    }
                                });

                                TimingAnalytics.trackFlowWithoutDetail(true,
                                        TimingAnalytics.Outcome.SUCCESS, TimingAnalytics.ActionType.RULE);
                            } else {
                                // On failure only the dialog is shown; defaultAlerts is unchanged,
                                // so this group stays on the form branch.
                                showSaveFailure();
                            }
                        }
                    });
                }
            } );

            Button saveBtn = (Button)convertView.findViewById(R.id.button_alerts_SaveButton);
            InstrumentationCallbacks.setOnClickListenerCalled( saveBtn,new View.OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    // Enabled is set before validation, so the draft stays enabled even when
                    // validation fails.
                    alerts.get(groupPosition).setEnabled( true );
                    if( !validateAlert( alerts.get(groupPosition) ) )
                        return;

                    // The progress dialog stays up until the enable call answers or the save
                    // fails.
                    final ProgressDialog progress = new ProgressDialog(activity);
                    progress.setMessage("Saving Alert...");
                    progress.show();

                    // Saves the draft, then enables the returned rule; once enable answers,
                    // whatever its outcome, the draft is replaced with a fresh rule for the
                    // device. No redraw follows, so the visible form keeps its old values until
                    // the row is bound again.
                    AppServices.getApiClient().saveRule(alerts.get(groupPosition), new RuleSceneClient.RuleCallback() {
                        @Override
                        public void onRule(ApiRequest.ApiResponse retval, final AlertRule rule) {
                            if (retval.isSuccess()) {
                                AppServices.getApiClient().setRuleEnabled( rule, new RuleSceneClient.RuleCallback() {
                                    @Override
                                    public void onRule(final ApiRequest.ApiResponse response, final AlertRule resp) {
                                        alerts.set( groupPosition, new AlertRule( device ) );
                                        progress.dismiss();
                                    }
                                });

                                // Success is recorded as soon as the save succeeds, before the
                                // enable call answers.
                                TimingAnalytics.trackFlowWithoutDetail(true,
                                        TimingAnalytics.Outcome.SUCCESS, TimingAnalytics.ActionType.RULE);
                            } else {
                                progress.dismiss();
                                showSaveFailure();
                            }
                        }
                    });
                }
            } );
        }
        return convertView;
    }

    /**
     * Each device has exactly one settings row.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * Unlike child rows, group rows reuse convertView, since only the title and icon are set here.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        final Device device = (Device) getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) activity.getLayoutInflater();
            convertView = infalInflater.inflate(R.layout.rulessplit_item_expanded, parent, false);
        }
        ImageView deviceImage = (ImageView) convertView.findViewById(R.id.image_alerts_deviceIcon_split);
        TextView deviceTitle = (TextView) convertView.findViewById(R.id.text_alerts_deviceTitle);
        deviceTitle.setText(device.getDescription());
        deviceImage.setImageResource(device.getIconForType(device.getType()));
        return convertView;
    }

    /**
     * Ids are plain positions, so they do not stay with an item when the lists change.
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
