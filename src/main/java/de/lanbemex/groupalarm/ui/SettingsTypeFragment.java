/*
 * Edits the alarm preferences of one AlarmType, held in the preference set that
 * PrefUtils.typedPreferences returns for that type. The switches write their values directly, and
 * the volume bar writes when released. The vibration, duration, repetition, waiting time and sound
 * file entries open a RadioButtonDialog through choose, chooseRange or chooseTime, which save the
 * choice and update the shown text. A custom sound comes from the system ringtone picker; its
 * result returns through onActivityResult and is passed to CommService. The test button starts the
 * alarm signals and posts this fragment as a Runnable, so run stops them when the full cycle ends,
 * when the button is pressed again, or in onPause.
 */
package de.lanbemex.groupalarm.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toolbar;

import de.lanbemex.groupalarm.R;
import de.lanbemex.groupalarm.data.Action;
import de.lanbemex.groupalarm.data.AlarmType;
import de.lanbemex.groupalarm.dialogs.RadioButtonDialog;
import de.lanbemex.groupalarm.io.CommService;
import de.lanbemex.groupalarm.io.Message;
import de.lanbemex.groupalarm.io.PrefUtils;

import java.util.concurrent.TimeUnit;

/**
 * Lets you choose alarm settings for a given {@link AlarmType}.
 */
public class SettingsTypeFragment extends Fragment implements CompoundButton.OnCheckedChangeListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener, Runnable
{
	private static final String	KEY_ALARM_TYPE	= "KEY_ALARM_TYPE";

	private Activity			activity;
	/**
	 * Numeric type taken from AlarmType.getType(), used as the key for every PrefUtils and
	 * CommService call here.
	 */
	private int					alarmType;
	private SharedPreferences	prefs;

	private TextView			patternView;
	private TextView			durationView;
	private TextView			repetitionView;
	private TextView			waitingTimeView;

	private ViewGroup			soundFileLayout;
	private TextView			soundFileView;
	private TextView			soundFile8View;
	private TextView			testButton;

	/**
	 * Non-null only while a test alarm runs; run clears it.
	 */
	private Message				testMessage;

	public static SettingsTypeFragment newInstance(@NonNull AlarmType alarmType)
	{
		Bundle bundle = new Bundle();
		bundle.putSerializable(KEY_ALARM_TYPE, alarmType);
		SettingsTypeFragment fragment = new SettingsTypeFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		this.activity = (Activity) inflater.getContext();
		// The argument is required: newInstance always sets it, and a fragment built without it
		// fails here with a NullPointerException.
		final AlarmType alarmType = (AlarmType) getArguments().getSerializable(KEY_ALARM_TYPE);
		this.alarmType = alarmType.getType();
		this.prefs = PrefUtils.typedPreferences(activity, this.alarmType);

		View view = inflater.inflate(R.layout.fragment_settings_type, container, false);

		activity.getWindow().setStatusBarColor(getResources().getColor(R.color.bg_color_dark_gray));
		// Below Android 8 (API 26) the Android 8 section is hidden; otherwise the older section is
		// hidden.
		view.findViewById(Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? R.id.settings_android_8 : R.id.settings_android_4).setVisibility(View.GONE);

		Toolbar toolbar = view.findViewById(R.id.toolbar);
		toolbar.setTitle(alarmType.getTitleId());
		activity.setActionBar(toolbar);

		CompoundButton sound_checkbox = view.findViewById(R.id.alarm_sound);
		sound_checkbox.setChecked(prefs.getBoolean("pref_enable_sound", true));
		sound_checkbox.setOnCheckedChangeListener(this);

		soundFile_onCreate(view);

		SeekBar sound_volume = view.findViewById(R.id.alarm_volume);
		// Volume is stored as a float with a default of 75 and rounded to the bar's integer
		// progress.
		sound_volume.setProgress(Math.round(prefs.getFloat("pref_sound_volume", 75.0F)));
		sound_volume.setOnSeekBarChangeListener(this);

		CompoundButton vibration_checkbox = view.findViewById(R.id.vibration);
		vibration_checkbox.setChecked(prefs.getBoolean("pref_enable_vibration", true));
		vibration_checkbox.setOnCheckedChangeListener(this);

		patternView = view.findViewById(R.id.current_vibration_template);
		patternView.setText(Action.toString(activity, RadioButtonDialog.vibrationTemplates,
				prefs.getString("pref_vibration_pattern", "0")));
		view.findViewById(R.id.vibration_template).setOnClickListener(this);

		CompoundButton camera_light_checkbox = view.findViewById(R.id.camera_light);
		camera_light_checkbox.setChecked(prefs.getBoolean("pref_enable_light", true));
		camera_light_checkbox.setOnCheckedChangeListener(this);

		durationView = view.findViewById(R.id.current_alarm_duration);
		durationView.setText(formatTime(PrefUtils.alarmDurationMilli(activity, this.alarmType)));
		view.findViewById(R.id.alarm_duration).setOnClickListener(this);

		repetitionView = view.findViewById(R.id.current_alarm_repetitions);
		// The count is turned into a tag string so Action.toString can look up its label among the
		// repetitions options.
		repetitionView.setText(Action.toString(activity, RadioButtonDialog.repetitions, Long.toString(PrefUtils.alarmRepeatCount(activity, this.alarmType))));
		view.findViewById(R.id.alarm_repetitions).setOnClickListener(this);

		waitingTimeView = view.findViewById(R.id.current_waiting_time);
		waitingTimeView.setText(formatTime(PrefUtils.alarmRepeatWaitMilli(activity, this.alarmType)));
		view.findViewById(R.id.waiting_time).setOnClickListener(this);

		CompoundButton display_unlock_checkbox = view.findViewById(R.id.prevent_display_lock);
		display_unlock_checkbox.setChecked(prefs.getBoolean("pref_unlock_screen", true));
		display_unlock_checkbox.setOnCheckedChangeListener(this);

		test_onCreate(view);

		view.findViewById(R.id.settings_android_8_button).setOnClickListener(this);

		return view;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		switch (buttonView.getId())
		{
			case R.id.alarm_sound:
				prefs.edit().putBoolean("pref_enable_sound", isChecked).apply();
				break;
			case R.id.camera_light:
				prefs.edit().putBoolean("pref_enable_light", isChecked).apply();
				break;
			case R.id.prevent_display_lock:
				prefs.edit().putBoolean("pref_unlock_screen", isChecked).apply();
				break;
			case R.id.vibration:
				prefs.edit().putBoolean("pref_enable_vibration", isChecked).apply();
				break;
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.alarm_repetitions:
				chooseRange(R.string.alarm_loop, repetitionView, RadioButtonDialog.repetitions, "pref_alarm_repeat_count",
						PrefUtils.alarmRepeatCount(activity, this.alarmType), null);
				break;
			case R.id.alarm_duration:
				chooseTime(R.string.alarm_duration, durationView, RadioButtonDialog.durations, "pref_alarm_duration",
						PrefUtils.alarmDurationMilli(activity, this.alarmType), 1);
				break;
			case R.id.waiting_time:
				chooseTime(R.string.waiting_time, waitingTimeView, RadioButtonDialog.waitingTimes, "pref_alarm_repeat_wait",
						PrefUtils.alarmRepeatWaitMilli(activity, this.alarmType), 10);
				break;
			case R.id.vibration_template:
				choose(R.string.vibration_template, patternView, RadioButtonDialog.vibrationTemplates, "pref_vibration_pattern",
						prefs.getString("pref_vibration_pattern", "0"), null);
				break;
			case R.id.settings_android_8_button:
				// Opens the system notification settings for the alarm's channel. It shares
				// request code 0 with the ringtone picker, so its return also reaches
				// onActivityResult.
				Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
						.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName())
						.putExtra(Settings.EXTRA_CHANNEL_ID, CommService.getSingleton(activity).alarmChannel(alarmType));
				startActivityForResult(intent, 0);
				break;
			default:
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
		// The volume is saved only when the drag ends; onProgressChanged is empty, so intermediate
		// positions are never written.
		prefs.edit().putFloat("pref_sound_volume", seekBar.getProgress()).apply();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
	}

	/**
	 * chooseTime uses this hook to store a value of a different type, and the sound file entry
	 * uses it to defer saving until the picker returns.
	 */
	private interface ChoiceFormatter
	{
		/**
		 * Applies a formatting to a raw choice. If the choice should not be saved to the preferences,
		 * return {@code true} to prevent saving.
		 *
		 * @param value value of a selected choice
		 * @return {@code true} if no value should be saved
		 */
		boolean formatChoice(final String value);
	}

	/**
	 * Shows a dialog with value preselected. On selection, unless the formatter consumes the
	 * choice, the choice string is saved under key and its label is shown in target.
	 */
	private void choose(int title, TextView target, Action[] options, String key, String value, ChoiceFormatter formatter)
	{
		new RadioButtonDialog(this.activity, getString(title), options, value).setOnActionSelectedListener(choice ->
		{
			if (formatter == null || !formatter.formatChoice(choice))
			{
				prefs.edit().putString(key, choice).apply();
				target.setText(Action.toString(this.activity, options, choice));
			}
		});
	}

	private void chooseRange(int title, TextView target, Action[] options, String key, long value, ChoiceFormatter formatter)
	{
		// Action.clamp turns the current numeric value into the tag preselected in the dialog.
		choose(title, target, options, key, Action.clamp(options, value), formatter);
	}

	private void chooseTime(int title, TextView target, Action[] options, String key, long value, long round)
	{
		// The stored milliseconds become seconds rounded down to a multiple of round: 95000 ms
		// with round 10 gives 95, then 9, then 90.
		chooseRange(title, target, options, key, value / 1000 / round * round, (choice ->
		{
			long duration = Long.parseLong(choice);
			// The seconds are stored as a float, not a string. The formatter returns true so
			// choose does not overwrite the key with a string.
			prefs.edit().putFloat(key, duration).apply();
			target.setText(formatTime(duration * 1000));
			return true;
		}));
	}

	@NonNull
	private String formatTime(long millis)
	{
		// Splits millis into hours, minutes and seconds: 3605000 ms gives 1, 0 and 5.
		long hours = TimeUnit.MILLISECONDS.toHours(millis);
		long minutes = TimeUnit.MILLISECONDS.toMinutes(millis) % 60;
		long seconds = TimeUnit.MILLISECONDS.toSeconds(millis) % 60;
		StringBuilder sb = new StringBuilder();
		formatUnit(sb, R.string.hours_abbreviation, hours, false);
		// Minutes are forced when both hours and seconds are shown, so 3605000 ms reads as 1 hour,
		// 0 minutes and 5 seconds rather than skipping the gap; 3600000 ms shows the hours alone.
		formatUnit(sb, R.string.minutes_abbreviation, minutes, hours > 0 && seconds > 0);
		// Seconds are forced only when every unit is zero, so 0 ms still shows "0" followed by the
		// seconds abbreviation.
		formatUnit(sb, R.string.seconds_abbreviation, seconds, (hours | minutes | seconds) == 0);
		return sb.toString();
	}

	private void formatUnit(StringBuilder sb, int place, long value, boolean forcePlace)
	{
		if (value > 0 || forcePlace)
		{
			// A space separates the units, but none comes before the first unit.
			if (sb.length() > 0)
			{
				sb.append(' ');
			}
			sb.append(value);
			sb.append(' ');
			sb.append(getString(place));
		}
	}

	private void soundFile_onCreate(View view)
	{
		final String soundFileText = Action.toString(activity, RadioButtonDialog.soundFiles,
				prefs.getString("pref_sound_file", RadioButtonDialog.soundFiles[0].getTag()));
		String soundFileTitle;
		try
		{
			// The label is tried as a ringtone URI to show its title; if that throws a
			// RuntimeException, the raw label is shown instead.
			soundFileTitle = RingtoneManager.getRingtone(activity, Uri.parse(soundFileText)).getTitle(activity);
		} catch (RuntimeException e)
		{
			soundFileTitle = soundFileText;
		}
		this.soundFileLayout = view.findViewById(R.id.alarm_sound_file);
		this.soundFileLayout.setOnClickListener(this.soundFile_onClick);

		this.soundFileView = this.soundFileLayout.findViewById(R.id.current_alarm_sound_file);
		this.soundFileView.setText(soundFileTitle);

		this.soundFile8View = view.findViewById(R.id.settings_android_8_sound);

		// From Android 8 on, the sound file row is moved into the Android 8 section at child index
		// 4, which needs at least four children there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			((ViewGroup) this.soundFileLayout.getParent()).removeView(this.soundFileLayout);
			((ViewGroup) view.findViewById(R.id.settings_android_8)).addView(this.soundFileLayout, 4);
		}
		soundFile_onResume();
	}

	/**
	 * Field initializers run at construction, so this listener already exists when
	 * soundFile_onCreate attaches it.
	 */
	private View.OnClickListener soundFile_onClick = view ->
	{
		choose(R.string.alarm_sound_file, this.soundFileView, RadioButtonDialog.soundFiles,
				"pref_sound_file", this.prefs.getString("pref_sound_file", RadioButtonDialog.soundFiles[0].getTag()),
				(final String choice) ->
				{
					// A null choice stands for a custom sound: the ringtone picker opens with the
					// stored sound preselected, if there is one, and returning true defers the
					// save to onActivityResult.
					boolean custom = choice == null;
					if (custom)
					{
						// sound picker
						Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
								.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.alarm_sound_file))
								.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL)
								.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false)
								.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true)
								.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALL));
						String path = this.prefs.getString("pref_sound_file", null);
						if (path != null)
						{
							Uri uri = Uri.parse(path);
							intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri);
						}
						startActivityForResult(intent, 0);
					} else
					{
						// A fixed choice is passed to CommService at once; returning false lets
						// choose save the string and update the label.
						Uri uri = Uri.parse(choice);
						CommService.getSingleton(this.activity).alarmWrite(this.alarmType, uri);
					}

					return custom;
				});
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		try
		{
			// Any result with request code 0 ends up here. When no picked URI is present, the
			// resulting RuntimeException is caught and only the visibility refresh runs.
			Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			this.prefs.edit().putString("pref_sound_file", uri.toString()).apply();
			String sound = RingtoneManager.getRingtone(this.activity, uri).getTitle(this.activity);
			this.soundFileView.setText(sound);
			CommService.getSingleton(this.activity).alarmWrite(this.alarmType, uri);
		} catch (RuntimeException e)
		{
			// ignore exceptions
		}
		soundFile_onResume();
	}

	private void soundFile_onResume()
	{
		int visibility = CommService.getSingleton(this.activity).alarmWritable(alarmType) ? View.VISIBLE : View.GONE;
		this.soundFileLayout.setVisibility(visibility);
		// Shows exactly one of the two views: with VISIBLE as 0 and GONE as 8, XOR with both maps
		// 0 to 8 and 8 to 0.
		this.soundFile8View.setVisibility(visibility ^ View.VISIBLE ^ View.GONE);
	}

	private void test_onCreate(View view)
	{
		this.testButton = view.findViewById(R.id.test_alarm);
		this.testButton.setOnClickListener(this.test_onClick);
	}

	private View.OnClickListener test_onClick = (View v) ->
	{
		// Drops any pending stop so that a new test cannot be ended early by the previous test's
		// posted run.
		this.testButton.removeCallbacks(this);
		if (this.testMessage != null)
		{
			// A second press during a test stops it at once.
			this.run();
		} else
		{
			this.testButton.setText(getString(R.string.fragment_settings_type_stoptest));
			long duration = PrefUtils.alarmDurationMilli(this.activity, this.alarmType);
			long wait = PrefUtils.alarmRepeatWaitMilli(this.activity, this.alarmType);
			int count = PrefUtils.alarmRepeatCount(this.activity, this.alarmType);

			this.testMessage = new Message();
			this.testMessage.id = "test";
			this.testMessage.type = this.alarmType;
			CommService.getSingleton(this.activity).startAlarmSignals(this.alarmType);
			CommService.getSingleton(this.activity).scheduleAlarmCancel(this.testMessage, count);
			// Stops the test after the first signal plus each repetition and its wait: a duration
			// of 30000, a wait of 10000 and a count of 2 give 30000 + 2 × 40000 = 110000 ms.
			this.testButton.postDelayed(this, duration + count * (duration + wait));
		}
	};

	@Override
	public void run()
	{
		this.testButton.setText(R.string.test_alarm);
		if (this.testMessage != null)
		{
			// Cancelled through the same Message that was passed to scheduleAlarmCancel. Clearing
			// it means later calls, such as a still-posted run, only reset the button text.
			CommService.getSingleton(this.activity).cancelAlarm(this.testMessage);
			this.testMessage = null;
		}
	}

	@Override
	public void onPause()
	{
		// Leaving the screen stops a running test before the fragment pauses.
		this.run();
		super.onPause();
	}
}
