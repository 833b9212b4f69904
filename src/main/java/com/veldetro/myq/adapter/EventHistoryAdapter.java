/*
 * Sorts history events newest first, splits them into runs that share a day of year, and presents
 * them as one flat list in which each run is preceded by a header row. getCount, getItem and
 * getView all walk the groups with the same offset arithmetic, so the group list built by
 * groupByDay is the state they share. Event rows show a summary and an icon, and Nest camera
 * events that have an animated image open their details in the hosting activity when tapped.
 */
package com.veldetro.myq.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.myq.activity.HomeTabsActivity;
import com.veldetro.myq.alerts.HistoryEvent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TimeZone;

public class EventHistoryAdapter extends BaseAdapter
{

	private ArrayList<HistoryEvent> events;
	private ArrayList<ArrayList<HistoryEvent>> groups;
	private Activity activity;

	public EventHistoryAdapter( Activity activity, ArrayList<HistoryEvent> events )
	{
		this.activity = activity;
		groupByDay( events );
		this.events = events;
	}

	/**
	 * Sorts the given list in place by event time, descending, then starts a new group whenever an
	 * event's day of year differs from the previous one. The first event always opens a group
	 * because currentGroup is still null.
	 */
	private void groupByDay( ArrayList<HistoryEvent> events )
	{
		Collections.sort( events, new Comparator( )
		{
			public int compareByTime( HistoryEvent h1, HistoryEvent h2 )
			{
				return h2.getEventTime( ).compareTo( h1.getEventTime( ) );
			}

			@Override
			public int compare( Object lhs, Object rhs )
			{
				return compareByTime( (HistoryEvent) lhs, (HistoryEvent) rhs );
			}
		} );

		groups = new ArrayList<ArrayList<HistoryEvent>>( );
		Calendar cmp = Calendar.getInstance( TimeZone.getDefault( ) );
		cmp.set( Calendar.DAY_OF_YEAR, cmp.get( Calendar.DAY_OF_YEAR ) + 180 );

		ArrayList<HistoryEvent> currentGroup = null;
		for( HistoryEvent event : events )
		{
			if( currentGroup == null || event.getEventTime( ).get( Calendar.DAY_OF_YEAR ) != cmp.get( Calendar.DAY_OF_YEAR ) )
			{
				if( currentGroup != null )
					groups.add( currentGroup );

				currentGroup = new ArrayList<HistoryEvent>( );
				cmp.set( Calendar.DAY_OF_YEAR, event.getEventTime( ).get( Calendar.DAY_OF_YEAR ) );
			}

			currentGroup.add( event );
		}

		if( currentGroup != null )
			groups.add( currentGroup );

		this.events = events;
	}

	/**
	 * Rebuilds the groups from the new list; the list view refreshes only after
	 * notifyDataSetChanged is called.
	 */
	public void setEvents( ArrayList<HistoryEvent> events )
	{
		groupByDay( events );
	}

	@Override
	public int getCount( )
	{
		/* one header item per group */
		int sum = groups.size( );
		Iterator<ArrayList<HistoryEvent>> iter = groups.iterator( );

		/* get full list size */
		while( iter.hasNext( ) )
			sum += iter.next( ).size( );

		return sum;
	}

	@Override
	public Object getItem( int position )
	{
		// Each group takes size + 1 positions. With groups of 2 and 3 events, position 4 passes
		// the first group's 3 positions, leaving 1, which is the first event of the second group.
		// Headers give the first event's formatted time, events give their summary, and positions
		// past the end give null.
		Iterator<ArrayList<HistoryEvent>> iter = groups.iterator( );

		/* Iterate on the index that fall into each category */
		while( iter.hasNext( ) )
		{
			ArrayList<HistoryEvent> group = iter.next( );
			int groupSize = group.size( ) + 1;

			/* group header: the formatted time of the first event */
			if( position == 0 )
			{
				if( group.size( ) > 0 )
				{
					return ( group.get( 0 ) ).formatTime( activity );
				}

				return null;
			}
			else if( position < groupSize )
				return group.get( position - 1 ).getSummary( activity );
			else
				position -= groupSize;
		}

		return null;
	}

	@Override
	public long getItemId( int position )
	{
		return position;
	}

	@Override
	public View getView( int position, View convertView, ViewGroup parent )
	{
		// A new layout is inflated for every header and event row; convertView is returned
		// unchanged only for an empty group or a position past the end.
		LayoutInflater inflater = LayoutInflater.from( this.activity );

		Iterator<ArrayList<HistoryEvent>> iterator = this.groups.iterator( );
		while( iterator.hasNext( ) )
		{
			ArrayList<HistoryEvent> iterator2 = iterator.next( );
			int groupSize = iterator2.size( ) + 1;

			if( position == 0 )
			{
				if( iterator2.size( ) > 0 )
				{
					View placeHolderView = inflater.inflate( R.layout.event_item_heading, parent, false );
					TextView text = (TextView) placeHolderView.findViewById( R.id.text_event_heading_header );
					text.setText( iterator2.get( 0 ).formatTime( this.activity ) );
					return placeHolderView;
				}

				return convertView;
			}
			else if( position < groupSize )
			{

				convertView = inflater.inflate( R.layout.event_item, parent, false );
				TextView textView = (TextView) convertView.findViewById( R.id.text_event_item );
				ImageView eventIcon = (ImageView) convertView.findViewById( R.id.event_icon );

				final HistoryEvent event = iterator2.get( position - 1 );
				textView.setText( event.getSummary( this.activity ) );

				// event icon
				int iconId = !event.isScene( ) ? R.drawable.ic_history_alerts : R.drawable.ic_history_schedules;
				eventIcon.setImageResource( iconId );

				// Only Nest camera events with a non-empty animated image URL get the camera icon
				// and a click handler.
				if( !event.isNestCamera( ) || event.getAnimatedImageUrl( ).isEmpty( ) )
					return convertView;

				ImageView cameraIcon = (ImageView) convertView.findViewById( R.id.camera_icon );
				cameraIcon.setVisibility( View.VISIBLE );

				InstrumentationCallbacks.setOnClickListenerCalled(convertView, new View.OnClickListener( )
				{
					@Override
					public void onClick( View v )
					{
						// The hosting activity must be a HomeTabsActivity for this cast to
						// succeed.
						HomeTabsActivity activity = (HomeTabsActivity) EventHistoryAdapter.this.activity;
						activity.openEventDetails( event );
					}
				} );

				return convertView;
			}
			else
			{
				position -= groupSize;
			}
		}

		return convertView;
	}

	@Override
	public void notifyDataSetChanged( )
	{
		super.notifyDataSetChanged( );
	}
}
