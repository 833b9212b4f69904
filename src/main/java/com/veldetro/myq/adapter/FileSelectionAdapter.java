/*
 * Supplies list rows for a set of File objects: a directory shows a folder icon, and any other
 * file shows a radio button. The constructor copies the given files into the adapter's own list,
 * so later changes to the caller's list are not seen here. One selected position is kept, and
 * getView checks the radio only in the row at that position. setSelectedPosition does not notify
 * the list, so the caller must trigger a redraw for rows already on screen to show the new
 * selection.
 */
package com.veldetro.myq.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.veldetro.android.craftsman.assurelink.R;

import java.io.File;
import java.util.ArrayList;

public class FileSelectionAdapter extends BaseAdapter
{
    //////////////////////////////////////
    // Members
    //////////////////////////////////////
    private Activity activity;
    private ArrayList<File> files = new ArrayList<>();
    /**
     * -1 matches no row position, so no radio is checked until a selection is set.
     */
    private int selectedPosition = -1;

    //////////////////////////////////////
    // Initialize
    //////////////////////////////////////
    public FileSelectionAdapter(Activity activity, ArrayList<File> files)
    {
        this.activity = activity;
        // The elements are copied rather than the list being kept, and a null list throws here.
        this.files.addAll(files);
    }

    //////////////////////////////////////
    // methods
    //////////////////////////////////////
    private void updateRowVisibility(File file, FileViewHolder holder)
    {
        // Each branch sets both views because a recycled row may still hold the other kind's
        // visibility.
        if(file.isDirectory())
        {
            holder.folderIcon.setVisibility(View.VISIBLE);
            holder.radio.setVisibility(View.GONE);
        }
        else
        {
            holder.folderIcon.setVisibility(View.GONE);
            holder.radio.setVisibility(View.VISIBLE);
        }
    }

    public int getSelectedPosition()
    {
        return selectedPosition;
    }

    public void setSelectedPosition(int selectedPosition)
    {
        this.selectedPosition = selectedPosition;
    }

    //////////////////////////////////////
    // overrides
    //////////////////////////////////////

    @Override
    public int getCount()
    {
        return files.size();
    }

    @Override
    public Object getItem(int i)
    {
        return files.get(i);
    }

    @Override
    public long getItemId(int i)
    {
        // The id is just the position, so it is not stable if the list contents change.
        return i;
    }

    @NonNull
    @Override
    public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent)
    {
        File file = files.get(position);
        FileViewHolder holder;

        // New rows are inflated once and their child views are cached in the tag, so recycled rows
        // skip the findViewById lookups.
        if(convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.listview_radio_item, parent, false);
            holder = new FileViewHolder();
            holder.radio = (RadioButton)convertView.findViewById(R.id.radio_fileselection);
            holder.filename = (TextView)convertView.findViewById(R.id.text_filename);
            holder.folderIcon = (ImageView)convertView.findViewById(R.id.image_folder);
            convertView.setTag(holder);
        }
        else
            holder = (FileViewHolder)convertView.getTag();

        // This runs on every bind, because a recycled row may still show the check from the row it
        // showed before.
        holder.radio.setChecked(position == selectedPosition);
        holder.filename.setText(file.getName());
        updateRowVisibility(file, holder);
        return convertView;
    }

    //////////////////////////////////////
    // internal class
    //////////////////////////////////////
    static class FileViewHolder
    {
        /**
         * The outer adapter reads these private fields directly, which Java allows for a nested
         * class.
         */
        private RadioButton radio;
        private TextView filename;
        private ImageView folderIcon;
    }
}
