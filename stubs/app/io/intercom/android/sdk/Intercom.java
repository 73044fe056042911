// Stand-in for the Intercom Android SDK (io.intercom.android.sdk.Intercom), which is not served:
// only the members the app calls; no network, it logs what it is asked.
package io.intercom.android.sdk;

import android.app.Application;
import android.util.Log;

import io.intercom.android.sdk.identity.Registration;

import java.util.Map;

public class Intercom {
    private static final String TAG = "Intercom";

    private static Intercom client = new Intercom();

    public static void initialize(Application application, String apiKey, String appId) {
        Log.i(TAG, "initialize appId=" + appId);
    }

    public static Intercom client() {
        return client;
    }

    public void reset() {
        Log.i(TAG, "reset");
    }

    public void registerIdentifiedUser(Registration registration) {
        Log.i(TAG, "registerIdentifiedUser userId=" + registration.getUserId());
    }

    public void updateUser(Map<String, Object> attributes) {
        Log.i(TAG, "updateUser " + attributes);
    }

    public void displayConversationsList() {
        Log.i(TAG, "displayConversationsList");
    }

    public void displayMessageComposer() {
        Log.i(TAG, "displayMessageComposer");
    }
}
