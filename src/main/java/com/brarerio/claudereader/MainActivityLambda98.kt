/*
 * Dialog click listener that passes the callback, the two EditTexts and the Spinner themselves
 * rather than snapshots of their contents, plus tags, dialog and button code, to
 * MainActivity.lambda98.
 */
package com.brarerio.claudereader

internal class MainActivityLambda98(
    private val callback: () -> Unit,
    private val activity: MainActivity,
    private val nameField: android.widget.EditText,
    private val spinner: android.widget.Spinner,
    private val noteField: android.widget.EditText,
    private val tags: List<Any?>
) : android.content.DialogInterface.OnClickListener {
    override fun onClick(dialog: android.content.DialogInterface, which: Int) {
        MainActivity.lambda98(callback, activity, nameField, spinner, noteField, tags, dialog, which)
    }
}
