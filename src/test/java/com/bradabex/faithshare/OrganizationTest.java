/*
 * Exercises organisation accounts end to end against the harness's fake server: listing and
 * removing members, joining by code and leaving, adding and editing content, and the subscription
 * payment screen. Accounts, codes and content are set up on the server first, and then the app is
 * driven through its screens and drawers. Results are checked in the rows the lists draw, the
 * server's records and the local database. The payment tests share the paymentIntent field: pay()
 * stores the intent that Home started for a result, and returnFromPayment() hands a result back
 * for that same intent, so pay() must run first. Constants.bIsRequestPayment and
 * CardPaymentService.approveCharges are static flags, so a test that changes one puts it back.
 */
package com.bradabex.faithshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bradabex.faithshare.db.Account;
import com.bradabex.faithshare.db.Content;
import com.bradabex.faithshare.db.Member;
import com.bradabex.faithshare.db.Organization;
import com.bradabex.faithshare.view.FontAwesomeButton;
import com.bradabex.faithshare.view.NexaEditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import payment.stub.CardPaymentService;

public class OrganizationTest extends AppHarness {

    @Test
    public void organisationListsItsMembersWithItsCodeAndRemovesOne() {
        String org = server.addAccount("hope@example.com", "pw", null, null, Constants.USER_ROLE_ORGANIZATION, "Hope Church");
        // Giving the organisation a subscription id keeps it past the payment check that the
        // subscription-less tests below run into.
        server.account(org).addProperty("subscription_id", "sub_1");
        String bob = server.addAccount("bob@example.com", "pw", "Bob", "Ray", Constants.USER_ROLE_INDIVIDUAL, null);
        String cat = server.addAccount("cat@example.com", "pw", "Cat", "Poe", Constants.USER_ROLE_INDIVIDUAL, null);
        // Membership lives on each individual's org_ids, so adding the organisation's id there is
        // what makes Bob and Cat members.
        server.account(bob).getAsJsonArray("org_ids").add(org);
        server.account(cat).getAsJsonArray("org_ids").add(org);
        logIn("hope@example.com", "pw");

        rightMenu("MEMBERS");
        assertTrue(current() instanceof MembersFragment);
        assertEquals(server.account(org).get("code").getAsString(), ((TextView) view(R.id.codeLabel)).getText().toString());
        ListView list = view(R.id.membersListView);
        assertEquals(Arrays.asList("Bob Ray", "Cat Poe"), rows(list));

        // While the delete request fails, the row stays, so removal waits for the server to
        // succeed.
        clickWhileFailing("organization/member/delete", list.getAdapter().getView(0, null, list).findViewById(R.id.btnDelete));
        assertEquals(Arrays.asList("Bob Ray", "Cat Poe"), rows(list));
        // Row views are fetched again from the adapter, because the list redraws after each
        // change.
        click(list.getAdapter().getView(0, null, list).findViewById(R.id.btnDelete));
        assertEquals(Collections.singletonList("Cat Poe"), rows(list));
        // Only Bob's link to the organisation is removed; Cat's stays, and the local Member table
        // keeps just her id.
        assertEquals(0, server.account(bob).getAsJsonArray("org_ids").size());
        assertEquals(1, server.account(cat).getAsJsonArray("org_ids").size());
        assertEquals(1, Member.getMembers().size());
        assertEquals(cat, Member.getMembers().get(0).getMemId());
    }

    @Test
    public void individualJoinsAnOrganisationByCodeSeesItsContentAndLeaves() throws Exception {
        String org = server.addAccount("hope@example.com", "pw", null, null, Constants.USER_ROLE_ORGANIZATION, "Hope Church");
        post(org, "pw", "content/create", "{\"title\":\"Sunday notes\",\"content\":\"Read John 3\"}");
        String ann = startLoggedIn(Constants.USER_ROLE_INDIVIDUAL);
        rightMenu("JOIN ORGANIZATION");
        ListView list = view(R.id.orgsListView);

        // an unknown code is refused with the server's message
        type(R.id.joinCodeField, "00000");
        click(R.id.joinBtn);
        // The refusal text comes from the server's reply and appears in a dialog, which must be
        // dismissed before the next step.
        assertTrue(dialogTexts().toString(), dialogTexts().contains("Unknown join code"));
        ShadowDialog.getLatestDialog().dismiss();
        assertTrue(rows(list).isEmpty());

        type(R.id.joinCodeField, server.account(org).get("code").getAsString());
        click(R.id.joinBtn);
        assertEquals(Collections.singletonList("Hope Church"), rows(list));
        // Joining adds the organisation to Ann's org_ids on the server and stores it locally as
        // well.
        assertTrue(server.account(ann).getAsJsonArray("org_ids").toString().contains(org));
        assertEquals(org, Organization.getOrganizations().get(0).getOrgId());

        back();
        click(view(R.id.contentBtn));
        ListView home = view(R.id.listView);
        // The home row joins the content's title with the organisation's name, as rows() builds
        // it.
        assertEquals(Collections.singletonList("Sunday notes Hope Church"), rows(home));

        // joined again, and the contents reply refuses: the stored content stays
        rightMenu("JOIN ORGANIZATION");
        type(R.id.joinCodeField, server.account(org).get("code").getAsString());
        server.failNext("contents", 200);
        click(R.id.joinBtn);
        assertEquals("Sunday notes", Content.getContents().get(0).getTitle());
        // The list is looked up again, because reopening the join screen builds a new view.
        list = view(R.id.orgsListView);
        click(list.getAdapter().getView(0, null, list).findViewById(R.id.btnDelete));
        assertTrue(rows(list).isEmpty());
        assertEquals(0, server.account(ann).getAsJsonArray("org_ids").size());
        assertTrue(Organization.getOrganizations().isEmpty());
        // Leaving the organisation also drops the content stored for it.
        assertTrue(Content.getContents().isEmpty());
        back();
        assertEquals(View.GONE, view(R.id.contentBtn).getVisibility());
    }

    @Test
    public void organisationAddsAndEditsContentShownInHomeAndItsDetail() {
        startLoggedIn(Constants.USER_ROLE_ORGANIZATION);
        click(view(R.id.contentBtn));
        ListView home = view(R.id.listView);
        // For an organisation, row 0 of the home list is the add-content row; its
        // FontAwesomeButton wraps the button that takes the click.
        click(((FontAwesomeButton) home.getAdapter().getView(0, null, home).findViewById(R.id.btnAddContent)).getButton());
        assertTrue(current() instanceof EditContentFragment);

        // an empty title is refused before any request
        ((EditText) view(R.id.contentField)).setText("Read John 3");
        click(R.id.saveBtn);
        assertTrue(dialogTexts().toString(), dialogTexts().contains("Title is required"));
        ShadowDialog.getLatestDialog().dismiss();
        // The missing title is caught before any request is made, so no call to a "content/" path
        // appears.
        assertFalse(server.calls().toString().contains("content/"));

        type(R.id.titleField, "Sunday notes");
        click(R.id.saveBtn);
        assertTrue(current() instanceof HomeFragment);
        home = view(R.id.listView);
        assertEquals(Collections.singletonList("Sunday notes Hope Church"), rows(home));
        home.performItemClick(null, 0, 0); // beside its button the add-content row does nothing
        settle();
        assertTrue(current() instanceof HomeFragment);
        String id = Content.getContents().get(0).getContentId();
        // The body typed before the refused save was kept and is sent with the later successful
        // save.
        assertEquals("Read John 3", server.content(id).get("content").getAsString());

        // Content rows start at position 1, after the add-content row.
        home.performItemClick(null, 1, 1);
        settle();
        assertTrue(current() instanceof ContentDetailFragment);
        assertTrue(texts(current().getView()).containsAll(Arrays.asList("Sunday notes", "Hope Church", "Read John 3")));

        click(R.id.btnEditContent);
        assertEquals("Sunday notes", ((NexaEditText) view(R.id.titleField)).getText());
        assertEquals("Read John 3", ((EditText) view(R.id.contentField)).getText().toString());
        type(R.id.titleField, "Sunday notes, week 2");
        click(R.id.saveBtn);
        assertTrue(current() instanceof ContentDetailFragment);
        assertTrue(texts(current().getView()).contains("Sunday notes, week 2"));
        assertEquals("Sunday notes, week 2", server.content(id).get("title").getAsString());
        // Editing updates the existing record by its id rather than adding a second one.
        assertEquals(1, Content.getContents().size());
        assertEquals("Sunday notes, week 2", Content.getByContentId(id).getTitle());
    }

    @Test
    public void organisationWithoutSubscriptionIsDeclinedAndLoggedOutOnReturn() {
        server.addAccount("hope@example.com", "pw", null, null, Constants.USER_ROLE_ORGANIZATION, "Hope Church");
        logIn("hope@example.com", "pw");
        // Logging in as an organisation with no subscription raises the static payment flag.
        assertTrue(Constants.bIsRequestPayment);
        // closed and started again (a new process) on the stored account: the payment screen returns
        controller.pause().stop().destroy();
        Constants.bIsRequestPayment = false;
        start();

        // approveCharges is not set here, so the card stub declines the charge and the payment
        // screen stays open.
        Activity payment = pay();
        assertTrue(dialogTexts().toString(), dialogTexts().containsAll(Arrays.asList("DECLINED", "Your card was declined.")));
        assertFalse(payment.isFinishing());
        assertTrue(Constants.bIsRequestPayment);

        // Backing out finishes the payment screen; the cancelled result that Home then gets logs
        // the account out and returns to the intro.
        payment.onBackPressed();
        assertTrue(payment.isFinishing());
        returnFromPayment(Activity.RESULT_CANCELED);
        assertTrue(current() instanceof IntroFragment);
        assertNull(Account.getLoggedInUser());
    }

    @Test
    public void organisationIsLetInWhenThePaymentIsPaid() {
        server.addAccount("hope@example.com", "pw", null, null, Constants.USER_ROLE_ORGANIZATION, "Hope Church");
        logIn("hope@example.com", "pw");
        // The flag is static, so the finally block resets it even when an assertion fails, keeping
        // later tests on declined charges.
        CardPaymentService.approveCharges = true;
        try {
            Activity payment = pay();
            assertTrue(payment.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(payment).getResultCode());
            assertFalse(Constants.bIsRequestPayment);
        } finally {
            CardPaymentService.approveCharges = false;
        }
        returnFromPayment(Activity.RESULT_OK);
        assertTrue(current() instanceof HomeFragment);
        assertNotNull(Account.getLoggedInUser());
    }

    // ---- helpers ----

    private Intent paymentIntent;

    /** Takes the payment screen Home started, fills the card form and taps Pay. */
    private Activity pay() {
        // The request code 1001 and the PaymentActivity target must match what Home expects when
        // the result comes back.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(started);
        assertEquals(1001, started.requestCode);
        assertEquals(PaymentActivity.class.getName(), started.intent.getComponent().getClassName());
        paymentIntent = started.intent;
        // Home is paused the way it would be with the payment screen in front of it.
        controller.pause();

        Activity payment = Robolectric.buildActivity(PaymentActivity.class, paymentIntent).setup().get();
        // The card values are typed into the four fields in order: number, expiry month, expiry
        // year and CVC.
        String[] card = {"4242424242424242", "12", "2030", "123"};
        int[] fields = {R.id.cardNumberField, R.id.expMonthField, R.id.expYearField, R.id.cvcField};
        for (int i = 0; i < fields.length; i++) {
            ((NexaEditText) payment.findViewById(fields[i])).getEditText().setText(card[i]);
        }
        ((FontAwesomeButton) payment.findViewById(R.id.payBtn)).getButton().performClick();
        settle();
        return payment;
    }

    private void returnFromPayment(int resultCode) {
        // The result is delivered before resume, which is the order Android calls onActivityResult
        // and onResume in.
        shadowOf(activity).receiveResult(paymentIntent, resultCode, null);
        controller.resume();
        settle();
    }

    /** Logs in from the intro through the login screen. */
    private void logIn(String email, String password) {
        start();
        // btnLogin is clicked twice: on the intro it opens the login screen, and on the login
        // screen it submits.
        click(R.id.btnLogin);
        type(R.id.emailField, email);
        type(R.id.passwordField, password);
        click(R.id.btnLogin);
        assertTrue(current() instanceof HomeFragment);
    }

    /** Taps the right drawer's item with this title. */
    private void rightMenu(String title) {
        // The right drawer is its own NavigationDrawerFragment, found by its container id.
        ListView menu = ((NavigationDrawerFragment) activity.getFragmentManager().findFragmentById(R.id.right_drawer)).listView;
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (title.equals(((Map<String, String>) menu.getAdapter().getItem(i)).get("title"))) {
                menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
                settle();
                return;
            }
        }
        throw new AssertionError("no right menu item " + title);
    }

    /** The rows the list's adapter draws (bar the add-content row), each as its first two texts. */
    private static List<String> rows(ListView list) {
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            List<String> texts = texts(row);
            if (row.findViewById(R.id.btnAddContent) == null) {
                // Only the first two texts are joined, so ["Sunday notes", "Hope Church", "Read
                // John 3"] gives "Sunday notes Hope Church", and a row with one text gives just
                // that text.
                out.add(String.join(" ", texts.subList(0, Math.min(2, texts.size()))));
            }
        }
        return out;
    }
}
