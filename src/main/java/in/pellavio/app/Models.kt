/*
 * Holds the app's data records: people, calls, messages, pending messages, conversations, live
 * rooms and reels. Builder functions turn server JSON objects into them: a required key read with
 * get throws when missing, while optional keys fall back to empty, zero, false or -1. SessionStore
 * keeps the session token in private shared preferences.
 */
package `in`.pellavio.app

import android.app.Application
import org.json.JSONArray
import org.json.JSONObject

/** A profile; design-sample people are [demo] and show the portrait numbered [portrait]. */
data class Person(
    val id: String,
    val name: String,
    val username: String = "",
    val bio: String = "",
    val online: Boolean = false,
    val demo: Boolean = false,
    val portrait: Int = -1,
    val creatorStatus: String = "",
    val highlighted: Boolean = false,
)

/**
 * caller and callee are ids compared with the signed-in user's id. The UI tests status for
 * "ringing", "accepted" and "declined", and kind for "video".
 */
data class CallInfo(
    val id: String, val caller: String, val callee: String, val callerName: String,
    val calleeName: String, val kind: String, val status: String, val created: Long,
)

/** Times are Unix seconds; 0 means not yet. */
data class Message(
    val id: Long, val sender: String, val text: String, val sentAt: Long,
    val delivered: Long, val read: Long, val clientId: String,
)

data class PendingMessage(
    val clientId: String, val target: String, val text: String, val createdAt: Long,
    val failed: Boolean = false,
)

data class Conversation(val peer: Person, val last: Message, val unread: Int, val typing: Boolean)

data class LiveInfo(val id: String, val host: String, val name: String, val title: String, val viewers: Int)

/** A reel; moderation rows parse the same way. [video] is a path under the API. */
data class Reel(
    val id: String, val creator: String, val name: String, val caption: String, val video: String,
    val likes: Int, val liked: Boolean, val status: String,
)

/**
 * getJSONObject throws if any element is not an object.
 */
fun objects(array: JSONArray): List<JSONObject> = List(array.length()) { array.getJSONObject(it) }

/**
 * Only id and name are required. highlighted is derived, so creator_status "approved" gives a
 * ringed avatar.
 */
fun person(json: JSONObject) = Person(
    json.getString("id"), json.getString("name"), json.optString("username"), json.optString("bio"),
    json.optBoolean("online"), json.optBoolean("demo"), json.optInt("portrait", -1),
    json.optString("creator_status"), json.optString("creator_status") == "approved",
)

/**
 * A missing delivered_at or read_at becomes 0, meaning not yet.
 */
fun message(json: JSONObject) = Message(
    json.getLong("id"), json.getString("sender"), json.getString("text"), json.getLong("sent_at"),
    json.optLong("delivered_at"), json.optLong("read_at"), json.optString("client_id"),
)

fun live(json: JSONObject) = LiveInfo(
    json.getString("id"), json.getString("host"), json.getString("host_name"), json.getString("title"),
    json.optInt("viewers"),
)

/**
 * Only id is required, so moderation rows with fewer fields still parse.
 */
fun reel(json: JSONObject) = Reel(
    json.getString("id"), json.optString("creator"), json.optString("creator_name"), json.optString("caption"),
    json.optString("video"), json.optInt("likes"), json.optBoolean("liked"), json.optString("status"),
)

/** Keeps the session token across restarts. */
class SessionStore(app: Application) {
    private val prefs = app.getSharedPreferences("session", Application.MODE_PRIVATE)
    // A missing token reads as the empty string.
    fun read(): String = prefs.getString("token", "") ?: ""
    // apply() saves asynchronously without blocking the caller.
    fun write(token: String) { prefs.edit().putString("token", token).apply() }
}
