/*
 * Shows alert rules as a flat list made of sections, each section being a heading row followed by
 * its rule rows. The constructor sorts the rules by category and then name, and groups
 * neighbouring rules whose names match, ignoring case. Positions count one heading plus the rules
 * for each section. With section sizes 2 and 3, position 0 is a heading, 1 and 2 are rules, 3 is a
 * heading, and 4 to 6 are rules. getItem and getView both walk the sections with this arithmetic.
 * Each rule row has a switch, and turning it changes the rule and sends it to the API client.
 */
package com.veldetro.myq.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.api.ApiRequest;
import com.veldetro.account.RuleSceneClient;
import com.veldetro.myq.alerts.AlertRule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class RuleListAdapter extends BaseAdapter
{
    //////////////////////////////////////////////////////////////////
    // Members
    //////////////////////////////////////////////////////////////////
    private Activity activity;
    private ArrayList<ArrayList<AlertRule>> sections;

    /**
     * These tags mark each row view as a heading or a rule row.
     */
    public static final Integer HEADING_TAG = 10;
    public static final Integer RULE_TAG = 11;

    //////////////////////////////////////////////////////////////////
    // Constructor
    //////////////////////////////////////////////////////////////////
    public RuleListAdapter(Activity activity, ArrayList<AlertRule> rules)
    {
        this.activity = activity;
        groupByName(rules);
    }

    //////////////////////////////////////////////////////////////////
    // Methods
    //////////////////////////////////////////////////////////////////
    private void updateRule(AlertRule rule)
    {
        // The settings decide whether the rule goes to createRule or to setRuleEnabled. Both
        // callbacks ignore the result, so the local enabled flag stays changed even when the
        // request fails.
        if(AppServices.getSettingsHelper().isRuleCreationEnabled())
        {
            AppServices.getApiClient().createRule(rule, new RuleSceneClient.RuleCallback()
            {
                @Override
                public void onRule(ApiRequest.ApiResponse success, AlertRule rule)
                {
                    // result is ignored
                }
            });
        }
        else
        {
            AppServices.getApiClient().setRuleEnabled(rule, new RuleSceneClient.RuleCallback()
            {
                @Override
                public void onRule(ApiRequest.ApiResponse success, AlertRule rule)
                {
                    // result is ignored
                }
            });
        }
    }

    private void groupByName(ArrayList<AlertRule> rules)
    {
        // The sort changes the caller's list in place. Rules with the same category are ordered by
        // name only when both names are non-null; otherwise they count as equal.
        Collections.sort(rules, new Comparator()
        {

            @Override
            public int compare(Object o1, Object o2)
            {
                return compareRules((AlertRule) o1, (AlertRule) o2);
            }

            public int compareRules(AlertRule o1, AlertRule o2)
            {
                int retVal = o1.getCategory().compareTo(o2.getCategory());
                if(retVal == 0)
                {
                    if((o1.getName() != null) && (o2.getName() != null))
                        retVal = o1.getName().compareTo(o2.getName());
                }
                return retVal;
            }
        });

        String currentName = null;
        sections = new ArrayList<>();
        ArrayList<AlertRule> alertRules = null;
        for(AlertRule rule : rules)
        {
            // A null name never matches, so a rule with a null name, and the rule after it, each
            // start a new section.
            if(currentName == null ||
               currentName.equalsIgnoreCase(rule.getName()) == false)
            {
                if(alertRules != null)
                    sections.add(alertRules);

                alertRules = new ArrayList<>();
                currentName = rule.getName();
            }

            alertRules.add(rule);
        }
        // The last group is added after the loop, since no later name change would add it.
        if(alertRules != null)
            sections.add(alertRules);
    }

    //////////////////////////////////////////////////////////////////
    // Overrides
    //////////////////////////////////////////////////////////////////

    @Override
    public int getCount()
    {
        // One extra position for each section's heading.
        int retVal = sections.size();
        for(ArrayList<AlertRule> rules : sections)
            retVal += rules.size();

        return retVal;
    }

    @Override
    public Object getItem(int position)
    {
        Object retVal = null;
        int count = 0;
        int currentIndex = position;
        for(ArrayList<AlertRule> rules : sections)
        {
            // A section takes up its rules plus one heading position.
            count = rules.size() + 1;

            // A heading position returns null, so callers must expect null for heading rows.
            if(currentIndex == 0)
                break;

            if(currentIndex < count)
            {
                // Example with sections of 2 and 3: position 4 is not below 3, so it drops to 1 in
                // the second section, giving rules.get(0).
                retVal = rules.get(currentIndex-1);
                break;
            }
            else
                currentIndex -= count;
        }

        return retVal;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View retVal = convertView;
        int count = 0;
        int currentIndex = position;
        int baseIndex = 0;
        // convertView is not reused: every row is inflated new, so heading and rule layouts never
        // get mixed. convertView is returned only if no section matches.
        LayoutInflater inflater = LayoutInflater.from(activity);
        for(ArrayList<AlertRule> rules : sections)
        {
            count = rules.size() + 1;
            if(currentIndex == 0)
            {
                if(rules.size() > 0)
                {
                    View headingView = inflater.inflate(R.layout.rule_item_heading, parent, false);
                    TextView textView = (TextView) headingView.findViewById(R.id.RulesList_HeadingTextView);
                    // The heading shows the category of the section's first rule, even though
                    // sections are grouped by name.
                    textView.setText(rules.get(0).getCategory());
                    headingView.setTag(HEADING_TAG);
                    retVal = headingView;
                }

                // found
                break;

            }
            else if(currentIndex < count)
            {
                View ruleView = inflater.inflate(R.layout.rule_item, parent, false);
                final AlertRule rule = rules.get(currentIndex - 1);
                TextView textView = (TextView) ruleView.findViewById(R.id.RulesList_RowTextView);
                String ruleName = rule.getRuleName();
                textView.setText(ruleName);

                CompoundButton button = (CompoundButton) ruleView.findViewById(R.id.RulesList_Toggle_Enabled);
                button.setChecked(rule.isEnabled());
                // The tag holds the absolute list position: for position 5 with sections of 2 and
                // 3, baseIndex is 3 and currentIndex is 2, giving 5.
                button.setTag(baseIndex + currentIndex);
                button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        // The rule is looked up again by the tagged position through getItem, so
                        // this position must always land on a rule row and never on a heading.
                        Integer index = (Integer)buttonView.getTag();
                        AlertRule rule = (AlertRule)getItem(index);
                        rule.setEnabled(isChecked);

                        updateRule(rule);
                    }
                });

                ruleView.setTag(RULE_TAG);

                retVal = ruleView;

                // found
                break;

            }
            else
            {
                currentIndex -= count;
                baseIndex += count;
            }
        }

        return retVal;
    }
}
