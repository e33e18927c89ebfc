/*
 * Drives alarms through the app against the harness's server: a pushed alarm opens PushActivity,
 * the receipt and the tapped answers reach the server and the Feedback table, notifications carry
 * the newest message, the torch restarts, and rings repeat. Ring repeats are checked by finding
 * the pending alarm with the CANCEL or RING action and firing it by hand, so each step runs only
 * when the test fires it.
 */
package de.lanbemex.groupalarm.io;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.widget.TextView;

import com.orm.query.Select;

import de.lanbemex.groupalarm.AppHarness;
import de.lanbemex.groupalarm.R;
import de.lanbemex.groupalarm.ui.PushActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * An alarm reaches the device as a push, rings, and is answered.
 */
public class AlarmTest extends AppHarness {
	private static final String CANCEL = "de.lanbemex.groupalarm.ACTION_CANCEL_ALARM";
	private static final String RING = "de.lanbemex.groupalarm.RECEIVED_ALARM";

	@Test
	public void pushedAlarmIsShownAcknowledgedAndAnswered() throws Exception {
		signIn(PHONE);
		int alarm = trigger("Brand **Hauptstraße 1**", 11);
		push(pushed());

		Intent shown = nextActivity();
		assertEquals(PushActivity.class.getName(), shown.getComponent().getClassName());
		// The receipt RECV reaches the server before any tap, so it is answer 0 and the tapped no
		// is answer 1.
		await(() -> server.answers(alarm).size() == 1);
		assertEquals("RECV", server.answers(alarm).get(0).status);

		PushActivity activity = Robolectric.buildActivity(PushActivity.class, shown).setup().get();
		// Account name, a blank line, then the alarm text without its ** markers.
		assertEquals(ACCOUNT + "\n\nBrand Hauptstraße 1", ((TextView) activity.findViewById(R.id.push_text)).getText().toString());
		activity.findViewById(R.id.push_no).performClick();
		await(activity::isFinishing);
		assertEquals("NEIN", server.answers(alarm).get(1).status);
		Feedback saved = (Feedback) Select.from(Feedback.class).where("message_id=? and status=?", new String[] { Integer.toString(alarm), "2" }).first();
		assertEquals(Answer.ANSWER_NO.constant, saved.status);

		// answered again: the newer answer is the message's answer, in memory and as stored
		Message again = new Message();
		again.id = Integer.toString(alarm);
		again.loadFeedbacks();
		CommService.getSingleton(app).sendUserResponse(app, again, Answer.ANSWER_YES, null, null);
		// Waits on the row count because the send is asynchronous; the newer YES must then win
		// both on the object and after its feedbacks are reloaded from the table.
		await(() -> Feedback.count(Feedback.class) == 2);
		assertSame(Answer.ANSWER_YES, again.getAnswer());
		again.loadFeedbacks();
		assertSame(Answer.ANSWER_YES, again.getAnswer());
	}

	@Test
	public void notificationOfTheLaterAlarmActsOnIt() {
		CommService service = CommService.getSingleton(app);
		service.showMessageNotification(new Message("Erste", System.currentTimeMillis(), Message.TYPE_ALERT));
		service.showMessageNotification(new Message("Zweite", System.currentTimeMillis(), Message.TYPE_ALERT));
		// The notification under id 31 must carry the later message in both its tap and its
		// dismiss intent.
		Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(31);
		Message opened = shadowOf(shown.contentIntent).getSavedIntent().getParcelableExtra(CommService.PARAM_MESSAGE);
		Message declined = shadowOf(shown.deleteIntent).getSavedIntent().getParcelableExtra(CommService.PARAM_MESSAGE);
		assertEquals("Zweite", opened.text.toString());
		assertEquals("Zweite", declined.text.toString());
	}

	@Test
	public void lightsFlashAgainAfterAStopAndKeepTheirPattern() throws Exception {
		// Fakes a flash: the feature flag, camera "0" reporting a flash, and its torch off at the
		// start.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		CameraCharacteristics flash = ShadowCameraCharacteristics.newCameraCharacteristics();
		shadowOf(flash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
		ShadowCameraManager camera = shadowOf(app.getSystemService(CameraManager.class));
		camera.addCamera("0", flash);
		app.getSystemService(CameraManager.class).setTorchMode("0", false);
		DiscoLights lights = new DiscoLights(app);
		long[] pattern = { 0, 50 };
		lights.startLights(pattern);
		lights.stopLights();

		// A start after a stop must work again, and a second start with a null pattern must
		// neither stop the lights nor drop the first pattern.
		lights.startLights(pattern);
		lights.startLights(null);
		await(() -> camera.getTorchMode("0"));
		// 200 ms spans several 50 ms steps, so the lights must still be running; stopping must
		// leave the torch off.
		Thread.sleep(200);
		assertTrue(lights.isRunning());
		lights.stopLights();
		assertFalse(camera.getTorchMode("0"));
	}

	@Test
	public void alarmRingsAgainUntilItsRepeatsAreUsedUp() throws Exception {
		// One repeat, stored as a string, and duration and wait as floats in seconds, read back as
		// 5000 and 15000 ms.
		PrefUtils.typedPreferences(app, Message.TYPE_ALERT).edit().putString("pref_alarm_repeat_count", "1")
				.putFloat("pref_alarm_duration", 5).putFloat("pref_alarm_repeat_wait", 15).commit();
		long now = System.currentTimeMillis();
		CommService.getSingleton(app).showMessageNotification(new Message("Probe", now, Message.TYPE_ALERT));

		// Trace: the alert schedules CANCEL at now + 5000 ms; firing it schedules RING at now +
		// 15000 ms and leaves no CANCEL; firing RING rings again with a new CANCEL, and firing
		// that schedules no RING because the one repeat is used. Each time allows 1 s of slack.
		ScheduledAlarm cancel = scheduled(CANCEL);
		assertEquals(now + 5000, cancel.triggerAtTime, 1000);
		now = System.currentTimeMillis();
		fire(cancel);
		ScheduledAlarm ring = scheduled(RING);
		assertEquals(now + 15000, ring.triggerAtTime, 1000);
		assertNull(scheduled(CANCEL));

		fire(ring);
		fire(scheduled(CANCEL));
		assertNull("no repeat is left", scheduled(RING));
	}

	@Test
	public void alarmIsDeclinedFromItsNotification() throws Exception {
		signIn(PHONE);
		int alarm = trigger("Übung", 11);
		Message message = new Message("Übung", System.currentTimeMillis(), Message.TYPE_ALERT);
		message.id = Integer.toString(alarm);
		// Starts the service with the respond action and RESPONSE false: the server must get NEIN,
		// and no CANCEL alarm may be left pending.
		Robolectric.buildService(CommService.Real.class, new Intent("de.lanbemex.groupalarm.ACTION_USER_RESPOND")
				.putExtra(CommService.PARAM_MESSAGE, message).putExtra("de.lanbemex.groupalarm.RESPONSE", false)).create().startCommand(0, 1);
		await(() -> !server.answers(alarm).isEmpty());
		assertEquals("NEIN", server.answers(alarm).get(0).status);
		assertNull(scheduled(CANCEL));
	}
}
