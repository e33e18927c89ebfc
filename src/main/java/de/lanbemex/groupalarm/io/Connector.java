/*
 * Talks to the alarm server over HTTP. A login built from the pin and the device ID fetches an api
 * token and an SMS pin for each account. Later calls look these up by account name to fetch
 * messages, groups, lists, members, texts, permissions and feedback, or to trigger alarms and send
 * replies. Every request goes through load, which runs on a two-thread pool and reports to a
 * ResponseListener on that pool thread; loadJson first parses the body as JSON. When triggering an
 * alarm or sending a reply fails, sendSms offers to send the same content as an SMS through a
 * dialog on the UI thread.
 */
package de.lanbemex.groupalarm.io;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

import de.lanbemex.groupalarm.BuildConfig;
import de.lanbemex.groupalarm.R;
import de.lanbemex.groupalarm.utilities.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Connector {
	/**
	 * Implemented by the owner of this connection; the calls below come from the pool threads, not
	 * the UI thread.
	 */
	public interface ICallbacks {
		/**
		 * Asks for the device to be registered after the login failed.
		 *
		 * @param keepPin false if the server rejected the login key (HTTP 401)
		 */
		void onRequestRegistration(boolean keepPin);

		void onReceivedOk();

		void onScheduleReconnect(long startTime);

		void onScheduleKeepAlive();

		void onCancelKeepAlive();

		void onConnectionClosed(boolean stop);

		boolean isNetworkAvailable();
	}

	/**
	 * The alarm server; the system property "groupalarm.server" can name another.
	 */
	private static final String SERVER = System.getProperty("groupalarm.server", BuildConfig.SERVER);
	/**
	 * Registration request: phone number, unix time in seconds and device ID
	 */
	private static final String REGISTER_URL = SERVER + "/sms_status.php?phone=%s&smsc=GROUPALARM&time=%d&text=Register:UID=%s;";
	private static final String ACTION_SMS_RESULT = "de.lanbemex.groupalarm.intent.action.SMS_RESULT";
	// Shared by the pool threads, so each parse holds its lock.
	private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.US);
	/**
	 * Lowercase hex digits used by bytesToHex, so every uid sent to the server is lowercase.
	 */
	private static final char[] hexArray = "0123456789abcdef".toCharArray();
	/**
	 * Two threads, so at most two requests run at once and any further ones wait in the queue.
	 */
	private final ExecutorService mPool = Executors.newFixedThreadPool(2);
	/**
	 * mPin is set by startConnection and stays null until then, which makes getLoginKey return an
	 * empty key.
	 */
	private String mPin, mDeviceID;
	/**
	 * Both maps go from account name to value and are rebuilt from every successful login answer.
	 */
	private Map<String, String> mSmsPins = new HashMap<String, String>(), mApitoks = new HashMap<String, String>();
	private ICallbacks mCallbacks;

	public Connector(ICallbacks callbacks, String deviceID) {
		mCallbacks = callbacks;
		mDeviceID = deviceID;
	}

	/**
	 * Logs in with the pin and loads the api tokens and SMS pins of the accounts.
	 *
	 * @param pin                pin needed for this connection
	 * @param token              FCM token, or null to use the current one
	 * @param refreshApitoksOnly if true, the callbacks are not notified
	 * @return a Future
	 */
	public synchronized Future<?> startConnection(String pin, String token, final boolean refreshApitoksOnly) {
		// Stored before the request is sent, so the login key and later calls use this pin even if
		// the login fails.
		mPin = pin;
		// The uid is the hex SHA-1 login key, and apiver is the platform SDK level.
		String url = SERVER + "/api/v2/login?uid=" + bytesToHex(getLoginKey()) + "&apiver=" + Build.VERSION.SDK_INT;
		if (token == null)
			token = FirebaseInstanceId.getInstance().getToken();
		if (token != null)
			url += "&token=fcm%3A" + URLEncoder.encode(token);
		return loadJson(url, new ResponseListener<JSONObject>() {
			@Override
			public void response(JSONObject result) throws Exception {
				// A missing "data" object throws here; load catches it and calls error, which asks
				// for registration with keepPin true.
				JSONObject data = result.getJSONObject("data");
				getAccounts(mApitoks, data, "apitok");
				getAccounts(mSmsPins, data, "pin");
				if (!refreshApitoksOnly) {
					mCallbacks.onReceivedOk();
					mCallbacks.onScheduleKeepAlive();
				}
			}

			// Clears the map first, so accounts missing from the new answer are dropped. For
			// example, {"a":[["x"]],"b":[]} yields only a→x, because the empty array for b is not
			// a String.
			private Map<String, String> getAccounts(Map<String, String> map, JSONObject data, String param) {
				map.clear();
				JSONObject accounts = data.optJSONObject(param);
				if (accounts != null)
					for (Iterator<String> i = accounts.keys(); i.hasNext(); ) {
						String account = i.next();
						Object value = accounts.opt(account);
						// unwrap nested arrays down to their first element
						while (value instanceof JSONArray) {
							JSONArray array = (JSONArray) value;
							if (array.length() > 0)
								value = array.opt(0);
							else
								break;
						}
						if (value instanceof String)
							map.put(account, (String) value);
					}
				return map;
			}

			@Override
			public void error(Throwable ex) {
				if (!refreshApitoksOnly)
					mCallbacks.onRequestRegistration(!(ex instanceof IllegalStateException));
			}
		});
	}

	/**
	 * Sends a keep-alive command; its answer schedules the next one, its failure cancels them
	 */
	public void sendKeepAliveCommand() throws IOException {
		// A relative path, so load prefixes the server's /api/v2/. Each successful ping schedules
		// the next one.
		loadJson("ping?uid=" + bytesToHex(getLoginKey()), new ResponseListener<JSONObject>() {
			@Override
			public void response(JSONObject result) {
				mCallbacks.onScheduleKeepAlive();
			}

			@Override
			public void error(Throwable ex) {
				mCallbacks.onCancelKeepAlive();
			}
		});
	}

	/**
	 * Checks each account's token in turn. An account is placed in perms.alert or perms.feedback,
	 * mapped to its token, when the getperm answer contains that key. Accounts without a current
	 * token are removed first. The merged perms go to responseListener, and any exception it
	 * throws is swallowed.
	 */
	public void getPermissions(Perms perms, final ResponseListener<Perms> responseListener) {
		if (perms == null)
			perms = new Perms();
		revoke(perms.alert);
		revoke(perms.feedback);
		final Perms permissions = perms;
		new ResponseListener<JSONObject>() {
			// The iterator and the current account and token live in this listener. next is only
			// called after the previous answer arrives, so the requests run one after another and
			// each answer is matched to its account.
			private Iterator<Map.Entry<String, String>> i = mApitoks.entrySet().iterator();
			private String account, apitok;

			private void next() {
				if (i.hasNext()) {
					Map.Entry<String, String> entry = i.next();
					account = entry.getKey();
					apitok = entry.getValue();
					loadJson("getperm?apitok=" + apitok, this);
				} else
					try {
						responseListener.response(permissions);
					} catch (Exception e) {
					}
			}

			@Override
			public void response(JSONObject result) throws Exception {
				set(result.getJSONObject("data"));
				next();
			}

			@Override
			public void error(Throwable ex) {
				// A 401 means the token was rejected, so both permissions are removed. Other
				// errors leave the account's earlier state unchanged.
				if (ex instanceof IllegalStateException)
					set(null);
				next();
			}

			private void set(JSONObject data) {
				set(data, "alert", permissions.alert);
				set(data, "feedback", permissions.feedback);
			}

			private void set(JSONObject data, String param, Map<String, String> map) {
				// For example, data holding "alert" but not "feedback" puts account→apitok into
				// alert and removes the account from feedback.
				if (data == null || !data.has(param))
					map.remove(account);
				else
					map.put(account, apitok);
			}
		}.next();
	}

	/**
	 * Drops every account that no longer has an api token after the last login.
	 */
	private void revoke(Map<String, String> perms) {
		for (Iterator<String> i = perms.keySet().iterator(); i.hasNext(); )
			if (!mApitoks.containsKey(i.next()))
				i.remove();
	}

	public void getMessages(final ResponseListener<Message[]> responseListener) {
		loadJson("messages?uid=" + bytesToHex(getLoginKey()), new ResponseListener<JSONObject>() {
			@Override
			public void response(JSONObject result) throws Exception {
				JSONArray array = result.getJSONObject("data").getJSONArray("messages");
				Message[] messages = new Message[array.length()];
				// Fills the array from its end backwards; the final order comes from the sort
				// below, by Message's natural order.
				for (int i = messages.length; i > 0; ) {
					JSONObject json = array.getJSONObject(--i);
					Message message = new Message();
					message.id = json.getString("id");
					message.setText(json.optString("originator"), json.getString("text"));
					// A new formatter for each message, with a pattern whose Z expects an offset
					// such as +0100. A missing field or a bad time throws, and load turns that
					// into error.
					message.time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(json.getString("broadcastTime")).getTime();
					message.type = MessageType.get(json.getString("type")).constant;
					message.loadFeedbacks();
					messages[i] = message;
				}
				Arrays.sort(messages);
				responseListener.response(messages);
			}

			@Override
			public void error(Throwable ex) {
				responseListener.error(ex);
			}
		});
	}

	public void getGroups(String account, ResponseListener<GroupOrList[]> responseListener) {
		getGroupsOrLists("group", account, responseListener);
	}

	public void getLists(String account, ResponseListener<GroupOrList[]> responseListener) {
		getGroupsOrLists("list", account, responseListener);
	}

	/**
	 * groupOrList is "group" or "list", giving the paths "groups" or "lists". An account without a
	 * token puts the text null into the query.
	 */
	private void getGroupsOrLists(final String groupOrList, String account, final ResponseListener<GroupOrList[]> responseListener) {
		loadJson(groupOrList + "s?apitok=" + mApitoks.get(account), new ResponseListener<JSONObject>() {
			@Override
			public void response(JSONObject result) throws Exception {
				// A missing "data" array gives an empty result rather than an error, unlike the
				// member and text calls.
				JSONArray array = result.optJSONArray("data");
				GroupOrList[] groupOrLists = new GroupOrList[array == null ? 0 : array.length()];
				for (int i = groupOrLists.length; i > 0; ) {
					JSONObject json = array.getJSONObject(--i);
					GroupOrList groupOrList = new GroupOrList();
					groupOrList.id = json.getInt("id");
					groupOrList.name = json.getString("name");
					groupOrLists[i] = groupOrList;
				}
				responseListener.response(groupOrLists);
			}

			@Override
			public void error(Throwable ex) {
				responseListener.error(ex);
			}
		});
	}

	public void getGroupMembers(String account, GroupOrList group, ResponseListener<Member[]> responseListener) {
		getGroupOrListMembers("group", account, group, responseListener);
	}

	public void getListMembers(String account, GroupOrList list, ResponseListener<Member[]> responseListener) {
		getGroupOrListMembers("list", account, list, responseListener);
	}

	private void getGroupOrListMembers(final String groupOrList, String account, GroupOrList item, final ResponseListener<Member[]> responseListener) {
		// For example, a group with id 12 requests "groups/12?apitok=…".
		loadJson(groupOrList + "s/" + item.id + "?apitok=" + mApitoks.get(account), new ResponseListener<JSONObject>() {
			@Override
			public void response(JSONObject result) throws Exception {
				JSONArray array = result.getJSONArray("data");
				Member[] members = new Member[array.length()];
				for (int i = members.length; i > 0; ) {
					JSONObject json = array.getJSONObject(--i);
					members[i] = new Member(json.getInt("id"), json.getString("name"), json.getString("phone"));
				}
				responseListener.response(members);
			}

			@Override
			public void error(Throwable ex) {
				responseListener.error(ex);
			}
		});
	}

	public void getTexts(String account, final ResponseListener<Text[]> responseListener) {
		loadJson("texts?apitok=" + mApitoks.get(account), new ResponseListener<JSONObject>() {
			@Override
			public void response(JSONObject result) throws Exception {
				JSONArray array = result.getJSONArray("data");
				Text[] texts = new Text[array.length()];
				for (int i = texts.length; i > 0; ) {
					JSONObject json = array.getJSONObject(--i);
					texts[i] = new Text(json.getInt("id"), json.getString("text"));
				}
				responseListener.response(texts);
			}

			@Override
			public void error(Throwable ex) {
				responseListener.error(ex);
			}
		});
	}

	/**
	 * Builds the web request and a matching SMS text in parallel. Take lists 3 and 5, group 7 and
	 * textID 2: the URL gets xlistcode=3-5%2B7&xtext=2, and the SMS becomes pin + "2 *3*5#7 &2".
	 * %2B is an encoded '+', which also comes first when there are no lists.
	 */
	public void triggerAlarm(final Context context, String account, List<GroupOrList> lists, List<GroupOrList> groups, int textID, String freeText, boolean feedbackYesNo, final ResponseListener<Void> responseListener) {
		StringBuilder sb = new StringBuilder(SERVER + "/webin.php?apitok=");
		sb.append(mApitoks.get(account));
		sb.append("&xlistcode=");
		final StringBuilder sms = new StringBuilder().append(mSmsPins.get(account));
		sms.append("2 ");
		boolean first = true;
		for (GroupOrList item : lists) {
			if (first)
				first = false;
			else
				sb.append('-');
			sb.append(item.id);
			sms.append('*');
			sms.append(item.id);
		}
		for (GroupOrList item : groups) {
			sb.append("%2B");
			sb.append(item.id);
			sms.append('#');
			sms.append(item.id);
		}
		// A negative textID selects the free text, which is URL-encoded in the request but sent
		// raw in the SMS.
		if (textID >= 0) {
			sb.append("&xtext=");
			sb.append(textID);
			sms.append(" &");
			sms.append(textID);
		} else {
			sb.append("&free=");
			sb.append(URLEncoder.encode(freeText));
			sms.append(' ');
			sms.append(freeText);
		}
		sb.append("&fb=1&fbres=").append(feedbackYesNo ? '1' : '0').append("&encoding=utf-8");
		load(sb.toString(), new ResponseListener<String>() {
			@Override
			public void response(String result) throws Exception {
				// Only a body of exactly "OK" counts as success; any other body takes the SMS
				// fallback through error(null).
				if ("OK".equals(result))
					responseListener.response(null);
				else
					error(null);
			}

			@Override
			public void error(Throwable ex) {
				// The SMS is only offered when the account has an SMS pin; otherwise sms is null
				// and sendSms just shows the error dialog.
				sendSms(context, R.string.fragment_triggeralarm_dialog_title, R.string.fragment_triggeralarm_dialog_message, R.string.fragment_triggeralarm_dialog_button, mSmsPins.containsKey(account) ? sms.toString() : null, responseListener);
			}
		});
	}

	/**
	 * Does nothing unless context is an Activity. Cancelling the dialog reports error(null).
	 * Confirming opens the SMS app with the prepared body and reports success two seconds later,
	 * without knowing whether the SMS was sent.
	 */
	private void sendSms(final Context context, final int title, final int message, final int button, final String sms, final ResponseListener<Void> responseListener) {
		if (context instanceof Activity)
			((Activity) context).runOnUiThread(() -> {
				DialogInterface.OnClickListener no = null;
				// Without a listener, the buttons only close their dialogs.
				if (responseListener != null)
					no = (dialog, which) -> responseListener.error(null);
				if (sms == null)
					smsError(context, no);
				else {
					final DialogInterface.OnClickListener fno = no;
					new AlertDialog.Builder(context).setTitle(title).setMessage(message).
							setNegativeButton(R.string.cancel, no).setPositiveButton(button, (dialog, which) -> {
								try {
									context.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("sms:+4900000000000")).putExtra("sms_body", sms));
									// The Handler is created inside the click callback on the UI
									// thread, so the delayed success runs on the main looper.
									new Handler().postDelayed(() -> {
										try {
											responseListener.response(null);
										} catch (Exception e) {
										}
									}, 2000);
								} catch (Exception sent) {
									smsError(context, fno);
								}
							}).show();
				}
			});
	}

	/**
	 * The neutral button runs no, which may be null, in which case it only closes the dialog.
	 */
	private static void smsError(Context context, DialogInterface.OnClickListener no) {
		new AlertDialog.Builder(context).setTitle(R.string.error).setMessage("Gerät kann keine SMS versenden.").setNeutralButton(R.string.ok, no).show();
	}

	public void getFeedback(String account, final ResponseListener<GetFeedbackResult> responseListener) {
		// An absolute URL: it contains ':', so load does not add the /api/v2/ prefix.
		loadJson(SERVER + "/in_feedback.php?apitok=" + mApitoks.get(account), new ResponseListener<JSONObject>() {
			@Override
			public void response(JSONObject result) throws Exception {
				GetFeedbackResult feedback = new GetFeedbackResult();
				JSONObject json = result.getJSONObject("Feedback");
				JSONObject alarm = json.optJSONObject("Alarm");
				if (alarm != null) {
					feedback.alarmText = alarm.optString("Alarmtext");
					String s = alarm.optString("DateTime");
					// optString returns an empty string for a missing DateTime, which fails to
					// parse and is only logged, leaving alarmDateTime unset.
					if (s != null)
						try {
							feedback.alarmDateTime = parseDate(s);
						} catch (ParseException pe) {
							Log.e("GroupalarmIO", "DateTime", pe);
						}
				}
				JSONObject total = json.optJSONObject("Gesamt");
				if (total != null) {
					// optInt yields 0 for missing counts.
					feedback.totalYes = total.optInt("JA");
					feedback.totalNo = total.optInt("NEIN");
					feedback.totalInvalid = total.optInt("UNGÜLTIG");
				}
				groupOrList(feedback.lists, json.optJSONObject("Listen"));
				groupOrList(feedback.groups, json.optJSONObject("Gruppen"));
				responseListener.response(feedback);
			}

			// Walks the object's keys by their index in names(). Each entry becomes a GroupOrList
			// with its participants. Any missing field or bad time throws and ends in
			// responseListener.error.
			private void groupOrList(List<GroupOrList> gal, JSONObject json) throws JSONException, ParseException {
				if (json != null)
					for (int i = 0, n = json.length(); i < n; i++) {
						GroupOrList groupOrList = new GroupOrList();
						JSONObject obj = json.getJSONObject(json.names().getString(i));
						groupOrList.name = obj.getString("Name");
						groupOrList.confirmed = obj.getString("bestätigt");
						JSONObject teilnehmer = obj.optJSONObject("Teilnehmer");
						if (teilnehmer != null)
							for (int j = 0, o = teilnehmer.length(); j < o; j++) {
								Participant participant = new Participant();
								JSONObject t = teilnehmer.getJSONObject(teilnehmer.names().getString(j));
								participant.name = t.getString("Name");
								participant.text = t.getString("Resttext");
								participant.date = parseDate(t.getString("Meldungszeit"));
								participant.status = Answer.getFromFeedback(t.getInt("Meldung")).constant;
								groupOrList.participants.add(participant);
							}
						gal.add(groupOrList);
					}
			}

			@Override
			public void error(Throwable ex) {
				responseListener.error(ex);
			}
		});
	}

	/**
	 * Posts the reply as JSON to "receive". receivetime is the current time in GMT with
	 * milliseconds, and putOpt leaves out "feedback" when it is null.
	 */
	public void sendUserResponse(final Context context, final Feedback feedback, final ResponseListener<Void> responseListener) {
		JSONObject json = new JSONObject();
		try {
			json.put("alarmid", feedback.messageId);
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
			df.setTimeZone(TimeZone.getTimeZone("GMT"));
			json.put("receivetime", df.format(System.currentTimeMillis()));
			json.put("uid", bytesToHex(getLoginKey()));
			json.put("status", Answer.get(feedback.status).word);
			json.putOpt("feedback", feedback.feedback);
		} catch (JSONException je) {
			throw new RuntimeException(je);
		}
		// Passing post data makes load send a POST instead of a GET.
		loadJson("receive", json.toString(), new ResponseListener<JSONObject>() {
			@Override
			public void response(JSONObject result) {
				try {
					int processed = result.getJSONObject("data").getInt("processed");
					// The server must report exactly one processed reply; any other count, or a
					// missing field, leads to the SMS fallback.
					if (processed != 1)
						throw new RuntimeException("processed==" + processed);
					responseListener.response(null);
				} catch (Exception e) {
					// Calls this listener's own error, so a bad answer is handled like a failed
					// request.
					error(e);
				}
			}

			@Override
			public void error(Throwable ex) {
				sendSms(context, R.string.fragment_triggerfeedback_dialog_title, R.string.fragment_triggerfeedback_dialog_message, R.string.fragment_triggerfeedback_dialog_button, Answer.get(feedback.status).word + " " + feedback.feedback, responseListener);
			}
		});
	}

	/**
	 * Sends a registration request for the given phone number and this device's ID.
	 *
	 * @return a Future, or null if the phone number or the device ID is empty
	 */
	public Future<?> requestSMSCode(String phone) {
		// Returns null without sending when the phone or the device ID is null or empty.
		if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(mDeviceID))
			return null;
		// Removes spaces and an international prefix: "00 12 345" becomes "12345", and "+12345"
		// becomes "12345".
		phone = phone.trim().replace(" ", "");
		if (phone.startsWith("00") && phone.length() > 2)
			phone = phone.substring(2);
		else if (phone.startsWith("+") && phone.length() > 1)
			phone = phone.substring(1);
		long now = System.currentTimeMillis();
		// Locale.ENGLISH keeps ASCII digits for %d; the time is in seconds. The phone and device
		// ID are inserted without URL encoding.
		String url = String.format(Locale.ENGLISH, REGISTER_URL, phone, now / 1000, mDeviceID);
		// The response body is never read and every exception is swallowed, so the Future
		// completes normally either way.
		return mPool.submit(() -> {
			HttpURLConnection connection = null;
			try {
				connection = (HttpURLConnection) new URL(url).openConnection();
				connection.setUseCaches(false);
				connection.setDoInput(true);
				connection.getInputStream().close();
			} catch (Exception e) {
			} finally {
				if (connection != null)
					connection.disconnect();
			}
		});
	}

	/**
	 * The pin is reversed before hashing, so "1234" is keyed as "4321". A null pin gives an empty
	 * key, so the uid becomes an empty string.
	 */
	private byte[] getLoginKey() {
		return mPin == null ? new byte[0] : generateKey(new StringBuilder(mPin).reverse().toString());
	}

	/**
	 * Derives the login key as SHA-1 hash of the device ID and the pin
	 *
	 * @param pin pin used for the key
	 * @return the key
	 */
	private byte[] generateKey(String pin) {
		// Pads the pin on the right with '0' to six characters, so "4321" becomes "432100". Only
		// its first six bytes are used later.
		String deviceID = mDeviceID;
		if (pin.length() < 6)
			pin = String.format("%1$-6s", pin).replace(' ', '0');
		// Forces the ID to exactly 40 characters by truncating it or padding it with '0', so
		// hexToBytes yields 20 bytes.
		if (deviceID.length() > 40)
			deviceID = deviceID.substring(0, 40);
		else if (deviceID.length() < 40)
			deviceID = String.format("%1$-40s", deviceID).replace(' ', '0');
		char[] chars = deviceID.toCharArray();
		// swap the third and fourth hex digit of every group of four
		for (int i = 2; i < chars.length; i += 4) {
			char c = chars[i + 1];
			chars[i + 1] = chars[i];
			chars[i] = c;
		}
		try {
			// Builds 26 bytes from ID bytes 0–9, six pin bytes and ID bytes 10–19, then copies
			// them to fill 52 bytes. SHA-1 of that is 20 bytes, or 40 hex digits.
			byte[] bytes = hexToBytes(new String(chars)), byt = new byte[52];
			System.arraycopy(bytes, 0, byt, 0, 10);
			// ISO-8859-1 gives one byte per character.
			System.arraycopy(pin.getBytes("ISO-8859-1"), 0, byt, 10, 6);
			System.arraycopy(bytes, 10, byt, 16, 10);
			System.arraycopy(byt, 0, byt, 26, 26);
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.reset();
			md.update(byt);
			return md.digest();
		} catch (UnsupportedEncodingException | NoSuchAlgorithmException uee) {
			throw new RuntimeException(uee);
		}
	}

	/**
	 * Parses with the shared format in the device's default time zone and returns epoch
	 * milliseconds.
	 */
	private static long parseDate(String date) throws ParseException {
		synchronized (DATE_FORMAT) {
			return DATE_FORMAT.parse(date).getTime();
		}
	}

	/**
	 * Reads two hex characters per byte and expects an even length, which the 40 characters from
	 * generateKey always have.
	 */
	private static byte[] hexToBytes(CharSequence str) {
		int len = str.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2)
			data[i / 2] = (byte) ((Character.digit(str.charAt(i), 16) << 4) + Character.digit(str.charAt(i + 1), 16));
		return data;
	}

	/**
	 * Produces two digits per byte, so {0x0A, (byte) 0xFF} gives "0aff". The & 0xFF keeps negative
	 * bytes from giving a negative index.
	 */
	public static String bytesToHex(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++) {
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}

	private Future<?> loadJson(String url, final ResponseListener<JSONObject> responseListener) {
		return loadJson(url, null, responseListener);
	}

	/**
	 * Text that is not a JSON object throws inside response; load catches it and routes it to the
	 * same listener's error.
	 */
	private Future<?> loadJson(String url, String postData, final ResponseListener<JSONObject> responseListener) {
		return load(url, postData, new ResponseListener<String>() {
			@Override
			public void response(String result) throws Exception {
				if (responseListener != null)
					responseListener.response(new JSONObject(result));
			}

			@Override
			public void error(Throwable ex) {
				if (responseListener != null)
					responseListener.error(ex);
			}
		});
	}

	private Future<?> load(String url, ResponseListener<String> responseListener) {
		return load(url, null, responseListener);
	}

	/**
	 * URLs without ':' are relative to the server's /api/v2/, so "ping?uid=…" becomes SERVER +
	 * "/api/v2/ping?uid=…".
	 */
	private Future<?> load(String url, final String postData, final ResponseListener<String> responseListener) {
		if (url.indexOf(':') < 0)
			url = SERVER + "/api/v2/" + url;
		final String finalUrl = url;
		return mPool.submit(() -> {
			try {
				HttpURLConnection con = (HttpURLConnection) new URL(finalUrl).openConnection();
				try {
					con.setUseCaches(false);
					con.setDoInput(true);
					if (postData != null) {
						con.setDoOutput(true);
						con.setRequestMethod("POST");
						// The body uses the platform default charset.
						con.getOutputStream().write(postData.getBytes());
					}
					int http = con.getResponseCode();
					// Only 4xx answers are read from the error stream. For a 5xx, getInputStream
					// throws an IOException, which the catch below reports.
					boolean error = http / 100 == 4;
					String result = new String(Utils.load(error ? con.getErrorStream() : con.getInputStream()));
					if (error) {
						if (http == HttpURLConnection.HTTP_UNAUTHORIZED)
							throw new IllegalStateException(result);
						else
							throw new IOException(result);
					}
					// An exception thrown inside the listener's response is also caught below, so
					// its error can run after response has partly run.
					if (responseListener != null)
						responseListener.response(result);
				} finally {
					// Disconnects on every path, including failures.
					con.disconnect();
				}
			} catch (Exception e) {
				Log.e("GroupalarmIO", "fatal exception", e);
				if (responseListener != null)
					responseListener.error(e);
			}
		});
	}
}
