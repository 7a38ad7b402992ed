/*
 * Holds the signed-in user's whole app state as Compose state and keeps it in step with a JSON
 * API, a two-second poll and LiveKit media rooms. Sign-in stores a token, and poll then calls
 * refresh over and over. Each refresh reloads the user, profiles and calls, joins or leaves the
 * media room to match the active call, and reloads the open chat, the inbox and live sessions,
 * plus reels content once ten seconds have passed. One-shot user actions go through action. Likes,
 * follows and sends run in their own keyed jobs over optimistic local state, and clearAccount
 * cancels them and resets everything.
 */
package `in`.pellavio.app

import android.app.Application
import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.livekit.android.LiveKit
import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject

class AppModel(app: Application) : AndroidViewModel(app) {
    /**
     * The token is read once at construction; signIn and clearAccount write it back so it survives
     * restarts.
     */
    private val store = SessionStore(app)
    /**
     * poll only calls refresh while this is not blank, and refresh compares it before and after
     * its request to drop stale responses.
     */
    var token by mutableStateOf(store.read()); private set
    var me by mutableStateOf<Person?>(null); private set
    var people by mutableStateOf<List<Person>>(emptyList()); private set
    var calls by mutableStateOf<List<CallInfo>>(emptyList()); private set
    var messages by mutableStateOf<List<Message>>(emptyList()); private set
    var conversations by mutableStateOf<List<Conversation>>(emptyList()); private set
    var pendingMessages by mutableStateOf<List<PendingMessage>>(emptyList()); private set
    var peerTyping by mutableStateOf(false); private set
    var liveSessions by mutableStateOf<List<LiveInfo>>(emptyList()); private set
    var activeLive by mutableStateOf<LiveInfo?>(null); private set
    var studio by mutableStateOf(false)
    var following by mutableStateOf<Set<String>>(emptySet()); private set
    /**
     * Latest like state the user wants per reel id while a like job is syncing; refreshContent
     * lays it over server data so a reload does not undo a tap.
     */
    private val likeDesired = mutableMapOf<String, Boolean>()
    /**
     * At most one running sync job per reel id; likeReel reuses an active one instead of starting
     * another.
     */
    private val likeJobs = mutableMapOf<String, Job>()
    private val followJobs = mutableMapOf<String, Job>()
    /**
     * Follow counterpart of likeDesired, keyed by creator id and merged into following by
     * refreshContent.
     */
    private val followDesired = mutableMapOf<String, Boolean>()
    /**
     * Send jobs keyed by a pending message's clientId so clearAccount can cancel them.
     */
    private val sendJobs = mutableMapOf<String, Job>()
    var creators by mutableStateOf<List<Person>>(emptyList()); private set
    var reels by mutableStateOf<List<Reel>>(emptyList()); private set
    var myReels by mutableStateOf<List<Reel>>(emptyList()); private set
    var creatorApplication by mutableStateOf<JSONObject?>(null); private set
    var isAdmin by mutableStateOf(false); private set
    var moderating by mutableStateOf(false)
    var moderation by mutableStateOf<JSONObject?>(null); private set
    /**
     * Null means no upload is running; uploadReel sets it to 0 at the start and back to null when
     * done or failed.
     */
    var uploadProgress by mutableStateOf<Float?>(null); internal set
    /**
     * Time in milliseconds of the last completed refreshContent; setting it to 0 makes the next
     * refresh reload content.
     */
    private var contentUpdated=0L
    var tab by mutableStateOf("Home")
    var selected by mutableStateOf<Person?>(null)
    var chat by mutableStateOf<Person?>(null)
    var error by mutableStateOf<String?>(null)
    var notice by mutableStateOf<String?>(null)
    var busy by mutableStateOf(false); private set
    var connected by mutableStateOf(false); internal set
    /**
     * Set false when a polled refresh throws, and true again after the next successful state load.
     */
    var networkOk by mutableStateOf(true); private set
    var micOn by mutableStateOf(true); private set
    var cameraOn by mutableStateOf(true); private set
    var speaker by mutableStateOf(true); private set
    var room by mutableStateOf<Room?>(null); private set
    var remoteVideo by mutableStateOf<VideoTrack?>(null); private set
    var localVideo by mutableStateOf<VideoTrack?>(null); private set
    var mediaStatus by mutableStateOf("Connecting securely…"); internal set

    /**
     * Id of the call whose room is joined, or "live:" plus the session id for a live room; refresh
     * compares it with the accepted call to decide whether to connect.
     */
    private var roomCall: String? = null
    /**
     * connectJob runs the connect and track loop; eventJob is launched inside it, so cancelling
     * connectJob also stops the event listener.
     */
    private var connectJob: Job? = null
    private var eventJob: Job? = null
    /**
     * Shared HTTP client with a 12 s connect, 60 s read and 120 s write timeout.
     */
    val client = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .build()

    /**
     * The first call in server order that is ringing or accepted; ended or declined calls are
     * ignored.
     */
    val activeCall get() = calls.firstOrNull { it.status == "ringing" || it.status == "accepted" }

    /**
     * The token is captured before switching to the IO dispatcher, so the request carries the
     * token current when api was called.
     */
    suspend fun api(path: String, data: JSONObject? = null): JSONObject {
        val authToken = token
        return withContext(Dispatchers.IO) { this@AppModel.apiRequest(path, authToken, data) }
    }

    /**
     * Only one action runs at a time. A call made while busy is dropped, not queued, unless it is
     * one that must [always] run. Cancellation is rethrown so it never shows up as an error message.
     */
    private fun action(always: Boolean = false, block: suspend () -> Unit) {
        if (busy && !always) return
        viewModelScope.launch {
            // Clearing error here removes a previous failure message as soon as a new action
            // starts.
            busy = true; error = null
            try { block() }
            catch (e: CancellationException) { throw e }
            catch (e: Exception) { error = e.message ?: "Please try again" }
            finally { busy = false }
        }
    }

    /**
     * Login and register send the same payload and differ only in path; the response must contain
     * token and user or the action fails with that parse error.
     */
    fun signIn(
        username: String,
        password: String,
        name: String,
        invite: String,
        adult: Boolean,
        register: Boolean,
        creator: Boolean = false,
        pitch: String = ""
    ) = action {
        val path = if (register) "/register" else "/login"
        val result = api(
            path,
            JSONObject()
                .put("username", username)
                .put("password", password)
                .put("name", name)
                .put("invite", invite)
                .put("adult", adult)
                .put("creator", creator)
                .put("creator_pitch", pitch)
        )
        // The token is persisted before it is set in memory, so poll starts refreshing only once
        // it is stored.
        store.write(result.getString("token")); token = result.getString("token")
        // refresh then loads everything else the screens need.
        me = person(result.getJSONObject("user")); refresh()
    }

    suspend fun refresh() {
        val current = token
        val result = api("/state")
        // A response that arrives after a sign-out or another sign-in is dropped.
        if (token != current) return
        me = person(result.getJSONObject("user"))
        // A user who is not an admin leaves moderation mode, and any moderation data already
        // loaded is dropped.
        isAdmin = result.optBoolean("is_admin")
        if (!isAdmin) {
            moderating = false
            moderation = null
        }
        creatorApplication = result.optJSONObject("creator_application")
        people = objects(result.getJSONArray("profiles")).map(::person)
        calls = objects(result.getJSONArray("calls")).map {
            CallInfo(
                it.getString("id"), it.getString("caller"), it.getString("callee"),
                it.getString("caller_name"), it.getString("callee_name"),
                it.getString("kind"), it.getString("status"), it.getLong("created")
            )
        }
        networkOk = true
        // A call wins over a live session: an active call stops the live room. For example, if
        // call "c1" is accepted while roomCall is null, connect runs and sets roomCall to "c1", so
        // later polls skip it. When no call is active and no live session is open, a leftover room
        // is disconnected.
        val call = activeCall
        if (call != null && activeLive != null) stopLive()
        if (call?.status == "accepted" && roomCall != call.id) connect(call)
        else if (call == null && roomCall != null && activeLive == null) disconnect()
        // The open chat's thread is reloaded on every refresh, which is how new messages show up.
        chat?.let { loadMessages(it.id) }
        refreshSocial()
        // With contentUpdated at 0 this is always true, so setting it to 0 forces a content reload
        // on the next refresh.
        if (System.currentTimeMillis()-contentUpdated>10_000) refreshContent()
    }

    /**
     * Never returns on its own and ends only when its coroutine is cancelled. A failed refresh
     * marks the network down, and the next try still waits the full two seconds.
     */
    suspend fun poll() {
        while (true) {
            if (!token.isBlank()) {
                try { refresh() }
                catch (e: CancellationException) { throw e }
                catch (_: Exception) { networkOk = false }
            }
            delay(2_000)
        }
    }

    fun startCall(person: Person, video: Boolean) = action { startCallBody(person, video) }

    /**
     * The server decides the call's new status, and refresh then connects or disconnects to match
     * it.
     */
    fun answer(call: CallInfo, accept: Boolean) = action {
        api("/calls/${call.id}/${if (accept) "accept" else "decline"}", JSONObject())
        refresh()
    }

    /** Runs even while busy, so leaving the app always ends the call. */
    fun endCall() = action(always = true) {
        val call = activeCall
        // The media room is torn down before the end request, so the call stops locally even if
        // that request fails.
        disconnect()
        // roomCall keeps the call's id, so a poll after a failed end request does not rejoin the
        // call that was left here; End stays on screen and retries the request.
        call?.let { roomCall = it.id; api("/calls/${it.id}/end", JSONObject()) }
        refresh()
    }

    /** Ends the active call and live session and drops chat focus. */
    fun background() {
        // endCall runs even while busy, but leaveLive and focusChat run outside action and are
        // never dropped.
        activeCall?.let { endCall() }
        activeLive?.let { leaveLive() }
        chat?.let { focusChat(it, false) }
    }

    /**
     * roomCall is set at once, so a poll that lands while this connect is still running does not
     * start a second connect for the same call.
     */
    private fun connect(call: CallInfo) {
        roomCall = call.id; mediaStatus = "Connecting securely…"; connected = false
        connectJob = viewModelScope.launch {
            try {
                val credentials = api("/calls/${call.id}/token", JSONObject())
                val livekit = LiveKit.create(getApplication())
                room = livekit
                // The event listener starts before connect, so it is already running when the room
                // connects.
                eventJob = launch { connectRoomEvents(livekit) }
                livekit.connect(credentials.getString("url"), credentials.getString("token"))
                livekit.localParticipant.setMicrophoneEnabled(true)
                livekit.localParticipant.setCameraEnabled(call.kind == "video")
                // Flags are set after the LiveKit calls return, so the screen does not show a
                // state the room has not reached.
                micOn = true; cameraOn = call.kind == "video"; connected = true
                mediaStatus = "Connected"; livekit.updateTracks()
                // Tracks are re-read every 500 ms until disconnect cancels this job, so
                // participants joining or leaving show up without events.
                while (true) { livekit.updateTracks(); delay(500) }
            } catch (e: CancellationException) { throw e }
            catch (_: Exception) {
                // roomCall stays set after a failure, so refresh will not retry the join; the user
                // has to end the call.
                mediaStatus = "Could not connect. End the call and retry."
                error = "Call connection failed. Check your network."
            }
        }
    }

    /**
     * Shows the local camera track and the camera of the first remote participant that has one;
     * each is null when no such track exists.
     */
    private fun Room.updateTracks() {
        localVideo = localParticipant.getTrackPublication(Track.Source.CAMERA)?.track as? VideoTrack
        remoteVideo = remoteParticipants.values.firstNotNullOfOrNull {
            it.getTrackPublication(Track.Source.CAMERA)?.track as? VideoTrack
        }
    }

    internal fun updateTracks(room: Room) = room.updateTracks()

    /**
     * Runs through action, so a tap while busy is dropped; with no room only the flag flips.
     */
    fun toggleMic() = action {
        room?.localParticipant?.setMicrophoneEnabled(!micOn); micOn = !micOn
    }

    fun toggleCamera() = action {
        room?.localParticipant?.setCameraEnabled(!cameraOn); cameraOn = !cameraOn
        room?.updateTracks()
    }

    /**
     * Does nothing unless the local video is a LocalVideoTrack.
     */
    fun flipCamera() {
        (localVideo as? LocalVideoTrack)?.switchCamera()
    }

    fun toggleSpeaker() {
        val audio = getApplication<Application>().getSystemService(Context.AUDIO_SERVICE)
            as AudioManager
        speaker = !speaker
        // On Android 12 and later the route is picked by device type. If no device of that type is
        // listed, only the flag changes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val type = if (speaker) AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
            else AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
            audio.availableCommunicationDevices.firstOrNull { it.type == type }
                ?.let(audio::setCommunicationDevice)
        } else {
            @Suppress("DEPRECATION") audio.isSpeakerphoneOn = speaker
        }
    }

    /**
     * Safe to call with no room: each step is null-guarded. Jobs are cancelled first so the track
     * loop stops before the room is released.
     */
    private fun disconnect() {
        connectJob?.cancel(); eventJob?.cancel(); room?.disconnect(); room?.release()
        room = null; roomCall = null
        // Undoes the communication device that toggleSpeaker may have set; the speaker flag itself
        // is kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (getApplication<Application>().getSystemService(Context.AUDIO_SERVICE) as AudioManager)
                .clearCommunicationDevice()
        }
        remoteVideo = null; localVideo = null; connected = false
    }

    fun openChat(person: Person) {
        // Demo profiles cannot be chatted with, so only a notice is shown.
        if (person.demo) {
            notice = "Design sample. Chat becomes available with another registered account."
            return
        }
        selected = null; chat = person; messages = emptyList(); peerTyping = false
        // Typing state is reset so the first typing(true) in this chat is always sent.
        lastTyping = false; typingSent = 0L
        action { loadMessages(person.id) }
    }

    private suspend fun loadMessages(id: String) {
        val result = api("/messages?target=$id")
        // The user may have switched chats while the request ran; results for another thread are
        // dropped.
        if (chat?.id != id) return
        messages = objects(result.getJSONArray("messages")).map(::message)
        peerTyping = result.optBoolean("typing")
        // Incoming messages not yet marked delivered are acknowledged in one request; own messages
        // are never included.
        val incoming = messages.filter { it.sender != me?.id && it.delivered == 0L }.map(Message::id)
        if (incoming.isNotEmpty()) api("/messages/ack", JSONObject()
            .put("kind", "delivered").put("ids", JSONArray(incoming)))
        if (chatFocused) markRead()
    }

    /** Hides the thread for this user until a newer message arrives. */
    fun removeConversation(conversation: Conversation) = action {
        api("/inbox/remove", JSONObject().put("target", conversation.peer.id)); refresh()
    }

    /** The realtime link is the poll: this refreshes at once. */
    fun bindRealtime() = action { refresh() }

    /**
     * The text is trimmed and must be 1 to 2000 characters. The message is shown as pending and
     * onSent runs before any network work, so the input clears at once. The timestamp is in
     * seconds.
     */
    fun sendMessage(text: String, onSent: () -> Unit) {
        val target = chat ?: return
        val body = text.trim()
        if (body.isBlank() || body.length > 2000) return
        val pending = PendingMessage(UUID.randomUUID().toString(), target.id, body,
            System.currentTimeMillis() / 1000)
        pendingMessages = pendingMessages + pending
        onSent()
        typing(false)
        sendPending(pending)
    }

    /**
     * Only failed messages are retried; the entry keeps its clientId so the same message is sent
     * again.
     */
    fun retryMessage(pending: PendingMessage) {
        if (!pending.failed) return
        pendingMessages = pendingMessages.map {
            if (it.clientId == pending.clientId) it.copy(failed = false) else it
        }
        sendPending(pending.copy(failed = false))
    }

    private fun sendPending(pending: PendingMessage) {
        sendJobs[pending.clientId] = viewModelScope.launch {
            try {
                // client_id goes with every attempt, so a retry refers to the same message.
                val result = api("/messages", JSONObject()
                    .put("target", pending.target)
                    .put("text", pending.text)
                    .put("client_id", pending.clientId))
                // The response holds the whole thread, applied only if that chat is still open.
                if (chat?.id == pending.target)
                    messages = objects(result.getJSONArray("messages")).map(::message)
                pendingMessages = pendingMessages.filter { it.clientId != pending.clientId }
            } catch (e: Exception) {
                // A cancelled send leaves its entry pending, not failed.
                if (e is CancellationException) throw e
                pendingMessages = pendingMessages.map {
                    if (it.clientId == pending.clientId) it.copy(failed = true) else it
                }
            }
        }
    }

    /**
     * chatFocused is set at once, while the presence request runs in the background; its errors
     * are ignored.
     */
    fun focusChat(person: Person, focused: Boolean) {
        chatFocused = focused
        viewModelScope.launch {
            try {
                api("/chat/presence", JSONObject().put("target", person.id)
                    .put("open", focused).put("typing", false))
                if (focused) markRead()
            } catch (_: Exception) { }
        }
    }

    fun typing(value: Boolean) {
        val target = chat ?: return
        val now = System.currentTimeMillis()
        // Repeats are throttled: typing(true) at 0 ms sends, again at 1000 ms is skipped, and at
        // 2000 ms it is resent. A repeated false is never resent, and a change of value always
        // sends.
        if (value == lastTyping && (!value || now - typingSent < 1_800)) return
        lastTyping = value; typingSent = now
        viewModelScope.launch {
            try {
                api("/chat/presence", JSONObject().put("target", target.id)
                    .put("open", chatFocused).put("typing", value))
            } catch (_: Exception) { }
        }
    }

    private suspend fun markRead() {
        if (!chatFocused) return
        // Only unread messages from the peer are acknowledged as read.
        val ids = messages.filter { it.sender != me?.id && it.read == 0L }.map(Message::id)
        if (ids.isNotEmpty()) api("/messages/ack", JSONObject()
            .put("kind", "read").put("ids", JSONArray(ids)))
    }

    private suspend fun refreshSocial() {
        val inbox = api("/inbox")
        conversations = objects(inbox.getJSONArray("threads")).map {
            Conversation(person(it.getJSONObject("peer")), message(it.getJSONObject("last")),
                it.getInt("unread"), it.optBoolean("typing"))
        }
        // Messages listed as waiting for delivery are acknowledged here even when their chat is
        // not open.
        val deliveries = objects(inbox.getJSONArray("deliveries")).map { it.getLong("id") }
        if (deliveries.isNotEmpty()) api("/messages/ack", JSONObject()
            .put("kind", "delivered").put("ids", JSONArray(deliveries)))
        val own = activeLive
        // The host sends a heartbeat at most once every 5 s; joinLive sets liveBeat to 0 so the
        // first refresh sends one.
        if (own != null && own.host == me?.id && System.currentTimeMillis() - liveBeat > 5_000) {
            api("/live/${own.id}/heartbeat", JSONObject()); liveBeat = System.currentTimeMillis()
        }
        val result = api("/live")
        liveSessions = objects(result.getJSONArray("live")).map(::live)
        val current = own ?: return
        // The open session is replaced by the server's newer copy when the list still has it.
        liveSessions.firstOrNull { it.id == current.id }?.let {
            activeLive = it
            return
        }
        // A host keeps the session even when the list lacks it; viewers leave once it disappears.
        if (current.host == me?.id) return
        stopLive()
        notice = "This live session has ended"
    }

    fun startLive(title: String) = action {
        val live = live(api("/live/start", JSONObject().put("title", title)))
        joinLive(live)
    }

    /**
     * Ignored while any live session is already open.
     */
    fun watchLive(info: LiveInfo) { if (activeLive == null) joinLive(info) }

    private fun joinLive(live: LiveInfo) {
        // The "live:" prefix sets roomCall to a value other than the plain call ids that refresh
        // compares it with.
        disconnect(); activeLive = live; roomCall = "live:${live.id}"
        mediaStatus = "Connecting to live…"; connected = false; liveBeat = 0L
        connectJob = viewModelScope.launch {
            try {
                val credentials = api("/live/${live.id}/token", JSONObject())
                val livekit = LiveKit.create(getApplication())
                room = livekit; eventJob = launch { joinLiveRoomEvents(livekit) }
                livekit.connect(credentials.getString("url"), credentials.getString("token"))
                // Only the host publishes mic and camera; viewers only receive.
                if (live.host == me?.id) {
                    livekit.localParticipant.setMicrophoneEnabled(true)
                    livekit.localParticipant.setCameraEnabled(true)
                }
                connected = true; micOn = true; cameraOn = true; mediaStatus = "Live"
                while (true) { livekit.updateTracks(); delay(500) }
            } catch (e: CancellationException) { throw e }
            catch (_: Exception) {
                error = "Could not connect to live. Please retry."
                mediaStatus = "Connection failed"
                // A failed join closes the session, and for a host it also ends it on the server.
                leaveLive()
            }
        }
    }

    /**
     * Viewers only disconnect. The host also drops the session from the local list and asks the
     * server to end it, ignoring failures.
     */
    private suspend fun stopLive() {
        val live = activeLive
        disconnect(); activeLive = null
        live?.takeIf { it.host == me?.id }?.let {
            liveSessions = liveSessions.filterNot { active -> active.id == it.id }
            try { api("/live/${it.id}/end", JSONObject()) } catch (_: Exception) { }
        }
    }

    /**
     * Launched outside action, so leaving works even while busy.
     */
    fun leaveLive() { viewModelScope.launch { stopLive() } }

    fun saveProfile(name: String, bio: String) = action {
        api("/profile", JSONObject().put("name", name).put("bio", bio))
        refresh(); notice = "Profile updated"
    }

    fun block(person: Person) = action {
        api("/block", JSONObject().put("target", person.id))
        // Chat and selection are cleared so the blocked person's screens close.
        selected = null; chat = null; refresh(); notice = "Account blocked"
    }

    fun report(person: Person, reason: String) = action {
        api("/report", JSONObject().put("target", person.id).put("reason", reason))
        notice = "Report saved for review"
    }

    private var typingSent = 0L
    private var liveBeat = 0L

    private var lastTyping = false

    private var chatFocused = false

    /**
     * Reels get pending likes laid over them. A reel with liked false and 3 likes, while
     * likeDesired holds true, shows liked with 4 likes; counts never drop below 0.
     */
    private suspend fun refreshContent() {
        creators = objects(api("/creators").getJSONArray("creators")).map(::person)
        reels = objects(api("/reels").getJSONArray("reels")).map(::reel)
            .map { item -> likeDesired[item.id]?.takeIf { it != item.liked }
                ?.let { liked -> item.copy(liked = liked,
                    likes = (item.likes + if (liked) 1 else -1).coerceAtLeast(0)) } ?: item }
        // Server follows plus pending follow changes: true adds the id, false removes it.
        following = buildSet {
            val result = api("/following")
            val values = result.getJSONArray("following")
            for (index in 0 until values.length()) add(values.getString(index))
            followDesired.forEach { (id, desired) -> if (desired) add(id) else remove(id) }
        }
        myReels = objects(api("/reels?mine=1").getJSONArray("reels")).map(::reel)
        // Moderation data is fetched only in moderation mode for an admin.
        if (isAdmin && moderating) moderation = api("/moderation")
        // Set only after every request succeeds, so a failure leaves the old time and the next
        // refresh tries again.
        contentUpdated=System.currentTimeMillis()
    }
    fun loadContent() = action { refreshContent() }
    fun applyCreator(pitch: String, portfolio: String)=action{api("/creator/apply",JSONObject().put("pitch",pitch).put("portfolio",portfolio));refresh();notice="Application submitted. A moderator will review it."}
    /**
     * moderating is set even if the action is dropped while busy, so the next content refresh
     * loads the moderation data.
     */
    fun openModeration() { moderating=true; action { moderation=api("/moderation") } }
    /**
     * revision and expected status go with the decision for the server to check. Zeroing
     * contentUpdated makes the refresh reload reels too.
     */
    fun review(kind:String,id:String,decision:String,note:String,revision:Int=1,status:String="pending")=action{
        api("/moderation/$kind/$id",JSONObject().put("decision",decision).put("note",note).put("revision",revision).put("expected_status",status))
        moderation=api("/moderation"); contentUpdated=0L; refresh(); notice="Review saved"
    }
    fun dismissReport(id:Int,note:String)=action{api("/moderation/reports/$id",JSONObject().put("note",note));moderation=api("/moderation");notice="Report resolved"}
    /**
     * Toggles from the shown state and updates the count at once. For example, a tap sends liked
     * true, and a second tap before that request finishes sets the wish to false. The running loop
     * then sees sent true does not match, sends false and stops.
     */
    fun likeReel(reel:Reel){
        val original = reels.firstOrNull { it.id == reel.id } ?: return
        val desired = !original.liked
        likeDesired[reel.id] = desired
        reels = reels.map { item -> if (item.id == reel.id) item.copy(liked = desired,
            likes = (item.likes + if (desired) 1 else -1).coerceAtLeast(0)) else item }
        if (likeJobs[reel.id]?.isActive == true) return
        likeJobs[reel.id] = viewModelScope.launch {
            var sent: Boolean? = null
            try {
                while (sent != likeDesired[reel.id]) {
                    val value = likeDesired[reel.id] ?: break
                    api("/reels/${reel.id}/like", JSONObject().put("liked", value)); sent = value
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                error = "Could not save your like. Please retry."
            } finally {
                // The wish is dropped even after a failure, and zeroing contentUpdated lets the
                // next refresh show the server's state.
                likeDesired.remove(reel.id)
                contentUpdated = 0L
            }
        }
    }
    fun followCreator(id:String){
        // Toggles against the shown set; rapid taps are merged by the same send-until-match loop
        // as likes.
        val desired = id !in following
        followDesired[id] = desired
        following = if (desired) following + id else following - id
        if (followJobs[id]?.isActive == true) return
        followJobs[id] = viewModelScope.launch {
            var sent: Boolean? = null
            try {
                while (sent != followDesired[id]) {
                    val value = followDesired[id] ?: break
                    api("/creators/$id/follow",JSONObject().put("following",value)); sent = value
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                error = "Could not update following. Please retry."
            } finally {
                followDesired.remove(id)
                contentUpdated = 0L
            }
        }
    }
    fun deleteReel(reel:Reel)=action{api("/reels/${reel.id}/delete",JSONObject());refreshContent();notice="Reel removed"}
    fun reportReel(reel:Reel,reason:String)=action{api("/reels/${reel.id}/report",JSONObject().put("reason",reason));notice="Reel reported for review"}
    @Suppress("BlockingMethodInNonBlockingContext")
    fun uploadReel(uri:Uri,caption:String)=action{
        uploadProgress=0f
        val cache=getApplication<Application>().cacheDir
        val tmp=File.createTempFile("reel-",".mp4",cache)
        try{
            // The upload work runs on the IO dispatcher with the temporary file.
            withContext(Dispatchers.IO){uploadReelFile(uri,caption,tmp)}
            refreshContent()
            notice="Reel uploaded. It will appear in the feed after moderator approval."
        } finally {
            tmp.delete()
            uploadProgress=null
        }
    }

    internal fun clearAccount() {
        // Jobs are cancelled before their maps are cleared, so no sync loop writes into the next
        // account's state.
        likeJobs.values.forEach(Job::cancel); followJobs.values.forEach(Job::cancel)
        sendJobs.values.forEach(Job::cancel)
        likeDesired.clear(); followDesired.clear(); likeJobs.clear(); followJobs.clear(); sendJobs.clear()
        // A blank token stops poll from refreshing, and any refresh still in flight drops its
        // result at its token check.
        disconnect(); token = ""; store.write("")
        me = null; people = emptyList(); calls = emptyList(); chat = null; selected = null; tab = "Home"
        creators = emptyList(); reels = emptyList(); myReels = emptyList(); isAdmin = false; moderating = false; moderation = null; creatorApplication = null; contentUpdated = 0
        activeLive = null; liveSessions = emptyList(); conversations = emptyList()
        pendingMessages = emptyList(); following = emptySet(); studio = false
        chatFocused = false; peerTyping = false
    }

    fun logout() = action {
        // The account is cleared on this device even when the request fails.
        try { api("/logout", JSONObject()) } catch (_: Exception) { }
        // Runs inside the same action, after the logout request.
        clearAccount()
    }

    /**
     * Releases any media room when the view model is destroyed.
     */
    override fun onCleared() { disconnect(); super.onCleared() }
}
