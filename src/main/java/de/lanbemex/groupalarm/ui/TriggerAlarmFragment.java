/*
 * Sends an alarm when the user holds a button long enough. ACTION_DOWN records the press time and
 * calls run(), which posts itself again on the progress bar until the elapsed milliseconds reach
 * the bar's maximum. It then sends the alarm through the CommService connector, using the fragment
 * arguments and the feedback setting. Releasing the button earlier resets the bar and cancels the
 * pending run. waitingResponse blocks new holds while a send is pending; a successful response
 * opens AlarmSentDialog, and dismissing it pops two back stack entries.
 */
package de.lanbemex.groupalarm.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import de.lanbemex.groupalarm.R;
import de.lanbemex.groupalarm.dialogs.AlarmSentDialog;
import de.lanbemex.groupalarm.io.CommService;
import de.lanbemex.groupalarm.io.ResponseListener;

public class TriggerAlarmFragment extends Fragment implements View.OnTouchListener, Runnable, ResponseListener<Void>, DialogInterface.OnDismissListener {
	
	/**
	 * Keys of the fragment arguments that run and response read; a missing text id is passed as
	 * -1.
	 */
	public static final String ARG_ACCOUNT = "account";
	public static final String ARG_TEXT_ID = "text_id";
	public static final String ARG_TEXT = "text";
	public static final String ARG_LISTS = "lists";
	public static final String ARG_GROUPS = "groups";
	
	private ProgressBar downBar;
	private long downSince;
	
	/**
	 * Set when a send starts and cleared only by error(), so after success no further send is
	 * possible from this instance.
	 */
	private boolean waitingResponse;
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_trigger_alarm, container, false);
		
		getActivity().getWindow().setStatusBarColor(getResources().getColor(R.color.yellow));
		getActivity().setActionBar(rootView.findViewById(R.id.toolbar));
		
		downBar = rootView.findViewById(R.id.trigger_alarm_time_progress);
		rootView.findViewById(R.id.trigger_alarm_immediately).setOnTouchListener(this);
		
		return rootView;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		((MainActivity) getActivity()).setBottomBarVisibility(false);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		// Removes any queued run so that no alarm is sent after the fragment has stopped.
		if(downBar != null) downBar.removeCallbacks(this);
		((MainActivity) getActivity()).setBottomBarVisibility(true);
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch(event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				if(waitingResponse) break;
				
				downSince = System.currentTimeMillis();
				run();
				
				break;
			
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				// Releasing before the maximum is reached means the hold must start over from
				// zero.
				downBar.setProgress(0);
				downBar.removeCallbacks(this);
				break;
		}
		
		return true;
	}
	
	@Override
	public void run() {
		// Progress is counted in milliseconds, so with a maximum of 2000, a hold of 1500 ms keeps
		// posting and one of 2000 ms or more sends.
		long progress = System.currentTimeMillis() - downSince;
		downBar.setProgress((int) progress);
		
		if(progress < downBar.getMax()) {
			downBar.post(this);
		} else if(!waitingResponse) {
			waitingResponse = true;
			CommService.getConnector(getActivity()).triggerAlarm(
					getActivity(),
					getArguments().getString(ARG_ACCOUNT),
					getArguments().getParcelableArrayList(ARG_LISTS),
					getArguments().getParcelableArrayList(ARG_GROUPS),
					getArguments().getInt(ARG_TEXT_ID, -1),
					getArguments().getString(ARG_TEXT),
					getActivity().getSharedPreferences(SettingsFragment.SETTINGS_PREFERENCE, Context.MODE_PRIVATE).getBoolean(SettingsFragment.PREFERENCE_FEEDBACK, false),
					this
			);
		}
	}
	
	@Override
	public void response(Void result) {
		// Builds the dialog with the same account, text, lists and groups, and with this fragment
		// as its dismiss listener.
		new AlarmSentDialog(getActivity(), getArguments().getString(ARG_ACCOUNT), getArguments().getString(ARG_TEXT), getArguments().getParcelableArrayList(ARG_LISTS), getArguments().getParcelableArrayList(ARG_GROUPS), this);
	}
	
	@Override
	public void error(Throwable throwable) {
		waitingResponse = false;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		FragmentManager fragmentManager = getFragmentManager();
		// Two immediate pops in a row leave the screen two back stack entries back.
		fragmentManager.popBackStackImmediate();
		fragmentManager.popBackStackImmediate();
	}
}
