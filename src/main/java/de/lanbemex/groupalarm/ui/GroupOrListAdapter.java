/*
 * List adapter for the groups or lists of one account. Each row has a select toggle and an info
 * button. Toggles add items to or remove them from a selection list owned by CreateAlarmFragment.
 * A shared "all" switch fills or clears that selection, and it is kept checked exactly when every
 * shown item is selected.
 */
package de.lanbemex.groupalarm.ui;

import android.content.Context;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;

import de.lanbemex.groupalarm.R;
import de.lanbemex.groupalarm.dialogs.AlarmSentDialog;
import de.lanbemex.groupalarm.io.GroupOrList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

class GroupOrListAdapter extends ArrayAdapter<GroupOrList> {
  private CompoundButton.OnCheckedChangeListener allSwitchListener;

  final CreateAlarmFragment fragment;

  /**
   * The same instance as the fragment's selLists or selGroups, compared by identity in getView.
   */
  final ArrayList sel;
  final ArrayList all;
  final CompoundButton allSwitch;

  GroupOrListAdapter (CreateAlarmFragment fragment, Context context, @LayoutRes int resource, @IdRes int textViewResourceId, List<GroupOrList> objects, ArrayList sel, ArrayList all, CompoundButton allSwitch) {
    super(context, resource, textViewResourceId, objects);
    this.fragment = fragment;
    this.sel = sel;
    this.all = all;
    this.allSwitch = allSwitch;

    // Checking replaces the selection with every item; unchecking clears it. A redraw then updates
    // the row toggles.
    this.allSwitchListener = (switchView, isChecked) -> {
      this.sel.clear();
      if (isChecked)
        this.sel.addAll(this.all);

      notifyDataSetChanged();
    };
  }

  @Override
  public @NonNull View getView (int position, @Nullable View convertView, @NonNull ViewGroup parent) {
    GroupOrList item = getItem(position);

    View view = super.getView(position, convertView, parent);
    // Opens a dialog for just this item, passed as a list or as a group depending on which
    // selection this adapter edits.
    view.findViewById(R.id.info).setOnClickListener(v -> new AlarmSentDialog(this.fragment.activity, this.fragment.account, null,
      this.sel == this.fragment.selLists ? Arrays.asList(item) : Collections.<GroupOrList>emptyList(),
      this.sel == this.fragment.selGroups ? Arrays.asList(item) : Collections.<GroupOrList>emptyList(),
      null));

    CompoundButton selButton = view.findViewById(R.id.select);
    // A recycled view still holds the previous row's listener; detaching it keeps setChecked from
    // editing the selection.
    selButton.setOnCheckedChangeListener(null);
    selButton.setChecked(this.sel.contains(item));
    selButton.setOnCheckedChangeListener((switchView, isChecked) -> {
      if (isChecked)
        this.sel.add(item);
      else
        this.sel.remove(item);

      // Syncing the switch must not fire its listener, which would fill or clear the selection.
      // Example: with 3 rows, selecting the third makes size 3 equal the count, so the switch
      // shows checked.
      this.allSwitch.setOnCheckedChangeListener(null);
      this.allSwitch.setChecked(this.sel.size() == getCount());
      this.allSwitch.setOnCheckedChangeListener(this.allSwitchListener);
    });

    // Set on every getView so the switch drives this adapter after it replaces an earlier one.
    this.allSwitch.setOnCheckedChangeListener(this.allSwitchListener);

    return view;
  }
}
