/*
 * Picks Firebase options by the running package name. The release package and the test package
 * each get their own application id but share the key, sender and project values.
 */
package com.tortabex.contingencycommand;

import com.google.firebase.FirebaseOptions;

final class CCPushConfig {
    static FirebaseOptions options(String packageName) {
        if (packageName.equals("com.tortabex.contingencycommand")) return new FirebaseOptions.Builder()
            .setApplicationId("YOUR_FIREBASE_APP_ID")
            .setApiKey("YOUR_FIREBASE_API_KEY")
            .setGcmSenderId("YOUR_GCM_SENDER_ID").setProjectId("YOUR_FIREBASE_PROJECT_ID").build();
        if (packageName.equals("com.tortabex.contingencycommandtest")) return new FirebaseOptions.Builder()
            .setApplicationId("YOUR_FIREBASE_TEST_APP_ID")
            .setApiKey("YOUR_FIREBASE_API_KEY")
            .setGcmSenderId("YOUR_GCM_SENDER_ID").setProjectId("YOUR_FIREBASE_PROJECT_ID").build();
        // Any other package name throws, so no unknown package falls back to either configuration.
        throw new IllegalArgumentException("push_package_mismatch");
    }
}
