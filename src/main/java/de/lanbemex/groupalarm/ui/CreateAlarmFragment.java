/*
 * First step of creating an alarm, which picks an account and then its lists and groups. It loads
 * permissions and shows one tab per account allowed to alert. Selecting a tab fetches that
 * account's lists and groups through cache-backed listeners. Each set is shown by a
 * GroupOrListAdapter that adds to or removes from this fragment's selLists or selGroups. When the
 * view is recreated, for example after going back, the kept permissions redraw the tabs and the
 * kept data is shown again. Continue needs at least one selection and passes the account and both
 * selection lists to CreateAlarmDescriptionFragment.
 */
package de.lanbemex.groupalarm.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;

import de.lanbemex.groupalarm.R;
import de.lanbemex.groupalarm.io.CommService;
import de.lanbemex.groupalarm.io.GroupOrList;
import de.lanbemex.groupalarm.io.ParcelableArrayCacheResponseListener;
import de.lanbemex.groupalarm.io.Perms;
import de.lanbemex.groupalarm.io.ResponseListener;

import java.util.ArrayList;
import java.util.Arrays;

public class CreateAlarmFragment extends Fragment implements ResponseListener<Perms>, TabLayout.OnTabSelectedListener, View.OnClickListener {
  /**
   * Package-private because GroupOrListAdapter reads the account and activity for its info dialog.
   */
  String account;
  Activity activity;

  private View layout;
  private TabLayout tabLayout;

  private Perms perms;

  /**
   * Items fetched for the current account, filled on the UI thread when a response arrives.
   */
  private ArrayList<GroupOrList> allLists = new ArrayList<>();
  private ArrayList<GroupOrList> allGroups = new ArrayList<>();

  /**
   * Shared with the adapters, which edit them in place; the adapter compares them by identity to
   * know whether it holds lists or groups.
   */
  ArrayList<GroupOrList> selLists = new ArrayList<>();
  ArrayList<GroupOrList> selGroups = new ArrayList<>();

  @Override
  public @Nullable View onCreateView (LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
    this.layout = inflater.inflate(R.layout.fragment_create_alarm, container, false);
    this.activity = getActivity();
    this.activity.setActionBar(this.layout.findViewById(R.id.toolbar));
    this.activity.getWindow().setStatusBarColor(getResources().getColor(R.color.yellow));

    this.tabLayout = this.layout.findViewById(R.id.accounts);

    // Permissions survive view recreation, so returning here redraws from memory instead of
    // loading them again.
    if (this.perms == null)
      Perms.load(this.activity, this);
    else {
      response(this.perms);
      // A null tab makes responseListener only reattach adapters, keeping the current items and
      // selections.
      onTabSelected(null);
    }

    this.layout.findViewById(R.id.button_continue).setOnClickListener(this);

    return this.layout;
  }

  @Override
  public void response (Perms perms) {
    this.activity.runOnUiThread(() -> {
      // Clears old tabs so a repeated response does not duplicate them.
      this.tabLayout.removeAllTabs();

      this.perms = perms;
      for (String accountName : this.perms.alert.keySet()) {
        TabLayout.Tab tab = this.tabLayout.newTab().setText(accountName);
        this.tabLayout.addTab(tab);
        if (accountName.equals(this.account))
          tab.select();
      }

      // The listener is added after the tabs, so building them does not trigger fetches; on a first
      // load, with no account chosen yet, the selected (first) account's lists are fetched once.
      this.tabLayout.addOnTabSelectedListener(this);
      if (this.account == null && this.tabLayout.getTabCount() > 0)
        onTabSelected(this.tabLayout.getTabAt(0));
    });
  }

  @Override
  public void error (Throwable error) {}

  @Override
  public void onTabSelected (TabLayout.Tab tab) {
    // Doubles as the async flag: a real tab selection clears everything and fetches anew.
    boolean tabSelected = tab != null;

    if (tabSelected)
      this.account = tab.getText().toString();

    CommService.getConnector(this.activity).getLists(this.account, responseListener(tabSelected, this.allLists, this.selLists, R.id.lists, R.id.all_lists, "lists" + this.account));
    CommService.getConnector(this.activity).getGroups(this.account, responseListener(tabSelected, this.allGroups, this.selGroups, R.id.groups, R.id.all_groups, "groups" + this.account));
  }

  @Override
  public void onTabUnselected (TabLayout.Tab tab) {}

  @Override
  public void onTabReselected (TabLayout.Tab tab) {}

  /**
   * In async mode, clears the items and selection, unchecks the all switch, and returns a
   * cache-backed listener that fills `all` when data arrives. Otherwise it only redraws the list
   * and returns null.
   */
  private ResponseListener<GroupOrList[]> responseListener (boolean async, ArrayList<GroupOrList> all, ArrayList<GroupOrList> selected, int listView, int allSwitchId, String cacheKey) {
    CompoundButton allSwitch = this.layout.findViewById(allSwitchId);
    // `all` is given both as the shown items and as the set the all switch copies, so "select all"
    // selects exactly what is shown.
    Runnable updateList = () -> {
      ((AdapterView)this.layout.findViewById(listView)).setAdapter(new GroupOrListAdapter(this, this.activity, R.layout.item_group_or_list, R.id.name, all, selected, all, allSwitch));
    };

    if (async) {
      // Selections are dropped on account change, so lists from one account are never sent with
      // another account.
      this.activity.runOnUiThread(() -> {
        all.clear();
        selected.clear();

        updateList.run();
        allSwitch.setChecked(false);
      });

      // The account is captured at request time for the staleness check below.
      String account = this.account;
      return new ParcelableArrayCacheResponseListener<>(this.activity, cacheKey, GroupOrList.CREATOR, new ResponseListener<GroupOrList[]>() {
        @Override
        public void response (GroupOrList[] response) {
          CreateAlarmFragment.this.activity.runOnUiThread(() -> {
            // An answer for an account that is no longer selected is dropped; a later one for
            // the same account replaces the earlier.
            if (!account.equals(CreateAlarmFragment.this.account))
              return;
            all.clear();
            all.addAll(Arrays.asList(response));
            updateList.run();
          });
        }

        @Override
        public void error (Throwable error) {}
      });
    }
    else
      this.activity.runOnUiThread(updateList);

    return null;
  }

  @Override
  public void onClick (View view) {
    // Either a list or a group is enough; only both empty is refused.
    if (this.selLists.isEmpty() && this.selGroups.isEmpty()) {
      new AlertDialog.Builder(this.activity)
        .setTitle(getResources().getString(R.string.hint))
        .setMessage(getResources().getString(R.string.fragment_alarm_alertdialog_message))
        .setNeutralButton(getResources().getString(R.string.ok), null)
        .show();
    }
    else {
      Bundle args = new Bundle();
      args.putString(TriggerAlarmFragment.ARG_ACCOUNT, this.account);
      // The same ArrayList instances are passed, so later edits through the adapters change these
      // arguments too.
      args.putParcelableArrayList(TriggerAlarmFragment.ARG_LISTS, this.selLists);
      args.putParcelableArrayList(TriggerAlarmFragment.ARG_GROUPS, this.selGroups);
      Fragment fragment = new CreateAlarmDescriptionFragment();
      fragment.setArguments(args);
      getFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.main_tab, fragment).commit();
    }
  }
}
