/*
 * Turns message pictures into views. Sealed bytes come from the kept folder, then the trimmed
 * cache folder, then Link.current and Relay, and are written to disk under a per-key lock.
 * Decoding runs on a three-thread pool through E2E.decryptBytes and BitmapFactory with
 * power-of-two subsampling, filling one LRU cache for full pictures and one for thumbnails. GIF
 * bytes are set aside so an animated drawable can later replace the still frame. Callbacks come
 * back on the main thread through a Handler, and until init runs the folders are null, so every
 * disk step is skipped. Save parks the plain bytes in toSave until saveTo receives the picker's
 * uri.
 */
package com.brarerio.claudereader

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.ImageDecoder
import android.graphics.Typeface
import android.graphics.drawable.Animatable
import android.graphics.drawable.AnimatedImageDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/** The encrypted pictures on messages: fetched from the link or the relay, kept
 *  sealed on disk, decoded into memory caches, and shown as thumbnails or full
 *  screen. */
object Images {

    // Fetched pictures; trim keeps this folder under the size limit.
    private var dir: File? = null
    // Pictures fetched to keep. Trimming never touches them; letGo moves them back.
    private var kept: File? = null
    // The small preview copies.
    private var previewDir: File? = null

    /**
     * Previews and kept pictures go under filesDir, so only the fetched folder sits in cacheDir,
     * which the system may clear. mkdirs leaves existing folders as they are.
     */
    fun init(context: Context) {
        dir = File(context.cacheDir, "pictures").apply { mkdirs() }
        previewDir = File(context.filesDir, "previews").apply { mkdirs() }
        kept = File(context.filesDir, "kept-pictures").apply { mkdirs() }
    }

    /**
     * Decoded full pictures, up to 24 MB. Because sizeOf counts bytes rather than entries, the
     * limit is in bytes of bitmap memory.
     */
    private val cache = object : LruCache<String, Bitmap>(24 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }
    // Decoded thumbnails.
    private val small = object : LruCache<String, Bitmap>(16 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }
    // Loading and decoding, three at a time.
    private val pool = Executors.newFixedThreadPool(3)
    // Prefetching runs on its own single thread, apart from the pool.
    private val ahead = Executors.newSingleThreadExecutor()
    /**
     * Every done callback is posted through this, so the UI code that receives a bitmap after a
     * background decode runs on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * One lock object per key, created on first use and never removed. sealed and sealedPreview
     * synchronize on it, so two threads asking for the same picture fetch it once, and the second
     * reads the file the first saved. Previews lock on a "p"-prefixed key, so a preview and its
     * full picture can load at the same time.
     */
    private val locks = ConcurrentHashMap<String, Any>()

    // A bitmap shows only one frame of a GIF, so the keys and plain bytes of
    // GIFs are noted while decoding, to animate them later.
    private val gifKeys = ConcurrentHashMap.newKeySet<String>()
    /**
     * When an entry is evicted from here, loadAnimated reads the sealed bytes again and decrypts
     * them anew.
     */
    private val gifs = object : LruCache<String, ByteArray>(12 * 1024 * 1024) {
        override fun sizeOf(key: String, value: ByteArray) = value.size
    }

    /**
     * The disk and cache key. Message 42, picture 3 gives "42_3", or "r42_3" for a reply, so a
     * reply never shares a file with a message.
     */
    private fun name(id: Long, n: Int, reply: Boolean) = (if (reply) "r" else "") + "${id}_$n"

    /**
     * Writes to a .tmp sibling and then renames it onto f, so f only appears once it is fully
     * written. Any failure returns false, and the picture is then simply not kept on disk.
     */
    private fun save(f: File, b: ByteArray): Boolean = try {
        val tmp = File(f.path + ".tmp"); tmp.writeBytes(b)
        if (tmp.renameTo(f)) true else { tmp.delete(); false }
    } catch (_: Exception) { false }

    /**
     * Returns the sealed bytes for one picture, all under the key's lock. An empty answer from the
     * link falls through to the relay. With keep, a fresh fetch is saved straight into the kept
     * folder and trim is skipped; otherwise it goes to the fetched folder.
     */
    private fun sealed(prefs: Prefs, id: Long, n: Int, reply: Boolean, keep: Boolean = false): ByteArray {
        val key = name(id, n, reply)
        return synchronized(locks.getOrPut(key) { Any() }) {
            val k = kept?.let { File(it, "$key.bin") }
            // length() is 0 for a missing file, so this one test covers both a missing file and an
            // empty one.
            if (k != null && k.length() > 0) return k.readBytes()
            val f = dir?.let { File(it, "$key.bin") }
            if (f != null && f.length() > 0) {
                // Asked to keep: move it out of the trimmed folder.
                if (keep && k != null && f.renameTo(k)) return k.readBytes()
                // Marks it recently used for trim.
                f.setLastModified(System.currentTimeMillis()); return f.readBytes() }
            val b = Link.current?.picture(id, n, reply)?.takeIf { it.isNotEmpty() }
                ?: Relay(prefs.url, prefs.key).image(id, n, reply)
            val to = if (keep) k else f
            // Trim runs only after a successful save into the fetched folder, so the folder is
            // checked once per new picture.
            if (to != null && b.isNotEmpty() && save(to, b) && !keep) trim(prefs)
            b
        }
    }

    /** The sealed bytes on disk for a key, without fetching: "i" looks in the
     *  kept pictures and then the others, "p" in the previews. Null if none. */
    fun localSealed(what: String, id: Long, n: Int, reply: Boolean): ByteArray? {
        val key = name(id, n, reply)
        // Any other letter gives no folders, so the result is null.
        val dirs = when (what) {
            "i" -> listOf(kept, dir)
            "p" -> listOf(previewDir)
            else -> emptyList()
        }
        for (d in dirs) {
            val f = File(d ?: continue, "$key.bin")
            // A read error returns null at once rather than trying the next folder.
            if (f.length() > 0) return try { f.readBytes() } catch (_: Exception) { null }
        }
        return null
    }

    /**
     * Works like sealed, but for the preview copy. Trim never looks in the previews folder.
     */
    private fun sealedPreview(prefs: Prefs, id: Long, n: Int, reply: Boolean): ByteArray {
        val key = name(id, n, reply)
        return synchronized(locks.getOrPut("p$key") { Any() }) {
            val f = previewDir?.let { File(it, "$key.bin") }
            if (f != null && f.length() > 0) return f.readBytes()
            // blob with "p" asks the link for the preview. An empty answer goes to the relay, with
            // true passed as its extra argument.
            val b = Link.current?.blob("p", id, n, reply)?.takeIf { it.isNotEmpty() }
                ?: Relay(prefs.url, prefs.key).image(id, n, reply, true)
            if (f != null && b.isNotEmpty()) save(f, b)
            b
        }
    }

    /** Once the pictures folder passes the limit (at least 50 MB), deletes the
     *  least recently used files until it is down to nine tenths of it. */
    private fun trim(prefs: Prefs) {
        // A pictureMb below 50 is raised to 50. For example, 80 gives 83886080 bytes, and deletion
        // stops once the total is at or below 75497472.
        val limit = prefs.pictureMb.coerceAtLeast(50) * 1024L * 1024L
        // Only .bin files count, so a leftover .tmp neither adds to the size nor gets deleted.
        val all = dir?.listFiles { f -> f.name.endsWith(".bin") } ?: return
        var size = all.sumOf { it.length() }
        if (size <= limit) return
        // Files are sorted oldest lastModified first, and sealed touches a file on every read, so
        // the least recently used go first. The size is checked before each delete.
        for (f in all.sortedBy { it.lastModified() }) {
            if (size <= 9 * limit / 10) break
            size -= f.length()
            f.delete()
        }
    }

    /** Bytes used by the fetched pictures, the kept ones and the previews. */
    fun usage() = Triple(usageSize(dir), usageSize(kept), usageSize(previewDir))

    /**
     * Counts every file, including any .tmp, unlike trim. A folder that is missing or unreadable
     * counts as 0.
     */
    private fun usageSize(d: File?): Long = d?.listFiles()?.sumOf { it.length() } ?: 0L

    /** Moves these kept pictures back among the fetched ones, where trim can
     *  delete them. */
    fun letGo(ids: Collection<String>) {
        // Keys take the form built by name, as keys returns them; a key with no kept file is
        // skipped. A picture moved back is only trimmed when a later save runs trim.
        val d = dir ?: return
        for (key in ids) {
            val f = File(kept ?: continue, "$key.bin")
            if (f.exists()) f.renameTo(File(d, "$key.bin"))
        }
    }

    /** Fetches pictures ahead of time, in the background; nothing is shown. */
    fun prefetch(prefs: Prefs, id: Long, count: Int, reply: Boolean = false, previews: Int = 0, full: Boolean = false) {
        // Each picture is its own task on the single ahead thread, so prefetches run one at a
        // time, in order, and never take pool threads from on-screen loads; errors are swallowed
        // per picture. With count 4 and previews 2, pictures 0 and 1 fetch only previews and 2 and
        // 3 fetch full pictures, unless full also fetches all four into the kept folder.
        for (n in 0 until count) ahead.execute {
            try {
                if (n < previews) sealedPreview(prefs, id, n, reply)
                // With a preview, the full picture is only fetched when asked for.
                if (full || n >= previews) sealed(prefs, id, n, reply, full)
            } catch (_: Exception) {}
        }
    }

    /**
     * The disk names of pictures 0 until count, in the form letGo expects.
     */
    fun keys(id: Long, count: Int, reply: Boolean) = (0 until count).map { name(id, it, reply) }

    /** A JPEG copy at most 640 px on its longer side, or null if that fails or
     *  comes out empty or over 190000 bytes. */
    fun previewOf(jpeg: ByteArray): ByteArray? = try {
        val max = 640
        // Subsample by powers of two first, then scale the rest of the way.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, bounds)
        val longSide = Math.max(bounds.outWidth, bounds.outHeight)
        var sample = 1
        // The sample doubles while halving again still leaves the longer side at 640 or more. A
        // 3000 px side gives sample 4 (750 px), because 3000/8 = 375 falls under 640.
        while (longSide / (sample * 2) >= max) sample *= 2
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        val sampled = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, opts)
        // Continuing the example, 640/750 gives a scale of about 0.853, bringing the 750 px side
        // down to 640.
        val scale = max / Math.max(sampled.width, sampled.height).toFloat()
        // This only shrinks: a picture whose longer side is already at most 640 keeps its size.
        val scaled = if (scale < 1f) Bitmap.createScaledBitmap(sampled,
            (sampled.width * scale).toInt().coerceAtLeast(1),
            (sampled.height * scale).toInt().coerceAtLeast(1), true) else sampled
        val out = ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.JPEG, 60, out)
        out.toByteArray().takeIf { it.size in 1..190000 }
    } catch (_: Throwable) { null }

    /**
     * A shortcut for a message's own pictures, not a reply's.
     */
    fun load(prefs: Prefs, id: Long, n: Int, done: (Bitmap?) -> Unit) = load(prefs, id, n, false, done)

    /** The full picture, from memory or decoded in the background; null if it
     *  cannot be had. */
    fun load(prefs: Prefs, id: Long, n: Int, reply: Boolean, done: (Bitmap?) -> Unit) {
        val key = name(id, n, reply)
        // A memory hit calls done at once, on the calling thread; a miss calls it later, on the
        // main thread.
        cache.get(key)?.let { done(it); return }
        pool.execute {
            // The longer side is brought to 2000 px or less. The key is passed so that GIFs are
            // noted for animation.
            val bmp = try { decode(sealed(prefs, id, n, reply), 2000, key = key) } catch (_: Exception) { null }
            // Only a bitmap is cached, so a failure is tried again on the next load.
            if (bmp != null) cache.put(key, bmp)
            main.post { done(bmp) }
        }
    }

    private fun loadSmall(prefs: Prefs, id: Long, n: Int, reply: Boolean, px: Int, preview: Boolean, done: (Bitmap?) -> Unit) {
        val key = name(id, n, reply)
        // Any full bitmap already in memory serves as a thumbnail, so both caches are checked
        // before decoding.
        small.get(key)?.let { done(it); return }
        cache.get(key)?.let { done(it); return }
        pool.execute {
            // The preview when there is one; the full picture if not, or if it fails.
            val bmp = (if (preview) { try { decode(sealedPreview(prefs, id, n, reply), 2000, px) } catch (_: Exception) { null } } else null)
                ?: try { decode(sealed(prefs, id, n, reply), 2000, px, key) } catch (_: Exception) { null }
            if (bmp != null) small.put(key, bmp)
            main.post { done(bmp) }
        }
    }

    /**
     * Only the first three bytes are compared with the GIF signature, and anything of six bytes or
     * fewer is never taken as a GIF.
     */
    private fun isGif(b: ByteArray) = b.size > 6 && b[0] == 'G'.code.toByte() && b[1] == 'I'.code.toByte() && b[2] == 'F'.code.toByte()

    /** For a picture already decoded as a GIF, an animated drawable (Android 9
     *  and up); calls back only when there is one. */
    private fun loadAnimated(prefs: Prefs, id: Long, n: Int, reply: Boolean, done: (Drawable) -> Unit) {
        val key = name(id, n, reply)
        // Returns without calling back unless decode has seen this key as a GIF, so a still
        // picture never costs a second decryption.
        if (key !in gifKeys || Build.VERSION.SDK_INT < 28) return
        pool.execute {
            val drawable = if (Build.VERSION.SDK_INT >= 28) {
                try {
                    val b = gifs.get(key) ?: E2E.decryptBytes(sealed(prefs, id, n, reply)).also { gifs.put(key, it) }
                    val d = ImageDecoder.decodeDrawable(ImageDecoder.createSource(ByteBuffer.wrap(b)))
                    // Anything other than an AnimatedImageDrawable is dropped, and the still stays
                    // in place.
                    if (d is AnimatedImageDrawable) d else null
                } catch (_: Throwable) { null }
            } else null
            if (drawable != null) main.post { done(drawable) }
        }
    }

    /**
     * The ImageView now holds the drawable instead of the bitmap, and the drawable is started only
     * if it is Animatable.
     */
    private fun play(iv: ImageView, d: Drawable) {
        iv.setImageDrawable(d)
        (d as? Animatable)?.start()
    }

    /**
     * Decrypts the bytes, records GIFs when a key is given, and decodes with a power-of-two sample
     * taken from a bounds-only pass. For 4000 x 3000 with maxSide 2000, the first loop stops at
     * sample 2. With minShort 200, the second loop goes to 8, because 3000/16 = 187 falls under
     * 200, which leaves a short side of 375.
     */
    private fun decode(sealed: ByteArray, maxSide: Int, minShort: Int = 0, key: String? = null): Bitmap? {
        val bytes = E2E.decryptBytes(sealed)
        // Empty plain bytes give null, which callers treat as a picture that is not available.
        if (bytes.isEmpty()) return null
        if (key != null && isGif(bytes)) { gifKeys.add(key); gifs.put(key, bytes) }
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
        // Halve until the longer side fits maxSide.
        var sample = 1
        while (Math.max(opts.outWidth, opts.outHeight) / sample > maxSide) sample *= 2
        // Then, when asked, keep halving while the short side stays at least minShort.
        if (minShort > 0) while (Math.min(opts.outWidth, opts.outHeight) / (sample * 2) >= minShort) sample *= 2
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size,
            BitmapFactory.Options().apply { inSampleSize = sample })
    }

    /** The thumbnails of a message's pictures; a tap shows one full screen
     *  unless onTap says otherwise. */
    fun thumbnails(context: Context, prefs: Prefs, m: Message, heightDp: Int, onTap: (Int) -> Unit = {
        showFull(context, prefs, m.id, it)
    }): LinearLayout = thumbnails(context, prefs, m.id, m.images, false, heightDp, previews = m.previews, onTap = onTap)

    /** Lays out count cells made by make(index, height) in rows that wrap
     *  within maxWidth (one row when maxWidth is 0). */
    fun grid(context: Context, count: Int, heightDp: Int, maxWidth: Int, make: (Int, Int) -> View): LinearLayout {
        val d = context.resources.displayMetrics.density
        val gap = (8 * d).toInt()
        val h = (heightDp * d).toInt()
        // Cells are 1.4 times as wide as they are high: 100 dp at density 2 gives 200 px high and
        // 280 px wide.
        val w = (h * 1.4).toInt()
        // A row fits one cell plus one gap per cell, less the last gap: maxWidth 900, w 280 and
        // gap 16 give 916/296 = 3.
        var per = if (maxWidth <= 0) count else Math.max(1, (maxWidth + gap) / (w + gap))
        // Never one to a row when there are two or more: the cells shrink to fit two.
        // A cell wider than the room shrinks to it.
        val (ww, hh) = if (maxWidth > 0 && per < 2 && count >= 2) { per = 2; ((maxWidth - gap) / per) to ((maxWidth - gap) / per / 1.4).toInt() } else if (maxWidth > 0 && w > maxWidth) (maxWidth to (maxWidth / 1.4).toInt()) else (w to h)
        val wrap = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        var line: LinearLayout? = null
        for (n in 0 until count) {
            // A new row starts every per cells, and every row after the first gets a top gap.
            if (n % maxOf(1, per) == 0) { line = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
                val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                if (n > 0) lp.topMargin = gap
                wrap.addView(line, lp) }
            // make receives the cell height in pixels, which thumbnails passes to loadSmall as the
            // smallest short side to decode.
            val v = make(n, hh)
            val lp = LinearLayout.LayoutParams(ww, hh)
            // The last cell of a row gets no end margin, so a full row is per cells plus per - 1
            // gaps wide.
            if (n % maxOf(1, per) != per - 1) lp.marginEnd = gap
            line!!.addView(v, lp)
        }
        return wrap
    }

    /** Thumbnails of pictures from..count-1 of a message, as a grid. */
    fun thumbnails(context: Context, prefs: Prefs, id: Long, count: Int, reply: Boolean, heightDp: Int, from: Int = 0, previews: Int = 0, maxWidth: Int = 0, onTap: (Int) -> Unit = { showFull(context, prefs, id, it, reply) }): LinearLayout {
        // The grid numbers cells from 0, but n counts from from, so taps, loads and labels use the
        // picture's own index. A from past count gives an empty grid.
        return grid(context, maxOf(0, count - from), heightDp, maxWidth) { i, hPx ->
            val n = from + i
            val iv = ImageView(context).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                setBackgroundColor(Color.argb(30, 127, 127, 127))
                contentDescription = "Image ${n + 1} from Claude"; setOnClickListener { onTap(n) } }
            // Pictures below previews use the preview copy. The callback touches only this cell's
            // ImageView.
            loadSmall(prefs, id, n, reply, hPx, n < previews) { bmp ->
                if (bmp != null) { iv.setImageBitmap(bmp)
                    // A GIF replaces its still frame with the animation.
                    loadAnimated(prefs, id, n, reply) { play(iv, it) } }
                else iv.contentDescription = "Image not available" }
            iv }
    }

    /** One picture full screen, with Save, and with Reply and Draw when
     *  onReply is given. A tap on the picture closes it. */
    fun showFull(context: Context, prefs: Prefs, id: Long, n: Int, reply: Boolean = false, onReply: ((Bitmap) -> Unit)? = null) {
        val d = Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE) }
        val dp = context.resources.displayMetrics.density
        // The picture fills the screen and the buttons sit over its bottom edge.
        val root = FrameLayout(context)
        val iv = ZoomImageView(context) { d.dismiss() }
        root.addView(iv, FrameLayout.LayoutParams(-1, -1))
        // The loaded picture, which Reply and Draw hand on.
        var shown: Bitmap? = null

        // Reply and Draw are added only when onReply is given. Save is always there.
        val canShare = onReply != null
        val bar = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER
            setPadding((12 * dp).toInt(), (10 * dp).toInt(), (12 * dp).toInt(), (22 * dp).toInt())
            setBackgroundColor(Color.argb(150, 0, 0, 0))
        }
        // Each button gets an equal share of the bar through zero width and weight 1.
        fun row(label: String, tap: () -> Unit) = pill(context, label, Color.WHITE, Color.argb(60, 255, 255, 255)) {
            // The buttons do nothing until the picture has loaded.
            if (shown != null) tap() }.also { v ->
            val lp = LinearLayout.LayoutParams(0, (46 * dp).toInt(), 1f)
            lp.marginStart = (6 * dp).toInt(); lp.marginEnd = (6 * dp).toInt(); bar.addView(v, lp) }

        if (canShare) {
            // Dismisses the dialog before handing over the picture. The guard in row means shown
            // is set by the time this runs.
            row("↩  Reply") { d.dismiss(); onReply!!(shown!!) }
            row("✎  Draw") { d.dismiss(); draw(context, shown!!, onReply!!) }
        }
        // Save reads the sealed bytes itself and does not use shown, yet like the other buttons it
        // waits until the picture has loaded.
        row("⤓  Save") { save(context, prefs, id, n, reply) }
        root.addView(bar, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))

        d.setContentView(root, ViewGroup.LayoutParams(-1, -1))
        d.window?.setBackgroundDrawable(ColorDrawable(Color.BLACK))
        // A failed load leaves the screen black with the buttons inert.
        load(prefs, id, n, reply) { bmp ->
            if (bmp == null) return@load
            shown = bmp
            iv.setBitmap(bmp)
            // Once the still is up, a GIF's animation replaces it if it has a size.
            loadAnimated(prefs, id, n, reply) { if (it.intrinsicWidth > 0) iv.setAnimated(it) }
        }
        d.show()
        // Called after show.
        hideNavBar(d)
    }

    /**
     * The request code passed to startActivityForResult for the Save as picker.
     */
    const val SAVE_REQUEST = 11
    // The plain bytes waiting for the Save as picker's answer.
    @Volatile private var toSave: ByteArray? = null

    /** Saves the picture where the user picks: fetches and decrypts it off the
     *  main thread, then opens the Save as picker from the activity. Failures
     *  are shown as a toast. */
    private fun save(context: Context, prefs: Prefs, id: Long, n: Int, reply: Boolean) {
        val app = context.applicationContext
        // startActivityForResult needs an Activity. From any other context, a toast explains why
        // and nothing is fetched.
        val act = context as? Activity ?: run { say(app, "Not saved: no screen to ask where"); return }
        pool.execute {
            try {
                val bytes = E2E.decryptBytes(sealed(prefs, id, n, reply))
                // The type comes from the first bytes: GIF first, then PNG by 0x89 and P, then
                // WebP by W and E at offset 8. Anything else is saved as JPEG.
                val (mime, ext) = when {
                    isGif(bytes) -> "image/gif" to "gif"
                    bytes.size > 3 && bytes[0] == 0x89.toByte() && bytes[1] == 'P'.code.toByte() -> "image/png" to "png"
                    bytes.size > 12 && bytes[8] == 'W'.code.toByte() && bytes[9] == 'E'.code.toByte() -> "image/webp" to "webp"
                    else -> "image/jpeg" to "jpg"
                }
                // Locale.US keeps the stamp's digits the same whatever the phone's language; the
                // picker may still change the name.
                val stamp = SimpleDateFormat("yyyy-MM-dd HH.mm.ss", Locale.US).format(Date())
                val name = "PocketCrew $stamp.$ext"
                // This is set before the picker opens. A second Save before the answer replaces
                // it, so only the latest bytes are written.
                toSave = bytes
                val pick = Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType(mime)
                    .putExtra(Intent.EXTRA_TITLE, name)
                // startActivityForResult is posted to the main thread. If no activity handles the
                // intent, the held bytes are dropped.
                main.post {
                    try { act.startActivityForResult(pick, SAVE_REQUEST) }
                    catch (_: Exception) { toSave = null; say(app, "Not saved: this phone has no Save as screen") }
                }
            } catch (e: Exception) { say(app, "Not saved: ${e.message ?: e.javaClass.simpleName}") }
        }
    }

    /**
     * Posts the toast, so pool threads can call say.
     */
    private fun say(app: Context, s: String) = main.post { Toast.makeText(app, s, Toast.LENGTH_SHORT).show() }

    /** Writes the bytes held for the picker to the chosen uri. The bytes are
     *  let go either way; a null uri saves nothing. */
    fun saveTo(context: Context, uri: Uri?) {
        val app = context.applicationContext
        // toSave is taken and cleared before anything else, so a repeated or cancelled result
        // cannot write the same bytes twice.
        val bytes = toSave ?: return
        toSave = null
        if (uri == null) return
        pool.execute {
            try {
                val out = app.contentResolver.openOutputStream(uri)
                    ?: throw Exception("couldn't write it")
                // use closes the stream even when the write throws.
                out.use { it.write(bytes) }
                // The name the file got, if it can be read back.
                val name = try {
                    app.contentResolver.query(uri, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME),
                        null, null, null)?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
                } catch (_: Exception) { null }
                // Reaching this line means the write succeeded; the display name is only used for
                // the message.
                say(app, if (name != null) "Saved as $name" else "Saved")
            } catch (e: Exception) { say(app, "Not saved: ${e.message ?: e.javaClass.simpleName}") }
        }
    }

    private fun pill(context: Context, label: String, fg: Int, fill: Int, tap: () -> Unit) =
        TextView(context).apply {
            val dp = context.resources.displayMetrics.density
            text = label; setTextColor(fg); textSize = 15f
            // One line only, so buttons in a row keep one height.
            gravity = Gravity.CENTER; maxLines = 1; typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            // A corner radius of 23 dp is half the 46 dp height both button bars give, so the
            // buttons have round ends.
            background = GradientDrawable().apply { setColor(fill); cornerRadius = 23 * dp }
            setOnClickListener { tap() } }

    /** Hides the navigation bar on Android 11 and up; a swipe brings it back
     *  for a while. */
    private fun hideNavBar(d: Dialog) {
        // Below API 30, nothing is changed.
        if (Build.VERSION.SDK_INT < 30) return
        d.window?.insetsController?.apply {
            hide(WindowInsets.Type.navigationBars())
            systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
    }

    /** Draw over a picture with a choice of pen colours; "Use in reply" hands
     *  the result to onDone. */
    fun draw(context: Context, picture: Bitmap, onDone: (Bitmap) -> Unit) {
        val d = Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE) }
        val dp = context.resources.displayMetrics.density
        // The picture is drawn over through colour, undo and result, the only parts used here.
        val canvas = DrawView(context, picture)
        val root = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.BLACK) }

        // The pen colours.
        val cols = intArrayOf(0xFFE53935.toInt(), 0xFFFDD835.toInt(), 0xFF43A047.toInt(), 0xFF1E88E5.toInt(), 0xFFFFFFFF.toInt(), 0xFF000000.toInt())
        val row = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER }
        for (c in cols) {
            val sw = View(context); sw.background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(c) }
            // A tap sets the pen colour and redraws every ring, so the thick ring follows the
            // choice.
            sw.contentDescription = "Colour"; sw.setOnClickListener { canvas.colour = c; drawRing(row, cols, canvas, dp) }
            val lp = LinearLayout.LayoutParams((34 * dp).toInt(), (34 * dp).toInt()).apply { marginStart = (7 * dp).toInt(); marginEnd = (7 * dp).toInt() }
            row.addView(sw, lp) }
        // Runs once before any tap, so the ring marks the starting colour if it is one of cols.
        drawRing(row, cols, canvas, dp)
        root.addView(row, LinearLayout.LayoutParams(-1, -2).apply { topMargin = (14 * dp).toInt(); bottomMargin = (10 * dp).toInt() })

        // A height of 0 with weight 1 lets the canvas take all the height left between the
        // swatches and the button bar.
        root.addView(canvas, LinearLayout.LayoutParams(-1, 0, 1f))
        val bar = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL; setPadding((10 * dp).toInt(), (10 * dp).toInt(), (10 * dp).toInt(), (22 * dp).toInt()) }
        fun btn(label: String, fg: Int, fill: Int, tap: () -> Unit) =
            pill(context, label, fg, fill, tap).also { v ->
                val lp = LinearLayout.LayoutParams(0, (46 * dp).toInt(), 1f); lp.marginStart = (5 * dp).toInt(); lp.marginEnd = (5 * dp).toInt(); bar.addView(v, lp) }
        btn("Cancel", Color.WHITE, Color.argb(60, 255, 255, 255)) { d.dismiss() }
        btn("Undo", Color.WHITE, Color.argb(60, 255, 255, 255)) { canvas.undo() }
        // Dismisses the dialog before handing over the drawn bitmap.
        btn("Use in reply", Color.WHITE, Color.rgb(193, 95, 60)) { d.dismiss(); onDone(canvas.result()) }
        root.addView(bar)

        d.setContentView(root, ViewGroup.LayoutParams(-1, -1))
        d.window?.setBackgroundDrawable(ColorDrawable(Color.BLACK))
        d.show()
        hideNavBar(d) }

    /** Rings the chosen swatch thick and white, the others thin and grey. */
    private fun drawRing(row: LinearLayout, cols: IntArray, canvas: DrawView, dp: Float) {
        // Relies on the row's children matching cols by index. This holds because draw adds
        // exactly one swatch per colour and nothing else.
        for (i in 0 until row.childCount) {
            val bg = row.getChildAt(i).background as GradientDrawable
            bg.setStroke(((if (cols[i] == canvas.colour) 3 else 1) * dp).toInt(), if (cols[i] == canvas.colour) Color.WHITE else Color.GRAY) } }
}
