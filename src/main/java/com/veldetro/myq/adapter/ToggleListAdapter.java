/*
 * Lists automations with a name, a detail line of formatted start time and label, and an enabled
 * switch. Turning the switch changes the model first and sends the automation to updateScene. If
 * the server reports failure, the old value is put back in the model and the list is rebound. The
 * model-versus-switch check stops rebinding from sending requests of its own.
 */
package com.veldetro.myq.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.android.liftmaster.myq.MyqUtils;
import com.veldetro.account.RuleSceneClient;
import com.veldetro.myq.alerts.Automation;

import java.util.List;
import java.util.Locale;

public class ToggleListAdapter extends ArrayAdapter<Automation>
{
    private int layoutResId;

    public ToggleListAdapter(Activity activity, int layoutResId, List<Automation> automations)
    {
        super(activity, layoutResId, automations);
        this.layoutResId = layoutResId;
    }

    @Override
    public View getView(int position, View v, final ViewGroup parent)
    {
        if (v == null)
            v = LayoutInflater.from(getContext()).inflate(layoutResId, parent, false);

        // The divider is hidden in every row of this list.
        v.findViewById(R.id.list_item_divider).setVisibility(View.GONE);

        final Automation automation = getItem(position);

        TextView label = (TextView) v.findViewById(R.id.item_title);
        label.setText(automation.getName());

        TextView details = (TextView) v.findViewById(R.id.item_details);
        details.setVisibility(View.VISIBLE);
        String startTime = MyqUtils.formatHoursMinutes(automation.getStartTime());
        // The start time and label are shown on one line with a fixed gap of spaces between them.
        details.setText(String.format(Locale.getDefault(), "%s     %s", startTime, automation.getLabel()));

        final CompoundButton switchButton = (CompoundButton) v.findViewById(R.id.switch_button);
        // The tag is set before setChecked. A recycled switch still has its old listener, which
        // fires on setChecked, reads this new position, finds the model already matches, and sends
        // nothing.
        switchButton.setTag(position);
        switchButton.setChecked(automation.isEnabled());
        switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked)
            {
                // The position is unboxed from the tag, so the tag must always be set, as it is
                // above.
                int index = (int)buttonView.getTag();
                final Automation automation = getItem(index);

                // if the model value does not match switch value, update the server
                if (isChecked != automation.isEnabled())
                {
                    // The model is changed before the server replies, so the row shows the new
                    // state at once.
                    automation.setEnabled(isChecked);

                    AppServices.getApiClient().updateScene(automation, new RuleSceneClient.SceneListCallback()
                    {
                        @Override
                        public void onScenes(boolean success, String message, List<Automation> scenes)
                        {
                            // on failure, revert switch
                            if (!success)
                            {
                                // The model is reverted and the rows are rebound from it. The
                                // listener may fire again, but the model now matches the switch,
                                // so no second request is sent.
                                automation.setEnabled(!isChecked);
                                ToggleListAdapter.this.notifyDataSetChanged();
                            }
                        }
                    });
                }
            }
        });
        return v;
    }
}
