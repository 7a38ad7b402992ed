// Stand-in for the LiveKit Android SDK (see README): only the members this app calls; no media flows.
package io.livekit.android.renderer

import android.content.Context
import android.view.TextureView
import livekit.org.webrtc.VideoSink

class TextureViewRenderer(context: Context) : TextureView(context), VideoSink {
    var initialized = false; private set
    fun init() { initialized = true }
    fun release() { initialized = false }
}
