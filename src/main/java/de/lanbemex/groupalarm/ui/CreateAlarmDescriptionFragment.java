/*
 * Second step of creating an alarm, which collects the alarm text. It takes the Bundle built by
 * the previous step (account, lists, groups) and lists the account's sample texts, loaded through
 * a cache-backed listener. Tapping a sample copies it into the free text field. Continue checks
 * the text and adds it to the same Bundle, along with the sample's id when the text matches a
 * sample exactly. It then replaces this screen with TriggerAlarmFragment and adds it to the back
 * stack. The bottom bar is hidden while this fragment is started.
 */
package de.lanbemex.groupalarm.ui;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toolbar;

import de.lanbemex.groupalarm.R;
import de.lanbemex.groupalarm.io.CommService;
import de.lanbemex.groupalarm.io.ParcelableArrayCacheResponseListener;
import de.lanbemex.groupalarm.io.ResponseListener;
import de.lanbemex.groupalarm.io.Text;

public class CreateAlarmDescriptionFragment extends Fragment implements ResponseListener<Text[]>, View.OnClickListener, AdapterView.OnItemClickListener {
  private Bundle args;
  private TextView freeEditText;
  private ListView textListView;

  /**
   * Starts empty so the matching loop in onClick still works when no sample response has arrived.
   */
  private Text[] texts = new Text[0];

  private MainActivity mainActivity;
  private ArrayAdapter<Text> textAdapter;

  @Override
  public @Nullable View onCreateView (LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
    // This Bundle is passed on unchanged to TriggerAlarmFragment, so keys put here travel to the
    // next step.
    this.args = getArguments();
    View view = inflater.inflate(R.layout.fragment_create_alarm_description, container, false);
    this.mainActivity = (MainActivity)getActivity();

    Toolbar toolbar = view.findViewById(R.id.toolbar);
    this.mainActivity.setActionBar(toolbar);
    toolbar.setNavigationOnClickListener(v -> this.mainActivity.onBackPressed());

    this.mainActivity.getWindow().setStatusBarColor(getResources().getColor(R.color.yellow));

    this.freeEditText = view.findViewById(R.id.fragment_create_alarm_description_free);

    this.textListView = view.findViewById(R.id.samples);
    this.textListView.setOnItemClickListener(this);

    CommService.getSingleton(this.mainActivity).performStart();
    // Sample texts are cached under "texts" and the account, so a failed request shows this
    // account's cached texts.
    CommService.getConnector(this.mainActivity).getTexts(this.args.getString(TriggerAlarmFragment.ARG_ACCOUNT), new ParcelableArrayCacheResponseListener<>(this.mainActivity, "texts" + this.args.getString(TriggerAlarmFragment.ARG_ACCOUNT), Text.CREATOR, this));

    view.findViewById(R.id.button_continue).setOnClickListener(this);

    return view;
  }

  @Override
  public void onStart () {
    super.onStart();

    // Hidden only between onStart and onStop; onStop shows the bar again.
    this.mainActivity.setBottomBarVisibility(false);
  }

  @Override
  public void onStop () {
    super.onStop();

    this.mainActivity.setBottomBarVisibility(true);
  }

  @Override
  public void response (Text[] texts) {
    // The array and the adapter are replaced together, so item positions in onItemClick and the
    // matching in onClick use the same data.
    this.mainActivity.runOnUiThread(() -> {
      this.textListView.setAdapter(this.textAdapter = new ArrayAdapter<>(this.mainActivity, R.layout.item_alarm_text, R.id.text, this.texts = texts));
    });
  }

  @Override
  public void error (Throwable error) {}

  @Override
  public void onItemClick (AdapterView<?> parent, View view, int position, long id) {
    // Items can only be clicked after response has set textAdapter, so it is not null here.
    this.freeEditText.setText(this.textAdapter.getItem(position).text);
  }

  @Override
  public void onClick (View view) {
    ((InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(this.freeEditText.getWindowToken(), 0);

    String txt = this.freeEditText.getText().toString();

    // Whitespace-only input counts as empty, but a valid text is passed on untrimmed.
    if (txt.trim().isEmpty())
      new AlertDialog.Builder(this.mainActivity)
        .setTitle(getResources().getString(R.string.hint))
        .setMessage(getResources().getString(R.string.dialog_enter_text))
        .setNeutralButton(getResources().getString(R.string.ok), null)
        .show();
    else {
      // Clears an id left by an earlier pass with the same Bundle. Example: sample "A" has id 7
      // and the user edits it to "A!"; nothing matches, so no id is sent.
      this.args.remove(TriggerAlarmFragment.ARG_TEXT_ID);

      // With several samples of identical text, the last match sets the id.
      for (Text t : this.texts)
        if (txt.equals(t.text))
          this.args.putInt(TriggerAlarmFragment.ARG_TEXT_ID, t.id);

      this.args.putString(TriggerAlarmFragment.ARG_TEXT, txt);

      Fragment target = new TriggerAlarmFragment();
      target.setArguments(this.args);
      getFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.main_tab, target).commit();
    }
  }
}
