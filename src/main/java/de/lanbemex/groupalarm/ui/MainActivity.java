package de.lanbemex.groupalarm.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.view.View;

import de.lanbemex.groupalarm.R;
import de.lanbemex.groupalarm.data.AlarmType;

/**
 * Main screen: one tab each for the messages, creating an alarm, feedback, settings and the system
 * check, chosen with the bottom bar.
 */
public class MainActivity extends AbstractActivity implements TabLayout.OnTabSelectedListener {
  /**
   * Index into TABS of the tab to open; 0 when absent, and any value outside 1–4 shows messages.
   */
  public static final String EXTRA_TAB = "de.lanbemex.groupalarm.intent.extra.TAB";
  /**
   * Order must match the cases in showTab.
   */
  private static final int[] TABS = {R.string.tab_messages, R.string.tab_create_alarm, R.string.tab_feedback, R.string.tab_settings, R.string.tab_system_check};

  private TabLayout bottomBar;
  private int hidingScreens;

  @Override
  protected void onCreate (@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_main);
    this.bottomBar = findViewById(R.id.bottom_bar);

    int start = getIntent().getIntExtra(EXTRA_TAB, 0);
    for (int i = 0; i < TABS.length; i++)
      this.bottomBar.addTab(this.bottomBar.newTab().setText(TABS[i]), i == start);
    this.bottomBar.addOnTabSelectedListener(this);

    // After a restore, the fragment manager brings back the shown fragment itself; replacing it
    // here would reset that screen.
    if (savedInstanceState == null)
      showTab(start);
  }

  private void showTab (int position) {
    Fragment fragment;
    switch (position) {
      case 1:
        fragment = new CreateAlarmFragment();
        break;
      case 2:
        fragment = new FeedbackFragment();
        break;
      case 3:
        // Settings receive the intent's extras, so an intent can pass arguments to them.
        fragment = SettingsFragment.newInstance(getIntent().getExtras());
        break;
      case 4:
        fragment = new SystemCheckFragment();
        break;
      default:
        fragment = new MessagesFragment();
    }
    // A tab starts afresh, without the screens another tab left on the back stack.
    getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    // Not put on the back stack, so back from a tab's first screen leaves the activity.
    getFragmentManager().beginTransaction().replace(R.id.main_tab, fragment).commit();
  }

  /**
   * Screens hide the bar in onStart and show it in onStop; as the next screen starts before the one
   * it replaces stops, the bar stays hidden while any of them is started.
   */
  public void setBottomBarVisibility (boolean visible) {
    // For example, A hides (1), B hides (2), A shows (1): the bar stays hidden until B shows too.
    this.hidingScreens += visible ? -1 : 1;
    this.bottomBar.setVisibility(this.hidingScreens > 0 ? View.GONE : View.VISIBLE);
  }

  public void loadSettingsTypeFragment (AlarmType type) {
    // On the back stack, so back returns to the settings list.
    getFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.main_tab, SettingsTypeFragment.newInstance(type)).commit();
  }

  @Override
  public void onBackPressed () {
    // Pops one screen if there is one; only with an empty back stack does the activity close.
    if (!getFragmentManager().popBackStackImmediate())
      super.onBackPressed();
  }

  @Override
  public void onTabSelected (TabLayout.Tab tab) {
    showTab(tab.getPosition());
  }

  @Override
  public void onTabUnselected (TabLayout.Tab tab) {}

  @Override
  public void onTabReselected (TabLayout.Tab tab) {}
}
