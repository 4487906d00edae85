/*
 * Shows the projects sheet, where each project pairs a Claude session with a Sol chat, and changes
 * those pairings by sending commands to the PC. show() fetches the PC state and session list on a
 * worker thread, then hands them to render() on the UI thread. render() builds one card per
 * project with projectCard() and line(). Each "Change" button dismisses the sheet and opens
 * pickClaude() or pickSol(). Those pickers, like addProject(), only build a JSON command and pass
 * it to send(), which posts it to the "control" session; the sheet is not reloaded afterwards.
 */
package com.brarerio.claudereader

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

/**
 * The projects screen. Lists each project's Claude session and Sol chat from
 * the PC's "collab" state and lets you change them by sending `collab-*`
 * control commands.
 */
class Projects(private val activity: Activity, private val prefs: Prefs) {

    /**
     * Converts dp to whole pixels, truncating toward zero; at density 2.75, dp(18) is 49.5 and
     * becomes 49.
     */
    private fun dp(v: Int) =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), activity.resources.displayMetrics).toInt()

    /**
     * These are getters, not stored values, so every view built here takes whatever colors Pal
     * holds at that moment.
     */
    private val accent get() = Pal.accent
    private val ink get() = Pal.ink
    private val muted get() = Pal.muted

    private fun toast(s: String) {
        Toast.makeText(activity, s, Toast.LENGTH_SHORT).show()
    }

    fun show() {
        // Every change made from this screen is sent with the reply key, so without one the screen
        // refuses to open and nothing is fetched.
        if (prefs.replyKey.isEmpty()) {
            toast("Add the reply key in Settings first")
            return
        }
        toast("Loading projects…")
        Thread {
            try {
                val r = Relay(prefs.url, prefs.key)
                val st = r.state()
                // The second part of the state result is read as the PC's report; null means the
                // PC has not reported, and render() then shows a note instead of a list.
                val pc = st.second
                val sess = try { r.sessions() } catch (e: Exception) { emptyList() }
                val list = ArrayList<Project>()
                val arr = pc?.optJSONArray("collab")
                // When the collab array is missing the loop runs zero times, so the !! below is
                // only reached with a non-null array.
                for (i in 0 until (arr?.length() ?: 0)) {
                    val o = arr!!.getJSONObject(i)
                    list.add(Project(o.optString("name"), o.optString("root"),
                        o.optString("solThread"), o.optString("solName"),
                        o.optString("claude")))
                }
                activity.runOnUiThread {
                    // Skips the dialog if the activity started finishing while the fetch ran.
                    if (!activity.isFinishing) render(list, sess, pc != null)
                }
            } catch (e: Exception) {
                activity.runOnUiThread {
                    toast("Couldn't load projects: ${problem(e)}")
                }
            }
        }.start()
    }

    /**
     * Runs on the UI thread with data already fetched; it never fetches on its own.
     */
    private fun render(list: List<Project>, sessions: List<SessionInfo>, pcSeen: Boolean) {
        val d = Dialog(activity)
        d.requestWindowFeature(Window.FEATURE_NO_TITLE)
        d.setCanceledOnTouchOutside(true)
        d.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setWindowAnimations(R.style.DrawerAnim)
            // Sits at the top of the window, which is why only the bottom corners of the card
            // below are rounded (the first four radii, for the top corners, are zero).
            setGravity(Gravity.TOP)
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setDimAmount(0.4f)
        }
        val card = LinearLayout(activity)
        card.orientation = LinearLayout.VERTICAL
        card.background = GradientDrawable().apply {
            setColor(Pal.surface)
            cornerRadii = floatArrayOf(0f, 0f, 0f, 0f, dp(28).toFloat(), dp(28).toFloat(), dp(28).toFloat(), dp(28).toFloat())
        }
        card.setPadding(dp(18), dp(16), dp(18), dp(14))

        val title = TextView(activity)
        title.text = "Claude + Sol projects"
        title.textSize = 20f
        title.setTextColor(ink)
        title.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        card.addView(title)
        val hint = TextView(activity)
        hint.text = "For each project: the Claude session and the Sol chat that work on it together through the collab relay."
        hint.textSize = 13f
        hint.setTextColor(muted)
        hint.setPadding(0, dp(4), 0, dp(12))
        card.addView(hint)

        val body = LinearLayout(activity)
        body.orientation = LinearLayout.VERTICAL
        // The missing-PC note takes precedence; in that case the list is always empty too, because
        // show() found no collab array to read.
        if (!pcSeen) body.addView(note("The PC hasn't reported in yet. Is the PC helper running?"))
        else if (list.isEmpty()) body.addView(note("No projects yet. Add one below."))
        for (p in list) body.addView(projectCard(d, p, sessions))

        val add = TextView(activity)
        add.text = "+  Add a project"
        add.textSize = 15f
        add.setTextColor(accent)
        add.typeface = Typeface.DEFAULT_BOLD
        add.gravity = Gravity.CENTER
        add.setPadding(dp(12), dp(12), dp(12), dp(12))
        add.background = GradientDrawable().apply {
            cornerRadius = dp(14).toFloat()
            setColor(Pal.accentSoft)
        }
        // The sheet closes before the add prompt opens, and it does not come back after sending.
        add.setOnClickListener { d.dismiss(); addProject() }
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        body.addView(add, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(6) })

        // Caps the list at 72% of the screen height.
        val scroll = object : ScrollView(activity) {
            override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
                // AT_MOST lets short content stay short; on a 2400 px tall screen the list stops
                // growing at 1728 px and scrolls.
                val max = (resources.displayMetrics.heightPixels * 0.72f).toInt()
                super.onMeasure(widthMeasureSpec,
                    MeasureSpec.makeMeasureSpec(max, MeasureSpec.AT_MOST))
            }
        }
        scroll.addView(body)
        card.addView(scroll)
        // Swipe the card to put it away.
        val sheet = Sheets.swipeToClose(d, card, true, scroll)
        d.setContentView(sheet)
        // Full width, and only as tall as the card needs.
        d.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        d.show()
    }

    private fun note(s: String): TextView {
        val t = TextView(activity)
        t.text = s
        t.textSize = 14f
        t.setTextColor(muted)
        t.setPadding(0, dp(6), 0, dp(10))
        return t
    }

    private fun projectCard(d: Dialog, p: Project, sessions: List<SessionInfo>): LinearLayout {
        // Maps session id to its info so stored ids can be turned into titles; if ids repeat, the
        // last one wins.
        val byId = sessions.associateBy { it.session }
        val box = LinearLayout(activity)
        box.orientation = LinearLayout.VERTICAL
        box.setPadding(dp(14), dp(12), dp(14), dp(8))
        box.background = GradientDrawable().apply {
            cornerRadius = dp(16).toFloat()
            setColor(Pal.field)
        }
        val name = TextView(activity)
        name.text = p.name
        name.textSize = 17f
        name.setTextColor(ink)
        name.typeface = Typeface.DEFAULT_BOLD
        box.addView(name)
        if (p.root.isNotEmpty()) {
            val f = TextView(activity)
            f.text = p.root
            f.textSize = 12f
            f.setTextColor(muted)
            box.addView(f)
        }
        // The Claude part.
        val claudeName = byId[p.claude]?.title
            ?: if (p.claude.isNotEmpty()) "a session not in the list" else "none yet"
        box.addView(line("Claude", accent, claudeName) { d.dismiss(); pickClaude(p, sessions) })
        // The Sol part.
        val solName = p.solName.ifEmpty {
            byId[p.solThread]?.title?.bareTitle()
                ?: if (p.solThread.isNotEmpty()) p.solThread.take(8) else "none yet"
        }
        box.addView(line("Sol", SOL_GREEN, solName) { d.dismiss(); pickSol(p, sessions) })
        val lp = LinearLayout.LayoutParams(-1, -2)
        lp.bottomMargin = dp(10)
        box.layoutParams = lp
        return box
    }

    private fun line(who: String, color: Int, value: String, onChange: () -> Unit): LinearLayout {
        val row = LinearLayout(activity)
        row.orientation = LinearLayout.HORIZONTAL
        row.gravity = Gravity.CENTER_VERTICAL
        row.setPadding(0, dp(8), 0, dp(4))
        val chip = TextView(activity)
        // The chip shows only the first letter, "C" or "S".
        chip.text = who.take(1)
        chip.textSize = 13f
        chip.setTextColor(Color.WHITE)
        chip.typeface = Typeface.DEFAULT_BOLD
        chip.gravity = Gravity.CENTER
        chip.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(color)
        }
        row.addView(chip, LinearLayout.LayoutParams(dp(26), dp(26)).apply { marginEnd = dp(10) })
        val label = TextView(activity)
        label.text = "$who:  $value"
        label.textSize = 14.5f
        label.setTextColor(ink)
        label.maxLines = 2
        // Zero width with weight 1 takes all the leftover space, keeping "Change" at the right
        // edge.
        row.addView(label, LinearLayout.LayoutParams(0, -2, 1f))
        val change = TextView(activity)
        change.text = "Change"
        change.textSize = 14f
        change.setTextColor(accent)
        change.typeface = Typeface.DEFAULT_BOLD
        change.setPadding(dp(10), dp(6), dp(4), dp(6))
        change.setOnClickListener { onChange() }
        row.addView(change)
        return row
    }

    private fun pickClaude(p: Project, sessions: List<SessionInfo>) {
        // Sessions that look like a project's own: its folder appears in the
        // title. Everything else is listed after, still offered.
        val folder = p.root.trimEnd('/', '\\').substringAfterLast('/').substringAfterLast('\\')
        // Leaves out Sol chats, collab- sessions and the general and control channels, so only
        // ordinary Claude sessions are offered.
        val claude = sessions.filter { !it.title.isSol() && !it.session.startsWith("collab-") && it.session != "general" && it.session != "control" }
        // false sorts before true, so titles ending in "(topdown-adventure)" come first; the
        // negated last value then puts the newest sessions first within each group.
        val ordered = claude.sortedWith(compareBy(
            { !it.title.endsWith("($folder)") },
            { -it.last }
        ))
        if (ordered.isEmpty()) { toast("No Claude sessions yet"); return }
        AlertDialog.Builder(activity)
            .setTitle("Claude session for ${p.name}")
            .setItems(ordered.map { (if (it.session == p.claude) "✓ " else "") + it.title }.toTypedArray()) { _, i ->
                val s = ordered[i]
                // Tapping the session already in use sends nothing.
                if (s.session == p.claude) return@setItems
                AlertDialog.Builder(activity)
                    .setTitle("Work with Sol in this session?")
                    .setMessage("\"${s.title}\" will be asked to start receiving Sol's messages for ${p.name}." +
                        (if (p.claude.isNotEmpty()) " The session doing it now will be asked to stop." else "") +
                        "\n\nIt works best when the session is open on the PC.")
                    .setPositiveButton("Yes") { _, _ ->
                        val cmd = org.json.JSONObject()
                            .put("cmd", "collab-claude").put("project", p.name)
                            .put("session", s.session).put("previous", p.claude)
                        send(cmd, "Sent. \"${s.title}\" will say when it's listening.")
                    }
                    .setNegativeButton("Cancel", null).show()
            }
            .setNegativeButton("Cancel", null).show()
    }

    private fun pickSol(p: Project, sessions: List<SessionInfo>) {
        // Newest chats first, ordered by the negated last value.
        val sols = sessions.filter { it.title.isSol() }.sortedBy { -it.last }
        if (sols.isEmpty()) { toast("No Sol chats yet. Write to Sol in the Codex app first."); return }
        AlertDialog.Builder(activity)
            .setTitle("Sol chat for ${p.name}")
            .setItems(sols.map { (if (it.session == p.solThread) "✓ " else "") + it.title.bareTitle() }.toTypedArray()) { _, i ->
                val s = sols[i]
                // Re-picking the current chat sends nothing.
                if (s.session == p.solThread) return@setItems
                val cmd = org.json.JSONObject()
                    .put("cmd", "collab-sol").put("project", p.name).put("thread", s.session)
                send(cmd, "Sent. Messages for Sol in ${p.name} go to \"${s.title.bareTitle()}\" from now on.")
            }
            .setNegativeButton("Cancel", null).show()
    }

    fun addProject() {
        val name = EditText(activity)
        name.setHint("Short name, e.g. lilpigs")
        name.setSingleLine()
        val folder = EditText(activity)
        folder.setHint("Folder on the PC, e.g. topdown-adventure")
        folder.setSingleLine()
        val box = LinearLayout(activity)
        box.orientation = LinearLayout.VERTICAL
        box.setPadding(dp(20), dp(8), dp(20), 0)
        box.addView(name)
        box.addView(folder)
        AlertDialog.Builder(activity)
            .setTitle("Add a project")
            .setMessage("Claude and Sol can then work on it together. Afterwards, pick its Claude session and Sol chat here.")
            .setView(box)
            .setPositiveButton("Add") { _, _ ->
                val n = name.text.toString().trim()
                val f = folder.text.toString().trim()
                // Both fields are required; returning here only skips the send, and the dialog
                // still closes.
                if (n.isEmpty() || f.isEmpty()) { toast("Give both a name and a folder"); return@setPositiveButton }
                val cmd = org.json.JSONObject().put("cmd", "collab-add").put("name", n).put("folder", f)
                send(cmd, "Sent. The PC answers in the General chat.")
            }
            .setNegativeButton("Cancel", null).show()
    }

    private fun send(cmd: org.json.JSONObject, doneMsg: String) {
        Thread {
            try {
                val r = Relay(prefs.url, prefs.key)
                // Posts to the "control" session using the reply key. The toast afterwards
                // confirms only that the post succeeded, not that the PC acted on it.
                r.reply("control", cmd.toString(), prefs.replyKey)
                activity.runOnUiThread { toast(doneMsg) }
            } catch (e: Exception) {
                activity.runOnUiThread { toast("Not sent: ${problem(e)}") }
            }
        }.start()
    }

    /**
     * One entry of the PC's collab array. Fields missing from the JSON arrive as empty strings,
     * which the cards show as "none yet".
     */
    private class Project(val name: String, val root: String, val solThread: String, val solName: String, val claude: String)
}
