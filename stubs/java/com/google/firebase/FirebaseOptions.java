// Stand-in for Firebase's FirebaseOptions (Firebase is not served by any registry here): it only
// carries the project values that RoadApplication reads from assets/firebase-options.json.
package com.google.firebase;

public final class FirebaseOptions {
    private final String applicationId, apiKey, projectId, gcmSenderId;

    private FirebaseOptions(Builder builder) {
        applicationId = builder.applicationId; apiKey = builder.apiKey;
        projectId = builder.projectId; gcmSenderId = builder.gcmSenderId;
    }

    /**
     * Only the project ID is readable in this stub; Firebase's class also returns the application
     * ID, API key and sender ID.
     */
    public String getProjectId() { return projectId; }

    public static final class Builder {
        private String applicationId, apiKey, projectId, gcmSenderId;
        public Builder setApplicationId(String value) { applicationId = value; return this; }
        public Builder setApiKey(String value) { apiKey = value; return this; }
        public Builder setProjectId(String value) { projectId = value; return this; }
        public Builder setGcmSenderId(String value) { gcmSenderId = value; return this; }
        public FirebaseOptions build() {
            if (applicationId == null || applicationId.isEmpty())
                throw new IllegalArgumentException("ApplicationId must be set.");
            return new FirebaseOptions(this);
        }
    }
}
