/*
 * Shows a web address or a file on the device in a dialog that slides in from the screen's right
 * edge, with a single WebView inside it. openUrl and openFile both go through show, which builds
 * the header, the progress bar and the WebView, connects the clients and back-key handling, and
 * then loads the address or hands the file to load. load picks how to render the file by its
 * extension. For a PDF, pdfPages runs off the UI thread and writes PNG pages plus an index page
 * into the app cache, and the WebView then opens that page as a file link. The more button calls
 * more, which builds open and share entries for Sheets.menu, and a weak reference to the dialog
 * keeps a second drawer from opening while one is showing.
 */
package com.brarerio.claudereader

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.webkit.MimeTypeMap
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.FileProvider

import java.io.File
import java.lang.ref.WeakReference
import java.util.Locale

/**
 * Web addresses and local files (PDFs, web pages, text and pictures),
 * shown in a side drawer dialog of their own.
 */
object Viewer {

    /**
     * These getters read Pal on every access, so each view takes the colour values current at the
     * moment it is built.
     */
    private val accent get() = Pal.accent
    private val ink get() = Pal.ink
    private val muted get() = Pal.muted

    /**
     * The dialog is held weakly so that a dismissed dialog, and the activity it belongs to, can
     * still be garbage collected, and show checks it first.
     */
    private var shownDialog: WeakReference<Dialog>? = null

    /**
     * These extensions have no branch of their own in load, so the WebView opens them directly
     * through a file link.
     */
    private val WEB_FILES = setOf("html", "htm", "svg")

    // Files shown as escaped plain text.
    private val TEXT_FILES = setOf("txt", "md", "csv", "json", "log", "xml")
    /**
     * Pictures are wrapped in an img tag scaled to the drawer's width instead of being opened
     * bare.
     */
    private val PICTURE_FILES = setOf("png", "jpg", "jpeg", "gif", "webp")

    /** Open a web address, or a file already on this device. */
    fun openUrl(a: Activity, url: String) = show(a, heading = url, url = url, file = null)
    /**
     * The given name, not the file's own name, becomes the heading and the title of the more menu.
     */
    fun openFile(a: Activity, f: File, name: String) =
        show(a, heading = name, url = null, file = f)

    /** The formats [load] can render. */
    fun handles(name: String): Boolean {
        // With "" as the default, a name without a dot gets an empty extension that matches no
        // set, so "README" is refused and "Photo.JPG" gives "jpg", which is accepted.
        val ext = name.substringAfterLast('.', "").lowercase()
        return ext == "pdf" || ext in WEB_FILES || ext in TEXT_FILES || ext in PICTURE_FILES
    }

    /**
     * Converts dp to pixels, truncating toward zero; for example, 28 dp at a density of 2.75 gives
     * 77 px.
     */
    private fun dp(a: Activity, v: Int) = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), a.resources.displayMetrics).toInt()

    @SuppressLint("SetJavaScriptEnabled")
    private fun show(a: Activity, heading: String, url: String?, file: File?) {
        // While a drawer is showing, any further open request is silently dropped.
        if (shownDialog?.get()?.isShowing == true) return
        val d = Dialog(a)
        shownDialog = WeakReference(d)
        d.requestWindowFeature(Window.FEATURE_NO_TITLE)
        d.setCanceledOnTouchOutside(true)
        d.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setWindowAnimations(R.style.SideDrawerAnim)
            setGravity(Gravity.END)
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setDimAmount(0.4f)
        }

        val card = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            val r = dp(a, 28).toFloat()
            background = GradientDrawable().apply {
                setColor(Pal.surface)
                // The radii come in x,y pairs for top-left, top-right, bottom-right and
                // bottom-left, so only the two left corners, which face the middle of the screen,
                // are rounded.
                cornerRadii = floatArrayOf(r, r, 0f, 0f, 0f, 0f, r, r)
            }
            // Clipping to the rounded background keeps the WebView's content from drawing over the
            // curved corners.
            clipToOutline = true
            elevation = dp(a, 8).toFloat()
        }

        // The WebView is created before the header because the back arrow and the more menu both
        // refer to it.
        val web = WebView(a)
        val title = TextView(a).apply {
            text = heading; textSize = 18f; setTextColor(ink); maxLines = 1
            ellipsize = android.text.TextUtils.TruncateAt.END
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        }
        // Back inside the page a link has taken us to. Only shown when
        // there is history to go back to.
        val back = TextView(a).apply {
            text = "\u2039"; textSize = 28f; setTextColor(accent)
            setPadding(dp(a, 2), 0, dp(a, 12), dp(a, 2))
            visibility = View.GONE
            contentDescription = "Back"
            setOnClickListener { if (web.canGoBack()) web.goBack() }
        }
        val head = LinearLayout(a).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(a, 16), dp(a, 12), dp(a, 10), dp(a, 8))
            addView(back)
            // A width of 0 with weight 1 lets the title take whatever space the icons leave, with
            // long headings cut off by an ellipsis.
            addView(title, LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(iconButton(a, R.drawable.ic_more, "More") {
                more(a, d, web, url, file, heading)
            }, LinearLayout.LayoutParams(dp(a, 36), dp(a, 36)))
            addView(iconButton(a, R.drawable.ic_close, "Close") { d.dismiss() },
                LinearLayout.LayoutParams(dp(a, 36), dp(a, 36)))
        }
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        card.addView(head, LinearLayout.LayoutParams(-1, -2))

        val bar = ProgressBar(a, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
            progressTintList = ColorStateList.valueOf(accent)
        }
        card.addView(bar, LinearLayout.LayoutParams(-1, dp(a, 3)))
        // A height of 0 with weight 1 lets the WebView fill all the height left below the header
        // and the bar.
        card.addView(web, LinearLayout.LayoutParams(-1, 0, 1f))

        // The app cache; file links are only followed below it.
        val cache = a.cacheDir.canonicalPath
        // The file-access setting is fixed when the drawer is built, so a drawer opened for an
        // address never gets file access.
        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            builtInZoomControls = true
            displayZoomControls = false
            setSupportZoom(true)
            useWideViewPort = true
            loadWithOverviewMode = true
            // File access only while showing a local file; file links are
            // further limited to the cache by the client below.
            allowFileAccess = file != null
            allowContentAccess = false
        }
        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(v: WebView,
                                                  req: WebResourceRequest): Boolean {
                val u = req.url
                // Any scheme other than web and file, such as mailto or tel, goes to another app;
                // if none can take it the error is swallowed, and returning true keeps the WebView
                // from loading it.
                when (u.scheme) {
                    "http", "https" -> return false       // follow links in place
                    "file" -> {
                        // canonicalPath resolves ".." parts and symlinks before the prefix test,
                        // and a missing path becomes "", which resolves to the process's working
                        // directory.
                        val target = File(u.path ?: "").canonicalPath
                        // A link loads in place only when it lies under the cache, as the PDF
                        // index page written by pdfPages does; any other file link is blocked and
                        // nothing opens.
                        return !target.startsWith(cache)  // own renderings only
                    }
                }
                try { a.startActivity(Intent(Intent.ACTION_VIEW, u)) } catch (_: Exception) {}
                return true
            }
            override fun doUpdateVisitedHistory(v: WebView, url: String?, isReload: Boolean) {
                // This runs on every navigation, so the back arrow appears and hides in step with
                // the history.
                back.visibility = if (v.canGoBack()) View.VISIBLE else View.GONE
            }
        }
        web.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(v: WebView, p: Int) {
                bar.progress = p
                // INVISIBLE rather than GONE keeps the 3 dp row in place, so the page does not
                // jump when loading ends.
                bar.visibility = if (p >= 100) View.INVISIBLE else View.VISIBLE
            }
            override fun onReceivedTitle(v: WebView, t: String?) {
                // Only web addresses take the page's title; blank titles
                // and bare addresses are ignored.
                if (url == null || t.isNullOrBlank() || t.startsWith("http")) return
                title.text = t
            }
        }
        // Downloads are handed to the browser.
        web.setDownloadListener { dlUrl, _, _, _, _ ->
            try { openInBrowser(a, dlUrl) } catch (_: Exception) {}
        }

        // Acting only on key-up avoids handling one press twice; with no history it returns false,
        // and the dialog's normal back handling closes it.
        d.setOnKeyListener { _, code, ev ->
            if (code == KeyEvent.KEYCODE_BACK && ev.action == KeyEvent.ACTION_UP
                && web.canGoBack()) { web.goBack(); true } else false
        }
        d.setOnDismissListener {
            // The WebView is destroyed with the dialog and must not be used after this.
            web.stopLoading(); web.destroy()
        }

        d.setContentView(card)
        // The drawer is 94% of the screen width at full height; on a screen 1080 px wide that is
        // 1015 px.
        d.window?.setLayout((a.resources.displayMetrics.widthPixels * 0.94f).toInt(), -1)
        d.show()

        // Loading starts only after the dialog is shown and the WebView is attached to it.
        if (url != null) web.loadUrl(url) else if (file != null) load(a, web, file)
    }

    private fun iconButton(a: Activity, res: Int, what: String, onTap: () -> Unit): ImageView =
        ImageView(a).apply {
            setImageResource(res); setColorFilter(muted)
            setPadding(dp(a, 6), dp(a, 6), dp(a, 6), dp(a, 6))
            // The white rounded shape only masks the ripple; an 18 dp radius on a 36 dp icon makes
            // the ripple circular.
            background = RippleDrawable(
                ColorStateList.valueOf(Pal.ripple), null,
                GradientDrawable().apply { setColor(0xFFFFFFFF.toInt()); cornerRadius = dp(a, 18).toFloat() })
            contentDescription = what
            setOnClickListener { onTap() }
        }

    private fun load(a: Activity, web: WebView, f: File) {
        // This uses the same extension rule as handles, so a file that handles accepts reaches a
        // branch here.
        val ext = f.name.substringAfterLast('.', "").lowercase()
        when {
            ext == "pdf" -> {
                // A WebView cannot show a PDF, so each page is drawn to a
                // PNG and the PNGs are laid out as an HTML page.
                web.loadDataWithBaseURL(null, page(
                    "<p style='padding:24px;font:16px sans-serif;color:#6E6A67'>Opening the PDF…</p>"),
                    "text/html", "utf-8", null)
                // Pages are rendered at twice the screen width, capped at 1600 px: a 720 px screen
                // gives 1440, and a 1080 px screen gives 1600.
                val wide = minOf(a.resources.displayMetrics.widthPixels * 2, 1600)
                // Any failure while rendering gives null and the error message; the result goes
                // back through runOnUiThread because the WebView is touched only on the UI thread.
                Thread {
                    val index = try { pdfPages(a, f, wide) } catch (_: Exception) { null }
                    a.runOnUiThread {
                        if (index == null) web.loadDataWithBaseURL(null, page(
                            "<p style='padding:24px;font:16px sans-serif'>This PDF couldn't be opened.</p>"),
                            "text/html", "utf-8", null)
                        else web.loadUrl(Uri.fromFile(index).toString())
                    }
                }.start()
            }
            // A file that cannot be read shows as an empty page, and htmlEncode makes any markup
            // in the text appear literally instead of being rendered.
            ext in TEXT_FILES -> {
                val text = try { f.readText() } catch (_: Exception) { "" }
                web.loadDataWithBaseURL(null, page(
                    "<pre style='white-space:pre-wrap;word-wrap:break-word;padding:12px 16px;margin:0;" +
                    "font:14px monospace'>${android.text.TextUtils.htmlEncode(text)}</pre>"),
                    "text/html", "utf-8", null)
            }
            // The base is the file's folder, so the picture is loaded by
            // its name.
            ext in PICTURE_FILES -> web.loadDataWithBaseURL(
                Uri.fromFile(f.parentFile).toString() + "/",
                page("<img src='${android.net.Uri.encode(f.name)}' style='display:block;width:100%;height:auto'>"),
                "text/html", "utf-8", null)
            else -> web.loadUrl(Uri.fromFile(f).toString())
        }
    }

    /**
     * Wraps a body fragment in a UTF-8 page whose viewport matches the device width, so content is
     * not laid out at desktop width.
     */
    private fun page(body: String) =
        "<!doctype html><html><head><meta charset='utf-8'>" +
        "<meta name='viewport' content='width=device-width, initial-scale=1'>" +
        "</head><body style='margin:0'>$body</body></html>"

    private fun pdfPages(a: Activity, f: File, wide: Int): File {
        // Cached by path, size and modification time, so reopening is
        // quick and a changed file is rendered again.
        val dir = File(a.cacheDir, "viewer/" +
            Integer.toHexString((f.canonicalPath + f.length() + f.lastModified()).hashCode()))
        // The key folder holds one rendered copy, and a changed path, size or modification time
        // gives a new folder.
        dir.mkdirs()
        val out = File(dir, "index.html")
        // index.html is written only after every page is done, so a run that fails partway leaves
        // no index and the next open renders again.
        if (out.exists()) return out
        val html = StringBuilder()
        ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY).use { fd ->
            PdfRenderer(fd).use { pdf ->
                // At most 300 pages are rendered.
                for (n in 0 until minOf(pdf.pageCount, 300)) {
                    pdf.openPage(n).use { page ->
                        val h = (wide.toLong() * page.height / maxOf(page.width, 1))
                            .toInt().coerceIn(1, 4000)
                        val bmp = Bitmap.createBitmap(wide, h, Bitmap.Config.ARGB_8888)
                        // The bitmap is filled with white first, since unpainted areas would
                        // otherwise stay transparent in the PNG.
                        bmp.eraseColor(Color.WHITE)
                        page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                        File(dir, "p$n.png").outputStream().use {
                            bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                        // Each bitmap's pixel memory is freed before the next page is drawn, so
                        // only one full-size page is held at a time.
                        bmp.recycle()
                        html.append("<img src='p$n.png' alt='Page ${n + 1}'>")
                    }
                }
            }
        }
        out.writeText("<!doctype html><html><head><meta charset='utf-8'>" +
            "<meta name='viewport' content='width=device-width, initial-scale=1, maximum-scale=8'>" +
            "<style>body{margin:0;padding:8px;background:#ECE8E5}" +
            "img{display:block;width:100%;height:auto;margin:0 0 8px;" +
            "background:#fff;box-shadow:0 1px 3px rgba(0,0,0,.25)}</style>" +
            "</head><body>$html</body></html>")
        return out
    }

    private fun more(a: Activity, d: Dialog, web: WebView, url: String?,
                     file: File?, name: String) {
        // Address entries and file entries are added independently, so the menu reflects whichever
        // of url and file was given.
        val entries = arrayListOf<MenuEntry>()
        // These use the page's current address, falling back to the one
        // it was opened with.
        if (url != null) {
            entries += MenuEntry("Open in the browser", R.drawable.ic_open) {
                openInBrowser(a, web.url ?: url) }
            entries += MenuEntry("Share the link", R.drawable.ic_share) {
                a.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND)
                    .setType("text/plain").putExtra(Intent.EXTRA_TEXT, web.url ?: url), "Share")) }
        }
        if (file != null) {
            // FileProvider builds a content URI under the authority "<package>.files", and the
            // file must lie in a path that provider shares.
            val uri = FileProvider.getUriForFile(a, "${a.packageName}.files", file)
            // An extension the MIME map does not know falls back to the generic binary type.
            val type = MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(file.extension.lowercase()) ?: "application/octet-stream"
            entries += MenuEntry("Open with another app", R.drawable.ic_open) {
                // The read grant lets the receiving app open the content URI for this one intent.
                try { a.startActivity(Intent.createChooser(Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, type).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                    "Open $name")) } catch (_: ActivityNotFoundException) {
                    Toast.makeText(a, "No other app opens this", Toast.LENGTH_SHORT).show() } }
            entries += MenuEntry("Save or share", R.drawable.ic_share) {
                a.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType(type)
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), "Save or share $name")) }
        }
        // The entries go to Sheets.menu with the heading name as the menu's title.
        Sheets.menu(a, name, entries)
    }
}
