/*
 * Starts a voice or video call to a person, then clears the selection and open chat and refreshes.
 * Demo people only get a notice.
 */
package `in`.pellavio.app

import org.json.JSONObject

suspend fun AppModel.startCallBody(person: Person, video: Boolean) {
    if (person.demo) {
        notice = "This is a design sample. Sign in on a second device to call a real account."
        return
    }
    api("/calls", JSONObject().apply {
        put("target", person.id)
        put("kind", if (video) "video" else "voice")
    })
    selected = null
    chat = null
    refresh()
}
