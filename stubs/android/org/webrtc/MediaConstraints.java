// Stand-in for WebRTC's MediaConstraints: a plain local replacement, not the real library.
// Constraints are accepted and ignored.
package org.webrtc;

public class MediaConstraints {
}
