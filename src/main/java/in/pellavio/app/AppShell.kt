/*
 * Picks one full screen from the model's state, with an active call first, then a live room, an
 * open chat, moderation, the studio, and the tabbed layout last. The dialogs and notices are drawn
 * over whichever screen won. Every composable here reads the shared AppModel for what to show and
 * calls its methods on clicks, so screens open and close by clearing a model field. Search text
 * and the sign-in flag are hoisted into PellavioApp and handed down to TabContent. CallScreen
 * holds the window's keep-screen-on flag only while it is composed.
 */
package `in`.pellavio.app

import android.app.Activity
import android.net.Uri
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.CallEnd
import androidx.compose.material.icons.outlined.Cameraswitch
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.MicOff
import androidx.compose.material.icons.outlined.Movie
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Sensors
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.automirrored.outlined.VolumeUp
import androidx.compose.material.icons.outlined.Hearing
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material.icons.outlined.VideocamOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * Each name is also the value compared with vm.tab, and the list order is the order of the
 * navigation items. "Home" and "People" are the only names that also show the search field.
 */
private val tabs = listOf("Home" to Icons.Outlined.Home, "Live" to Icons.Outlined.Sensors, "People" to Icons.Outlined.Groups,
    "Creators" to Icons.Outlined.Star, "Reels" to Icons.Outlined.Movie, "Inbox" to Icons.Outlined.ChatBubbleOutline,
    "Profile" to Icons.Outlined.Person)

/** The app shell: the screen for the model's state, the tabs, and the dialogs above them. */
@Composable
fun PellavioApp(vm: AppModel) {
    // Saveable, so the search text survives recreation, and hoisted here so it outlives tab
    // switches and is shared by Home and People through TabContent.
    val query = rememberSaveable { mutableStateOf("") }
    // Plain remember, so it resets on recreation; the dialog clears it through its close callback.
    val showAuth = remember { mutableStateOf(false) }
    // A dark Material scheme built from the app's colour constants, so every default Material
    // component below inherits them.
    MaterialTheme(darkColorScheme(primary = pink, secondary = violet, background = ink, surface = panel, onSurface = white, onBackground = white)) {
        Surface(Modifier.fillMaxSize(), color = ink, contentColor = white) {
            // The three model fields are copied into locals so the null checks in the when below
            // smart-cast to non-null values.
            val call = vm.activeCall
            val live = vm.activeLive
            val chat = vm.chat
            // Branch order sets priority: a call covers a live room, which covers a chat, then
            // moderation and studio. For example, a call arriving while a chat is open shows
            // CallScreen, and the chat shows again once activeCall is null, because vm.chat was
            // never touched.
            when {
                call != null -> CallScreen(vm, call)
                live != null -> LiveRoomScreen(vm, live)
                // Back is intercepted only while the chat branch is composed, and clearing vm.chat
                // drops through to the next branch.
                chat != null -> { BackHandler { vm.chat = null }; MessagesChat(vm, chat, vm::startCall) }
                vm.moderating -> ModerationScreen(vm)
                vm.studio -> StudioScreen(vm)
                else -> Column(Modifier.fillMaxSize().statusBarsPadding()) {
                    if (!vm.networkOk) Text("Offline. Reconnecting…", Modifier.fillMaxWidth().background(gold).padding(6.dp), color = ink, fontSize = 12.sp)
                    // The progress is a fraction from 0 to 1 (the studio shows it times 100), and
                    // a null value hides the bar.
                    vm.uploadProgress?.let { LinearProgressIndicator({ it }, Modifier.fillMaxWidth(), color = pink) }
                    if (vm.tab == "Home" || vm.tab == "People") OutlinedTextField(query.value, { query.value = it }, Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
                        placeholder = { Text("Search") }, leadingIcon = { Icon(Icons.Outlined.Search, null) }, singleLine = true, shape = RoundedCornerShape(24.dp))
                    // The weight fills the space between the top bars and the navigation bar. The
                    // lambda renders its own argument rather than vm.tab, so the outgoing tab
                    // keeps drawing itself during the transition.
                    AnimatedContent(vm.tab, Modifier.weight(1f), label = "tab") { TabContent(it, vm, vm::startLive, query, showAuth) }
                    // An item is selected when its name equals vm.tab. Tapping it sets vm.tab,
                    // which drives the AnimatedContent above.
                    NavigationBar(containerColor = panel) {
                        tabs.forEach { (name, icon) ->
                            NavigationBarItem(vm.tab == name, { vm.tab = name }, { Icon(icon, null) }, label = {
                                // Unbounded, so a label wider than its narrow tab stays on one line, centred.
                                Text(name, Modifier.wrapContentWidth(unbounded = true), fontSize = 10.sp, maxLines = 1)
                            })
                        }
                    }
                }
            }
            // Drawn after the when, so the profile sheet overlays any branch, even a call.
            vm.selected?.let { PersonSheet(vm, it) }
            // Shown only while the flag is set and nobody is signed in. Once vm.me becomes
            // non-null the dialog hides even though showAuth may stay true, and it would reappear
            // if vm.me returned to null.
            if (showAuth.value && vm.me == null) AuthDialog(vm) { showAuth.value = false }
            // Composed last so the notice draws above the screens and dialogs before it.
            Notices(vm)
        }
    }
}

/** Shows the notice, or else the error, for a few seconds, then clears it. */
@Composable
private fun Notices(vm: AppModel) {
    // A notice wins over an error. When both are null, nothing is composed and no timer runs.
    val text = vm.notice ?: vm.error ?: return
    // Keyed on the text, so new text cancels the old timer and starts a fresh 3.5 s one.
    // Afterwards the notice is cleared if it still equals the shown text; otherwise the text came
    // from the error, which is cleared. For example, with notice null and error "X", after 3.5 s
    // the notice is not "X", so the error is set to null.
    LaunchedEffect(text) { delay(3_500); if (vm.notice == text) vm.notice = null else vm.error = null }
    // The extra bottom padding lifts the message above the navigation bar.
    Box(Modifier.fillMaxSize().padding(16.dp).padding(bottom = 72.dp), contentAlignment = Alignment.BottomCenter) {
        // Notices get the neutral surface colour and errors the red one.
        Text(text, Modifier.background(if (vm.notice != null) surface2 else Color(0xFF8E2446), RoundedCornerShape(14.dp)).padding(14.dp), color = white)
    }
}

/**
 * A sign-in or registration form in one dialog. Every field is saveable, so typed values survive
 * recreation and a switch of mode. Submitting hands all fields to vm.signIn with the register
 * flag, so in sign-in mode the registration fields still carry whatever was last typed.
 */
@Composable
private fun AuthDialog(vm: AppModel, close: () -> Unit) {
    // Toggling only changes which fields show; no field is cleared.
    var register by rememberSaveable { mutableStateOf(false) }
    var username by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var name by rememberSaveable { mutableStateOf("") }
    var invite by rememberSaveable { mutableStateOf("") }
    var adult by rememberSaveable { mutableStateOf(false) }
    var creator by rememberSaveable { mutableStateOf(false) }
    var pitch by rememberSaveable { mutableStateOf("") }
    Dialog(onDismissRequest = close) {
        Surface(shape = RoundedCornerShape(28.dp), color = panel) {
            Column(Modifier.verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(if (register) "Create account" else "Sign in", fontSize = 22.sp, fontWeight = FontWeight.Bold)
                OutlinedTextField(username, { username = it }, label = { Text("Username") }, singleLine = true)
                // The password is sent untrimmed, unlike the other text fields.
                OutlinedTextField(password, { password = it }, label = { Text("Password") }, singleLine = true, visualTransformation = PasswordVisualTransformation())
                if (register) {
                    OutlinedTextField(name, { name = it }, label = { Text("Display name") }, singleLine = true)
                    OutlinedTextField(invite, { invite = it }, label = { Text("Invite code") }, singleLine = true)
                    Row(verticalAlignment = Alignment.CenterVertically) { Checkbox(adult, { adult = it }); Text("I am 18 or older") }
                    Row(verticalAlignment = Alignment.CenterVertically) { Checkbox(creator, { creator = it }); Text("Apply as creator") }
                    // The pitch field shows only while "Apply as creator" is checked, but its
                    // value is passed either way.
                    if (creator) OutlinedTextField(pitch, { pitch = it }, label = { Text("Creator pitch") })
                }
                // The model's error also shows inline here, in addition to the timed notice.
                vm.error?.let { Text(it, color = Primary2, fontSize = 13.sp) }
                // Username, name, invite and pitch are trimmed; the password is not.
                Button(onClick = { vm.signIn(username.trim(), password, name.trim(), invite.trim(), adult, register, creator, pitch.trim()) },
                    enabled = !vm.busy && username.isNotBlank() && password.isNotBlank(), colors = ButtonDefaults.buttonColors(pink)) { Text(if (register) "Register" else "Sign in") }
                TextButton(onClick = { register = !register }) { Text(if (register) "I have an account" else "Create an account") }
            }
        }
    }
}

/**
 * The profile sheet for vm.selected; dismissing it clears the selection. Contact, call, block and
 * report actions are hidden only on the user's own profile. When signed out, vm.me?.id is null and
 * never equals a person's id, so the actions show for everyone.
 */
@Composable
private fun PersonSheet(vm: AppModel, person: Person) {
    // The report state lives at this call site, so it persists if vm.selected switches to another
    // person without the sheet closing.
    var reporting by remember { mutableStateOf(false) }
    var reason by remember { mutableStateOf("") }
    Dialog(onDismissRequest = { vm.selected = null }) {
        Surface(shape = RoundedCornerShape(28.dp), color = panel) {
            Column(Modifier.verticalScroll(rememberScrollState()).padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Avatar(person, 96)
                Text(person.name, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Text("@${person.username}", color = muted)
                if (person.bio.isNotBlank()) Text(person.bio)
                if (reporting) {
                    OutlinedTextField(reason, { reason = it }, label = { Text("Reason") })
                    Row {
                        TextButton(onClick = { reporting = false }) { Text("Cancel") }
                        // The form closes before the report is sent, with the reason trimmed. The
                        // button stays disabled while the reason is blank or a request is busy.
                        TextButton(onClick = { reporting = false; vm.report(person, reason.trim()) }, enabled = reason.isNotBlank() && !vm.busy) { Text("Send report") }
                    }
                } else if (person.id != vm.me?.id) {
                    Button(onClick = { vm.openChat(person) }, Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(MessageBlue)) { Text("Message") }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The second argument chooses video: false here for a voice call, true in
                        // the next button.
                        Button(onClick = { vm.startCall(person, false) }, Modifier.weight(1f), enabled = !vm.busy) { Text("Voice call") }
                        Button(onClick = { vm.startCall(person, true) }, Modifier.weight(1f), enabled = !vm.busy) { Text("Video call") }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        TextButton(onClick = { vm.block(person) }, enabled = !vm.busy) { Text("Block", color = Primary2) }
                        TextButton(onClick = { reporting = true }) { Text("Report", color = gold) }
                    }
                }
            }
        }
    }
}

/** A ringing or accepted call; the screen stays on while it shows. */
@Composable
private fun CallScreen(vm: AppModel, call: CallInfo) {
    // The window is null when the context is not an Activity, and the flag steps below then do
    // nothing.
    val window = (LocalContext.current as? Activity)?.window
    // Keyed on the window: the flag is added when the screen appears, and the returned
    // ClearWindowFlagOnDispose is the dispose action run when this screen leaves composition.
    DisposableEffect(window) {
        window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        ClearWindowFlagOnDispose(window)
    }
    // The call is outgoing when the signed-in user is the caller. With nobody signed in it counts
    // as incoming.
    val outgoing = call.caller == vm.me?.id
    val room = vm.room
    val remote = vm.remoteVideo
    val local = vm.localVideo
    Box(Modifier.fillMaxSize().background(ink)) {
        // Remote video fills the screen only once the call is accepted and both the room and the
        // track exist. The local preview is drawn after it, so it sits on top as a 110 by 160 dp
        // inset.
        if (call.status == "accepted" && room != null && remote != null) VideoSurface(room, remote, Modifier.fillMaxSize())
        if (call.status == "accepted" && room != null && local != null)
            VideoSurface(room, local, Modifier.align(Alignment.TopEnd).statusBarsPadding().padding(16.dp).size(110.dp, 160.dp))
        Column(Modifier.align(Alignment.TopCenter).statusBarsPadding().padding(top = 60.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // Always shows the other party's name.
            Text(if (outgoing) call.calleeName else call.callerName, fontSize = 28.sp, fontWeight = FontWeight.Bold)
            Text(when {
                call.status == "accepted" -> vm.mediaStatus
                outgoing -> "Calling…"
                else -> "Incoming ${call.kind} call"
            }, color = muted)
        }
        Row(Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(vertical = 32.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
            // Accept and Decline appear only for an incoming call that is still ringing. Every
            // other state gets End, and an accepted call also gets the media controls.
            if (call.status == "ringing" && !outgoing) {
                CallControl(Icons.Outlined.Call, "Accept", Color(0xFF2E9E5B), !vm.busy) { vm.answer(call, true) }
                CallControl(Icons.Outlined.CallEnd, "Decline", Color(0xFFD83E66), !vm.busy) { vm.answer(call, false) }
            } else {
                if (call.status == "accepted") {
                    // Mute and camera need a connection and no busy request; Flip needs only the
                    // connection; the speaker toggle is always enabled.
                    CallControl(if (vm.micOn) Icons.Outlined.Mic else Icons.Outlined.MicOff, if (vm.micOn) "Mute" else "Unmute", panel, vm.connected && !vm.busy, vm::toggleMic)
                    CallControl(if (vm.cameraOn) Icons.Outlined.Videocam else Icons.Outlined.VideocamOff, if (vm.cameraOn) "Camera off" else "Camera on", panel, vm.connected && !vm.busy, vm::toggleCamera)
                    CallControl(Icons.Outlined.Cameraswitch, "Flip", panel, vm.connected, vm::flipCamera)
                    CallControl(if (vm.speaker) Icons.AutoMirrored.Outlined.VolumeUp else Icons.Outlined.Hearing, if (vm.speaker) "Speaker" else "Earpiece", panel, true, vm::toggleSpeaker)
                }
                CallControl(Icons.Outlined.CallEnd, "End", Color(0xFFD83E66), !vm.busy, vm::endCall)
            }
        }
    }
}

/**
 * System back and the arrow run the same callback, and back is intercepted only while this header
 * is composed.
 */
@Composable
private fun Header(title: String, back: () -> Unit) {
    BackHandler(onBack = back)
    Row(Modifier.fillMaxWidth().statusBarsPadding().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = back) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
        Text(title, fontSize = 24.sp, fontWeight = FontWeight.Bold)
    }
}

/** Moderation for admins: a staged decision is applied from its dialog, with its editable note. */
@Composable
private fun ModerationScreen(vm: AppModel) {
    // A section name, lowercased, is the key of its array in vm.moderation, so "Creators" reads
    // "creators".
    val section = remember { mutableStateOf("Creators") }
    val preview = remember { mutableStateOf<Reel?>(null) }
    // The row under review, its kind, the decision and the note are staged through
    // ModerationItemContent. A non-null row opens the Apply dialog below.
    val reviewing = remember { mutableStateOf<JSONObject?>(null) }
    val kind = remember { mutableStateOf("") }
    val decision = remember { mutableStateOf("") }
    val note = remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize()) {
        Header("Moderation") { vm.moderating = false }
        Row(Modifier.padding(horizontal = 12.dp)) {
            listOf("Creators", "Reels", "Reports").forEach { name ->
                TextButton(onClick = { section.value = name }) { Text(name, color = if (section.value == name) pink else muted) }
            }
        }
        // A missing moderation object or a missing array both give an empty list.
        val rows = vm.moderation?.optJSONArray(section.value.lowercase())?.let(::objects).orEmpty()
        if (rows.isEmpty()) Text("Nothing to review", Modifier.padding(20.dp), color = muted)
        LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Keys combine section and id so rows from different sections never share a key.
            // getString throws if a row has no id.
            items(rows, key = { section.value + it.getString("id") }) { row ->
                Card(colors = CardDefaults.cardColors(surface2)) {
                    ModerationItemContent(row, vm, section, preview, reviewing, kind, decision, note)
                }
            }
        }
    }
    // Apply closes the dialog first, then sends the decision. Dismissing a report goes to
    // dismissReport with the id read as an integer. Every other decision goes to review, with a
    // revision defaulting to 1 and a status defaulting to "pending".
    reviewing.value?.let { row ->
        AlertDialog(
            onDismissRequest = { reviewing.value = null },
            title = { Text(decision.value.replaceFirstChar { it.uppercase() }) },
            text = { OutlinedTextField(note.value, { note.value = it }, label = { Text("Note") }) },
            confirmButton = {
                TextButton(onClick = {
                    reviewing.value = null
                    if (kind.value == "report" && decision.value == "dismiss") vm.dismissReport(row.getInt("id"), note.value)
                    else vm.review(kind.value, row.getString("id"), decision.value, note.value, row.optInt("revision", 1), row.optString("status", "pending"))
                }, enabled = !vm.busy) { Text("Apply") }
            },
            dismissButton = { TextButton(onClick = { reviewing.value = null }) { Text("Cancel") } },
        )
    }
    // A reel opened from a moderation row plays in a 420 dp high dialog, and Close or dismissing
    // clears it.
    preview.value?.let { reel ->
        Dialog(onDismissRequest = { preview.value = null }) {
            Surface(shape = RoundedCornerShape(20.dp), color = panel) {
                Column(Modifier.padding(12.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(reel.caption, Modifier.weight(1f).padding(8.dp))
                        TextButton(onClick = { preview.value = null }) { Text("Close") }
                    }
                    ReelVideo(vm, reel, Modifier.fillMaxWidth().height(420.dp))
                }
            }
        }
    }
}

/** The creator studio: upload a video with a caption, and the creator's own reels. */
@Composable
private fun StudioScreen(vm: AppModel) {
    // The picked video uses plain remember, so it is lost on recreation while the saveable caption
    // is kept.
    var picked by remember { mutableStateOf<Uri?>(null) }
    var caption by rememberSaveable { mutableStateOf("") }
    // GetContent returns null when the picker is cancelled, which also resets any earlier choice.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { picked = it }
    // The creator's own reels as they are now, not as of the last 10 s content refresh.
    LaunchedEffect(Unit) { vm.loadContent() }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item { Header("Creator studio") { vm.studio = false } }
        item {
            Column(Modifier.padding(horizontal = 16.dp).background(panel, RoundedCornerShape(22.dp)).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { pick.launch("video/*") }) { Text(if (picked == null) "Choose video" else "Video chosen") }
                OutlinedTextField(caption, { caption = it }, Modifier.fillMaxWidth(), label = { Text("Caption") })
                // The fraction is truncated to a whole percent, so 0.456 shows as "Uploading 45%".
                vm.uploadProgress?.let { LinearProgressIndicator({ it }, Modifier.fillMaxWidth(), color = pink); Text("Uploading ${(it * 100).toInt()}%", color = muted, fontSize = 12.sp) }
                // Both the video and the caption are cleared right after the upload is handed to
                // the model. The button stays disabled with no video or while busy.
                Button(onClick = { picked?.let { vm.uploadReel(it, caption.trim()); picked = null; caption = "" } },
                    enabled = picked != null && !vm.busy, colors = ButtonDefaults.buttonColors(pink)) { Text("Upload reel") }
            }
        }
        // A blank action makes SectionTitle omit its button.
        item { SectionTitle("My reels", "", {}) }
        if (vm.myReels.isEmpty()) item { Text("No reels yet", Modifier.padding(horizontal = 16.dp), color = muted) }
        // Keyed by reel id, so a deleted reel's row is dropped without rebuilding its neighbours.
        items(vm.myReels, key = { it.id }) { reel ->
            Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                ReelThumbnail(vm, reel, Modifier.size(64.dp, 90.dp))
                Column(Modifier.weight(1f)) { Text(reel.caption); Text("${reel.status} · ${reel.likes} likes", color = muted, fontSize = 12.sp) }
                TextButton(onClick = { vm.deleteReel(reel) }, enabled = !vm.busy) { Text("Delete", color = Primary2) }
            }
        }
    }
}
