// Stand-in for Firebase (firebase-iid) com.google.firebase.iid.FirebaseInstanceId, which is not
// served: there is no token, as on a device without Play services.
package com.google.firebase.iid;

import android.util.Log;

public class FirebaseInstanceId {
    private static FirebaseInstanceId instance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public String getToken() {
        Log.i("FirebaseInstanceId", "getToken: no token");
        return null;
    }
}
