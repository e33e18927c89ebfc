/*
 * Stand-in for the alarm server, which can't be had here: a small HTTP server that answers what the
 * app's Connector asks, computed from its own state and the seed data in stubs/server/seed.json
 * (accounts with their members, lists, groups, permissions and sample texts). SMS are printed on
 * standard output, and the pushes the real server would send are kept for the caller to deliver.
 *
 * Start it alone with: mvn -q test-compile exec:java -Dexec.classpathScope=test
 *   -Dexec.mainClass=de.lanbemex.groupalarm.server.AlarmServer [-Dgroupalarm.port=8080]
 */
package de.lanbemex.groupalarm.server;

import fi.iki.elonen.NanoHTTPD;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class AlarmServer extends NanoHTTPD {

	/** A registered device: its phone number, the PIN sent to it and its push token. */
	static class Device {
		String id, phone, pin, token;
	}

	/** One answer of a device to an alarm. */
	public static class Answer {
		public final String device, status, feedback;
		public final long time;

		Answer(String device, String status, String feedback, long time) {
			this.device = device;
			this.status = status;
			this.feedback = feedback;
			this.time = time;
		}
	}

	/** A triggered alarm. */
	static class Alarm {
		int id;
		JSONObject account;
		String text;
		long time;
		boolean feedbackYesNo;
		List<JSONObject> lists = new ArrayList<>(), groups = new ArrayList<>();
		List<Answer> answers = new ArrayList<>();
	}

	private final SecureRandom random = new SecureRandom();
	private final JSONArray accounts;
	private final Map<String, JSONObject> accountsByToken = new HashMap<>();
	private final Map<String, Device> devices = new LinkedHashMap<>();
	private final List<Alarm> alarms = new ArrayList<>();
	private final List<String[]> pushes = new ArrayList<>();

	/**
	 * Listens on the loopback address; port 0 takes a free one.
	 */
	public AlarmServer(String seedFile, int port) throws Exception {
		super("127.0.0.1", port);
		accounts = new JSONObject(new String(Files.readAllBytes(Paths.get(seedFile)), StandardCharsets.UTF_8)).getJSONArray("accounts");
		for (int i = 0; i < accounts.length(); i++)
			accountsByToken.put(Long.toHexString(random.nextLong()), accounts.getJSONObject(i));
	}

	public static void main(String[] args) throws Exception {
		AlarmServer server = new AlarmServer("stubs/server/seed.json", Integer.getInteger("groupalarm.port", 8080));
		server.start(SOCKET_READ_TIMEOUT, false);
		System.out.println("Alarm server stand-in at " + server.url());
	}

	/**
	 * @return the address to give the app as its server
	 */
	public String url() {
		return "http://127.0.0.1:" + getListeningPort() + "/";
	}

	/** The PIN last sent by SMS to that phone number, as the app sends it (without "+" or "00"). */
	public synchronized String pin(String phone) {
		String pin = null;
		for (Device device : devices.values())
			if (device.phone.equals(phone))
				pin = device.pin;
		return pin;
	}

	/** Takes the pushes sent since the last call, each as push token and data "message". */
	public synchronized List<String[]> takePushes() {
		List<String[]> taken = new ArrayList<>(pushes);
		pushes.clear();
		return taken;
	}

	/** The answers given to an alarm, oldest first. */
	public synchronized List<Answer> answers(int alarmId) {
		return alarms.get(alarmId - 1).answers;
	}

	public synchronized int alarmCount() {
		return alarms.size();
	}

	@Override
	public Response serve(IHTTPSession session) {
		try {
			String post = null;
			String length = session.getHeaders().get("content-length");
			if (length != null) {
				byte[] body = new byte[Integer.parseInt(length)];
				new DataInputStream(session.getInputStream()).readFully(body);
				post = new String(body, StandardCharsets.UTF_8);
			}
			synchronized (this) {
				return newFixedLengthResponse(Response.Status.OK, "application/json",
						answer(session.getUri().replaceAll("/+", "/"), session.getParms(), post));
			}
		} catch (SecurityException denied) {
			return newFixedLengthResponse(Response.Status.UNAUTHORIZED, "text/plain", denied.getMessage());
		} catch (Exception e) {
			return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", String.valueOf(e));
		}
	}

	private String answer(String path, Map<String, String> query, String post) throws Exception {
		switch (path) {
			case "/sms_status.php":
				return register(query.get("phone"), query.get("text"));
			case "/webin.php":
				return trigger(account(query.get("apitok")), query);
			case "/in_feedback.php":
				return new JSONObject().put("Feedback", feedback(account(query.get("apitok")))).toString();
			case "/api/v2/login":
				return login(device(query.get("uid")), query.get("token"));
			case "/api/v2/ping":
				device(query.get("uid"));
				return data("pong");
			case "/api/v2/getperm":
				JSONObject account = account(query.get("apitok"));
				JSONObject perms = new JSONObject();
				if (account.getBoolean("alert"))
					perms.put("alert", 1);
				if (account.getBoolean("feedback"))
					perms.put("feedback", 1);
				return data(perms);
			case "/api/v2/lists":
			case "/api/v2/groups":
				return data(names(account(query.get("apitok")).getJSONArray(path.substring(8))));
			case "/api/v2/texts":
				return data(account(query.get("apitok")).getJSONArray("texts"));
			case "/api/v2/messages":
				return data(new JSONObject().put("messages", messages(device(query.get("uid")))));
			case "/api/v2/receive":
				return receive(new JSONObject(post));
		}
		String[] parts = path.split("/");
		if (parts.length == 5 && (parts[3].equals("lists") || parts[3].equals("groups"))) {
			JSONObject account = account(query.get("apitok"));
			JSONObject item = find(account.getJSONArray(parts[3]), Integer.parseInt(parts[4]));
			return data(members(account, item));
		}
		throw new IllegalArgumentException("unknown request " + path);
	}

	private String register(String phone, String text) {
		Device device = new Device();
		device.id = text.substring(text.indexOf("UID=") + 4, text.lastIndexOf(';'));
		device.phone = phone;
		device.pin = String.format(Locale.US, "%06d", random.nextInt(1000000));
		devices.put(device.id, device);
		System.out.println("SMS to +" + phone + ": PIN " + device.pin);
		return "OK";
	}

	private String login(Device device, String token) throws Exception {
		if (token != null)
			device.token = token;
		JSONObject apitoks = new JSONObject(), pins = new JSONObject();
		for (Map.Entry<String, JSONObject> entry : accountsByToken.entrySet())
			if (member(entry.getValue(), device.phone) != null) {
				apitoks.put(entry.getValue().getString("name"), entry.getKey());
				pins.putOpt(entry.getValue().getString("name"), entry.getValue().optString("smsPin", null));
			}
		return data(new JSONObject().put("apitok", apitoks).put("pin", pins));
	}

	private String trigger(JSONObject account, Map<String, String> query) throws Exception {
		if (!account.getBoolean("alert"))
			throw new SecurityException("no alert permission");
		Alarm alarm = new Alarm();
		alarm.id = alarms.size() + 1;
		alarm.account = account;
		alarm.time = System.currentTimeMillis();
		alarm.feedbackYesNo = "1".equals(query.get("fbres"));
		alarm.text = query.containsKey("xtext")
				? find(account.getJSONArray("texts"), Integer.parseInt(query.get("xtext"))).getString("text")
				: query.get("free");
		// lists are joined by "-", each group follows a "+"
		String[] code = query.get("xlistcode").split("\\+");
		for (String list : code[0].split("-"))
			if (!list.isEmpty())
				alarm.lists.add(find(account.getJSONArray("lists"), Integer.parseInt(list)));
		for (int i = 1; i < code.length; i++)
			alarm.groups.add(find(account.getJSONArray("groups"), Integer.parseInt(code[i])));
		alarms.add(alarm);
		for (Device device : devices.values())
			if (device.token != null && recipient(alarm, device))
				pushes.add(new String[] { device.token, alarm.id + "|" + alarm.text });
		return "OK";
	}

	private String receive(JSONObject answer) throws Exception {
		Device device = device(answer.getString("uid"));
		Alarm alarm = alarms.get(Integer.parseInt(answer.getString("alarmid")) - 1);
		alarm.answers.add(new Answer(device.id, answer.getString("status"), answer.optString("feedback", ""), System.currentTimeMillis()));
		return data(new JSONObject().put("processed", 1));
	}

	private JSONArray messages(Device device) throws Exception {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
		JSONArray messages = new JSONArray();
		for (Alarm alarm : alarms)
			if (recipient(alarm, device))
				messages.put(new JSONObject().put("id", Integer.toString(alarm.id)).put("originator", alarm.account.getString("name"))
						.put("text", alarm.text).put("broadcastTime", format.format(new Date(alarm.time))).put("type", "alarm"));
		return messages;
	}

	private JSONObject feedback(JSONObject account) throws Exception {
		JSONObject feedback = new JSONObject();
		Alarm last = null;
		for (Alarm alarm : alarms)
			if (alarm.account == account)
				last = alarm;
		if (last == null)
			return feedback;
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.US);
		feedback.put("Alarm", new JSONObject().put("Alarmtext", last.text).put("DateTime", format.format(new Date(last.time))));
		Map<Integer, JSONObject> everybody = new HashMap<>();
		feedback.put("Listen", participants(last, last.lists, everybody, format));
		feedback.put("Gruppen", participants(last, last.groups, everybody, format));
		int[] totals = new int[3];
		for (JSONObject participant : everybody.values())
			totals[participant.getInt("Meldung")]++;
		feedback.put("Gesamt", new JSONObject().put("JA", totals[2]).put("NEIN", totals[1]).put("UNGÜLTIG", totals[0]));
		return feedback;
	}

	private JSONObject participants(Alarm alarm, List<JSONObject> items, Map<Integer, JSONObject> everybody, SimpleDateFormat format) throws Exception {
		JSONObject result = new JSONObject();
		for (JSONObject item : items) {
			JSONObject participants = new JSONObject();
			int yes = 0;
			JSONArray members = members(alarm.account, item);
			for (int i = 0; i < members.length(); i++) {
				JSONObject member = members.getJSONObject(i);
				int meldung = 0;
				String text = "";
				long time = alarm.time;
				for (Answer answer : alarm.answers)
					if (member.getString("phone").equals(devices.get(answer.device).phone) && !answer.status.equals("RECV")) {
						meldung = answer.status.equals("JA") ? 2 : 1;
						text = answer.feedback;
						time = answer.time;
					}
				if (meldung == 2)
					yes++;
				JSONObject participant = new JSONObject().put("Name", member.getString("name")).put("Resttext", text)
						.put("Meldungszeit", format.format(new Date(time))).put("Meldung", meldung);
				participants.put(member.getString("id"), participant);
				everybody.put(member.getInt("id"), participant);
			}
			result.put(item.getString("id"), new JSONObject().put("Name", item.getString("name"))
					.put("bestätigt", yes + "/" + members.length()).put("Teilnehmer", participants));
		}
		return result;
	}

	private boolean recipient(Alarm alarm, Device device) throws Exception {
		Set<Integer> ids = new LinkedHashSet<>();
		for (JSONObject item : alarm.lists)
			ids.addAll(memberIds(item));
		for (JSONObject item : alarm.groups)
			ids.addAll(memberIds(item));
		JSONObject member = member(alarm.account, device.phone);
		return member != null && ids.contains(member.getInt("id"));
	}

	private static List<Integer> memberIds(JSONObject item) throws Exception {
		List<Integer> ids = new ArrayList<>();
		JSONArray members = item.getJSONArray("members");
		for (int i = 0; i < members.length(); i++)
			ids.add(members.getInt(i));
		return ids;
	}

	private static JSONArray members(JSONObject account, JSONObject item) throws Exception {
		JSONArray members = new JSONArray();
		for (int id : memberIds(item))
			members.put(find(account.getJSONArray("members"), id));
		return members;
	}

	private static JSONObject member(JSONObject account, String phone) throws Exception {
		JSONArray members = account.getJSONArray("members");
		for (int i = 0; i < members.length(); i++)
			if (members.getJSONObject(i).getString("phone").equals(phone))
				return members.getJSONObject(i);
		return null;
	}

	private static JSONArray names(JSONArray items) throws Exception {
		JSONArray names = new JSONArray();
		for (int i = 0; i < items.length(); i++)
			names.put(new JSONObject().put("id", items.getJSONObject(i).getInt("id")).put("name", items.getJSONObject(i).getString("name")));
		return names;
	}

	private static JSONObject find(JSONArray items, int id) throws Exception {
		for (int i = 0; i < items.length(); i++)
			if (items.getJSONObject(i).getInt("id") == id)
				return items.getJSONObject(i);
		throw new IllegalArgumentException("unknown id " + id);
	}

	private JSONObject account(String apitok) {
		JSONObject account = accountsByToken.get(apitok);
		if (account == null)
			throw new SecurityException("unknown apitok");
		return account;
	}

	/** The device whose login key is given: the key is derived from its id and PIN. */
	private Device device(String key) throws Exception {
		for (Device device : devices.values())
			if (loginKey(device.id, device.pin).equals(key))
				return device;
		throw new SecurityException("unknown uid");
	}

	/**
	 * SHA-1 over the device id, with the third and fourth hex digit of each group of four swapped,
	 * and the reversed PIN padded to six characters placed after its first ten bytes, all twice.
	 */
	static String loginKey(String deviceId, String pin) throws Exception {
		String reversed = String.format("%1$-6s", new StringBuilder(pin).reverse()).replace(' ', '0');
		char[] id = String.format("%1$-40.40s", deviceId).replace(' ', '0').toCharArray();
		for (int i = 2; i < id.length; i += 4) {
			char c = id[i];
			id[i] = id[i + 1];
			id[i + 1] = c;
		}
		byte[] bytes = new byte[20], key = new byte[52];
		for (int i = 0; i < 20; i++)
			bytes[i] = (byte) Integer.parseInt(new String(id, 2 * i, 2), 16);
		System.arraycopy(bytes, 0, key, 0, 10);
		System.arraycopy(reversed.getBytes(StandardCharsets.ISO_8859_1), 0, key, 10, 6);
		System.arraycopy(bytes, 10, key, 16, 10);
		System.arraycopy(key, 0, key, 26, 26);
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-1").digest(key))
			hex.append(String.format("%02x", b));
		return hex.toString();
	}

	private static String data(Object data) throws Exception {
		return new JSONObject().put("data", data).toString();
	}
}
