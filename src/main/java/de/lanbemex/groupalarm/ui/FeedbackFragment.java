/*
 * Shows alarm feedback per account. It loads permissions and adds a tab for each account allowed
 * to see feedback. Selecting a tab requests that account's feedback. One response method takes
 * both the permissions and the feedback results and handles each by its type. A feedback result
 * fills the yes/no/invalid totals and the feedback list.
 */
package de.lanbemex.groupalarm.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.lanbemex.groupalarm.R;
import de.lanbemex.groupalarm.adapters.ReportFeedbacksAdapter;
import de.lanbemex.groupalarm.io.CommService;
import de.lanbemex.groupalarm.io.GetFeedbackResult;
import de.lanbemex.groupalarm.io.Perms;
import de.lanbemex.groupalarm.io.ResponseListener;
import de.lanbemex.groupalarm.widget.ListLayout;

import java.util.Arrays;

/**
 * The raw ResponseListener lets one callback receive both Perms and GetFeedbackResult.
 */
public class FeedbackFragment extends Fragment implements ResponseListener, TabLayout.OnTabSelectedListener {
  private TabLayout tabLayout;
  private TextView totalYesTextView;
  private TextView totalNoTextView;
  private TextView totalInvalidTextView;
  private ListLayout feedbackListView;

  @Override
  public @Nullable View onCreateView (LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
    View layout = inflater.inflate(R.layout.fragment_feedback, container, false);
    this.tabLayout = layout.findViewById(R.id.accounts);
    this.feedbackListView = layout.findViewById(R.id.feedbacks);
    this.totalYesTextView = layout.findViewById(R.id.fragment_feedback_yes);
    this.totalNoTextView = layout.findViewById(R.id.fragment_feedback_no);
    this.totalInvalidTextView = layout.findViewById(R.id.fragment_feedback_invalid);
    Perms.load(layout.getContext(), this);

    getActivity().setActionBar(layout.findViewById(R.id.toolbar));
    getActivity().getWindow().setStatusBarColor(getResources().getColor(R.color.bg_color_dark_gray));

    return layout;
  }

  @Override
  public void response (final Object response) {
    // Posting to the view's queue runs the UI update on the main thread, whichever thread delivers
    // the response.
    this.feedbackListView.post(() -> {
      if (response instanceof Perms) {
        this.tabLayout.removeAllTabs();

        // Adding the listener before the tabs fetches the feedback of the first tab, which is
        // selected as it is added.
        this.tabLayout.addOnTabSelectedListener(this);

        // The account names come from the permission map's keys and are used again as the request
        // key in onTabSelected.
        for (final String account : ((Perms)response).feedback.keySet()) {
          this.tabLayout.addTab(this.tabLayout.newTab().setText(account));
        }
      }
      else if (response instanceof GetFeedbackResult) {
        GetFeedbackResult result = (GetFeedbackResult)response;

        this.totalYesTextView.setText(Integer.toString(result.totalYes));
        this.totalNoTextView.setText(Integer.toString(result.totalNo));
        this.totalInvalidTextView.setText(Integer.toString(result.totalInvalid));
        // The single result is wrapped as a one-element list for the adapter.
        this.feedbackListView.setAdapter(new ReportFeedbacksAdapter(this.feedbackListView.getContext(), Arrays.asList(result)));
      }
    });
  }

  @Override
  public void error (Throwable error) {}

  @Override
  public void onTabSelected (TabLayout.Tab tab) {
    CommService.getConnector(this.tabLayout.getContext()).getFeedback((String)tab.getText(), this);
  }

  @Override
  public void onTabUnselected (TabLayout.Tab tab) {}

  @Override
  public void onTabReselected (TabLayout.Tab tab) {}
}
