package de.lanbemex.groupalarm.io;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import de.lanbemex.groupalarm.AppHarness;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowConnectivityManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The alarm service brings itself back, and reconnects when the network returns.
 */
public class CommServiceTest extends AppHarness {
	private static final String START = "de.lanbemex.groupalarm.START";

	@Test
	public void startAndDestroyArmTheNextStart() {
		ServiceController<CommService.Real> service = Robolectric.buildService(CommService.Real.class, new Intent(START)).create();
		long now = System.currentTimeMillis();
		service.startCommand(0, 1);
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
		network.setActiveNetworkInfo(null);
		CommService.getSingleton(app).sendUserResponse(app, new Feedback(Integer.toString(alarm), Answer.ANSWER_NONE.constant, null, 0), null);
		Thread.sleep(300);
		assertTrue("buffered while offline", server.answers(alarm).isEmpty());

		network.setActiveNetworkInfo(connected);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		await(() -> server.answers(alarm).size() == 1);
		assertEquals("RECV", server.answers(alarm).get(0).status);
	}
}
