package com.bradabex.faithshare;

import android.app.Activity;
import android.app.Application;

/**
 * Tells when the app comes to the foreground and when it leaves it, by counting the started
 * activities of the app: the session starts when the first one starts and stops when the last one
 * stops.
 */
public class ApplicationSessionActivity extends Activity {

    public interface SessionStartedListener {
        void onSessionStarted();
    }

    public interface SessionStoppedListener {
        void onSessionStopped();
    }

    private static int startedActivities = 0;

    // The count belongs to one run of the app
    private static Application countedApplication;

    private SessionStartedListener sessionStartedListener;
    private SessionStoppedListener sessionStoppedListener;

    public void setOnSessionStartedListener(SessionStartedListener listener) {
        sessionStartedListener = listener;
    }

    public void setOnSessionStoppedListener(SessionStoppedListener listener) {
        sessionStoppedListener = listener;
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (countedApplication != getApplication()) {
            countedApplication = getApplication();
            startedActivities = 0;
        }

        startedActivities++;
        if (startedActivities == 1 && sessionStartedListener != null) {
            sessionStartedListener.onSessionStarted();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        startedActivities--;
        if (startedActivities == 0 && sessionStoppedListener != null) {
            sessionStoppedListener.onSessionStopped();
        }
    }
}
