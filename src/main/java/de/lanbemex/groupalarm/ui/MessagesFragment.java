/*
 * Loads the messages from the server and shows the same list twice: as pages in a ViewPager and as
 * rows in a ListView. onCreateView starts the first load through onRefresh. Each refresh starts
 * CommService and then asks its connector for the messages, with this fragment as listener.
 * response and error both post their view work to the refresh layout, so it runs on the UI thread.
 * Both adapters get this fragment as their refresh listener, so an edit made in a page or a row
 * starts the next load.
 */
package de.lanbemex.groupalarm.ui;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import de.lanbemex.groupalarm.R;
import de.lanbemex.groupalarm.adapters.ReportAdapter;
import de.lanbemex.groupalarm.adapters.ReportPagerAdapter;
import de.lanbemex.groupalarm.io.CommService;
import de.lanbemex.groupalarm.io.Message;
import de.lanbemex.groupalarm.io.ResponseListener;

import java.util.Arrays;
import java.util.List;

/**
 * Messages tab: the newest messages as pages, all of them as a list; a swipe or an edit loads them
 * again.
 */
public class MessagesFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, ResponseListener<Message[]> {
  private Context context;
  private SwipeRefreshLayout refreshLayout;
  private ViewPager pager;
  private ListView messagesView;

  @Override
  public @Nullable View onCreateView (LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
    View layout = inflater.inflate(R.layout.fragment_messages, container, false);
    this.context = getActivity();
    this.refreshLayout = layout.findViewById(R.id.refresh);
    this.pager = layout.findViewById(R.id.pager);
    this.messagesView = layout.findViewById(R.id.messages);
    this.refreshLayout.setOnRefreshListener(this);

    // Runs on every onCreateView, so the dark status bar returns whenever this tab is shown again.
    getActivity().getWindow().setStatusBarColor(getResources().getColor(R.color.bg_color_dark_gray));

    onRefresh();
    return layout;
  }

  @Override
  public void onRefresh () {
    // The spinner stays on until response or error turns it off.
    this.refreshLayout.setRefreshing(true);
    CommService.getSingleton(this.context).performStart();
    CommService.getConnector(this.context).getMessages(this);
  }

  @Override
  public void response (Message[] messages) {
    this.refreshLayout.post(() -> {
      // Both adapters share one fixed-size list backed by the array; each load replaces both
      // adapters instead of changing the old ones.
      List<Message> list = Arrays.asList(messages);
      ReportPagerAdapter pagerAdapter = new ReportPagerAdapter(this.context, list);
      pagerAdapter.setOnRefreshListener(this);
      this.pager.setAdapter(pagerAdapter);
      ReportAdapter adapter = new ReportAdapter(this.context, list);
      adapter.setOnRefreshListener(this);
      this.messagesView.setAdapter(adapter);
      this.refreshLayout.setRefreshing(false);
    });
  }

  @Override
  public void error (Throwable error) {
    // On failure the lists shown before stay unchanged; only the spinner stops.
    this.refreshLayout.post(() -> this.refreshLayout.setRefreshing(false));
  }
}
