package de.lanbemex.groupalarm;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import de.lanbemex.groupalarm.io.CommService;
import com.google.firebase.iid.FirebaseInstanceId;

import de.lanbemex.groupalarm.io.FirebaseMessagingService;
import de.lanbemex.groupalarm.io.GroupOrList;
import de.lanbemex.groupalarm.io.Perms;
import de.lanbemex.groupalarm.io.ResponseListener;
import de.lanbemex.groupalarm.io.Sip;
import de.lanbemex.groupalarm.server.AlarmServer;
import de.lanbemex.groupalarm.ui.MainActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app against the alarm server stand-in, started once on a free loopback port; each test
 * starts with a fresh alarm service, as a new process would.
 */
@RunWith(SipRunner.class)
public abstract class AppHarness {
	protected static final String PHONE = "4915100000001";
	protected static final String ACCOUNT = "Feuerwehr Musterstadt";
	protected static AlarmServer server;
	protected Application app;

	@Before
	public void freshProcess() throws Exception {
		// Started once for all tests in the JVM; port 0 lets the server pick a free port.
		if (server == null) {
			server = new AlarmServer("stubs/server/seed.json", 0);
			server.start();
			// The app reads the server address from this property, so it is set before any
			// connector is made.
			System.setProperty("groupalarm.server", server.url());
		}
		// Statics outlive a test in the same JVM; clearing them starts each test as a new process
		// would. The names must match the declared fields.
		setStatic(CommService.class, "sSingleton", null);
		setStatic(CommService.class, "mConnector", null);
		setStatic(Perms.class, "last", null);
		Sip.cache.clear();
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * A renamed field makes this fail at run time with NoSuchFieldException.
	 */
	protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** Runs the main looper until the condition holds, while the requests go to the server. */
	protected static void await(Callable<Boolean> condition) throws Exception {
		// counted, as Robolectric's clock stands still
		for (int i = 0; i < 750; i++) {
			// Runs posted main-thread work; 750 passes with 20 ms sleeps give about 15 s before
			// the test fails.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			Thread.sleep(20);
		}
		fail("timed out");
	}

	/** Signs the device in with the PIN the server sent to the phone. */
	protected void signIn(String phone) throws Exception {
		CommService service = CommService.getSingleton(app);
		// The previous pin lets the wait tell when the server has sent a new one.
		String old = server.pin(phone);
		// PHONE is kept without the plus sign; the app gets it with one.
		service.onRequestSMSCode("+" + phone);
		await(() -> !Objects.equals(server.pin(phone), old));
		boolean[] done = new boolean[1];
		// onDeviceRegistrationNeeded sets nothing, so that path ends in a timeout.
		service.onSubmitSMSCode(new CommService.RegistrationListener() {
			@Override
			public void onDeviceRegistrationNeeded() {
			}

			@Override
			public void onRegistrationSucceed() {
				done[0] = true;
			}
		}, server.pin(phone));
		await(() -> done[0]);
	}

	/** Triggers an alarm with a free text for lists of the first account, through the app's connector. */
	protected int trigger(String text, int... lists) throws Exception {
		return trigger(ACCOUNT, text, lists);
	}

	protected int trigger(String account, String text, int... lists) throws Exception {
		List<GroupOrList> items = new ArrayList<>();
		for (int id : lists) {
			GroupOrList item = new GroupOrList();
			item.id = id;
			items.add(item);
		}
		boolean[] sent = new boolean[1];
		// Errors are ignored, so a failed trigger ends in a timeout.
		CommService.getConnector(app).triggerAlarm(app, account, items, new ArrayList<>(), -1, text, true, new ResponseListener<Void>() {
			@Override
			public void response(Void response) {
				sent[0] = true;
			}

			@Override
			public void error(Throwable e) {
			}
		});
		await(() -> sent[0]);
		// The server's alarm count once the trigger is acknowledged.
		return server.alarmCount();
	}

	/** The push the server sent to this device last, taking all pushes sent so far. */
	protected static String pushed() {
		// Pushes to other tokens are taken too and dropped; null when none went to this device.
		String token = "fcm:" + FirebaseInstanceId.getInstance().getToken(), message = null;
		for (String[] push : server.takePushes())
			if (push[0].equals(token))
				message = push[1];
		return message;
	}

	protected Intent nextActivity() throws Exception {
		Intent[] next = new Intent[1];
		// The assignment inside the condition keeps the intent that ended the wait.
		await(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
		return next[0];
	}

	protected ShadowAlarmManager.ScheduledAlarm scheduled(String action) {
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
			if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction()))
				return alarm;
		// Null when no alarm with that action is scheduled.
		return null;
	}

	/** Starts the alarm service with the intent of an alarm, as the alarm manager would. */
	protected static void fire(ShadowAlarmManager.ScheduledAlarm alarm) {
		// startCommand with no flags and start id 1.
		Robolectric.buildService(CommService.Real.class, shadowOf(alarm.operation).getSavedIntent()).create().startCommand(0, 1);
	}

	/** Opens the main screen on a tab. */
	protected static MainActivity main(int tab) {
		return Robolectric.buildActivity(MainActivity.class, new Intent().putExtra(MainActivity.EXTRA_TAB, tab)).setup().get();
	}

	protected static Fragment shownTab(MainActivity activity) {
		// Pending commits run first, so the fragment of the latest showTab is found.
		shadowOf(Looper.getMainLooper()).idle();
		return activity.getFragmentManager().findFragmentById(R.id.main_tab);
	}

	/** Delivers a push as the push service would. */
	protected static void push(String message) {
		// The payload goes in the intent extra "message".
		Robolectric.buildService(FirebaseMessagingService.class, new Intent().putExtra("message", message)).create().startCommand(0, 1);
	}
}
