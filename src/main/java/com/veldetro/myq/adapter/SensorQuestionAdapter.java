/*
 * Backs a list of sensor setup questions with their answers. Question ids are kept in display
 * order in keys, and both SparseArrays use those ids to hold the question text and answer text.
 * While showLoading is on, an extra loading row that cannot be clicked is added after the
 * questions. Tapping a question row reports its label and position to the listener. addQuestion
 * clears showLoading and setAnswer stores a value, but neither notifies the list, so the caller
 * must refresh it afterwards.
 */
package com.veldetro.myq.adapter;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.myq.logging.AppLog;

import java.util.ArrayList;

public class SensorQuestionAdapter extends BaseAdapter
{
    private SparseArray<String> questions;
    private SparseArray<String> answers;
    /**
     * Position i in the list maps to keys.get(i), which is the id used in both SparseArrays.
     */
    private ArrayList<Integer> keys;
    private boolean showLoading;
    private Activity activity;
    private OnQuestionClickListener listener;

    public SensorQuestionAdapter(Activity activity, OnQuestionClickListener callback)
    {
        this.activity = activity;
        answers = new SparseArray<>();
        questions = new SparseArray<>();
        keys = new ArrayList<>();
        listener = callback;
    }

    public void dumpEntries()
    {
        AppLog.debug(this, "Map entries");
        for(int i = 0; i < answers.size(); i++)
        {
            int id = answers.keyAt(i);
            String value = answers.get(id);
            AppLog.debug(this, "id: " + id + " value: " + value);
        }
    }

    public void removeFrom(int index)
    {
        // Keeps positions 0 through index and removes the rest. With 4 questions, removeFrom(1)
        // removes positions 3 and then 2. Going from the end keeps each later index valid, and
        // keys.remove(i) takes an int, so it removes by index.
        for(int i = questions.size() - 1; i > index; i--)
        {
            int key = keys.get(i);
            questions.remove(key);
            answers.remove(key);
            keys.remove(i);
        }
    }

    public void addQuestion(int id, String question)
    {
        // A new answer starts as the empty string, which getView shows as the tap-to-select
        // prompt.
        answers.put(id, "");
        questions.put(id, question);
        keys.add(id);

        showLoading = false;
    }

    public void setShowLoading(boolean showLoading)
    {
        this.showLoading = showLoading;
        notifyDataSetChanged();
    }

    public View createDivider()
    {
        View divider  = new View(activity);
        LinearLayout.LayoutParams kayparms = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2);
        // LayoutParams margins and the height of 2 are in raw pixels, not density-independent
        // units.
        kayparms.setMargins(8, 0, 8, 0);
        divider.setLayoutParams(kayparms);
        divider.setBackgroundColor(ContextCompat.getColor(activity, R.color.gray));
        return divider;
    }

    public void setAnswer(int id, String answer)
    {
        answers.put(id, answer);
        dumpEntries();
    }

    @Override
    public int getCount()
    {
        // One more row for the loading indicator at the end.
        if(showLoading)
            return questions.size() + 1;

        return questions.size();
    }

    @Override
    public Object getItem(int position)
    {
        // Rows have no item object or id; clicks go through the listener with the position
        // instead.
        return null;
    }

    @Override
    public long getItemId(final int position)
    {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        View row;
        // The loading row is the only position at or past the question count.
        if(showLoading &&
           position >= questions.size())
        {
            // a loading indicator
            row = LayoutInflater.from(activity).inflate(R.layout.sensor_question_loading_row, parent, false);
        }
        else
        {
            // question answer row

            row = LayoutInflater.from(activity).inflate(R.layout.sensor_question_row, parent, false);
            // A new row and holder are made on every call, and the holder is stored in the tag so
            // the click handler can find the label.
            SensorQuestionViewHolder holder = new SensorQuestionViewHolder();

            holder.questionLabel = (TextView)row.findViewById(R.id.sensor_question_label);
            holder.answerView = (TextView)row.findViewById(R.id.sensor_question_answer);
            row.setTag(holder);

            String question = questions.get(keys.get(position));
            holder.questionLabel.setText(question);

            String answer = answers.get(keys.get(position));

            // An empty answer means the question has not been answered yet.
            if(answer.equals(""))
            {
                holder.answerView.setText(activity.getString(R.string.TapToSelect));
                holder.answerView.setTextColor(ContextCompat.getColor(activity, R.color.gray));
            }
            else
            {
                holder.answerView.setText(answer);
                holder.answerView.setTextColor(ContextCompat.getColor(activity, R.color.brand_blue));
            }

            InstrumentationCallbacks.setOnClickListenerCalled(row, new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    SensorQuestionViewHolder holder = (SensorQuestionViewHolder)v.getTag();
                    // The position captured at bind time is passed on, so it matches the keys
                    // order only until removeFrom or addQuestion changes the list.
                    listener.onQuestionClick(holder.questionLabel, position);
                }
            });
        }

        return row;
    }

    @Override
    public boolean isEnabled(int position)
    {
        // While loading, only the loading row is disabled, so the question rows can still be
        // clicked.
        return !showLoading || position < questions.size();
    }

    private static class SensorQuestionViewHolder
    {
        public TextView questionLabel;
        public TextView answerView;
    }

    public interface OnQuestionClickListener
    {
        void onQuestionClick(TextView questionView, int position);
    }
}
