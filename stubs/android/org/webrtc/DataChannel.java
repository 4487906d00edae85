// Stand-in for WebRTC's DataChannel: a plain local replacement, not the real library.
// One channel rides on one TCP socket on 127.0.0.1. Each message is a frame: one flag byte
// (0 text, 1 binary), a 4-byte big-endian length, then the payload. A writer thread drains the
// send queue, so bufferedAmount counts payload bytes queued but not yet written. close() sends
// what is queued, then shuts down output; the end of the peer's stream closes the channel.
package org.webrtc;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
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

    // Queued after the last frame to stop the writer.
    private static final byte[] END = new byte[0];
    private static final int MAX_FRAME = 256 * 1024 * 1024;

    private final PeerConnection owner;
    private final String label;
    private final BlockingQueue<byte[]> queue = new LinkedBlockingQueue<>();
    private final AtomicLong buffered = new AtomicLong();
    private volatile Observer observer;
    private volatile State state = State.CONNECTING;
    private Socket socket;

    DataChannel(PeerConnection owner, String label) {
        this.owner = owner;
        this.label = label;
    }

    public String label() { return label; }

    public void registerObserver(Observer observer) { this.observer = observer; }

    public void unregisterObserver() { observer = null; }

    public State state() { return state; }

    public long bufferedAmount() { return state == State.CLOSED ? 0 : buffered.get(); }

    // Queues the buffer's remaining bytes without moving its position; false unless open.
    public boolean send(Buffer buffer) {
        ByteBuffer src = buffer.data.duplicate();
        int n = src.remaining();
        byte[] frame = new byte[5 + n];
        ByteBuffer.wrap(frame).put((byte) (buffer.binary ? 1 : 0)).putInt(n).put(src);
        synchronized (this) {
            if (state != State.OPEN) return false;
            buffered.addAndGet(n);
            queue.add(frame);
        }
        return true;
    }

    public void close() {
        boolean now;
        synchronized (this) {
            if (state == State.CLOSING || state == State.CLOSED) return;
            now = state == State.CONNECTING;
            if (!now) { state = State.CLOSING; queue.add(END); }
        }
        if (now) finish(); else changed();
    }

    // Closes at once, dropping anything still queued.
    public void dispose() { finish(); }

    // Takes over a connected socket and opens; the reader starts separately, after the owner
    // has handed the channel out.
    void attach(Socket s) {
        synchronized (this) {
            if (state != State.CONNECTING) { quietly(s); return; }
            socket = s;
            state = State.OPEN;
        }
        PeerConnection.thread(this::write, "webrtc-dc-write");
        changed();
    }

    void startReading() { PeerConnection.thread(this::read, "webrtc-dc-read"); }

    private void write() {
        try {
            OutputStream out = socket.getOutputStream();
            while (true) {
                byte[] frame = queue.take();
                if (frame == END) {
                    if (state == State.CLOSING) socket.shutdownOutput();
                    return;
                }
                out.write(frame);
                out.flush();
                long before = buffered.getAndAdd(5 - frame.length);
                Observer o = observer;
                if (o != null) o.onBufferedAmountChange(before);
            }
        } catch (IOException | InterruptedException e) {
            finish();
        }
    }

    private void read() {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            for (int flag = in.read(); flag >= 0; flag = in.read()) {
                int n = in.readInt();
                if (n < 0 || n > MAX_FRAME) throw new IOException("bad frame length " + n);
                byte[] b = new byte[n];
                in.readFully(b);
                Observer o = observer;
                if (o != null && state != State.CLOSED) o.onMessage(new Buffer(ByteBuffer.wrap(b), flag == 1));
            }
        } catch (IOException e) {
            // A broken stream ends the channel like a closed one.
        }
        finish();
    }

    private void finish() {
        Socket s;
        synchronized (this) {
            if (state == State.CLOSED) return;
            state = State.CLOSED;
            s = socket;
            queue.clear();
            queue.add(END);
        }
        quietly(s);
        changed();
        owner.channelEnded();
    }

    private void changed() {
        Observer o = observer;
        if (o != null) o.onStateChange();
    }

    static void quietly(java.io.Closeable c) {
        try { if (c != null) c.close(); } catch (IOException e) { }
    }
}
