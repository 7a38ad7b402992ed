/*
 * Reusable composables built on the model types: avatars, empty-state cards, section headings,
 * reel tiles, labelled call buttons, inbox rows, and the new-message and call-history pickers.
 * Most of them only read a Person, Reel, Conversation or AppModel list and report clicks through
 * callbacks or model calls. VideoSurface bridges a LiveKit TextureViewRenderer into Compose and
 * ties the renderer's attachment to one track.
 */
package `in`.pellavio.app

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Movie
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.Room
import io.livekit.android.room.track.VideoTrack

/**
 * Person.portrait indexes this list, so only 0 through 5 pick a portrait.
 */
private val portraits = listOf(R.drawable.portrait_0, R.drawable.portrait_1, R.drawable.portrait_2,
    R.drawable.portrait_3, R.drawable.portrait_4, R.drawable.portrait_5)

/** Design-sample people show their portrait, everyone else the default avatar; a ring marks highlighted people. */
@Composable
fun Avatar(person: Person, size: Int) {
    // getOrNull sends the default -1, and any index past 5, to the generic avatar. For example,
    // portrait 7 gives ic_profile_avatar.
    val image = portraits.getOrNull(person.portrait) ?: R.drawable.ic_profile_avatar
    // The border and padding wrap the sized image, so a highlighted avatar is 6 dp wider than its
    // size. For example, size 52 measures 58 dp.
    val ring = if (person.highlighted) Modifier.border(2.dp, pink, CircleShape).padding(3.dp) else Modifier
    Image(painterResource(image), person.name, ring.size(size.dp).clip(CircleShape), contentScale = ContentScale.Crop)
}

/**
 * The action button appears only when an action label is given, and onAction defaults to doing
 * nothing.
 */
@Composable
fun EmptyCard(icon: ImageVector, title: String, body: String, action: String? = null, onAction: () -> Unit = {}) {
    Column(
        Modifier.fillMaxWidth().background(panel, RoundedCornerShape(24.dp)).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Icon(icon, null, Modifier.size(36.dp), tint = violet)
        Text(title, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text(body, color = muted, fontSize = 13.sp)
        if (action != null) Button(onClick = onAction, colors = ButtonDefaults.buttonColors(pink)) { Text(action) }
    }
}

/**
 * A blank action hides the button, so callers pass "" for a title alone.
 */
@Composable
fun SectionTitle(title: String, action: String, onAction: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp, top = 18.dp, bottom = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f), fontSize = 19.sp, fontWeight = FontWeight.Bold)
        if (action.isNotBlank()) TextButton(onClick = onAction) { Text(action, color = violet) }
    }
}

/** A tile for a reel: its caption over a gradient; no frame is decoded. */
@Composable
fun ReelThumbnail(vm: AppModel, reel: Reel, modifier: Modifier = Modifier) {
    // The tile is a diagonal gradient from glow into a translucent pink, with a centred film icon.
    Box(modifier.background(Brush.linearGradient(listOf(glow, pink.copy(alpha = 0.6f))))) {
        Icon(Icons.Outlined.Movie, null, Modifier.align(Alignment.Center).size(30.dp), tint = white.copy(alpha = 0.7f))
        Text(reel.caption, Modifier.align(Alignment.TopStart).padding(8.dp), fontSize = 11.sp,
            maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * The label serves as both the icon's content description and the caption under it.
 */
@Composable
fun CallControl(icon: ImageVector, label: String, color: Color, enabled: Boolean = true, onClick: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        FilledIconButton(onClick, Modifier.size(48.dp), enabled = enabled,
            colors = IconButtonDefaults.filledIconButtonColors(containerColor = color, contentColor = white)) { Icon(icon, label) }
        Text(label, fontSize = 10.sp, color = muted, maxLines = 1)
    }
}

/** Renders a track; the renderer is detached and released through [VideoRendererDisposable]. */
@Composable
fun VideoSurface(room: Room, track: VideoTrack, modifier: Modifier = Modifier) = key(track) {
    val renderer = remember { mutableStateOf<TextureViewRenderer?>(null) }
    // The factory creates the renderer, initialises it against the room, and publishes it into the
    // holder for the effect below.
    AndroidView({ context -> TextureViewRenderer(context).also { room.initVideoRenderer(it); renderer.value = it } }, modifier)
    DisposableEffect(track) {
        // The renderer held at that point, if any, is attached to the track.
        // VideoRendererDisposable gets the same holder and track for cleanup.
        renderer.value?.let(track::addRenderer)
        VideoRendererDisposable(renderer, track)
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ConversationRow(c: Conversation, me: Person?, presence: Boolean, onClick: () -> Unit, onLongClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).combinedClickable(onLongClickLabel = "Remove conversation", onLongClick = onLongClick, onClick = onClick).padding(10.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Box {
            Avatar(c.peer, 52)
            // A green presence dot with an ink-coloured ring, pinned to the avatar's corner.
            if (presence) Box(Modifier.align(Alignment.BottomEnd).size(13.dp).background(Color(0xFF3DDC84), CircleShape).border(2.dp, ink, CircleShape))
        }
        Column(Modifier.weight(1f)) {
            Text(c.peer.name, fontWeight = if (c.unread > 0) FontWeight.Bold else FontWeight.Medium)
            val preview = when {
                c.typing -> "Typing…"
                c.last.sender == me?.id -> "You: ${c.last.text}"
                else -> c.last.text
            }
            Text(preview, color = if (c.unread > 0) white else muted, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Column(horizontalAlignment = Alignment.End) {
            // Shows the time of the last message only.
            Text(clock(c.last.sentAt), color = muted, fontSize = 11.sp)
            if (c.unread > 0) Text("${c.unread}", Modifier.background(MessageBlue, CircleShape).padding(horizontal = 7.dp, vertical = 2.dp), fontSize = 11.sp)
        }
    }
}

@Composable
fun EmptyConversations(onNew: () -> Unit) {
    EmptyCard(Icons.Outlined.Edit, "No messages yet", "Start a conversation with someone you know.", "New message", onNew)
}

/** Picks a person to message. */
@Composable
fun ChoosingContent(vm: AppModel, close: () -> Unit) {
    Column(Modifier.padding(20.dp)) {
        Text("New message", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        // Capped at 420 dp so a long list scrolls inside the dialog.
        LazyColumn(Modifier.heightIn(max = 420.dp)) {
            items(vm.people, key = { it.id }) { person ->
                Row(Modifier.fillMaxWidth().clickable { close(); vm.openChat(person) }.padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Avatar(person, 40); Text(person.name)
                }
            }
        }
        TextButton(onClick = close, Modifier.align(Alignment.End)) { Text("Close") }
    }
}

/** Past calls, newest first. */
@Composable
fun HistoryContent(vm: AppModel, close: () -> Unit) {
    Column(Modifier.padding(20.dp)) {
        Text("Calls", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        if (vm.calls.isEmpty()) Text("No calls yet", color = muted, modifier = Modifier.padding(vertical = 12.dp))
        LazyColumn(Modifier.heightIn(max = 420.dp)) {
            items(vm.calls, key = { it.id }) { call ->
                val outgoing = call.caller == vm.me?.id
                Row(Modifier.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // A "video" kind gets the camera icon and anything else the phone. Declined
                    // calls are tinted pink.
                    Icon(if (call.kind == "video") Icons.Outlined.Videocam else Icons.Outlined.Call, call.kind, tint = if (call.status == "declined") pink else violet)
                    Column {
                        Text(if (outgoing) call.calleeName else call.callerName, fontWeight = FontWeight.Medium)
                        Text("${if (outgoing) "Outgoing" else "Incoming"} · ${call.status} · ${dayClock(call.created)}", color = muted, fontSize = 12.sp)
                    }
                }
            }
        }
        TextButton(onClick = close, Modifier.align(Alignment.End)) { Text("Close") }
    }
}
