/*
 * Static helpers that act on Android views looked up by id. They show and hide children, wire
 * buttons and click listeners through the AppDynamics instrumentation callback, set and read text,
 * and open or close the soft keyboard. Most lookups quietly skip an id the layout lacks.
 */
package com.veldetro.android.liftmaster.myq;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.veldetro.android.craftsman.assurelink.R;

public class ViewUtils {

    /** Hide all children of the viewGroup and then show only the one specified by 'childToShow'. */
    public static View showOnlyChild(final ViewGroup parent, final int childToShow) {
        // Only direct children are hidden, while findViewById searches the whole subtree. If the
        // id is absent, null is returned and every child stays hidden.
        final int childCount = parent.getChildCount();
        for(int x=0; x<childCount; x++) {
            parent.getChildAt(x).setVisibility(View.GONE);
        }

        final View view = parent.findViewById(childToShow);
        if(view != null) {
            view.setVisibility(View.VISIBLE);
            parent.bringChildToFront(view);
        }

        return view;
    }

    /** Called on a 'view' wrapping a button to set the text of the button as well as the listener. */
    public static Button setupButton(final View view, final int buttonId, final int buttonText, final View.OnClickListener listener) {
        final Button button = (Button) view.findViewById(buttonId);

        if(button != null) {
            // Text ids of 0 or less keep the layout's text; the button is shown either way.
            if(buttonText > 0) {
                button.setText(view.getContext().getString(buttonText));
            }
            button.setVisibility(View.VISIBLE);
            InstrumentationCallbacks.setOnClickListenerCalled(button, listener);
        }

        return button;
    }

    public static String getTrimmedText(final EditText view) {
        String text = "";

        if(view != null) {
            // Returns an empty string rather than null for a missing view.
            text = view.getText().toString().trim();
        }

        return text;
    }

    /** Close the keyboard if it's up. */
    public static void hideKeyboard(final Context context, final View view) {
        if(context != null && view != null) {
            final InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Uses the window token of the view's top-level window, so any view attached to that
            // window works.
            imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
        }
    }

    public static void hideView(final View parent, final int viewId) {
        final View view = parent.findViewById(viewId);

        if(view != null) {
            view.setVisibility(View.GONE);
        }
    }

    public static void setTextById(final View parent, final int viewId, final String value) {
        setTextIfValid((TextView) parent.findViewById(viewId), value);
    }

    public static void setClickListenerRecursive(final View parent, final View.OnClickListener listener) {
        // The same listener goes on this view and, depth first, on every descendant, so a tap
        // anywhere in the tree reaches it.
        InstrumentationCallbacks.setOnClickListenerCalled(parent, listener);

        if (parent instanceof ViewGroup) {
            final ViewGroup parentViewGroup = (ViewGroup) parent;
            final int children = parentViewGroup.getChildCount();
            for (int x = 0; x < children; x++) {
                setClickListenerRecursive(parentViewGroup.getChildAt(x), listener);
            }
        }
    }
    
    public static void setSerialNumber(View view, String serialNumber) {
        setTextById(view, R.id.gateway_serial_number, serialNumber);
    }

    /**
     * Check for null on TextView and value.
     */
    public static void setTextIfValid(final TextView view, final String string) {
        // The four-letter text "null" also counts as missing, leaving the view's current text in
        // place.
        if(view != null && string != null && !string.equals("null")) {
            view.setText(string);
        }
    }

    public static void showKeyboard(final Context context, final View view) {
        final InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED keeps the keyboard open until something closes it, such as hideKeyboard().
        imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
    }

    public static void showView(View parent, int viewId) {
        View view = parent.findViewById(viewId);

        if(view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }
}
