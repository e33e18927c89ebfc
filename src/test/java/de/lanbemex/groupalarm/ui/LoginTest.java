/*
 * Walks the sign-in screens: the phone screen asks the server for a PIN and opens the PIN screen,
 * whose result decides whether MainActivity opens or registration is needed again. The server's
 * current PIN for PHONE is read so the right or a wrong one can be typed.
 */
package de.lanbemex.groupalarm.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import de.lanbemex.groupalarm.AppHarness;
import de.lanbemex.groupalarm.R;
import de.lanbemex.groupalarm.io.CommService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Signing in: the phone number, the PIN that the server sends by SMS, and the login with it.
 */
public class LoginTest extends AppHarness {

	@Test
	public void emptyPhoneNumberShowsItsHint() {
		// An empty number must show the toast and start nothing.
		LoginPhoneActivity activity = Robolectric.buildActivity(LoginPhoneActivity.class).setup().get();
		activity.findViewById(R.id.login_phone_send).performClick();
		assertEquals(activity.getString(R.string.activity_login_phone_no_number), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void smsPinSignsInAndOpensTheMainScreen() throws Exception {
		LoginPhoneActivity phone = Robolectric.buildActivity(LoginPhoneActivity.class).setup().get();
		LoginPinActivity pin = enterPhone(phone);
		((TextView) pin.findViewById(R.id.login_pin)).setText(server.pin(PHONE));
		((TextView) pin.findViewById(R.id.login_pin)).onEditorAction(EditorInfo.IME_ACTION_DONE);
		await(pin::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
		assertFalse(CommService.getSingleton(app).needsRegistering());

		// getNextStartedActivity takes the PIN screen's intent, left queued by enterPhone's peek,
		// and hands it back with RESULT_OK; the next started activity must then be MainActivity,
		// and the phone screen must finish.
		shadowOf(phone).receiveResult(shadowOf(phone).getNextStartedActivity(), Activity.RESULT_OK, null);
		assertEquals(MainActivity.class.getName(), shadowOf(phone).getNextStartedActivity().getComponent().getClassName());
		assertTrue(phone.isFinishing());
	}

	@Test
	public void wrongPinAsksToRegisterAgain() throws Exception {
		// The typed key is six digits differing from the server's PIN; the screen must finish with
		// RESULT_REGISTRATION_NEEDED and leave the service needing registration.
		LoginPinActivity pin = enterPhone(Robolectric.buildActivity(LoginPhoneActivity.class).setup().get());
		((TextView) pin.findViewById(R.id.login_pin)).setText("000000".equals(server.pin(PHONE)) ? "111111" : "000000");
		((TextView) pin.findViewById(R.id.login_pin)).onEditorAction(EditorInfo.IME_ACTION_DONE);
		await(pin::isFinishing);
		assertEquals(LoginPinActivity.RESULT_REGISTRATION_NEEDED, shadowOf(pin).getResultCode());
		assertTrue(CommService.getSingleton(app).needsRegistering());
	}

	private LoginPinActivity enterPhone(LoginPhoneActivity phone) throws Exception {
		// Keeps the previous PIN so the wait below ends only when the server has issued a new one
		// for this number.
		String old = server.pin(PHONE);
		((TextView) phone.findViewById(R.id.login_phone)).setText("+49 151 00000001");
		// The number is typed with a plus and spaces; the wait below needs the server to file it
		// under PHONE.
		phone.findViewById(R.id.login_phone_send).performClick();
		// Peeks rather than takes the intent, so the caller can still take it from the queue.
		Intent next = shadowOf(phone).peekNextStartedActivity();
		LoginPinActivity pin = Robolectric.buildActivity(LoginPinActivity.class, next).setup().get();
		await(() -> server.pin(PHONE) != null && !server.pin(PHONE).equals(old));
		return pin;
	}
}
