/*
 * Shows one expandable row per group or list. Each row carries its name and confirmed text, and
 * nests a ListLayout of its participants through FeedbackAdapter. Tapping a row expands or
 * collapses that participant list.
 */
package de.lanbemex.groupalarm.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.github.aakira.expandablelayout.ExpandableRelativeLayout;

import de.lanbemex.groupalarm.R;
import de.lanbemex.groupalarm.io.GroupOrList;
import de.lanbemex.groupalarm.widget.ListLayout;

import java.util.List;

public class FeedbackListAdapter extends ArrayAdapter<GroupOrList> implements View.OnClickListener {

    public FeedbackListAdapter(Context context, List<GroupOrList> lists) {
        super(context, R.layout.item_feedback_list, R.id.name, lists);
    }

    @Override
    public View getView(int position, View v, ViewGroup p) {
        v = super.getView(position, v, p);

        GroupOrList gol = getItem(position);
        ((TextView)v.findViewById(R.id.name)).setText(gol.name);
        ((TextView)v.findViewById(R.id.confirmed)).setText(gol.confirmed);
        ((ListLayout)v.findViewById(R.id.feedbacks)).setAdapter(new FeedbackAdapter(getContext(), gol.participants));

        ((ExpandableRelativeLayout)v.findViewById(R.id.feedbacks_expandable)).collapse();

        // The adapter itself is every row's click listener. onClick looks up the expandable inside
        // whichever row was tapped, so no per-row state is kept.
        v.setOnClickListener(this);

        return v;
    }

    @Override
    public void onClick(View v) {
        ((ExpandableRelativeLayout)v.findViewById(R.id.feedbacks_expandable)).toggle();
    }
}
