package de.lanbemex.groupalarm.io;

import android.content.Intent;
import android.widget.TextView;

import com.orm.query.Select;

import de.lanbemex.groupalarm.AppHarness;
import de.lanbemex.groupalarm.R;
import de.lanbemex.groupalarm.ui.PushActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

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
		await(() -> server.answers(alarm).size() == 1);
		assertEquals("RECV", server.answers(alarm).get(0).status);

		PushActivity activity = Robolectric.buildActivity(PushActivity.class, shown).setup().get();
		assertEquals(ACCOUNT + "\n\nBrand Hauptstraße 1", ((TextView) activity.findViewById(R.id.push_text)).getText().toString());
		activity.findViewById(R.id.push_no).performClick();
		await(activity::isFinishing);
		assertEquals("NEIN", server.answers(alarm).get(1).status);
		Feedback saved = (Feedback) Select.from(Feedback.class).where("message_id=? and status=?", new String[] { Integer.toString(alarm), "2" }).first();
		assertEquals(Answer.ANSWER_NO.constant, saved.status);
	}

	@Test
	public void alarmRingsAgainUntilItsRepeatsAreUsedUp() throws Exception {
		PrefUtils.typedPreferences(app, Message.TYPE_ALERT).edit().putString("pref_alarm_repeat_count", "1")
				.putFloat("pref_alarm_duration", 5).putFloat("pref_alarm_repeat_wait", 15).commit();
		long now = System.currentTimeMillis();
		CommService.getSingleton(app).showMessageNotification(new Message("Probe", now, Message.TYPE_ALERT));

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
		Robolectric.buildService(CommService.Real.class, new Intent("de.lanbemex.groupalarm.ACTION_USER_RESPOND")
				.putExtra(CommService.PARAM_MESSAGE, message).putExtra("de.lanbemex.groupalarm.RESPONSE", false)).create().startCommand(0, 1);
		await(() -> !server.answers(alarm).isEmpty());
		assertEquals("NEIN", server.answers(alarm).get(0).status);
		assertNull(scheduled(CANCEL));
	}
}
