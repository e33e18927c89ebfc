/*
 * Binds each Message to a report row. The row shows its time, a small type icon and link-enabled
 * text, with the message's own feedback in a nested ReportFeedbackAdapter. An EditButton receives
 * the message together with the refresh listener held by this adapter.
 */
package de.lanbemex.groupalarm.adapters;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.lanbemex.groupalarm.R;
import de.lanbemex.groupalarm.io.Message;
import de.lanbemex.groupalarm.utilities.DateTimeUtils;
import de.lanbemex.groupalarm.widget.EditButton;

import java.util.List;

public class ReportAdapter extends ArrayAdapter<Message> {

    /**
     * Passed to every EditButton at bind time, so it must be set before rows are drawn. Rows bound
     * earlier keep whatever value they were given then.
     */
    private SwipeRefreshLayout.OnRefreshListener onRefreshListener;

    public ReportAdapter(Context context, List<Message> messages) {
        super(context, R.layout.item_message, R.id.report_description, messages);
    }

    @Override
    public View getView(int position, View v, ViewGroup p) {
        v = super.getView(position, v, p);
        Message m = getItem(position);

        ((TextView)v.findViewById(R.id.report_time)).setText(DateTimeUtils.formatMilliseconds(m.time));
        ((ImageView)v.findViewById(R.id.report_icon)).setImageResource(m.getType().smallRes);
        TextView description = v.findViewById(R.id.report_description);
        // LinkMovementMethod makes link spans inside the message text respond to taps.
        description.setMovementMethod(LinkMovementMethod.getInstance());
        description.setText(m.text);
        ((AdapterView)v.findViewById(R.id.own_feedback)).setAdapter(new ReportFeedbackAdapter(getContext(), m.feedbacks));

        // Divider of own feedback
        v.findViewById(R.id.own_feedback_divider).setVisibility(m.feedbacks.isEmpty() ? View.GONE : View.VISIBLE);
        // This is the reverse of the divider: the answer_state view shows only while the message
        // has no feedback. So exactly one of the two is visible, for example the divider for two
        // feedbacks and answer_state for none.
        v.findViewById(R.id.answer_state).setVisibility(m.feedbacks.isEmpty() ? View.VISIBLE : View.GONE);

        ((EditButton)v.findViewById(R.id.report_edit)).set(m, onRefreshListener);

        return v;
    }

    public void setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener onRefreshListener) {
        this.onRefreshListener = onRefreshListener;
    }
}
