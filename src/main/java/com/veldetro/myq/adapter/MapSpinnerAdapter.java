/*
 * Shows the values of a string map in a spinner while keeping each value's key, so a selected
 * value can be turned back into its key. setEntries copies the map's entries into a list sorted
 * either by integer key or by value, and getCount, getItem and getView read only that list. The
 * super constructor gets no items, so ArrayAdapter's own storage stays empty and every row comes
 * from the overrides.
 */
package com.veldetro.myq.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class MapSpinnerAdapter extends ArrayAdapter {
    private List<Map.Entry<String, String>> entries;
    private boolean numericSort;
    private Activity activity;

    public MapSpinnerAdapter(Activity activity, int resourceId, Map<String, String> entries, boolean numericSort) {
        super(activity, resourceId);
        this.numericSort = numericSort;
        setEntries(entries);
        this.activity = activity;
    }

    /**
     * Strips everything after and including the DST suffix, #DST.
     * */
    public static String stripDstSuffix(String timezoneId) {
        // For example, "3600#DST" becomes "3600", and an id without the suffix is returned
        // unchanged.
        String modifiedTimezoneId = timezoneId;

        int dstSuffix = modifiedTimezoneId.indexOf("#DST");

        if (dstSuffix != -1) {
            modifiedTimezoneId = modifiedTimezoneId.substring(0, dstSuffix);
        }

        return modifiedTimezoneId;
    }


    /**
     * A linear scan in sorted order. With duplicate values the first entry in that order wins, and
     * a value not found gives null.
     */
    public String findKeyByValue(String value) {
        for (Map.Entry<String, String> entry : entries) {
            if (entry.getValue().equals(value)) {
                return entry.getKey();
            }
        }

        return null;
    }

    public String getKey(String value) {
        return findKeyByValue(value);
    }

    public void setItems(Map<String, String> entries) {
        setEntries(entries);
    }

    /**
     * Replaces the entries and sorts them but does not notify, so a shown spinner keeps its old
     * rows until notifyDataSetChanged is called.
     */
    public void setEntries(Map<String, String> entries) {
        this.entries = new ArrayList<Map.Entry<String, String>>(entries.entrySet());
        Collections.sort(this.entries, new EntryComparator());
    }

    /**
     * A value not found returns 0, selecting the first entry, never -1.
     */
    public int indexOfValue(String value) {
        for (int index = 0; index < entries.size(); index++) {
            Map.Entry<String, String> entry = entries.get(index);

            if (entry.getValue().equals(value)) {
                return index;
            }
        }

        return 0;
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Object getItem(int position) {
        return entries.get(position).getValue();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;


        // The ViewHolder is kept in the view's tag, so a recycled row skips the findViewById
        // lookup.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(android.R.layout.simple_spinner_item, null);

            holder = new ViewHolder();
            holder.label = (TextView) convertView.findViewById(android.R.id.text1);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.label.setText(entries.get(position).getValue());
        convertView.setTag(holder);

        return convertView;
    }

    /**
     * Numeric mode needs every key, after stripDstSuffix, to parse as an int; otherwise
     * Integer.valueOf throws NumberFormatException partway through the sort. For example, "-3600"
     * and "0#DST" compare as -3600 < 0.
     */
    private class EntryComparator implements Comparator {
        public int compareEntries(Map.Entry<String, String> entry1, Map.Entry<String, String> entry2) {
            int result;

            if (numericSort) {
                String key1 = MapSpinnerAdapter.stripDstSuffix(entry1.getKey());
                String key2 = MapSpinnerAdapter.stripDstSuffix(entry2.getKey());

                int intKey1 = Integer.valueOf(key1);
                int intKey2 = Integer.valueOf(key2);

                // Comparing directly, rather than returning intKey1 - intKey2, cannot overflow for
                // keys far apart.
                if (intKey1 < intKey2) {
                    result = -1;
                } else if (intKey1 > intKey2) {
                    result = 1;
                } else {
                    result = 0;
                }
            } else {
                // Value mode uses String.compareTo, which is case-sensitive, so "Zebra" sorts
                // before "apple".
                String key1 = entry1.getValue();
                String key2 = entry2.getValue();

                result = key1.compareTo(key2);
            }

            return result;
        }

        @Override
        public int compare(Object entry1, Object entry2) {
            return compareEntries((Map.Entry<String, String>) entry1, (Map.Entry<String, String>) entry2);
        }
    }

    private static class ViewHolder {
        public TextView label;
    }
}
