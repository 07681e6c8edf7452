// Replacement for the product's SIP conference server: a JAIN-SIP user agent server on UDP that challenges INVITEs
// with a digest, rings, answers with SDP, takes ACK, BYE and CANCEL, and keeps who is in each meeting's conference.
package stubs.sip;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.sdp.MediaDescription;
import javax.sdp.SdpFactory;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.CallIdHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ProxyAuthorizationHeader;
import javax.sip.header.ToHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

import gov.nist.javax.sip.SipStackImpl;
import gov.nist.javax.sip.address.AddressFactoryImpl;
import gov.nist.javax.sip.clientauthutils.DigestServerAuthenticationHelper;
import gov.nist.javax.sip.header.HeaderFactoryImpl;
import gov.nist.javax.sip.message.MessageFactoryImpl;

/**
 * Serves the app's audio calls: an INVITE to sip:&lt;meeting id&gt;@host:port from sip:&lt;attendee id&gt;@… gets a 407
 * digest challenge; the INVITE with the attendee's credentials rings (180) for ringMillis and is then answered 200
 * OK with an SDP answer (this host, a UDP port it holds, the payload type of the offer). The ACK puts the attendee in
 * the conference, a BYE takes them out; a CANCEL while ringing ends the INVITE with 487.
 */
public class SipServer implements SipListener {

    private final String host;
    private final int port;
    private final long ringMillis;
    private final Conferences conferences;

    private final SipStack stack;
    private final SipProvider provider;
    private final MessageFactory messages;
    private final HeaderFactory headers;
    private final AddressFactory addresses;
    private final DigestServerAuthenticationHelper digest;
    /** The audio port the answers give: the conference bridge's end of the media. */
    private final DatagramSocket media;
    private final ScheduledExecutorService ringer = Executors.newSingleThreadScheduledExecutor();

    /** Calls by Call-ID, from the authenticated INVITE until BYE or CANCEL. */
    private final Map<String, Call> calls = new HashMap<>();
    /** Who is in each conference. */
    private final Map<String, Set<String>> members = new HashMap<>();

    private static class Call {
        String id;
        String conference;
        String user;
        Request invite;
        ServerTransaction transaction;
        String tag;
        boolean answered;
        boolean joined;
    }

    public SipServer(String host, int port, long ringMillis, Conferences conferences) throws Exception {
        this.host = host;
        this.port = port;
        this.ringMillis = ringMillis;
        this.conferences = conferences;
        // Made directly, not through SipFactory: that singleton keeps stacks by name, and the app resets it.
        Properties properties = new Properties();
        properties.setProperty("javax.sip.STACK_NAME", "stubs.sip." + host + ":" + port);
        stack = new SipStackImpl(properties);
        messages = new MessageFactoryImpl();
        headers = new HeaderFactoryImpl();
        addresses = new AddressFactoryImpl();
        digest = new DigestServerAuthenticationHelper();
        media = new DatagramSocket(0, InetAddress.getByName(host));
        provider = stack.createSipProvider(stack.createListeningPoint(host, port, "UDP"));
        provider.addSipListener(this);
    }

    /** The attendee ids whose calls to the conference are up. */
    public synchronized Set<String> attendees(String conference) {
        return new TreeSet<>(members.getOrDefault(conference, Set.of()));
    }

    /** The attendee ids whose calls to the conference ring: authenticated, not yet answered. */
    public synchronized Set<String> ringing(String conference) {
        Set<String> users = new TreeSet<>();
        for (Call call : calls.values()) {
            if (call.conference.equals(conference) && !call.answered) {
                users.add(call.user);
            }
        }
        return users;
    }

    /** The audio port the SDP answers give. */
    public int audioPort() {
        return media.getLocalPort();
    }

    public void stop() {
        ringer.shutdownNow();
        stack.stop();
        media.close();
    }

    @Override
    public synchronized void processRequest(RequestEvent event) {
        Request request = event.getRequest();
        try {
            ServerTransaction transaction = event.getServerTransaction();
            if (transaction == null && !Request.ACK.equals(request.getMethod())) {
                transaction = provider.getNewServerTransaction(request);
            }
            String callId = ((CallIdHeader) request.getHeader(CallIdHeader.NAME)).getCallId();
            // A method other than these four gets a server transaction but no response in this
            // stub, whereas a SIP user agent server answers a method it does not support with 405
            // Method Not Allowed.
            switch (request.getMethod()) {
                case Request.INVITE -> invite(request, transaction, callId);
                case Request.ACK -> ack(callId);
                case Request.BYE -> bye(request, transaction, callId);
                case Request.CANCEL -> cancel(request, transaction, callId);
            }
        } catch (Exception e) {
            throw new IllegalStateException("SIP " + request.getMethod(), e);
        }
    }

    private void invite(Request request, ServerTransaction transaction, String callId) throws Exception {
        if (request.getHeader(ProxyAuthorizationHeader.NAME) == null) {
            Response challenge = messages.createResponse(Response.PROXY_AUTHENTICATION_REQUIRED, request);
            digest.generateChallenge(headers, challenge, host);
            transaction.sendResponse(challenge);
            return;
        }
        Call call = new Call();
        call.id = callId;
        call.conference = ((SipURI) request.getRequestURI()).getUser();
        call.user = ((SipURI) ((FromHeader) request.getHeader(FromHeader.NAME)).getAddress().getURI()).getUser();
        String password = conferences.password(call.conference, call.user);
        if (password == null || !digest.doAuthenticatePlainTextPassword(request, password)) {
            transaction.sendResponse(messages.createResponse(Response.FORBIDDEN, request));
            return;
        }
        call.invite = request;
        call.transaction = transaction;
        call.tag = UUID.randomUUID().toString().substring(0, 8);
        calls.put(callId, call);
        transaction.sendResponse(response(call, Response.RINGING));
        ringer.schedule(() -> answer(call), ringMillis, TimeUnit.MILLISECONDS);
    }

    private synchronized void answer(Call call) {
        try {
            if (calls.get(call.id) != call) {
                return; // cancelled while ringing
            }
            MediaDescription offer = (MediaDescription) SdpFactory.getInstance()
                    .createSessionDescription(new String(call.invite.getRawContent())).getMediaDescriptions(false).get(0);
            String payloadType = (String) offer.getMedia().getMediaFormats(false).get(0);
            String sdp = "v=0\r\n"
                    + "o=- 1 1 IN IP4 " + host + "\r\n"
                    + "s=-\r\n"
                    + "c=IN IP4 " + host + "\r\n"
                    + "t=0 0\r\n"
                    + "m=audio " + media.getLocalPort() + " RTP/AVP " + payloadType + "\r\n";
            Response ok = response(call, Response.OK);
            SipURI contact = addresses.createSipURI(call.conference, host);
            contact.setPort(port);
            ok.addHeader(headers.createContactHeader(addresses.createAddress(contact)));
            ok.setContent(sdp, headers.createContentTypeHeader("application", "sdp"));
            call.answered = true;
            call.transaction.sendResponse(ok);
        } catch (Exception e) {
            throw new IllegalStateException("SIP answer", e);
        }
    }

    private void ack(String callId) {
        Call call = calls.get(callId);
        if (call != null && call.answered && !call.joined) {
            call.joined = true;
            members.computeIfAbsent(call.conference, c -> new TreeSet<>()).add(call.user);
            conferences.joined(call.conference, call.user);
        }
    }

    private void bye(Request request, ServerTransaction transaction, String callId) throws Exception {
        transaction.sendResponse(messages.createResponse(Response.OK, request));
        Call call = calls.remove(callId);
        if (call != null && call.joined) {
            members.get(call.conference).remove(call.user);
            conferences.left(call.conference, call.user);
        }
    }

    private void cancel(Request request, ServerTransaction transaction, String callId) throws Exception {
        Call call = calls.get(callId);
        if (call == null || call.answered) {
            transaction.sendResponse(messages.createResponse(Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST, request));
            return;
        }
        calls.remove(callId);
        transaction.sendResponse(messages.createResponse(Response.OK, request));
        call.transaction.sendResponse(response(call, Response.REQUEST_TERMINATED));
    }

    /** A response to the call's INVITE, with the call's To tag. */
    private Response response(Call call, int status) throws Exception {
        Response response = messages.createResponse(status, call.invite);
        ((ToHeader) response.getHeader(ToHeader.NAME)).setTag(call.tag);
        return response;
    }

    @Override
    public void processResponse(ResponseEvent event) {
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
