/*
 * Drives the notification settings, the scheduled reminder, the confirm dialog and the offline
 * save through the running app against the harness's fake server. Each test first calls
 * startWithBob, which logs in, creates the contact Bob Day with one action point dated tomorrow on
 * the server, and forces the app to sync it. Assertions then read the app's preferences, the
 * shadow AlarmManager and NotificationManager, local database rows and the server's record of
 * calls. Before each step, a test snapshots server.calls().size(), which lets it prove that a step
 * sent no request or that its first request was a given one.
 */
package com.bradabex.faithshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bradabex.faithshare.db.Account;
import com.bradabex.faithshare.db.Contact;
import com.bradabex.faithshare.db.Note;
import com.bradabex.faithshare.view.FaithsharePicker;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class NotificationsTest extends AppHarness {
    /**
     * Id of the logged-in user returned by startLoggedIn; startWithBob sets it and uses it to
     * authenticate its direct server posts.
     */
    private String me;

    /** DataManager is a singleton that keeps the Application it was first given; Robolectric makes a
     * new Application per test, so a later test would schedule alarms through a stale one. */
    @Test
    public void settingsAreSavedAndRescheduleOrCancelTheReminders() throws Exception {
        startWithBob();
        // The default reminder time is 9:00 AM, and one alarm lands on tomorrow, the day of Bob's
        // action point.
        assertEquals("[" + tomorrowAt("9:00 AM") + "]", alarms().toString());
        String check = activity.getString(R.string.fa_square_check);
        String open = activity.getString(R.string.fa_square_open);

        openNotifications();
        assertEquals("NOTIFICATIONS", header());
        assertEquals(check, this.<TextView>view(R.id.pushCheckbox).getText().toString());
        assertEquals(check, this.<TextView>view(R.id.remindersCheckbox).getText().toString());
        assertEquals("9:00 AM", this.<FaithsharePicker>view(R.id.timeField).getText());
        // Snapshot of the request count; the equality check after saving shows that notification
        // settings are stored locally only.
        int calls = server.calls().size();
        click(R.id.pushCheckbox);
        click(R.id.remindersCheckbox);
        // Turning reminders off hides both the time picker and its label, and the second visit
        // shows they stay hidden on reopening.
        assertEquals(View.INVISIBLE, view(R.id.timeField).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.timeLabel).getVisibility());
        click(R.id.btnSave);
        assertTrue(current() instanceof HomeFragment);
        SharedPreferences prefs = activity.getSharedPreferences(Constants.SETTINGS_GROUP, Context.MODE_PRIVATE);
        assertFalse(prefs.getBoolean(Constants.SETTINGS_PUSH, true));
        assertFalse(prefs.getBoolean(Constants.SETTINGS_LOCAL_NOTIFICATIONS, true));
        // Saving with reminders off cancels the pending alarm rather than only skipping new ones.
        assertTrue(alarms().isEmpty());
        assertEquals(calls, server.calls().size());

        openNotifications();
        assertEquals(open, this.<TextView>view(R.id.pushCheckbox).getText().toString());
        assertEquals(open, this.<TextView>view(R.id.remindersCheckbox).getText().toString());
        assertEquals(View.INVISIBLE, view(R.id.timeField).getVisibility());
        click(R.id.remindersCheckbox);
        assertEquals(View.VISIBLE, view(R.id.timeField).getVisibility());
        this.<FaithsharePicker>view(R.id.timeField).getEditText().performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ListView times = (ListView) picker.findViewById(R.id.listView);
        // 96 entries fit one per 15 minutes across 24 hours.
        assertEquals(96, times.getAdapter().getCount());
        // Position 78 is 78 × 15 = 1170 minutes after midnight, which is 19:30, the "7:30 PM"
        // asserted after saving.
        times.performItemClick(times.getAdapter().getView(78, null, times), 78, 78);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        click(R.id.btnSave);
        assertTrue(prefs.getBoolean(Constants.SETTINGS_LOCAL_NOTIFICATIONS, false));
        assertEquals("7:30 PM", prefs.getString(Constants.LOCAL_NOTIFICATIONS_TIME, null));
        // Saving with reminders back on reschedules at the new time, still on the action point's
        // day.
        assertEquals("[" + tomorrowAt("7:30 PM") + "]", alarms().toString());
    }

    @Test
    public void theScheduledReminderPostsANotificationThatOpensTheApp() throws Exception {
        startWithBob();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager()).getScheduledAlarms().get(0);
        // The alarm's PendingIntent keeps the Intent it wraps, so the test can read the target and
        // deliver it by hand.
        Intent scheduled = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), scheduled.getComponent().getClassName());
        // A null here would mean the receiver is missing from the manifest, so the system could
        // never deliver the alarm.
        assertNotNull(activity.getPackageManager().getReceiverInfo(scheduled.getComponent(), 0));

        // Calling onReceive directly with the application context stands in for the alarm firing.
        new AlarmReceiver().onReceive(activity.getApplication(), scheduled);
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        assertEquals(1, posted.size());
        Notification n = posted.get(0);
        assertEquals("Faithshare", n.extras.getString(Notification.EXTRA_TITLE));
        // The count of one matches the single action point that startWithBob created.
        assertEquals("You have 1 action point today", n.extras.getString(Notification.EXTRA_TEXT));
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        // Tapping the notification must start an activity, not a broadcast or service, and it must
        // open MainActivity.
        assertTrue(shadowOf(n.contentIntent).isActivityIntent());
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void confirmDialogIgnoresBackAndItsButtonsDismissAndCallTheirCallbacks() throws Exception {
        String bob = startWithBob();
        click(R.id.peopleBtn);
        clickRow(R.id.listView, "Bob Day");
        shadowOf(activity).clickMenuItem(R.id.action_delete);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("[CONFIRM, Do you want to delete this contact?, CANCEL, OK]", dialogTexts().toString());

        // Back is ignored: the dialog stays up until one of its buttons is pressed.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        int calls = server.calls().size();
        click(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertFalse(dialog.isShowing());
        // Cancel sends no request, leaves the local contact and the contact screen in place, and
        // closes the dialog.
        assertEquals(calls, server.calls().size());
        assertNotNull(Contact.getByContactId(bob));
        assertTrue(current() instanceof ContactFragment);

        shadowOf(activity).clickMenuItem(R.id.action_delete);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertFalse(dialog.isShowing());
        // The first request after the snapshot is the delete, so OK sends it straight away, and
        // the server no longer holds Bob.
        assertEquals("contact/delete", server.calls().get(calls));
        assertEquals(null, server.contact(bob));
    }

    @Test
    public void offlineSaveShowsTheOfflineMessageAndSendsNothing() throws Exception {
        String bob = startWithBob();
        click(R.id.peopleBtn);
        clickRow(R.id.listView, "Bob Day");
        click(R.id.notesBtn);
        shadowOf(activity).clickMenuItem(R.id.action_add);
        settle();
        type(R.id.editText, "Met for coffee");
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A disconnected Wi-Fi network becomes the active network, which is the state that the
        // save path checks.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        int calls = server.calls().size();
        click(R.id.saveBtn);

        assertEquals("[OFFLINE, A network connection is required to save changes. You may continue to use the app"
                + " in read-only mode while offline., OK]", dialogTexts().toString());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertFalse(dialog.isShowing());
        // The offline path stops before any request and stores no local note, so both the server's
        // notes array and the database stay empty.
        assertEquals(calls, server.calls().size());
        assertEquals(0, server.contact(bob).getAsJsonArray("notes").size());
        assertEquals(0, Note.getByContactId(bob).size());
    }

    // ---- helpers ----

    /** Ann logged in with her contact Bob Day, who has one action point tomorrow, synced to the app. */
    private String startWithBob() throws Exception {
        me = startLoggedIn(Constants.USER_ROLE_INDIVIDUAL);
        // The contact is created on the server directly, bypassing the app's UI, so the app only
        // learns of it through a sync.
        String bob = post(me, "secret", "contact/create", "{\"name\":\"Bob Day\"}").get("contact_id").getAsString();
        // The start date is tomorrow at noon, so the reminder for tomorrow has one action point to
        // count.
        post(me, "secret", "action_point/create", "{\"contact_id\":\"" + bob + "\",\"title\":\"Call Bob\",\"recurrence\":"
                + "\"One-time\",\"date_start\":\"" + new SimpleDateFormat("yyyy-MM-dd").format(tomorrow().getTime())
                + " 12:00:00\"}");
        Account account = Account.getLoggedInUser();
        // Clearing the account's sync mark and cycling the activity through pause and resume makes
        // the app fetch what was just added on the server; settle then lets that work finish.
        account.setSyncedAt(null);
        account.save();
        controller.pause().resume();
        settle();
        return bob;
    }

    private static Calendar tomorrow() {
        Calendar cal = Calendar.getInstance();
        // Adding to DAY_OF_YEAR rolls over month and year ends, so the last day of a year gives
        // the first of the next.
        cal.add(Calendar.DAY_OF_YEAR, 1);
        return cal;
    }

    private static String tomorrowAt(String time) {
        // The trailing space in the pattern joins the date to the given time so the result matches
        // alarms(), for example "yyyy-MM-dd " followed by "7:30 PM"; both use the default locale
        // for the AM/PM marker.
        return new SimpleDateFormat("yyyy-MM-dd ").format(tomorrow().getTime()) + time;
    }

    private AlarmManager alarmManager() {
        return (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
    }

    /** The scheduled alarms as "yyyy-MM-dd h:mm a". */
    private List<String> alarms() {
        List<String> out = new ArrayList<String>();
        // Alarms are listed in the order the shadow holds them; an empty list means none are
        // scheduled.
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarmManager()).getScheduledAlarms()) {
            out.add(new SimpleDateFormat("yyyy-MM-dd h:mm a").format(a.getTriggerAtMs()));
        }
        return out;
    }

    /** Taps NOTIFICATIONS in the left menu. */
    private void openNotifications() {
        ListView menu = activity.getLeftDrawer().listView;
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Drawer rows are maps and are matched on their "title" entry, and the click passes
            // the row's own view and its position as the id.
            if ("NOTIFICATIONS".equals(((Map<String, String>) menu.getAdapter().getItem(i)).get("title"))) {
                menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
                settle();
                assertTrue(current() instanceof NotificationsFragment);
                return;
            }
        }
        // Reached only when no row has that title, so a renamed or removed menu entry fails here
        // instead of later.
        throw new AssertionError("no NOTIFICATIONS in the left menu");
    }

    private void clickRow(int listId, String text) {
        ListView list = view(listId);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // The match is on a whole text of the row, not a substring, so "Bob" would not find
            // "Bob Day".
            if (texts(row).contains(text)) {
                // The adapter's own item id is passed, as a real tap would, because the screen
                // that opens may read it to pick the contact.
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                settle();
                return;
            }
        }
        throw new AssertionError(text + " not in the list");
    }
}
