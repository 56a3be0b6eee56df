// Stand-in replacement for org.webrtc on this machine (the native library can't load here): a data
// channel carried over its PeerConnection's loopback TCP link. The side that makes a channel
// announces it to the other once the link is up (state CONNECTING -> OPEN on both sides, and the
// other side gets onDataChannel); each message goes over as one frame with its binary flag and bytes.
// The link is one ordered TCP stream, so unordered channels are delivered in order too.
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.concurrent.atomic.AtomicLong;

public class DataChannel {
    public static class Init {
        public boolean ordered = true;
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);
        void onStateChange();
        void onMessage(Buffer buffer);
    }

    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

    private final PeerConnection peer;
    private final String label;
    /** The channel's number among those its creator made; with local it names the channel on the link. */
    final int id;
    /** True when this side made the channel, false when the other side announced it. */
    final boolean local;
    private volatile State state;
    private volatile Observer observer;
    /** Messages that arrived before an observer was registered; touched on the signaling thread only. */
    private final ArrayDeque<Buffer> unread = new ArrayDeque<>();
    private final AtomicLong bufferedAmount = new AtomicLong();
    final AtomicLong messagesSent = new AtomicLong(), bytesSent = new AtomicLong();
    final AtomicLong messagesReceived = new AtomicLong(), bytesReceived = new AtomicLong();

    DataChannel(PeerConnection peer, String label, int id, boolean local, State state) {
        this.peer = peer;
        this.label = label;
        this.id = id;
        this.local = local;
        this.state = state;
    }

    public String label() { return label; }

    public State state() { return state; }

    public long bufferedAmount() { return bufferedAmount.get(); }

    public void registerObserver(Observer observer) {
        this.observer = observer;
        peer.post(this::flush);
    }

    public void unregisterObserver() { observer = null; }

    /** Queues the bytes from the buffer's position to its limit; false unless the channel is OPEN. */
    public boolean send(Buffer buffer) {
        if (state != State.OPEN) return false;
        ByteBuffer data = buffer.data.duplicate();
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        bufferedAmount.addAndGet(bytes.length);
        peer.write(out -> {
            out.writeByte(PeerConnection.FRAME_MESSAGE);
            out.writeBoolean(local);
            out.writeInt(id);
            out.writeBoolean(buffer.binary);
            out.writeInt(bytes.length);
            out.write(bytes);
            messagesSent.incrementAndGet();
            bytesSent.addAndGet(bytes.length);
            long previous = bufferedAmount.getAndAdd(-bytes.length);
            peer.post(() -> {
                Observer current = this.observer;
                if (current != null) current.onBufferedAmountChange(previous);
            });
        });
        return true;
    }

    /** Closes this channel on both sides. */
    public void close() {
        if (state == State.CLOSING || state == State.CLOSED) return;
        state = State.CLOSING;
        peer.write(out -> {
            out.writeByte(PeerConnection.FRAME_CLOSE);
            out.writeBoolean(local);
            out.writeInt(id);
        });
        peer.post(() -> setState(State.CLOSED));
    }

    public void dispose() {
        close();
        observer = null;
    }

    // The methods below run on the peer's signaling thread.

    void setState(State next) {
        if (state == next || state == State.CLOSED) return;
        state = next;
        Observer current = observer;
        if (current != null) current.onStateChange();
    }

    void receive(byte[] bytes, boolean binary) {
        if (state != State.OPEN) return;
        messagesReceived.incrementAndGet();
        bytesReceived.addAndGet(bytes.length);
        unread.add(new Buffer(ByteBuffer.wrap(bytes), binary));
        flush();
    }

    private void flush() {
        Observer current;
        while ((current = observer) != null && !unread.isEmpty()) current.onMessage(unread.poll());
    }
}
