/*
 * Renders one Home section inside a lazy list item: a title, then either an empty-state card or a
 * row of reel tiles built from vm.reels. The empty card's button and every tile call
 * navigate("Reels"), so no tile opens a particular reel. The composable keeps no state of its own
 * and redraws from the list it reads.
 */
package `in`.pellavio.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Movie
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Home "Little moments. Big connections." section.
 * Shows up to three reel tiles, or an empty card linking to the Reels tab.
 */
@Composable
internal fun LazyItemScope.HomeReelsItem(vm: AppModel, navigate: (String) -> Unit) {
    SectionTitle("Little moments. Big connections.", "", {})
    // An empty list shows only the card, and a non-empty list shows only the row.
    if (vm.reels.isEmpty()) {
        Box(Modifier.padding(horizontal = 16.dp)) {
            EmptyCard(
                Icons.Outlined.Movie,
                "Real moments are on their way",
                "Watch approved creator reels in the Reels tab.",
                "Explore reels"
            ) { navigate("Reels") }
        }
    } else {
        Row(
            Modifier.padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Only the first three reels are shown, in list order. With two reels, weight(1f)
            // makes both tiles share the width, so on a 300dp row each tile is (300 - 10) / 2 =
            // 145dp wide.
            vm.reels.take(3).forEach { reel ->
                Box(
                    Modifier
                        .weight(1f)
                        .height(152.dp)
                        .clip(RoundedCornerShape(18.dp))
                        .clickable { navigate("Reels") }
                ) {
                    // Box draws its children in order, so the thumbnail sits at the bottom, with
                    // the gradient and the label drawn over it.
                    ReelThumbnail(vm, reel, Modifier.fillMaxSize())
                    // The gradient runs from transparent at the top to ink at 80% opacity at the
                    // bottom, darkening the area behind the label.
                    Box(
                        Modifier
                            .fillMaxSize()
                            .background(Brush.verticalGradient(listOf(Color.Transparent, ink.copy(.80f))))
                    )
                    Row(
                        Modifier.align(Alignment.BottomStart).padding(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        // A null content description leaves the icon out of accessibility
                        // services.
                        Icon(
                            Icons.Outlined.PlayArrow,
                            null,
                            Modifier.size(18.dp)
                        )
                        // A long name is kept to a single line, so the tile height stays at 152dp.
                        Text(
                            reel.name,
                            color = Color.Unspecified,
                            fontSize = 10.sp,
                            maxLines = 1
                        )
                    }
                }
            }
        }
    }
}
