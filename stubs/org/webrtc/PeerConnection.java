// Stand-in replacement for org.webrtc on this machine (the native library can't load here): a peer
// that connects to another peer of this package, in this JVM or another one on this machine, over
// one loopback TCP socket instead of ICE/DTLS/SCTP.
// - The SDP it writes is plain SDP: ice-ufrag/ice-pwd, one m=video section per transceiver with its
//   direction and mid, and one m=application section for data channels. Directions are negotiated
//   as in Unified Plan (an answer mirrors the offer), and a transceiver whose negotiated direction
//   receives gives its remote video track through onTrack when the remote description is set.
// - ICE: the answering side listens on 127.0.0.1 and offers a "tcptype passive" host candidate with
//   that port, both in its answer SDP and through onIceCandidate; the offering side gives a
//   "tcptype active" candidate (port 9, as in ICE-TCP) and dials the first passive candidate it learns.
//   Only loopback addresses are dialled. Each side first sends the other's ufrag, which the other checks.
// - The link then carries data-channel announcements, messages and closes (see DataChannel).
//   Connection states follow the socket: CONNECTED when the ufrags checked out, DISCONNECTED when it
//   drops (channels close), FAILED five seconds later. STUN servers are accepted and never contacted.
// - No audio, no RTP, no video frames: stats report the link's real byte and message counts and zero
//   video frames. Callbacks run on this peer's own signaling thread, as with the real library.
package org.webrtc;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Imitates the library's PeerConnection with fewer events: onRenegotiationNeeded,
 * onIceCandidatesRemoved, onIceConnectionReceivingChange, onAddStream and onRemoveStream are never
 * called, and the only local candidate comes from a single gathering run on the first
 * setLocalDescription, while the library gathers according to its configuration and signals
 * renegotiation when transceivers or channels are added.
 */
public class PeerConnection {
    /**
     * Fewer values than the library's SignalingState, which also has HAVE_LOCAL_PRANSWER,
     * HAVE_REMOTE_PRANSWER and CLOSED; provisional answers are not supported here.
     */
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER }
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, DISCONNECTED, FAILED }
    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
    /**
     * The library's IceGatheringState also has NEW; here gathering is only ever reported as
     * GATHERING then COMPLETE, both during the first setLocalDescription.
     */
    public enum IceGatheringState { GATHERING, COMPLETE }
    public enum SdpSemantics { UNIFIED_PLAN }
    public enum BundlePolicy { BALANCED, MAXBUNDLE }
    public enum RtcpMuxPolicy { REQUIRE }
    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }
    public enum KeyType { ECDSA }

    public static class IceServer {
        final String url;

        private IceServer(String url) { this.url = url; }

        public static Builder builder(String url) { return new Builder(url); }

        public static class Builder {
            private final String url;

            private Builder(String url) { this.url = url; }

            public IceServer createIceServer() { return new IceServer(url); }
        }
    }

    /**
     * None of these fields is read by this class, so bundle, RTCP-mux, continual-gathering and
     * key-type settings change nothing here, unlike in the library.
     */
    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
        public KeyType keyType = KeyType.ECDSA;

        public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);
        void onIceConnectionChange(IceConnectionState newState);
        default void onConnectionChange(PeerConnectionState newState) {}
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState newState);
        void onIceCandidate(IceCandidate candidate);
        void onIceCandidatesRemoved(IceCandidate[] candidates);
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onDataChannel(DataChannel dataChannel);
        void onRenegotiationNeeded();
        default void onTrack(RtpTransceiver transceiver) {}
    }

    static final int FRAME_HELLO = 1, FRAME_OPEN = 2, FRAME_MESSAGE = 3, FRAME_CLOSE = 4;

    interface Frame { void write(DataOutputStream out) throws IOException; }

    private final Observer observer;
    private final ScheduledExecutorService signaling = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "webrtc-signaling"));
    private final ExecutorService writer = Executors.newSingleThreadExecutor(r -> daemon(r, "webrtc-writer"));
    private final String ufrag = randomHex(), pwd = randomHex() + randomHex();
    private final long sessionId = ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE);
    private final List<RtpTransceiver> transceivers = new CopyOnWriteArrayList<>();
    private final List<DataChannel> channels = new CopyOnWriteArrayList<>();
    private final AtomicInteger localChannelCount = new AtomicInteger();
    private final AtomicLong bytesSent = new AtomicLong(), bytesReceived = new AtomicLong();
    // The fields below are written on the signaling thread (socket and out by the link thread first).
    private SignalingState signalingState = SignalingState.STABLE;
    private PeerConnectionState connectionState = PeerConnectionState.NEW;
    private volatile String remoteUfrag;
    private final List<String> answerMids = new ArrayList<>();
    private String applicationMid = "0", firstMid = "0";
    private boolean localSet, offering, dialing, gathered;
    private ServerSocket listener;
    private volatile Socket socket;
    private volatile DataOutputStream out;
    private volatile boolean closed;

    PeerConnection(Observer observer) { this.observer = observer; }

    /**
     * Does nothing, since no audio is carried, where the library turns audio playout on or off.
     */
    public void setAudioPlayout(boolean playout) {}

    /**
     * Also a no-op, where the library starts or stops audio recording.
     */
    public void setAudioRecording(boolean recording) {}

    /**
     * The media type and any settings in init other than its direction are ignored, so every
     * transceiver is video, whereas the library also makes audio transceivers.
     */
    public RtpTransceiver addTransceiver(MediaStreamTrack.MediaType mediaType, RtpTransceiver.RtpTransceiverInit init) {
        RtpTransceiver transceiver = new RtpTransceiver(init.direction, randomHex());
        transceivers.add(transceiver);
        return transceiver;
    }

    /**
     * init is not read, so none of its options changes the channel here, unlike in the library.
     */
    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        DataChannel channel = new DataChannel(this, label, localChannelCount.getAndIncrement(), true, DataChannel.State.CONNECTING);
        channels.add(channel);
        post(() -> { if (connectionState == PeerConnectionState.CONNECTED) open(channel); });
        return channel;
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> {
            if (closed || signalingState == SignalingState.HAVE_REMOTE_OFFER) {
                sdpObserver.onCreateFailure("createOffer in state " + signalingState);
                return;
            }
            StringBuilder sdp = header();
            for (RtpTransceiver transceiver : transceivers) {
                if (transceiver.mid == null) transceiver.mid = String.valueOf(transceivers.indexOf(transceiver));
                video(sdp, transceiver.mid, transceiver.direction);
            }
            applicationMid = String.valueOf(transceivers.size());
            // The data section is offered every time, even with no data channel, whereas the
            // library adds an application section only once a data channel exists.
            application(sdp, applicationMid);
            firstMid = transceivers.isEmpty() ? applicationMid : transceivers.get(0).mid;
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp.toString()));
        });
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> {
            if (closed || signalingState != SignalingState.HAVE_REMOTE_OFFER) {
                sdpObserver.onCreateFailure("createAnswer in state " + signalingState);
                return;
            }
            try {
                if (listener == null) listen();
            } catch (IOException e) {
                sdpObserver.onCreateFailure("listen: " + e.getMessage());
                return;
            }
            StringBuilder sdp = header();
            if (!answerMids.isEmpty()) firstMid = answerMids.get(0);
            for (String mid : answerMids) {
                if (mid.equals(applicationMid)) application(sdp, mid);
                else for (RtpTransceiver transceiver : transceivers) {
                    if (mid.equals(transceiver.mid)) video(sdp, mid, transceiver.current);
                }
            }
            sdp.append("a=").append(localCandidate().sdp).append("\r\n");
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp.toString()));
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        post(() -> {
            boolean offer = description.type == SessionDescription.Type.OFFER;
            if (closed || signalingState != (offer ? SignalingState.STABLE : SignalingState.HAVE_REMOTE_OFFER)) {
                sdpObserver.onSetFailure("setLocalDescription(" + description.type + ") in state " + signalingState);
                return;
            }
            offering = offer;
            localSet = true;
            setSignalingState(offer ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
            sdpObserver.onSetSuccess();
            if (!gathered) {
                gathered = true;
                observer.onIceGatheringChange(IceGatheringState.GATHERING);
                observer.onIceCandidate(localCandidate());
                observer.onIceGatheringChange(IceGatheringState.COMPLETE);
            }
            startChecking();
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        post(() -> {
            boolean offer = description.type == SessionDescription.Type.OFFER;
            // Only the ufrag, mids, directions and candidates are read from the remote SDP; its
            // ice-pwd, fingerprint and codecs are not checked here, whereas the library validates
            // them.
            String text = description.description == null ? "" : description.description;
            String ufragLine = line(text, "a=ice-ufrag:");
            if (closed || !text.startsWith("v=0") || ufragLine == null
                    || signalingState != (offer ? SignalingState.STABLE : SignalingState.HAVE_LOCAL_OFFER)) {
                sdpObserver.onSetFailure("setRemoteDescription(" + description.type + ") in state " + signalingState);
                return;
            }
            remoteUfrag = ufragLine;
            if (offer) answerMids.clear();
            List<String> candidates = new ArrayList<>();
            String kind = null, mid = null;
            RtpTransceiver.RtpTransceiverDirection direction = RtpTransceiver.RtpTransceiverDirection.SEND_RECV;
            for (String line : (text + "\r\nm=end").split("\r?\n")) {
                if (line.startsWith("a=candidate:")) candidates.add(line.substring(2));
                else if (line.startsWith("a=mid:")) mid = line.substring(6);
                else if (line.startsWith("m=")) {
                    if (kind != null && mid != null) negotiate(offer, kind, mid, direction);
                    kind = line.split(" ")[0].substring(2);
                    mid = null;
                    direction = RtpTransceiver.RtpTransceiverDirection.SEND_RECV;
                } else for (RtpTransceiver.RtpTransceiverDirection value : RtpTransceiver.RtpTransceiverDirection.values()) {
                    if (line.equals("a=" + value.sdp())) direction = value;
                }
            }
            setSignalingState(offer ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
            for (RtpTransceiver transceiver : transceivers) {
                if (transceiver.current != null && transceiver.current.receives() && !transceiver.trackAnnounced) {
                    transceiver.trackAnnounced = true;
                    observer.onTrack(transceiver);
                }
            }
            sdpObserver.onSetSuccess();
            candidates.forEach(this::addRemoteCandidate);
            startChecking();
        });
    }

    /** False when there is no remote description yet (the candidate is then dropped). */
    public boolean addIceCandidate(IceCandidate candidate) {
        if (remoteUfrag == null || closed) return false;
        post(() -> addRemoteCandidate(candidate.sdp));
        return true;
    }

    /**
     * Report ids are fixed strings built here (T01, then one entry per channel and per receiving
     * transceiver), while the library's report also holds codec, candidate-pair, candidate and
     * certificate entries.
     */
    public void getStats(RTCStatsCollectorCallback callback) {
        post(() -> {
            Map<String, RTCStats> stats = new LinkedHashMap<>();
            stats.put("T01", new RTCStats("transport", members("bytesSent", bytesSent.get(), "bytesReceived", bytesReceived.get())));
            for (DataChannel channel : channels) {
                stats.put("D" + (channel.local ? "L" : "R") + channel.id, new RTCStats("data-channel", members(
                        "label", channel.label(), "dataChannelIdentifier", channel.id,
                        "state", channel.state().name().toLowerCase(),
                        "messagesSent", channel.messagesSent.get(), "bytesSent", channel.bytesSent.get(),
                        "messagesReceived", channel.messagesReceived.get(), "bytesReceived", channel.bytesReceived.get())));
            }
            for (RtpTransceiver transceiver : transceivers) {
                if (transceiver.current == null || !transceiver.current.receives()) continue;
                stats.put("IT" + transceiver.mid, new RTCStats("inbound-rtp", members(
                        "kind", "video", "mid", transceiver.mid,
                        "packetsReceived", 0L, "bytesReceived", 0L, "framesDecoded", 0L)));
            }
            callback.onStatsDelivered(new RTCStatsReport(stats));
        });
    }

    /** Drops the link (the other side sees it go) and closes this side's channels; no peer callbacks follow. */
    public void close() {
        if (closed) return;
        closed = true;
        closeQuietly(socket);
        closeQuietly(listener);
        post(() -> channels.forEach(channel -> channel.setState(DataChannel.State.CLOSED)));
    }

    public void dispose() {
        close();
        signaling.shutdown();
        writer.shutdown();
    }

    // Internals. Everything below runs on the signaling thread unless it says otherwise.

    void post(Runnable task) {
        try {
            // A scheduled executor would swallow a callback's exception; it goes to the thread's handler instead.
            signaling.execute(() -> {
                try {
                    task.run();
                } catch (RuntimeException | Error e) {
                    Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            });
        } catch (RejectedExecutionException disposed) {
            // Disposed: nothing more is delivered.
        }
    }

    /** Queues a frame for the link (written on the writer thread); dropped while there is no link. */
    void write(Frame frame) {
        try {
            writer.execute(() -> {
                DataOutputStream output = out;
                if (output == null) return;
                try {
                    int before = output.size();
                    frame.write(output);
                    output.flush();
                    bytesSent.addAndGet(output.size() - before);
                } catch (IOException e) {
                    // The reading side notices the broken link.
                }
            });
        } catch (RejectedExecutionException disposed) {
            // Disposed: nothing more is sent.
        }
    }

    private StringBuilder header() {
        return new StringBuilder("v=0\r\no=- ").append(sessionId).append(" 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n")
                .append("a=ice-ufrag:").append(ufrag).append("\r\na=ice-pwd:").append(pwd).append("\r\n");
    }

    private static void video(StringBuilder sdp, String mid, RtpTransceiver.RtpTransceiverDirection direction) {
        sdp.append("m=video 9 UDP/TLS/RTP/SAVPF 96\r\nc=IN IP4 0.0.0.0\r\na=mid:").append(mid)
                .append("\r\na=").append(direction.sdp()).append("\r\na=rtpmap:96 VP8/90000\r\n");
    }

    private static void application(StringBuilder sdp, String mid) {
        sdp.append("m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\nc=IN IP4 0.0.0.0\r\na=mid:").append(mid)
                .append("\r\na=sctp-port:5000\r\n");
    }

    /**
     * Matches one remote media section. An offered video section takes the transceiver with its mid,
     * else the first unmatched one, else a new one that mirrors the offer; an answered one sets the
     * direction of the local transceiver with its mid.
     */
    private void negotiate(boolean offer, String kind, String mid, RtpTransceiver.RtpTransceiverDirection remote) {
        if (offer) answerMids.add(mid);
        if (kind.equals("application")) {
            applicationMid = mid;
            return;
        }
        if (!kind.equals("video")) return;
        RtpTransceiver match = null;
        for (RtpTransceiver transceiver : transceivers) {
            if (mid.equals(transceiver.mid)) match = transceiver;
        }
        if (offer && match == null) {
            for (RtpTransceiver transceiver : transceivers) {
                if (match == null && transceiver.mid == null) match = transceiver;
            }
            if (match == null) {
                match = new RtpTransceiver(remote.reversed(), randomHex());
                transceivers.add(match);
            }
            match.mid = mid;
        }
        if (match != null) {
            match.current = RtpTransceiver.RtpTransceiverDirection.of(
                    match.direction.sends() && remote.receives(), match.direction.receives() && remote.sends());
        }
    }

    private IceCandidate localCandidate() {
        String address = listener == null ? "1518280447 127.0.0.1 9 typ host tcptype active"
                : "2105524479 127.0.0.1 " + listener.getLocalPort() + " typ host tcptype passive";
        return new IceCandidate(firstMid, 0, "candidate:1 1 tcp " + address);
    }

    /** The offering side dials the first passive candidate on a loopback address. */
    private void addRemoteCandidate(String candidate) {
        String[] parts = candidate.trim().split(" ");
        if (closed || !offering || dialing || parts.length < 6 || !candidate.contains("tcptype passive")) return;
        if (!parts[4].matches("[0-9.]+") && !parts[4].contains(":")) return; // IP literals only: no name lookups
        try {
            InetAddress address = InetAddress.getByName(parts[4]);
            int port = Integer.parseInt(parts[5]);
            if (!address.isLoopbackAddress()) return;
            dialing = true;
            daemon(() -> {
                DataInputStream in = null;
                try {
                    in = handshake(new Socket(address, port));
                } catch (IOException e) {
                    // Nobody listens there.
                }
                if (in != null) readLoop(in);
                else post(this::failed);
            }, "webrtc-link").start();
        } catch (IOException | NumberFormatException e) {
            // Not a candidate this peer can reach.
        }
    }

    private void listen() throws IOException {
        listener = new ServerSocket(0, 4, InetAddress.getLoopbackAddress());
        ServerSocket server = listener;
        daemon(() -> {
            try {
                DataInputStream in = null;
                while (in == null) in = handshake(server.accept());
                server.close();
                readLoop(in);
            } catch (IOException e) {
                // Closed before a peer came.
            }
        }, "webrtc-link").start();
    }

    private void startChecking() {
        if (localSet && remoteUfrag != null && connectionState == PeerConnectionState.NEW) {
            observer.onIceConnectionChange(IceConnectionState.CHECKING);
            setConnectionState(PeerConnectionState.CONNECTING);
        }
    }

    /** Link thread: each side sends the other's ufrag and checks that it gets its own back; null if not. */
    private DataInputStream handshake(Socket candidate) {
        try {
            candidate.setTcpNoDelay(true);
            candidate.setSoTimeout(5_000);
            DataOutputStream output = new DataOutputStream(new BufferedOutputStream(candidate.getOutputStream()));
            DataInputStream in = new DataInputStream(new BufferedInputStream(new FilterInputStream(candidate.getInputStream()) {
                @Override public int read() throws IOException {
                    int value = super.read();
                    if (value >= 0) bytesReceived.incrementAndGet();
                    return value;
                }

                @Override public int read(byte[] buffer, int offset, int length) throws IOException {
                    int count = super.read(buffer, offset, length);
                    if (count > 0) bytesReceived.addAndGet(count);
                    return count;
                }
            }));
            output.writeByte(FRAME_HELLO);
            output.writeUTF(remoteUfrag);
            output.flush();
            bytesSent.addAndGet(output.size());
            if (in.readByte() == FRAME_HELLO && in.readUTF().equals(ufrag) && !closed) {
                candidate.setSoTimeout(0);
                socket = candidate;
                out = output;
                post(this::linkUp);
                return in;
            }
        } catch (IOException e) {
            // Not the peer this one waits for.
        }
        closeQuietly(candidate);
        return null;
    }

    /** Link thread: reads frames until the socket ends, then reports the link down. */
    private void readLoop(DataInputStream in) {
        try {
            while (true) {
                int frame = in.readByte();
                if (frame == FRAME_OPEN) {
                    int id = in.readInt();
                    String label = in.readUTF();
                    post(() -> {
                        DataChannel channel = new DataChannel(this, label, id, false, DataChannel.State.OPEN);
                        channels.add(channel);
                        observer.onDataChannel(channel);
                    });
                } else if (frame == FRAME_MESSAGE) {
                    boolean senderMade = in.readBoolean();
                    int id = in.readInt();
                    boolean binary = in.readBoolean();
                    byte[] bytes = new byte[in.readInt()];
                    in.readFully(bytes);
                    post(() -> { DataChannel channel = channel(!senderMade, id); if (channel != null) channel.receive(bytes, binary); });
                } else if (frame == FRAME_CLOSE) {
                    boolean senderMade = in.readBoolean();
                    int id = in.readInt();
                    post(() -> { DataChannel channel = channel(!senderMade, id); if (channel != null) channel.setState(DataChannel.State.CLOSED); });
                } else {
                    throw new IOException("unknown frame " + frame);
                }
            }
        } catch (IOException e) {
            closeQuietly(socket);
            post(this::linkDown);
        }
    }

    private DataChannel channel(boolean local, int id) {
        for (DataChannel channel : channels) {
            if (channel.local == local && channel.id == id) return channel;
        }
        return null;
    }

    private void linkUp() {
        if (closed) return;
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        setConnectionState(PeerConnectionState.CONNECTED);
        for (DataChannel channel : channels) open(channel);
    }

    /** Announces a channel this side made and opens it. */
    private void open(DataChannel channel) {
        if (!channel.local || channel.state() != DataChannel.State.CONNECTING) return;
        write(output -> {
            output.writeByte(FRAME_OPEN);
            output.writeInt(channel.id);
            output.writeUTF(channel.label());
        });
        channel.setState(DataChannel.State.OPEN);
    }

    private void linkDown() {
        if (closed) return;
        out = null;
        channels.forEach(channel -> channel.setState(DataChannel.State.CLOSED));
        observer.onIceConnectionChange(IceConnectionState.DISCONNECTED);
        setConnectionState(PeerConnectionState.DISCONNECTED);
        // Nothing here reconnects, so FAILED follows five seconds later unless close comes first,
        // whereas the library's ICE agent can bring a DISCONNECTED connection back to CONNECTED.
        if (!signaling.isShutdown()) signaling.schedule(this::failed, 5, TimeUnit.SECONDS);
    }

    private void failed() {
        if (closed || connectionState == PeerConnectionState.FAILED) return;
        observer.onIceConnectionChange(IceConnectionState.FAILED);
        setConnectionState(PeerConnectionState.FAILED);
    }

    private void setSignalingState(SignalingState state) {
        if (signalingState == state) return;
        signalingState = state;
        observer.onSignalingChange(state);
    }

    private void setConnectionState(PeerConnectionState state) {
        connectionState = state;
        observer.onConnectionChange(state);
    }

    private static String line(String text, String prefix) {
        for (String line : text.split("\r?\n")) {
            if (line.startsWith(prefix)) return line.substring(prefix.length()).trim();
        }
        return null;
    }

    private static Map<String, Object> members(Object... pairs) {
        Map<String, Object> members = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) members.put((String) pairs[i], pairs[i + 1]);
        return members;
    }

    private static String randomHex() {
        return Long.toHexString(ThreadLocalRandom.current().nextLong() | Long.MIN_VALUE);
    }

    private static Thread daemon(Runnable task, String name) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        return thread;
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        try {
            if (closeable != null) closeable.close();
        } catch (IOException ignored) {
            // Already closed.
        }
    }
}
