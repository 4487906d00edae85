/*
 * Sends the work order when its dialog's Send button is pressed: the folder chosen or typed,
 * the note, and the pins to use and the ones that must not be touched.
 */
package com.brarerio.claudereader

internal class WorkOrderSendListener(
    private val callback: () -> Unit,
    private val activity: MainActivity,
    private val nameField: android.widget.EditText,
    private val spinner: android.widget.Spinner,
    private val noteField: android.widget.EditText,
    private val orderLists: List<Any?>
) : android.content.DialogInterface.OnClickListener {
    override fun onClick(dialog: android.content.DialogInterface, which: Int) {
        MainActivity.sendWorkOrder(callback, activity, nameField, spinner, noteField, orderLists, dialog, which)
    }
}
