/*
 * Builds dialogs that show the selected crew's reusable screens from stored JSON and let the user
 * submit actions back to the PC. `open` lists the crew's screenViews and passes the chosen one to
 * `show`. `show` builds views from the screen's template and field definitions, keeping each
 * editable view in a map keyed by id. Action buttons hand that map to `sendAction`, which reads
 * and checks the values before calling the send callback. Refresh fetches state through Relay on a
 * background thread, syncs CrewConfig and reopens the dialog with the updated screen definition.
 */
package com.brarerio.claudereader

import android.app.Activity
import android.app.AlertDialog
import android.text.InputFilter
import android.text.InputType
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

object CrewScreens {
    /**
     * A null array gives an empty list, so callers can treat missing arrays as empty; an element
     * that is not an object makes getJSONObject throw.
     */
    private fun rows(a: JSONArray?): List<JSONObject> = if (a == null) emptyList() else
        (0 until a.length()).map { a.getJSONObject(it) }

    fun open(activity: Activity, prefs: Prefs, send: (JSONObject) -> Unit,
             openOrders: () -> Unit) {
        // Returns silently when no crew is selected.
        val crew = CrewConfig.selected(prefs) ?: return
        val screens = rows(crew.optJSONArray("screenViews"))
        if (screens.isEmpty()) {
            Toast.makeText(activity, "This crew has no reusable screens",
                Toast.LENGTH_SHORT).show(); return
        }
        // The click index i lines up with screens because the titles are mapped from the same list
        // in the same order.
        AlertDialog.Builder(activity).setTitle("Crew screens")
            .setItems(screens.map { it.getString("title") }.toTypedArray()) { _, i ->
                show(activity, prefs, crew.getString("id"), screens[i], send, openOrders)
            }.setNegativeButton("Close", null).show()
    }

    fun show(activity: Activity, prefs: Prefs, crew: String, screen: JSONObject,
             send: (JSONObject) -> Unit, openOrders: () -> Unit) {
        val template = screen.getString("template")
        // Any other template value returns without showing anything.
        if (template !in listOf("list", "checklist", "notes", "report", "form", "dashboard", "orders")) return
        val data = screen.getJSONObject("data")
        val layout = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL; setPadding(24, 12, 24, 12)
        }
        val scroll = ScrollView(activity).apply { addView(layout) }
        // Keys are checklist item ids, "text" for notes, and field ids. A repeated key replaces
        // the earlier view, so only the last view with that id is read when sending.
        val controls = linkedMapOf<String, View>()
        // Assigned at the builder call below. Every listener that uses it can only run after that.
        lateinit var dialog: AlertDialog
        if (template == "orders") Button(activity).apply {
            isAllCaps = false; text = "Open Work orders"
            layout.addView(this); setOnClickListener { dialog.dismiss(); openOrders() }
        }
        if (template == "list" || template == "checklist") rows(data.optJSONArray("items")).forEach { row ->
            if (template == "checklist") CheckBox(activity).apply {
                text = row.getString("title"); isChecked = row.getBoolean("checked")
                contentDescription = text; layout.addView(this)
                controls[row.getString("id")] = this
            } else showLabel(activity, layout, row.getString("title"))
            // An item's optional "text" is shown as a second label under its title or checkbox.
            if (row.has("text")) showLabel(activity, layout, row.getString("text"))
        }
        if (template == "notes") EditText(activity).apply {
            setText(data.getString("text")); minLines = 4
            contentDescription = screen.getString("title")
            filters = arrayOf(InputFilter.LengthFilter(16000))
            layout.addView(this); controls["text"] = this
        }
        if (template == "report") showLabel(activity, layout, data.getString("text"))
        if (template == "dashboard") rows(data.optJSONArray("metrics")).forEach {
            showLabel(activity, layout, "${it.getString("label")}: ${it.getString("value")}")
        }
        rows(screen.optJSONArray("fields")).forEach { field ->
            val id = field.getString("id")
            val label = field.getString("label") + if (field.getBoolean("required")) " (required)" else ""
            showLabel(activity, layout, label)
            // Null when the data has no values object or no entry for this id.
            val value = data.optJSONObject("values")?.opt(id)
            val view: View = when (field.getString("type")) {
                "boolean" -> CheckBox(activity).apply {
                    // Checked only when the stored value equals Boolean true; a string "true"
                    // leaves it unchecked.
                    text = field.getString("label"); isChecked = value == true
                }
                "choice" -> Spinner(activity).apply {
                    val a = field.getJSONArray("choices")
                    // "Choose" sits at position 0, which sendAction sends as "". With choices
                    // ["A","B"] and a stored "B", the index is 2. A missing or unknown value gives
                    // -1, which is raised to 0.
                    val items = listOf("Choose") + (0 until a.length()).map { a.getString(it) }
                    adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, items)
                    setSelection(items.indexOf(value?.toString()).coerceAtLeast(0))
                }
                else -> EditText(activity).apply {
                    setText(value?.toString() ?: "")
                    if (field.getString("type") == "number") inputType =
                        InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or
                            InputType.TYPE_NUMBER_FLAG_SIGNED
                    if (field.getString("type") == "multiline") minLines = 3
                    // Fields without maxLength are capped at 8000 characters.
                    filters = arrayOf(InputFilter.LengthFilter(field.optInt("maxLength", 8000)))
                }
            }
            view.contentDescription = field.getString("label"); view.tag = "screen-field-$id"
            layout.addView(view); controls[id] = view
        }
        // Starts with the error from the screen's last result, if there is one, and later shows
        // send and refresh messages.
        val status = showLabel(activity, layout, screen.optJSONObject("last")?.optString("error") ?: "")
        dialog = AlertDialog.Builder(activity).setTitle(screen.getString("title")).setView(scroll)
            .setNegativeButton("Close", null).setNeutralButton("Refresh", null).create()
        // "orders" actions are skipped here because the template-level button above already opens
        // Work orders.
        rows(screen.optJSONArray("actions")).filter { it.getString("kind") != "orders" }.forEach { action ->
            Button(activity).apply {
                isAllCaps = false; text = action.getString("label"); layout.addView(this)
                setOnClickListener { sendAction(controls, screen, send, crew, action, status) }
            }
        }
        Button(activity).apply {
            isAllCaps = false; text = "Stop all crews"; layout.addView(this)
            setOnClickListener { send(JSONObject().put("cmd", "crew-stop-all")); status.text = "Stop sent to the PC." }
        }
        // Dialog buttons exist only once the dialog is shown. Setting the neutral listener here
        // replaces the builder's default handler, so Refresh no longer dismisses the dialog.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isAllCaps = false
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).isAllCaps = false
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener {
                val refresh = dialog.getButton(AlertDialog.BUTTON_NEUTRAL); refresh.isEnabled = false
                status.text = "Refreshing..."
                Thread {
                    try {
                        // A missing state (the PC has not reported) fails the cast, and the catch
                        // below reports it in the status label.
                        val state = Relay(prefs.url, prefs.key).state().second as JSONObject
                        activity.runOnUiThread {
                            // If the user closed the dialog during the request, the result is
                            // dropped.
                            if (!dialog.isShowing) return@runOnUiThread
                            CrewConfig.sync(prefs, state)
                            val updated = CrewConfig.all(prefs).find { it.optString("id") == crew }
                                ?.optJSONArray("screenViews")?.let { rows(it) }
                                ?.find { it.optString("id") == screen.getString("id") }
                            // When the screen is found again, the dialog is rebuilt from the fresh
                            // definition. Otherwise Refresh is enabled again.
                            if (updated != null) { dialog.dismiss(); show(activity, prefs, crew, updated, send, openOrders) }
                            else { refresh.isEnabled = true; status.text = "Screen is unavailable. Wait for the PC to connect." }
                        }
                    } catch (e: Exception) { activity.runOnUiThread {
                        refresh.isEnabled = true; status.text = "Could not refresh: ${e.message}" } }
                }.start()
            }
        }
        dialog.show()
    }
    private fun showLabel(a: Activity, root: LinearLayout, text: String) =
        TextView(a).apply { setText(text); setPadding(0, 10, 0, 10); root.addView(this) }

    private fun sendAction(controls: Map<String, View>, screen: JSONObject,
                           send: (JSONObject) -> Unit, crew: String, action: JSONObject,
                           status: TextView) {
        // Validation failures, parse errors and missing JSON keys all end in the catch, which
        // shows the message in the status label.
        try {
            val values = JSONObject()
            controls.forEach { (id, view) ->
                values.put(id, when (view) {
                    is CheckBox -> view.isChecked
                    is Spinner -> if (view.selectedItemPosition == 0) "" else view.selectedItem.toString()
                    is EditText -> if (rows(screen.optJSONArray("fields")).find { it.getString("id") == id }
                        ?.getString("type") == "number") view.text.toString().takeIf { it.isNotEmpty() }?.toDouble() ?: view.text.toString()
                    else view.text.toString()
                    else -> ""
                })
            }
            rows(screen.optJSONArray("fields")).forEach { f ->
                val value = values.opt(f.getString("id"))
                // A field with no view (null) or with "" fails the check; an unchecked checkbox
                // (false) still counts as present.
                if (f.getBoolean("required") && (value == null || value == "")) throw IllegalArgumentException("Missing ${f.getString("label")}")
                // Bounds apply only to Double values, and && binds tighter than ||. With min 0 and
                // max 10, 12.0 throws. The negated comparisons also reject NaN.
                if (value is Double && (f.has("min") && !(value >= f.getDouble("min")) || f.has("max") && !(value <= f.getDouble("max")))) throw IllegalArgumentException("Number is outside the allowed range")
            }
            // Each send carries the screen's revision and a new random UUID as its request id.
            send(JSONObject().put("cmd", "crew-screen-action").put("crew", crew)
                .put("screen", screen.getString("id")).put("action", action.getString("id"))
                .put("request", JSONObject().put("values", values)
                    .put("revision", screen.getLong("revision")).put("request", UUID.randomUUID().toString())))
            // The PC is not asked to confirm; the saved result is seen only through Refresh.
            status.text = "Sent to the PC. Refresh to see the saved result."
        } catch (e: Exception) { status.text = "Check the fields: ${e.message}" }
    }
}
