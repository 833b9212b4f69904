/*
 * Filters a list of strings by case-insensitive substring matching. The constructor copies the
 * full list into allItems. performFiltering matches against that copy on the Filter's worker
 * thread, and publishResults swaps the matches into the adapter's shown list. Narrowing and then
 * widening the text therefore works from the originals each time.
 */
package com.veldetro.myq.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.Locale;

public class FilterableArrayAdapter extends ArrayAdapter<String> implements Filterable {

    private StringFilter filter;
    /**
     * Unfiltered items. Only the constructor fills this list, and filtering never changes it.
     */
    private ArrayList<String> allItems = new ArrayList<>();

    public FilterableArrayAdapter(Activity activity, int resId, ArrayList<String> activitiesList) {
        super(activity, resId, activitiesList);
        allItems.addAll(activitiesList);
    }

    @Override
    public Filter getFilter() {
        // Created on first request and then reused for every later call.
        if (filter == null) {
            filter = new StringFilter();
        }

        return filter;
    }

    public class StringFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            int count = 0;

            // A null or empty constraint restores the full list.
            if (!TextUtils.isEmpty(constraint)) {
                ArrayList<String> filterList = new ArrayList<>();
                ArrayList<String> allItemsCopy = new ArrayList<>();
                synchronized (this) {
                    allItemsCopy.addAll(allItems);            // Process a copy of our complete list
                }

                for (String value : allItemsCopy) {
                    // Both sides are lowercased in the default locale, so "ar" matches "Garage"
                    // and "ARCH".
                    if (value.toLowerCase(Locale.getDefault()).contains(constraint.toString().toLowerCase(Locale.getDefault()))) {
                        filterList.add(value);
                    }
                }

                results.values = filterList;
                count = filterList.size();
            } else {
                results.values = allItems.clone();
                count = allItems.size();
            }

            results.count = count;
            return results;
        }

        @Override
        protected void publishResults(CharSequence contraint, FilterResults results) {
            // Runs on the UI thread. The shown list is cleared and refilled from the results, one
            // add at a time.
            ArrayList<String> newValues = (ArrayList<String>) results.values;

            notifyDataSetChanged();           // Update the adapter from our filtered list
            clear();
            for (String value : newValues) {
                add(value);
            }
            notifyDataSetChanged();
        }
    }
}
