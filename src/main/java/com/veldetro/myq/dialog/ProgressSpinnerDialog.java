/*
 * Dialog in the caller's theme whose content is the inflated progress_spinner layout, added with
 * full width and a height that wraps to the spinner.
 */
package com.veldetro.myq.dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.veldetro.android.craftsman.assurelink.R;

public class ProgressSpinnerDialog extends Dialog {

    public ProgressSpinnerDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);

        View view = getLayoutInflater().inflate(R.layout.progress_spinner, null);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        addContentView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
