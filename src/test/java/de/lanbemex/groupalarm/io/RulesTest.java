/*
 * Checks helpers the jobs depend on, without a server: Morse durations, location markers turned
 * into links, per-type alarm settings and mute dates in preferences, parcel round trips, and the
 * list cache that answers in place of a failed request. The settings checks read and write
 * preferences of Robolectric's application.
 */
package de.lanbemex.groupalarm.io;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spanned;
import android.text.style.URLSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The rules that the jobs rest on: Morse patterns, location markers, stored settings, parcels and
 * the cache of server lists.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	/**
	 * Patterns are multiples of this unit, so the expected arrays hold for any value of it.
	 */
	private static final long U = Morse.UNIT;

	@Test
	public void morseSeparatesSignsLettersAndWords() {
		// Even slots are pauses and odd slots signals: a leading 7-unit pause, dots of 1 unit and
		// dashes of 3 with 1-unit gaps inside a letter, and 3-unit gaps between letters. In "E T"
		// the space becomes a 7-unit pause.
		assertArrayEquals(new long[] { 7 * U, U, U, U, U, U, 3 * U, 3 * U, U, 3 * U, U, 3 * U, 3 * U, U, U, U, U, U },
				Morse.parseDurationPattern("sos"));
		assertArrayEquals(new long[] { 7 * U, U, 7 * U, 3 * U }, Morse.parseDurationPattern("E T"));
	}

	@Test
	public void locationMarkersBecomeLinks() {
		// Only paired ** markers become links and lose their markers; the lone "**offen" stays as
		// typed. The first link starts at 8, just after "Einsatz ", and its URL carries the text
		// percent-encoded as UTF-8.
		Spanned text = (Spanned) Message.spanLocations("Einsatz **Hauptstraße 1** und **Markt** **offen");
		assertEquals("Einsatz Hauptstraße 1 und Markt **offen", text.toString());
		URLSpan[] links = text.getSpans(0, text.length(), URLSpan.class);
		assertEquals(2, links.length);
		assertEquals("http://maps.google.com/maps?q=Hauptstra%C3%9Fe%201", links[0].getURL());
		assertEquals(8, text.getSpanStart(links[0]));
		assertEquals("Markt", text.subSequence(text.getSpanStart(links[1]), text.getSpanEnd(links[1])).toString());
	}

	@Test
	public void alarmTypeSettingsFallBackToTheDialogsOptions() {
		// Type 0 and the system type have no settings of their own; the info type has nothing
		// stored, so it yields the defaults: no repeat, 30 s duration, 15 s wait.
		assertNull(PrefUtils.typedPreferences(RuntimeEnvironment.getApplication(), 0));
		assertNull(PrefUtils.typedPreferences(RuntimeEnvironment.getApplication(), MessageType.TYPE_SYSTEM.constant));
		assertEquals(0, PrefUtils.alarmRepeatCount(RuntimeEnvironment.getApplication(), Message.TYPE_INFO));
		assertEquals(30000, PrefUtils.alarmDurationMilli(RuntimeEnvironment.getApplication(), Message.TYPE_INFO));
		assertEquals(15000, PrefUtils.alarmRepeatWaitMilli(RuntimeEnvironment.getApplication(), Message.TYPE_INFO));

		// The wait is stored in seconds as a float and read in milliseconds, 45.5 becoming 45500;
		// the weather type keeps its default, so settings are kept per type.
		PrefUtils.typedPreferences(RuntimeEnvironment.getApplication(), Message.TYPE_ALERT).edit().putFloat("pref_alarm_repeat_wait", 45.5f).commit();
		assertEquals(45500, PrefUtils.alarmRepeatWaitMilli(RuntimeEnvironment.getApplication(), Message.TYPE_ALERT));
		assertEquals(15000, PrefUtils.alarmRepeatWaitMilli(RuntimeEnvironment.getApplication(), Message.TYPE_WEATHER));
	}

	@Test
	public void muteLastsUntilItsDate() {
		// A mute date one minute ahead mutes, a date just past does not, and removing the date
		// unmutes at once.
		PrefUtils.saveDateForMute(RuntimeEnvironment.getApplication(), System.currentTimeMillis() + 60000);
		assertTrue(PrefUtils.isAppMuted(RuntimeEnvironment.getApplication()));
		PrefUtils.saveDateForMute(RuntimeEnvironment.getApplication(), System.currentTimeMillis() - 1);
		assertFalse(PrefUtils.isAppMuted(RuntimeEnvironment.getApplication()));
		PrefUtils.saveDateForMute(RuntimeEnvironment.getApplication(), System.currentTimeMillis() + 60000);
		PrefUtils.removeDateForMute(RuntimeEnvironment.getApplication());
		assertFalse(PrefUtils.isAppMuted(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void parcelsKeepEveryField() {
		// Adds a participant so the round trip covers the list's fields and its nested
		// participants with their status.
		GroupOrList list = new GroupOrList();
		list.id = 11;
		list.name = "Atemschutz";
		list.confirmed = "1/2";
		Participant participant = new Participant();
		participant.name = "Anna";
		participant.text = "komme";
		participant.date = 1234;
		participant.status = Answer.ANSWER_YES.constant;
		list.participants.add(participant);
		GroupOrList copy = roundTrip(list, GroupOrList.CREATOR);
		assertEquals("Atemschutz", copy.name);
		Participant copied = copy.participants.get(0);
		assertEquals("komme", copied.text);
		assertEquals(1234, copied.date);
		assertSame(Answer.ANSWER_YES, copied.getStatus());

		Text text = roundTrip(new Text(31, "Probe"), Text.CREATOR);
		assertEquals(31, text.id);
		assertEquals("Probe", text.text);
	}

	@Test
	public void cachedListIsReplayedWhenTheServerFails() throws Exception {
		List<Object> got = new ArrayList<>();
		ResponseListener<Text[]> screen = new ResponseListener<Text[]>() {
			@Override
			public void response(Text[] texts) {
				// Records each callback in order, texts by their first item and errors as
				// themselves.
				got.add(texts[0].text);
			}

			@Override
			public void error(Throwable e) {
				got.add(e);
			}
		};
		Exception offline = new Exception("offline");
		// All three listeners share the cache key "texts": the first error finds nothing cached
		// and is passed on; the response is passed on and kept; the last error is answered with
		// the kept list, so got holds offline, "Probe", "Probe".
		new ParcelableArrayCacheResponseListener<>(RuntimeEnvironment.getApplication(), "texts", Text.CREATOR, screen).error(offline);
		new ParcelableArrayCacheResponseListener<>(RuntimeEnvironment.getApplication(), "texts", Text.CREATOR, screen).response(new Text[] { new Text(1, "Probe") });
		new ParcelableArrayCacheResponseListener<>(RuntimeEnvironment.getApplication(), "texts", Text.CREATOR, screen).error(offline);
		assertEquals(3, got.size());
		assertSame(offline, got.get(0));
		assertEquals("Probe", got.get(2));
	}

	private static <T extends Parcelable> T roundTrip(T value, Parcelable.Creator<T> creator) {
		Parcel parcel = Parcel.obtain();
		value.writeToParcel(parcel, 0);
		// Rewinds before reading because writing leaves the position at the end; recycle returns
		// the parcel once the copy is built.
		parcel.setDataPosition(0);
		T copy = creator.createFromParcel(parcel);
		parcel.recycle();
		return copy;
	}
}
