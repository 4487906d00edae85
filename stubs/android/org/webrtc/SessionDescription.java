// Stand-in for WebRTC's SessionDescription: a plain local replacement, not the real library.
// The description text is the stand-in's own (see PeerConnection), not real SDP.
package org.webrtc;

import java.util.Locale;

public class SessionDescription {
    public enum Type {
        OFFER, PRANSWER, ANSWER;

        public String canonicalForm() { return name().toLowerCase(Locale.ROOT); }

        public static Type fromCanonicalForm(String form) { return valueOf(form.toUpperCase(Locale.ROOT)); }
    }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
