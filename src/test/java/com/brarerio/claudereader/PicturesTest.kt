package com.brarerio.claudereader

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import androidx.core.content.FileProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import standin.RelayStandIn
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Base64

/**
 * NATIVE graphics mode gives real pixel data, so compressed JPEGs decode back to their size and
 * colour and hue() can read a corner pixel.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PicturesTest {
    /**
     * Started once before all tests and stopped once after them; every test talks to this same
     * relay, which is why the keying test has to line its ids up first.
     */
    companion object {
        lateinit var relay: RelayStandIn
        @BeforeClass @JvmStatic fun up() { relay = RelayStandIn.start(0, "rk", "pk") }
        @AfterClass @JvmStatic fun down() = relay.stop()
    }

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Connects the app's prefs to the shared relay with the same two keys it was started with;
     * JUnit makes one instance per test, so this runs for each test.
     */
    private val prefs = connect(relay, "rk", "pk")

    // FileProvider keeps its roots for the process, while each test here has data folders of its own.
    @Before fun newRoots() = (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()

    /**
     * Fills a w×h bitmap with one colour and compresses it as JPEG at quality 90; a single colour
     * survives the loss well enough for hue() to tell red, green and blue apart.
     */
    private fun jpeg(w: Int, h: Int, color: Int = Color.RED) = ByteArrayOutputStream().also {
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()

    private fun b64(b: ByteArray) = Base64.getEncoder().encodeToString(b)
    /**
     * Serialises the values as a JSON array and base64s its bytes, the form the images_b64,
     * previews_b64 and files_b64 fields take; list("x") becomes the base64 of ["x"].
     */
    private fun list(vararg o: Any) = b64(JSONArray(o.toList()).toString().toByteArray())
    /**
     * Wraps each JPEG as {"type":"jpg","b64":...}, so the order of j is the order the pictures
     * appear in a bubble.
     */
    private fun pics(vararg j: ByteArray) = list(*j.map { JSONObject().put("type", "jpg").put("b64", b64(it)) }.toTypedArray())

    /** A PC message (or with action pc_reply, a PC reply) in session s; its id. */
    private fun feed(s: String, vararg kv: String, action: String = "pc_message") = JSONObject(relay.feed(
        mapOf("action" to action, "session" to s, "title" to s, "text" to "Look") + kv.toList().chunked(2).associate { it[0] to it[1] })).getLong("id")

    /**
     * Builds a resumed MainActivity, opens session s under the title s and waits until the chat
     * adapter holds items rows; pass 0 for a chat with nothing fed, or the wait never ends.
     */
    private fun open(s: String, items: Int = 1) = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { a ->
        a.open(s, s)
        until("the chat") { a.adapter.count == items }
    }

    /**
     * Depth first, parent before children and children in index order, so filterIsInstance keeps
     * the on-screen order that destructuring and indexing below rely on.
     */
    private fun all(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()
    /**
     * Asks the adapter for a fresh view of row i, with no view to reuse, and flattens it.
     */
    private fun bubble(a: MainActivity, i: Int = 0) = all(a.adapter.getView(i, null, a.chat))
    /**
     * Null until a bitmap drawable is set, which is what the thumbnail waits poll for.
     */
    private fun bmp(v: ImageView) = (v.drawable as? BitmapDrawable)?.bitmap
    // The strongest channel of a picture's corner: 0 red, 1 green, 2 blue.
    private fun hue(b: Bitmap?) = b!!.getPixel(1, 1).let { listOf(Color.red(it), Color.green(it), Color.blue(it)) }.let { it.indexOf(it.max()) }
    private fun dialog() = all(ShadowDialog.getLatestDialog().window!!.decorView)

    /** Taps a bubble's picture and waits for the full view. */
    private fun full(thumb: ImageView): ImageView {
        // The click must open a dialog holding exactly one ZoomImageView; single() fails
        // otherwise.
        thumb.performClick()
        val z = dialog().filterIsInstance<ZoomImageView>().single()
        until("the full picture") { bmp(z) != null }
        return z
    }

    /**
     * One 400×300 red picture: its thumbnail is red, the full view is 400 wide, so it shows the
     * picture unscaled, and Reply from that dialog puts one chip into the attach row.
     */
    @Test fun aFedPictureShowsAsAThumbnailAndFullScreenAndGoesIntoTheReply() {
        feed("p1", "images_b64", pics(jpeg(400, 300)))
        val a = open("p1")
        val thumb = bubble(a).filterIsInstance<ImageView>().single()
        until("the thumbnail") { bmp(thumb) != null }
        assertEquals(0, hue(bmp(thumb)))
        assertEquals(400, bmp(full(thumb))!!.width)
        tap(ShadowDialog.getLatestDialog(), "↩  Reply")
        assertEquals(listOf("Picture 1  ✕"), all(a.findViewById(R.id.attachRow)).filterIsInstance<TextView>().map { it.text.toString() })
    }

    @Test fun aSavedPictureIsWrittenWhereThePickerSays() {
        val bytes = jpeg(40, 30)
        feed("p2", "images_b64", pics(bytes))
        val a = open("p2")
        full(bubble(a).filterIsInstance<ImageView>().single())
        tap(ShadowDialog.getLatestDialog(), "⤓  Save")
        // peek leaves the request queued; the next call then takes it.
        until("the picker") { shadowOf(a).peekNextStartedActivityForResult() != null }
        val pick = shadowOf(a).nextStartedActivityForResult
        assertEquals(listOf(Images.SAVE_REQUEST, Intent.ACTION_CREATE_DOCUMENT, "image/jpeg"),
            listOf(pick.requestCode, pick.intent.action, pick.intent.type))
        val out = File(app.filesDir, "saved.jpg")
        // A file Uri stands for the document the user picked.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(out)))
        until("the answer") { ShadowToast.getTextOfLatestToast() == "Saved" }
        // Byte-for-byte equal, so the fed JPEG is written as received rather than decoded and
        // compressed again.
        assertArrayEquals(bytes, out.readBytes())
    }

    /**
     * notes.txt is rendered here in a WebView dialog, while data.bin goes out as an ACTION_VIEW
     * intent; Viewer.handles holds the rule that splits them.
     */
    @Test fun aFileIsFetchedAndShownHereOrHandedToAnotherApp() {
        val id = feed("p3", "files_b64", list(JSONObject().put("name", "notes.txt").put("b64", b64("Buy milk".toByteArray())),
            JSONObject().put("name", "data.bin").put("b64", b64(byteArrayOf(1, 2, 3)))))
        val a = open("p3")
        // Links keep the order of the fed list, so links[0] is notes.txt and links[1] is data.bin.
        val links = bubble(a).filterIsInstance<TextView>().filter { it.text.startsWith("📎") }
        links[0].performClick()
        until("the viewer") { ShadowDialog.getLatestDialog() != null && dialog().any { it is WebView } }
        // Fetched files land in the cache under a folder named after the message id.
        assertEquals("Buy milk", File(a.cacheDir, "files/m$id/notes.txt").readText())
        assertTrue(shadowOf(dialog().filterIsInstance<WebView>().single()).lastLoadDataWithBaseURL.data.contains("Buy milk"))
        links[1].performClick()
        until("another app") { shadowOf(a).peekNextStartedActivity() != null }
        val view = shadowOf(a).nextStartedActivity
        // The authority is the package name plus .files, with a cache root, so the address maps
        // back to the same cached file.
        assertEquals(listOf(Intent.ACTION_VIEW, "content://${app.packageName}.files/cache/files/m$id/data.bin"),
            listOf(view.action, view.data.toString()))
        // The other app reads it through the granted address.
        assertArrayEquals(byteArrayOf(1, 2, 3), app.contentResolver.openInputStream(view.data)!!.use { it.readBytes() })
    }

    @Test fun anAttachedPictureAndFileGoWithTheReply() {
        val a = open("p4", 0)
        a.findViewById<View>(R.id.attach).performClick()
        tap(ShadowDialog.getLatestDialog(), "Take a picture")
        // The camera writes its picture where it was told to.
        val camera = shadowOf(a).nextStartedActivityForResult.intent
        // Plays the camera's part: the picture goes to the output Uri the app put in the intent.
        app.contentResolver.openOutputStream(camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!)!!.use { it.write(jpeg(64, 48)) }
        // No result data, as with a camera that writes to EXTRA_OUTPUT; the app has to read the
        // picture from the Uri it chose.
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null)
        val doc = File(app.cacheDir, "plan.txt").apply { writeText("Step one") }
        a.findViewById<View>(R.id.attach).performClick()
        tap(ShadowDialog.getLatestDialog(), "Files")
        until("the picker") { shadowOf(a).peekNextStartedActivityForResult() != null }
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(doc)))
        val row = a.findViewById<ViewGroup>(R.id.attachRow)
        // Chips appear in the order things were attached, each ending with its remove mark.
        assertEquals(listOf("Picture 1  ✕", "plan.txt  ✕"), all(row).filterIsInstance<TextView>().map { it.text.toString() })
        a.findViewById<TextView>(R.id.replyText).text = "Here you go"
        a.send()
        until("the reply") { relay.replies("p4").isNotEmpty() }
        val r = relay.replies("p4").single()
        // One picture, one preview made from it, and the file by name.
        assertEquals(listOf(1, 1, listOf("plan.txt")), listOf(r["images"], r["previews"], r["files"]))
        // Reads the reply's first stored picture or file and turns the returned text back into
        // bytes with ISO-8859-1, one byte per character.
        fun stored(what: String) = relay.read(mapOf("action" to what, "id" to "${r["id"]}", "n" to "0")).toByteArray(Charsets.ISO_8859_1)
        assertEquals("Step one", String(stored("reply_file")))
        // Width 64 shows the picture is stored at the size it was taken.
        assertEquals(64, stored("reply_image").let { BitmapFactory.decodeByteArray(it, 0, it.size).width })
        until("the row emptied") { row.childCount == 0 }
    }

    /**
     * Keeping a conversation offline copies its picture into kept-pictures, and a picture fed
     * later and fetched by a poll is copied there too.
     */
    @Test fun aConversationKeptOfflineKeepsItsPicturesAndTheOnesThatComeLater() {
        feed("p9", "images_b64", pics(jpeg(40, 30)))
        val a = open("p9")
        val svc = Robolectric.buildService(ReaderService::class.java).create()
        // Waits for the service's local copy and, below, for the session list to include p9 before
        // choosing Keep offline.
        until("the local copy") { Cache.shared(app, relay.url()).after("p9", 0).messages.isNotEmpty() }
        val kept = File(app.filesDir, "kept-pictures")
        until("the conversations") { a.sessions.any { it.session == "p9" } }
        a.sessionActions("p9")
        tap(ShadowDialog.getLatestDialog(), "Keep offline")
        until("the picture kept") { kept.list()?.size == 1 }
        feed("p9", "images_b64", pics(jpeg(40, 30)))
        // Asks the running service for an immediate poll, which fetches the second picture.
        svc.withIntent(Intent(app, ReaderService::class.java).setAction("poll_now")).startCommand(0, 1)
        until("the new one kept too") { kept.list()?.size == 2 }
        svc.destroy()
    }

    /**
     * The shadow engine reports success and the main looper drains so the service sees it before
     * readFrom; a spoken "skip" then marks the current message heard and moves on.
     */
    @Test fun aSpokenSkipSkipsWhatIsBeingRead() {
        val a = open("p5", 0)
        val svc = Robolectric.buildService(ReaderService::class.java).create()
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        shadowOf(Looper.getMainLooper()).idle()
        // Two messages for p5, ids 901 and 902, handed straight to the reader.
        svc.get().readFrom(listOf(Message(901, "p5", "p5", "First one", 1), Message(902, "p5", "p5", "Second one", 2)))
        assertEquals(901L, svc.get().current?.id)
        a.heard("skip")
        assertEquals(901L, prefs.heardIn("p5"))
        assertEquals(902L, svc.get().current?.id)
        assertTrue(tts.lastSpokenText.endsWith("Second one"))
        svc.destroy()
    }

    /**
     * Speech without a wake word goes into the reply box as said; a wake word set for a mode
     * switches prefs to that mode's session and keeps only the words after the comma.
     */
    @Test fun spokenWordsFillTheReplyBoxAndAWakeWordPicksTheChat() {
        prefs.setModeSession("sol", "p6", "Sol · Trip")
        val a = open("p7", 0)
        val box = a.findViewById<TextView>(R.id.replyText)
        a.heard("Looks good")
        assertEquals("Looks good", box.text.toString())
        a.heard("Hey Sol, pack light")
        assertEquals(listOf("p6", "pack light"), listOf(prefs.session, box.text.toString()))
    }

    // Rules: a reply's pictures never share a key with a message's; thumbnails take the preview
    // when there is one, else the full picture sampled down to the cell, while the full view keeps it.
    @Test fun picturesAreKeyedApartAndThumbnailsUsePreviewsOrSampleDown() {
        // The message and the reply get the same id: other chats take up the ids before them.
        while (feed("p0") < relay.replies("").size) {}
        // The loop above ends with a p0 id at least the reply count, so m, the next id, is above
        // it and the repeat count below is never negative. Only the first of the two pictures has
        // a preview.
        val m = feed("p8", "images_b64", pics(jpeg(64, 48, Color.RED), jpeg(1600, 1200, Color.RED)),
            "previews_b64", list(b64(jpeg(32, 24, Color.BLUE))))
        // Feeds p0 replies until there are m-1, so the next reply should take id m, which the
        // assertion checks.
        repeat(m.toInt() - 1 - relay.replies("").size) { feed("p0", action = "pc_reply") }
        assertEquals(m, feed("p8", "images_b64", pics(jpeg(64, 48, Color.GREEN)), action = "pc_reply"))
        val a = open("p8", 2)
        // In bubble order: the first picture, which has a preview, then the 1600×1200 one, which
        // has none.
        val (preview, sampled) = bubble(a, 0).filterIsInstance<ImageView>()
        until("the thumbnails") { bmp(preview) != null && bmp(sampled) != null }
        // The thumbnail is 32 wide and blue, so it came from the preview, not from the red
        // picture.
        assertEquals(listOf(32, 2), listOf(bmp(preview)!!.width, hue(bmp(preview))))
        // Halved while the short side stays at least the cell's height.
        val cell = sampled.layoutParams.height
        // For example, with a 200-pixel cell the 1200-pixel side halves to 600 and then 300,
        // stopping there since 150 would be under 200, and 300 lies in [200, 400).
        assertTrue("${bmp(sampled)!!.height} for $cell", bmp(sampled)!!.height in cell until 2 * cell)
        val reply = bubble(a, 1).filterIsInstance<ImageView>().single()
        until("the reply's thumbnail") { bmp(reply) != null }
        // Green shows the reply's picture was loaded under its own key, not the red one of the
        // message with the same id.
        assertEquals(1, hue(bmp(reply)))
        // The full view opens the 64-wide red original, not the preview.
        assertEquals(listOf(64, 0), bmp(full(preview))!!.let { listOf(it.width, hue(it)) })
    }

    /**
     * Matching ignores case, and a name with no extension or an unlisted one is refused.
     */
    @Test fun theViewerTakesWhatItCanRender() {
        assertEquals(listOf(true, true, true, true, false, false),
            listOf("Photo.JPG", "report.pdf", "page.htm", "notes.md", "README", "backup.tar.gz").map { Viewer.handles(it) })
    }
}
