package `in`.pellavio.app

import android.animation.ValueAnimator
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.LinearEasing
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.sin

// Tells the model whether this chat is in the foreground while the screen is resumed.
private class ChatFocusEffect(private val lifecycleOwner: LifecycleOwner, private val vm: AppModel, private val person: Person) : Function1<DisposableEffectScope, DisposableEffectResult> {
    override fun invoke(p1: DisposableEffectScope): DisposableEffectResult {
        // Runs in a DisposableEffect, so focus follows the screen's resume and pause for as long
        // as this chat is shown.
        val obs = LifecycleEventObserver { _, event -> when (event) { Lifecycle.Event.ON_RESUME -> vm.focusChat(person, true); Lifecycle.Event.ON_PAUSE -> vm.focusChat(person, false); else -> Unit } }
        lifecycleOwner.lifecycle.addObserver(obs)
        // Sets focus right away from the current state, so a chat opened while not resumed starts
        // unfocused.
        vm.focusChat(person, lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
        // Leaving the chat clears focus even if the screen is still resumed.
        return p1.onDispose {
            lifecycleOwner.lifecycle.removeObserver(obs)
            vm.focusChat(person, false)
        }
    }
}

// Sent messages, then pending ones, then the typing indicator.
private class ChatThreadContent(private val vm: AppModel, private val pending: List<PendingMessage>, private val lastOutgoing: Long?) : Function1<LazyListScope, Unit> {
    override fun invoke(LazyColumn: LazyListScope) {
        val messages = vm.messages
        // Keys must be unique across the whole list: message ids, pending clientIds and "typing"
        // must not collide.
        LazyColumn.itemsIndexed(messages, key = { _, m -> m.id }) { _, m ->
            val mine = m.senderId == vm.myId
            MessageBubble(m.text, mine)
            // Only the message whose id equals lastOutgoing gets a time, and only if it is mine.
            if (mine && m.id == lastOutgoing) Text(clock(m.sentAt), color = muted, fontSize = 12.sp)
        }
        LazyColumn.items(pending, key = { it.clientId }) { p ->
            MessageBubble(p.text, true)
        }
        if (vm.peerTyping) LazyColumn.item("typing") { TypingBubble() }
    }
}

private val MessageBlue = Color(0xFF0867D8)

@Composable fun MessageBubble(text: String, mine: Boolean) {
    // Corners are topStart, topEnd, bottomEnd, bottomStart, so the 6dp tail sits bottom-right for
    // mine and bottom-left for others.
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
    // With system animations turned off, the dots stay still at full opacity.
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
                    // 6.283 is about 2π, so each dot completes one wave per 1000ms, lagging the
                    // previous by 0.9 rad and moving ±3px.
                    translationY = sin(phase * 6.283f - i * 0.9f) * 3f
                    // Maps sine −1..1 to alpha 0.55..0.9.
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
 * Seconds are multiplied by 1000 because Date takes milliseconds.
 */
fun dayClock(unixSecs: Long): String =
    SimpleDateFormat("EEE, MMM d · h:mm a", Locale.getDefault()).format(Date(unixSecs * 1000))
