/*
 * Places one outgoing SIP call over UDP with the NIST JAIN-SIP stack and reports its progress to a
 * UserAgentListener. init builds the stack, factories, listening point and provider, optionally
 * maps a public address through STUN, and registers this object for stack callbacks, so it must
 * run before call. call sends an INVITE carrying an SDP offer; processResponse then answers
 * challenges, sends ACK or BYE and starts or stops media, while hangup picks CANCEL or BYE.
 * clientTid, dialog, lastResponse and isCanceling are shared between the caller's thread and the
 * stack's callback threads. Media start and stop run on one single-thread executor, so they
 * execute in submission order, and shutdown releases everything last.
 */
package mc.android.voip.ua;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import mc.android.voip.AudioFormat;
import mc.android.voip.VoipConfig;
import mc.android.voip.VoipUtil;
import mc.android.voip.webrtc.MediaEngine;
import gov.nist.javax.sip.SipStackExt;
import gov.nist.javax.sip.clientauthutils.AuthenticationHelper;
import javax.sdp.Connection;
import javax.sdp.Media;
import javax.sdp.MediaDescription;
import javax.sdp.SdpFactory;
import javax.sdp.SessionDescription;
import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogState;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.ObjectInUseException;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.Transaction;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.MaxForwardsHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * 
 * 实现SIP状态机(信令流程控制)，协调SIP消息交互，
 * 
 * 1 通过handleChallenge实现NIST-SIP协议栈和服务器间的校验 
 * 2 通过SDP交换以及MediaEngine实现音频通道的建立
 * 
 * 
 */
public class UserAgent implements SipListener {
    private static final String TAG = "UserAgent";


    // 通讯服务器端参数
    private String peerHostPort; // 服务器地址:端口

    /**
     * Created in init and nulled in shutdown; it is cast to SipStackExt to get the authentication
     * helper for 401 and 407 challenges.
     */
    private SipStack sipStack; // NIS-SIP协议栈

    private AddressFactory addressFactory; // 地址工厂
    private MessageFactory messageFactory; // 消息工厂
    private HeaderFactory headerFactory; // 头域工厂
    /**
     * Bound to the single listening point; it supplies new Call-IDs and every client transaction
     * sent here, and delivers callbacks to this object.
     */
    private SipProvider provider; // SIP提供者
    private String myAddress; // 本地IP
    /**
     * Fixed listening port, also copied as the advertised port when no public mapping is found.
     */
    private int sipPort = 5060; // 本地SIP端口(通讯端口)
    private ListeningPoint listeningPoint; // (监听点)
    /**
     * These three values are filled by STUNClient.mapAddr, which receives this object, or else
     * copied from local values in init; Via, Contact and SDP all advertise them so the peer
     * reaches the public side of a NAT.
     */
    private String mappedAddress; // 映射的公网IP
    private int mappedSipPort; // 映射的通讯端口
    private int mappedRtpPort; // 映射的媒体端口
    /**
     * Replaced in init by a random port; it is the local port the media engine receives on.
     */
    private int rtpPort = 8000; // 本地媒体端口

    private String toUser; // 被呼叫方
    private String username;
    private String password;
    private String domain;

    private String stunServerAddr; // STUN服务器IP:端口
    private AudioFormat audioFormat;
    /**
     * Read and written only inside tasks on mediaEngineExecutor.
     */
    MediaEngine mediaEngine; // (媒体引擎)
    ExecutorService mediaEngineExecutor; // (媒体引擎执行器)
    private UserAgentListener listener; // (SIP状态监听器)

    /**
     * The current INVITE transaction; it is replaced after an auth challenge, and sendCancel
     * builds its CANCEL from it.
     */
    protected ClientTransaction clientTid; // (客户端SIP信令)
    /**
     * CSeq counter, set to 1 for each new call and incremented after each challenge retry.
     */
    long invco = 1;
    /**
     * Most recent response of any method, stray ones included; hangup checks it for a provisional
     * status below 200.
     */
    Response lastResponse; // (最终响应)
    private Dialog dialog; // (会话)
    /**
     * Set by hangup; a later 200 OK to the INVITE is then answered with BYE instead of ACK and
     * media, and ringing is not reported.
     */
    private boolean isCanceling = false; // (在取消)

    /**
     * 初始化所有参数
     * 
     * @param config 所有参数
     */
    public void init(VoipConfig config, UserAgentListener listener) {
        // Exceptions are only logged, not rethrown or passed to the listener, and fields set
        // before the failing step stay set.
        try {
            // 设置SIP状态监听器
            this.listener = listener;

            stunServerAddr = config.getStunServerAddr(); // (STUN服务器地址)
            this.username = config.getUsername(); // (主叫方)
            this.password = config.getPassword(); // (密码)
            this.domain = config.getDomain();
            this.toUser = config.getExtension();
            audioFormat = config.getAudioFormat(); // (语音编码)

            // Cleared first so a failed createSipStack leaves null rather than the reference from
            // an earlier init.
            sipStack = null;

            // JAVA(SIP)协议栈创建工厂(SIP工厂)，并设置工厂名。这是创建SIP 协议栈前常规做法
            SipFactory sipFactory = SipFactory.getInstance();
            // The path name makes SipFactory load the gov.nist implementation classes.
            sipFactory.setPathName("gov.nist");

            // JAVA(SIP)协议栈属性
            Properties properties = new Properties();

            // 全局服务器地址(相当于小区的物管处,无论去哪个业务部都要到物管处申请,目的地不在本地的任务都在这儿转发)
            peerHostPort = config.getDomain();
            // Every outgoing request is routed to the domain as outbound proxy over UDP, whatever
            // its request URI; a domain of host:5060 gives host:5060/UDP.
            properties.setProperty("javax.sip.OUTBOUND_PROXY", peerHostPort + "/UDP"); // 设置(SIP协议栈)全局服务器地址属性
            properties.setProperty("javax.sip.STACK_NAME", "mc.android.voip"); // 设置(SIP协议栈)名字
            // The listener callbacks of this class run on the stack's threads, not on the thread
            // that called init or call.
            properties.setProperty("gov.nist.javax.sip.THREAD_POOL_SIZE", "2"); // 设置(SIP协议栈)线程池尺寸

            // 创建(SIP)协议栈
            sipStack = sipFactory.createSipStack(properties);

            // These factories are reused by call, hangup, processBye and processResponse, and
            // nulled in shutdown.
            headerFactory = sipFactory.createHeaderFactory();
            addressFactory = sipFactory.createAddressFactory();
            messageFactory = sipFactory.createMessageFactory();

            // Local address used to bind the listening point and as fallback advertised address.
            myAddress = VoipUtil.getLocalIPAddress();

            // 随机选取16384以上的本地媒体端口
            rtpPort = (int) (16384 + Math.abs(new Random().nextLong() % 16383));

            // rtpPort just above: nextLong % 16383 lies in -16382..16382, its absolute value in
            // 0..16382, so the port falls in 16384..32766. STUN mapping is attempted only for a
            // non-blank server address.
            if (stunServerAddr != null && stunServerAddr.trim().length() > 0) {
                // 获取映射的公网地址和端口。

                int rv;
                // A nonzero result is only logged; setup continues with whatever mapped values
                // were left.
                if ((rv = STUNClient.mapAddr(this)) != 0) {
                    Log.d("UserAgent", "Could not map the address and ports, rv = " + rv);
                }
            }

            // With no mapped address the local address and ports are advertised; mapped ports are
            // copied only here, so a mapped address without mapped ports leaves both ports at 0.
            if (mappedAddress == null || mappedAddress.trim().length() < 1) {
                mappedAddress = myAddress;
                mappedSipPort = sipPort;
                mappedRtpPort = rtpPort;
            }

            // Binds the local address and port 5060, not the mapped ones; if the port is taken the
            // exception ends init in the catch below.
            listeningPoint = sipStack.createListeningPoint(myAddress, sipPort, "UDP");

            // SIP 提供者是SipStack中管理事务的类，一个监听点有一个
            provider = sipStack.createSipProvider(listeningPoint);

            // Without this registration no requests, responses or timeouts would reach this
            // object.
            provider.addSipListener(this);

            // 独立媒体代理执行体
            mediaEngineExecutor = Executors.newSingleThreadExecutor();
        } catch (Exception ex) {
            Log.e("UserAgent", " init: " + ex.getMessage());
        }
    }

    /**
     * Clears per-call state only; lastResponse and invco are left as they are.
     */
    private void reset() {
        dialog = null;
        clientTid = null;
        isCanceling = false;
    }

    /**
     * Steps run in order: release the port, detach, delete the provider, stop the stack, queue the
     * media stop, then drain the executor.
     */
    public void shutdown() {
        try {
            // 将本地SIP端点(UDP)释放
            sipStack.deleteListeningPoint(listeningPoint);

            // UserAgent移除监听SIP消息
            provider.removeSipListener(this);

            // Only ObjectInUseException is retried, every 2 s with no limit; any other exception
            // jumps to the outer catch and skips all later steps.
            while (true) {
                // SIP 提供者仍在使用时会抛出ObjectInUseException，稍后重试
                try {
                    sipStack.deleteSipProvider(provider);
                    break;
                } catch (ObjectInUseException e) {
                }

                try {
                    // An interrupt during the sleep is swallowed, so the loop keeps retrying.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                }
            }

            // 将SIP协议栈停止
            sipStack.stop();
            // Resetting the factory singleton lets a later init create a new stack instead of
            // reusing state from this one.
            SipFactory sipFactory = SipFactory.getInstance();
            sipFactory.resetFactory();

            // Queued before executor shutdown, which still runs already submitted tasks, so the
            // media engine is stopped before the pool ends.
            stopRtpChannel();

            // With listener null, callbacks arriving after this point notify no one.
            sipStack = null;
            listener = null;
            messageFactory = null;
            addressFactory = null;
            headerFactory = null;
            dialog = null;

            // 如果调用此方法, 就不再接受新的任务了。之后会抛出RejectedExecutionException
            mediaEngineExecutor.shutdown();
            try {
                if (!mediaEngineExecutor.awaitTermination(10, TimeUnit.SECONDS)) { // 阻塞等待已提交的任务完成执行（限时10s）
                    mediaEngineExecutor.shutdownNow(); // 调用shutdownNow之后，正在运行的Task会收到中断标记，但尚未运行的任务将永远不会运行

                    if (!mediaEngineExecutor.awaitTermination(10, TimeUnit.SECONDS)) {  // 等待的过程也可能被中断，接着就会抛出InterruptedException
                        System.err.println("Pool did not terminate");    // 无法终止的信息靠写日志打印处理
                    }
                }
            } catch (InterruptedException ie) {
                mediaEngineExecutor.shutdownNow();
                // Preserve interrupt status
                Thread.currentThread().interrupt();
            }
        } catch (Exception ex) {
            Log.e("UserAgent", " shutdown: " + ex.toString());
        }
    }

    /**
     * 呼叫
     */
    public void call() {
        // Requires a successful init; each call starts a fresh Call-ID and CSeq 1.
        try {
            /*
             * From Orig
             */
            SipURI fromAddress = addressFactory.createSipURI(this.username, this.domain);
            Address fromNameAddress = addressFactory.createAddress(fromAddress);
            fromNameAddress.setDisplayName(username);
            // The From tag is a fixed literal, so every INVITE from this agent carries the same
            // tag.
            FromHeader fromHeader = headerFactory.createFromHeader(fromNameAddress, "12345");

            /*
             * To
             */
            SipURI toAddress = addressFactory.createSipURI(toUser, this.domain);
            Address toNameAddress = addressFactory.createAddress(toAddress);
            toNameAddress.setDisplayName(toUser);
            // No To tag here; the callee adds one in its responses, which forms the dialog.
            ToHeader toHeader = headerFactory.createToHeader(toNameAddress, null);

            /*
             * RequestURI
             */
            SipURI requestURI = addressFactory.createSipURI(toUser, peerHostPort);

            /*
             * Via Orig
             */
            List<ViaHeader> viaHeaders = new ArrayList<ViaHeader>();
            // Via carries the mapped address and port so responses come back through the NAT
            // mapping.
            ViaHeader viaHeader = headerFactory.createViaHeader(mappedAddress, mappedSipPort,
                    listeningPoint.getTransport(), null);

            viaHeaders.add(viaHeader);

            /*
             * Callid
             */
            CallIdHeader callIdHeader = provider.getNewCallId();

            /*
             * CSeq
             */
            invco = 1;
            // The CSeq method must match the request method, INVITE.
            CSeqHeader cSeqHeader = headerFactory.createCSeqHeader(invco, "INVITE");

            /*
             * MaxForwards
             */
            MaxForwardsHeader maxForwards = headerFactory.createMaxForwardsHeader(70);

            /*
             * Request
             */
            Request request = messageFactory.createRequest(requestURI, "INVITE", callIdHeader, cSeqHeader, fromHeader,
                    toHeader, viaHeaders, maxForwards);

            /*
             * Contact
             */
            SipURI conUrl = addressFactory.createSipURI(username, mappedAddress);
            // Contact gives the mapped address and port where the peer sends in-dialog requests
            // such as BYE.
            conUrl.setPort(mappedSipPort);
            Address conAddress = addressFactory.createAddress(conUrl);
            conAddress.setDisplayName(username);
            ContactHeader contactHeader = headerFactory.createContactHeader(conAddress);
            request.addHeader(contactHeader);

            /*
             * Content
             */
            ContentTypeHeader contentTypeHeader = headerFactory.createContentTypeHeader("application", "sdp");

            /*
             * Content
             */
            request.setContent(getSdpData(), contentTypeHeader);

            /*
             * Send
             */
            clientTid = provider.getNewClientTransaction(request);

            // Goes out through the outbound proxy; responses come back in processResponse, and the
            // transaction's dialog is kept right after for hangup.
            clientTid.sendRequest();

            // implement UAC behavior
            dialog = clientTid.getDialog();
        } catch (Exception ex) {
            // Any failure building or sending the INVITE is reported to the listener as an error.
            Log.e("UserAgent", " call: " + ex.toString());
            if (listener != null) {
                listener.error("Call failed");
            }
        }
    }

    /**
     * 挂断
     */
    public void hangup() {
        try {
            // Set first so that a 200 OK to the INVITE arriving after this point is answered with
            // BYE.
            isCanceling = true;

            if (dialog != null) {
                // A null or EARLY dialog state means no final response yet, so the INVITE is
                // cancelled; any other state is ended with an in-dialog BYE.
                if (dialog.getState() == DialogState.EARLY || dialog.getState() == null) {
                    // ringing. Cancel the call.
                    sendCancel();
                } else {
                    // established. Send bye.
                    Request byeRequest = dialog.createRequest(Request.BYE);
                    ClientTransaction ct = provider.getNewClientTransaction(byeRequest);
                    dialog.sendRequest(ct);
                }
            } else {
                // Without a dialog, a CANCEL is sent only if a provisional response below 200 has
                // been seen.
                if (clientTid != null && lastResponse != null && lastResponse.getStatusCode() < 200) {
                    // ringing, should cancel the call.
                    sendCancel();
                }
            }

            // Media stop is queued whichever request was sent, even when none was.
            stopRtpChannel();
        } catch (Exception ex) {
            // On failure the flag is cleared so a later 200 OK is handled as a normal answer.
            isCanceling = false;
            Log.e("UserAgent", " hangup: " + ex.toString());
        }
    }

    private void sendCancel() {
        try {
            Log.d("UserAgent", "Sending cancel");
            // Built from the current clientTid, so after an auth retry the CANCEL targets the
            // retried INVITE.
            Request cancelRequest = clientTid.createCancel();
            ClientTransaction cancelTid = provider.getNewClientTransaction(cancelRequest);
            cancelTid.sendRequest();
        } catch (Exception ex) {
            Log.e("UserAgent", " sendCancel: " + ex.toString());
        }
    }

    /**
     * 获取Media Description
     * 
     * @return SDP内容
     */
    private byte[] getSdpData() {
        // Builds a one-stream audio offer; payload type 0, codec name PCMU, 8000 Hz and 1 channel
        // would give m=audio with port and 0, then a=rtpmap:0 PCMU/8000/1.
        StringBuilder buf = new StringBuilder();
        buf.append("v=0\r\n");
        buf.append(String.format("o=mm 64644765 2353687637 IN IP4 %s\r\n", mappedAddress));
        buf.append("s=-\r\n");
        // The connection line uses the mapped address so the peer sends RTP to the public side.
        buf.append(String.format("c=IN IP4 %s\r\n", mappedAddress));
        buf.append("t=0 0\r\n");
        // Only one payload type is offered, on the mapped RTP port.
        buf.append(String.format("m=audio %d RTP/AVP %d\r\n", mappedRtpPort, audioFormat.getPayloadType()));
        buf.append(String.format("a=rtpmap:%d %s/%d/%d\r\n", audioFormat.getPayloadType(), audioFormat.getCodecName(),
                audioFormat.getSampleRate(), audioFormat.getNumberOfChannels()));
        // 编码类型1启用带内FEC
        if (audioFormat.getCodecType() == AudioFormat.OPUS) {
            // The fmtp line is added only for the OPUS codec type.
            buf.append(String.format("a=fmtp:%d useinbandfec=true", audioFormat.getPayloadType()));
        }

        // getBytes uses the platform default charset.
        return buf.toString().getBytes();
    }

    /**
     * This method is called by the SIP stack when a new request arrives.
     */
    public void processRequest(RequestEvent requestReceivedEvent) {
        // Only BYE is handled; any other incoming method is logged and gets no response from this
        // code.
        Request request = requestReceivedEvent.getRequest();
        ServerTransaction serverTransactionId = requestReceivedEvent.getServerTransaction();

        Log.d("UserAgent", "\n\nRequest " + request.getMethod() + " received at " + sipStack.getStackName()
                + " with server transaction id " + serverTransactionId);

        // We are the UAS
        if (request.getMethod().equals(Request.BYE)) {
            processBye(request, serverTransactionId);
        }
    }

    /**
     * Process the BYE request. Send OK and end the call.
     */
    public void processBye(Request request, ServerTransaction serverTransactionId) {
        try {
            Log.d("UserAgent", "got a bye .");
            // A null server transaction means the stack matched the BYE to no dialog, so it is
            // dropped unanswered.
            if (serverTransactionId == null) {
                Log.d("UserAgent", "Stray bye request -- dropping ");
                return;
            }
            Dialog dialog = serverTransactionId.getDialog();
            Log.d("UserAgent", "Dialog State = " + dialog.getState());
            // The BYE is answered with 200 OK before media is stopped, state reset and the
            // listener told of the remote hangup.
            Response response = messageFactory.createResponse(Response.OK, request);
            serverTransactionId.sendResponse(response);
            Log.d("UserAgent", "Sending OK.");
            Log.d("UserAgent", "Dialog State = " + dialog.getState());

            stopRtpChannel();
            reset();

            if (listener != null) {
                listener.remoteHangup();
            }
        } catch (Exception ex) {
            Log.e("UserAgent", " processBye: " + ex.toString());
        }
    }

    public void processResponse(ResponseEvent responseReceivedEvent) {
        // Stored before the stray check, so hangup also sees responses that belong to no
        // transaction.
        Response response = responseReceivedEvent.getResponse();
        lastResponse = response;
        ClientTransaction tid = responseReceivedEvent.getClientTransaction();
        CSeqHeader cseq = (CSeqHeader) response.getHeader(CSeqHeader.NAME);

        Log.d(TAG, new StringBuilder().append("Response received : Status Code = ").append(response.getStatusCode())
                .append(" ").append(cseq).toString());

        // A response without a client transaction matches nothing sent here.
        if (tid == null) {
            Log.d(TAG, "Stray response -- dropping ");
            return;
        }
        Log.d(TAG, "transaction state is " + tid.getState());
        Log.d(TAG, "Dialog = " + tid.getDialog());
        Log.d(TAG, "Dialog State is " + tid.getDialog().getState());

        try {
            // Handling is chosen by status code and the method in CSeq, so a 200 for INVITE,
            // CANCEL and BYE each take a different branch.
            if (response.getStatusCode() == Response.OK) {
                if (cseq.getMethod().equals(Request.INVITE)) {
                    if (isCanceling) {
                        // cancelled the call. send bye immediately.
                        // NOTE : a real world application should keep
                        // sending cancel until a final
                        // response (e.g. 200OK) is received for the original
                        // INVITE request.
                        Request byeRequest = dialog.createRequest(Request.BYE);
                        ClientTransaction ct = provider.getNewClientTransaction(byeRequest);
                        dialog.sendRequest(ct);
                    } else {
                        // The dialog is taken from clientTid, which may be the retried INVITE, and
                        // the ACK reuses the INVITE's CSeq number.
                        dialog = clientTid.getDialog();
                        Request ackRequest = dialog.createAck(cseq.getSeqNumber());
                        Log.d(TAG, "Sending ACK");
                        dialog.sendAck(ackRequest);

                        // Create and start media channel
                        byte[] contentBytes = response.getRawContent();
                        String contentString = new String(contentBytes);
                        SdpFactory sdpFactory = SdpFactory.getInstance();
                        final SessionDescription sd = sdpFactory.createSessionDescription(contentString);

                        startRtpChannel(sd);

                        // Clears the flag so a later hangup decides on the confirmed dialog state.
                        isCanceling = false;

                        if (listener != null) {
                            listener.calleePickup();
                        }
                    }

                } else if (cseq.getMethod().equals(Request.CANCEL) && dialog.getState() == DialogState.CONFIRMED) {
                    // A 200 to CANCEL only ends the INVITE if it was still pending (next branch);
                    // once confirmed, the call must be ended with BYE.
                    if (dialog.getState() == DialogState.CONFIRMED) {
                        // oops cancel went in too late. Need to hang up the
                        // dialog.
                        Log.d(TAG, "Sending BYE -- cancel went in too late !!");
                        Request byeRequest = dialog.createRequest(Request.BYE);
                        ClientTransaction ct = provider.getNewClientTransaction(byeRequest);
                        dialog.sendRequest(ct);

                    }
                } else if (cseq.getMethod().equals(Request.BYE) || cseq.getMethod().equals(Request.CANCEL)) {
                    // A 200 to BYE, or to CANCEL before confirmation, ends the call: state reset,
                    // media stop queued, listener told.
                    reset();
                    stopRtpChannel();

                    if (listener != null) {
                        listener.hangup();
                    }
                }
            } else if (response.getStatusCode() == Response.RINGING && cseq.getMethod().equals(Request.INVITE)) {
                // Ringing is reported only for 180 to INVITE and only while no hangup is pending.
                if (listener != null && !isCanceling) {
                    listener.ringing();
                }
            } else if (response.getStatusCode() == Response.PROXY_AUTHENTICATION_REQUIRED || response.getStatusCode() == Response.UNAUTHORIZED) {
                // Credentials come from the configured username and password.
                AccountManagerImpl accountManager = new AccountManagerImpl(username, password);
                AuthenticationHelper authenticationHelper = ((SipStackExt) sipStack).getAuthenticationHelper(
                        accountManager, headerFactory);

                // handleChallenge builds a new transaction carrying credentials; clientTid and dialog
                // are replaced so later CANCEL and BYE target them.
                clientTid = authenticationHelper.handleChallenge(response, tid, provider, 5);
                dialog = clientTid.getDialog();
                clientTid.sendRequest();
                // Each further challenge repeats this branch with the new transaction.
                invco++;
            } else if (response.getStatusCode() == Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST && cseq.getMethod().equals(Request.CANCEL)) {
                // 481 to CANCEL means the INVITE transaction no longer exists, so the call is
                // ended in the dialog with BYE.
                Request byeRequest = dialog.createRequest(Request.BYE);
                ClientTransaction ct = provider.getNewClientTransaction(byeRequest);
                dialog.sendRequest(ct);
            }
        } catch (Exception ex) {
            Log.e("UserAgent", " processResponse: " + ex.toString());
        }
    }

    public void processTimeout(TimeoutEvent timeoutEvent) {
        Log.d(TAG, "Request timeout");

        // Only an INVITE timeout ends the call; timeouts of BYE or CANCEL are only logged.
        Transaction transaction = timeoutEvent.getClientTransaction();
        Request request = transaction.getRequest();
        if (request.getMethod().equals(Request.INVITE)) {
            // Clears call state and reports timeout; media stop is not queued here.
            reset();

            if (listener != null) {
                listener.error("timeout");
            }
        }
    }

    public void processTransactionTerminated(TransactionTerminatedEvent transactionTerminatedEvent) {
        Log.d(TAG, "Transaction terminated");
    }

    public void processDialogTerminated(DialogTerminatedEvent dialogTerminatedEvent) {
        Log.d(TAG, "Dialog terminated");
    }

    public void processIOException(IOExceptionEvent exceptionEvent) {
        Log.e(TAG, "IOException happened for " + exceptionEvent.getHost() + " port = " + exceptionEvent.getPort());

        // Any transport error clears the current call state and is reported as network I/O error.
        reset();

        if (listener != null) {
            listener.error("network I/O error");
        }
    }

    private void startRtpChannel(final SessionDescription sd) {
        // Runs on the single-thread executor, so a stop queued later waits for this start.
        mediaEngineExecutor.execute(new Runnable() {
            public void run() {
                try {
                    // Uses the session-level connection address and the first media description of
                    // the answer.
                    Connection conn = sd.getConnection();

                    @SuppressWarnings("unchecked")
                    MediaDescription mdesc = (MediaDescription) sd.getMediaDescriptions(false).get(0);
                    Media media = mdesc.getMedia();

                    Log.d(TAG, String.format("rtp addr=%s, port=%d", conn.getAddress(), media.getMediaPort()));

                    mediaEngine = new MediaEngine();

                    mediaEngine.setAgc(true);
                    mediaEngine.setNs(true);
                    mediaEngine.setEc(true);
                    mediaEngine.setAudioCodec(14);
                    // Sends to the address and port from the answer and receives on the local
                    // rtpPort, not the mapped one.
                    mediaEngine.setRemoteIp(conn.getAddress());
                    mediaEngine.setAudioTxPort(media.getMediaPort());
                    mediaEngine.setAudioRxPort(rtpPort);

                    mediaEngine.start();
                } catch (Exception ex) {
                    Log.e("UserAgent", " startRtpChannel: " + ex.toString());
                }
            }
        });
    }

    public synchronized void stopRtpChannel() {
        // synchronized only guards task submission; after shutdown of the executor, execute throws
        // RejectedExecutionException.
        mediaEngineExecutor.execute(new Runnable() {
            public void run() {
                try {
                    // The null check makes repeated stops harmless once the engine has been
                    // disposed.
                    if (mediaEngine != null) {
                        mediaEngine.stop();
                        mediaEngine.dispose();
                        mediaEngine = null;
                    }
                } catch (Exception ex) {
                    Log.e("UserAgent", "Error while stoping the RTP channel: " + ex.toString());
                }
            }
        });
    }

}
