// Stand-in for the LiveKit Android SDK (see README): only the members this app calls; no media flows.
package livekit.org.webrtc

interface VideoSink
