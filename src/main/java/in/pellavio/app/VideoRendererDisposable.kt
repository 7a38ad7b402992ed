package `in`.pellavio.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.track.VideoTrack

// Detaches the renderer from the track and releases it when the surface leaves composition.
internal class VideoRendererDisposable(
    private val rendererState: MutableState<TextureViewRenderer?>,
    private val track: VideoTrack,
) : DisposableEffectResult {
    override fun dispose() {
        // Removing the sink before release keeps the track from sending frames into a released
        // renderer.
        rendererState.value?.let { track.removeRenderer(it); it.release() }
        // A repeated dispose then skips removal and release.
        rendererState.value = null
    }
}
