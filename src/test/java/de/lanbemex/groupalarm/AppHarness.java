package de.lanbemex.groupalarm;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import de.lanbemex.groupalarm.io.CommService;
import de.lanbemex.groupalarm.io.FirebaseMessagingService;
import de.lanbemex.groupalarm.io.Perms;
import de.lanbemex.groupalarm.io.Sip;
import de.lanbemex.groupalarm.server.AlarmServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Objects;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app against the alarm server stand-in, started once on a free loopback port; each test
 * starts with a fresh alarm service, as a new process would.
 */
@RunWith(SipRunner.class)
public abstract class AppHarness {
	protected static final String PHONE = "4915100000001";
	protected static AlarmServer server;
	protected Application app;

	@Before
	public void freshProcess() throws Exception {
		if (server == null) {
			server = new AlarmServer("stubs/server/seed.json", 0);
			server.start();
			System.setProperty("groupalarm.server", server.url());
		}
		setStatic(CommService.class, "sSingleton", null);
		setStatic(CommService.class, "mConnector", null);
		setStatic(Perms.class, "last", null);
		Sip.cache.clear();
		app = RuntimeEnvironment.getApplication();
		org.robolectric.shadows.ShadowLog.stream = System.out;
	}

	protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** Runs the main looper until the condition holds, while the requests go to the server. */
	protected static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Signs the device in with the PIN the server sent to the phone. */
	protected void signIn(String phone) throws Exception {
		CommService service = CommService.getSingleton(app);
		String old = server.pin(phone);
		service.onRequestSMSCode("+" + phone);
		await(() -> !Objects.equals(server.pin(phone), old));
		boolean[] done = new boolean[1];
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

	/** Delivers a push as the push service would. */
	protected static void push(String message) {
		Robolectric.buildService(FirebaseMessagingService.class, new Intent().putExtra("message", message)).create().startCommand(0, 1);
	}
}
