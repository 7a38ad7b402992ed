/*
 * Compose screens for direct messaging and live broadcasts, all driven by one AppModel that the
 * screens read for state (signed-in user, conversations, messages, pending sends, typing flag,
 * live sessions, media tracks) and call for actions. The inbox lists conversations and opens
 * dialogs from its header. The chat screen adds lifecycle observers that rebind the realtime
 * connection, reload the thread and report foreground focus, then shows sent messages, unconfirmed
 * sends and a typing bubble in one scrolling list. The live directory lists broadcasts and lets
 * approved creators start one, and the live room shows video with host-only controls.
 */
package `in`.pellavio.app

import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.History
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import android.animation.ValueAnimator
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.LinearEasing
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.lifecycle.LifecycleOwner
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.sin
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.outlined.Sensors
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.material.icons.outlined.Cameraswitch
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.MicOff
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.graphics.Brush

/**
 * Fill colour for the user's own chat bubbles and for the send button.
 */
val MessageBlue = Color(0xFF0867D8)

// Inbox screen: a header row with its action buttons, a sign-in card or the
// conversation list, and the dialogs that the header buttons open.
@Composable
fun MessagesInbox(vm: AppModel, signIn: () -> Unit) {
    // Plain remember, not rememberSaveable, so an open dialog closes if the activity is recreated.
    var choosing by remember { mutableStateOf(false) }
    var history by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.padding(horizontal = 20.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("Messages", modifier = Modifier.weight(1f), fontSize = 32.sp, fontWeight = FontWeight.Bold, letterSpacing = (-0.8).sp)
            // The history and new-message buttons appear only while someone is signed in, matching
            // the sign-in card below.
            if (vm.me != null) {
                IconButton(onClick = { history = true }) {
                    Icon(Icons.Outlined.History, "Past conversations", tint = TextSecondary)
                }
                IconButton(onClick = { choosing = true }) {
                    Icon(Icons.Default.Edit, "New message")
                }
            }
        }
        if (vm.me == null) {
            Box(Modifier.padding(20.dp)) {
                EmptyCard(
                    Icons.Outlined.ChatBubbleOutline,
                    "A good conversation starts here",
                    "Sign in to send a message.",
                    "Sign in",
                    signIn
                )
            }
        } else {
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)) {
                // The empty-state item comes before the items call; with an empty list that call
                // adds nothing, so only the empty state shows.
                if (vm.conversations.isEmpty()) {
                    item { EmptyConversations(onNew = { choosing = true }) }
                }
                // Lazy list keys must be unique, so the list may hold at most one conversation per
                // peer id.
                items(vm.conversations, key = { it.peer.id }) { c ->
                    ConversationRow(
                        c = c,
                        me = vm.me,
                        presence = c.peer.online,
                        onClick = { vm.openChat(c.peer) },
                        onLongClick = { vm.removeConversation(c) }
                    )
                }
            }
        }
    }
    // Both dialogs get a close callback that clears their own flag, so the content can dismiss
    // itself after an action.
    if (choosing) Dialog(onDismissRequest = { choosing = false }) {
        Surface(shape = RoundedCornerShape(28.dp), color = panel) {
            ChoosingContent(vm) { choosing = false }
        }
    }
    if (history) Dialog(onDismissRequest = { history = false }) {
        Surface(shape = RoundedCornerShape(28.dp), color = panel) {
            HistoryContent(vm) { history = false }
        }
    }
}

private fun isChoosing(choosing: MutableState<Boolean>): Boolean = choosing.value

private fun setChoosing(choosing: MutableState<Boolean>, value: Boolean) {
    choosing.value = value
}

private fun isShowingHistory(history: MutableState<Boolean>): Boolean = history.value

private fun setShowingHistory(history: MutableState<Boolean>, value: Boolean) {
    history.value = value
}

@Composable
fun MessagesChat(vm: AppModel, person: Person, call: (Person, Boolean) -> Unit) {
    // Keyed on person.id, so switching to another person starts a blank draft, while the draft for
    // the same person survives recreation.
    var text by rememberSaveable(person.id) { mutableStateOf("") }
    // On each resume re-bind the realtime socket, and reload the thread after the first resume.
    val lifecycle = LocalLifecycleOwner.current
    // Keyed on person.id and the owner, so a new person or owner removes the old observer and
    // starts again with armed reset to false.
    DisposableEffect(person.id, lifecycle) {
        var armed = false
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                if (armed) vm.openChat(person) // not on the first resume
                vm.bindRealtime()
                armed = true
            }
        }
        // A newly added observer is brought up to the owner's current state, so if the screen is
        // already resumed ON_RESUME arrives here straight away and counts as the first resume.
        lifecycle.lifecycle.addObserver(observer)
        onDispose { lifecycle.lifecycle.removeObserver(observer) }
    }
    // A new ChatFocusEffect object is built on each recomposition, but DisposableEffect runs it
    // only when person.id or the owner changes.
    DisposableEffect(person.id, lifecycle, effect = ChatFocusEffect(lifecycle, vm, person))
    val list = rememberLazyListState()
    // Sends for this thread that have not yet come back in the message list
    // (matched by client id).
    val pending = vm.pendingMessages.filter { p ->
        p.target == person.id && vm.messages.none { it.clientId == p.clientId }
    }
    // Scroll to the bottom when the newest message, the pending sends or the
    // typing indicator change.
    val lastId = vm.messages.lastOrNull()?.id
    // total equals the item count that ChatThreadContent emits, so total - 1 is the last index;
    // with 10 messages, 2 pending and the peer typing, total is 13 and the list scrolls to index
    // 12, the typing bubble.
    LaunchedEffect(lastId, pending.size, vm.peerTyping) {
        val total = vm.messages.size + pending.size + if (vm.peerTyping) 1 else 0
        if (total > 0) list.animateScrollToItem(total - 1)
    }
    // Id of the newest message sent by the signed-in user; only that message gets a time stamp
    // under it.
    val lastMine = vm.messages.lastOrNull { it.sender == vm.me?.id }?.id

    Column(
        modifier = Modifier.fillMaxSize().background(Color(0xFF100C18)).statusBarsPadding().imePadding()
    ) {
        Surface(color = panel.copy(alpha = 0.95f), tonalElevation = 2.dp) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Leaving the chat only clears vm.chat; the lifecycle effects above are disposed
                // when this screen leaves composition.
                IconButton(onClick = { vm.chat = null }) { Icon(Icons.Filled.ArrowBack, "Back") }
                Column(
                    modifier = Modifier.weight(1f),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Avatar(person, 40)
                    Text(person.name, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 4.dp))
                    // Typing takes priority over online; online status is read from vm.people, not
                    // from the passed person, and an empty string is shown when neither applies.
                    val status = when {
                        vm.peerTyping -> "Typing…"
                        vm.people.firstOrNull { it.id == person.id }?.online == true -> "Online"
                        else -> ""
                    }
                    Text(status, fontSize = 10.sp, color = muted)
                }
                IconButton(onClick = { call(person, false) }) { Icon(Icons.Filled.Call, "Audio call") }
                IconButton(onClick = { call(person, true) }) { Icon(Icons.Filled.Videocam, "Video call") }
            }
        }
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            state = list,
            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 18.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // ChatThreadContent is a function object over LazyListScope, invoked here with this
            // list's scope as its argument.
            ChatThreadContent(vm, pending, lastMine)(this)
        }
        Surface(color = panel.copy(alpha = 0.96f)) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.Bottom
            ) {
                TextField(
                    value = text,
                    onValueChange = { text = it; vm.typing(it.isNotBlank()) },
                    modifier = Modifier.weight(1f).border(1.dp, muted.copy(alpha = 0.25f), RoundedCornerShape(26.dp)),
                    placeholder = { Text("Message") },
                    shape = RoundedCornerShape(26.dp),
                    colors = TextFieldDefaults.colors(
                        focusedContainerColor = Color.Transparent, unfocusedContainerColor = Color.Transparent,
                        cursorColor = violet,
                        focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent
                    ),
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences, imeAction = ImeAction.Send),
                    keyboardActions = KeyboardActions(onSend = { vm.sendMessage(text) { text = "" } }),
                    maxLines = 5
                )
                Spacer(Modifier.width(8.dp))
                FilledIconButton(
                    onClick = { vm.sendMessage(text) { text = "" } },
                    modifier = Modifier.size(48.dp),
                    // Disabled for blank text and for text over 2000 characters.
                    enabled = text.isNotBlank() && text.length <= 2000,
                    colors = IconButtonDefaults.filledIconButtonColors(containerColor = MessageBlue, contentColor = Color.White)
                ) { Icon(Icons.Filled.ArrowUpward, "Send", modifier = Modifier.size(22.dp)) }
            }
        }
    }
}

// Tells the model whether this chat is in the foreground while the screen is resumed.
private class ChatFocusEffect(private val lifecycleOwner: LifecycleOwner, private val vm: AppModel, private val person: Person) : Function1<DisposableEffectScope, DisposableEffectResult> {
    /**
     * Registers pause/resume handling, sets the focus from the lifecycle's current state at once,
     * and on dispose removes the observer and clears focus, so focus never outlives the screen.
     */
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        val obs = LifecycleEventObserver { _, event -> when (event) { Lifecycle.Event.ON_RESUME -> vm.focusChat(person, true); Lifecycle.Event.ON_PAUSE -> vm.focusChat(person, false); else -> Unit } }
        lifecycleOwner.lifecycle.addObserver(obs)
        vm.focusChat(person, lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
        return scope.onDispose {
            lifecycleOwner.lifecycle.removeObserver(obs)
            vm.focusChat(person, false)
        }
    }
}

// Sent messages, then pending ones, then the typing indicator.
private class ChatThreadContent(private val vm: AppModel, private val pending: List<PendingMessage>, private val lastOutgoing: Long?) : Function1<LazyListScope, Unit> {
    override fun invoke(list: LazyListScope) {
        // Message ids, pending client ids and the "typing" key all share one key space in this
        // list, so they must not collide; the time stamp sits inside the same item so each message
        // still counts as one item for the scroll index.
        list.itemsIndexed(vm.messages, key = { _, m -> m.id }) { _, m ->
            val mine = m.sender == vm.me?.id
            MessageBubble(m.text, mine)
            if (mine && m.id == lastOutgoing) Text(clock(m.sentAt), color = muted, fontSize = 12.sp)
        }
        // Pending entries drop out of this list as soon as a message with their clientId appears,
        // so a send is never drawn twice.
        list.items(pending, key = { it.clientId }) { p ->
            // A failed send says so, and a tap on it sends it again under the same clientId.
            Column(Modifier.clickable(enabled = p.failed) { vm.retryMessage(p) }) {
                MessageBubble(p.text, true)
                if (p.failed) Text("Not sent. Tap to retry", color = Primary2, fontSize = 12.sp)
            }
        }
        // The typing bubble is always the last item, which is where the auto-scroll target lands
        // when it is shown.
        if (vm.peerTyping) list.item("typing") { TypingBubble() }
    }
}

/**
 * The corner sizes run topStart, topEnd, bottomEnd, bottomStart, so own bubbles get a small
 * bottom-right corner and others a small bottom-left one, with width capped at 300 dp.
 */
@Composable fun MessageBubble(text: String, mine: Boolean) {
    Text(
        text,
        Modifier.widthIn(max = 300.dp)
            .background(if (mine) MessageBlue else Color(0xFF2B2735),
                RoundedCornerShape(20.dp, 20.dp, if (mine) 6.dp else 20.dp, if (mine) 20.dp else 6.dp))
            .padding(15.dp, 10.dp),
        color = Color.White, fontSize = 17.sp, lineHeight = 23.sp
    )
}

@Composable fun TypingBubble() {
    // False when the system animator duration scale is zero; the transition keeps running but the
    // dots stay still at full opacity.
    val anim = ValueAnimator.areAnimatorsEnabled()
    val transition = rememberInfiniteTransition(label = "typing")
    val phase by transition.animateFloat(0f, 1f,
        animationSpec = infiniteRepeatable(tween(1000, easing = LinearEasing)), label = "dots")
    Row(
        Modifier.background(Color(0xFF2B2735), RoundedCornerShape(20.dp)).padding(17.dp, 15.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top
    ) {
        repeat(3) { i ->
            Box(Modifier.size(7.dp).graphicsLayer {
                if (anim) {
                    // 6.283 is about 2π, so each dot moves through one full sine wave per 1000 ms,
                    // with each dot lagging 0.9 rad behind the one before and bobbing ±3 pixels.
                    translationY = sin(phase * 6.283f - i * 0.9f) * 3f
                    // Maps sine from -1..1 onto 0.55..0.9; at sine 1, (1 + 1) * 0.35 / 2 + 0.55
                    // gives 0.9, and at sine -1 it gives 0.55.
                    alpha = (sin(phase * 6.283f - i * 0.9f) + 1f) * 0.35f / 2f + 0.55f
                }
            }.background(muted, CircleShape))
        }
    }
}

// Format a Unix time in seconds in the device's locale.
fun clock(unixSecs: Long): String =
    SimpleDateFormat("h:mm a", Locale.getDefault()).format(Date(unixSecs * 1000))

/**
 * Same conversion and time format as clock, with the abbreviated weekday, abbreviated month and
 * day number in front, in the device's locale and time zone.
 */
fun dayClock(unixSecs: Long): String =
    SimpleDateFormat("EEE, MMM d · h:mm a", Locale.getDefault()).format(Date(unixSecs * 1000))

@Composable
fun LiveDirectory(vm: AppModel, signIn: () -> Unit, goLive: (String) -> Unit) {
    // The title is saveable and is not cleared after a start, so reopening the dialog shows the
    // last title typed.
    var starting by remember { mutableStateOf(false) }
    var title by rememberSaveable { mutableStateOf("") }
    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        Row(Modifier.fillMaxWidth().padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Live now", Modifier.weight(1f), fontSize = 30.sp, fontWeight = FontWeight.Bold)
            // Only approved creators may start a broadcast.
            if (vm.me?.creatorStatus == "approved") Button(onClick = { starting = true }, enabled = !vm.busy) { Text("Go live") }
        }
        when {
            // Checked in order: signed out first, then no sessions, then the grid.
            vm.me == null -> EmptyCard(Icons.Outlined.Sensors, "Be here, together", "Sign in to watch live creators.", "Sign in", signIn)
            vm.liveSessions.isEmpty() -> EmptyCard(Icons.Outlined.Videocam, "No one is live right now", "Only creators actively broadcasting appear here. Come back soon.")
            else -> LazyVerticalGrid(GridCells.Adaptive(150.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Adaptive fits as many columns of at least 150 dp as the width allows; 328 dp of
                // width with 12 dp spacing gives (328 + 12) / (150 + 12), or 2 columns.
                items(vm.liveSessions, key = { it.id }, contentType = LiveDirectoryItemContentType) { LiveSessionItem(it, vm) }
            }
        }
    }
    // The dialog closes before goLive runs, and goLive receives the title untrimmed.
    if (starting) AlertDialog(
        onDismissRequest = { starting = false },
        // A title of 3 to 80 characters (ignoring surrounding spaces) is required.
        confirmButton = { TextButton(onClick = { starting = false; goLive(title) }, enabled = title.trim().length in 3..80) { Text("Start") } },
        dismissButton = { TextButton(onClick = { starting = false }) { Text("Cancel") } },
        title = { Text("Go live") },
        text = { Column(verticalArrangement = Arrangement.spacedBy(12.dp)) { Text("Your camera and microphone will be shared with viewers. Keep the app open.", color = muted, fontSize = 13.sp); OutlinedTextField(title, { title = it }, label = { Text("Title") }, singleLine = true) } },
    )
}

@Composable private fun LiveSessionItem(session: LiveInfo, vm: AppModel) {
    Card(colors = CardDefaults.cardColors(surface2), modifier = Modifier.padding(8.dp)) {
        Text("Live", Modifier.padding(horizontal = 8.dp), color = Primary2, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        Text(session.title, maxLines = 2, fontWeight = FontWeight.Medium)
        Text("${session.viewers} watching", color = muted, fontSize = 12.sp)
        TextButton(onClick = WatchLiveAction(vm, session)) { Text("Watch") }
    }
}

@Composable
fun LiveRoomScreen(vm: AppModel, live: LiveInfo) {
    // The viewer counts as host when the session's host id equals the signed-in user's id.
    val hosting = live.host == vm.me?.id
    // The host sees their own camera, viewers see the remote stream.
    val track = if (hosting) vm.localVideo else vm.remoteVideo
    Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.TopStart) {
        // Video is drawn only once both a track and a room exist; until then a spinner and
        // vm.mediaStatus show.
        if (track != null && vm.room != null) {
            VideoSurface(vm.room!!, track, Modifier.fillMaxSize())
        } else {
            Column(
                modifier = Modifier.align(Alignment.Center),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                CircularProgressIndicator(color = pink)
                Text(
                    text = vm.mediaStatus,
                    color = muted,
                    modifier = Modifier.padding(16.dp),
                )
            }
        }
        // A gradient from nearly opaque ink to transparent keeps the header text readable over the
        // video.
        Column(
            Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .background(Brush.verticalGradient(listOf(ink.copy(alpha = 0.9f), Color.Transparent)))
                .statusBarsPadding()
                .padding(16.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(live.name, fontWeight = FontWeight.Bold, fontSize = 20.sp)
                    Text(live.title, color = muted, fontSize = 12.sp)
                }
                Icon(Icons.Outlined.Visibility, "Current viewers", Modifier.size(18.dp))
                Text(" ${live.viewers}", fontSize = 13.sp)
                // Host and viewer both call leaveLive; only the icon's description differs.
                IconButton(onClick = vm::leaveLive) {
                    Icon(Icons.Outlined.Close, if (hosting) "End live" else "Leave live", tint = white)
                }
            }
        }
        // Broadcast controls appear only for the host.
        if (hosting) {
            Row(
                Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(24.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Mute needs a live connection and no operation in progress; flip needs only the
                // connection, and end needs only that nothing is busy.
                CallControl(
                    if (vm.micOn) Icons.Outlined.Mic else Icons.Outlined.MicOff,
                    if (vm.micOn) "Mute" else "Unmute",
                    panel,
                    enabled = vm.connected && !vm.busy,
                    onClick = vm::toggleMic,
                )
                CallControl(
                    Icons.Outlined.Cameraswitch,
                    "Flip",
                    panel,
                    enabled = vm.connected,
                    onClick = vm::flipCamera,
                )
                // Calls the same leaveLive as the header's close button.
                CallControl(Icons.Outlined.Close, "End live", Color(0xFFD83E66), enabled = !vm.busy, onClick = vm::leaveLive)
            }
        }
    }
}
