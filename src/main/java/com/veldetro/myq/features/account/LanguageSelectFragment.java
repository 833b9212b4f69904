/*
 * Lets the user pick one of five languages from a radio group and reports each pick as a
 * two-letter code to an optional listener. A caller can preset the current code with
 * setLanguageCode before the view is created, and onCreateView then checks the matching button.
 * The host activity must be a BaseActivity, because it is cast in onCreate and its support action
 * bar is shown and titled in onCreateView.
 */
package com.veldetro.myq.features.account;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.myq.base.BaseActivity;

public class LanguageSelectFragment extends Fragment
{
    /**
     * Set in onCreate. The lifecycle runs onCreate before onCreateView, which is the only place
     * this field is used.
     */
    private BaseActivity activity;
    private LanguageListener listener;

    private RadioGroup languageGroup;

    /**
     * Current code. It is null until setLanguageCode or a radio check sets it.
     */
    private String languageCode;

    public interface LanguageListener
    {
        public void onLanguageChanged(String languageCode);
    }

    /**
     * Maps the stored code to a radio id, for example "de" to radio_language_de. A null code or
     * "en" maps to English. Any other code returns without checking anything, so no button stays
     * selected.
     */
    private void restoreLanguageSelection()
    {
        RadioGroup group = languageGroup;
        int id;

        if (languageCode == null || languageCode.equals("en"))
        {
            id = R.id.radio_language_en;
        }
        else if (languageCode.equals("es"))
        {
            id = R.id.radio_language_es;
        }
        else if (languageCode.equals("de"))
        {
            id = R.id.radio_language_de;
        }
        else if (languageCode.equals("fr"))
        {
            id = R.id.radio_language_fr;
        }
        else if (languageCode.equals("nl"))
        {
            id = R.id.radio_language_nl;
        }
        else
        {
            // Unknown language, leave the selection untouched
            return;
        }

        // The change listener is already registered in onCreateView, so checking a button that was
        // not already checked also runs handleLanguageChecked and notifies the listener with the
        // same code.
        group.check(id);
    }

    /**
     * Maps a checked radio id back to its code. An unmatched id, such as -1 after the group is
     * cleared, keeps the previous code, but the listener is still called with it.
     */
    private void handleLanguageChecked(int checked)
    {
        switch (checked)
        {
            case R.id.radio_language_en:
                languageCode = "en";
                break;

            case R.id.radio_language_es:
                languageCode = "es";
                break;

            case R.id.radio_language_de:
                languageCode = "de";
                break;

            case R.id.radio_language_fr:
                languageCode = "fr";
                break;

            case R.id.radio_language_nl:
                languageCode = "nl";
                break;

            default:
                break;
        }

        if (listener != null)
        {
            listener.onLanguageChanged(languageCode);
        }
    }

    public void setListener(LanguageListener listener)
    {
        this.listener = listener;
    }

    /**
     * Affects the initial check only if called before onCreateView. A later call changes the
     * stored code without updating the radio group.
     */
    public void setLanguageCode(String languageCode)
    {
        this.languageCode = languageCode;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        activity = (BaseActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_language_select, container, false);

        activity.getSupportActionBar().show();
        activity.setTitle(R.string.Select_Language);

        languageGroup = (RadioGroup)view.findViewById(R.id.radiogrp_language);
        languageGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                handleLanguageChecked(checkedId);
            }
        });

        // With no preset code, nothing is checked, which leaves the English default in
        // restoreLanguageSelection unreachable from here.
        if (languageCode != null)
        {
            restoreLanguageSelection();
        }

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();

    }
}
