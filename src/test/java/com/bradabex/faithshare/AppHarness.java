package com.bradabex.faithshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bradabex.faithshare.db.Account;
import com.bradabex.faithshare.feeds.models.AccountJson;
import com.bradabex.faithshare.host.ApiServer;
import com.bradabex.faithshare.host.PhoneContacts;
import com.bradabex.faithshare.view.FontAwesomeButton;
import com.bradabex.faithshare.view.NexaEditText;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the app as Android starts it, against the API replacement on 127.0.0.1, and drives it the
 * way a user does: views clicked, text typed, menus chosen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppHarness {
    protected ApiServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startServer() throws Exception {
        // Robolectric keeps static fields between the tests of a sandbox; on a phone there is one
        // Application per process, so DataManager must not hold a previous test's one.
        Field instance = DataManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        server = new ApiServer();
        Constants.BASE_URL = server.start();
        Constants.bIsRequestPayment = false;
        PhoneContacts.install();
        PhoneContacts.clear();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Starts MainActivity from the launcher and waits for its first requests. */
    protected MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        settle();
        return activity;
    }

    /** Creates an account on the server, stores it as the logged-in user and starts the app. */
    protected String startLoggedIn(int role) {
        String id = server.addAccount("ann@example.com", "secret", "Ann", "Lee", role,
                role == Constants.USER_ROLE_ORGANIZATION ? "Hope Church" : null);
        if (role == Constants.USER_ROLE_ORGANIZATION) {
            server.account(id).addProperty("subscription_id", "sub_1");
        }
        Gson gson = new GsonBuilder().setDateFormat(Constants.JSON_DATE_FORMAT).create();
        AccountJson json = gson.fromJson(server.details(id), AccountJson.class);
        json.passwd = "secret";
        Account.login(json);
        start();
        return id;
    }

    /**
     * Posts json to the API replacement as another phone of that account would; the reply must
     * succeed. Returns the reply's data (null when it is not an object).
     */
    protected JsonObject post(String accountId, String password, String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(Constants.BASE_URL + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("X-Account-Id", accountId);
        c.setRequestProperty("X-Account-Password", password);
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        JsonObject reply = JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8))
                .getAsJsonObject();
        assertEquals(reply.toString(), 0, reply.get("error").getAsInt());
        JsonElement data = reply.get("data");
        return data != null && data.isJsonObject() ? data.getAsJsonObject() : null;
    }

    /** Idles the main looper until cond holds (at most 10 s). */
    protected void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            sleep(10);
        }
    }

    /** Idles until the server has had no new request for a while and the app has handled all. */
    protected void settle() {
        int seen = -1;
        int stable = 0;
        long end = System.currentTimeMillis() + 15000;
        while (stable < 15 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            int now = server.calls().size();
            stable = now == seen && !activity.isShowingOverlay() ? stable + 1 : 0;
            seen = now;
            sleep(20);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    protected BaseFragment current() {
        return (BaseFragment) activity.getFragmentManager().findFragmentById(R.id.container);
    }

    protected <T extends View> T view(int id) {
        return (T) current().getView().findViewById(id);
    }

    protected void click(int id) {
        click(tappable(id));
    }

    /** Clicks while the server answers call with an error status: the loading overlay goes again. */
    protected void clickWhileFailing(String call, int id) {
        clickWhileFailing(call, tappable(id));
    }

    protected void clickWhileFailing(String call, View v) {
        server.failNext(call, 500);
        click(v);
        assertFalse("the loading overlay stayed", activity.isShowingOverlay());
    }

    /** Clicks without waiting for the requests the click starts. */
    protected void clickOnly(int id) {
        tappable(id).performClick();
    }

    /** The view a tap on id lands on: the inner button of a FontAwesomeButton. */
    private View tappable(int id) {
        View v = view(id);
        return v instanceof FontAwesomeButton ? ((FontAwesomeButton) v).getButton() : v;
    }

    protected void click(View v) {
        v.performClick();
        settle();
    }

    /**
     * Back, as Activity.onBackPressed does it on a phone; Robolectric's shadow of it only finishes
     * the activity.
     */
    protected void back() {
        activity.getFragmentManager().popBackStackImmediate();
        settle();
    }

    /** Types into the action bar's search field, as the filter of a contacts list. */
    protected void filter(String query) {
        ((android.widget.SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.action_search)
                .getActionView()).setQuery(query, false);
        settle();
    }

    protected void type(int id, String text) {
        View v = view(id);
        TextView field = v instanceof NexaEditText ? ((NexaEditText) v).getEditText() : (TextView) v;
        field.setText(text);
    }

    protected String header() {
        return ((TextView) activity.findViewById(R.id.headerText)).getText().toString();
    }

    /** The texts of the visible views under root, in order. */
    protected static List<String> texts(View root) {
        List<String> out = new ArrayList<String>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** The texts of the dialog shown last, or an empty list. */
    protected static List<String> dialogTexts() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? new ArrayList<String>() : texts(d.getWindow().getDecorView());
    }
}
