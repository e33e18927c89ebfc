/*
 * Checks how CommService keeps itself going: the START alarm it schedules, logging in again when
 * the network returns or a RECONNECT intent arrives, and the KEEP_ALIVE ping with its wake lock.
 * Scheduled alarms are found by their intent action, as the constants name them.
 */
package de.lanbemex.groupalarm.io;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import de.lanbemex.groupalarm.AppHarness;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowPowerManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The alarm service brings itself back, and reconnects when the network returns.
 */
public class CommServiceTest extends AppHarness {
	private static final String START = "de.lanbemex.groupalarm.START";
	private static final String RECONNECT = "de.lanbemex.groupalarm.RECONNECT";
	private static final String KEEP_ALIVE = "de.lanbemex.groupalarm.KEEP_ALIVE";

	@Test
	public void startAndDestroyArmTheNextStart() {
		ServiceController<CommService.Real> service = Robolectric.buildService(CommService.Real.class, new Intent(START)).create();
		long now = System.currentTimeMillis();
		service.startCommand(0, 1);
		// A start arms the next START 15 minutes ahead; a destroy pulls it in to 10 seconds, each
		// within 1 s.
		assertEquals(now + 15 * 60 * 1000, scheduled(START).triggerAtTime, 1000);

		now = System.currentTimeMillis();
		service.destroy();
		assertEquals(now + 10 * 1000, scheduled(START).triggerAtTime, 1000);
	}

	@Test
	public void returningNetworkLogsInAgainAndSendsTheBufferedAnswer() throws Exception {
		signIn(PHONE);
		int alarm = trigger("Übung", 11);
		ShadowConnectivityManager network = shadowOf(app.getSystemService(ConnectivityManager.class));
		NetworkInfo connected = app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
		// With no active network the answer must stay buffered; 300 ms is the time in which a send
		// would have reached the server.
		network.setActiveNetworkInfo(null);
		CommService.getSingleton(app).sendUserResponse(app, new Feedback(Integer.toString(alarm), Answer.ANSWER_NONE.constant, null, 0), null);
		Thread.sleep(300);
		assertTrue("buffered while offline", server.answers(alarm).isEmpty());

		network.setActiveNetworkInfo(connected);
		// The connectivity broadcast after restoring the network must log in and send the buffered
		// ANSWER_NONE feedback, which the server stores as RECV.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		await(() -> server.answers(alarm).size() == 1);
		assertEquals("RECV", server.answers(alarm).get(0).status);
	}

	@Test
	public void reconnectAlarmLogsInAgain() throws Exception {
		signIn(PHONE);
		await(() -> scheduled(KEEP_ALIVE) != null);
		// Cancelling first means the awaited KEEP_ALIVE alarm can only come from the RECONNECT
		// start, which must also release its wake lock.
		CommService.getSingleton(app).onCancelKeepAlive();
		Robolectric.buildService(CommService.Real.class, new Intent(RECONNECT)).create().startCommand(0, 1);
		await(() -> scheduled(KEEP_ALIVE) != null && !ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void keepAliveReleasesItsWakeLockWhateverThePingAnswers() throws Exception {
		signIn(PHONE);
		await(() -> scheduled(KEEP_ALIVE) != null);
		CommService service = CommService.getSingleton(app);
		service.keepAlive();
		await(() -> !ShadowPowerManager.getLatestWakeLock().isHeld());

		// a login key the server does not know: the ping is refused
		CommService.getConnector(app).startConnection("000000".equals(server.pin(PHONE)) ? "111111" : "000000", null, true);
		// The key is whichever of "000000" and "111111" differs from the server's PIN for PHONE;
		// even then the wake lock must be released, and no KEEP_ALIVE may stay scheduled.
		service.keepAlive();
		await(() -> !ShadowPowerManager.getLatestWakeLock().isHeld());
		assertNull(scheduled(KEEP_ALIVE));
	}
}
