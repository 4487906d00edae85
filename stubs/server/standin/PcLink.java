/*
 * A small working stand-in for the PC's end of the direct link (the app's Link), which is not part
 * of this project. It reads the PC's signals on a relay, answers a sealed offer (E2E's "e3:", kind
 * "offer") with a sealed answer (kind "answer", the same conn), connects over the org.webrtc
 * stand-in (TCP on 127.0.0.1), says hello with version 2, answers the phone's "get" (history and
 * sessions with "from":"pc", blob) and "pic" from the relay's store, sends "new" when the store
 * gains a message, and asks the phone its own questions (ask). Frames are JSON text, one per
 * message; answers go in pieces of 48 KiB ("i", "of", and "s" or "b64").
 *
 * Start (after mvn compile, which puts the org.webrtc stand-in in target/classes), a relay
 * stand-in on PORT with this PC end on it:
 *   javac -d target/standin -cp target/classes stubs/server/standin/*.java
 *   java -cp target/standin:target/classes standin.PcLink PORT READERKEY REPLYKEY E2EKEY
 * Tests in the same JVM: PcLink.start(relayUrl, readerKey, e2eKey), ask(question, ms),
 * quiet(true) (it stops answering, as a hung PC would, but stays connected), stop().
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.webrtc.DataChannel;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public class PcLink {
    private static final int CHUNK = 48 * 1024;      // characters of text, or bytes before base64
    private static final long MAX_AGE = 60_000;      // as E2E.openLink

    private final String url, readerKey;
    private final SecretKeySpec key;
    private final SecureRandom random = new SecureRandom();
    private final PeerConnectionFactory factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
    private final ExecutorService work = Executors.newSingleThreadExecutor();  // the phone's questions
    private final Thread poller = new Thread(this::loop, "pc-link");
    private final AtomicInteger nextQ = new AtomicInteger(1);
    private final Map<String, Wait> asks = new ConcurrentHashMap<>();
    private volatile boolean running = true, quiet;
    private PeerConnection pc;                        // the current connection, if any
    private volatile DataChannel dc;                  // its open channel
    private long afterSignal, latest = -1;

    /** One answer from the phone, gathered from its pieces. */
    private static final class Wait {
        final CountDownLatch latch = new CountDownLatch(1);
        Object[] parts;
        Object result;
    }

    private PcLink(String url, String readerKey, String keyB64) {
        this.url = url;
        this.readerKey = readerKey;
        this.key = key(keyB64);
        poller.setDaemon(true);
        poller.start();
    }

    /** Starts the PC's end on the relay at url (http://127.0.0.1:PORT/relay). */
    public static PcLink start(String url, String readerKey, String e2eKeyB64) {
        return new PcLink(url, readerKey, e2eKeyB64);
    }

    public static void main(String[] args) {
        if (args.length != 4) {
            System.err.println("usage: java -cp target/standin:target/classes standin.PcLink PORT READERKEY REPLYKEY E2EKEY");
            System.exit(2);
        }
        RelayStandIn r = RelayStandIn.start(Integer.parseInt(args[0]), args[1], args[2]);
        start(r.url(), args[1], args[3]);
        System.out.println("relay stand-in listening on " + r.url() + ", the PC's end of the link waiting for offers");
    }

    /** Stops answering anything (frames, pings, offers) while the connection stays up; false resumes. */
    public void quiet(boolean on) { quiet = on; }

    public void stop() {
        running = false;
        poller.interrupt();
        close();
        work.shutdownNow();
    }

    /** Tells the phone something new is waiting; also sent by itself when the store gains a message. */
    public void newMessage() { send(map("t", "new")); }

    /** Asks the phone a question ({"action":"ids"}, {"action":"rows","m":[..],"r":[..]}, blob...):
     *  the joined text, the bytes, or null after a miss or the timeout. */
    public Object ask(Map<String, Object> question, long timeoutMs) {
        String q = "pc" + nextQ.getAndIncrement();
        Wait w = new Wait();
        asks.put(q, w);
        try {
            if (!send(map("t", "get", "q", q, "p", question))) return null;
            return w.latch.await(timeoutMs, TimeUnit.MILLISECONDS) ? w.result : null;
        } catch (InterruptedException e) {
            return null;
        } finally {
            asks.remove(q);
        }
    }

    // ------------------------------------------------------------------ signalling

    /** Every quarter second: new offers for the PC, and whether the store has gained a message. */
    private void loop() {
        while (running) {
            try {
                for (Object o : (List<?>) json(get(map("action", "signal", "for", "pc", "after", afterSignal))).get("signals")) {
                    Map<?, ?> s = (Map<?, ?>) o;
                    afterSignal = Math.max(afterSignal, (Long) s.get("id"));
                    Map<String, Object> offer = open("offer", String.valueOf(s.get("data")));
                    if (offer != null && !quiet) answer(String.valueOf(offer.get("conn")), String.valueOf(offer.get("sdp")));
                }
                long l = (Long) json(get(map("action", "poll", "after", Math.max(latest, 0), "tail", 1))).get("latest");
                if (latest >= 0 && l > latest && !quiet) newMessage();
                latest = l;
            } catch (IOException | RuntimeException e) {
                if (running) System.err.println("pc link: " + e);
            }
            try { Thread.sleep(250); } catch (InterruptedException e) { return; }
        }
    }

    /** Takes the offer, connects to the phone, and posts the sealed answer with the same conn. */
    private void answer(String conn, String sdp) {
        close();   // one phone at a time; a new offer replaces the old link
        PeerConnection p = factory.createPeerConnection(new PeerConnection.RTCConfiguration(List.of()),
                new PeerConnection.Observer() {
                    @Override public void onDataChannel(DataChannel d) {
                        d.registerObserver(new DataChannel.Observer() {
                            @Override public void onBufferedAmountChange(long previous) {}
                            @Override public void onStateChange() { if (d.state() == DataChannel.State.CLOSED && dc == d) dc = null; }
                            @Override public void onMessage(DataChannel.Buffer b) {
                                byte[] x = new byte[b.data.remaining()];
                                b.data.get(x);
                                frame(new String(x, StandardCharsets.UTF_8));
                            }
                        });
                        dc = d;
                        send(map("t", "hello", "v", 2));
                    }
                });
        synchronized (this) { pc = p; }
        p.setRemoteDescription(new Sdp() {
            @Override public void onSetSuccess() {
                p.createAnswer(new Sdp() {
                    @Override public void onCreateSuccess(SessionDescription a) {
                        p.setLocalDescription(new Sdp(), a);
                        try {
                            post(map("action", "pc_signal", "to", "phone",
                                    "data", seal("answer", map("conn", conn, "sdp", a.description, "type", "answer"))));
                        } catch (IOException e) { System.err.println("pc link: no answer posted: " + e); }
                    }
                }, new MediaConstraints());
            }
        }, new SessionDescription(SessionDescription.Type.OFFER, sdp));
    }

    private synchronized void close() {
        if (pc != null) pc.close();
        pc = null;
        dc = null;
    }

    /** Does nothing; observers override what they need. */
    private static class Sdp implements SdpObserver {
        @Override public void onCreateSuccess(SessionDescription sdp) {}
        @Override public void onSetSuccess() {}
        @Override public void onCreateFailure(String error) {}
        @Override public void onSetFailure(String error) {}
    }

    // ------------------------------------------------------------------ frames

    private void frame(String s) {
        if (quiet) return;
        Map<?, ?> o;
        try { o = (Map<?, ?>) new RelayStandIn.Json(s).value(); } catch (RuntimeException e) { return; }
        switch (str(o, "t")) {
            case "ping" -> send(map("t", "pong"));
            case "get" -> work.execute(() -> {
                Object out = o.get("p") instanceof Map<?, ?> p ? answer(p) : null;
                if (out == null) send(map("t", "res", "q", str(o, "q"), "miss", 1));
                else pieces("res", str(o, "q"), out);
            });
            case "pic" -> work.execute(() -> {
                byte[] b = relayBytes((Boolean.TRUE.equals(o.get("reply")) ? "reply_" : "") + "image", o.get("id"), o.get("n"));
                if (b == null) send(map("t", "pic-miss", "q", o.get("q")));
                else pieces("pic", o.get("q"), b);
            });
            case "res" -> gather(o);
            default -> {}   // have, sent, pong
        }
    }

    /** The phone's question answered from the relay's store; null is a miss. */
    private Object answer(Map<?, ?> p) {
        String a = str(p, "action");
        if (a.equals("history") || a.equals("sessions")) {
            Map<String, Object> q = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : p.entrySet()) q.put(String.valueOf(e.getKey()), e.getValue());
            try {
                Map<String, Object> m = json(get(q));
                m.remove("mailbox");   // the PC answers from its own copy, not the mailbox
                m.put("from", "pc");
                return RelayStandIn.write(m);
            } catch (IOException | RuntimeException e) { return null; }
        }
        if (!a.equals("blob")) return null;
        String what = str(p, "what");
        return relayBytes((str(p, "kind").equals("r") ? "reply_" : "")
                + (what.equals("p") ? "preview" : what.equals("f") ? "file" : "image"), p.get("id"), p.get("n"));
    }

    /** Sends text (as "s") or bytes (as "b64") in numbered pieces; stops when the channel has gone. */
    private void pieces(String t, Object q, Object out) {
        boolean bytes = out instanceof byte[];
        int size = bytes ? ((byte[]) out).length : ((String) out).length();
        int of = Math.max(1, (size + CHUNK - 1) / CHUNK);
        for (int i = 0; i < of; i++) {
            int from = i * CHUNK, to = Math.min(size, from + CHUNK);
            Object piece = bytes ? Base64.getEncoder().encodeToString(Arrays.copyOfRange((byte[]) out, from, to))
                    : ((String) out).substring(from, to);
            if (!send(map("t", t, "q", q, "i", i, "of", of, bytes ? "b64" : "s", piece))) return;
        }
    }

    /** A piece of the phone's answer to ask; the wait is released once all pieces are in, or on a miss. */
    private void gather(Map<?, ?> o) {
        Wait w = asks.get(str(o, "q"));
        if (w == null) return;
        synchronized (w) {
            if (Long.valueOf(1).equals(o.get("miss"))) { w.latch.countDown(); return; }
            if (w.parts == null) w.parts = new Object[(int) Math.max(1, Math.min(5000, num(o, "of", 1)))];
            int i = (int) num(o, "i", 0);
            if (i >= 0 && i < w.parts.length)
                w.parts[i] = o.containsKey("b64") ? Base64.getMimeDecoder().decode(str(o, "b64")) : str(o, "s");
            for (Object part : w.parts) if (part == null) return;
            if (w.parts[0] instanceof byte[]) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                for (Object part : w.parts) b.writeBytes((byte[]) part);
                w.result = b.toByteArray();
            } else {
                StringBuilder b = new StringBuilder();
                for (Object part : w.parts) b.append(part);
                w.result = b.toString();
            }
            w.latch.countDown();
        }
    }

    private boolean send(Map<String, Object> o) {
        DataChannel d = dc;
        byte[] b = RelayStandIn.write(o).getBytes(StandardCharsets.UTF_8);
        return d != null && d.send(new DataChannel.Buffer(ByteBuffer.wrap(b), false));
    }

    // ------------------------------------------------------------------ E2E's link sealing

    /** As E2E.key: base64 (URL-safe or not, padded or not) of 32 bytes. */
    private static SecretKeySpec key(String b64) {
        String std = b64.trim().replace('-', '+').replace('_', '/');
        byte[] raw = Base64.getMimeDecoder().decode(std + "=".repeat((4 - std.length() % 4) % 4));
        if (raw.length != 32) throw new IllegalArgumentException("the end-to-end key must be 32 bytes in base64");
        return new SecretKeySpec(raw, "AES");
    }

    /** As E2E.sealLink: "e3:" + base64(nonce + AES-GCM of the JSON with "at"), the kind as AAD. */
    String seal(String kind, Map<String, Object> o) {
        o.put("at", System.currentTimeMillis());
        byte[] nonce = new byte[12];
        random.nextBytes(nonce);
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, nonce));
            c.updateAAD(("pocketcrew link\n" + kind).getBytes(StandardCharsets.UTF_8));
            byte[] body = c.doFinal(RelayStandIn.write(o).getBytes(StandardCharsets.UTF_8));
            byte[] all = Arrays.copyOf(nonce, 12 + body.length);
            System.arraycopy(body, 0, all, 12, body.length);
            return "e3:" + Base64.getEncoder().encodeToString(all);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** As E2E.openLink: null unless it opens as this kind and its "at" is within a minute of now. */
    Map<String, Object> open(String kind, String s) {
        if (!s.startsWith("e3:")) return null;
        try {
            byte[] b = Base64.getMimeDecoder().decode(s.substring(3));
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, b, 0, 12));
            c.updateAAD(("pocketcrew link\n" + kind).getBytes(StandardCharsets.UTF_8));
            Map<String, Object> o = json(c.doFinal(b, 12, b.length - 12));
            return Math.abs(System.currentTimeMillis() - num(o, "at", 0)) > MAX_AGE ? null : o;
        } catch (GeneralSecurityException | RuntimeException e) {
            return null;
        }
    }

    // ------------------------------------------------------------------ the relay

    /** Stored bytes of a picture, preview or file, or null when the relay has none. */
    private byte[] relayBytes(String action, Object id, Object n) {
        try { return get(map("action", action, "id", id, "n", n)); } catch (IOException e) { return null; }
    }

    private byte[] get(Map<String, Object> q) throws IOException { return http(false, form(q)); }

    private byte[] post(Map<String, Object> f) throws IOException { return http(true, form(f)); }

    /** The body of a 200 answer, or null. */
    private byte[] http(boolean post, String form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(post ? url : url + "?" + form).openConnection();
        c.setConnectTimeout(5000);
        c.setReadTimeout(15000);
        c.setRequestProperty("X-Reader-Key", readerKey);
        try {
            if (post) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = c.getOutputStream()) { out.write(form.getBytes(StandardCharsets.UTF_8)); }
            }
            if (c.getResponseCode() != 200) return null;
            try (InputStream in = c.getInputStream()) { return in.readAllBytes(); }
        } finally {
            c.disconnect();
        }
    }

    private static String form(Map<String, Object> m) {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, Object> e : m.entrySet()) {
            if (b.length() > 0) b.append('&');
            b.append(e.getKey()).append('=').append(URLEncoder.encode(String.valueOf(e.getValue()), StandardCharsets.UTF_8));
        }
        return b.toString();
    }

    // ------------------------------------------------------------------ small helpers

    @SuppressWarnings("unchecked")
    private static Map<String, Object> json(byte[] b) {
        return (Map<String, Object>) new RelayStandIn.Json(new String(b, StandardCharsets.UTF_8)).value();
    }

    private static String str(Map<?, ?> m, String k) { return m.get(k) == null ? "" : String.valueOf(m.get(k)); }

    private static long num(Map<?, ?> m, String k, long def) { return m.get(k) instanceof Number n ? n.longValue() : def; }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }
}
