/*
 * Shows navigation drawer entries, each with a title and an icon, taken from three parallel lists
 * indexed by row position. The tag at each row's position is set on its view, so it can be read
 * from a clicked row.
 */
package com.veldetro.myq.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldetro.android.craftsman.assurelink.R;

import java.util.List;

public class DrawerListAdapter extends ArrayAdapter<String> {
    private Activity activity;
    private List<Integer> iconIds;
    private List<String> tags;

    public DrawerListAdapter(Activity activity, int resId, List<String> items, List<Integer> iconIds, List<String> tags) {
        super(activity, resId, items);
        this.activity = activity;
        this.iconIds = iconIds;
        this.tags = tags;
    }

    /**
     * Refills all three lists in place, including the icon and tag lists passed to the
     * constructor. They must stay the same length, because getView reads one position from each.
     * Returns this so calls can be chained.
     */
    public DrawerListAdapter updateItems(List<String> items, List<Integer> icons, List<String> tags) {
        clear();
        addAll(items);

        iconIds.clear();
        iconIds.addAll(icons);

        this.tags.clear();
        this.tags.addAll(tags);

        return this;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            convertView = inflater.inflate(R.layout.drawer_list_item, parent, false);
        }

        TextView title = (TextView) convertView.findViewById(R.id.text_drawer_item);
        title.setText(getItem(position));
        convertView.setTag(tags.get(position));

        ImageView image = (ImageView) convertView.findViewById(R.id.icon);
        image.setImageResource(iconIds.get(position));

        return convertView;
    }
}
