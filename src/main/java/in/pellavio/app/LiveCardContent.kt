/*
 * Renders one live-stream card as a fixed-height stack of layers over the glow background.
 * LiveCardContent reads everything it shows from the LiveInfo it was built with: host and name go
 * into a highlighted centred Avatar, the viewer count into the top row, and the name and title
 * into a caption pinned to the bottom.
 */
package `in`.pellavio.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Implementing a composable function type lets an instance be passed anywhere a composable lambda
 * is expected.
 */
class LiveCardContent(
    private val info: LiveInfo
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // Box draws later children above earlier ones, so the badge row and caption overlay the
        // avatar.
        Box(
            modifier = Modifier.height(220.dp).background(glow)
        ) {
            Box(Modifier.align(Alignment.Center)) {
                Avatar(Person(info.host, info.name, highlighted = true), size = 82)
            }
            Row(Modifier.align(Alignment.TopCenter).fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("LIVE", Modifier.background(Color(0xFFDA2D6D), CircleShape).padding(horizontal = 8.dp, vertical = 5.dp), fontSize = 10.sp, fontWeight = FontWeight.Bold)
                // The weighted spacer takes the free width, pushing the eye icon and count to the
                // right edge.
                Spacer(Modifier.weight(1f))
                Icon(Icons.Outlined.Visibility, null, Modifier.size(15.dp))
                Spacer(Modifier.width(4.dp))
                Text(info.viewers.toString(), fontSize = 11.sp)
            }
            // The gradient runs from transparent to ink at 0.9 alpha, darkening only the bottom
            // strip behind the text.
            Column(Modifier.align(Alignment.BottomStart).fillMaxWidth().background(Brush.verticalGradient(listOf(Color.Transparent, ink.copy(alpha = 0.9f)))).padding(14.dp)) {
                Text(info.name, fontSize = 19.sp, fontWeight = FontWeight.Bold)
                // Long titles stop at two lines and end with an ellipsis.
                Text(info.title, color = muted, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}
