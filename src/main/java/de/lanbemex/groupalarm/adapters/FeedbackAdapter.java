/*
 * Binds each Participant to an item_feedback row. The ArrayAdapter superclass inflates or recycles
 * the row and fills the name view first. getView then sets the name, text and formatted date, and
 * colours the answer_state strip by the participant's status.
 */
package de.lanbemex.groupalarm.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.lanbemex.groupalarm.R;
import de.lanbemex.groupalarm.io.Participant;
import de.lanbemex.groupalarm.utilities.DateTimeUtils;

import java.util.List;

public class FeedbackAdapter extends ArrayAdapter<Participant> {

    public FeedbackAdapter(Context context, List<Participant> participants) {
        super(context, R.layout.item_feedback, R.id.feedback_name, participants);
    }

    @Override
    public View getView(int position, View v, ViewGroup p) {
        v = super.getView(position, v, p);

        Participant part = getItem(position);
        ((TextView)v.findViewById(R.id.feedback_name)).setText(part.name);
        ((TextView)v.findViewById(R.id.feedback_text)).setText(part.text);
        ((TextView)v.findViewById(R.id.feedback_time)).setText(DateTimeUtils.formatMilliseconds(part.date));

        // The status supplies a colour resource id, resolved through the context's resources, so
        // each row's strip shows that participant's answer.
        v.findViewById(R.id.answer_state).setBackgroundColor(getContext().getResources().getColor(part.getStatus().colorRes));

        return v;
    }
}
