// Stand-in for the Pellavio backend (see README): a small in-memory server on the JDK's HTTP server
// that answers every /api path the app calls. Nothing is stored on disk; admins are named at start.
package `in`.pellavio.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class ApiError(val status: Int, message: String) : Exception(message)

class Backend(private val admins: Set<String>) {
    class User(val id: String, val username: String, val password: String, var name: String, val invite: String,
               val demo: Boolean = false, val portrait: Int = -1, var creatorStatus: String = "") {
        var bio = ""; var seen = 0L; var removed = false
    }
    class Application(val id: String, val user: User, var pitch: String, var portfolio: String) {
        var status = "pending"; var note = ""; var revision = 1
    }
    class Msg(val id: Long, val from: String, val to: String, val text: String, val clientId: String, val sentAt: Long) {
        var deliveredAt = 0L; var readAt = 0L
    }
    class Presence(val open: Boolean, val typing: Boolean, val at: Long)
    class Call(val id: String, val caller: User, val callee: User, val kind: String, val created: Long) { var status = "ringing" }
    class Live(val id: String, val host: User, val title: String) {
        val viewers = mutableSetOf<String>(); var beat = System.currentTimeMillis(); var ended = false
    }
    class Reel(val id: String, val creator: User, val caption: String, val video: ByteArray) {
        var status = "pending"; var note = ""; var revision = 1; val likes = mutableSetOf<String>()
    }
    class Report(val id: Int, val reporter: User, val user: User?, val reel: Reel?, val reason: String) {
        var status = "open"; var note = ""; var revision = 1
    }

    private val users = mutableListOf<User>()
    private val tokens = mutableMapOf<String, User>()
    private val applications = mutableListOf<Application>()
    private val blocks = mutableSetOf<Pair<String, String>>()
    private val messages = mutableListOf<Msg>()
    private val hidden = mutableMapOf<Pair<String, String>, Long>()
    private val presence = mutableMapOf<Pair<String, String>, Presence>()
    private val calls = mutableListOf<Call>()
    private val lives = mutableListOf<Live>()
    private val follows = mutableSetOf<Pair<String, String>>()
    private val reels = mutableListOf<Reel>()
    private val reports = mutableListOf<Report>()
    private var nextId = 1
    private var mediaUrl = ""

    init {
        listOf("Aanya Rao", "Kabir Sen", "Meera Iyer", "Rohan Das", "Isha Kapoor", "Vikram Nair").forEachIndexed { i, name ->
            users += User("demo-$i", name.lowercase().replace(' ', '.'), "", name, "", demo = true, portrait = i,
                creatorStatus = if (i < 3) "approved" else "").apply { bio = "Design sample" }
        }
    }

    /** Serves /api on [host]:[port] (0 picks a free port) and returns the server. */
    fun start(host: String, port: Int): HttpServer = HttpServer.create(InetSocketAddress(host, port), 0).apply {
        createContext("/api") { exchange -> serve(exchange) }
        start()
        mediaUrl = "ws://$host:${address.port}/rtc"
    }

    private fun now() = System.currentTimeMillis()
    private fun id(prefix: String) = "$prefix${nextId++}"

    private fun serve(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/api")
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val bytes = exchange.requestBody.readBytes()
        var status = 200
        var type = "application/json"
        val out = try {
            synchronized(this) {
                val user = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let(tokens::get)
                if (user == null && path != "/register" && path != "/login") throw ApiError(401, "Please sign in again")
                user?.seen = now()
                if (path.startsWith("/reels/") && path.endsWith("/video")) { type = "video/mp4"; video(user!!, path.split('/')[2]) }
                else {
                    val body = if (exchange.requestMethod == "POST" && path != "/reels/upload") JSONObject(String(bytes).ifBlank { "{}" }) else null
                    route(user, exchange.requestMethod, path, query, body, bytes).toString().toByteArray()
                }
            }
        } catch (e: ApiError) { status = e.status; JSONObject().put("error", e.message).toString().toByteArray() }
        catch (e: Exception) { status = 400; JSONObject().put("error", e.message ?: "Bad request").toString().toByteArray() }
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, out.size.toLong())
        exchange.responseBody.use { it.write(out) }
    }

    private fun route(me: User?, method: String, path: String, query: Map<String, String>, body: JSONObject?, raw: ByteArray): JSONObject {
        val parts = path.trim('/').split('/')
        if (method == "GET") return when {
            path == "/state" -> state(me!!)
            path == "/messages" -> thread(me!!, peer(me, query["target"]))
            path == "/inbox" -> inbox(me!!)
            path == "/live" -> JSONObject().put("live", JSONArray(activeLives().map(::liveJson)))
            path == "/creators" -> JSONObject().put("creators", JSONArray(visible(me!!).filter { it.creatorStatus == "approved" }.map { userJson(it) }))
            path == "/reels" -> JSONObject().put("reels", JSONArray(reels.reversed()
                .filter { if (query["mine"] == "1") it.creator == me else it.status == "approved" && !blocked(me!!, it.creator) }
                .map { reelJson(it, me!!) }))
            path == "/following" -> JSONObject().put("following", JSONArray(follows.filter { it.first == me!!.id }.map { it.second }))
            path == "/moderation" -> moderation(admin(me!!))
            else -> throw ApiError(404, "Not found")
        }
        val data = body ?: JSONObject()
        val ok = JSONObject().put("ok", true)
        return when {
            path == "/register" -> register(data)
            path == "/login" -> {
                val user = users.firstOrNull { !it.demo && !it.removed && it.username == data.optString("username").trim().lowercase() && it.password == data.optString("password") }
                    ?: throw ApiError(401, "Wrong username or password")
                session(user)
            }
            path == "/logout" -> { tokens.values.removeAll { it == me }; ok }
            path == "/profile" -> {
                val name = data.optString("name").trim()
                if (name.isEmpty() || name.length > 60) throw ApiError(400, "A name of 1 to 60 characters is required")
                if (data.optString("bio").length > 300) throw ApiError(400, "A bio has at most 300 characters")
                me!!.name = name; me.bio = data.optString("bio").trim(); JSONObject().put("user", userJson(me))
            }
            path == "/block" -> { blocks += me!!.id to peer(me, data.optString("target")).id; ok }
            path == "/report" -> { reports += Report(nextId++, me!!, peer(me, data.optString("target")), null, reason(data)); ok }
            path == "/messages" -> send(me!!, peer(me, data.optString("target")), data)
            path == "/messages/ack" -> {
                val ids = data.getJSONArray("ids").let { a -> List(a.length()) { a.getLong(it) } }.toSet()
                messages.filter { it.to == me!!.id && it.id in ids }.forEach {
                    if (it.deliveredAt == 0L) it.deliveredAt = now() / 1000
                    if (data.optString("kind") == "read" && it.readAt == 0L) it.readAt = now() / 1000
                }
                ok
            }
            path == "/chat/presence" -> {
                presence[me!!.id to peer(me, data.optString("target")).id] = Presence(data.optBoolean("open"), data.optBoolean("typing"), now()); ok
            }
            path == "/inbox/remove" -> {
                val peer = peer(me!!, data.optString("target"))
                hidden[me.id to peer.id] = messages.filter { pair(it, me, peer) }.maxOfOrNull { it.id } ?: 0L; ok
            }
            path == "/calls" -> startCall(me!!, peer(me, data.optString("target")), data.optString("kind"))
            parts[0] == "calls" && parts.size == 3 -> callAction(me!!, parts[1], parts[2])
            path == "/live/start" -> startLive(me!!, data.optString("title").trim())
            parts[0] == "live" && parts.size == 3 -> liveAction(me!!, parts[1], parts[2])
            path == "/creator/apply" -> apply(me!!, data)
            path == "/reels/upload" -> upload(me!!, query["caption"].orEmpty(), raw)
            parts[0] == "reels" && parts.size == 3 -> reelAction(me!!, parts[1], parts[2], data)
            parts[0] == "creators" && parts.size == 3 && parts[2] == "follow" -> {
                val creator = users.firstOrNull { it.id == parts[1] && it.creatorStatus == "approved" && !it.removed } ?: throw ApiError(404, "Creator not found")
                if (data.optBoolean("following")) follows += me!!.id to creator.id else follows -= me!!.id to creator.id
                ok
            }
            parts[0] == "moderation" && parts.size == 3 && parts[1] == "reports" -> {
                admin(me!!)
                val report = reports.firstOrNull { it.id.toString() == parts[2] } ?: throw ApiError(404, "Report not found")
                report.status = "dismissed"; report.note = data.optString("note"); report.revision++; ok
            }
            parts[0] == "moderation" && parts.size == 3 -> review(admin(me!!), parts[1], parts[2], data)
            else -> throw ApiError(404, "Not found")
        }
    }

    private fun reason(data: JSONObject) = data.optString("reason").trim().ifEmpty { throw ApiError(400, "A reason is required") }

    private fun register(data: JSONObject): JSONObject {
        val username = data.optString("username").trim().lowercase()
        if (!username.matches(Regex("[a-z0-9_.]{3,24}"))) throw ApiError(400, "A username has 3 to 24 letters, digits, dots or underscores")
        if (data.optString("password").length < 6) throw ApiError(400, "A password has at least 6 characters")
        if (!data.optBoolean("adult")) throw ApiError(400, "Pellavio is for adults only")
        if (users.any { it.username == username }) throw ApiError(409, "That username is taken")
        val user = User(id("u"), username, data.optString("password"), data.optString("name").trim().ifEmpty { username }, data.optString("invite").trim())
        users += user
        if (data.optBoolean("creator")) {
            applications += Application(id("a"), user, data.optString("creator_pitch").trim(), "")
            user.creatorStatus = "pending"
        }
        return session(user)
    }

    private fun session(user: User): JSONObject {
        val token = UUID.randomUUID().toString()
        tokens[token] = user
        return JSONObject().put("token", token).put("user", userJson(user))
    }

    private fun admin(me: User) = me.takeIf { it.username in admins } ?: throw ApiError(403, "Moderators only")

    private fun blocked(a: User, b: User) = (a.id to b.id) in blocks || (b.id to a.id) in blocks

    private fun visible(me: User) = users.filter { it != me && !it.removed && !blocked(me, it) }

    private fun peer(me: User, id: String?): User = visible(me).firstOrNull { it.id == id } ?: throw ApiError(404, "This account is not available")

    private fun pair(m: Msg, a: User, b: User) = (m.from == a.id && m.to == b.id) || (m.from == b.id && m.to == a.id)

    private fun typing(from: User, to: User) = presence[from.id to to.id]?.let { it.typing && now() - it.at < 6_000 } == true

    private fun userJson(user: User) = JSONObject().put("id", user.id).put("name", user.name).put("username", user.username)
        .put("bio", user.bio).put("online", now() - user.seen < 10_000).put("demo", user.demo).put("portrait", user.portrait)
        .put("creator_status", user.creatorStatus)

    private fun msgJson(m: Msg) = JSONObject().put("id", m.id).put("sender", m.from).put("text", m.text).put("sent_at", m.sentAt)
        .put("delivered_at", m.deliveredAt).put("read_at", m.readAt).put("client_id", m.clientId)

    private fun liveJson(live: Live) = JSONObject().put("id", live.id).put("host", live.host.id).put("host_name", live.host.name)
        .put("title", live.title).put("viewers", live.viewers.size)

    private fun reelJson(reel: Reel, me: User) = JSONObject().put("id", reel.id).put("creator", reel.creator.id)
        .put("creator_name", reel.creator.name).put("caption", reel.caption).put("video", "/reels/${reel.id}/video")
        .put("likes", reel.likes.size).put("liked", me.id in reel.likes).put("status", reel.status)

    private fun appJson(app: Application) = JSONObject().put("id", app.id).put("name", app.user.name).put("username", app.user.username)
        .put("status", app.status).put("pitch", app.pitch).put("portfolio", app.portfolio).put("note", app.note).put("revision", app.revision)

    private fun state(me: User) = JSONObject().put("user", userJson(me)).put("is_admin", me.username in admins)
        .put("creator_application", applications.lastOrNull { it.user == me }?.let(::appJson) ?: JSONObject.NULL)
        .put("profiles", JSONArray(visible(me).map(::userJson)))
        .put("calls", JSONArray(calls.filter { it.caller == me || it.callee == me }.reversed().map {
            JSONObject().put("id", it.id).put("caller", it.caller.id).put("callee", it.callee.id).put("caller_name", it.caller.name)
                .put("callee_name", it.callee.name).put("kind", it.kind).put("status", it.status).put("created", it.created)
        }))

    private fun thread(me: User, peer: User) = JSONObject()
        .put("messages", JSONArray(messages.filter { pair(it, me, peer) }.map(::msgJson))).put("typing", typing(peer, me))

    private fun send(me: User, peer: User, data: JSONObject): JSONObject {
        if (peer.demo) throw ApiError(400, "Design samples cannot receive messages")
        val text = data.optString("text").trim()
        if (text.isEmpty() || text.length > 2000) throw ApiError(400, "A message has 1 to 2000 characters")
        val clientId = data.optString("client_id")
        if (clientId.isEmpty() || messages.none { it.from == me.id && it.clientId == clientId })
            messages += Msg(nextId++.toLong(), me.id, peer.id, text, clientId, now() / 1000)
        return JSONObject().put("messages", thread(me, peer).getJSONArray("messages"))
    }

    private fun inbox(me: User): JSONObject {
        val threads = visible(me).mapNotNull { peer ->
            val thread = messages.filter { pair(it, me, peer) }
            val last = thread.lastOrNull()?.takeIf { it.id > (hidden[me.id to peer.id] ?: 0L) } ?: return@mapNotNull null
            JSONObject().put("peer", userJson(peer)).put("last", msgJson(last))
                .put("unread", thread.count { it.to == me.id && it.readAt == 0L }).put("typing", typing(peer, me)) to last.id
        }.sortedByDescending { it.second }.map { it.first }
        val deliveries = messages.filter { it.to == me.id && it.deliveredAt == 0L && !blocked(me, users.first { u -> u.id == it.from }) }
        return JSONObject().put("threads", JSONArray(threads)).put("deliveries", JSONArray(deliveries.map { JSONObject().put("id", it.id) }))
    }

    private fun busy(user: User) = calls.any { (it.caller == user || it.callee == user) && (it.status == "ringing" || it.status == "accepted") }

    private fun startCall(me: User, peer: User, kind: String): JSONObject {
        if (peer.demo) throw ApiError(400, "Design samples cannot be called")
        if (kind != "voice" && kind != "video") throw ApiError(400, "A call is voice or video")
        if (busy(me) || busy(peer)) throw ApiError(409, "Already in a call")
        calls += Call(id("c"), me, peer, kind, now() / 1000)
        return JSONObject().put("id", calls.last().id)
    }

    private fun media() = JSONObject().put("url", mediaUrl).put("token", UUID.randomUUID().toString())

    private fun callAction(me: User, id: String, action: String): JSONObject {
        val call = calls.firstOrNull { it.id == id } ?: throw ApiError(404, "Call not found")
        if (me != call.caller && me != call.callee) throw ApiError(403, "Not your call")
        when (action) {
            "accept", "decline" -> {
                if (me != call.callee || call.status != "ringing") throw ApiError(409, "This call is not ringing for you")
                call.status = if (action == "accept") "accepted" else "declined"
            }
            "end" -> if (call.status == "ringing" || call.status == "accepted") call.status = "ended"
            "token" -> return if (call.status == "accepted") media() else throw ApiError(409, "The call is not connected")
            else -> throw ApiError(404, "Not found")
        }
        return JSONObject().put("status", call.status)
    }

    private fun activeLives(): List<Live> {
        lives.filter { now() - it.beat > 30_000 }.forEach { it.ended = true }
        return lives.filter { !it.ended }
    }

    private fun startLive(me: User, title: String): JSONObject {
        if (me.creatorStatus != "approved") throw ApiError(403, "Only approved creators can go live")
        if (title.length !in 3..80) throw ApiError(400, "A title has 3 to 80 characters")
        lives.filter { it.host == me }.forEach { it.ended = true }
        lives += Live(id("l"), me, title)
        return liveJson(lives.last())
    }

    private fun liveAction(me: User, id: String, action: String): JSONObject {
        val live = (if (action == "token") activeLives() else lives).firstOrNull { it.id == id } ?: throw ApiError(404, "This live session has ended")
        if (action != "token" && live.host != me) throw ApiError(403, "Only the host can do that")
        when (action) {
            "token" -> { if (live.host != me) live.viewers += me.id; return media() }
            "heartbeat" -> if (!live.ended) live.beat = now()
            "end" -> live.ended = true
            else -> throw ApiError(404, "Not found")
        }
        return liveJson(live)
    }

    private fun apply(me: User, data: JSONObject): JSONObject {
        if (me.creatorStatus == "approved" || me.creatorStatus == "suspended") throw ApiError(409, "Your creator account is already reviewed")
        val pitch = data.optString("pitch").trim().ifEmpty { throw ApiError(400, "A pitch is required") }
        val app = applications.lastOrNull { it.user == me }?.takeIf { it.status == "pending" }
            ?: Application(id("a"), me, pitch, "").also { applications += it }
        app.pitch = pitch; app.portfolio = data.optString("portfolio").trim(); app.revision++
        me.creatorStatus = "pending"
        return appJson(app)
    }

    private fun upload(me: User, caption: String, video: ByteArray): JSONObject {
        if (me.creatorStatus != "approved") throw ApiError(403, "Only approved creators can upload")
        if (video.isEmpty()) throw ApiError(400, "The video is empty")
        reels += Reel(id("r"), me, caption.trim(), video)
        return JSONObject().put("reel", reelJson(reels.last(), me))
    }

    private fun video(me: User, id: String): ByteArray {
        val reel = reels.firstOrNull { it.id == id && (it.status == "approved" || it.creator == me || me.username in admins) }
        return reel?.video ?: throw ApiError(404, "Reel not found")
    }

    private fun reelAction(me: User, id: String, action: String, data: JSONObject): JSONObject {
        val reel = reels.firstOrNull { it.id == id } ?: throw ApiError(404, "Reel not found")
        when (action) {
            "like" -> if (reel.status != "approved") throw ApiError(404, "Reel not found")
                else if (data.optBoolean("liked")) reel.likes += me.id else reel.likes -= me.id
            "delete" -> if (reel.creator == me) reels -= reel else throw ApiError(403, "Only the creator can delete a reel")
            "report" -> reports += Report(nextId++, me, null, reel, reason(data))
            else -> throw ApiError(404, "Not found")
        }
        return reelJson(reel, me)
    }

    private fun moderation(me: User) = JSONObject()
        .put("creators", JSONArray(applications.reversed().map(::appJson)))
        .put("reels", JSONArray(reels.reversed().map { reelJson(it, me).put("note", it.note).put("revision", it.revision) }))
        .put("reports", JSONArray(reports.reversed().filter { it.status == "open" }.map {
            JSONObject().put("id", it.id).put("reporter", it.reporter.name).put("reason", it.reason).put("status", it.status)
                .put("note", it.note).put("revision", it.revision)
                .put("caption", it.reel?.caption ?: "Profile of ${it.user?.name} (@${it.user?.username})")
                .apply { it.reel?.let { reel -> put("reel", reelJson(reel, me)) } }
        }))

    /** Applies a decision only while the row still has the revision and status the moderator saw. */
    private fun review(me: User, kind: String, id: String, data: JSONObject): JSONObject {
        val decision = data.optString("decision")
        val note = data.optString("note").trim()
        fun check(status: String, revision: Int, allowed: Map<String, String>): String {
            if (status != data.optString("expected_status") || revision != data.optInt("revision"))
                throw ApiError(409, "This item changed meanwhile. Review it again.")
            return allowed[decision] ?: throw ApiError(400, "Cannot $decision an item that is $status")
        }
        when (kind) {
            "creator" -> {
                val app = applications.firstOrNull { it.id == id } ?: throw ApiError(404, "Application not found")
                app.status = check(app.status, app.revision, when (app.status) {
                    "pending" -> mapOf("approve" to "approved", "reject" to "rejected")
                    "approved" -> mapOf("suspend" to "suspended")
                    "suspended" -> mapOf("restore" to "approved")
                    else -> emptyMap()
                })
                app.note = note; app.revision++; app.user.creatorStatus = app.status
                if (app.status == "suspended") lives.filter { it.host == app.user }.forEach { it.ended = true }
            }
            "reel" -> {
                val reel = reels.firstOrNull { it.id == id } ?: throw ApiError(404, "Reel not found")
                reel.status = check(reel.status, reel.revision, when (reel.status) {
                    "pending" -> mapOf("approve" to "approved", "reject" to "rejected")
                    "approved" -> mapOf("reject" to "rejected")
                    else -> emptyMap()
                })
                reel.note = note; reel.revision++
            }
            "report" -> {
                val report = reports.firstOrNull { it.id.toString() == id } ?: throw ApiError(404, "Report not found")
                report.status = check(report.status, report.revision, mapOf("remove" to "removed"))
                report.note = note; report.revision++
                report.reel?.let { it.status = "removed" }
                report.user?.let { it.removed = true; tokens.values.removeAll { user -> user == it } }
            }
            else -> throw ApiError(404, "Not found")
        }
        return JSONObject().put("ok", true)
    }
}

/** Runs the server alone: arguments are the port, then the usernames of the admins. */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toInt() ?: 8080
    val server = Backend(args.drop(1).toSet()).start("127.0.0.1", port)
    println("Pellavio stand-in backend on http://127.0.0.1:${server.address.port}/api")
}
