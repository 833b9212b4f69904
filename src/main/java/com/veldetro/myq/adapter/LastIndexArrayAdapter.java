/*
 * ArrayAdapter that reports the index of its last item, which is -1 while the adapter is empty.
 */
package com.veldetro.myq.adapter;

import android.app.Activity;
import android.widget.ArrayAdapter;

import java.util.List;

public class LastIndexArrayAdapter extends ArrayAdapter
{
	public LastIndexArrayAdapter( Activity activity, int resId, List objects )
	{
		super( activity, resId, objects );
	}
	
	public int getLastIndex( )
	{
		return getCount( ) - 1;
	}
}
