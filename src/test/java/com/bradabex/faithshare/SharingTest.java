/*
 * Robolectric tests of sharing an action point definition between accounts through the SHARING
 * screen: picking a definition with its frequency and dates, searching for a recipient and
 * sending, then listing, accepting and deleting received requests. Each test seeds accounts and
 * requests on the harness's server, drives the views by id through the private helpers below, and
 * calls settle() after every action before checking anything. The assertions cover both what the
 * screen shows and the state the server stored. The row helpers lay the ListView out at a fixed
 * size so rows exist as real child views to click and read.
 */
package com.bradabex.faithshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;

import com.bradabex.faithshare.db.Account;
import com.bradabex.faithshare.db.ActionPointDefinition;
import com.bradabex.faithshare.view.FaithsharePicker;
import com.bradabex.faithshare.view.FontAwesomeButton;
import com.bradabex.faithshare.view.NexaEditText;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Relies on AppHarness for server, activity, controller and the view, click, type, back, current
 * and settle helpers used throughout.
 */
public class SharingTest extends AppHarness {

    @Test
    public void sendsAChosenDefinitionWithItsDatesToAFoundUser() {
        // The recipient is seeded before logging in so the search can find it; the returned id is
        // used later to read the requests stored for it.
        String bob = server.addAccount("bob@example.com", "pw", "Bob", "Ray", Constants.USER_ROLE_INDIVIDUAL, null);
        String ann = startLoggedIn(Constants.USER_ROLE_INDIVIDUAL);
        openSharing();
        assertEquals("SHARING", header());

        ListView list = view(R.id.actionPointsListView);
        clickRow(list, "Invite to a gathering");
        pick(R.id.freqPicker, 2);       // Weekly: the end date shows
        pick(R.id.startDatePicker, 6);  // a week from tomorrow
        pick(R.id.endDatePicker, 20);
        // The expected dates are read from the pickers after choosing, rather than computed, so
        // the check holds on any day the test runs.
        String start = ((FaithsharePicker) view(R.id.startDatePicker)).getText();
        String end = ((FaithsharePicker) view(R.id.endDatePicker)).getText();
        type(R.id.descriptionField, "Bring a friend");
        click(R.id.saveBtn);

        assertTrue(current() instanceof SendRequestFragment);
        // Send stays disabled until a found user is checked.
        assertFalse(sendButton().isEnabled());
        search("bob");
        ListView users = view(R.id.usersListView);
        // Position 0 is the Select All row, so the found user is at position 1, which is why
        // clickItem uses 1.
        assertEquals("[Select All, Bob Ray]", rowTexts(users, R.id.nameLabel).toString());
        clickItem(users, 1);
        assertTrue(sendButton().isEnabled());
        click(sendButton());

        assertEquals("[Success, Your request was successfully sent!, OK]", dialogTexts().toString());
        List<JsonObject> sent = server.requestsTo(bob);
        assertEquals(1, sent.size());
        JsonObject r = sent.get(0);
        assertEquals(ann, r.get("from").getAsString());
        assertEquals("p3", r.get("preset_id").getAsString());
        assertEquals("Invite to a gathering", r.get("title").getAsString());
        assertEquals(Constants.FREQUENCY_WEEKLY, r.get("recurrence").getAsString());
        assertEquals("Bring a friend", r.get("description").getAsString());
        // Both dates are joined into one string so a failure shows the two values together.
        assertEquals(format(start) + " " + format(end), r.get("date_start").getAsString() + " " + r.get("date_end").getAsString());

        // Tapping OK on the success dialog must lead back to the request list.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(current() instanceof RequestFragment);
    }

    @Test
    public void receivedRequestsAreListedAcceptedIntoOwnDefinitionsAndDeleted() throws Exception {
        String bob = server.addAccount("bob@example.com", "pw", "Bob", "Ray", Constants.USER_ROLE_INDIVIDUAL, null);
        String ann = startLoggedIn(Constants.USER_ROLE_INDIVIDUAL);
        // Gives the logged-in account a contact, so the People screen later has a contact to open.
        post(ann, "secret", "contact/create", "{\"name\":\"Carl\"}");
        // Requests are created straight through the API with the sender's credentials, without
        // going through the UI; the dates use the JSON date form the server parses.
        post(bob, "pw", "request/create", "{\"title\":\"Lunch together\",\"recurrence\":\"Monthly\","
                + "\"date_start\":\"2030-01-02 00:00:00\",\"date_end\":\"2030-03-02 00:00:00\",\"to_users\":\"" + ann + "\"}");
        post(bob, "pw", "request/create", "{\"title\":\"Send a card\",\"recurrence\":\"One-time\","
                + "\"date_start\":\"2030-01-05 00:00:00\",\"date_end\":\"2030-01-05 00:00:00\",\"to_users\":\"" + ann + "\"}");

        openSharing();
        click(R.id.receivedTab);
        // Cycling through pause and resume checks that the received tab is still the one shown,
        // and still lists the requests, after the activity resumes.
        controller.pause().resume();
        settle();
        assertEquals(View.VISIBLE, view(R.id.receivedContent).getVisibility());
        ListView list = view(R.id.receivedRequestListView);
        assertEquals("[Lunch together, Send a card]", rowTexts(list, R.id.titleLabel).toString());
        assertEquals("[Bob Ray, Bob Ray]", rowTexts(list, R.id.nameLabel).toString());
        // The date label joins start and end with a dash in a short month form.
        assertEquals("Jan 2, 2030-Mar 2, 2030", rowTexts(list, R.id.dateLabel).get(0));

        // Accepting removes the row at once and adds the request's title to the account's
        // definitions on the server.
        click(row(list, 0).findViewById(R.id.btnAdd));
        assertEquals("[Send a card]", rowTexts(list, R.id.titleLabel).toString());
        assertEquals("Lunch together", server.account(ann).getAsJsonArray("action_points").get(0)
                .getAsJsonObject().get("title").getAsString());
        // After the accept, the remaining request is at position 0; deleting it must add no
        // definition, so the count stays at one.
        click(row(list, 0).findViewById(R.id.btnRemove));
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(server.requestsTo(ann).isEmpty());
        assertEquals(1, server.account(ann).getAsJsonArray("action_points").size());

        // The accepted definition reaches the phone with the next sync (every 5 minutes, on Home).
        Account me = Account.getLoggedInUser();
        // Setting the last sync ten minutes back (600000 ms) makes it older than the five-minute
        // interval, so going Home triggers a sync.
        me.setSyncedAt(new Date(System.currentTimeMillis() - 600000));
        me.save();
        back();
        assertTrue(current() instanceof HomeFragment);
        List<String> own = new ArrayList<String>();
        // Reads the phone's local definitions for the account, which only the sync can have filled
        // with the accepted one.
        for (ActionPointDefinition d : ActionPointDefinition.getByAccount(ann)) {
            own.add(d.getTitle());
        }
        assertEquals("[Lunch together]", own.toString());

        // The synced definition must also be offered when adding action points to the contact
        // created at the start.
        click(R.id.peopleBtn);
        clickItem((ListView) view(R.id.listView), 1);
        click(R.id.actionPointsBtn);
        assertTrue(current() instanceof AddActionPointsFragment);
        assertTrue(rowTexts((ListView) view(R.id.listView), R.id.label).contains("Lunch together"));
    }

    @Test
    public void sendNeedsAFoundAndCheckedUserAndAWithdrawnRequestIsRefused() throws Exception {
        String bob = server.addAccount("bob@example.com", "pw", "Bob", "Ray", Constants.USER_ROLE_INDIVIDUAL, null);
        String ann = startLoggedIn(Constants.USER_ROLE_INDIVIDUAL);
        openSharing();
        // The definition is saved with its default frequency and dates, which is enough to reach
        // the send screen.
        clickRow((ListView) view(R.id.actionPointsListView), "Pray for them");
        click(R.id.saveBtn);

        // A term that matches nobody leaves the list empty, without even a Select All row, and
        // Send disabled.
        search("nobody");
        ListView users = view(R.id.usersListView);
        assertEquals(0, users.getAdapter().getCount());
        assertFalse(sendButton().isEnabled());
        search("bob");
        clickItem(users, 1);
        assertTrue(sendButton().isEnabled());
        search("bob"); // a new search checks nobody
        assertFalse(sendButton().isEnabled());
        // Clicking the same row twice checks and then unchecks it, so Send ends disabled.
        clickItem(users, 1);
        clickItem(users, 1);
        assertFalse(sendButton().isEnabled());
        // None of the searching and checking may have sent a request.
        assertFalse(server.calls().contains("request/create"));

        // A request already accepted elsewhere (the user's other phone) after the list was loaded:
        // accepting it again shows the server's refusal and adds nothing.
        post(bob, "pw", "request/create", "{\"title\":\"Lunch together\",\"recurrence\":\"Monthly\","
                + "\"date_start\":\"2030-01-02 00:00:00\",\"date_end\":\"2030-03-02 00:00:00\",\"to_users\":\"" + ann + "\"}");
        back();
        click(R.id.receivedTab);
        ListView list = view(R.id.receivedRequestListView);
        // The request is accepted through the API after the received list was loaded, so the row
        // still on screen is stale.
        post(ann, "secret", "request/accept", "{\"request_id\":\"" + server.requestsTo(ann).get(0).get("id").getAsString() + "\"}");
        click(row(list, 0).findViewById(R.id.btnAdd));
        // The server's refusal is shown in an error dialog, the stale row stays, and no second
        // definition is added.
        assertEquals("[ERROR, Unknown request, OK]", dialogTexts().toString());
        assertEquals("[Lunch together]", rowTexts(list, R.id.titleLabel).toString());
        assertEquals(1, server.account(ann).getAsJsonArray("action_points").size());
    }

    // ---- helpers ----

    private void openSharing() {
        // Drawer items are maps whose "title" entry is the menu text; the matching item is clicked
        // at its index.
        ListView menu = activity.getLeftDrawer().listView;
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if ("SHARING".equals(((Map<String, String>) menu.getAdapter().getItem(i)).get("title"))) {
                menu.performItemClick(row(menu, i), i, i);
                settle();
                return;
            }
        }
        // Fails the test when the menu has no SHARING entry, rather than carrying on with the
        // wrong screen.
        throw new AssertionError("no SHARING in the left menu");
    }

    private void clickRow(ListView list, String title) {
        // Rows are matched by the text in R.id.label; the title is passed as the assertion
        // message, so a missing row is named in the failure.
        int i = rowTexts(list, R.id.label).indexOf(title);
        assertTrue(title, i >= 0);
        clickItem(list, i);
    }

    private void clickItem(ListView list, int position) {
        // Passes the adapter's item id, so listeners that read the id see what a real tap gives
        // them.
        list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
        settle();
    }

    /** Opens the picker's dialog and chooses the item at position. */
    private void pick(int pickerId, int position) {
        ((FaithsharePicker) view(pickerId)).getEditText().performClick();
        // The picker opens an AlertDialog; the latest one shown is the picker's.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = (ListView) dialog.findViewById(R.id.listView);
        // The row view is built by the adapter because the dialog's list may not be laid out; the
        // positive button then confirms the choice.
        items.performItemClick(items.getAdapter().getView(position, null, items), position, position);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    private void search(String term) {
        type(R.id.searchTextField, term);
        ((NexaEditText) view(R.id.searchTextField)).getEditText().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
    }

    private View sendButton() {
        // FontAwesomeButton wraps the view that is enabled and clicked, so the checks go to the
        // inner button.
        return ((FontAwesomeButton) view(R.id.sendBtn)).getButton();
    }

    /** The row view shown at position (laid out by the list), or one the adapter builds. */
    private static View row(ListView list, int position) {
        // Measuring and laying out at 720 by 4000 pixels turns enough rows into children; a
        // child's index is its position minus the first visible position.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 4000);
        View v = list.getChildAt(position - list.getFirstVisiblePosition());
        // When the row is not a child, for example scrolled past, a detached view built by the
        // adapter is returned instead, so it can still be read.
        return v != null ? v : list.getAdapter().getView(position, null, list);
    }

    private static List<String> rowTexts(ListView list, int id) {
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View label = row(list, i).findViewById(id);
            // A row without that id adds null, so the list indexes still line up with adapter
            // positions.
            out.add(label == null ? null : ((android.widget.TextView) label).getText().toString());
        }
        return out;
    }

    private static String format(String pickerDate) {
        try {
            // Turns the picker's text (full month name, day, year) into Constants.JSON_DATE_FORMAT
            // for comparison with the stored dates; a ParseException becomes an AssertionError so
            // the test fails without declaring a checked exception.
            return new java.text.SimpleDateFormat(Constants.JSON_DATE_FORMAT)
                    .format(new java.text.SimpleDateFormat("MMMM d, yyyy").parse(pickerDate));
        } catch (java.text.ParseException e) {
            throw new AssertionError(e);
        }
    }
}
