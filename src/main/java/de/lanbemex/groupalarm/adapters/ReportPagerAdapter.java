/*
 * Pages through the newest messages in a ViewPager, showing at most three. Each page is inflated
 * fresh, filled with the message time, large and small type icons and link-enabled text, and given
 * an EditButton wired to the shared refresh listener. The page view itself is the key object, so
 * identity comparison matches pages and destroyItem simply removes them.
 */
package de.lanbemex.groupalarm.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.lanbemex.groupalarm.R;
import de.lanbemex.groupalarm.io.Message;
import de.lanbemex.groupalarm.utilities.DateTimeUtils;
import de.lanbemex.groupalarm.widget.EditButton;

import java.util.ArrayList;
import java.util.List;

public class ReportPagerAdapter extends PagerAdapter {

    /**
     * The constructor replaces this empty list with the caller's list, so later changes to that
     * list are seen through getCount.
     */
    private List<Message> messages = new ArrayList<>();
    private Context context;
    private SwipeRefreshLayout.OnRefreshListener onRefreshListener;

    public ReportPagerAdapter(Context context, List<Message> messages) {
        this.context = context;
        this.messages = messages;
    }

    @Override
    public int getCount() {
        // The page count is capped at three. For example, five messages give three pages, and two
        // give two.
        return Math.min(messages.size(), 3);
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup collection, int position) {
        // The page is inflated without attaching because the pager owns placement. It is added to
        // the collection explicitly below.
        ViewGroup layout = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.pager_item_message, collection, false);

        Message m = messages.get(position);

        ((TextView)layout.findViewById(R.id.message_time)).setText(DateTimeUtils.formatMilliseconds(m.time));
        ((ImageView)layout.findViewById(R.id.message_large)).setImageResource(m.getType().largeRes);
        ((ImageView)layout.findViewById(R.id.message_small)).setImageResource(m.getType().smallRes);
        TextView description = layout.findViewById(R.id.report_description);
        description.setMovementMethod(LinkMovementMethod.getInstance());
        description.setText(m.text);

        ((EditButton)layout.findViewById(R.id.message_edit)).set(m, onRefreshListener);

        // The page must be added to the collection before it is returned, or the pager would have
        // nothing to show.
        collection.addView(layout);

        return layout;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup collection, int position, @NonNull Object view) {
        collection.removeView((View) view);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // The object returned by instantiateItem is the page view itself, so plain reference
        // equality identifies it.
        return view == object;
    }

    /**
     * Only pages instantiated after this call receive the new listener. Pages already built keep
     * the value they had when created.
     */
    public void setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener onRefreshListener) {
        this.onRefreshListener = onRefreshListener;
    }
}
