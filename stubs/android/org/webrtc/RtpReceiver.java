// Stand-in for WebRTC's RtpReceiver: a plain local replacement, not the real library.
// Only data channels are carried, so no receiver is ever made.
package org.webrtc;

public class RtpReceiver {
}
