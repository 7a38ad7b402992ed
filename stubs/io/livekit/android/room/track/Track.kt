// Stand-in for the LiveKit Android SDK (see README): only the members this app calls; no media flows.
package io.livekit.android.room.track

import livekit.org.webrtc.VideoSink

abstract class Track {
    enum class Source { CAMERA, MICROPHONE, SCREEN_SHARE, UNKNOWN }
}

class TrackPublication(val track: Track?)

open class VideoTrack : Track() {
    val sinks = mutableListOf<VideoSink>()
    fun addRenderer(renderer: VideoSink) { sinks += renderer }
    fun removeRenderer(renderer: VideoSink) { sinks -= renderer }
}

class LocalVideoTrack : VideoTrack() {
    var frontCamera = true; private set
    fun switchCamera() { frontCamera = !frontCamera }
}
