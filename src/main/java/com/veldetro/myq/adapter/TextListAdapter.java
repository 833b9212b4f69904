/*
 * Lists devices by display name, each in a row inflated from the given layout with the name
 * written into the given text view id.
 */
package com.veldetro.myq.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.veldetro.android.liftmaster.myq.ViewUtils;
import com.veldetro.myq.alerts.Device;

import java.util.List;

public class TextListAdapter extends ArrayAdapter<Device>{
	
	private int layoutResId;
	private int textResId;
	
	public TextListAdapter(Activity activity, int layoutRId, int textRId, List<Device> list) {
		super(activity, layoutRId, textRId, list);
		layoutResId = layoutRId;
		textResId = textRId;	
	}	

	/**
	 * Clears the adapter, then adds each device in order, and returns the adapter.
	 */
	public TextListAdapter replaceItems(List<Device> list) {
		clear();
		for(Device item : list) {
			add(item);
		}		
		return this;
	}
	
	@Override
	  public View getView(int position, View rowView, ViewGroup parent) {
	    // reuse views
	    if (rowView == null) {
	    	LayoutInflater inflater = LayoutInflater.from(getContext());
	    	rowView = inflater.inflate(layoutResId, parent, false);
	    }
	    
	    // Replaces ArrayAdapter's default binding, which would show toString, with the device's
	    // display name.
	    ViewUtils.setTextById(rowView, textResId, getItem(position).getDisplayName(getContext()));
	    
	    return rowView;
	}
}
