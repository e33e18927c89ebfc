/*
 * Renders one card per GetFeedbackResult. Each card has an alarm icon, the alarm text and its
 * formatted time. It also holds two nested ListLayouts, one for the result's lists and one for its
 * groups, each driven by a new FeedbackListAdapter on every bind.
 */
package de.lanbemex.groupalarm.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.lanbemex.groupalarm.R;
import de.lanbemex.groupalarm.io.GetFeedbackResult;
import de.lanbemex.groupalarm.utilities.DateTimeUtils;
import de.lanbemex.groupalarm.widget.ListLayout;

import java.util.List;

public class ReportFeedbacksAdapter extends ArrayAdapter<GetFeedbackResult> {

    public ReportFeedbacksAdapter(Context context, List<GetFeedbackResult> reports) {
        super(context, R.layout.item_report_feedback_fragment, R.id.report_description, reports);
    }

    @Override
    public View getView(int position, View v, ViewGroup p) {
        v = super.getView(position, v, p);
        GetFeedbackResult feedback = getItem(position);

        ((ImageView)v.findViewById(R.id.type_image)).setImageResource(R.drawable.ic_alarm_weiss_35x35);
        ((TextView)v.findViewById(R.id.report_description)).setText(feedback.alarmText);
        ((TextView)v.findViewById(R.id.report_time)).setText(DateTimeUtils.formatMilliseconds(feedback.alarmDateTime));
        ((ListLayout)v.findViewById(R.id.feedback_lists)).setAdapter(new FeedbackListAdapter(getContext(), feedback.lists));
        ((ListLayout)v.findViewById(R.id.feedback_groups)).setAdapter(new FeedbackListAdapter(getContext(), feedback.groups));

        return v;
    }
}
