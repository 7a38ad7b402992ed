/*
 * Two composables animate heart icons with springs on remembered Animatables, restarted whenever a
 * keyed tap count changes. BouncingLike counts its own taps to pop the like button, while
 * HeartBurst is driven by a caller's counter to fade a large heart in, pop it and fade it out.
 * Both skip animating when system animations are disabled.
 */
package `in`.pellavio.app

import android.animation.ValueAnimator
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Favorite
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun BouncingLike(liked: Boolean, onClick: () -> Unit) {
    val scale = remember { Animatable(1f) }
    var taps by remember { mutableIntStateOf(0) }
    val haptic = LocalHapticFeedback.current

    // Keying on taps makes each tap cancel a running pop and start a new one, and the check for
    // taps > 0 keeps the first composition still.
    LaunchedEffect(taps) {
        if (taps > 0 && ValueAnimator.areAnimatorsEnabled()) {
            // Springy like pop: overshoot then settle
            scale.animateTo(1.3f, spring(dampingRatio = 0.55f, stiffness = 800f), scale.velocity)
            scale.animateTo(1.0f, spring(dampingRatio = 0.65f, stiffness = 550f))
        }
    }

    IconButton(onClick = {
        taps++
        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        onClick()
    }) {
        Icon(
            if (liked) Icons.Outlined.Favorite else Icons.Outlined.FavoriteBorder,
            if (liked) "Unlike reel" else "Like reel",
            modifier = Modifier.size(32.dp).graphicsLayer { scaleX = scale.value; scaleY = scale.value },
            tint = if (liked) pink else Color.White
        )
    }
}

@Composable
fun HeartBurst(trigger: Int, modifier: Modifier = Modifier) {
    val scale = remember { Animatable(0.35f) }
    val alpha = remember { Animatable(0f) }
    // The caller must change trigger for each burst; a trigger of 0 shows nothing, since alpha
    // starts at 0.
    LaunchedEffect(trigger) {
        if (trigger > 0 && ValueAnimator.areAnimatorsEnabled()) {
            // Rapid show, springy pop, snappy fade
            launch { alpha.animateTo(1f, tween(65)) }
            scale.animateTo(1.2f, spring(dampingRatio = 0.6f, stiffness = 550f), scale.velocity)
            scale.animateTo(1f, spring(dampingRatio = 0.8f, stiffness = 450f))
            delay(100)
            alpha.animateTo(0f, tween(170))
            // If a new trigger cancels this run early, the reset is skipped and the next burst
            // starts from the current scale and alpha.
            scale.snapTo(0.35f) // Reset for next tap
        }
    }
    Icon(Icons.Outlined.Favorite, null, modifier = modifier.size(100.dp).graphicsLayer {
        scaleX = scale.value
        scaleY = scale.value
        this.alpha = alpha.value
        // The tilt follows the scale: -6.5 degrees at 0.35, 0 at 1 and 2 at the 1.2 peak.
        rotationZ = -10f + scale.value * 10f // Pops, rotates slightly as it scales
    }, tint = Color.White)
}
