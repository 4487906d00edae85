// Stand-in for WebRTC's PeerConnection: a plain local replacement, not the real library.
// No ICE, STUN or network interface other than loopback is used: ICE servers and configuration
// are accepted and ignored, and the single data channel is carried over TCP on 127.0.0.1.
//
// Description text (lines end in \r\n):
//   offer:  "v=0", "s=webrtc stand-in", "a=tcp-port:<port>", "a=label:<channel label>"
//   answer: "v=0", "s=webrtc stand-in", "a=tcp-answer"
// Offering side: createDataChannel, createOffer (listens on 127.0.0.1, port 0), then
// setLocalDescription; the channel opens once the answering side has connected and the answer
// has been set with setRemoteDescription.
// Answering side: setRemoteDescription(offer), then createAnswer, which connects to the offer's
// port; once connected, Observer.onDataChannel gets the open channel, and the channel starts
// reading when that callback returns. setLocalDescription(answer) may follow as usual.
// Observer and SdpObserver callbacks run in order on one thread per connection.
package org.webrtc;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Connection states follow the loopback socket's connect and accept rather than ICE checks, and no
 * IceConnectionState change is ever reported, unlike the library.
 */
public class PeerConnection {
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }
    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }
    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }
    public enum TcpCandidatePolicy { ENABLED, DISABLED }

    public static class IceServer {
        public final List<String> urls;

        private IceServer(List<String> urls) { this.urls = urls; }

        public static Builder builder(String url) { return new Builder(Collections.singletonList(url)); }

        public static class Builder {
            private final List<String> urls;

            private Builder(List<String> urls) { this.urls = urls; }

            public IceServer createIceServer() { return new IceServer(urls); }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
        public TcpCandidatePolicy tcpCandidatePolicy = TcpCandidatePolicy.ENABLED;

        public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
    }

    // Every method has an empty default, so plain Java users override only what they need.
    public interface Observer {
        /**
         * In the library several of these callbacks are abstract and must be implemented; here
         * none is.
         */
        default void onSignalingChange(SignalingState state) {}
        default void onIceConnectionChange(IceConnectionState state) {}
        default void onIceConnectionReceivingChange(boolean receiving) {}
        default void onIceGatheringChange(IceGatheringState state) {}
        default void onIceCandidate(IceCandidate candidate) {}
        default void onIceCandidatesRemoved(IceCandidate[] candidates) {}
        default void onAddStream(MediaStream stream) {}
        default void onRemoveStream(MediaStream stream) {}
        default void onDataChannel(DataChannel channel) {}
        default void onRenegotiationNeeded() {}
        default void onConnectionChange(PeerConnectionState state) {}
        default void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {}
    }

    private static final Pattern PORT = Pattern.compile("a=tcp-port:(\\d+)");
    private static final Pattern LABEL = Pattern.compile("a=label:([^\\r\\n]*)");

    private final Observer observer;
    private final ExecutorService events = Executors.newSingleThreadExecutor(r -> daemon(r, "webrtc-events"));
    private SessionDescription local;
    private SessionDescription remote;
    private ServerSocket server;         // offering side: where the answering side connects
    private Socket accepted;             // offering side: connected, waiting for the answer
    private DataChannel channel;
    private PeerConnectionState state = PeerConnectionState.NEW;
    private boolean listening;
    private boolean connecting;
    private boolean opened;
    private boolean closed;

    PeerConnection(Observer observer) { this.observer = observer; }

    // One channel per connection; the offering side makes it before the offer.
    public synchronized DataChannel createDataChannel(String label, DataChannel.Init init) {
        // A second call returns the first channel and ignores the new label, unlike the library,
        // which makes a new channel on each call; init is ignored on every call.
        if (channel == null) channel = new DataChannel(this, label);
        return channel;
    }

    public synchronized SessionDescription getLocalDescription() { return local; }

    public void createOffer(SdpObserver sdp, MediaConstraints constraints) {
        post(() -> {
            String text;
            try {
                synchronized (this) {
                    if (closed) throw new IOException("closed");
                    // The library's createOffer opens no socket; here the listening port is bound
                    // now so that it can be written into the offer text.
                    if (server == null) server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                    text = "v=0\r\ns=webrtc stand-in\r\na=tcp-port:" + server.getLocalPort() + "\r\na=label:"
                        + (channel == null ? "data" : channel.label()) + "\r\n";
                }
            } catch (IOException e) {
                sdp.onCreateFailure(e.getMessage());
                return;
            }
            sdp.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, text));
        });
    }

    public void createAnswer(SdpObserver sdp, MediaConstraints constraints) {
        post(() -> {
            String error = null;
            synchronized (this) {
                String offer = remote != null && remote.type == SessionDescription.Type.OFFER ? remote.description : null;
                int port = port(offer);
                Matcher m = offer == null ? null : LABEL.matcher(offer);
                String label = m != null && m.find() ? m.group(1) : "data";
                if (closed || port < 0) error = closed ? "closed" : "no offer with a port has been set";
                else if (!connecting) {
                    connecting = true;
                    thread(() -> connect(port, label), "webrtc-connect");
                }
            }
            if (error != null) { sdp.onCreateFailure(error); return; }
            sdp.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER,
                "v=0\r\ns=webrtc stand-in\r\na=tcp-answer\r\n"));
        });
    }

    public void setLocalDescription(SdpObserver sdp, SessionDescription description) {
        post(() -> {
            ServerSocket listen = null;
            synchronized (this) {
                if (!closed) local = description;
                if (!closed && description.type == SessionDescription.Type.OFFER && server != null && !listening) {
                    listening = true;
                    listen = server;
                }
            }
            if (isClosed()) { sdp.onSetFailure("closed"); return; }
            sdp.onSetSuccess();
            boolean offer = description.type == SessionDescription.Type.OFFER;
            observer.onSignalingChange(offer ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
            // Gathering is reported as starting and finishing at once, with no onIceCandidate
            // between, for offers and answers alike, unlike the library, which reports each
            // candidate it gathers.
            observer.onIceGatheringChange(IceGatheringState.GATHERING);
            observer.onIceGatheringChange(IceGatheringState.COMPLETE);
            if (listen != null) {
                ServerSocket ss = listen;
                thread(() -> accept(ss), "webrtc-accept");
            }
        });
    }

    public void setRemoteDescription(SdpObserver sdp, SessionDescription description) {
        post(() -> {
            boolean offer = description.type == SessionDescription.Type.OFFER;
            String error = null;
            synchronized (this) {
                // An offer made by the library has no a=tcp-port line, so setting it here fails,
                // where the library would accept real SDP.
                if (closed || (offer && port(description.description) < 0))
                    error = closed ? "closed" : "the offer names no a=tcp-port";
                else remote = description;
            }
            if (error != null) { sdp.onSetFailure(error); return; }
            sdp.onSetSuccess();
            observer.onSignalingChange(offer ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
            maybeOpen();
        });
    }

    public void close() {
        DataChannel d;
        ServerSocket ss;
        Socket s;
        synchronized (this) {
            if (closed) return;
            closed = true;
            d = channel;
            ss = server;
            s = opened ? null : accepted;
        }
        DataChannel.quietly(ss);
        DataChannel.quietly(s);
        if (d != null) d.close();
        setState(PeerConnectionState.CLOSED);
        post(() -> observer.onSignalingChange(SignalingState.CLOSED));
    }

    public void dispose() {
        close();
        DataChannel d;
        synchronized (this) { d = channel; }
        if (d != null) d.dispose();
        events.shutdown();
    }

    // Offering side: waits for the one connection the offer invites.
    private void accept(ServerSocket ss) {
        try {
            Socket s = ss.accept();
            DataChannel.quietly(ss);
            synchronized (this) {
                if (closed) { DataChannel.quietly(s); return; }
                accepted = s;
            }
            setState(PeerConnectionState.CONNECTING);
            maybeOpen();
        } catch (IOException e) {
            if (!isClosed()) setState(PeerConnectionState.FAILED);
        }
    }

    // Offering side: opens once connected and answered.
    private void maybeOpen() {
        DataChannel d;
        Socket s;
        synchronized (this) {
            if (closed || opened || accepted == null || remote == null || channel == null) return;
            opened = true;
            d = channel;
            s = accepted;
        }
        setState(PeerConnectionState.CONNECTED);
        d.attach(s);
        d.startReading();
    }

    // Answering side: connects to the offer's port and hands out the open channel.
    private void connect(int port, String label) {
        setState(PeerConnectionState.CONNECTING);
        Socket s;
        try {
            s = new Socket(InetAddress.getLoopbackAddress(), port);
        } catch (IOException e) {
            setState(PeerConnectionState.FAILED);
            return;
        }
        DataChannel d;
        synchronized (this) {
            if (closed) { DataChannel.quietly(s); return; }
            opened = true;
            d = channel = new DataChannel(this, label);
        }
        d.attach(s);
        setState(PeerConnectionState.CONNECTED);
        post(() -> { observer.onDataChannel(d); d.startReading(); });
    }

    // Called by the channel when it has closed.
    void channelEnded() { setState(PeerConnectionState.CLOSED); }

    private synchronized boolean isClosed() { return closed; }

    private void setState(PeerConnectionState s) {
        synchronized (this) {
            if (state == s || state == PeerConnectionState.CLOSED || state == PeerConnectionState.FAILED) return;
            state = s;
        }
        post(() -> observer.onConnectionChange(s));
    }

    private void post(Runnable r) {
        try { events.execute(r); } catch (RejectedExecutionException e) { }
    }

    private static int port(String description) {
        Matcher m = description == null ? null : PORT.matcher(description);
        return m != null && m.find() ? Integer.parseInt(m.group(1)) : -1;
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    static void thread(Runnable r, String name) { daemon(r, name).start(); }
}
