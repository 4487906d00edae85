/*
 * Keeps an optional peer-to-peer WebRTC data channel to the PC and carries JSON frames over it:
 * this phone's questions and picture requests, the PC's answers and pieces, and the PC's own
 * questions, which are answered from the local cache. Connection state lives on one handler
 * thread, and every WebRTC and relay callback is posted back to it. A generation counter lets
 * callbacks from an abandoned attempt be ignored. Signalling goes through the relay server: an
 * offer sealed with E2E, then polling for the answer. Callers block on per-request latches that
 * onFrame releases. A null result always means the caller should fall back to the server.
 */
package com.brarerio.claudereader

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

// A direct WebRTC connection from this phone to the PC, when one can be made. Whenever it gives
// no answer, the callers go through the server instead.

class Link(
    context: Context,
    private val prefs: Prefs,
    // The PC said something new.
    private val onNew: () -> Unit,
    // The link went up or down.
    private val onChange: (Boolean) -> Unit,
    // Called at most once per link, when the link has stopped answering.
    private val onStall: (String) -> Unit = {},
) {
    private val app = context.applicationContext
    // Every change to want, connecting, generation, failures, nextTry, pc and dc is made on this
    // thread; WebRTC callbacks post to its handler rather than acting directly.
    private val thread = HandlerThread("link").apply { start() }
    private val handler = Handler(thread.looper)
    private val random = SecureRandom()

    private var want = false
    // Volatile because ask, picture and the companion's linked read it from other threads.
    @Volatile var open = false
        private set
    private var connecting = false
    private var generation = 0           // bumped on every new attempt and every close, so a late callback is ignored
    // Counts attempts that failed before opening and picks the backoff in fail(); reset when a
    // channel opens and in networkChanged.
    private var failures = 0
    // Wall-clock milliseconds; maybeConnect does nothing before this time.
    private var nextTry = 0L
    // Hex id of the current attempt, 16 characters from 8 random bytes; the PC's answer must carry
    // the same value to be accepted.
    private var connId = ""
    private var pc: PeerConnection? = null
    private var dc: DataChannel? = null

    // The newest Link becomes current; shutdown clears it only if no newer one has replaced it.
    init { current = this }

    // Closes the link some time after nobody wants it any more.
    private val closeLater = Runnable { if (!want) close("not needed now") }

    private fun log(s: String) = Log.d(TAG, s)

    // When the PC last said anything.
    private var lastHeard = 0L

    // Pictures being waited for, by question number.
    private val picWaits = ConcurrentHashMap<Int, PicWait>()
    // Numbers both pictures and questions.
    private val nextQ = AtomicInteger(1)

    // One picture, gathered from its pieces.
    private class PicWait {
        // Counted down exactly when the picture is complete, the PC reports a miss, or the link
        // closes; in the last two cases result stays null.
        val latch = CountDownLatch(1)
        var parts: Array<ByteArray?>? = null
        var result: ByteArray? = null
    }

    // One answer, gathered from its pieces, which may arrive in any order.
    private class AskWait {
        val latch = CountDownLatch(1)
        /**
         * Each piece is either a ByteArray (from b64) or a String (from s), sized by the first
         * piece's of.
         */
        var parts: Array<Any?>? = null
        var result: Any? = null
    }

    // Keyed by the text "ph" plus a number, while picture waits are keyed by the bare Int; both
    // draw on nextQ.
    private val asks = java.util.concurrent.ConcurrentHashMap<String, AskWait>()

    // The version the PC said hello with; 0 until it does.
    @Volatile private var pcVersion = 0

    // Asks the PC one question and waits for the answer. Null means there was no answer. A PC
    // older than version 2 is never asked.
    fun ask(p: JSONObject, timeoutMs: Long = 10000): Any? {
        if (!open || pcVersion < 2 || stalled) return null
        // Example: if nextQ holds 7, this question is "ph7" and the next picture gets tag 8.
        val q = "ph" + nextQ.getAndIncrement()
        val w = AskWait()
        // Registered before sending so a fast first piece finds its wait.
        asks[q] = w
        try {
            if (!send(org.json.JSONObject().put("t", "get").put("q", q).put("p", p))) return null
            // How long to wait before anything at all has come back.
            val first = if (p.optString("action") == "blob") FIRST_MS else 5000L
            // Example for a blob with 30000 ms: if nothing arrives within 3000 ms, the link is
            // marked stalled and null is returned. If one piece has come, the call waits up to the
            // remaining 27000 ms for the rest.
            if (!waitFor(w.latch, { w.parts != null || w.result != null }, first, timeoutMs,
                    p.optString("action"))) return null
            // Null after a miss or a close, since those only release the latch.
            return w.result
        } finally {
            // Once removed, late pieces for q find no entry in onFrame and are dropped.
            asks.remove(q)
        }
    }

    // An answer that is a JSON document, or null.
    fun askJson(params: Map<String, String>): JSONObject? {
        val p = org.json.JSONObject()
        for ((k, v) in params) p.put(k, v)
        val t0 = System.currentTimeMillis()
        // History gets 30 s, everything else 10 s; the cast makes a byte answer come back as null
        // here.
        val res = ask(p, if (params["action"] == "history") 30000L else 10000L) as? String
        if (res == null) {
            log("asked the PC for " + params["action"] + ": no answer")
            return null
        }
        return try {
            // An answer that does not parse as a JSON object gives null, like no answer.
            val r = JSONObject(res)
            log("asked the PC for " + params["action"] + ": " + res.length + " characters in " +
                (System.currentTimeMillis() - t0) + " ms")
            r
        } catch (_: Exception) { null }
    }

    // One attachment, as the PC has it, or null.
    fun blob(what: String, id: Long, n: Int, reply: Boolean, timeoutMs: Long = 30000): ByteArray? =
        ask(org.json.JSONObject().put("action", "blob").put("kind", if (reply) "r" else "m")
            .put("what", what).put("id", id).put("n", n), timeoutMs) as? ByteArray

    // Answers a question from the PC out of this phone's cache and files, on the worker.
    private fun answer(q: String, p: org.json.JSONObject) {
        // Any exception or unknown action becomes null, which reply sends as a miss so the PC is
        // not left waiting.
        val out: Any? = try {
            when (p.optString("action")) {
                "ids" -> Cache.shared(app, prefs.url).ids().toString()
                "rows" -> Cache.shared(app, prefs.url).byIds(
                    longs(p, "m"), longs(p, "r")).toString()
                "blob" -> Images.localSealed(p.optString("what"), p.optLong("id"),
                    p.optInt("n"), p.optString("kind") == "r")
                else -> null
            }
        } catch (e: Exception) { log("answer: " + e); null }
        // Runs on the worker thread, so reply's sleeps never block the link thread.
        reply(q, out)
    }

    private fun longs(p: org.json.JSONObject, k: String): List<Long> {
        // A missing key gives an empty list; entries that are not numbers become 0 through
        // optLong.
        val a = p.optJSONArray(k) ?: return emptyList()
        return (0 until a.length()).map { a.optLong(it) }
    }

    // Sends an answer in pieces small enough for one data channel message, waiting while the
    // channel's buffer is full. No answer is sent as a miss.
    private fun reply(q: String, out: Any?) {
        if (out == null) { send(org.json.JSONObject().put("t", "res").put("q", q).put("miss", 1)); return }
        // 48 KiB is counted in bytes for binary answers and in characters for text answers.
        val chunk = 48 * 1024
        if (out is ByteArray) {
            // Ceiling division with at least one part: 100000 bytes give 3 parts (49152, 49152,
            // 1696), and an empty answer is one empty piece.
            val parts = maxOf(1, (out.size + chunk - 1) / chunk)
            for (i in 0 until parts) {
                // Backpressure: waits in 15 ms steps while more than 1 MiB is queued. It stops
                // waiting if the link closes, and the next send then fails and ends the reply.
                while (open && (dc?.bufferedAmount() ?: 0L) > 1024 * 1024) Thread.sleep(15)
                val piece = out.copyOfRange(i * chunk, minOf(out.size, (i + 1) * chunk))
                // NO_WRAP keeps the base64 on one line; a full 49152-byte piece becomes 65536
                // characters of text.
                if (!send(org.json.JSONObject().put("t", "res").put("q", q).put("i", i)
                        .put("of", parts).put("b64", android.util.Base64.encodeToString(piece, android.util.Base64.NO_WRAP)))) return
            }
        } else {
            // Anything that is not bytes is sent as its string form under s, which the asker joins
            // back together.
            val s = out.toString()
            val parts = maxOf(1, (s.length + chunk - 1) / chunk)
            for (i in 0 until parts) {
                while (open && (dc?.bufferedAmount() ?: 0L) > 1024 * 1024) Thread.sleep(15)
                if (!send(org.json.JSONObject().put("t", "res").put("q", q).put("i", i)
                        .put("of", parts).put("s", s.substring(i * chunk, minOf(s.length, (i + 1) * chunk)))))
                    return
            }
        }
    }

    // Pings the PC every fifteen seconds while the link is open, and drops a link the PC has been
    // quiet on for more than 45 seconds.
    private val keepalive = object : Runnable {
        // Runs on the link thread; once open is false it stops rescheduling itself, and close also
        // removes it.
        override fun run() {
            if (!open) return
            // Example: the PC was last heard 46 s ago, so the link fails; since it was open, the
            // next attempt comes 5 s later.
            if (System.currentTimeMillis() - lastHeard > 45000) {
                fail("the PC went quiet")
                return
            }
            send(org.json.JSONObject().put("t", "ping"))
            handler.postDelayed(this, 15000)
        }
    }

    // Volatile because callers check it; set by waitFor, cleared by any incoming message and when
    // a channel opens.
    @Volatile private var stalled = false
    // Keeps onStall to one call per opened link; it is reset only when a channel opens.
    private var stallReported = false

    // When the link opened.
    private var openedAt = 0L

    // Waits for an answer or a picture and says whether it came. Past the first wait, only a reply
    // that has started arriving is waited out; otherwise the link is marked stalled, the PC is
    // pinged, and the link is dropped if the PC stays quiet.
    private fun waitFor(latch: CountDownLatch, started: () -> Boolean, firstWait: Long, total: Long,
            what: String): Boolean {
        val t0 = System.currentTimeMillis()
        // The first wait never exceeds the whole allowance; a total of 2000 ms with firstWait 3000
        // waits only 2000.
        if (latch.await(minOf(firstWait, total), TimeUnit.MILLISECONDS)) return true
        // Example: total 15000 and 3000 ms spent gives up to 12000 ms more, but only once a piece
        // has arrived.
        if (started()) return latch.await(maxOf(0L, total - (System.currentTimeMillis() - t0)), TimeUnit.MILLISECONDS)
        // A closed link returns false without being marked stalled, so reconnection handles it.
        if (!open) return false

        val age = System.currentTimeMillis() - lastHeard
        // Only the first unanswered wait in a stall logs, reports and pings; later waits return
        // false at once through the checks in ask and picture.
        if (!stalled) {
            stalled = true
            log("no answer from the PC for " + what + " in " + firstWait + " ms " +
                "(last heard " + age + " ms ago): asking the server instead")
            if (!stallReported) {
                stallReported = true
                onStall("the direct link stopped answering ($what; the PC was last heard " +
                    "${age / 1000} s before; linked ${(System.currentTimeMillis() - openedAt) / 1000} s)")
            }
            // The ping is sent from the link thread, and the caller returns without waiting for
            // it.
            handler.post { send(org.json.JSONObject().put("t", "ping")) }
            // Any message within these 5 s clears stalled and keeps the link. Otherwise fail
            // closes it.
            handler.postDelayed({ if (open && stalled && System.currentTimeMillis() - lastHeard > 5000) fail("the PC stopped answering") }, 5000)
        }

        return false   // never wait the allowance out on a link we no longer trust
    }

    // Asks the PC for one picture over the link. Null sends the caller to the server.
    fun picture(id: Long, n: Int, reply: Boolean, timeoutMs: Long = 15000): ByteArray? {
        if (!open || stalled) return null   // we already know this one is not answering

        // Int tag from the same counter as questions; the PC echoes it back as q.
        val tag = nextQ.getAndIncrement()
        val w = PicWait()
        picWaits[tag] = w
        try {
            if (!send(JSONObject().put("t", "pic").put("q", tag).put("id", id).put("n", n).put("reply", reply)))
                return null

            // started counts as true once the first piece has created the parts array.
            return if (waitFor(w.latch, { w.parts != null }, FIRST_MS, timeoutMs,
                    "picture " + id)) w.result else null
        } finally {
            // A late piece for this tag finds no wait and is ignored.
            picWaits.remove(tag)
        }
    }

    // False when there is no channel or sending throws; binary is false, so each frame goes out as
    // a text message.
    private fun send(o: JSONObject): Boolean = try {
        val b = o.toString().toByteArray()
        dc?.send(DataChannel.Buffer(ByteBuffer.wrap(b), false)) ?: false
    } catch (e: Exception) { false }

    // Turning on cancels any pending close and tries to connect. Turning off schedules a close in
    // 30 s, so off then on within 30 s keeps the same link.
    fun want(on: Boolean) = handler.post {
        val was = want
        want = on
        if (on) { handler.removeCallbacks(closeLater); maybeConnect() }
        else if (was && (open || connecting)) handler.postDelayed(closeLater, 30000)
    }
    // Clears the backoff and uses close rather than fail, so no failure is counted; a new attempt
    // follows after 1.5 s.
    fun networkChanged() = handler.post { failures = 0; nextTry = 0; if (open || connecting) close("the network changed"); handler.postDelayed({ maybeConnect() }, 1500) }
    // close runs first on the link thread, then the thread quits and the worker stops; current is
    // cleared only if it still points here.
    fun shutdown() = handler.post { close("app closed"); thread.quitSafely(); worker.shutdown(); if (current === this) current = null }

    // False when there is no active network, it lacks internet capability, or the lookup throws.
    private fun online(): Boolean = try {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val n = cm.activeNetwork
        val c = cm.getNetworkCapabilities(n)
        c?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    } catch (_: Exception) { false }

    private fun maybeConnect() {
        // Only one attempt at a time, and none while a link is open.
        if (!want || open || connecting) return
        if (System.currentTimeMillis() < nextTry) return
        if (!E2E.on || prefs.url.isEmpty() || prefs.key.isEmpty()) return
        if (!online()) return
        // When WebRTC could not be loaded, factory returns null, no attempt is made and no retry
        // is scheduled from here.
        val f = factory(app) ?: return
        connect(f)
    }

    // A new Relay each call, so the current url and key are always used.
    private fun relay() = Relay(prefs.url, prefs.key)

    private fun connect(f: PeerConnectionFactory) {
        connecting = true
        // Each closure below captures gen and acts only while it still equals generation.
        val gen = ++generation
        val id = ByteArray(8).also { random.nextBytes(it) }
        // Each byte becomes two lowercase hex digits, for example 0x0a and 0xff give "0aff".
        connId = id.joinToString("") { "%02x".format(it) }
        log("connecting ($connId)")

        // Cloudflare's public STUN server. Without a direct route the link does not open.
        val ice = listOf(PeerConnection.IceServer.builder("stun:stun.cloudflare.com:3478").createIceServer())
        val cfg = PeerConnection.RTCConfiguration(ice).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            // With GATHER_ONCE gathering reaches COMPLETE, which releases gathered.
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_ONCE
            tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED
        }

        // Released when gathering completes; the offer waits on it for at most three seconds.
        val gathered = CountDownLatch(1)
        val peer = f.createPeerConnection(cfg, object : PeerConnection.Observer {
            override fun onSignalingChange(s: PeerConnection.SignalingState) {}
            override fun onIceConnectionChange(s: PeerConnection.IceConnectionState) {}
            override fun onIceConnectionReceivingChange(b: Boolean) {}
            override fun onIceGatheringChange(s: PeerConnection.IceGatheringState) {
                if (s == PeerConnection.IceGatheringState.COMPLETE) gathered.countDown()
            }
            override fun onIceCandidate(c: IceCandidate) {}
            override fun onIceCandidatesRemoved(c: Array<out IceCandidate>) {}
            override fun onAddStream(s: MediaStream) {}
            override fun onRemoveStream(s: MediaStream) {}
            override fun onDataChannel(d: DataChannel) {}
            override fun onRenegotiationNeeded() {}
            override fun onConnectionChange(s: PeerConnection.PeerConnectionState) {
                if (s == PeerConnection.PeerConnectionState.FAILED || s == PeerConnection.PeerConnectionState.DISCONNECTED ||
                    s == PeerConnection.PeerConnectionState.CLOSED)
                    // Only a state change for the current attempt fails it; the post hands the
                    // work to the link thread.
                    handler.post { if (gen == generation) fail("connection $s") }
            }
            override fun onAddTrack(r: RtpReceiver, s: Array<out MediaStream>) {}
        })
        // Counts as a failed attempt, so backoff applies.
        if (peer == null) { fail("no connection made"); return }
        pc = peer

        // Pieces carry their own index, so assembly does not depend on order.
        val init = DataChannel.Init().apply { ordered = true }
        // This side creates the channel before the offer, so onDataChannel is never needed.
        val d = peer.createDataChannel("link", init)
        dc = d
        d.registerObserver(object : DataChannel.Observer {
            override fun onBufferedAmountChange(prev: Long) {}
            override fun onStateChange() {
                // The state is read when the callback fires and acted on later on the link thread.
                val st = d.state()
                handler.post {
                    if (gen != generation) return@post
                    when (st) {
                        DataChannel.State.OPEN -> if (!open) {
                            // The link thread is the only one that changes these; a newly opened
                            // link starts unstalled, with fresh stall reporting.
                            open = true; connecting = false; failures = 0
                            lastHeard = System.currentTimeMillis()
                            stalled = false; stallReported = false; openedAt = lastHeard
                            log("linked directly to the PC")
                            onChange(true)
                            // Sent to the PC right after opening.
                            send(org.json.JSONObject().put("t", "have"))
                            // Start pinging (see [keepalive]).
                            handler.postDelayed(keepalive, 15000)
                        }
                        // The attempt's channel closing counts as a failure, with the backoff of
                        // fail.
                        DataChannel.State.CLOSED -> fail("closed")
                        else -> {}
                    }
                }
            }
            override fun onMessage(b: DataChannel.Buffer) {
                // Copies the payload out of the buffer; String(bytes) decodes it as UTF-8.
                val bytes = ByteArray(b.data.remaining()).also { b.data.get(it) }
                lastHeard = System.currentTimeMillis()
                stalled = false   // anything heard means the link is alive
                // Runs on the WebRTC callback thread, not the link thread; onFrame hands work for
                // the PC's questions to the worker.
                onFrame(String(bytes))
            }
        })

        // Steps: create offer, set it locally, wait for gathering, then sendOffer. Candidates are
        // never sent one by one, since onIceCandidate does nothing, so they travel inside the
        // offer.
        peer.createOffer(object : SdpObserverAdapter() {
            override fun onCreateSuccess(sdp: SessionDescription) {
                peer.setLocalDescription(object : SdpObserverAdapter() {
                    override fun onSetSuccess() {
                        handler.post {
                            if (gen != generation) return@post
                            // Give ICE gathering up to three seconds before the offer is sent.
                            Thread {
                                gathered.await(3, TimeUnit.SECONDS)
                                handler.post { if (gen == generation) sendOffer(gen, peer) }
                            }.start()
                        }
                    }
                    override fun onSetFailure(e: String?) { handler.post { if (gen == generation) fail("offer not set: $e") } }
                }, sdp)
            }
            override fun onCreateFailure(e: String?) { handler.post { if (gen == generation) fail("no offer: $e") } }
        }, MediaConstraints())

        // Give up on an attempt that has not opened in 25 seconds.
        handler.postDelayed({ if (gen == generation && !open) fail("no connection in time") }, 25000)
    }

    private fun sendOffer(gen: Int, peer: PeerConnection) {
        // Read after gathering, so the description includes the candidates found so far.
        val offer = peer.localDescription ?: return fail("no offer")

        val payload = JSONObject().put("conn", connId).put("sdp", offer.description).put("type", "offer")
        // Nothing is sent unsealed; a failed seal fails the attempt.
        val sealed = E2E.sealLink("offer", payload) ?: return fail("no key")
        // A copy of connId, since a later attempt replaces the field while this thread still runs.
        val c = connId

        // The signalling waits off the handler thread.
        Thread {
            try {
                // Posts the sealed offer under "pc"; the answer is polled for below.
                relay().signal("pc", sealed)

                // Up to fifteen seconds for the PC to answer.
                var after = 0L
                val until = System.currentTimeMillis() + 15000
                while (true) {
                    // Also stops as soon as a newer attempt or a close has bumped the generation.
                    if (System.currentTimeMillis() >= until || gen != generation) {
                        handler.post { if (gen == generation) fail("the PC didn't answer") }
                        return@Thread
                    }
                    // Polls every 0.7 s, about 21 times within the 15 s.
                    Thread.sleep(700)
                    for ((id, body) in relay().signals(after)) {
                        // Tracks the highest id seen, so later polls ask only for newer signals.
                        after = maxOf(after, id)
                        // Signals that cannot be opened as an answer are skipped.
                        val opened = E2E.openLink("answer", body) ?: continue
                        if (opened.optString("conn") != c) continue   // someone else's attempt
                        handler.post {
                            if (gen != generation) return@post
                            // Success needs no handler: the link counts as up only when the data
                            // channel reports OPEN.
                            peer.setRemoteDescription(object : SdpObserverAdapter() {
                                override fun onSetFailure(e: String?) { handler.post { if (gen == generation) fail("answer not set: $e") } }
                            }, SessionDescription(SessionDescription.Type.ANSWER, opened.getString("sdp")))
                        }
                        // The first matching answer ends the polling.
                        return@Thread
                    }
                }
            } catch (e: Exception) {
                // Any relay or parsing error fails the attempt, but only if it is still current.
                handler.post { if (gen == generation) fail("server: ${e.message}") }
            }
        }.start()
    }

    // Tells the PC, over the link, that a reply was sent.
    fun replied() { if (open) send(org.json.JSONObject().put("t", "sent")) }

    // Questions from the PC are answered on their own thread.
    private val worker = java.util.concurrent.Executors.newSingleThreadExecutor()

    // A message from the PC.
    private fun onFrame(s: String) {
        // Unparseable frames are dropped; lastHeard has already been updated by then.
        val o = try { JSONObject(s) } catch (_: Exception) { return }
        when (o.optString("t")) {
            "new" -> onNew()
            "hello" -> pcVersion = o.optInt("v", 1)
            "get" -> { val q = o.optString("q"); val p = o.optJSONObject("p") ?: org.json.JSONObject(); worker.execute { answer(q, p) } }
            "res" -> {
                // Questions already finished or released by close have no entry, so their pieces
                // are dropped.
                val a = asks[o.optString("q")] ?: return
                synchronized(a) {
                    // A miss releases the asker with result still null.
                    if (o.optInt("miss") == 1) { a.latch.countDown(); return@synchronized }
                    // The array is sized by the first piece to arrive; the count is clamped to
                    // between 1 and 5000.
                    val total = o.optInt("of", 1).coerceIn(1, 5000)
                    val parts = a.parts ?: arrayOfNulls<Any>(total).also { a.parts = it }
                    // An index outside the array is ignored; a repeated index overwrites the
                    // earlier piece.
                    val i = o.optInt("i"); if (i in parts.indices)
                        parts[i] = if (o.has("b64")) android.util.Base64.decode(o.optString("b64"), 0)
                            else o.optString("s")
                    if (parts.all { it != null }) {
                        // The first piece decides the kind: pieces of bytes are concatenated, and
                        // text pieces are joined in index order.
                        a.result = if (parts[0] is ByteArray) {
                            val out = java.io.ByteArrayOutputStream()
                            for (p in parts) out.write(p as ByteArray)
                            out.toByteArray()
                        } else parts.joinToString("") { it as String }
                        a.latch.countDown()
                    }
                }
            }
            "pic-miss" -> picWaits[o.optInt("q")]?.latch?.countDown()
            "pic" -> picWaits[o.optInt("q")]?.let { wt -> synchronized(wt) {
                val total = o.optInt("of", 1).coerceIn(1, 2000)   // a bounded number of pieces
                val parts = wt.parts ?: arrayOfNulls<ByteArray>(total).also { wt.parts = it }
                val i = o.optInt("i")
                // Flag 0 is base64 DEFAULT decoding.
                if (i in parts.indices) parts[i] = android.util.Base64.decode(o.optString("b64"), 0)
                // Checked after every piece; the latch is released once all pieces are in.
                if (parts.all { it != null }) {
                    val out = java.io.ByteArrayOutputStream()
                    for (p in parts) out.write(p!!)
                    wt.result = out.toByteArray()
                    wt.latch.countDown()
                }
            } }
        }
    }

    private fun fail(why: String) {
        // Must be read before close resets open.
        val was = open
        close(why)
        if (!was) {
            failures++
            val wait = when (failures) { 1 -> 15000L; 2 -> 60000L; 3 -> 300000L; else -> 15*60000L }
            nextTry = System.currentTimeMillis() + wait
        } else {
            // A link that had opened retries after 5 s and does not raise failures.
            nextTry = System.currentTimeMillis() + 5000
        }
        // At least 1 s: if nextTry has already passed, the retry comes 1 s later; maybeConnect
        // then checks want and the time again.
        handler.postDelayed({ maybeConnect() }, maxOf(1000L, nextTry - System.currentTimeMillis()))
    }

    private fun close(why: String) {
        // Bumped first, so callbacks from the old connection already queued on the handler are
        // ignored.
        generation++
        val was = open
        open = false
        connecting = false
        // ask refuses to run until the next connection's hello sets the version again.
        pcVersion = 0
        handler.removeCallbacks(keepalive)
        // A wait on this link has nothing left to wait for. Release it now rather than let it sit
        // out its allowance.
        for (w in picWaits.values) w.latch.countDown()
        // Released asks return their result field, which is null unless the answer was already
        // complete.
        for (w in asks.values) w.latch.countDown()
        // Errors from tearing down native objects are swallowed so close always finishes.
        try { dc?.unregisterObserver(); dc?.close(); dc?.dispose() } catch (_: Throwable) {}
        try { pc?.close(); pc?.dispose() } catch (_: Throwable) {}
        dc = null; pc = null
        // onChange(false) fires only when the link had actually opened.
        if (was) { log("the direct link ended ($why)"); onChange(false) } else log("not linked ($why)")
    }

    // Does nothing; observers override what they need.
    open class SdpObserverAdapter : SdpObserver {
        override fun onCreateSuccess(sdp: SessionDescription) {}
        override fun onSetSuccess() {}
        override fun onCreateFailure(e: String?) {}
        override fun onSetFailure(e: String?) {}
    }

    companion object {
        private const val FIRST_MS = 3000L
        private const val TAG = "PocketCrewLink"

        @Volatile var current: Link? = null
        /**
         * True only while the newest Link has an open channel.
         */
        val linked get() = current?.open == true

        /**
         * One factory per process, shared by every Link.
         */
        private var factory: PeerConnectionFactory? = null
        /**
         * Once set, loading is never tried again and every attempt is skipped.
         */
        private var broken = false

        /**
         * Synchronized on the companion, so two Links cannot initialise WebRTC at the same time.
         */
        @Synchronized private fun factory(ctx: Context): PeerConnectionFactory? {
            if (factory != null) return factory
            if (broken) return null
            return try {
                // initialize must run before the builder creates the factory.
                PeerConnectionFactory.initialize(
                    PeerConnectionFactory.InitializationOptions.builder(ctx.applicationContext)
                        .createInitializationOptions()
                )
                factory = PeerConnectionFactory.builder().setOptions(PeerConnectionFactory.Options()).createPeerConnectionFactory()
                factory
            } catch (t: Throwable) {
                // A missing native library must not take the app down with it.
                broken = true
                android.util.Log.w(TAG, "WebRTC is not available on this phone: $t")
                null
            }
        }
    }
}
