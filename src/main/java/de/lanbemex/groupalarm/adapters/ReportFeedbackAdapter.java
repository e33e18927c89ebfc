/*
 * Shows each Feedback in an item_feedback row, with a colour strip for its answer, a formatted
 * time and the feedback text.
 */
package de.lanbemex.groupalarm.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.lanbemex.groupalarm.R;
import de.lanbemex.groupalarm.io.Answer;
import de.lanbemex.groupalarm.io.Feedback;
import de.lanbemex.groupalarm.utilities.DateTimeUtils;

import java.util.List;

public class ReportFeedbackAdapter extends ArrayAdapter<Feedback> {

    public ReportFeedbackAdapter(Context context, List<Feedback> feedbacks) {
        super(context, R.layout.item_feedback, R.id.feedback_text, feedbacks);
    }

    @Override
    public View getView(int position, View v, ViewGroup p) {
        Feedback fb = getItem(position);

        v = super.getView(position, v, p);
        // Answer.get converts the raw status into an Answer whose colorRes gives the strip colour,
        // the same strip FeedbackAdapter colours per participant.
        v.findViewById(R.id.answer_state).setBackgroundColor(getContext().getResources().getColor(Answer.get(fb.status).colorRes));
        ((TextView)v.findViewById(R.id.feedback_time)).setText(DateTimeUtils.formatMilliseconds(fb.date));
        ((TextView)v.findViewById(R.id.feedback_text)).setText(fb.feedback);

        return v;
    }
}
