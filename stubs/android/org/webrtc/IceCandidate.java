// Stand-in for WebRTC's IceCandidate: a plain local replacement, not the real library.
// No candidates are gathered, so none is ever made.
package org.webrtc;

public class IceCandidate {
}
