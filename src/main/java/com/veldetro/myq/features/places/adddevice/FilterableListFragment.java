/*
 * Shows a searchable, alphabetically sorted list built from the keys of a map passed in the
 * arguments under "search_arg". It reports the picked key and its mapped value to a listener.
 * Typing filters the adapter, and the clear button empties the box, which runs the filter again. A
 * tap reports the item and closes the screen with a back press only when a listener is set;
 * without one, taps do nothing.
 */
package com.veldetro.myq.features.places.adddevice;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.myq.activity.NavigationActivity;
import com.veldetro.myq.adapter.FilterableArrayAdapter;
import com.veldetro.myq.fragment.BaseHeaderFragment;
import com.veldetro.myq.logging.AppLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class FilterableListFragment extends BaseHeaderFragment
{
    /**
     * Receives the position in the list as currently filtered, the row's key text and the value
     * mapped to that key.
     */
    public interface OnItemChosenListener
    {
        void onItemChosen(int position, String isoCode, String countryCode);
    }

    private FilterableArrayAdapter adapter;
    private OnItemChosenListener itemChosenListener;

    public void setOnItemChosenListener(OnItemChosenListener listener)
    {
        itemChosenListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        setContentLayout(R.layout.fragment_filterable_list);
        updateButtons(true, false);
        // getArguments must be non-null here, but the map itself may be absent, which leaves the
        // list empty.
        final HashMap<String, String> searchArgs = (HashMap<String, String>) getArguments().getSerializable("search_arg");

        List<String> searchItems = new ArrayList<>();

        if (searchArgs != null)
        {
            searchItems.addAll(searchArgs.keySet());
        }

        // HashMap keys come out in no set order, so they are sorted; for example {"US", "CA",
        // "MX"} is listed as CA, MX, US.
        Collections.sort(searchItems);

        adapter = new FilterableArrayAdapter(getActivity(), R.layout.simple_list_text, new ArrayList<>(searchItems));

        ListView listView = (ListView) rootView.findViewById(R.id.list_filterable);
        listView.setAdapter(adapter);

        final EditText filterEditText = (EditText) rootView.findViewById(R.id.edit_filterable_list_filter);

        filterEditText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                AppLog.debug(this, "Text changed.");
                // The text is trimmed before filtering, so "  ca " filters the same as "ca".
                adapter.getFilter().filter(s.toString().trim());
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });

        ImageButton clearFilterButton = (ImageButton) rootView.findViewById(R.id.imgbtn_filterable_clear_filter);
        InstrumentationCallbacks.setOnClickListenerCalled(clearFilterButton, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Setting empty text fires onTextChanged, which runs the filter again with an
                // empty string.
                filterEditText.setText("");
            }
        });

        InstrumentationCallbacks.setOnItemClickListenerCalled(listView, new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The key is read from the tapped row's text, because under a filter the position
                // no longer matches an index in the sorted key list.
                String isoCode = ((TextView)view).getText().toString();

                if (itemChosenListener != null)
                {
                    // searchArgs cannot be null here: a null map gives an empty list, so no row
                    // can be tapped.
                    String countryCode = searchArgs.get(isoCode);
                    itemChosenListener.onItemChosen(position, isoCode, countryCode);
                    ((NavigationActivity) getActivity()).hideKeyboard();
                    getActivity().onBackPressed();
                }
            }
        });

        return rootView;
    }
}
