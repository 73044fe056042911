/*
 * Exercises the home screen's action-point, people and content tabs, contact sync on resume,
 * adding, editing and deleting contacts, notes, and swipe gestures on action-point rows, all
 * through AppHarness. Data is posted to the API replacement as Ann's other phone would post it,
 * and resume then forces a sync so the app pulls it in. Assertions compare the rendered rows with
 * the server's JSON and with the local Contact, Note and ActionPointInstance tables. The field me
 * holds Ann's account id and must be set from startLoggedIn before seedContact or any post uses
 * it.
 */
package com.bradabex.faithshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.bradabex.faithshare.db.Account;
import com.bradabex.faithshare.db.ActionPointInstance;
import com.bradabex.faithshare.db.Contact;
import com.bradabex.faithshare.db.Note;
import com.bradabex.faithshare.host.PhoneContacts;
import com.bradabex.faithshare.view.NexaEditText;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import javax.imageio.ImageIO;

public class HomeContactsTest extends AppHarness {
    /**
     * Ann's account id, reassigned by each test that logs in; seedContact and the direct posts
     * read it.
     */
    private String me;

    /** A contact of Ann's on the server, with one-time action points: title, days from today, ... */
    private String seedContact(String name, Object... points) throws Exception {
        // Every seeded contact gets the phone 555-0100, which the profile list later shows.
        String id = post(me, "secret", "contact/create", "{\"name\":\"" + name + "\",\"phone\":\"555-0100\"}")
                .get("contact_id").getAsString();
        // points is read in pairs of a title and an Integer day offset. For example, ("Call Bob",
        // 0, "Visit Bob", 3) makes one point today and one three days out. An odd count or a
        // non-Integer offset throws.
        for (int i = 0; i < points.length; i += 2) {
            Calendar noon = Calendar.getInstance();
            noon.add(Calendar.DAY_OF_YEAR, (Integer) points[i + 1]);
            // Only the date comes from the calendar; the time part is always written as 12:00:00.
            post(me, "secret", "action_point/create", "{\"contact_id\":\"" + id + "\",\"title\":\"" + points[i]
                    + "\",\"recurrence\":\"One-time\",\"date_start\":\""
                    + new SimpleDateFormat("yyyy-MM-dd").format(noon.getTime()) + " 12:00:00\"}");
        }
        return id;
    }

    /** Ann logged in with her contact Bob Stone (with these action points), synced; opens his screen, returns his id. */
    private String openBobStone(Object... points) throws Exception {
        me = startLoggedIn(Constants.USER_ROLE_INDIVIDUAL);
        String id = seedContact("Bob Stone", points);
        resume();
        click(R.id.peopleBtn);
        // Row 0 of the people list is ADD CONTACT, so Bob is row 1.
        clickRow(R.id.listView, 1);
        return id;
    }

    /** Ann comes back to the app after more than the sync interval (5 minutes). */
    private void resume() {
        Account account = Account.getLoggedInUser();
        // Clearing syncedAt makes the resume count as past the sync interval without moving any
        // clock; the pause and resume then start the sync.
        account.setSyncedAt(null);
        account.save();
        controller.pause().resume();
        settle();
    }

    private String list(int id) {
        return texts(view(id)).toString();
    }

    private String rows() {
        return list(R.id.listView);
    }

    private void clickRow(int listId, int position) {
        ListView list = view(listId);
        // Only rows on screen can be tapped here: the child is found by subtracting the first
        // visible position, and the id comes from the adapter.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
                list.getItemIdAtPosition(position));
        settle();
    }

    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test
    public void homeListsActionPointsByFilterPeopleAndContent() throws Exception {
        me = startLoggedIn(Constants.USER_ROLE_INDIVIDUAL);
        seedContact("Bob Stone", "Call Bob", 0, "Visit Bob", 3);
        String org = server.addAccount("org@example.com", "pw", null, null, Constants.USER_ROLE_ORGANIZATION, "Hope Church");
        post(org, "pw", "content/create", "{\"title\":\"Easter Service\",\"content\":\"Sunday 9am\"}");
        // The org is linked to Ann only on the server, so its content shows only after the resume
        // syncs it.
        server.account(me).getAsJsonArray("org_ids").add(org);
        resume();

        click(R.id.actionPointBtn);
        // Only the point due today is listed at first; Visit Bob, three days out, needs the week
        // filter.
        assertEquals("[TODAY, THIS WEEK, Call Bob, Bob Stone]", rows());
        // The filter buttons sit in the list's first row, so the week button's inner button is
        // found through that row rather than through view().
        click(((ListView) view(R.id.listView)).getChildAt(0).findViewById(R.id.weekBtn).findViewById(R.id.button));
        assertEquals("[TODAY, THIS WEEK, Call Bob, Bob Stone, Visit Bob, Bob Stone]", rows());
        click(R.id.peopleBtn);
        assertEquals("[ADD CONTACT, Bob Stone]", rows());
        clickRow(R.id.listView, 0); // beside its button the add-contact row does nothing
        assertTrue(current() instanceof HomeFragment);
        click(R.id.contentBtn);
        // Content rows show the title together with the organization's name.
        assertTrue(rows(), rows().contains("Easter Service, Hope Church"));
    }

    @Test
    public void resumeSyncsContactsWithTheServer() throws Exception {
        me = startLoggedIn(Constants.USER_ROLE_INDIVIDUAL);
        String gone = seedContact("Bob Stone");
        resume();
        click(R.id.peopleBtn);
        assertEquals("[ADD CONTACT, Bob Stone]", rows());

        // One contact is deleted and another created, both only on the server. The next sync must
        // drop the first locally and add the second.
        post(me, "secret", "contact/delete", "{\"contact_id\":\"" + gone + "\"}");
        String added = seedContact("Eve Park");
        resume();
        assertNull(Contact.getByContactId(gone));
        assertEquals("Eve Park", Contact.getByContactId(added).getName());
        assertEquals("[ADD CONTACT, Eve Park]", rows());
    }

    @Test
    public void addsAContactFromThePhone() {
        // A phone entry and an email entry under the same name make one row in the picker, and the
        // saved contact carries both.
        PhoneContacts.addPhone("Carl Diaz", "555-0101", null);
        PhoneContacts.addEmail("Carl Diaz", "carl@example.com", null);
        // The permission is granted before the app starts, so the picker lists the phone's
        // contacts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        me = startLoggedIn(Constants.USER_ROLE_INDIVIDUAL);
        click(R.id.btnAddContactActionPoints);
        assertEquals("[Carl Diaz]", rows());
        clickRow(R.id.listView, 0);
        assertEquals("ADD CONTACT", header());
        click(R.id.saveBtn);

        assertTrue(current() instanceof HomeFragment);
        JsonObject stored = server.details(me).getAsJsonArray("contacts").get(0).getAsJsonObject();
        assertEquals("Carl Diaz|555-0101|carl@example.com", stored.get("name").getAsString() + "|"
                + stored.get("phone").getAsString() + "|" + stored.get("email").getAsString());
        assertEquals("Carl Diaz", Contact.getByContactId(stored.get("id").getAsString()).getName());
        click(R.id.peopleBtn);
        assertEquals("[ADD CONTACT, Carl Diaz]", rows());
    }

    @Test
    public void addsAContactFromScratchButNotWithoutAName() {
        me = startLoggedIn(Constants.USER_ROLE_INDIVIDUAL);
        click(R.id.peopleBtn);
        click(R.id.btnAddContact);
        // the phone's contacts were not allowed: there is no list, and the filter finds nothing
        filter("da");
        filter("");
        click(R.id.createNewBtn);
        type(R.id.emailField, "dana@example.com");
        click(R.id.saveBtn);
        // Without a name, the save shows a dialog and sends no create request; confirm closes the
        // dialog.
        assertTrue(dialogTexts().toString(), dialogTexts().contains("Name is required"));
        assertFalse(server.calls().contains("contact/create"));
        confirm();

        type(R.id.nameField, "Zoë Fox");
        click(R.id.saveBtn);
        // The non-ASCII name must reach the server and the list unchanged.
        assertEquals("Zoë Fox", server.details(me).getAsJsonArray("contacts").get(0).getAsJsonObject()
                .get("name").getAsString());
        assertEquals("[ADD CONTACT, Zoë Fox]", rows());
    }

    @Test
    public void editsAContact() throws Exception {
        String id = openBobStone();
        click(R.id.profileTab);
        click(R.id.profileBtn);
        assertEquals("EDIT CONTACT", header());

        type(R.id.nameField, "Robert Stone");
        type(R.id.emailField, "rob@example.com");
        type(R.id.phoneField, "555-0199");
        ((NexaEditText) view(R.id.birthdayField)).getEditText().requestFocus();
        // Focusing the birthday field opens a date dialog. After a cancel, the next focus must
        // open a new dialog.
        DatePickerDialog closed = (DatePickerDialog) ShadowDialog.getLatestDialog();
        closed.cancel(); // back, or a tap outside: the field opens the dialog again
        settle();
        ((NexaEditText) view(R.id.birthdayField)).getEditText().requestFocus();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertTrue(date != closed && date.isShowing());
        // The date 1990 March 5 must show as "Mar 05, 1990" and be stored as 1990-03-05 00:00:00.
        date.updateDate(1990, Calendar.MARCH, 5);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((NexaEditText) view(R.id.categoryField)).getEditText().performClick();
        AlertDialog categories = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = categories.findViewById(R.id.listView);
        // Idling lays out the category list so that its child 1 exists before the tap; that choice
        // is stored as New Believer.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        choices.performItemClick(choices.getChildAt(1), 1, 1);
        categories.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A 300 by 300 PNG in a temp file is returned as the result of the activity the image tap
        // starts, so the save uploads it.
        File photo = File.createTempFile("photo", ".png");
        ImageIO.write(new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB), "png", photo);
        click(R.id.imageView);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(photo)));
        click(R.id.saveBtn);

        assertEquals("ROBERT STONE", header());
        assertEquals(View.VISIBLE, view(R.id.profileContent).getVisibility());
        assertEquals("[555-0199, PHONE, rob@example.com, EMAIL, Mar 05, 1990, BIRTHDAY]", list(R.id.profileListView));
        JsonObject stored = server.contact(id);
        assertEquals("Robert Stone|rob@example.com|555-0199|1990-03-05 00:00:00|New Believer",
                stored.get("name").getAsString() + "|" + stored.get("email").getAsString() + "|"
                        + stored.get("phone").getAsString() + "|" + stored.get("birthday").getAsString() + "|"
                        + stored.get("category").getAsString());
        // The stored image URL must point under the uploads path beside the API base, and the
        // local contact must keep the same URL.
        assertTrue(stored.get("profile_image").getAsString().startsWith(Constants.BASE_URL.replace("api/", "uploads/")));
        assertEquals(stored.get("profile_image").getAsString(), Contact.getByContactId(id).getProfile_image());

        click(R.id.profileBtn);
        ((NexaEditText) view(R.id.birthdayField)).getEditText().requestFocus();
        // The negative button of the date dialog clears the birthday, so the next save must remove
        // the field on the server.
        click(((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE));
        click(R.id.saveBtn);
        assertFalse(server.contact(id).has("birthday"));
    }

    @Test
    public void aSaveTheServerRefusesShowsItsMessageAndKeepsTheContact() throws Exception {
        String id = openBobStone();
        click(R.id.profileBtn);
        // The contact is deleted on the server while its edit form is open, so the save is
        // refused.
        post(me, "secret", "contact/delete", "{\"contact_id\":\"" + id + "\"}");
        type(R.id.nameField, "Robert Stone");
        click(R.id.saveBtn);
        assertTrue(dialogTexts().toString(), dialogTexts().contains("Unknown contact"));
        assertTrue(current() instanceof EditContactFragment);
        // The refusal shows the server's message, keeps the form open and leaves the local name
        // unchanged.
        assertEquals("Bob Stone", Contact.getByContactId(id).getName());
    }

    @Test
    public void contactScreenShowsActionPointsAndProfileAndDeletes() throws Exception {
        String id = openBobStone("Call Bob", 1);
        assertEquals("BOB STONE", header());
        assertTrue(list(R.id.actionPointsListView).contains("Call Bob"));
        click(R.id.profileTab);
        assertEquals(View.VISIBLE, view(R.id.profileContent).getVisibility());
        assertEquals("[555-0100, PHONE]", list(R.id.profileListView));
        // the activity is made anew (as after a rotation): the screen and the way back stay
        controller.recreate();
        activity = controller.get();
        settle();
        assertTrue(current() instanceof ContactFragment);
        assertEquals("BOB STONE", header());
        assertEquals(1, activity.getFragmentManager().getBackStackEntryCount());

        // Deleting from the menu, once confirmed, removes the contact on the server and locally
        // and returns to home.
        shadowOf(activity).clickMenuItem(R.id.action_delete);
        confirm();
        assertNull(server.contact(id));
        assertNull(Contact.getByContactId(id));
        assertTrue(current() instanceof HomeFragment);
    }

    @Test
    public void notesAreListedAddedEditedAndDeleted() throws Exception {
        String id = openBobStone();
        click(R.id.notesBtn);
        assertEquals("[You have no notes for this contact.]", rows());

        shadowOf(activity).clickMenuItem(R.id.action_add);
        settle();
        type(R.id.editText, "Met for coffee");
        // A failed note create must clear the overlay and keep the editor open; the second save
        // succeeds.
        clickWhileFailing("contact/note/create", R.id.saveBtn);
        assertTrue(current() instanceof EditNoteFragment);
        click(R.id.saveBtn);
        // Each note row gives the body, followed by a line that starts with "- ".
        assertTrue(rows(), rows().startsWith("[Met for coffee, - "));
        // Tapping the note opens it for editing; the saved text must replace the body on the
        // server and in the local Note table.
        clickRow(R.id.listView, 0);
        type(R.id.editText, "Met twice");
        click(R.id.saveBtn);
        assertTrue(rows().startsWith("[Met twice, - "));
        JsonObject note = server.contact(id).getAsJsonArray("notes").get(0).getAsJsonObject();
        assertEquals("Met twice", note.get("body").getAsString());
        assertEquals("Met twice", Note.getByNoteId(note.get("id").getAsString()).getBody());

        // Opening the note again and deleting it from the menu empties both stores and brings back
        // the empty message.
        clickRow(R.id.listView, 0);
        shadowOf(activity).clickMenuItem(R.id.action_delete);
        confirm();
        assertEquals(0, server.contact(id).getAsJsonArray("notes").size());
        assertEquals(0, Note.getByContactId(id).size());
        assertEquals("[You have no notes for this contact.]", rows());

        // the user goes back before the server answers: the note is kept, the notes stay shown
        shadowOf(activity).clickMenuItem(R.id.action_add);
        settle();
        type(R.id.editText, "Left early");
        // clickOnly sends the save without waiting, so back runs while the create request is still
        // pending.
        clickOnly(R.id.saveBtn);
        back();
        assertTrue(current() instanceof NotesFragment);
        assertFalse(activity.isShowingOverlay());
        assertEquals("Left early", Note.getByContactId(id).get(0).getBody());
    }

    /** Drags the row at position sideways by dx, as a finger does. */
    private void swipe(int position, float dx) {
        // The finger goes down at the middle of the list's width and of the row's height. It then
        // moves in five steps 10 ms apart, each adding a fifth of dx, and lifts at x + dx 60 ms
        // after going down.
        ListView list = view(R.id.listView);
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        float x = list.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x + dx * i / 5, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x + dx, y, 0));
        // The list's delayed tap on a row it kept and the row's slide run now, as on a phone, not
        // once the paused clock gets there, when the list may show other rows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        settle();
    }

    @Test
    public void swipingRightCompletesAndLeftHides() throws Exception {
        me = startLoggedIn(Constants.USER_ROLE_INDIVIDUAL);
        seedContact("Ada Moss", "Visit Ada", 30);
        resume();
        click(R.id.actionPointBtn);
        // Ada's only point is 30 days away, so today's list holds just the empty message, in row
        // 1.
        assertEquals("[TODAY, THIS WEEK, No Action Points Today]", rows());
        float width = view(R.id.listView).getWidth();
        swipe(1, -width * 0.4f); // nothing there to hide
        String id = seedContact("Bob Stone", "Call Bob", 0, "Text Bob", 0);
        resume();
        click(R.id.actionPointBtn);
        assertEquals("[TODAY, THIS WEEK, Call Bob, Bob Stone, Text Bob, Bob Stone]", rows());

        // Row 1 is Call Bob and row 2 is Text Bob; the right swipe completes the first and the
        // left swipe hides the second.
        swipe(1, width * 0.4f);
        swipe(2, -width * 0.4f);
        // Index 0 is Call Bob and index 1 is Text Bob, the order in which seedContact created
        // them.
        JsonObject call = server.contact(id).getAsJsonArray("action_points").get(0).getAsJsonObject()
                .getAsJsonArray("instances").get(0).getAsJsonObject();
        JsonObject text = server.contact(id).getAsJsonArray("action_points").get(1).getAsJsonObject()
                .getAsJsonArray("instances").get(0).getAsJsonObject();
        assertEquals("Complete", call.get("status").getAsString());
        assertTrue(text.get("hidden").getAsBoolean());
        // Only the completed instance stays active for the contact. The hidden one leaves the
        // list, and the completed row gains a mark glyph.
        List<ActionPointInstance> active = ActionPointInstance.getActiveByContact(id);
        assertEquals(1, active.size());
        assertEquals("Complete", active.get(0).getStatus());
        assertEquals("[TODAY, THIS WEEK, \uf00c, Call Bob, Bob Stone]", rows());
        // Counting all server calls before the swipe shows that a right swipe on a completed point
        // sends nothing.
        int saves = server.calls().size();
        swipe(1, width * 0.4f); // done already: no right swipe
        assertEquals(saves, server.calls().size());
    }
}
