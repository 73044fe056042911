/*
 * Shared base for the app's fragments, which assumes the host is a MainActivity: on start it
 * forces portrait and refreshes the options menu, and on resume it locks the drawer closed.
 * showResource sends a URL either down a download-then-open path for PDFs or to
 * MediaPlayerActivity. The PDF path runs setupDownloads, then downloadFile, then the
 * onDownloadComplete receiver, which share mgr, lastDownload and the loading overlay; the receiver
 * unregisters itself when done. Network helpers check connectivity and can show an offline alert.
 */
package com.bradabex.faithshare;

import android.app.DownloadManager;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.widget.DrawerLayout;
import android.view.ViewGroup;
import android.widget.Toast;

import com.bradabex.faithshare.view.FaithshareAlertDialog;

import java.util.List;

public class BaseFragment extends Fragment {
    /**
     * Set by setupDownloads, and both downloadFile and the receiver dereference it, so
     * setupDownloads must run before either.
     */
    protected DownloadManager mgr = null;
    /**
     * Id returned by the latest enqueue, or -1 before any; the receiver acts only on a broadcast
     * carrying this id.
     */
    protected long lastDownload = -1L;
    protected ViewGroup rootView;
    /** The activity whose loading overlay this fragment showed last. */
    protected MainActivity loadingActivity;

    /**
     * The result is cast, so fname must name a BaseFragment subclass or a ClassCastException is
     * thrown.
     */
    public static BaseFragment instantiate(Context context, String fname)
    {
        return (BaseFragment) Fragment.instantiate(context, fname);
    }

    public static BaseFragment instantiate(Context context, String fname, Bundle arguments)
    {
        return (BaseFragment) Fragment.instantiate(context, fname, arguments);
    }

    public void setHeaderTitle(String title) {
        ((MainActivity)getActivity()).setHeaderText(title);
    }

    /**
     * Casts the host activity, so any host that is not a MainActivity makes this and every helper
     * built on it throw.
     */
    public MainActivity getMainActivity() {
        return  (MainActivity)getActivity();
    }

    public MainApplication getMainApplication() {
        return  (MainApplication)getMainActivity().getApplication();
    }


    @Override
    public void onStart() {
        super.onStart();

        // Force portrait orientation on all fragments
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Makes the host rebuild its options menu for the fragment now shown.
        getActivity().invalidateOptionsMenu();
    }

    public void onResume() {
        super.onResume();

        // Lock the drawer closed
        getMainActivity().getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        getMainActivity().getLeftDrawer().refreshHomeUpIcon();
    }
    public void showLoading() {
        // Remembered so hideLoading can still reach this activity after the fragment is detached.
        loadingActivity = (MainActivity)getActivity();
        loadingActivity.showLoading();
    }
    public void hideLoading() {
        // The download receiver or a late reply can call this after the fragment is detached, when
        // getActivity() is null; the overlay it showed is then hidden on that activity.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).hideLoading();
        } else if (loadingActivity != null) {
            loadingActivity.hideLoading();
        }
    }

    protected void showResource (String url) {
        if (url != null && !url.isEmpty()) {
            // Check if pdf, if so download
            if (url.contains(".pdf")) {
                // Registers the receiver before the request is enqueued, so the completion
                // broadcast has a listener when it arrives.
                setupDownloads();
                // Every PDF is requested under the same file name in the public Downloads
                // directory.
                downloadFile(url, "Resource", "Resource.pdf");
            } else {
                // Play video
                Intent intent = new Intent(getActivity(), MediaPlayerActivity.class);
                intent.putExtra("url", url);

                getMainActivity().startActivity(intent);
            }
        }
    }
    BroadcastReceiver onDownloadComplete=new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent intent) {

            try {
                //Fetching the download id received with the
                // broadcast

                    long id = intent.getLongExtra(
                            DownloadManager.EXTRA_DOWNLOAD_ID, -1);

                    //Checking if the received broadcast is for our enqueued download
                    //by matching download id
                    if (lastDownload == id) {
                        // Reads this download's row to get its status and, on success, its local
                        // file URI.
                        DownloadManager.Query q = new DownloadManager.Query();
                        q.setFilterById(lastDownload);
                        Cursor c = mgr.query(q);
                        // If the download row is gone or the download failed, nothing is shown, but
                        // the loading overlay is hidden and the receiver unregistered below.
                        if (c.moveToFirst()) {
                            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                            if (DownloadManager.STATUS_SUCCESSFUL == status) {
                                String downloadPath = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));

                                hideLoading();
                                // The local URI is opened by displayFile in whatever PDF viewer is
                                // installed.
                                displayFile(downloadPath);

                            }
                        }
                        c.close();
                        hideLoading();
                        // Unregistering here means each setupDownloads registration serves one
                        // matching broadcast.
                        cleanupDownloads();
                    }
            } catch (Exception e) {
                // Any exception is printed and otherwise ignored.
                e.printStackTrace();
            }
        }
    };

    public void setupDownloads() {
        mgr = (DownloadManager)getActivity().getSystemService(Context.DOWNLOAD_SERVICE);

        // Registered on the current activity, so cleanupDownloads unregisters through
        // getActivity() as well.
        getActivity().registerReceiver(onDownloadComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }
    public void cleanupDownloads() {
        getActivity().unregisterReceiver(onDownloadComplete);
    }
    public void downloadFile(String fileUrl, String displayTitle, String filename) {
        Uri uri= Uri.parse(fileUrl);

        showLoading();

        DownloadManager.Request request=new DownloadManager.Request(uri);

        request.setTitle(displayTitle);

        // Media scanning and the completion notification are requested only on Honeycomb and
        // later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        }
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
        // This id is what onDownloadComplete compares against the broadcast's extra.
        lastDownload=mgr.enqueue(request);
    }

    public void displayFile(String filepath) {
        Uri uri = Uri.parse(filepath);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        PackageManager pm = getActivity().getPackageManager();

        // Handlers are first matched by MIME type alone; the file URI is attached only after one
        // is found.
        intent.setType("application/pdf");

        List<ResolveInfo> list =
                pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // With no matching activity a toast is shown instead of starting the intent, which would
        // otherwise throw ActivityNotFoundException.
        if (list.size() > 0) {
            intent.setDataAndType(uri, "application/pdf");

            getActivity().startActivity(intent);
        } else {
            Toast.makeText(getActivity(), "no PDF application installed", Toast.LENGTH_SHORT).show();
        }

    }
    public boolean isNetworkAvailable() {
        ConnectivityManager cm =
                (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A network that is still connecting counts as available.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }
    /**
     * Returns false when no network is up; with bDisplayAlert set it also shows an OFFLINE dialog
     * whose OK callback does nothing.
     */
    public boolean isOnline(boolean bDisplayAlert) {
        boolean bOnline = true;

        if (!isNetworkAvailable()) {
            bOnline = false;
            if (bDisplayAlert) {
                FaithshareAlertDialog.createAndShow(getActivity(), "OFFLINE", "A network connection is required to save changes. You may continue to use the app in read-only mode while offline.", "OK", new FaithshareAlertDialog.Callback() {
                    @Override
                    public void doCallback() {

                    }
                }, null, null);
            }
        }

        return bOnline;
    }
}
