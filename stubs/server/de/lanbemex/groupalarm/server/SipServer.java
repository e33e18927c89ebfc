/*
 * Stand-in for the SIP host, which can't be had here: a registrar and caller on JAIN-SIP. It accepts
 * a REGISTER whose digest answer matches the PIN it is given, and on request calls a registered
 * device with an INVITE whose Subject is the alarm text, reporting the final response it got.
 */
package de.lanbemex.groupalarm.server;

import gov.nist.javax.sip.clientauthutils.DigestServerAuthenticationHelper;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

public class SipServer implements SipListener {
	private static final String HOST = "127.0.0.1";

	private final String pin;
	private final Map<String, SipURI> bindings = Collections.synchronizedMap(new HashMap<>());
	private final Map<String, CompletableFuture<Integer>> calls = Collections.synchronizedMap(new HashMap<>());
	private SipStack stack;
	private SipProvider provider;
	private AddressFactory addresses;
	private HeaderFactory headers;
	private MessageFactory messages;
	private DigestServerAuthenticationHelper digest;
	private int port;
	private long cseq;

	public SipServer(String pin) {
		this.pin = pin;
	}

	/**
	 * @return host:port to give the app as its SIP host
	 */
	public String start() throws Exception {
		try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName(HOST))) {
			port = socket.getLocalPort();
		}
		SipFactory factory = SipFactory.getInstance();
		factory.setPathName("gov.nist");
		Properties properties = new Properties();
		properties.setProperty("javax.sip.STACK_NAME", "registrar-" + port);
		stack = factory.createSipStack(properties);
		addresses = factory.createAddressFactory();
		headers = factory.createHeaderFactory();
		messages = factory.createMessageFactory();
		provider = stack.createSipProvider(stack.createListeningPoint(HOST, port, ListeningPoint.UDP));
		provider.addSipListener(this);
		stack.start();
		digest = new DigestServerAuthenticationHelper();
		return HOST + ":" + port;
	}

	public void stop() {
		stack.stop();
	}

	/** The users registered now. */
	public Set<String> users() {
		synchronized (bindings) {
			return new HashSet<>(bindings.keySet());
		}
	}

	/**
	 * Calls a registered user; an INVITE with the Call-ID of an earlier call repeats that call.
	 *
	 * @return the final response's status code, once it arrives
	 */
	public CompletableFuture<Integer> call(String user, String callId, String subject) throws Exception {
		SipURI contact = bindings.get(user);
		Address from = addresses.createAddress(addresses.createSipURI("alarm", HOST + ":" + port));
		Request invite = messages.createRequest(contact, Request.INVITE, headers.createCallIdHeader(callId),
				headers.createCSeqHeader(++cseq, Request.INVITE), headers.createFromHeader(from, Long.toHexString(System.nanoTime())),
				headers.createToHeader(addresses.createAddress(contact), null),
				Collections.singletonList(headers.createViaHeader(HOST, port, ListeningPoint.UDP, null)),
				headers.createMaxForwardsHeader(70));
		SipURI self = addresses.createSipURI("alarm", HOST);
		self.setPort(port);
		invite.addHeader(headers.createContactHeader(addresses.createAddress(self)));
		invite.addHeader(headers.createSubjectHeader(subject));
		CompletableFuture<Integer> result = new CompletableFuture<>();
		calls.put(callId + cseq, result);
		provider.getNewClientTransaction(invite).sendRequest();
		return result;
	}

	@Override
	public void processRequest(RequestEvent event) {
		Request request = event.getRequest();
		try {
			if (Request.ACK.equals(request.getMethod()))
				return;
			Response response;
			if (!Request.REGISTER.equals(request.getMethod())) {
				response = messages.createResponse(Response.OK, request);
			} else if (!digest.doAuthenticatePlainTextPassword(request, pin)) {
				// JAIN-SIP's digest helper challenges with Proxy-Authenticate
				response = messages.createResponse(Response.PROXY_AUTHENTICATION_REQUIRED, request);
				digest.generateChallenge(headers, response, HOST);
			} else {
				String user = ((SipURI) ((FromHeader) request.getHeader(FromHeader.NAME)).getAddress().getURI()).getUser();
				ExpiresHeader expires = (ExpiresHeader) request.getHeader(ExpiresHeader.NAME);
				// A binding is removed only by a REGISTER with Expires 0. Unlike a standard SIP
				// registrar, this stub never lets a binding lapse when its registration time runs
				// out, and it ignores an expires parameter on the Contact.
				if (expires != null && expires.getExpires() == 0)
					bindings.remove(user);
				else
					bindings.put(user, (SipURI) ((ContactHeader) request.getHeader(ContactHeader.NAME)).getAddress().getURI());
				response = messages.createResponse(Response.OK, request);
			}
			provider.sendResponse(response);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void processResponse(ResponseEvent event) {
		Response response = event.getResponse();
		int status = response.getStatusCode();
		if (status < 200)
			return;
		CSeqHeader sequence = (CSeqHeader) response.getHeader(CSeqHeader.NAME);
		try {
			if (status == Response.OK)
				event.getDialog().sendAck(event.getDialog().createAck(sequence.getSeqNumber()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		CompletableFuture<Integer> call = calls.remove(((CallIdHeader) response.getHeader(CallIdHeader.NAME)).getCallId() + sequence.getSeqNumber());
		if (call != null)
			call.complete(status);
	}

	@Override
	public void processTimeout(TimeoutEvent event) {
	}

	@Override
	public void processIOException(IOExceptionEvent event) {
	}

	@Override
	public void processTransactionTerminated(TransactionTerminatedEvent event) {
	}

	@Override
	public void processDialogTerminated(DialogTerminatedEvent event) {
	}
}
