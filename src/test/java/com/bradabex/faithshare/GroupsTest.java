/*
 * Drives the group screens end to end through AppHarness. A user opens GROUPS from the left menu,
 * starts a group, invites phone contacts, manages invites and members, and deletes the group; in
 * another path a user joins a group by code, views its members and leaves. Each step is checked in
 * up to three places: the rows and labels on screen, the group JSON the API replacement keeps, and
 * the local GroupIn and GroupLeading tables. Some state the app did not make itself, such as Bob's
 * group and its invitation codes, is posted to the server as Bob's own phone would, so the app
 * learns of it only by fetching.
 */
package com.bradabex.faithshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bradabex.faithshare.db.GroupIn;
import com.bradabex.faithshare.db.GroupLeading;
import com.bradabex.faithshare.host.PhoneContacts;
import com.bradabex.faithshare.view.NexaEditText;
import com.google.gson.JsonArray;
import com.google.gson.JsonPrimitive;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GroupsTest extends AppHarness {

    @Test
    public void leftMenuOfALoggedInUserOpensTheGroupsScreen() {
        startLoggedIn(Constants.USER_ROLE_INDIVIDUAL);
        openGroups();
        assertTrue(current() instanceof GroupsFragment);
        List<String> shown = texts(current().getView());
        assertTrue(shown.toString(), shown.containsAll(List.of("GROUPS I'M LEADING", "GROUPS I'M IN")));
        // From the leading list, the add button must reach the start form, whose header reads
        // START A GROUP.
        click(R.id.btnLeading);
        click(R.id.btnAdd);
        assertTrue(current() instanceof GroupStartFragment);
        assertEquals("START A GROUP", header());
    }

    @Test
    public void leaderStartsAGroupInvitesFromContactsManagesInvitesRemovesAMemberAndDeletesIt() {
        String ann = startLoggedIn(Constants.USER_ROLE_INDIVIDUAL);
        PhoneContacts.addEmail("Carl Cole", "carl@example.com", null);
        PhoneContacts.addEmail("Dina Dunn", "dina@example.com", null);
        // The permission is granted before the invite screen opens, so that screen lists the two
        // phone contacts that have an email, in the order they were added.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        startBibleStudy();

        assertTrue(current() instanceof GroupAddInviteFragment);
        assertEquals(List.of("Carl Cole", "Dina Dunn"), rows());
        // The group id comes from the local GroupLeading table and is then looked up in GroupIn
        // and on the server. One start must therefore have written the group to both tables and
        // made Ann its owner.
        String group = GroupLeading.getByAccount(ann).get(0).getGroupId();
        assertEquals("Bible Study", GroupIn.getByAccountAndGroup(ann, group).getTitle());
        assertEquals(ann, server.group(group).get("owner").getAsString());

        // Tapping Carl's row fills the email field with his address.
        clickRow(0);
        assertEquals("carl@example.com", ((NexaEditText) view(R.id.emailField)).getText());
        // The next invite fails even though its HTTP status is 200. The form must stay open with
        // the message in errorLabel, so the second save is the one that sends Carl's invite.
        server.failNext("group/invite", 200);
        click(R.id.saveBtn);
        assertEquals("The server could not do this now", text(R.id.errorLabel));
        assertEquals(View.VISIBLE, view(R.id.errorLabel).getVisibility());
        click(R.id.saveBtn);
        // Answering yes to SEND MORE INVITES keeps the invite list open, so Dina can be picked
        // next.
        answer("SEND MORE INVITES", DialogInterface.BUTTON_POSITIVE);
        clickRow(1);
        click(R.id.saveBtn);
        // Answering no leaves for the leading list, which must now show the new group.
        answer("SEND MORE INVITES", DialogInterface.BUTTON_NEGATIVE);
        assertEquals("GROUPS I'M LEADING", header());
        assertEquals(List.of("Bible Study"), rows());
        JsonArray invites = server.group(group).getAsJsonArray("invites");
        // There are two invites, not three: the refused first attempt for Carl must not be stored,
        // and Dina's invite comes second.
        assertEquals(2, invites.size());
        assertEquals("Dina Dunn", invites.get(1).getAsJsonObject().get("name").getAsString());

        // Bob is added to the members directly on the server, with no request from the app, so the
        // overview must fetch the members to list him after Ann.
        String bob = server.addAccount("bob@example.com", "pw", "Bob", "Kay", 0, null);
        server.group(group).getAsJsonArray("members").add(bob);
        clickRow(0);
        assertTrue(current() instanceof GroupsLeadingOverviewFragment);
        assertEquals("Bible Study", text(R.id.headingLabel));
        // Each member's row gives the name and then the points line, so two members make four
        // texts.
        assertEquals("[Ann Lee, 0 Action Points Completed, Bob Kay, 0 Action Points Completed]",
                rows().toString());

        click(R.id.manageBtn);
        String carlCode = invites.get(0).getAsJsonObject().get("code").getAsString();
        // The manage list shows each invite as a name followed by its code, in the order the
        // invites were sent.
        assertEquals(List.of("Carl Cole", carlCode, "Dina Dunn", invites.get(1).getAsJsonObject()
                .get("code").getAsString()), rows());
        // Two taps on Carl's row bring up the DELETE INVITE dialog.
        clickRow(0);
        clickRow(0);
        // YES, then a tap on Dina's row before the server has answered: Carl's invite goes
        assertTrue(dialogTexts().contains("DELETE INVITE"));
        // Yes is pressed without settling, so the delete is still pending when Dina's row, at
        // position 1, is tapped.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ListView list = view(R.id.listView);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        settle();
        // Once everything settles, Dina is the first row and the only invite left. The late tap
        // did not remove her, and Carl's delete went through.
        assertEquals("Dina Dunn", rows().get(0));
        // invites is still the array read earlier, so its size drops only if the server changes
        // that same array in place.
        assertEquals(1, invites.size());
        assertEquals("dina@example.com", invites.get(0).getAsJsonObject().get("email").getAsString());

        back();
        // From the overview, edit lists the members. Two taps on row 2 lead to REMOVE MEMBER,
        // after which Ann is the only member left on the server and on screen.
        click(R.id.btnEdit);
        clickRow(2);
        clickRow(2);
        answer("REMOVE MEMBER", DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of(new JsonPrimitive(ann)), server.group(group).getAsJsonArray("members").asList());
        assertFalse(rows().toString().contains("Bob Kay"));

        // Deleting must return to an empty group list and drop the group on the server and from
        // both local tables.
        click(R.id.deleteBtn);
        answer("DELETE GROUP", DialogInterface.BUTTON_POSITIVE);
        assertTrue(current() instanceof GroupListFragment);
        assertEquals(0, rows().size());
        assertNull(server.group(group));
        assertNull(GroupIn.getByAccountAndGroup(ann, group));
        assertNull(GroupLeading.getByAccountAndGroup(ann, group));
    }

    @Test
    public void inviteListOffersFastScrollOnTheFullListOnly() {
        startLoggedIn(Constants.USER_ROLE_INDIVIDUAL);
        // Sixty guests with zero-padded numbers plus Hal make 61 contacts. The filter "Guest"
        // keeps the 60 guests and drops Hal.
        for (int i = 0; i < 60; i++) {
            PhoneContacts.addEmail(String.format("Guest %02d", i), "guest" + i + "@example.com", null);
        }
        PhoneContacts.addEmail("Hal Hay", "hal@example.com", null);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        startBibleStudy();

        // fast scroll jumps to the full list's letters, which a filtered list does not keep
        ListView contacts = view(R.id.listView);
        assertEquals(61, contacts.getCount());
        assertTrue(contacts.isFastScrollEnabled());
        filter("Guest");
        assertEquals(60, contacts.getCount());
        assertFalse(contacts.isFastScrollEnabled());
        filter("");
        assertTrue(contacts.isFastScrollEnabled());
    }

    @Test
    public void memberJoinsByCodeSeesTheGroupAndItsMembersAndLeaves() throws Exception {
        String ann = startLoggedIn(Constants.USER_ROLE_INDIVIDUAL);
        // Bob creates the group and invites Ann's email on the server; Ann then types the returned
        // code into the join form.
        String group = bobsGroup();
        String code = invite(group, "ann@example.com");
        openGroups();
        click(R.id.btnJoin);
        type(R.id.codeField, code);
        // A join answered with status 500 must still clear the overlay and leave the join form
        // showing; the second join succeeds.
        clickWhileFailing("group/join", R.id.btnJoin);
        assertTrue(current() instanceof GroupJoinFragment);
        click(R.id.btnJoin);

        assertEquals("GROUPS I'M IN", header());
        assertEquals(List.of("Bible Study"), rows());
        // Joining must add Ann to the server's members and to the local GroupIn table.
        assertTrue(server.group(group).getAsJsonArray("members").contains(new JsonPrimitive(ann)));
        assertNotNull(GroupIn.getByAccountAndGroup(ann, group));

        clickRow(0);
        assertTrue(current() instanceof GroupOverviewFragment);
        assertEquals("Bible Study", text(R.id.headingLabel));
        assertEquals(View.VISIBLE, view(R.id.btnLeave).getVisibility());
        // A failed members fetch must also clear the overlay; the test goes back before fetching
        // again.
        clickWhileFailing("group/details", R.id.btnMembers);
        back();
        click(R.id.btnMembers);
        // Bob is listed before Ann, following the order of the server's members.
        assertEquals("[Bob Kay, 0 Action Points Completed, Ann Lee, 0 Action Points Completed]",
                rows().toString());
        assertEquals("0 Action Points Completed", text(R.id.subheadingLabel));

        back();
        // A failed leave, once confirmed, must end with no overlay and the overview still shown.
        // The retry returns to the groups screen and removes Ann both on the server and locally.
        server.failNext("group/leave", 500);
        click(R.id.btnLeave);
        answer("LEAVE GROUP", DialogInterface.BUTTON_POSITIVE);
        assertFalse(activity.isShowingOverlay());
        assertTrue(current() instanceof GroupOverviewFragment);
        click(R.id.btnLeave);
        answer("LEAVE GROUP", DialogInterface.BUTTON_POSITIVE);
        assertTrue(current() instanceof GroupsFragment);
        assertFalse(server.group(group).getAsJsonArray("members").contains(new JsonPrimitive(ann)));
        assertNull(GroupIn.getByAccountAndGroup(ann, group));
    }

    @Test
    public void joinRefusesAnEmptyAnUnknownAndAnAlreadyUsedCodeWithTheMessage() throws Exception {
        String ann = startLoggedIn(Constants.USER_ROLE_INDIVIDUAL);
        String group = bobsGroup();
        String used = invite(group, "carl@example.com");
        // The invitation is marked used only on the server, so the app can learn this only from
        // the join reply.
        server.group(group).getAsJsonArray("invites").get(0).getAsJsonObject().addProperty("used", true);
        openGroups();
        click(R.id.btnJoin);

        // Each case pairs the code to type with the message errorLabel must then show.
        String[][] cases = {{"", "Invitation code is required"}, {"99999", "Unknown code"},
                {used, "This code was already used"}};
        for (String[] c : cases) {
            type(R.id.codeField, c[0]);
            click(R.id.btnJoin);
            assertTrue(current() instanceof GroupJoinFragment);
            assertEquals(c[1], text(R.id.errorLabel));
            assertEquals(View.VISIBLE, view(R.id.errorLabel).getVisibility());
        }
        // There are three tries but only two join calls, because the empty code is refused before
        // any request is sent.
        assertEquals(2, server.calls().stream().filter("group/join"::equals).count());
        // No attempt adds a member on the server or a GroupIn row locally.
        assertEquals(1, server.group(group).getAsJsonArray("members").size());
        assertTrue(GroupIn.getByAccount(ann).isEmpty());
    }

    /** From the left menu, starts the group "Bible Study". */
    private void startBibleStudy() {
        openGroups();
        click(R.id.btnStart);
        type(R.id.nameField, "Bible Study");
        click(R.id.btnSave);
    }

    /**
     * Finds the drawer item whose map has the type "groups", checks its title and taps it. The
     * test fails if no item has that type.
     */
    private void openGroups() {
        ListView menu = activity.getLeftDrawer().listView;
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if ("groups".equals(((Map<String, String>) menu.getAdapter().getItem(i)).get("type"))) {
                assertEquals("GROUPS", ((Map<String, String>) menu.getAdapter().getItem(i)).get("title"));
                click(menu, i);
                return;
            }
        }
        throw new AssertionError("no GROUPS item in the left menu");
    }

    private void click(ListView list, int position) {
        // The row view is built from the adapter rather than taken from the screen, so rows that
        // are not laid out can still be tapped; the position also serves as the id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        settle();
    }

    private void clickRow(int position) {
        click((ListView) view(R.id.listView), position);
    }

    /** The texts of the current screen's list rows, in order. */
    private List<String> rows() {
        ListView list = view(R.id.listView);
        List<String> out = new ArrayList<String>();
        // Each adapter row is built afresh and its visible texts are flattened, so a row with a
        // name and a subtitle adds two entries.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.addAll(texts(list.getAdapter().getView(i, null, list)));
        }
        return out;
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void answer(String title, int button) {
        // Fails with the shown texts if the latest dialog lacks the title, then presses the button
        // and waits for the requests it starts.
        assertTrue(dialogTexts().toString(), dialogTexts().contains(title));
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        settle();
    }

    /** Bob's group "Bible Study", made on the server as his app would. */
    private String bobsGroup() throws Exception {
        String bob = server.addAccount("bob@example.com", "pw", "Bob", "Kay", Constants.USER_ROLE_INDIVIDUAL, null);
        return post(bob, "pw", "group/create", "{\"title\":\"Bible Study\"}").get("id").getAsString();
    }

    /** Bob invites email to group; returns the invitation code. */
    private String invite(String group, String email) throws Exception {
        // Bob is found by email, so bobsGroup must run first. Every invite carries the name Ann
        // Lee, whatever the email.
        String bob = server.accountByEmail("bob@example.com").get("account_id").getAsString();
        return post(bob, "pw", "group/invite", "{\"group_id\":\"" + group + "\",\"email\":\"" + email
                + "\",\"first_name\":\"Ann\",\"last_name\":\"Lee\"}").get("code").getAsString();
    }
}
