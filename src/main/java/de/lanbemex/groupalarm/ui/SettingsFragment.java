/*
 * Builds the main settings screen. It has a feedback switch and a repeat switch backed by the
 * "Settings" preferences, a mute switch that stores a mute end time through PrefUtils, and three
 * entries that hand their alarm type to the activity's loadSettingsTypeFragment. The repeat switch
 * is the one piece of shared state: it writes the repeat count into all three per-type preference
 * sets, and onResume recomputes the switch from those counts. The alert section's visibility is
 * set once from a fresh Perms and again when Perms.load reports back through response.
 */
package de.lanbemex.groupalarm.ui;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toolbar;

import de.lanbemex.groupalarm.R;
import de.lanbemex.groupalarm.data.AlarmType;
import de.lanbemex.groupalarm.dialogs.RadioButtonDialog;
import de.lanbemex.groupalarm.io.Perms;
import de.lanbemex.groupalarm.io.PrefUtils;
import de.lanbemex.groupalarm.io.ResponseListener;

import org.joda.time.DateTime;

/**
 * Shows alarm settings.
 */
public class SettingsFragment extends Fragment implements ResponseListener<Perms>
{
	/**
	 * Name of the SharedPreferences file holding the two keys below; initView opens it before any
	 * switch can fire a listener that writes to it.
	 */
	public static final String	SETTINGS_PREFERENCE			= "Settings";
	public static final String	PREFERENCE_FEEDBACK			= "feedback";
	public static final String	PREFERENCE_REPEAT			= "repeat";

	private MainActivity		activity;
	private View				view;
	private SwitchCompat		feedbackSetting;
	private SwitchCompat		repetitionSetting;
	private SwitchCompat		muteSetting;
	private SharedPreferences	settingsPreferences;
	/**
	 * Scratch reference reused for each per-type preference set in turn; its value carries no
	 * meaning between calls.
	 */
	private SharedPreferences	prefs;
	private View				alarmSettings;
	private View				infoSettings;
	private View				weatherSettings;

	public static SettingsFragment newInstance(Bundle args)
	{
		SettingsFragment fragment = new SettingsFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		activity = (MainActivity) inflater.getContext();
		view = inflater.inflate(R.layout.fragment_settings, container, false);
		feedbackSetting = view.findViewById(R.id.feedback_setting);
		// The signal settings block is shown only below Android 8 (API 26).
		view.findViewById(R.id.signal_settings).setVisibility(Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? View.VISIBLE : View.GONE);

		repetitionSetting = view.findViewById(R.id.alarm_repeat_setting);
		// The repeat switch is inverted relative to the stored count: checked writes a repeat
		// count of "0" to all three alarm types, unchecked writes "2". onResume derives the switch
		// back from those counts, so both places must agree. Its state is not restored with the
		// view, as that would fire the listener over counts set on the per-type screens.
		repetitionSetting.setSaveEnabled(false);
		repetitionSetting.setOnCheckedChangeListener((buttonView, isChecked) ->
		{
			settingsPreferences.edit().putBoolean(PREFERENCE_REPEAT, isChecked).apply();
			if (buttonView.isChecked())
			{
				prefs = PrefUtils.typedPreferences(activity, AlarmType.ALARM.getType());
				prefs.edit().putString("pref_alarm_repeat_count", "0").apply();
				prefs = PrefUtils.typedPreferences(activity, AlarmType.INFO.getType());
				prefs.edit().putString("pref_alarm_repeat_count", "0").apply();
				prefs = PrefUtils.typedPreferences(activity, AlarmType.WEATHER.getType());
				prefs.edit().putString("pref_alarm_repeat_count", "0").apply();
			} else
			{
				prefs = PrefUtils.typedPreferences(activity, AlarmType.ALARM.getType());
				prefs.edit().putString("pref_alarm_repeat_count", "2").apply();
				prefs = PrefUtils.typedPreferences(activity, AlarmType.INFO.getType());
				prefs.edit().putString("pref_alarm_repeat_count", "2").apply();
				prefs = PrefUtils.typedPreferences(activity, AlarmType.WEATHER.getType());
				prefs.edit().putString("pref_alarm_repeat_count", "2").apply();
			}
		});

		// True when the activity opened this screen on tab 3; the screen then starts the mute
		// duration picker at once.
		boolean setDuration = getArguments() != null && getArguments().getInt(MainActivity.EXTRA_TAB, 0) == 3;

		muteSetting = view.findViewById(R.id.mute_setting);
		// This is set before the listener is attached, so restoring the stored mute state does not
		// open the dialog. When setDuration is true the switch starts unchecked, so the
		// setChecked(true) below changes its state, fires the listener and opens chooseTime.
		muteSetting.setChecked(!setDuration && PrefUtils.isAppMuted(activity));
		muteSetting.setOnCheckedChangeListener((buttonView, isChecked) ->
		{
			if (buttonView.isChecked())
			{
				chooseTime();
			} else
			{
				// Unchecking clears the stored mute end date, whether the user unchecked the
				// switch or a cancelled duration dialog did.
				PrefUtils.removeDateForMute(activity);
			}
		});
		if (setDuration)
		{
			muteSetting.setChecked(true);
		}

		alarmSettings = view.findViewById(R.id.alarm_settings);
		infoSettings = view.findViewById(R.id.info_settings);
		weatherSettings = view.findViewById(R.id.weather_settings);

		initView();

		Toolbar toolbar = view.findViewById(R.id.toolbar);
		activity.setActionBar(toolbar);
		activity.getWindow().setStatusBarColor(getResources().getColor(R.color.bg_color_dark_gray));

		// Applies the alert visibility from a default Perms at once, before Perms.load delivers
		// its values through response.
		response(new Perms());
		Perms.load(activity, this);

		return view;
	}

	private void initView()
	{
		settingsPreferences = activity.getSharedPreferences(SETTINGS_PREFERENCE, Context.MODE_PRIVATE);
		loadSettings();
		feedbackSetting.setOnCheckedChangeListener((buttonView, isChecked) -> settingsPreferences.edit().putBoolean(PREFERENCE_FEEDBACK, isChecked).apply());
		alarmSettings.setOnClickListener(v -> onSettingClicked(v));
		infoSettings.setOnClickListener(v -> onSettingClicked(v));
		weatherSettings.setOnClickListener(v -> onSettingClicked(v));
	}

	@Override
	public void response(Perms perms)
	{
		// Posted through runOnUiThread so that a call from another thread still touches the view
		// on the UI thread.
		activity.runOnUiThread(() -> view.findViewById(R.id.alert_settings).setVisibility(!perms.alert.isEmpty() ? View.VISIBLE : View.GONE));
	}

	/**
	 * Load failures are ignored, so the visibility set by the last response stays.
	 */
	@Override
	public void error(Throwable throwable)
	{
	}

	private void onSettingClicked(final View v)
	{
		// An id outside the three entries falls through and hands AlarmType.NONE to the activity.
		AlarmType type = AlarmType.NONE;
		switch (v.getId())
		{
			case R.id.alarm_settings:
				type = AlarmType.ALARM;
				break;
			case R.id.info_settings:
				type = AlarmType.INFO;
				break;
			case R.id.weather_settings:
				type = AlarmType.WEATHER;
				break;
		}
		activity.loadSettingsTypeFragment(type);
	}

	private void loadSettings()
	{
		feedbackSetting.setChecked(settingsPreferences.getBoolean(PREFERENCE_FEEDBACK, false));
	}

	/**
	 * Returns true only when the stored repeat count is zero for all three types. It checks ALARM,
	 * INFO and WEATHER in order and stops at the first non-zero count. A missing key counts as
	 * "0", while a non-numeric string makes Integer.valueOf throw NumberFormatException.
	 */
	private boolean checkRepetitionSetting()
	{
		prefs = PrefUtils.typedPreferences(activity, AlarmType.ALARM.getType());
		String val = prefs.getString("pref_alarm_repeat_count", "0");
		if (val == null || (Integer.valueOf(val) == 0))
		{
			prefs = PrefUtils.typedPreferences(activity, AlarmType.INFO.getType());
			val = prefs.getString("pref_alarm_repeat_count", "0");
			if (val == null || (Integer.valueOf(val) == 0))
			{
				prefs = PrefUtils.typedPreferences(activity, AlarmType.WEATHER.getType());
				val = prefs.getString("pref_alarm_repeat_count", "0");
				if (val == null || (Integer.valueOf(val) == 0))
				{
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// The per-type screens can change the repeat counts, so the switch is synced with them on
		// every resume. setChecked fires the listener when the state changes; the switch of a new
		// view starts unchecked, so only checking it fires, and it writes the 0 counts again.
		if (checkRepetitionSetting())
		{
			settingsPreferences.edit().putBoolean(PREFERENCE_REPEAT, true).apply();
			repetitionSetting.setChecked(true);
		} else
		{
			settingsPreferences.edit().putBoolean(PREFERENCE_REPEAT, false).apply();
			repetitionSetting.setChecked(false);
		}
	}

	private void chooseTime()
	{
		// Opens the mute duration dialog with the first mute time preselected; cancelling unchecks
		// the switch, which runs its listener and clears the mute date.
		new RadioButtonDialog(activity, getString(R.string.mute_duration), RadioButtonDialog.muteTimes, RadioButtonDialog.muteTimes[0].getTag())
				.setOnCancelListener(dialog -> muteSetting.setChecked(false))
				.setOnActionSelectedListener(choice ->
				{
					// The chosen tag is read as milliseconds and added to now, so a tag of
					// "3600000" stores an end time one hour ahead.
					long duration = Long.parseLong(choice);
					DateTime dateTime = DateTime.now().plus(duration);
					PrefUtils.saveDateForMute(activity, dateTime.getMillis());
				});
	}
}
