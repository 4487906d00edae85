// Stand-in for Firebase's FirebaseOptions: a plain local replacement, not the real library.
// It only holds the values it is built with.
package com.google.firebase;

public final class FirebaseOptions {
    private final String apiKey;
    private final String applicationId;
    private final String projectId;
    private final String gcmSenderId;

    private FirebaseOptions(Builder b) {
        apiKey = b.apiKey;
        applicationId = b.applicationId;
        projectId = b.projectId;
        gcmSenderId = b.gcmSenderId;
    }

    public static final class Builder {
        private String apiKey;
        private String applicationId;
        private String projectId;
        private String gcmSenderId;

        public Builder setApiKey(String v) { apiKey = v; return this; }
        public Builder setApplicationId(String v) { applicationId = v; return this; }
        public Builder setProjectId(String v) { projectId = v; return this; }
        public Builder setGcmSenderId(String v) { gcmSenderId = v; return this; }

        public FirebaseOptions build() {
            // A whitespace-only id passes here, unlike Firebase, whose options reject an id that
            // is empty or only whitespace.
            if (applicationId == null || applicationId.isEmpty())
                throw new IllegalStateException("ApplicationId must be set");
            return new FirebaseOptions(this);
        }
    }
}
