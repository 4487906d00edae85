// Stand-in for WebRTC's MediaStream: a plain local replacement, not the real library.
// Only data channels are carried, so no stream is ever made.
package org.webrtc;

public class MediaStream {
}
