/*
 * Wraps the activity's crewCommand as a plain function value that takes a JSON command.
 */
package com.brarerio.claudereader

import org.json.JSONObject

/** Passes a crew command on to the activity's crewCommand. */
class CrewCommandHandler(private val activity: MainActivity) : (JSONObject) -> Unit {
    override fun invoke(command: JSONObject) {
        activity.crewCommand(command)
    }
}
