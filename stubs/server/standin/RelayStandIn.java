/*
 * A small working stand-in for the relay server, which is not part of this project.
 * It keeps everything in memory and answers the actions the app's Relay class calls (reads as
 * GET url?action=..., writes as form POSTs), plus a few "pc_..." writes that feed what the PC
 * would send. It never seals or opens anything: sealed values are stored and returned as given.
 *
 * Start:  java stubs/server/standin/RelayStandIn.java PORT READERKEY REPLYKEY
 * URL:    http://127.0.0.1:PORT/relay   (port 0 picks a free port)
 * Tests in the same JVM: RelayStandIn.start(0, rk, pk), url(), feed(form), read(query),
 * replies(session), stop().
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves the relay's actions from in-memory state, either over a loopback HTTP server under /relay
 * or directly through feed and read for tests in the same JVM. Both paths meet in the synchronized
 * respond: a wrong reader key gets 404, and otherwise the request is dispatched on its action
 * field. Writes that need the reply key get 403 without it, and bad input becomes a 400 JSON
 * error. Messages and replies sit in two id-ordered maps with separate counters; reads keep only
 * records inside the retention window of days, and records with attachments older than 30 days
 * report them as gone. Signals and shared items carry rising ids, so clients ask only for newer
 * ones, while forgets stay listed until they are acknowledged up to an id.
 */
public class RelayStandIn {
    private static final long DAY = 86400;
    private static final int ATTACH_DAYS = 30;   // pictures and files of older records are "gone"
    private static final int PAGE = 500;         // most records one history answer carries unasked

    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final String readerKey, replyKey;

    // ---- storage; every access goes through the synchronized respond() or replies() ----
    private final TreeMap<Long, Rec> msgs = new TreeMap<>(), reps = new TreeMap<>();
    private long msgSeq, repSeq, sigSeq, sharedSeq, forgetSeq;
    private int days = 30;
    private boolean away, pushOn, pcOpen, readNow = true;
    private String pcState = "", orders = "", names = "", pushToken = "";
    private String speaker = "phone", why = "";
    private int idle = 30;
    private final Map<String, Object> firebase = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> live = new HashMap<>();       // per-session PC status
    private final Map<String, Map<String, Object>> shared = new LinkedHashMap<>(); // kind -> {data, at}
    private final List<Map<String, Object>> signals = new ArrayList<>();          // {id, to, data}
    private final List<Map<String, Object>> forgets = new ArrayList<>();          // {id, session, before}
    private final List<Map<String, Object>> deleted = new ArrayList<>();          // phone's delete_session calls
    private final Map<String, Object> acks = new LinkedHashMap<>();               // who -> {msg, reply}

    /** A message from the PC, or a reply (from the phone or the PC). */
    private static final class Rec {
        final boolean reply;
        final long created;
        final String session;
        long id;
        final Map<String, Object> f = new LinkedHashMap<>(); // text, title, md, kind / text, source
        long delivered;
        final List<byte[]> images = new ArrayList<>(), previews = new ArrayList<>(), files = new ArrayList<>();
        final List<String> names = new ArrayList<>();

        Rec(boolean reply, String session, long created) {
            this.reply = reply; this.session = session; this.created = created;
        }
    }

    private record Answer(int code, byte[] body, String type) {}

    private static final class Bad extends IllegalArgumentException {
        private static final long serialVersionUID = 1L;

        Bad(String m) { super(m); }
    }

    // ------------------------------------------------------------------ life cycle

    private RelayStandIn(int port, String readerKey, String replyKey) throws IOException {
        this.readerKey = readerKey;
        this.replyKey = replyKey;
        firebase.put("apiKey", "stand-in-api-key");
        firebase.put("appId", "1:0:android:0");
        firebase.put("projectId", "stand-in");
        firebase.put("senderId", "0");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/relay", this::exchange);
        server.setExecutor(pool);
        server.start();
    }

    /** Starts a stand-in on 127.0.0.1; port 0 picks a free port. */
    public static RelayStandIn start(int port, String readerKey, String replyKey) {
        try {
            return new RelayStandIn(port, readerKey, replyKey);
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the relay stand-in: " + e.getMessage(), e);
        }
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/relay";
    }

    public static void main(String[] args) {
        if (args.length != 3) {
            System.err.println("usage: java RelayStandIn.java PORT READERKEY REPLYKEY");
            System.exit(2);
        }
        RelayStandIn r = start(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("relay stand-in listening on " + r.url());
    }

    // ------------------------------------------------------------------ Java API for tests

    /** A form POST with both keys, as the PC (or a test) would send it; the JSON answer. */
    public String feed(Map<String, String> form) { return call(true, form); }

    /** A GET with the reader key; the answer as text (JSON, or the stored bytes as ISO-8859-1). */
    public String read(Map<String, String> query) { return call(false, query); }

    /** Stored replies of a session ("" for all) as JSON-like maps; text is the decoded text_b64. */
    public synchronized List<Map<String, Object>> replies(String session) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Rec r : reps.values()) if (session.isEmpty() || r.session.equals(session)) out.add(json(r, now()));
        return out;
    }

    private String call(boolean post, Map<String, String> p) {
        Answer a = respond(post, new HashMap<>(p), readerKey, replyKey);
        boolean text = a.type.startsWith("application/json");
        String body = new String(a.body, text ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1);
        if (a.code != 200) throw new IllegalStateException("status " + a.code + ": " + body);
        return body;
    }

    // ------------------------------------------------------------------ HTTP

    private void exchange(HttpExchange ex) throws IOException {
        Answer a;
        try {
            boolean post = "POST".equalsIgnoreCase(ex.getRequestMethod());
            Map<String, String> p = form(ex.getRequestURI().getRawQuery());
            if (post) p.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            a = respond(post, p, ex.getRequestHeaders().getFirst("X-Reader-Key"),
                    ex.getRequestHeaders().getFirst("X-Reply-Key"));
        } catch (IllegalArgumentException e) {
            a = fail(400, e.getMessage());
        }
        ex.getResponseHeaders().set("Content-Type", a.type);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(a.code, a.body.length == 0 ? -1 : a.body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(a.body); }
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    private synchronized Answer respond(boolean post, Map<String, String> p, String rk, String pk) {
        if (!readerKey.equals(rk)) return fail(404, "no such relay");
        try {
            return action(post, p.getOrDefault("action", ""), p, replyKey.equals(pk), now());
        } catch (IllegalArgumentException | ClassCastException | IndexOutOfBoundsException e) {
            return fail(400, String.valueOf(e.getMessage()));
        }
    }

    private static Answer ok(Map<String, Object> m) {
        return new Answer(200, write(m).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private static Answer fail(int code, String why) {
        return new Answer(code, write(map("error", why)).getBytes(StandardCharsets.UTF_8),
                "application/json; charset=utf-8");
    }

    private static Answer done() { return ok(map("ok", true)); }

    // ------------------------------------------------------------------ actions

    private Answer action(boolean post, String a, Map<String, String> p, boolean replyOk, long now) {
        switch (a) {
            case "poll": {
                long after = num(p, "after", 0);
                int tail = (int) num(p, "tail", 0);
                List<Rec> ms = new ArrayList<>();
                for (Rec m : kept(msgs, p.getOrDefault("session", ""), now)) if (m.id > after) ms.add(m);
                if (tail > 0 && ms.size() > tail) ms = ms.subList(ms.size() - tail, ms.size());
                return ok(map("latest", msgSeq, "messages", jsons(ms, now), "speaker", speaker,
                        "shared_at", sharedSeq));
            }
            case "history": return history(p, now);
            case "sessions": {
                Map<String, Long> have = marks(p.get("have"));
                Map<String, Object> m = map("sessions", rows(marks(p.get("seen")), have, -1, now), "mailbox", 1);
                if (!have.isEmpty()) m.put("have_counted", 1);
                return ok(m);
            }
            case "summary": {
                long after = num(p, "after", 0);
                String s = p.getOrDefault("session", "");
                int total = 0;
                boolean expired = false;
                for (Rec m : msgs.values()) {
                    if (m.id <= after || !(s.isEmpty() || m.session.equals(s))) continue;
                    if (m.created >= cutoff(now)) total++; else expired = true;
                }
                return ok(map("latest", msgSeq, "now", now, "total", total,
                        "sessions", rows(marks(p.get("seen")), Map.of(), after, now), "expired", expired));
            }
            case "state":
                if (post) { away = flag(p, "away"); return ok(map("ok", true, "away", away)); }
                return ok(map("away", away, "pc", pcState));
            case "orders": return ok(map("data", orders));
            case "presence":
                if (post) {
                    String used = p.getOrDefault("used", "");
                    if (used.equals("pc")) { speaker = "pc"; why = "the phone gave the floor to the PC"; }
                    else if (used.equals("phone")) { speaker = "phone"; why = "the phone took the floor"; }
                    else if (!used.isEmpty()) throw new Bad("used must be pc or phone");
                    if (p.containsKey("idle")) idle = (int) num(p, "idle", 30);
                    if (p.containsKey("read_now")) readNow = flag(p, "read_now");
                }
                return presence();
            case "shared":
                if (post) return ok(map("ok", true, "shared_at", share(need(p, "k"), p.getOrDefault("data", ""))));
                return sharedSince(num(p, "since", 0));
            case "ack":
                acks.put(p.getOrDefault("who", "phone"), map("msg", num(p, "msg", 0), "reply", num(p, "reply", 0)));
                return done();
            case "forgets": return ok(map("forget", new ArrayList<>(forgets)));
            case "forget_done": {
                long upto = num(p, "upto", 0);
                forgets.removeIf(o -> (Long) o.get("id") <= upto);
                return done();
            }
            case "signal":
                if (post) return ok(map("id", signal(need(p, "to"), p.getOrDefault("data", ""))));
                return signalsFor(need(p, "for"), num(p, "after", 0));
            case "names":
                if (post) { names = p.getOrDefault("data", ""); return done(); }
                return ok(map("data", names));
            case "push_config": return ok(map("push", pushOn, "firebase", new LinkedHashMap<>(firebase)));
            case "push_token":
                pushToken = p.getOrDefault("token", "");
                return ok(map("push", pushOn));
            case "retention":
                if (post) {
                    if (!replyOk) return fail(403, "reply key missing or wrong");
                    long d = num(p, "days", 0);
                    if (d < 1) throw new Bad("days must be 1 or more");
                    days = (int) Math.min(d, 100000);
                }
                return ok(map("days", days));
            case "image": case "preview": case "file":
            case "reply_image": case "reply_preview": case "reply_file":
                return bytes(a, num(p, "id", 0), (int) num(p, "n", 0), now);
            case "reply":
                if (!replyOk) return fail(403, "reply key missing or wrong");
                return ok(map("ok", true, "id", store(true, p, "phone", now).id));
            case "delete_session": {
                if (!replyOk) return fail(403, "reply key missing or wrong");
                String s = need(p, "session");
                long before = num(p, "before", 0);
                int n = drop(s, before);
                deleted.add(map("session", s, "before", before, "by", p.getOrDefault("by", ""), "at", now));
                return ok(map("ok", true, "deleted", n));
            }

            // ---- what the PC would send (reader key only) ----
            case "pc_message": return ok(map("ok", true, "id", store(false, p, "", now).id));
            case "pc_reply": {
                Rec r = store(true, p, "pc", now);
                r.delivered = r.created;
                return ok(map("ok", true, "id", r.id));
            }
            case "pc_state": pcState = p.getOrDefault("pc", ""); return done();
            case "pc_orders": orders = p.getOrDefault("data", ""); return done();
            case "pc_status": {
                Map<String, Object> st = live.computeIfAbsent(need(p, "session"), k -> new LinkedHashMap<>());
                for (String k : List.of("busy", "compacting")) if (p.containsKey(k)) st.put(k, flag(p, k) ? 1 : 0);
                for (String k : List.of("model", "effort", "mode_status")) if (p.containsKey(k)) st.put(k, p.get(k));
                return done();
            }
            case "pc_presence":
                if (p.containsKey("speaker")) {
                    speaker = p.get("speaker");
                    if (!speaker.equals("pc") && !speaker.equals("phone")) throw new Bad("speaker must be pc or phone");
                }
                if (p.containsKey("pc_open")) pcOpen = flag(p, "pc_open");
                if (p.containsKey("why")) why = p.get("why");
                return presence();
            case "pc_shared": return ok(map("ok", true, "shared_at", share(need(p, "k"), p.getOrDefault("data", ""))));
            case "pc_signal": return ok(map("id", signal(p.getOrDefault("to", "phone"), p.getOrDefault("data", ""))));
            case "pc_forget": {
                String s = need(p, "session");
                long before = num(p, "before", 0);
                drop(s, before);
                forgets.add(map("id", ++forgetSeq, "session", s, "before", before));
                return ok(map("ok", true, "id", forgetSeq));
            }
            case "pc_delivered": {
                long upto = num(p, "upto", Long.MAX_VALUE);
                String s = p.getOrDefault("session", "");
                int n = 0;
                for (Rec r : reps.values()) {
                    if (r.delivered == 0 && r.id <= upto && (s.isEmpty() || r.session.equals(s))) { r.delivered = now; n++; }
                }
                return ok(map("ok", true, "delivered", n));
            }
            case "pc_push":
                if (p.containsKey("on")) pushOn = flag(p, "on");
                for (String k : List.of("apiKey", "appId", "projectId", "senderId")) if (p.containsKey(k)) firebase.put(k, p.get(k));
                return ok(map("push", pushOn));
            case "pc_inbox": // what the phone left for the PC besides replies, which history shows
                return ok(map("acks", new LinkedHashMap<>(acks), "push_token", pushToken, "away", away,
                        "deleted", new ArrayList<>(deleted), "names", names, "days", days));
            default:
                throw new Bad("unknown action '" + a + "'");
        }
    }

    private Answer presence() {
        return ok(map("speaker", speaker, "pc_open", pcOpen, "why", why, "idle", idle,
                "read_now", readNow, "shared_at", sharedSeq));
    }

    private long share(String kind, String data) {
        shared.put(kind, map("data", data, "at", ++sharedSeq));
        return sharedSeq;
    }

    private Answer sharedSince(long since) {
        Map<String, Object> items = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, Object>> e : shared.entrySet()) {
            if ((Long) e.getValue().get("at") > since) items.put(e.getKey(), new LinkedHashMap<>(e.getValue()));
        }
        return ok(map("items", items, "shared_at", sharedSeq));
    }

    private long signal(String to, String data) {
        signals.add(map("id", ++sigSeq, "to", to, "data", data));
        if (signals.size() > 1000) signals.remove(0);
        return sigSeq;
    }

    private Answer signalsFor(String who, long after) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> s : signals) {
            if (s.get("to").equals(who) && (Long) s.get("id") > after) out.add(map("id", s.get("id"), "data", s.get("data")));
        }
        return ok(map("signals", out));
    }

    /** Three request shapes, as Relay.history sends them: limit(+before+before_id), before(+from), after_msg+after_reply. */
    private Answer history(Map<String, String> p, long now) {
        String s = p.getOrDefault("session", "");
        List<Rec> ms = kept(msgs, s, now), rs = kept(reps, s, now);
        long limit = num(p, "limit", 0), before = num(p, "before", 0), from = num(p, "from", -1);
        List<Rec> outM = new ArrayList<>(), outR = new ArrayList<>();
        boolean more;
        if (limit > 0 || before > 0) {
            Comparator<Rec> byTime = Comparator.comparingLong((Rec r) -> r.created).thenComparingLong(r -> r.id);
            ms.sort(byTime);
            rs.sort(byTime);
            long top = before > 0 ? before : Long.MAX_VALUE;
            long bid = num(p, "before_id", 0);
            // The limited page is a keyset cursor on (created, id); the before shape is strictly older.
            long topId = limit > 0 ? (bid > 0 ? bid : Long.MAX_VALUE) : 0;
            if (limit > 0) from = -1;
            List<Rec> under = new ArrayList<>();
            for (Rec m : ms) {
                boolean below = m.created < top || (m.created == top && m.id < topId);
                if (below && (from < 0 || m.created >= from)) under.add(m);
            }
            int cap = limit > 0 ? (int) Math.min(limit, 5000) : (from >= 0 ? Integer.MAX_VALUE : PAGE);
            more = under.size() > cap;
            outM.addAll(more ? under.subList(under.size() - cap, under.size()) : under);
            // Replies from the page's oldest message up to before; all earlier ones when nothing older remains.
            long lo = from >= 0 ? from : (more ? outM.get(0).created : 0);
            for (Rec r : rs) if (r.created >= lo && r.created < top) outR.add(r);
        } else {
            long am = num(p, "after_msg", 0), ar = num(p, "after_reply", 0);
            for (Rec m : ms) if (m.id > am && outM.size() < PAGE) outM.add(m);
            for (Rec r : rs) if (r.id > ar && outR.size() < PAGE) outR.add(r);
            more = ms.stream().filter(m -> m.id > am).count() > PAGE || rs.stream().filter(r -> r.id > ar).count() > PAGE;
        }
        return ok(map("messages", jsons(outM, now), "replies", jsons(outR, now), "since", 0L,
                "more", more, "days", days, "mailbox", 1));
    }

    /**
     * One row per session with kept messages, newest first. unread counts shown messages above the
     * session's seen mark (and above its have mark, which the phone already counted from its cache);
     * sessions without a mark get no unread unless `all` (a watermark for every session) is 0 or more.
     */
    private List<Map<String, Object>> rows(Map<String, Long> seen, Map<String, Long> have, long all, long now) {
        Map<String, List<Rec>> by = new LinkedHashMap<>();
        for (Rec m : kept(msgs, "", now)) by.computeIfAbsent(m.session, k -> new ArrayList<>()).add(m);
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map.Entry<String, List<Rec>> e : by.entrySet()) {
            String s = e.getKey();
            long first = Long.MAX_VALUE, last = 0, lastId = 0, askId = 0, askAt = 0, shownId = 0, replyAt = -1;
            String title = "";
            for (Rec m : e.getValue()) {
                first = Math.min(first, m.created);
                last = Math.max(last, m.created);
                lastId = Math.max(lastId, m.id);
                if (!str(m, "title").isEmpty()) title = str(m, "title");
                if (str(m, "kind").equals("ask")) { askId = m.id; askAt = m.created; }
                if (shown(m)) shownId = m.id;
            }
            for (Rec r : kept(reps, s, now)) replyAt = Math.max(replyAt, r.created);
            if (askId > 0 && replyAt >= askAt) askId = 0;   // answered
            Map<String, Object> row = map("session", s, "title", title, "count", e.getValue().size(),
                    "first", first, "last", last, "last_id", lastId, "ask_id", askId, "shown_id", shownId);
            Long mark = seen.containsKey(s) ? seen.get(s) : (all >= 0 ? Long.valueOf(all) : null);
            if (mark != null) {
                long floor = Math.max(mark, have.getOrDefault(s, 0L));
                int n = 0;
                for (Rec m : e.getValue()) if (m.id > floor && shown(m)) n++;
                row.put("unread", n);
            }
            Map<String, Object> st = live.getOrDefault(s, Map.of());
            row.put("busy", st.getOrDefault("busy", 0));
            row.put("compacting", st.getOrDefault("compacting", 0));
            for (String k : List.of("model", "effort", "mode_status")) row.put(k, st.getOrDefault(k, ""));
            out.add(row);
        }
        out.sort((x, y) -> Long.compare((Long) y.get("last"), (Long) x.get("last")));
        return out;
    }

    /** Kinds the app never counts as shown; asides and betweens count only in collab- sessions. */
    private static boolean shown(Rec m) {
        String k = str(m, "kind");
        if (k.equals("activity") || k.equals("look") || k.equals("compact")) return false;
        if (k.equals("aside") || k.equals("between")) return m.session.startsWith("collab-");
        return true;
    }

    private Answer bytes(String a, long id, int n, long now) {
        Rec r = (a.startsWith("reply_") ? reps : msgs).get(id);
        if (r == null || r.created < cutoff(now) || gone(r, now)) return fail(404, "not here");
        List<byte[]> list = a.endsWith("image") ? r.images : a.endsWith("preview") ? r.previews : r.files;
        if (n < 0 || n >= list.size()) return fail(404, "not here");
        return new Answer(200, list.get(n), "application/octet-stream");
    }

    /** Stores a message (reply=false) or a reply from the form: text or text_b64, plus attachments. */
    private Rec store(boolean reply, Map<String, String> p, String source, long now) {
        String s = need(p, "session");
        long created = num(p, "created", now);
        Rec r = new Rec(reply, s, created);
        r.f.put("text", p.containsKey("text_b64") ? new String(b64(p.get("text_b64")), StandardCharsets.UTF_8)
                : p.getOrDefault("text", ""));
        if (reply) r.f.put("source", source);
        else for (String k : List.of("title", "md", "kind")) r.f.put(k, p.getOrDefault(k, ""));
        if (p.containsKey("images_b64"))
            for (Object o : list(p.get("images_b64"))) r.images.add(b64((String) ((Map<?, ?>) o).get("b64")));
        if (p.containsKey("previews_b64"))
            for (Object o : list(p.get("previews_b64"))) r.previews.add(b64((String) o));
        if (p.containsKey("files_b64")) {
            for (Object o : list(p.get("files_b64"))) {
                Map<?, ?> f = (Map<?, ?>) o;
                r.names.add(String.valueOf(f.get("name")));
                r.files.add(b64((String) f.get("b64")));
            }
        }
        r.id = reply ? ++repSeq : ++msgSeq;   // only once everything parsed
        (reply ? reps : msgs).put(r.id, r);
        return r;
    }

    /** Drops a session's messages and replies, or only those created before `before` when positive. */
    private int drop(String session, long before) {
        int n = 0;
        for (TreeMap<Long, Rec> t : List.of(msgs, reps)) {
            for (Iterator<Rec> it = t.values().iterator(); it.hasNext(); ) {
                Rec r = it.next();
                if (r.session.equals(session) && (before <= 0 || r.created < before)) { it.remove(); n++; }
            }
        }
        return n;
    }

    // ------------------------------------------------------------------ records as JSON

    private long cutoff(long now) { return now - days * DAY; }

    private static boolean gone(Rec r, long now) {
        boolean has = !r.images.isEmpty() || !r.previews.isEmpty() || !r.files.isEmpty();
        return has && r.created < now - ATTACH_DAYS * DAY;
    }

    /** Records of a session ("" for all) still inside the retention window, in id order. */
    private List<Rec> kept(TreeMap<Long, Rec> t, String session, long now) {
        List<Rec> out = new ArrayList<>();
        for (Rec r : t.values()) {
            if ((session.isEmpty() || r.session.equals(session)) && r.created >= cutoff(now)) out.add(r);
        }
        return out;
    }

    private static Map<String, Object> json(Rec r, long now) {
        Map<String, Object> m = map("id", r.id, "session", r.session, "created", r.created);
        m.putAll(r.f);
        if (r.reply) m.put("delivered", r.delivered);
        m.put("images", r.images.size());
        m.put("previews", r.previews.size());
        m.put("files", new ArrayList<>(r.names));
        m.put("gone", gone(r, now) ? 1 : 0);
        return m;
    }

    private static List<Object> jsons(List<Rec> rs, long now) {
        List<Object> out = new ArrayList<>();
        for (Rec r : rs) out.add(json(r, now));
        return out;
    }

    // ------------------------------------------------------------------ small helpers

    private static long now() { return System.currentTimeMillis() / 1000; }

    private static String str(Rec r, String k) { return String.valueOf(r.f.getOrDefault(k, "")); }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static String need(Map<String, String> p, String k) {
        String v = p.get(k);
        if (v == null || v.isEmpty()) throw new Bad("missing " + k);
        return v;
    }

    private static long num(Map<String, String> p, String k, long def) {
        String v = p.get(k);
        if (v == null || v.isEmpty()) return def;
        try { return Long.parseLong(v.trim()); } catch (NumberFormatException e) { throw new Bad(k + " is not a number"); }
    }

    private static boolean flag(Map<String, String> p, String k) {
        String v = p.getOrDefault(k, "").trim();
        return v.equals("1") || v.equalsIgnoreCase("true") || v.equalsIgnoreCase("on");
    }

    private static byte[] b64(String s) {
        if (s == null) throw new Bad("missing base64");
        try { return Base64.getMimeDecoder().decode(s); } catch (IllegalArgumentException e) { throw new Bad("bad base64"); }
    }

    /** A form field holding base64 of a JSON array. */
    private static List<?> list(String field) {
        Object o = new Json(new String(b64(field), StandardCharsets.UTF_8)).value();
        if (!(o instanceof List<?> l)) throw new Bad("expected a JSON array");
        return l;
    }

    /** "s:12,t:40" as {s=12, t=40}; the id follows the last colon. */
    private static Map<String, Long> marks(String v) {
        Map<String, Long> m = new HashMap<>();
        if (v == null || v.isEmpty()) return m;
        for (String part : v.split(",")) {
            int c = part.lastIndexOf(':');
            if (c <= 0) continue;
            try { m.put(part.substring(0, c), Long.parseLong(part.substring(c + 1).trim())); }
            catch (NumberFormatException e) { throw new Bad("bad mark " + part); }
        }
        return m;
    }

    // ------------------------------------------------------------------ tiny JSON

    static String write(Object o) {
        StringBuilder b = new StringBuilder();
        write(b, o);
        return b.toString();
    }

    private static void write(StringBuilder b, Object o) {
        if (o == null) b.append("null");
        else if (o instanceof Number || o instanceof Boolean) b.append(o);
        else if (o instanceof Map<?, ?> m) {
            b.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : m.entrySet()) {
                b.append(sep);
                write(b, String.valueOf(e.getKey()));
                b.append(':');
                write(b, e.getValue());
                sep = ",";
            }
            b.append('}');
        } else if (o instanceof Collection<?> c) {
            b.append('[');
            String sep = "";
            for (Object x : c) { b.append(sep); write(b, x); sep = ","; }
            b.append(']');
        } else {
            String s = o.toString();
            b.append('"');
            for (int i = 0; i < s.length(); i++) {
                char ch = s.charAt(i);
                switch (ch) {
                    case '"' -> b.append("\\\"");
                    case '\\' -> b.append("\\\\");
                    case '\n' -> b.append("\\n");
                    case '\r' -> b.append("\\r");
                    case '\t' -> b.append("\\t");
                    default -> {
                        if (ch < 0x20 || ch == '\u2028' || ch == '\u2029') b.append(String.format("\\u%04x", (int) ch));
                        else b.append(ch);
                    }
                }
            }
            b.append('"');
        }
    }

    /** Reads one JSON value: objects become maps, arrays lists, numbers Long or Double. */
    static final class Json {
        private final String s;
        private int i;

        Json(String s) { this.s = s; }

        Object value() {
            Object v = next();
            skip();
            if (i != s.length()) throw new Bad("trailing JSON");
            return v;
        }

        private void skip() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        private char peek() {
            skip();
            if (i >= s.length()) throw new Bad("JSON ends early");
            return s.charAt(i);
        }

        private void expect(char c) {
            if (peek() != c) throw new Bad("JSON: expected " + c + " at " + i);
            i++;
        }

        private Object next() {
            char c = peek();
            if (c == '{') {
                i++;
                Map<String, Object> m = new LinkedHashMap<>();
                if (peek() == '}') { i++; return m; }
                do {
                    if (peek() != '"') throw new Bad("JSON: key expected at " + i);
                    String k = (String) next();
                    expect(':');
                    m.put(k, next());
                } while (peek() == ',' && ++i > 0);
                expect('}');
                return m;
            }
            if (c == '[') {
                i++;
                List<Object> l = new ArrayList<>();
                if (peek() == ']') { i++; return l; }
                do { l.add(next()); } while (peek() == ',' && ++i > 0);
                expect(']');
                return l;
            }
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                for (i++; ; i++) {
                    if (i >= s.length()) throw new Bad("JSON: open string");
                    char ch = s.charAt(i);
                    if (ch == '"') { i++; return b.toString(); }
                    if (ch != '\\') { b.append(ch); continue; }
                    char e = s.charAt(++i);
                    switch (e) {
                        case 'n' -> b.append('\n');
                        case 't' -> b.append('\t');
                        case 'r' -> b.append('\r');
                        case 'b' -> b.append('\b');
                        case 'f' -> b.append('\f');
                        case 'u' -> { b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; }
                        default -> b.append(e);
                    }
                }
            }
            for (String w : new String[] {"true", "false", "null"}) {
                if (s.startsWith(w, i)) { i += w.length(); return w.equals("null") ? null : Boolean.valueOf(w.equals("true")); }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(start, i);
            if (n.isEmpty()) throw new Bad("JSON: unexpected " + c + " at " + start);
            return n.matches("-?\\d+") ? (Object) Long.parseLong(n) : (Object) Double.parseDouble(n);
        }
    }
}
