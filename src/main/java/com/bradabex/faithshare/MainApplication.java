/*
 * Application subclass built on SugarApp that sets up process-wide services at startup: it
 * configures the shared ImageLoader singleton with a 50-file disk cache and a custom downloader,
 * then initializes Intercom. It also lazily creates a single Google Analytics tracker, guarded by
 * the object's lock, which trackScreen uses to send screen views. A separate helper copies the
 * Sugar database file out to external storage.
 */
package com.bradabex.faithshare;

import android.os.Environment;
import android.util.Log;

import com.bradabex.faithshare.util.BaseImageLoaderClass;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.orm.SugarApp;

import io.intercom.android.sdk.Intercom;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class MainApplication extends SugarApp {
    static final String INTERCOM_APP_ID = "YOUR_INTERCOM_APP_ID";
    static final String INTERCOM_API_KEY = "YOUR_INTERCOM_API_KEY";

    protected Tracker tracker;

    @Override
    public void onCreate () {
        // SugarApp's own startup runs before the image loader and Intercom are configured.
        super.onCreate();

        // Create global configuration and initialize ImageLoader with this configuration
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .diskCacheFileCount(50)
                .imageDownloader(new BaseImageLoaderClass(this))
                .build();
        // ImageLoader is a process-wide singleton, so this configuration applies to every later
        // displayImage call in the app, including the member avatars.
        ImageLoader.getInstance().init(config);

        Intercom.initialize(this, INTERCOM_API_KEY, INTERCOM_APP_ID);
    }

    public void onSessionStart() {
        Log.i("app", "session starting");
    }

    public void onSessionEnd() {
        Log.i("app", "session stopping");
    }

    /**
     * Synchronized so that two threads calling at once cannot both see null and build two
     * trackers. The first call builds the tracker from the google_analytics XML with advertising
     * ID collection on, and later calls return that same instance.
     */
    synchronized Tracker getTracker() {
        if (tracker == null) {
            GoogleAnalytics ga = GoogleAnalytics.getInstance(this);
            tracker = ga.newTracker(R.xml.google_analytics);
            tracker.enableAdvertisingIdCollection(true);
        }

        return tracker;
    }

    /**
     * The screen name is set on the shared tracker and stays set, so later hits from the same
     * tracker carry it too.
     */
    public void trackScreen(String screenName) {
        Tracker t = getTracker();

        t.setScreenName(screenName);
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * Copies the database file byte for byte to Download/faithshare.sqlite under the external
     * storage root, overwriting any earlier copy. An IOException is only printed, so the caller
     * gets no sign of failure.
     */
    public void exportDB(){
        File sd = Environment.getExternalStorageDirectory();
        FileChannel source;
        FileChannel destination;
        String currentDBPath = getDatabase().getDB().getPath();
        String backupDBPath = "Download/faithshare.sqlite";
        File currentDB = new File(currentDBPath);
        File backupDB = new File(sd, backupDBPath);
        try {
            source = new FileInputStream(currentDB).getChannel();
            destination = new FileOutputStream(backupDB).getChannel();
            // Copies source.size() bytes into the destination starting at position 0.
            destination.transferFrom(source, 0, source.size());
            source.close();
            destination.close();
            Log.i("db", "DB Exported! to "+backupDB.getAbsolutePath());
        } catch(IOException e) {
            e.printStackTrace();
        }
    }
}
