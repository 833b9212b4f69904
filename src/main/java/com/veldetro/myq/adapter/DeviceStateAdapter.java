/*
 * Shows the devices of a schedule event as rows, each with a checkbox that includes the device in
 * the event and a switch or toggle that picks the state it should be set to. Selections are read
 * from and written to the Automation store obtained from the hosting ScheduleEventActivity, keyed
 * by each device's connect server id. getView finds or builds a DeviceState, attaches it and the
 * note text to the buttons as tags, wires the listeners, then calls bindState to set labels and
 * the checked state. The listeners read those tags back, so they act on whatever the row is
 * currently bound to.
 */
package com.veldetro.myq.adapter;

import android.app.Activity;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.android.liftmaster.myq.MyqUtils;
import com.veldetro.myq.alerts.Automation;
import com.veldetro.myq.alerts.Automation.DeviceState;
import com.veldetro.myq.alerts.Device;
import com.veldetro.myq.features.scheduling.ScheduleEventActivity;

import java.util.List;
import java.util.Locale;

public class DeviceStateAdapter extends ArrayAdapter<Device>
{

	private Activity activity;
	private int layoutResId;
	private Automation stateStore;
	/**
	 * Maximum caption lengths for truncateWithEllipsis: the short one for thermostat and light
	 * switches, the long one for door toggle buttons.
	 */
	private final int shortLabelLength = 5;
	private final int longLabelLength = 10;

	public DeviceStateAdapter( Activity activity, int resId, List<Device> devices )
	{
		super(activity, resId, devices);
		this.activity = activity;
		this.layoutResId = resId;
		// The activity must be a ScheduleEventActivity; the result of its onAccountChanged becomes
		// the shared store of selected device states.
		this.stateStore = ( (ScheduleEventActivity) this.activity ).onAccountChanged( );
	}

	/**
	 * Thermostats and lights are cast to Switch and doors to ToggleButton, so the view passed in
	 * must match the device type; other device types keep empty labels. The full uppercase labels
	 * are stored as tags because the captions may be truncated, while the listeners compare
	 * against and display the untruncated text.
	 */
	private void bindState( Device device, CompoundButton toggleButton, TextView noteText )
	{
		Resources resources = this.activity.getResources( );
		toggleButton.setVisibility( View.VISIBLE );
		String off = "";
		String on = "";

		if( device.isThermostat( ) )
		{
			Switch switchButton = (Switch) toggleButton;
			off = resources.getString( R.string.NestAway ).toUpperCase( Locale.getDefault( ) );
			on = resources.getString( R.string.NestHome ).toUpperCase( Locale.getDefault( ) );
			switchButton.setTextOff( MyqUtils.truncateWithEllipsis( off, this.shortLabelLength ) );
			switchButton.setTextOn( MyqUtils.truncateWithEllipsis( on, this.shortLabelLength ) );
		}
		else if( device.isDoorDevice( ) )
		{
			ToggleButton switchButton = (ToggleButton) toggleButton;
			off = resources.getString( R.string.To_Close ).toUpperCase( Locale.getDefault( ) );
			on = resources.getString( R.string.To_Close ).toUpperCase( Locale.getDefault( ) );
			switchButton.setTextOff( MyqUtils.truncateWithEllipsis( off, this.longLabelLength ) );
			switchButton.setTextOn( MyqUtils.truncateWithEllipsis( on, this.longLabelLength ) );
		}
		else if( device.isLight( ) )
		{
			Switch switchButton = (Switch) toggleButton;
			off = resources.getString( R.string.To_Off ).toUpperCase( Locale.getDefault( ) );
			on = resources.getString( R.string.To_On ).toUpperCase( Locale.getDefault( ) );
			switchButton.setTextOff( MyqUtils.truncateWithEllipsis( off, this.shortLabelLength ) );
			switchButton.setTextOn( MyqUtils.truncateWithEllipsis( on, this.shortLabelLength ) );
		}
		toggleButton.setTag( R.id.button_textOff, off );
		toggleButton.setTag( R.id.button_textOn, on );

		// The DeviceState tag is set by getView before this call. The button is checked only when
		// the saved state equals the on label ignoring case; for example, a light saved with the
		// To_On text becomes checked, while a missing or empty state leaves it unchecked and the
		// note text untouched.
		DeviceState state = (DeviceState) toggleButton.getTag( );
		if( state != null && !state.getState( ).isEmpty( ) )
		{
			String stateText = state.getState( );
			if( stateText.equalsIgnoreCase( (String) toggleButton.getTag( R.id.button_textOn ) ) )
				toggleButton.setChecked( true );
			else
				toggleButton.setChecked( false );

			noteText.setText( state.getState( ) );
		}
		else
			toggleButton.setChecked( false );
	}

	/**
	 * Clears the adapter, then adds each device from the list in order, and returns the adapter.
	 */
	public DeviceStateAdapter replaceItems( List<Device> list )
	{
		this.clear( );
		for( Device item : list )
		{
			this.add( item );
		}
		return this;
	}

	@Override
	public View getView( int position, View rowView, ViewGroup parent )
	{
		final Device device = this.getItem( position );

		if( rowView == null )
		{
			LayoutInflater inflater = LayoutInflater.from( this.getContext( ) );
			rowView = inflater.inflate( this.layoutResId, parent, false );
		}

		// A stored selection is reused when present; otherwise a detached DeviceState is built
		// from the device, and it joins the store only when the checkbox is checked.
		DeviceState state = this.stateStore.findDeviceState( device.getConnectServerDeviceId( ) );
		if( state == null )
		{
			state = new DeviceState( );
			state.setDeviceId( device.getMyQDeviceId( ) );
			state.setSerialNumber( device.getConnectServerDeviceId( ) );
			state.setName( device.getDisplayName( this.activity ) );
		}

		CompoundButton switchButton = null;
		View includedSwitchButton = null;
		// Door devices use the toggle button and all others the switch; the other one of the pair
		// is hidden so a recycled row never shows both.
		if( device.isDoorDevice( ) )
		{
			switchButton = (CompoundButton) rowView.findViewById( R.id.toggle_states_button );
			includedSwitchButton = rowView.findViewById( R.id.switch_button );
		}
		else
		{
			switchButton = (CompoundButton) rowView.findViewById( R.id.switch_button );
			includedSwitchButton = rowView.findViewById( R.id.toggle_states_button );
		}
		includedSwitchButton.setVisibility( View.GONE );

		final CheckBox checkBox = (CheckBox) rowView.findViewById( R.id.check_states_device );

		TextView deviceName = (TextView) rowView.findViewById( R.id.text_states_device_name );
		deviceName.setText( state.getName( ) );
		// Tapping the name or the note text selects the device by checking the checkbox, which
		// runs the checkbox listener below.
		InstrumentationCallbacks.setOnClickListenerCalled(deviceName, new View.OnClickListener( )
		{
			@Override
			public void onClick( View v )
			{
				checkBox.setChecked( true );
			}
		} );

		TextView noteText = (TextView) rowView.findViewById( R.id.device_state );
		InstrumentationCallbacks.setOnClickListenerCalled(noteText, new View.OnClickListener( )
		{
			@Override
			public void onClick( View v )
			{
				checkBox.setChecked( true );
			}
		} );

		switchButton.setVisibility( View.VISIBLE );
		// The listener reads the state and note view from these tags, so they are set before any
		// setChecked call on this button.
		switchButton.setTag( state );
		switchButton.setTag( R.id.device_state_id, noteText );
		switchButton.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener( )
		{
			@Override
			public void onCheckedChanged( CompoundButton buttonView, boolean isChecked )
			{
				TextView stateText = (TextView) buttonView.getTag( R.id.device_state_id );
				DeviceState state = (DeviceState) buttonView.getTag( );
				// The device is looked up again by serial number, which getView filled with the
				// connect server id.
				Device device = AppServices.getDeviceManager( ).getDeviceById( state.getSerialNumber( ) );
				String textDisableOff = (String) buttonView.getTag( R.id.button_textOff );
				String textDisableOn = (String) buttonView.getTag( R.id.button_textOn );
				boolean isDoorDevice = device.isDoorDevice( );

				if( isDoorDevice )
				{
					// A door already in the store cannot be switched to the unchecked side: a
					// warning naming the device is shown, the toggle is forced back on, and the
					// return skips the note update. A door not yet in the store only turns gray.
					if( !isChecked )
					{
						DeviceState state1 = DeviceStateAdapter.this.stateStore.findDeviceState( state.getSerialNumber( ) );
						if( state1 != null )
						{
							( (ScheduleEventActivity) DeviceStateAdapter.this.activity ).getHelper( ).showPositiveDialog( R.string.Blank,
									R.string.GDO_Security_Warning, R.string.OK, null, new Object[] { state.getName( ) } );
							buttonView.setChecked( true );
						}
						else
						{
							buttonView.setBackgroundColor( ContextCompat.getColor( DeviceStateAdapter.this.activity, R.color.button_light_gray ) );
						}
						return;
					}
					else
					{
						// Checking a door paints it blue and falls through to store the on label.
						buttonView.setBackgroundColor( ContextCompat.getColor( DeviceStateAdapter.this.getContext( ), R.color.veldetroBlue ) );
					}
				}

				if( isChecked )
					stateText.setText( textDisableOn );
				else
					stateText.setText( textDisableOff );

				// The note shows the full label, and that same text becomes the saved state.
				if( state != null )
					state.setState( stateText.getText( ).toString( ) );
			}
		} );

		checkBox.setTag( state );
		checkBox.setTag( R.id.device_button_id, switchButton );
		checkBox.setTag( R.id.device_state_id, noteText );
		// The checkbox shows whether the store already holds a state for this device.
		checkBox.setChecked( DeviceStateAdapter.this.stateStore.hasDeviceState( device.getConnectServerDeviceId( ) ) );
		checkBox.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener( )
		{
			@Override
			public void onCheckedChanged( CompoundButton buttonView, boolean isChecked )
			{
				DeviceState state1 = (DeviceState) buttonView.getTag( );
				TextView stateText = (TextView) buttonView.getTag( R.id.device_state_id );
				CompoundButton buttonState = (CompoundButton) buttonView.getTag( R.id.device_button_id );
				// Selecting a device with no stored state gives it a starting state, the off label
				// for switches and the on label with the toggle checked for doors, then adds it to
				// the store and enables the button.
				if( isChecked )
				{
					DeviceState state = DeviceStateAdapter.this.stateStore.findDeviceState( state1.getSerialNumber( ) );
					if( state == null )
					{
						boolean isDoorDevice = AppServices.getDeviceManager( ).getDeviceById( state1.getSerialNumber( ) ).isDoorDevice( );

						if( !isDoorDevice )
						{
							stateText.setText( (String) buttonState.getTag( R.id.button_textOff ) );
						}
						else
						{
							stateText.setText( (String) buttonState.getTag( R.id.button_textOn ) );
							buttonState.setChecked( true );
						}

						state1.setState( stateText.getText( ).toString( ) );
						DeviceStateAdapter.this.stateStore.addDeviceState( state1 );
						buttonState.setEnabled( true );
					}
				}
				else
				{
					// Deselecting removes the stored state and resets the row: empty state and
					// note, button unchecked and disabled.
					DeviceStateAdapter.this.stateStore.removeDeviceState( state1.getSerialNumber( ) );
					state1.setState( "" );
					stateText.setText( "" );
					buttonState.setChecked( false );
					buttonState.setEnabled( false );
				}
			}
		} );

		// Runs after both listeners are attached, so a checked change made here reaches the switch
		// listener.
		this.bindState( device, switchButton, noteText );

		// The state button is usable only while the device is selected.
		if( checkBox.isChecked( ) )
			switchButton.setEnabled( true );
		else
			switchButton.setEnabled( false );

		return rowView;
	}
}
