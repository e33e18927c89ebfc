/*
 * Runs the app's alarm signalling and push-connection logic as one process-wide object, to which
 * the Android service class Real forwards its lifecycle calls. An incoming message goes through
 * showMessageNotification, which posts a notification, opens PushActivity and starts sound,
 * vibration and lights. AlarmManager intents then run a cycle of cancel and repeat steps that come
 * back through onStartCommand, with lastMessage and lastRepeatCount filling in for missing extras.
 * The Connector reports back through ICallbacks to schedule keep-alive pings and reconnects with
 * growing back-off, and a wake lock is held from each ping or reconnect until onScheduleKeepAlive
 * or onCancelKeepAlive. Pin, confirmation flag, phone, push token and the started flag live in
 * default SharedPreferences, so a newly built singleton can resume the connection.
 */
package de.lanbemex.groupalarm.io;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import de.lanbemex.groupalarm.R;
import de.lanbemex.groupalarm.data.AlarmType;
import de.lanbemex.groupalarm.dialogs.RadioButtonDialog;
import de.lanbemex.groupalarm.ui.PushActivity;
import de.lanbemex.groupalarm.utilities.DeviceUtilKt;
import de.lanbemex.groupalarm.utilities.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Extends ContextWrapper rather than Service so that Real and any other caller holding only a
 * Context reach the same object through getSingleton.
 */
public class CommService extends ContextWrapper implements Connector.ICallbacks {
	public static final String TAG = "CommService";
	
	public static final boolean BACKGROUND = false;
	public static final String PARAM_ALARM_TYPE = "de.lanbemex.groupalarm.RECEIVED_INFO";
	/**
	 * Extra key that createIntent puts the Parcelable Message under, in every intent it builds.
	 */
	public static final String PARAM_MESSAGE = "de.lanbemex.groupalarm.MESSAGE";
	private static final String PARAM_RESPONSE = "de.lanbemex.groupalarm.RESPONSE";
	/**
	 * Number of repeats still due, carried from each cancel alarm to the next repeat alarm and
	 * back.
	 */
	private static final String PARAM_REPEAT_COUNT = "de.lanbemex.groupalarm.REPEAT_COUNT";

	/**
	 * Actions dispatched by onStartCommand. PendingIntents that share a request code but differ in
	 * action stay distinct, so the start, keep-alive and reconnect alarms, which all use request
	 * code 0, do not replace one another.
	 */
	private static final String ACTION_START = "de.lanbemex.groupalarm.START";
	private static final String ACTION_KEEP_ALIVE = "de.lanbemex.groupalarm.KEEP_ALIVE";
	private static final String ACTION_RECONNECT = "de.lanbemex.groupalarm.RECONNECT";
	public  static final String ACTION_RECEIVED_ALARM = "de.lanbemex.groupalarm.RECEIVED_ALARM";
	private static final String ACTION_CANCEL_ALARM = "de.lanbemex.groupalarm.ACTION_CANCEL_ALARM";
	private static final String ACTION_USER_RESPOND = "de.lanbemex.groupalarm.ACTION_USER_RESPOND";

	private static final String PREF_PUSH_TOKEN = "PUSH_TOKEN";
	private static final String PREF_USER_PIN = "USER_PIN";
	private static final String PREF_PIN_CONFIRMED = "PREF_PIN_CONFIRMED";
	private static final String PREF_USER_PHONE = "USER_PHONE";
	/**
	 * Last reconnect back-off in ms, read and rewritten by onScheduleReconnect and reset to 0 in
	 * onDestroy.
	 */
	private static final String PREF_RETRY_INTERVAL = "RETRY_INTERVAL";

	/**
	 * Separate request codes keep the pending repeat alarm and the pending cancel alarm apart, so
	 * scheduling one never replaces the other.
	 */
	private static final int RC_REPEAT = 232437;
	private static final int RC_CANCEL = 984623;
	private final static int STREAM_TYPE = AudioManager.STREAM_MUSIC;
	/**
	 * Marker meaning "no original volume saved"; startAlarmSignals saves a volume only while its
	 * field holds this value.
	 */
	private static final int RESET_VOLUME = -1;

	/**
	 * Reconnect back-off starts at 10 s and is capped at 15 min; keep-alive pings are spaced 3 min
	 * apart.
	 */
	private final static long INITIAL_RETRY_INTERVAL = DateUtils.SECOND_IN_MILLIS * 10L;
	private final static long MAXIMUM_RETRY_INTERVAL = DateUtils.MINUTE_IN_MILLIS * 15L;
	private final static long KEEP_ALIVE_INTERVAL = DateUtils.MINUTE_IN_MILLIS * 3L;
	
	/**
	 * Built lazily by getSingleton, cleared in onDestroy so the next getSingleton call builds a
	 * fresh instance.
	 */
	private static CommService				sSingleton = null;
	private NotificationManager				nman;

	/**
	 * The Service that Android actually creates; it holds no state and passes each callback to the
	 * singleton.
	 */
	public static class Real extends Service {
		@Override
		public void onCreate() {
			super.onCreate();
			// Builds the singleton at service creation, so the constructor's resume of a started
			// connection runs as soon as the service comes up.
			getSingleton(this);
		}
		
		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			super.onStartCommand(intent, flags, startId);
			// The singleton's onStartCommand returns START_STICKY on every path, so the system
			// restarts the service after killing it.
			return getSingleton(this).onStartCommand(intent, flags, startId);
		}
		
		@Override
		public void onDestroy() {
			getSingleton(this).onDestroy();
			super.onDestroy();
		}
		
		@Override
		public IBinder onBind(Intent intent) {
			// Binding is not supported; clients reach the singleton through the static accessors.
			return null;
		}
	}
	
	private MediaPlayer										mPlayer;
	private SharedPreferences								mGlobalPref;
	private PowerManager.WakeLock							mWakeLock;
	/**
	 * Stream volumes from before the first alarm signal, restored by stopAlarmSignals;
	 * RESET_VOLUME when nothing is saved.
	 */
	private int												mOriginalVolume						= RESET_VOLUME;
	private int 											mOriginalBluetoothVolume			= RESET_VOLUME;

	/**
	 * Static, so getConnector can hand it out; replaced only in performStart when it is null.
	 */
	private static Connector								mConnector;
	/**
	 * Feedback waiting to be sent; onReceivedOk sends and removes one entry per OK from the
	 * server.
	 */
	private ArrayList<Feedback>								mMessageBuffer						= new ArrayList<>();
	/**
	 * In-memory copy of the persisted "isStarted" flag; both are written together by
	 * setPerformedStarted.
	 */
	private boolean											mPerformedStart						= false;
	private DiscoLights										mDiscoLights;

	/**
	 * Fallbacks for intents that lack the message or repeat-count extra, updated whenever an alarm
	 * is shown or scheduled.
	 */
	private Message											lastMessage							= null;
	private int												lastRepeatCount						= -1;

	private CommService(Context base) {
		// Wraps the application context whatever component created the singleton.
		super(base.getApplicationContext());
		// Set before any other setup, so a getSingleton call made while the constructor runs
		// returns this instance instead of building a second one.
		CommService.sSingleton = this;
		nman = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			nman.deleteNotificationChannel(getPackageName()); // legacy channel
			// Alert, info and weather each get their own channel, named and given a sound file by
			// message type.
			createChannel(MessageType.TYPE_ALERT, NotificationManager.IMPORTANCE_HIGH, NotificationManager.IMPORTANCE_HIGH);
			createChannel(MessageType.TYPE_INFO, NotificationManager.IMPORTANCE_LOW, NotificationManager.IMPORTANCE_DEFAULT);
			createChannel(MessageType.TYPE_WEATHER, NotificationManager.IMPORTANCE_LOW, NotificationManager.IMPORTANCE_DEFAULT);
		}
		mGlobalPref = PreferenceManager.getDefaultSharedPreferences(this);
		mConnector = new Connector(this, getHashedDeviceId());
		mWakeLock = ((PowerManager)getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
		Debug.setEnabled(mGlobalPref.getBoolean("pref_debug_mode", false));

		// A persisted started flag means a previous instance was running: its leftover keep-alive
		// and reconnect alarms are cleared before the connection is started again.
		if (wasStarted()) {
			onCancelKeepAlive();
			cancelReconnect();
			performStart();
		}
	}
	
	/**
	 * Only the first call uses its context; later calls return the existing instance.
	 */
	public static CommService getSingleton(Context context) {
		if (sSingleton == null) {
			sSingleton = new CommService(context);
		}
		return sSingleton;
	}
	
	/**
	 * Calls getSingleton first so that the constructor has created mConnector before it is
	 * returned.
	 */
	public static Connector getConnector(Context context) {
		getSingleton(context);
		return mConnector;
	}

	/**
	 * Type 0 gives the first constant and -2 the third; a positive type gives a negative index and
	 * an ArrayIndexOutOfBoundsException.
	 */
	private static AlarmType alarmType(int type) {
		// the negated type maps to the position in the "values" enum array
		return AlarmType.values()[-type];
	}

	private String alarmName(int type) {
		return alarmType(type).name().toLowerCase(Locale.US);
	}

	/**
	 * Channel id is the package name, a dot and the lowercased enum name, so each alarm type has
	 * exactly one channel.
	 */
	public String alarmChannel(int type) {
		return getPackageName() + "." + alarmName(type);
	}

	/**
	 * One sound file per type in the app's external files directory, named like the channel
	 * suffix.
	 */
	private File alarmPath(int type) {
		return new File(getExternalFilesDir(null), alarmName(type));
	}

	/**
	 * Below Oreo there are no channels, so the answer is always true; from Oreo on it is true only
	 * when the type's channel still plays the app's own file for that type.
	 */
	public boolean alarmWritable(int type) {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
				Uri.fromFile(alarmPath(type)).equals(nman.getNotificationChannel(alarmChannel(type)).getSound());
	}

	/**
	 * Overwrites the file at the same path, so the channel's sound URI stays valid and plays the
	 * new content; failures are only printed, and below Oreo nothing is written.
	 */
	public void alarmWrite(int type, Uri uri) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			try (InputStream in = getContentResolver().openInputStream(uri);
			     OutputStream out = new FileOutputStream(alarmPath(type))) {
				Utils.copy(in, out);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@RequiresApi(api = Build.VERSION_CODES.O)
	private void createChannel(MessageType type, int level, int importance) {
		// if no file has been saved yet for this channel, save the default sound
		if (!alarmPath(type.constant).exists()) {
			alarmWrite(type.constant, Uri.parse(RadioButtonDialog.soundFiles[0].getTag()));
		}
		// Visible channel name is the app name, a dash and the type's title string.
		NotificationChannel channel = new NotificationChannel(alarmChannel(type.constant), getString(R.string.app_name) + " - " + getString(alarmType(type.constant).getTitleId()), importance);
		// USAGE_ALARM makes the channel's sound play as an alarm.
		channel.setSound(Uri.fromFile(alarmPath(type.constant)),
				new AudioAttributes.Builder()
						.setUsage(AudioAttributes.USAGE_ALARM)
						.build());
		channel.enableVibration(true);
		channel.setVibrationPattern(vibrationPattern(0));
		channel.enableLights(true);
		nman.createNotificationChannel(channel);
	}

	public void onDestroy() {
		// Arms a restart in 10 s before tearing down, so the service comes back after being
		// destroyed.
		restart(INITIAL_RETRY_INTERVAL);
		CommService.sSingleton = null;
		log("Service destroyed (started=" + mPerformedStart + ")");
		if (mPerformedStart && mConnector != null) {
			// Zero makes the next onScheduleReconnect fall back to the initial interval, since no
			// elapsed time is below it.
			mGlobalPref.edit().putLong(PREF_RETRY_INTERVAL, 0L).apply();
			try {
				unregisterReceiver(mConnectivityChanged);
			} catch (IllegalArgumentException e) {
				// The receiver was not registered, which is fine to ignore
			}
		}
		// Signals stop before the player is released, so the saved stream volumes are restored
		// first.
		stopAlarmSignals();
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		if (mDiscoLights != null) {
			mDiscoLights.stopLights();
			mDiscoLights = null;
		}
		if (mWakeLock.isHeld()) {
			mWakeLock.release();
		}
	}

	private static void log(String text) {
		Log.i(TAG, text);
		Debug.log(text);
	}
	
	/**
	 * Persisted flag that survives process death; the constructor reads it to decide whether to
	 * resume.
	 */
	private boolean wasStarted() {
		return mGlobalPref.getBoolean("isStarted", false);
	}
	
	private void setPerformedStarted(boolean started) {
		mGlobalPref.edit().putBoolean("isStarted", started).apply();
		mPerformedStart = started;
	}
	
	public int onStartCommand(Intent intent, int flags, int startId) {	
		// Intents without an action come from system restarts of the sticky service; the
		// constructor has already resumed the connection if needed.
		if (intent == null || intent.getAction() == null) return Service.START_STICKY;
		log("Service called with intent=" + intent);
		// Alarm intents built by createIntent carry the message, so the fallback applies only to
		// intents without that extra.
		final Message message = intent.hasExtra(PARAM_MESSAGE) ? intent.getParcelableExtra(PARAM_MESSAGE) : lastMessage;
		int repeatCount = intent.getIntExtra(PARAM_REPEAT_COUNT, lastRepeatCount);
		switch (intent.getAction()) {
			case ACTION_RECEIVED_ALARM:
				if (message == null) break;
				startAlarmSignals(message.type);
				// Starts the ring period of one alarm round; its end arrives as
				// ACTION_CANCEL_ALARM with the same repeat count.
				scheduleAlarmCancel(message, repeatCount);
				break;
			case ACTION_CANCEL_ALARM:
				if (message == null) {
					log("Not scheduling another alarm");
					break;
				}
				cancelAlarm(message);
				// With repeatCount 2 the cycle is ring, cancel(2), repeat(1), ring, cancel(1),
				// repeat(0), ring, cancel(0), so the alarm sounds three times in all.
				if (repeatCount > 0) {
					log("Scheduling another alarm in the future");
					scheduleAlarmRepeat(message, repeatCount -1);
				} else {
					log("Not scheduling another alarm");
				}
				break;
			case ACTION_USER_RESPOND:
				if (message == null) break;
				boolean response = intent.getBooleanExtra(PARAM_RESPONSE, false);
				cancelAlarm(message);
				// The notification's delete intent sets the response extra to false, so dismissing
				// it sends a negative answer.
				sendUserResponse(this, new Feedback(message.id, Answer.get(response).constant, null, System.currentTimeMillis()), null);
				break;
			case ACTION_RECONNECT:
				// A reconnect runs only while the service is started and registration is complete.
				// The wake lock taken here is released in onScheduleKeepAlive or onCancelKeepAlive.
				if (!mPerformedStart || needsRegistering()) {
					log("Service is not started or not registered, no reconnect necessary");
				} else {
					log("Acquiring wakelock");
					mWakeLock.acquire();
					startConnection();
				}
				break;
			case ACTION_START:
				// Re-arms the next start alarm 15 min ahead; the singleton was already built by
				// Real.onCreate, which resumes a started connection.
				restart(MAXIMUM_RETRY_INTERVAL);
				break;
			case ACTION_KEEP_ALIVE:
				keepAlive();
				break;
		}
		return Service.START_STICKY;
	}
	
    /**
     * True while no pin is stored or the stored pin has not been confirmed.
     */
    public boolean needsRegistering() {
    	return TextUtils.isEmpty(getPincode()) || !isPinConfirmed();
    }
    
    // LOCK: We do not want to have simultaneous calls on this method entering the same part
    // for establishing connection.
	public synchronized void performStart() {
    	// Guards against a second registerReceiver call and a duplicate connection.
    	if (mPerformedStart) {
    		log("Attempt to start connection that is already active");
    		return;
    	}
		if (needsRegistering()) {
			// Inside this branch a stored pin is always unconfirmed, so the method returns only
			// when no pin is stored; a stored unconfirmed pin is marked confirmed here and the
			// connection goes ahead.
			if (TextUtils.isEmpty(getPincode()) || isPinConfirmed()) {
				return;
			} else {
				confirmPin();
			}
		}
		setPerformedStarted(true);
    	// The receiver restarts the connection whenever connectivity returns;
    	// onConnectionClosed(true) and onDestroy unregister it.
    	registerReceiver(mConnectivityChanged, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    	// Covers a connector cleared elsewhere; the constructor always creates one.
    	if (mConnector == null) {
    		mConnector = new Connector(this, getHashedDeviceId());
    	}
    	startConnection();
    }
    
    public void closeSip() {
    	if (sip != null) {
			sip.close();
			sip = null;
		}
    }
    
    void restartSip() {
		closeSip();
    	// The new Sip uses the hashed device id and the pin stored at the time of the call.
    	sip = new Sip(this, getHashedDeviceId(), getPincode());
    }
		public void showMessageNotification(final Message message) {
    	if (message.id != null) {
    		// Sip.cache records message ids already shown, so a message that arrives twice, for
    		// example by push and by the connection, is shown and acknowledged only once.
    		synchronized (Sip.cache) {
    			if (Sip.cache.contains(message.id)) {
    				return;
    			}
    			Sip.cache.add(message.id);
    		}

    		// Acknowledge receipt with an empty answer
    		sendUserResponse(this, new Feedback(message.id, Answer.ANSWER_NONE.constant, null, System.currentTimeMillis()), null);
		}

			Intent view = createIntent(ACTION_RECEIVED_ALARM, PushActivity.class, message);
			// Opens PushActivity immediately; createIntent adds FLAG_ACTIVITY_NEW_TASK, which a
			// start from a non-Activity context requires.
			startActivity(view);

			Intent cancel = createIntent(ACTION_USER_RESPOND, Real.class, message);
			cancel.putExtra(PARAM_RESPONSE, false);
			// Request codes 122 and 155 are fixed, so FLAG_CANCEL_CURRENT makes a newer
			// notification's intents replace the unused ones of the one before.
			PendingIntent pendingCancel = PendingIntent.getService(this, 122, cancel, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);
			// Stored so a later cancel or response intent without a message extra still refers to
			// this message.
			lastMessage = message;
			PendingIntent pendingView = PendingIntent.getActivity(this, 155, view, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
					.setChannelId(alarmChannel(message.getType().constant))
					.setSmallIcon(R.drawable.ic_small_icon)
					.setContentIntent(pendingView)
					.setContentTitle(message.text)
					.setContentText(message.text)
					.setAutoCancel(true)
					.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
					.setDeleteIntent(pendingCancel);
			if (message.type == Message.TYPE_ALERT) {
				builder.setPriority(NotificationCompat.PRIORITY_MAX)
						.setCategory(NotificationCompat.CATEGORY_ALARM);
			} else {
				builder.setPriority(NotificationCompat.PRIORITY_HIGH)
						.setCategory(NotificationCompat.CATEGORY_MESSAGE);
			}
			// From Oreo onward the notification's channel gives the sound and vibration. The
			// notification id is the hash of the message id, which lets cancelAlarm dismiss it
			// with the same hash. Messages without an id share id 31.
			nman.notify(message.id == null ? 31 : message.id.hashCode(), builder.build());
			startAlarmSignals(message.type);
			// Starts the first ring period with the repeat count configured for this message type.
			scheduleAlarmCancel(message, PrefUtils.alarmRepeatCount(this, message.type));
		}

  	private void scheduleAlarmRepeat(Message message, int repeatCount) {
		Intent repeatIntent = createIntent(ACTION_RECEIVED_ALARM, Real.class, message);
		repeatIntent.putExtra(PARAM_REPEAT_COUNT, repeatCount);
		// FLAG_CANCEL_CURRENT drops any earlier repeat alarm, so at most one repeat is pending at
		// a time.
		PendingIntent pendingRepeat = PendingIntent.getService(this, RC_REPEAT, repeatIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		lastMessage = message;
		lastRepeatCount = repeatCount;

		// Repeat fires the type's configured wait after now; setExact below is used from KitKat
		// on, where plain set may be delayed.
		long repeatTime = PrefUtils.alarmRepeatWaitMilli(this, message.type) +
				System.currentTimeMillis();

		AlarmManager alarmManager = (AlarmManager) getSystemService(Service.ALARM_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			alarmManager.setExact(AlarmManager.RTC_WAKEUP, repeatTime, pendingRepeat);
		} else {
			alarmManager.set(AlarmManager.RTC_WAKEUP, repeatTime, pendingRepeat);
		}
	}

  public void scheduleAlarmCancel(Message message, int repeatCount) {
    long timeout = PrefUtils.alarmDurationMilli(this, message.type);

    Intent cancelIntent = createIntent(ACTION_CANCEL_ALARM, Real.class, message);
    cancelIntent.putExtra(PARAM_REPEAT_COUNT, repeatCount);
    // Same single-slot rule as the repeat alarm, using its own request code.
    PendingIntent pendingCancel = PendingIntent.getService(this, RC_CANCEL, cancelIntent, PendingIntent.FLAG_CANCEL_CURRENT);

    lastMessage = message;
    lastRepeatCount = repeatCount;

    // Ring period ends after the type's configured duration from now.
    long cancelTime = timeout + System.currentTimeMillis();

    AlarmManager alarmManager = (AlarmManager) getSystemService(Service.ALARM_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      alarmManager.setExact(AlarmManager.RTC_WAKEUP, cancelTime, pendingCancel);
    } else {
      alarmManager.set(AlarmManager.RTC_WAKEUP, cancelTime, pendingCancel);
    }
  }

	public void cancelAlarm(Message message) {
    AlarmManager alarmManager = (AlarmManager) getSystemService(Service.ALARM_SERVICE);
    // PendingIntent matching ignores extras, so these calls cancel the pending repeat and cancel
    // alarms whatever message they were created for.
    alarmManager.cancel(PendingIntent.getService(this, RC_REPEAT, createIntent(ACTION_RECEIVED_ALARM, Real.class, message), 0));
    alarmManager.cancel(PendingIntent.getService(this, RC_CANCEL, createIntent(ACTION_CANCEL_ALARM, Real.class, message), 0));
	// Try to dismiss notification for response window
	if (message != null && message.id != null) {
		// Same id as in showMessageNotification, so the notification of this message is removed.
		nman.cancel(message.id.hashCode());
	}
    stopAlarmSignals();
  }

	public void startAlarmSignals(int type) {
		// Before Oreo the app plays sound, vibration and lights itself.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // Oreo: notification channels handle sound/vibration
			return;
		}
		// Settings are kept per message type; with no settings for the type nothing is signalled.
		SharedPreferences pref = PrefUtils.typedPreferences(this, type);
		if (pref == null) return;
		String intensity = mGlobalPref.getString("pref_alarm_intensity", "normal");
		// Sound plays only at intensity "normal", when sound is enabled for the type and the app
		// is not muted.
		boolean sound = "normal".equals(intensity);
		if (pref.getBoolean("pref_enable_sound", true) &&
		    !PrefUtils.isAppMuted(this) && sound) {
			String path = pref.getString("pref_sound_file", RadioButtonDialog.soundFiles[0].getTag());
			Uri uri = path != null ? Uri.parse(path) : null;
			if (uri == null) {
				uri = RingtoneManager.getDefaultUri(type == Message.TYPE_ALERT ? RingtoneManager.TYPE_ALARM : RingtoneManager.TYPE_NOTIFICATION);
			}
			AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
			// Saved only on the first signal, so a repeat ring does not save the already raised
			// volume as the original.
			if (mOriginalVolume == RESET_VOLUME) {
				mOriginalVolume = audioManager.getStreamVolume(STREAM_TYPE);
			}
			// Get sound volume preference and convert it to a float between 0 and 1
			float soundVolume = pref.getFloat("pref_sound_volume", 75.f);
			// The preference may hold a percentage: 75 becomes 0.75, and with a maximum stream
			// volume of 15 the set volume is ceil(11.25), which is 12.
			if (soundVolume > 1f) {
				soundVolume = soundVolume / 100;
			}
			audioManager.setStreamVolume(STREAM_TYPE, (int)Math.ceil(audioManager.getStreamMaxVolume(STREAM_TYPE) * soundVolume), 0);
			if (audioManager.isBluetoothA2dpOn() || audioManager.isBluetoothScoOn()) {
				// stream 6 is the bluetooth SCO stream; saved only on the first signal, as above
				if (mOriginalBluetoothVolume == RESET_VOLUME) {
					mOriginalBluetoothVolume = audioManager.getStreamVolume(6);
				}
				audioManager.setStreamVolume(6, (int)Math.ceil(audioManager.getStreamMaxVolume(6) * soundVolume), 0);
			}
			try {
				// A reused player must be stopped and reset before it takes a new data source.
				if (mPlayer == null) {
					mPlayer = new MediaPlayer();
				} else {
					if (mPlayer.isPlaying()) {
						mPlayer.stop();
					}
					mPlayer.reset();
				}
				mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mPlayer.setLooping(true);
				mPlayer.setDataSource(getApplicationContext(), uri);
				// Playback starts only once asynchronous preparation completes; the player loops
				// until stopAlarmSignals stops it.
				mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					public void onPrepared(MediaPlayer theMp) {
						mPlayer.start();
					}
				});
				mPlayer.prepareAsync();
			} catch (Exception ex) {
				Log.e(TAG, "Could not open audio file", ex);
				log("Could not open audio file");
			}
		}
		// "silent" also skips vibration and lights; any other intensity, like "vibrate", skips
		// only sound.
		if ("silent".equals(intensity))
			return;
		String pattern = pref.getString("pref_vibration_pattern", "0");
		// The preference stores the pattern number as a string, parsed here and also passed to the
		// lights.
		long[] vibrationPattern = vibrationPattern(Integer.parseInt(pattern));
		// Vibrates when enabled for the type, or whenever the app is muted; repeat index 0 loops
		// the pattern until Vibrator.cancel.
		if (pref.getBoolean("pref_enable_vibration", true) ||
		    PrefUtils.isAppMuted(this)) {
			((Vibrator)getSystemService(VIBRATOR_SERVICE)).vibrate(vibrationPattern, 0);
		}
		if (pref.getBoolean("pref_enable_light", true)) {
			if (mDiscoLights != null)
				mDiscoLights.stopLights();
			// A fresh DiscoLights replaces any running one, so only one light sequence runs at a
			// time.
			mDiscoLights = new DiscoLights(this);
			mDiscoLights.startLights(vibrationPattern);
		}
	}
	
	public void stopAlarmSignals() {
		if (mPlayer != null && mPlayer.isPlaying()) {
			mPlayer.stop();
		}
		// Volumes are restored only when saved, and both markers are reset so the next alarm saves
		// the current volumes again.
		if (mOriginalVolume != RESET_VOLUME) {
			AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
			audioManager.setStreamVolume(STREAM_TYPE, mOriginalVolume, 0);
			if (mOriginalBluetoothVolume != RESET_VOLUME) {
				audioManager.setStreamVolume(6, mOriginalBluetoothVolume, 0);
			}
			mOriginalVolume = RESET_VOLUME;
			mOriginalBluetoothVolume = RESET_VOLUME;
		}
		if (mDiscoLights != null) {
			mDiscoLights.stopLights();
			mDiscoLights = null;
		}
		((Vibrator) getSystemService(VIBRATOR_SERVICE)).cancel();
	}
	
	private String getHashedDeviceId() {
    String uuid = DeviceUtilKt.getDeviceId(this);
    try {
      MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
      sha1.reset();
      byte[] buffer = uuid.getBytes("UTF-8");
      sha1.update(buffer);
      // Result is the SHA-1 of the UTF-8 device id as lowercase hex; if hashing fails, the
      // unhashed id is returned.
      uuid = Connector.bytesToHex(sha1.digest()).toLowerCase();
      log("Using UUID " + uuid);
    } catch (Exception e) {
      Log.e(TAG, "Error while hashing UUID", e);
    }
		return uuid;
	}
	
	/**
	 * Wraps the caller's listener so that a successful send first stores the feedback, at position
	 * 0 of the message's feedback list and through save, before the caller is told.
	 */
	public void sendUserResponse(Context context, final Message message, final Answer answer, final String text,
                               final ResponseListener<Void> responseListener) {
    // Call ourselves again with a different implementation for handling incoming response
    final Feedback feedback = new Feedback(message.id, answer.constant, text, System.currentTimeMillis());
    sendUserResponse(context, feedback, new ResponseListener<Void>() {
      @Override
      public void response(Void response) throws Exception {
        message.feedbacks.add(0, feedback);
        feedback.save();
        if (responseListener != null) {
          responseListener.response(response);
        }
      }

      @Override
      public void error(Throwable e) {
        if (responseListener != null) {
          responseListener.error(e);
        }
      }
    });
  }

  public void sendUserResponse(Context context, Feedback feedback,
                               final ResponseListener<Void> responseListener) {
		// Sent at once when a listener is given, even offline, so the listener can receive the
		// error; without a listener and without network, or without a connector, the feedback is
		// buffered.
		if (mConnector == null || (responseListener == null && !isNetworkAvailable())) {
			mMessageBuffer.add(feedback);
		} else {
			mConnector.sendUserResponse(context, feedback, responseListener);
		}
	}
	
	public boolean onRequestSMSCode(String phone) {
		// The phone number is stored even when the request cannot be sent.
		mGlobalPref.edit().putString(PREF_USER_PHONE, phone).apply();
		if (mConnector == null || !isNetworkAvailable()) {
			return false;
		}
		mConnector.requestSMSCode(phone);
		return true;
	}
	
	public String getUserPhone() {
		return mGlobalPref.getString(PREF_USER_PHONE, null);
	}
	
	public boolean onSubmitSMSCode(final @Nullable RegistrationListener registrationListener, String pincode) {
		// The pin is stored before the network check, so it is kept even when this returns false.
		updatePincode(pincode);
		if (!isNetworkAvailable()) {
			return false;
		}
		// Close the current connection
		onConnectionClosed(true);
		// Set before performStart, so the listener is in place when the server answers.
		this.registrationListener = registrationListener;
		performStart();
		return true;
	}
	
    private RegistrationListener registrationListener = null;
	@Override
	public void onReceivedOk() {
		if (registrationListener != null) {
			registrationListener.onRegistrationSucceed();
			registrationListener = null;
		}
		if (!isPinConfirmed()) {
			confirmPin();
		}
		// Sends at most one buffered feedback per OK, in the order they were buffered.
		if (mMessageBuffer.size() > 0) {
			mConnector.sendUserResponse(this, mMessageBuffer.remove(0), null);
		}
	}

	@Override
	public void onConnectionClosed(boolean stop) {
		// With stop false nothing changes here and the started state is kept.
		if (stop) {
			if (!mPerformedStart) {
				log("Attempt to performStop connection not active.");
				return;
			}
			cancelReconnect();
			// Clearing the persisted flag stops the next constructor from resuming the connection.
			setPerformedStarted(false);
			unregisterReceiver(mConnectivityChanged);
		}
	}

	@Override
	public void onScheduleKeepAlive() {
		// Schedule keep alive
		log("Scheduling keep alive");
		Intent intent = new Intent(this, Real.class);
		intent.setAction(ACTION_KEEP_ALIVE);
		// Flags 0 reuse any matching PendingIntent, so a repeated schedule replaces the pending
		// ping alarm.
		PendingIntent ping = PendingIntent.getService(this, 0, intent, 0);
		AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// Ping fires between 3 min and 3 min 90 s from now; the window lets the system batch
			// wakeups.
			am.setWindow(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + KEEP_ALIVE_INTERVAL, 
					DateUtils.SECOND_IN_MILLIS * 90L, ping);
		} else {
			am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + KEEP_ALIVE_INTERVAL, ping);
		}
		// Ends the wake lock taken by the last keep-alive or reconnect, now that the ping has been
		// answered.
		if (mWakeLock.isHeld()) {
			log("Releasing wakelock");
			mWakeLock.release();
		}
	}

  public synchronized void keepAlive() {
    try {
  		// Does nothing unless a connection was started; the wake lock is held until the ping's
  		// answer reaches onScheduleKeepAlive or onCancelKeepAlive.
  		if (mPerformedStart && mConnector != null) {
        log("Acquiring wakelock");
  			mWakeLock.acquire();
  			mConnector.sendKeepAliveCommand();
  		}
  	} catch (IOException e) {
      // The ping's answer reaches onScheduleKeepAlive, its failure onCancelKeepAlive; both release
      // the wake lock
    }
  }

	@Override
	public void onCancelKeepAlive() {
        Intent intent = new Intent(this, Real.class);
        intent.setAction(ACTION_KEEP_ALIVE);
		// Builds an intent matching the one from onScheduleKeepAlive, so cancel removes that
		// alarm.
		PendingIntent ping = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
		am.cancel(ping);
		if (mWakeLock.isHeld()) {
			log("Releasing wakelock");
			mWakeLock.release();
		}
	}
    
	@Override
	public void onScheduleReconnect(long startTime) {
		// Schedule reconnect. Each failed attempt to reconnect increases the timespan
		// until the next reconnect by 3, until the maximum of 15min. Otherwise the
		// timespan starts again at the initial interval.
		long previousInterval = mGlobalPref.getLong(PREF_RETRY_INTERVAL, INITIAL_RETRY_INTERVAL);
		log("Previous interval " + previousInterval + "ms.");
		
		long now = System.currentTimeMillis();
		long interval = INITIAL_RETRY_INTERVAL;
		// If the last attempt started less than the previous interval ago, the interval triples:
		// 10 s, 30 s, 90 s, 270 s, 810 s, then min(2430 s, 900 s), which is 900 s; a connection
		// that lasted longer restarts at 10 s.
		if (now - startTime < previousInterval) {
			interval = Math.min(previousInterval * 3L, MAXIMUM_RETRY_INTERVAL);
		}
		log("Rescheduling connection in " + interval + "ms.");
		mGlobalPref.edit().putLong(PREF_RETRY_INTERVAL, interval).apply();
        Intent intent = new Intent(this, Real.class);
        intent.setAction(ACTION_RECONNECT);
		// Single reconnect slot: a new schedule replaces the pending one, and cancelReconnect
		// removes it with a matching intent.
		PendingIntent i = PendingIntent.getService(this, 0, intent, 0);
		AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			am.setExact(AlarmManager.RTC_WAKEUP, now + interval, i);
		} else {
			am.set(AlarmManager.RTC_WAKEUP, now + interval, i);
		}
	}
	
	private void cancelReconnect() {
        Intent intent = new Intent(this, Real.class);
        intent.setAction(ACTION_RECONNECT);
		PendingIntent i = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
		am.cancel(i);
	}
	
	public void startConnection() {
		startConnection(false);
	}
	
	public void startConnection(boolean background) {
    	if (mConnector != null) {  	
    		// Passes the stored pin and push token, either of which may be null; nothing happens
    		// without a connector.
    		mConnector.startConnection(getPincode(), mGlobalPref.getString(PREF_PUSH_TOKEN, null), background);
    	}
	}
	
	private Sip														sip;
	
	public void answer(int id, Answer answer) {
		// Calls are ignored while no Sip is open, as after closeSip.
		if (sip != null) {
			sip.answer(id, answer);
		}
	}

	/**
	 * Held in registrationListener from onSubmitSMSCode until onReceivedOk reports success.
	 */
	public interface RegistrationListener {
		/*
		 * Called when registration needs to be performed to continue connecting
		 */
		void onDeviceRegistrationNeeded();
		/*
		 * Called when the user identification was successful 
		 */
		void onRegistrationSucceed();
	}

	@Override
	public void onRequestRegistration(boolean keepPin) {
		if (registrationListener != null) {
			registrationListener.onDeviceRegistrationNeeded();
		}
		// Clearing the pin also clears the confirmation flag, so needsRegistering becomes true.
		if (!keepPin) {
			updatePincode(null);
		}
	}
	 
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // if no network is available networkInfo will be null, otherwise check if we are connected
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }
	
	void setPushToken(String token) {
		// Stored only; the token is read at each startConnection.
		mGlobalPref.edit().putString(PREF_PUSH_TOKEN, token).apply();
	}

	public void updatePincode(String pincode) {
		SharedPreferences.Editor edit = mGlobalPref.edit().putString(PREF_USER_PIN, pincode);
		// A non-null pin leaves the confirmation flag as it was; only clearing the pin resets it.
		if (pincode == null) {
			edit.putBoolean(PREF_PIN_CONFIRMED, false);
		}
		edit.apply();
	}
	
	private String getPincode() {
		return mGlobalPref.getString(PREF_USER_PIN, null);
	}
	
	private void confirmPin() {
		mGlobalPref.edit().putBoolean(PREF_PIN_CONFIRMED, true).apply();
	}
	
	private boolean isPinConfirmed() {
		return mGlobalPref.getBoolean(PREF_PIN_CONFIRMED, false);
	}	
	  /**
	   * Registered by performStart and unregistered on stop or destroy; it starts a new connection
	   * on every connectivity broadcast that reports a network connected or connecting.
	   */
	  private BroadcastReceiver												mConnectivityChanged				= new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			 ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			 NetworkInfo networkInfo = cm.getActiveNetworkInfo();
			 // If we have any network connection available 
			 if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
				startConnection();
			}
		}
		 	  };
	  private Intent createIntent(String action, Class<?> cls, Message message) {
		Intent intent = new Intent(action);
		intent.putExtra(PARAM_MESSAGE, message);
		if (cls != null) {
			intent.setClass(this, cls);
		}
		// PushActivity also reads the message under its own key, and needs NEW_TASK because it is
		// started from a non-Activity context.
		if (cls == PushActivity.class) {
			intent.putExtra(PushActivity.KEY_MESSAGE_OBJ, message);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		}
		return intent;
	}

	/**
	 * Arrays follow the Vibrator format: an initial delay, then alternating on and off times in
	 * ms; the same array drives the lights.
	 */
	public static long[] vibrationPattern(int pattern) {
		switch (pattern) {
		case 1:
			return new long[] { 0, 500, 500, 500, 500, 500 };
		case 2:
			return Morse.parseDurationPattern("SOS");
		case 3:
			return Morse.parseDurationPattern("GROUPALARM");
		case 4:
			return Morse.parseDurationPattern("EINSATZ");	
		case 0:
			// Pattern 0, the default preference and the channel pattern, gives two 4 s pulses with
			// 500 ms pauses.
			return new long[] { 0, 4000, 500, 4000, 500 };
			default:
			// Any unknown number gives a single 500 ms pulse.
			return new long[] { 0, 500 };
		}
	}

  private void restart(long interval) {
		// Brings the service back with ACTION_START after interval ms; each start re-arms the next.
		Intent intent = new Intent(this, Real.class);
		intent.setAction(ACTION_START);
		// FLAG_UPDATE_CURRENT keeps a single start alarm, so each call moves that one alarm
		// instead of adding another.
		PendingIntent start = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, start);
	}
  
}
