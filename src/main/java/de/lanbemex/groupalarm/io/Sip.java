/*
 * Runs a JAIN SIP stack for one device, with all setup and sending done on one worker thread. The
 * constructor queues start, which finds the host and a local address and port, builds the stack
 * and its factories, and sends a REGISTER. Each incoming INVITE gets 180 Ringing; its server
 * transaction is kept in calls under an id taken from the Call-ID, and a TYPE_CALL message is
 * shown on the main thread. answer later takes that transaction out and sends the final response
 * from the worker. Digest challenges are met with deviceId and pin. A final response to a REGISTER
 * with Expires 0 releases close, which waits for it before stopping the stack.
 */
package de.lanbemex.groupalarm.io;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import gov.nist.javax.sip.SipStackExt;
import gov.nist.javax.sip.clientauthutils.AuthenticationHelper;
import gov.nist.javax.sip.clientauthutils.UserCredentials;

import de.lanbemex.groupalarm.BuildConfig;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.SubjectHeader;
import javax.sip.header.ToHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * SIP channel for alarm calls: registers the device at the SIP host with its pin, and shows each
 * incoming call as a TYPE_CALL message that the user answers with yes (200 OK) or no (603 Decline).
 * The host is BuildConfig.SIP_HOST unless the system property "groupalarm.sip" (host[:port]) names
 * another.
 */
public class Sip implements SipListener {
	private static final String TAG = "Sip";
	/**
	 * Lifetime in seconds that each REGISTER asks for; close sends 0 instead to remove the
	 * registration.
	 */
	private static final int EXPIRES = 3600;

	/**
	 * Ids of the messages already shown.
	 */
	public static final Set<String> cache = new HashSet<>();

	private final Context context;
	private final String deviceId;
	private final String pin;
	/**
	 * Tasks run one at a time in queue order, so start has finished before any queued answer or
	 * close task begins.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	/**
	 * Calls that got Ringing but no final answer yet; shared by processRequest on the stack's side
	 * and by answer.
	 */
	private final Map<Integer, ServerTransaction> calls = Collections.synchronizedMap(new HashMap<>());
	/**
	 * Counted down once the registrar sends a final response to the REGISTER with Expires 0; close
	 * waits on it.
	 */
	private final CountDownLatch unregistered = new CountDownLatch(1);

	private SipStack stack;
	private SipProvider provider;
	private AddressFactory addresses;
	private HeaderFactory headers;
	private MessageFactory messages;
	private AuthenticationHelper authentication;
	private String host, localHost, registerCallId;
	private int port, localPort;
	/**
	 * Incremented before each REGISTER, so the first REGISTER carries 1 and the unregister carries
	 * the next number.
	 */
	private long cseq;

	public Sip(Context context, String deviceId, String pin) {
		this.context = context;
		this.deviceId = deviceId;
		this.pin = pin;
		worker.execute(this::start);
	}

	private void start() {
		try {
			// A value without a colon yields one part and the default port 5060; with host:port
			// the second part is parsed, and a non-number throws and ends start.
			String[] server = System.getProperty("groupalarm.sip", BuildConfig.SIP_HOST).split(":");
			host = server[0];
			port = server.length > 1 ? Integer.parseInt(server[1]) : 5060;
			try (DatagramSocket socket = new DatagramSocket()) {
				// connecting a datagram socket sends nothing, it only picks the local address
				socket.connect(new InetSocketAddress(InetAddress.getByName(host), port));
				localHost = socket.getLocalAddress().getHostAddress();
			}
			// Binding to port 0 lets the system pick a free port on that address; the socket is
			// closed again so that the stack can listen there.
			try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName(localHost))) {
				localPort = socket.getLocalPort();
			}
			SipFactory factory = SipFactory.getInstance();
			factory.setPathName("gov.nist");
			Properties properties = new Properties();
			// The local port goes into the name, so instances on different ports get distinct
			// stack names.
			properties.setProperty("javax.sip.STACK_NAME", "groupalarm-" + deviceId + "-" + localPort);
			stack = factory.createSipStack(properties);
			addresses = factory.createAddressFactory();
			headers = factory.createHeaderFactory();
			messages = factory.createMessageFactory();
			ListeningPoint point = stack.createListeningPoint(localHost, localPort, ListeningPoint.UDP);
			provider = stack.createSipProvider(point);
			provider.addSipListener(this);
			stack.start();
			// Whatever the realm or transaction, the credentials are the device id as user, the
			// pin as password and the SIP host as domain.
			authentication = ((SipStackExt) stack).getAuthenticationHelper((transaction, realm) -> new UserCredentials() {
				@Override
				public String getUserName() {
					return deviceId;
				}

				@Override
				public String getPassword() {
					return pin;
				}

				@Override
				public String getSipDomain() {
					return host;
				}
			}, headers);
			// One Call-ID serves every REGISTER of this instance, including the unregister, so the
			// registrar treats them as the same registration.
			registerCallId = provider.getNewCallId().getCallId();
			register(EXPIRES);
		} catch (Exception e) {
			Log.e(TAG, "SIP start failed", e);
		}
	}

	private void register(int expires) throws Exception {
		// The Request-URI is the registrar at host:port with no user part; From and To both carry
		// deviceId at host.
		SipURI registrar = addresses.createSipURI(null, host);
		registrar.setPort(port);
		Address user = addresses.createAddress(addresses.createSipURI(deviceId, host));
		CallIdHeader callId = headers.createCallIdHeader(registerCallId);
		// Each REGISTER gets a new From tag, made from nanoTime in hex, and a Max-Forwards of 70.
		Request request = messages.createRequest(registrar, Request.REGISTER, callId,
				headers.createCSeqHeader(++cseq, Request.REGISTER), headers.createFromHeader(user, Long.toHexString(System.nanoTime())),
				headers.createToHeader(user, null),
				Collections.singletonList(headers.createViaHeader(localHost, localPort, ListeningPoint.UDP, null)),
				headers.createMaxForwardsHeader(70));
		request.addHeader(contact());
		request.addHeader(headers.createExpiresHeader(expires));
		// The reply reaches processResponse through this client transaction.
		provider.getNewClientTransaction(request).sendRequest();
	}

	/**
	 * The Contact header that names this device at its local address.
	 */
	private ContactHeader contact() throws Exception {
		SipURI uri = addresses.createSipURI(deviceId, localHost);
		uri.setPort(localPort);
		return headers.createContactHeader(addresses.createAddress(uri));
	}

	/**
	 * Answers the call shown under that id: yes with 200 OK, no with 603 Decline.
	 */
	public void answer(int id, Answer answer) {
		// Removing the entry lets each call be answered only once; an unknown or already answered
		// id returns at once.
		ServerTransaction call = calls.remove(id);
		if (call == null)
			return;
		worker.execute(() -> {
			try {
				// Any answer other than ANSWER_YES sends 603 Decline. The To tag is the same id
				// the Ringing response carried, so the final response matches it.
				Response response = messages.createResponse(answer == Answer.ANSWER_YES ? Response.OK : Response.DECLINE, call.getRequest());
				((ToHeader) response.getHeader(ToHeader.NAME)).setTag(Integer.toString(id));
				// The Contact header tells the caller where this device can be reached directly.
				response.addHeader(contact());
				call.sendResponse(response);
			} catch (Exception e) {
				Log.e(TAG, "SIP answer failed", e);
			}
		});
	}

	/**
	 * Removes the registration and stops the stack.
	 */
	public void close() {
		// Queued behind any answers still waiting. provider is null if start failed before
		// creating it; then the unregister is skipped and only the stack is stopped, if it exists.
		worker.execute(() -> {
			try {
				if (provider != null) {
					register(0);
					// Waits at most 5 seconds for processResponse; after a timeout the stack is
					// stopped anyway.
					unregistered.await(5, TimeUnit.SECONDS);
				}
			} catch (Exception e) {
				Log.e(TAG, "SIP unregister failed", e);
			}
			if (stack != null)
				stack.stop();
		});
		// Tasks already queued, including this close task, still run, but no new task is accepted
		// after this.
		worker.shutdown();
	}

	@Override
	public void processRequest(RequestEvent event) {
		Request request = event.getRequest();
		try {
			ServerTransaction transaction = event.getServerTransaction();
			// A request that arrives outside an existing transaction gets a new server
			// transaction.
			if (transaction == null)
				transaction = provider.getNewServerTransaction(request);
			// Requests other than INVITE get a plain 200 OK, except ACK, which takes no response
			// in SIP.
			if (!Request.INVITE.equals(request.getMethod())) {
				if (!Request.ACK.equals(request.getMethod()))
					transaction.sendResponse(messages.createResponse(Response.OK, request));
				return;
			}
			// the same call keeps its id, so a repeated INVITE is shown once and the first is answered
			int id = ((CallIdHeader) request.getHeader(CallIdHeader.NAME)).getCallId().hashCode() & Integer.MAX_VALUE;
			// Masking with Integer.MAX_VALUE clears the sign bit, so the id is never negative: a
			// hashCode of -5 becomes 2147483643.
			Response ringing = messages.createResponse(Response.RINGING, request);
			((ToHeader) ringing.getHeader(ToHeader.NAME)).setTag(Integer.toString(id));
			transaction.sendResponse(ringing);
			// Ringing is sent for every INVITE, but only the first transaction kept under an id is
			// the one that gets answered.
			calls.putIfAbsent(id, transaction);

			SubjectHeader subject = (SubjectHeader) request.getHeader(SubjectHeader.NAME);
			// The Subject header becomes the message text, or an empty text if there is none; the
			// time is the moment of arrival.
			Message message = new Message(subject == null ? "" : subject.getSubject(), System.currentTimeMillis(), MessageType.TYPE_CALL.constant);
			message.id = Integer.toString(id);
			// The notification is shown from the main thread instead of the stack's thread.
			new Handler(Looper.getMainLooper()).post(() -> {
				try {
					CommService.getSingleton(context).showMessageNotification(message);
				} catch (RuntimeException e) {
					// calls have no notification channel of their own; the call screen is open by now
					Log.w(TAG, "No notification for call " + id, e);
				}
			});
		} catch (Exception e) {
			Log.e(TAG, "SIP request failed", e);
		}
	}

	@Override
	public void processResponse(ResponseEvent event) {
		Response response = event.getResponse();
		try {
			int status = response.getStatusCode();
			// For 401 and 407 the helper adds credentials and sends the request again in a new
			// transaction.
			if (status == Response.UNAUTHORIZED || status == Response.PROXY_AUTHENTICATION_REQUIRED) {
				authentication.handleChallenge(response, event.getClientTransaction(), provider, 5).sendRequest();
			} else if (status >= 200) {
				// Reached only for final responses; provisional 1xx responses are ignored. Any
				// final status, success or error, for a request with Expires 0 ends close's wait.
				ExpiresHeader expires = (ExpiresHeader) event.getClientTransaction().getRequest().getHeader(ExpiresHeader.NAME);
				if (expires != null && expires.getExpires() == 0)
					unregistered.countDown();
			}
		} catch (Exception e) {
			Log.e(TAG, "SIP response failed", e);
		}
	}

	@Override
	public void processTimeout(TimeoutEvent event) {
		// Only logged; nothing here sends the request again.
		Log.w(TAG, "SIP timeout");
	}

	@Override
	public void processIOException(IOExceptionEvent event) {
		Log.w(TAG, "SIP I/O error at " + event.getHost() + ":" + event.getPort());
	}

	/**
	 * Ended transactions and dialogs need no action here.
	 */
	@Override
	public void processTransactionTerminated(TransactionTerminatedEvent event) {
	}

	@Override
	public void processDialogTerminated(DialogTerminatedEvent event) {
	}
}
