/*
 * Robolectric tests that drive the account screens through the harness: intro, log in, password
 * reset, account creation, profile editing and both drawer menus. Each test starts the activity,
 * types into and clicks views by id, then checks the shown fragment together with what reached the
 * harness's server, the locally stored Account, and log output. Validation tests also check the
 * server's call list, proving that a refused form sent no request. Private helpers read the error
 * label, walk a menu adapter by title and collect log messages.
 */
package com.bradabex.faithshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.bradabex.faithshare.db.Account;
import com.bradabex.faithshare.view.NexaEditText;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AccountTest extends AppHarness {

    @Test
    public void introOpensTheWhyVideoPage() {
        start();
        click(R.id.btnHowWorks);
        // The intro's how-it-works button leads to the same page as the left menu's WHY FAITHSHARE
        // item, so both tests share assertWhyPage.
        assertWhyPage();
    }

    @Test
    public void logInLandsOnHomeLoggedIn() {
        // addAccount returns the server-side account id, which must become the id of the locally
        // stored logged-in user.
        String id = server.addAccount("ann@example.com", "secret", "Ann", "Lee", Constants.USER_ROLE_INDIVIDUAL, null);
        logIn("ann@example.com", "secret");
        assertTrue(current() instanceof HomeFragment);
        Account me = Account.getLoggedInUser();
        assertEquals(id, me.getAccountId());
        assertEquals("secret", me.getPasswd());
        // An individual role means isOrganizationUser must be false.
        assertFalse(Account.isOrganizationUser());
    }

    @Test
    public void logInRefusesEmptyFieldsAndShowsTheServersMessage() {
        server.addAccount("ann@example.com", "secret", "Ann", "Lee", Constants.USER_ROLE_INDIVIDUAL, null);
        // An empty email is refused before any request; the later check on the call list shows
        // that neither empty field reached account/login.
        logIn("", "secret");
        assertEquals("Email is required", error());
        type(R.id.emailField, "ann@example.com");
        type(R.id.passwordField, "");
        click(R.id.btnLogin);
        assertEquals("Password is required", error());
        assertFalse(server.calls().contains("account/login"));

        // Only a complete form is sent, so the wrong password is refused by the server and its
        // message is what error() returns.
        type(R.id.passwordField, "wrong");
        click(R.id.btnLogin);
        assertEquals("Wrong password", error());
        assertTrue(current() instanceof LoginFragment);
        // A failed login leaves the login screen up and stores no user.
        assertNull(Account.getLoggedInUser());
    }

    @Test
    public void forgotPasswordResetsItOnTheServer() {
        // The address mixes capitals, a digit and a hyphen, so the form must accept it for the
        // reset to reach the account.
        String id = server.addAccount("Ann@Mail-2.Example.org", "secret", "Ann", "Lee", Constants.USER_ROLE_INDIVIDUAL, null);
        start();
        click(R.id.btnLogin);
        type(R.id.emailField, "Ann@Mail-2.Example.org");
        click(R.id.forgotPassword);
        assertTrue(current() instanceof ForgotPasswordFragment);
        // clickWhileFailing makes this one request fail; the generic message must show, and the
        // plain click after it succeeds.
        clickWhileFailing("account/reset_password", R.id.btnSubmit);
        assertEquals("The request could not be sent. Please try again.", error());
        click(R.id.btnSubmit);

        // A successful reset replaces the password on the server, so it no longer equals the
        // original.
        assertFalse("secret".equals(server.account(id).get("passwd").getAsString()));
        assertTrue(dialogTexts().toString(), dialogTexts().contains("A temporary password was sent to your email."));
        // Pressing the positive button on the confirmation must lead back to the login screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(current() instanceof LoginFragment);

        // back before the server answers: the login screen stays, with no word of the reset
        click(R.id.forgotPassword);
        type(R.id.emailField, "Ann@Mail-2.Example.org");
        // clickOnly sends the request without waiting for its answer, so back() runs while it is
        // pending; the late answer must then show neither overlay nor dialog.
        clickOnly(R.id.btnSubmit);
        back();
        assertTrue(current() instanceof LoginFragment);
        assertFalse(activity.isShowingOverlay());
        assertTrue(dialogTexts().toString(), dialogTexts().isEmpty());
    }

    @Test
    public void createdIndividualAccountLandsOnHomeLoggedIn() {
        start();
        click(R.id.btnCreateAccount);
        assertEquals("CREATE ACCOUNT", header());
        // No role is clicked, yet the stored role is individual, so that is the form's default.
        fillAccount("Ann", "Lee", "ann@example.com", "secret");
        click(R.id.btnCreateAccount);

        assertTrue(current() instanceof HomeFragment);
        // The server's record is looked up by email, since its id is assigned during creation.
        JsonObject stored = server.accountByEmail("ann@example.com");
        assertEquals("Ann", stored.get("first_name").getAsString());
        assertEquals(Constants.USER_ROLE_INDIVIDUAL, stored.get("role").getAsInt());
        Account me = Account.getLoggedInUser();
        assertEquals(stored.get("account_id").getAsString(), me.getAccountId());
        assertEquals("secret", me.getPasswd());
        // An individual account raises no payment request.
        assertFalse(Constants.bIsRequestPayment);
    }

    @Test
    public void createAccountRefusesMissingFieldsAndAnOrganisationOwesPayment() {
        start();
        click(R.id.btnCreateAccount);
        // The email is left empty to trigger its required-field message.
        fillAccount("Ann", "Lee", "", "secret");
        click(R.id.btnCreateAccount);
        assertEquals("Email is required", error());

        type(R.id.emailField, "hope@example.com");
        // Choosing the organisation role reveals the organisation name field, which then becomes
        // required.
        click(R.id.roleOrganization);
        assertEquals(android.view.View.VISIBLE, view(R.id.orgNameField).getVisibility());
        click(R.id.btnCreateAccount);
        assertEquals("Organization name is required", error());
        // None of the refused attempts reached account/create.
        assertFalse(server.calls().contains("account/create"));

        type(R.id.orgNameField, "Hope Church");
        // With the name filled in, the organisation account is created; the client then flags a
        // pending payment and starts PaymentActivity for a result.
        click(R.id.btnCreateAccount);
        assertEquals("Hope Church", server.accountByEmail("hope@example.com").get("org_name").getAsString());
        assertTrue(Account.isOrganizationUser());
        assertTrue(Constants.bIsRequestPayment);
        assertEquals(PaymentActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void leftMenuOpensTheWhyPageAndContactSupport() {
        start();
        // The left drawer's menu is used without opening the drawer, as tap clicks adapter items
        // directly.
        ListView menu = activity.getLeftDrawer().listView;
        tap(menu, "CONTACT");
        // Contact support opens over the intro without changing the fragment, and with nobody
        // logged in the log shows an anonymous user.
        assertTrue(current() instanceof IntroFragment);
        assertTrue(intercomLog().contains("registerIdentifiedUser userId=anonymous"));
        assertTrue(intercomLog().contains("displayConversationsList"));

        tap(menu, "WHY FAITHSHARE");
        assertWhyPage();
    }

    @Test
    public void updateProfileWithPhotoReachesServerAndStoredAccount() throws Exception {
        // startLoggedIn returns the id of a logged-in individual account whose password is secret.
        String id = startLoggedIn(Constants.USER_ROLE_INDIVIDUAL);
        // the start's account/details sync carries no password: the stored one is kept
        assertTrue(server.calls().contains("account/details"));
        assertEquals("secret", Account.getLoggedInUser().getPasswd());
        tap(rightMenu(), "UPDATE PROFILE");
        assertTrue(current() instanceof EditAccountFragment);
        assertEquals("PROFILE", header());
        assertEquals("Ann", ((NexaEditText) view(R.id.firstNameField)).getText());
        assertEquals("ann@example.com", ((NexaEditText) view(R.id.emailField)).getText());

        type(R.id.firstNameField, "Anna");
        type(R.id.cityField, "Leeds");
        // Clearing the last name must store an empty string rather than keep the old value.
        type(R.id.lastNameField, "");
        click(R.id.imageView);
        // The photo button starts a pick intent for a result.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri photo = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 300 by 200 PNG is registered as the content behind the URI so the fragment can
        // decode it.
        Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(activity.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png.toByteArray()));
        // Robolectric runs no picker, so the result is delivered to the fragment directly; the
        // upload starts on the pick, before Save is pressed.
        current().onActivityResult(EditAccountFragment.PICK_PHOTO, Activity.RESULT_OK, new Intent().setData(photo));
        settle();
        assertTrue(server.calls().contains("account/avatar/upload"));
        click(R.id.btnSave);

        assertTrue(current() instanceof HomeFragment);
        JsonObject stored = server.account(id);
        assertEquals("Anna", stored.get("first_name").getAsString());
        assertEquals("Leeds", stored.get("city").getAsString());
        String image = stored.get("profile_image").getAsString();
        // The stored profile image is a path under uploads on the server, and the local account
        // must hold the same value.
        assertTrue(image, image.contains("/uploads/"));
        Account me = Account.getLoggedInUser();
        assertEquals("Anna", me.getFirstName());
        assertEquals("Leeds", me.getCity());
        assertEquals("", me.getLastName());
        assertEquals(image, me.getProfileImage());
    }

    @Test
    public void rightMenuOpensSupportAndLogsOut() {
        startLoggedIn(Constants.USER_ROLE_INDIVIDUAL);
        // The account menu item opens the right drawer.
        shadowOf(activity).clickMenuItem(R.id.action_account);
        // the drawer slides in over frames that Robolectric does not draw: let time pass, then step it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.getDrawerLayout().computeScroll();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getDrawerLayout().isDrawerOpen(Gravity.END));
        activity.onConfigurationChanged(activity.getResources().getConfiguration()); // reaches both drawers
        tap(rightMenu(), "SUPPORT");
        // Support opens a message composer and leaves Home in place.
        assertTrue(intercomLog().contains("displayMessageComposer"));
        assertTrue(current() instanceof HomeFragment);

        // Logout returns to the intro, leaves no stored user and resets the support session.
        tap(rightMenu(), "LOGOUT");
        assertTrue(current() instanceof IntroFragment);
        assertNull(Account.getLoggedInUser());
        assertTrue(intercomLog().contains("reset"));
    }

    // ---- helpers ----

    private void assertWhyPage() {
        // The why page is a WebView fragment that must load its fixed video URL with JavaScript
        // enabled.
        assertTrue(current() instanceof WebViewFragment);
        assertEquals("WHY FAITHSHARE", header());
        WebView web = view(R.id.webView);
        assertEquals("http://fast.wistia.net/embed/iframe/p9hqztmuna", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
    }

    private void logIn(String email, String password) {
        // The login screen is reached through the intro's btnLogin, and its submit button has the
        // same id.
        start();
        click(R.id.btnLogin);
        type(R.id.emailField, email);
        type(R.id.passwordField, password);
        click(R.id.btnLogin);
    }

    private void fillAccount(String first, String last, String email, String password) {
        type(R.id.firstNameField, first);
        type(R.id.lastNameField, last);
        type(R.id.emailField, email);
        type(R.id.passwordField, password);
    }

    private String error() {
        TextView t = view(R.id.errorMessage);
        // Returns null while the label is hidden, so comparing with a message also proves the
        // label is visible.
        return t.getVisibility() == android.view.View.VISIBLE ? t.getText().toString() : null;
    }

    private ListView rightMenu() {
        // The right drawer's menu, read from the NavigationDrawerFragment placed in right_drawer.
        return ((NavigationDrawerFragment) activity.getFragmentManager().findFragmentById(R.id.right_drawer)).listView;
    }

    /** Taps the menu item with this title. */
    private void tap(ListView menu, String title) {
        // Items are maps with a title key; the first match is clicked with a freshly built row
        // view and its position as id, then settle() runs.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (title.equals(((Map<String, String>) menu.getAdapter().getItem(i)).get("title"))) {
                menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
                settle();
                return;
            }
        }
        // A missing title fails the test instead of letting it pass silently.
        throw new AssertionError("no menu item " + title);
    }

    private static List<String> intercomLog() {
        List<String> out = new ArrayList<String>();
        // Messages logged under this tag, in log order; the tests check them with contains.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Intercom")) {
            out.add(item.msg);
        }
        return out;
    }
}
