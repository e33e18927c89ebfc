/*
 * Runs the app's SIP path against a local registrar started with the account's PIN: a push makes
 * the device register, an incoming call opens PushActivity, and its yes and no buttons answer the
 * call. The registrar's address goes in through the groupalarm.sip system property, which the
 * finally block clears.
 */
package de.lanbemex.groupalarm.io;

import android.content.Intent;

import de.lanbemex.groupalarm.AppHarness;
import de.lanbemex.groupalarm.R;
import de.lanbemex.groupalarm.server.SipServer;
import de.lanbemex.groupalarm.ui.PushActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class SipTest extends AppHarness {

	@Test
	public void pushOfUnknownMessageRegistersForCallsThatAreAnswered() throws Exception {
		signIn(PHONE);
		SipServer registrar = new SipServer(server.pin(PHONE));
		System.setProperty("groupalarm.sip", registrar.start());
		try {
			push("999|unbekannt");
			await(() -> !registrar.users().isEmpty());
			String device = registrar.users().iterator().next();

			// A call opens PushActivity with a call-type message holding the call's text; the
			// future completes with the status the device replies.
			CompletableFuture<Integer> yes = registrar.call(device, "call-1", "Sirenenalarm");
			Intent shown = nextActivity();
			Message message = shown.getParcelableExtra(PushActivity.KEY_MESSAGE_OBJ);
			assertEquals(MessageType.TYPE_CALL, message.getType());
			assertEquals("Sirenenalarm", message.text.toString());

			// The same call id sent again must open no second screen; a second's sleep plus a pass
			// of pending work gives it time to.
			registrar.call(device, "call-1", "Sirenenalarm");
			Thread.sleep(1000);
			await(() -> true);
			assertNull("the same call is shown once", shadowOf(app).getNextStartedActivity());

			Robolectric.buildActivity(PushActivity.class, shown).setup().get().findViewById(R.id.push_yes).performClick();
			// Yes answers 200 and no answers 603, the SIP codes for accepted and declined.
			assertEquals(200, (int) yes.get(10, TimeUnit.SECONDS));

			CompletableFuture<Integer> no = registrar.call(device, "call-2", "Probealarm");
			Robolectric.buildActivity(PushActivity.class, nextActivity()).setup().get().findViewById(R.id.push_no).performClick();
			assertEquals(603, (int) no.get(10, TimeUnit.SECONDS));

			// After closing, the device must unregister; a push with no message must register it
			// again.
			CommService.getSingleton(app).closeSip();
			await(() -> registrar.users().isEmpty());
			// a push without a message registers as well
			push(null);
			await(() -> !registrar.users().isEmpty());
			CommService.getSingleton(app).closeSip();
		} finally {
			registrar.stop();
			System.clearProperty("groupalarm.sip");
		}
	}
}
