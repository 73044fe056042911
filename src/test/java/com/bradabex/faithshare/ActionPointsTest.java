/*
 * Robolectric tests of a contact's action points: adding preset and custom ones, marking them
 * done, deleting, postponing, opening resources and scheduling daily reminder alarms. startWithBob
 * seeds the harness's server with a logged-in account, a custom definition, a contact and optional
 * action points, then forces a sync and waits until the local records are loaded. Each test then
 * moves from Home to the contact through views and checks both the server's JSON and the local
 * Sugar records. The date helpers count days from today's midnight, so the expectations follow the
 * day of the run.
 */
package com.bradabex.faithshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.bradabex.faithshare.db.ActionPoint;
import com.bradabex.faithshare.db.ActionPointDefinition;
import com.bradabex.faithshare.db.ActionPointInstance;
import com.bradabex.faithshare.view.FaithsharePicker;
import com.bradabex.faithshare.view.FontAwesomeButton;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class ActionPointsTest extends AppHarness {
    /**
     * Account id of the logged-in user, set by startWithBob.
     */
    private String me;
    /**
     * Id that contact/create returned for the seeded contact.
     */
    private String bob;

    /** DataManager is a process-wide singleton: drop the one left by an earlier test (it holds that test's application). */
    @Test
    public void addsPresetActionPointsWithFrequencyDatesAndDescription() throws Exception {
        startWithBob();
        openBob();
        click(R.id.actionPointsBtn);
        List<String> rows = rows(R.id.listView);
        // List order is not under test, so the rows are sorted; + sorts before letters, which puts
        // the custom entry first.
        Collections.sort(rows);
        // Eight rows: the six presets, the account's custom Send a card, and the entry for a new
        // custom point.
        assertEquals("[+ Custom action point, Check in, Encourage them, Invite to a gathering, Pray for them, "
                + "Read the Bible together, Send a card, Share your story]", rows.toString());

        // Clicking a row expands it, and expandedRow finds that row by its frequency picker.
        clickRow(R.id.listView, "Pray for them");
        View row = expandedRow();
        ((FaithsharePicker) row.findViewById(R.id.freqPicker)).getEditText().performClick();
        assertTrue(dialogTexts().contains("SELECT A FREQUENCY"));
        // Position 2 of the frequency dialog must read Weekly.
        pick(2, "Weekly");
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        ((android.widget.EditText) row.findViewById(R.id.descriptionField)).setText("Before his exam");
        click(((FontAwesomeButton) row.findViewById(R.id.saveBtn)).getButton());

        JsonArray saved = server.contact(bob).getAsJsonArray("action_points");
        assertEquals(1, saved.size());
        JsonObject ap = saved.get(0).getAsJsonObject();
        // The test sets no dates, so preset p1 runs weekly over the form's own range, from
        // tomorrow (day 1) to day 90.
        assertEquals("p1 Weekly Before his exam " + day(1) + " " + day(90), ap.get("preset_id").getAsString() + " "
                + ap.get("recurrence").getAsString() + " " + ap.get("description").getAsString() + " "
                + ap.get("date_start").getAsString() + " " + ap.get("date_end").getAsString());
        // Weekly from day 1 to day 90 gives days 1, 8 and so on up to 85: 1 + 7k stays within 90
        // for k = 0 to 12, so 13 instances on the server and locally.
        assertEquals(13, ap.getAsJsonArray("instances").size());
        assertEquals("Before his exam", ActionPoint.getByContactId(bob).get(0).getDescription());
        assertEquals(13, ActionPointInstance.getActiveByContact(bob).size());

        back();
        List<String> contactRows = rows(R.id.actionPointsListView);
        assertEquals(13, contactRows.size());
        // The second instance row falls one week after the first, on day 8.
        assertTrue(contactRows.get(1).endsWith("Pray for them " + new SimpleDateFormat("E MMM d").format(date(8))));
        back();
        click(R.id.actionPointBtn);
        ListView home = view(R.id.listView);
        ((FontAwesomeButton) home.getAdapter().getView(0, null, home).findViewById(R.id.weekBtn)).getButton().performClick();
        // Row 1 then shows the title followed by the contact's name.
        assertEquals("Pray for them Bob Day", rows(R.id.listView).get(1));
    }

    @Test
    public void addsCustomActionPointWhichIsThenListed() throws Exception {
        startWithBob();
        openBob();
        click(R.id.actionPointsBtn);
        clickRow(R.id.listView, "+ Custom action point");
        assertTrue(current() instanceof CustomActionPointFragment);
        // Saving with no name shows the error and sends no create request.
        click(R.id.saveBtn);
        assertEquals("Name is required", texts(view(R.id.errorLabel)).get(0));
        assertFalse(server.calls().contains("custom_action_point/create"));

        type(R.id.nameField, "Call on Sunday");
        type(R.id.descriptionField, "Ask about the week");
        click(R.id.saveBtn);

        // Index 1, because index 0 is the Send a card definition that startWithBob adds.
        JsonObject def = server.account(me).getAsJsonArray("action_points").get(1).getAsJsonObject();
        assertEquals("Call on Sunday", def.get("title").getAsString());
        JsonObject ap = server.contact(bob).getAsJsonArray("action_points").get(0).getAsJsonObject();
        // The contact's new action point refers to the new definition through preset_id.
        assertEquals(def.get("id"), ap.get("preset_id"));
        assertEquals("Ask about the week", ap.get("description").getAsString());
        assertEquals(1, ap.getAsJsonArray("instances").size());
        // The account now holds two definitions locally, Send a card and the new one.
        assertEquals(2, ActionPointDefinition.getByAccount(me).size());
        // After saving, the add list is shown again, holding the new title exactly once.
        assertTrue(current() instanceof AddActionPointsFragment);
        assertEquals(1, Collections.frequency(rows(R.id.listView), "Call on Sunday"));
    }

    @Test
    public void aServerErrorLeavesEachActionPointFormUsable() throws Exception {
        // A one-time action point on day 1.
        startWithBob(actionPoint("p1", "Pray for them", 1, 1));
        openBob();
        clickRow(R.id.actionPointsListView, "Pray for them");
        // A failed save keeps the status screen open, and the retry marks the instance complete.
        clickWhileFailing("action_point_instance/save", R.id.doneBtn);
        assertTrue(current() instanceof ActionPointStatusFragment);
        click(R.id.doneBtn);
        assertEquals("Complete", instance("p1").get("status").getAsString());

        click(R.id.actionPointsBtn);
        clickRow(R.id.listView, "Invite to a gathering");
        // A failed create leaves the expanded row and its Save button usable, and the retry adds
        // the contact's second action point.
        clickWhileFailing("action_point/create", ((FontAwesomeButton) expandedRow().findViewById(R.id.saveBtn)).getButton());
        click(((FontAwesomeButton) expandedRow().findViewById(R.id.saveBtn)).getButton());
        assertEquals(2, server.contact(bob).getAsJsonArray("action_points").size());

        clickRow(R.id.listView, "+ Custom action point");
        type(R.id.nameField, "Call on Sunday");
        // A custom point takes two requests, the definition and then the action point; each is
        // failed in turn, and the form stays open until the third save succeeds.
        clickWhileFailing("custom_action_point/create", R.id.saveBtn);
        clickWhileFailing("action_point/create", R.id.saveBtn);
        assertTrue(current() instanceof CustomActionPointFragment);
        click(R.id.saveBtn);
        assertTrue(current() instanceof AddActionPointsFragment);
        assertEquals(3, server.contact(bob).getAsJsonArray("action_points").size());
    }

    @Test
    public void aDefinitionPastTheHundredthOpensItsRow() throws Exception {
        startWithBob();
        for (int i = 0; i < 100; i++) {
            // A hundred extra definitions, Extra 0 to Extra 99, are added straight to the server's
            // JSON.
            server.account(me).getAsJsonArray("action_points").add(JsonParser.parseString(
                    "{\"id\":\"x" + i + "\",\"title\":\"Extra " + i + "\",\"recurrence\":\"One-time\"}"));
        }
        final DataManager data = DataManager.getInstance((MainApplication) activity.getApplication());
        data.doSync(null, true);
        // 101 counts the extras plus Send a card; the presets are not part of this count.
        waitFor(() -> !data.isSyncing() && ActionPointDefinition.getByAccount(me).size() == 101);
        openBob();
        click(R.id.actionPointsBtn);
        // The list now has 108 rows: the 101 definitions, the six presets and the custom entry.
        clickRow(R.id.listView, "Extra 99");
        ListView list = view(R.id.listView);
        int row = ((AddActionPointsFragment) current()).selectedRow;
        // selectedRow is the clicked position, past the hundredth row, and the view built for that
        // position must show the same title.
        assertEquals(106, row);
        assertTrue(texts(list.getAdapter().getView(row, null, list)).contains("Extra 99"));
    }

    @Test
    public void marksActionPointDoneOrDeletesIt() throws Exception {
        // Two one-time action points, both on day 1.
        startWithBob(actionPoint("p1", "Pray for them", 1, 1), actionPoint("p3", "Invite to a gathering", 1, 1));
        openBob();
        clickRow(R.id.actionPointsListView, "Pray for them");
        // The status screen shows the title and the contact's name.
        assertTrue(texts(current().getView()).containsAll(Arrays.asList("Pray for them", "Bob Day")));
        click(R.id.doneBtn);
        assertEquals("Complete", instance("p1").get("status").getAsString());
        assertTrue(current() instanceof ContactFragment);

        clickRow(R.id.actionPointsListView, "Invite to a gathering");
        // Deleting asks for confirmation, and only the positive button hides the instance on the
        // server.
        click(R.id.deleteBtn);
        assertTrue(dialogTexts().contains("Do you want to delete this action point?"));
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(instance("p3").get("hidden").getAsBoolean());

        // Only the completed instance stays active locally, and the contact's list no longer shows
        // the deleted one.
        List<ActionPointInstance> left = ActionPointInstance.getActiveByContact(bob);
        assertEquals(1, left.size());
        assertEquals("Complete", left.get(0).getStatus());
        assertFalse(rows(R.id.actionPointsListView).toString().contains("Invite to a gathering"));
    }

    @Test
    public void remindMeLaterSavesTheChosenDate() throws Exception {
        startWithBob(actionPoint("p1", "Pray for them", 1, 1));
        openBob();
        clickRow(R.id.actionPointsListView, "Pray for them");
        click(R.id.remindBtn);
        // Position 3 of the date dialog must be the date three days ahead in full month form, and
        // picking it moves the instance there.
        pick(3, new SimpleDateFormat("MMMM d, yyyy").format(date(3)));
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));

        // day(3) is midnight in the JSON format, so the server's string and the local date must
        // both match exactly.
        assertEquals(day(3), instance("p1").get("date_time").getAsString());
        assertEquals(date(3), ActionPointInstance.getActiveByContact(bob).get(0).getDateTime());
        assertTrue(current() instanceof ContactFragment);
    }

    @Test
    public void opensResourceAsPdfDownloadOrInTheMediaPlayer() throws Exception {
        startWithBob(actionPoint("p2", "Share your story", 1, 1), actionPoint("p4", "Read the Bible together", 1, 1));
        openBob();
        clickRow(R.id.actionPointsListView, "Read the Bible together");
        click(R.id.resourceBtn);
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Read the Bible together opens MediaPlayerActivity with api/ in the base URL replaced by
        // files/welcome.mp4.
        assertEquals(MediaPlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Constants.BASE_URL.replace("api/", "files/welcome.mp4"), started.getStringExtra("url"));
        // The URL is fetched to prove it serves a non-empty body of type video/mp4.
        HttpURLConnection media = (HttpURLConnection) new URL(started.getStringExtra("url")).openConnection();
        assertEquals("video/mp4", media.getContentType());
        assertTrue(media.getInputStream().readAllBytes().length > 0);

        back();
        clickRow(R.id.actionPointsListView, "Share your story");
        // no settle: the loading overlay stays up until the download completes
        ((FontAwesomeButton) view(R.id.resourceBtn)).getButton().performClick();
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // The PDF goes through DownloadManager as exactly one request, tracked by the fragment's
        // lastDownload id.
        assertEquals(1, shadowOf(dm).getRequestCount());
        assertEquals(Constants.BASE_URL.replace("api/", "files/sharing-guide.pdf"),
                shadowOf(shadowOf(dm).getRequest(current().lastDownload)).getUri().toString());
        // a failed download hides the loading overlay too
        shadowOf(shadowOf(dm).getRequest(current().lastDownload)).setStatus(DownloadManager.STATUS_FAILED);
        // Completion is broadcast with that id after the download is marked failed.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, current().lastDownload));
        settle();
        assertFalse(activity.isShowingOverlay());
    }

    @Test
    public void schedulesOneReminderAtNineForEachDayWithActionPoints() throws Exception {
        // p1 runs daily from day 1 to day 3 and p3 once on day 1, so day 1 holds 2 points and days
        // 2 and 3 hold 1 each.
        startWithBob(actionPoint("p1", "Pray for them", 1, 3), actionPoint("p3", "Invite to a gathering", 1, 1));
        List<String> alarms = new ArrayList<String>();
        for (ShadowAlarmManager.ScheduledAlarm alarm
                : shadowOf((AlarmManager) activity.getApplication().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // Each alarm becomes its trigger time in the JSON format plus its message, and the
            // list is sorted so the order of scheduling does not matter.
            alarms.add(new SimpleDateFormat(Constants.JSON_DATE_FORMAT).format(alarm.getTriggerAtMs()) + " "
                    + shadowOf(alarm.operation).getSavedIntent().getStringExtra("alarm_message"));
        }
        Collections.sort(alarms);
        // day() yields midnight with 00:00, swapped here for 09:00; the message says point for one
        // and points for two.
        assertEquals(Arrays.asList(day(1).replace("00:00", "09:00") + " You have 2 action points today",
                day(2).replace("00:00", "09:00") + " You have 1 action point today",
                day(3).replace("00:00", "09:00") + " You have 1 action point today"), alarms);
    }

    // ---- helpers ----

    /** Ann logged in, her custom definition "Send a card", and her contact Bob Day with these action points. */
    private void startWithBob(String... actionPoints) throws Exception {
        me = startLoggedIn(Constants.USER_ROLE_INDIVIDUAL);
        // The custom definition is added directly to the account's JSON on the server.
        server.account(me).getAsJsonArray("action_points").add(
                JsonParser.parseString("{\"id\":\"c1\",\"title\":\"Send a card\",\"recurrence\":\"One-time\"}"));
        // The contact and its action points are created through the server's API with the
        // account's password.
        bob = post(me, "secret", "contact/create", "{\"name\":\"Bob Day\"}").get("contact_id").getAsString();
        for (String ap : actionPoints) {
            // Each actionPoint string is a run of JSON members, spliced after contact_id into one
            // object.
            post(me, "secret", "action_point/create", "{\"contact_id\":\"" + bob + "\"," + ap + "}");
        }
        final DataManager data = DataManager.getInstance((MainApplication) activity.getApplication());
        // A forced sync loads it all; the wait ends once syncing stops and six definitions of the
        // contact category are stored.
        data.doSync(null, true);
        waitFor(() -> !data.isSyncing() && ActionPointDefinition.getByContactCategory().size() == 6);
        settle();
    }

    private String actionPoint(String preset, String title, int fromDay, int toDay) {
        // Equal days give One-time, different ones Daily; actionPoint("p1", title, 1, 3) spans
        // day(1) to day(3).
        return "\"preset_id\":\"" + preset + "\",\"title\":\"" + title + "\",\"recurrence\":\""
                + (fromDay == toDay ? "One-time" : "Daily") + "\",\"date_start\":\"" + day(fromDay)
                + "\",\"date_end\":\"" + day(toDay) + "\"";
    }

    /** The server's first instance of Bob's action point made from this preset. */
    private JsonObject instance(String preset) {
        // Returns the first instance of the first action point made from this preset; with none
        // the test fails.
        for (com.google.gson.JsonElement ap : server.contact(bob).getAsJsonArray("action_points")) {
            if (preset.equals(ap.getAsJsonObject().get("preset_id").getAsString())) {
                return ap.getAsJsonObject().getAsJsonArray("instances").get(0).getAsJsonObject();
            }
        }
        throw new AssertionError("no action point from " + preset);
    }

    private static java.util.Date date(int daysFromToday) {
        Calendar cal = Calendar.getInstance();
        // The time fields are cleared before days are added, so the result is midnight in the
        // default time zone, and Calendar.add rolls over month and year ends.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.add(Calendar.DATE, daysFromToday);
        return cal.getTime();
    }

    private static String day(int daysFromToday) {
        // Formatted with the same pattern as the server's JSON dates, so string comparisons
        // against it hold.
        return new SimpleDateFormat(Constants.JSON_DATE_FORMAT).format(date(daysFromToday));
    }

    /** From Home: the people tab, then Bob's row. */
    private void openBob() {
        // Starts from Home.
        click(R.id.peopleBtn);
        clickRow(R.id.listView, "Bob Day");
        assertTrue(current() instanceof ContactFragment);
    }

    private List<String> rows(int listId) {
        ListView list = view(listId);
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh through getView and its texts joined with spaces, so rows
            // off screen are included.
            out.add(String.join(" ", texts(list.getAdapter().getView(i, null, list))));
        }
        return out;
    }

    private void clickRow(int listId, String text) {
        ListView list = view(listId);
        List<String> rows = rows(listId);
        for (int i = 0; i < rows.size(); i++) {
            // A substring match: the first row containing the text is clicked, with the adapter's
            // item id.
            if (rows.get(i).contains(text)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                settle();
                return;
            }
        }
        // The failure message lists every row seen.
        throw new AssertionError(text + " not in " + rows);
    }

    /** The expanded (highlighted) row of the add action points list, as laid out on screen. */
    private View expandedRow() {
        ListView list = view(R.id.listView);
        // Measuring and laying out at 1080 by 4000 makes the ListView attach its visible children,
        // which views built through getView alone are not.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only the expanded row holds a frequency picker.
            if (list.getChildAt(i).findViewById(R.id.freqPicker) != null) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no expanded row");
    }

    /** Chooses the item at position in the open picker dialog. */
    private void pick(int position, String expected) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = (ListView) dialog.findViewById(R.id.listView);
        View item = list.getAdapter().getView(position, null, list);
        // The item's first text must match before it is clicked, so a shifted list fails here.
        assertEquals(expected, texts(item).get(0));
        list.performItemClick(item, position, position);
        settle();
    }
}
