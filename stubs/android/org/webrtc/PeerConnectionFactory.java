// Stand-in for WebRTC's PeerConnectionFactory: a plain local replacement, not the real library.
// Nothing native is loaded; the factory makes loopback-TCP PeerConnections (see PeerConnection).
package org.webrtc;

import android.content.Context;

public class PeerConnectionFactory {
    // Nothing to load.
    public static void initialize(InitializationOptions options) {}

    public static Builder builder() { return new Builder(); }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration config, PeerConnection.Observer observer) {
        return new PeerConnection(observer);
    }

    public static class InitializationOptions {
        final Context context;

        private InitializationOptions(Context context) { this.context = context; }

        // The context may be null when used from plain Java.
        public static Builder builder(Context context) { return new Builder(context); }

        public static class Builder {
            private final Context context;

            Builder(Context context) { this.context = context; }

            public InitializationOptions createInitializationOptions() { return new InitializationOptions(context); }
        }
    }

    public static class Options {
    }

    public static class Builder {
        Builder() {}

        // Options are accepted and ignored.
        public Builder setOptions(Options options) { return this; }

        public PeerConnectionFactory createPeerConnectionFactory() { return new PeerConnectionFactory(); }
    }
}
