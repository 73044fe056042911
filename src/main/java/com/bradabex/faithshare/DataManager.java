/*
 * Keeps the app's local Sugar ORM database in step with the server and schedules daily reminder
 * alarms from that data. One shared instance fetches two things over async HTTP: the settings feed
 * (contact categories and their action point definitions) and the logged-in account's details.
 * Each reply is parsed with Gson and merged inside a transaction. Each table is merged the same
 * way: existing rows go into a set, each incoming item is matched or created, saved and removed
 * from the set, and whatever remains is deleted. After account data is merged, alarms are
 * cancelled and rebuilt, and their count is kept in shared preferences so the next cancel knows
 * how many request codes to clear.
 */
package com.bradabex.faithshare;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.bradabex.faithshare.db.Account;
import com.bradabex.faithshare.db.ActionPoint;
import com.bradabex.faithshare.db.ActionPointDefinition;
import com.bradabex.faithshare.db.ActionPointInstance;
import com.bradabex.faithshare.db.Contact;
import com.bradabex.faithshare.db.ContactCategory;
import com.bradabex.faithshare.db.Content;
import com.bradabex.faithshare.db.GroupIn;
import com.bradabex.faithshare.db.GroupLeading;
import com.bradabex.faithshare.db.Member;
import com.bradabex.faithshare.db.Note;
import com.bradabex.faithshare.db.Organization;
import com.bradabex.faithshare.feeds.CreateAccountFeed;
import com.bradabex.faithshare.feeds.LoginFeed;
import com.bradabex.faithshare.feeds.SettingsFeed;
import com.bradabex.faithshare.feeds.models.AccountJson;
import com.bradabex.faithshare.feeds.models.ActionPointInstanceJson;
import com.bradabex.faithshare.feeds.models.ActionPointJson;
import com.bradabex.faithshare.feeds.models.ContactCategoryJson;
import com.bradabex.faithshare.feeds.models.ContactJson;
import com.bradabex.faithshare.feeds.models.ContentJson;
import com.bradabex.faithshare.feeds.models.GroupJson;
import com.bradabex.faithshare.feeds.models.MemberJson;
import com.bradabex.faithshare.feeds.models.NoteJson;
import com.bradabex.faithshare.feeds.models.OrganizationJson;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.orm.SugarTransactionHelper;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.json.JSONObject;

public class DataManager {

    /**
     * Created by the first getInstance call; the context passed to any later call is ignored.
     */
    private static DataManager instance = null;
    /**
     * Application context used for HTTP calls, system services and shared preferences.
     */
    protected MainApplication context;
    /**
     * Changed only through setLoggedIn; doSync and the header helpers look up
     * Account.getLoggedInUser instead of reading this flag.
     */
    protected boolean loggedIn = false;

    /**
     * True from just before doSync's onStart until one of its response handlers runs; doSync does
     * not read it before sending, so it only reports state.
     */
    protected boolean isSyncing = false;

    /**
     * onStart runs synchronously inside doSync before the request is sent; onSuccess or onError
     * runs later from the HTTP response handler.
     */
    public interface DataManagerTask {
        public void onStart();
        public void onError();
        public void onSuccess();
    }

    private DataManager(MainApplication context) {
        this.context = context;
    }

    /**
     * Lazily builds the single instance on first call and returns it on every call after that.
     */
    public static DataManager getInstance(MainApplication context) {
        if(instance== null) {
            instance = new DataManager(context);
        }
        return instance;
    }

    public boolean isLoggedIn() {
        return this.loggedIn;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    /**
     * Sends a GET to settings/get with no account headers and a 10 second timeout. An error flag
     * in the reply or a failed request changes nothing locally.
     */
    public void loadSettings() {
        Log.d("settings", "loading settings");
        final String url = Constants.BASE_URL + "settings/get";
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(10000);

        JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Gson gson = new GsonBuilder()
                        .setDateFormat(Constants.JSON_DATE_FORMAT)
                        .create();

                // The date format lets date fields in the feed parse into Date values.
                final SettingsFeed feed = gson.fromJson(response.toString(), SettingsFeed.class);

                if(feed.error == 1) {

                }
                else {

                    // An exception thrown inside the transaction is logged here rather than
                    // escaping the HTTP callback.
                    try {
                        SugarTransactionHelper.doInTansaction(new SugarTransactionHelper.Callback() {
                            @Override
                            public void manipulateInTransaction() {
                                // ensure we never have duplicate contact categories
                                Set<ContactCategory> oldCats = new HashSet<ContactCategory>();
                                // The removals further down find these rows only if equals and
                                // hashCode treat two separately loaded copies of one row as equal,
                                // because getByTitle returns a different object than listAll did.
                                oldCats.addAll(ContactCategory.listAll(ContactCategory.class));

                                Set<ActionPointDefinition> oldActionPointDefs = new HashSet<ActionPointDefinition>();
                                oldActionPointDefs.addAll(ActionPointDefinition.getByContactCategory());

                                // Categories are ranked in feed order: the first gets priority 0,
                                // the second 1, and so on.
                                int counter = 0;
                                for (ContactCategoryJson catJson : feed.getData().getContact_categories()) {
                                    // Categories are matched by title, so a renamed title creates
                                    // a new row and the old one is deleted as a leftover. The save
                                    // comes before the inner loop so that cat.getId() is set when
                                    // new definitions are linked to it.
                                    ContactCategory cat = ContactCategory.getByTitle(catJson.title);
                                    if (cat == null) {
                                        cat = new ContactCategory();
                                        cat.setTitle(catJson.title);
                                    }
                                    cat.setPriority(counter);
                                    cat.save();

                                    // Restarts at 0 for each category, so definition priority is a
                                    // rank within its own category.
                                    int priority = 0;
                                    for (ActionPointJson defJson : catJson.action_points) {
                                        // Keyed by category id plus server id, so the same server
                                        // id under two categories becomes two separate rows.
                                        ActionPointDefinition def = ActionPointDefinition.getByContactCategoryAndId(cat.getId(), defJson.id);
                                        if (def == null) {
                                            def = new ActionPointDefinition();
                                            def.setActionPointDefinitionId(defJson.id);
                                            def.setContactCategoryId(cat.getId());
                                        }
                                        // setPriority comes after mergeJson, so the feed position
                                        // is the priority that gets saved.
                                        def.mergeJson(defJson);
                                        def.setPriority(priority);
                                        def.save();
                                        priority++;
                                        oldActionPointDefs.remove(def);
                                    }
                                    counter++;
                                    oldCats.remove(cat);
                                }
                                // Leftovers are deleted only after every incoming category has
                                // been processed, with definitions deleted before categories.
                                for (ActionPointDefinition def : oldActionPointDefs) {
                                    Log.d("db", "deleting ActionPointDefinition: " + def.getId());
                                    def.delete();
                                }
                                for (ContactCategory cat : oldCats) {
                                    cat.delete();
                                }
                            }
                        });
                    }
                    catch (Exception e) {
                        Log.e("db", "error in transaction: " + e);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

            }
        };

        client.get(context, url, null, responseHandler);
    }

    public void setIsSyncing(boolean syncing) {
        isSyncing = syncing;
    }

    public boolean isSyncing() {
        return isSyncing;
    }

    /**
     * Returns without any callback when no account is logged in, or when not forced and the last
     * sync was under 300000 ms (five minutes) ago. Math.abs also treats a syncedAt in the future
     * as recent. For example, a syncedAt 120000 ms ahead of the clock gives 120000, which is under
     * 300000, so the sync is skipped.
     */
    public void doSync(final DataManagerTask callbacks, boolean forceSync) {
        final Account account = Account.getLoggedInUser();

        if(account != null) {

            if(account.getSyncedAt() != null) {
                Date now = new Date();

                Log.i("db", "last sync was: " + (now.getTime() - account.getSyncedAt().getTime()));


                if(!forceSync && Math.abs(now.getTime() - account.getSyncedAt().getTime()) < 300000) {
                    return;
                }
            }

            // Set before onStart so the callback already sees isSyncing() as true.
            isSyncing = true;
            if(callbacks != null) {
                callbacks.onStart();
            }

            final String url = Constants.BASE_URL + "account/details";
            AsyncHttpClient client = new AsyncHttpClient();
            // Account details get a 30 second timeout, against 10 seconds for settings.
            client.setTimeout(30000);

            JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    GsonBuilder builder = new GsonBuilder();

                    // non-default deserialization behavior
                    builder.setDateFormat(Constants.JSON_DATE_FORMAT);
                    // AccountJson is built by CreateAccountFeed's custom deserializer instead of
                    // Gson's field mapping.
                    builder.registerTypeAdapter(AccountJson.class, new CreateAccountFeed.DataDeserializer());

                    Gson gson = builder.create();

                    Log.d("mytest", " ------- response = " + response.toString());

                    // The reply's data field carries the whole account tree that syncUserData
                    // merges.
                    LoginFeed feed = gson.fromJson(response.toString(), LoginFeed.class);

                    if(feed.error == 1) {
                    }
                    else {
                        final AccountJson accountJson = feed.data;

                        // the user may have logged out while the request was running
                        Account account = Account.getLoggedInUser();
                        // This is a fresh lookup that shadows the outer account. If it is null,
                        // the reply is dropped but onSuccess still fires.
                        if(account != null) {
                            syncUserData(accountJson);
                        }
                    }

                    // Cleared before the callbacks run, so a callback can see the sync as
                    // finished.
                    isSyncing = false;
                    if(callbacks != null) {
                        // An error reply synced nothing, so the caller hears of it as an error.
                        if(feed.error == 1) {
                            callbacks.onError();
                        } else {
                            callbacks.onSuccess();
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    isSyncing = false;
                    if(callbacks != null) {
                        callbacks.onError();
                    }
                }

                // Sends JSON error bodies through the String overload, so callers get onError
                // exactly once whatever form the failure body takes.
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    onFailure(statusCode, headers, (String) null, throwable);
                }
            };

            // Header values come from the logged-in account, which the null check above has
            // already confirmed.
            setAuthorizationHeaders(client);

            // Posts with a null body; the server identifies the account from the headers alone.
            client.post(context, url, null, "application/json", responseHandler);
        }
    }

    /**
     * Both headers are read from Account.getLoggedInUser() with no null check, so a logged-in
     * account must exist before calling.
     */
    public static void setAuthorizationHeaders(AsyncHttpClient client) {
        client.addHeader("X-Account-Id", Account.getLoggedInUser().getAccountId());
        client.addHeader("X-Account-Password", Account.getLoggedInUser().getPasswd());
    }

    /**
     * Same headers for a plain HttpURLConnection. setRequestProperty must run before the
     * connection is opened, and a logged-in account must exist.
     */
    public static void setAuthorizationHeaders(HttpURLConnection connection) {
        connection.setRequestProperty("X-Account-Id", Account.getLoggedInUser().getAccountId());
        connection.setRequestProperty("X-Account-Password", Account.getLoggedInUser().getPasswd());
    }

    /**
     * Runs the whole merge in one transaction, then rebuilds reminders. getByAccountId's result is
     * used without a null check, so the account row must already exist. Lists handled here fall
     * into two groups. If contacts, a contact's notes, contents, members or organizations are
     * null, all their local rows are deleted. If a contact's action points, instances, account
     * definitions, groups_in or groups_leading are null, their rows are left untouched.
     */
    public void syncUserData(final AccountJson accountJson) {
        SugarTransactionHelper.doInTansaction(new SugarTransactionHelper.Callback() {
            @Override
            public void manipulateInTransaction() {
                // A single timestamp becomes syncedAt, which doSync compares against its
                // five-minute window.
                Date now = new Date();

                Account account = Account.getByAccountId(accountJson.account_id);
                account.mergeJson(accountJson);
                account.setSyncedAt(now);
                account.save();

                Set<Contact> oldContacts = new HashSet<Contact>();
                // Candidates for deletion are limited to this account's contacts, while incoming
                // contacts are looked up by contact id alone.
                oldContacts.addAll(Contact.getByAccountId(account.getAccountId()));

                if(accountJson.contacts != null) {
                    for (ContactJson contactJson : accountJson.contacts) {
                        Contact contact = Contact.getByContactId(contactJson.id);

                        if (contact == null) {
                            contact = new Contact();
                            contact.setAccountId(account.getAccountId());
                        }
                        contact.mergeJson(contactJson);
                        contact.save();

                        // Removed right after saving so that a contact still in the reply survives
                        // the deletion pass at the end.
                        oldContacts.remove(contact);

                        if (contactJson.action_points != null) {
                            Set<ActionPoint> oldActionPoints = new HashSet<ActionPoint>();
                            oldActionPoints.addAll(ActionPoint.getByContactId(contact.getContactId()));

                            for (ActionPointJson actionPointJson : contactJson.action_points) {
                                // Looked up by server id alone, then re-linked to this contact, so
                                // an action point that moved between contacts is updated rather
                                // than duplicated.
                                ActionPoint actionPoint = ActionPoint.getById(actionPointJson.id);
                                if (actionPoint == null) {
                                    actionPoint = new ActionPoint();
                                }
                                actionPoint.mergeJson(actionPointJson);
                                actionPoint.setContactId(contact.getContactId());
                                actionPoint.save();
                                oldActionPoints.remove(actionPoint);

                                if (actionPointJson.instances != null) {
                                    Set<ActionPointInstance> oldActionPointInstances = new HashSet<ActionPointInstance>();
                                    // Instances are reconciled per action point; those no longer
                                    // listed for it are deleted.
                                    oldActionPointInstances.addAll(ActionPointInstance.getByActionPoint(actionPoint.getActionPointId()));

                                    for (ActionPointInstanceJson actionPointInstanceJson : actionPointJson.instances) {
                                        ActionPointInstance actionPointInstance = ActionPointInstance.getByActionPointAndId(actionPoint.getActionPointId(), actionPointInstanceJson.id);
                                        if (actionPointInstance == null) {
                                            actionPointInstance = new ActionPointInstance();
                                        }
                                        // Links to action point, contact and account are set
                                        // before mergeJson, and every instance is written for the
                                        // account being synced.
                                        actionPointInstance.setActionPoint(actionPoint);
                                        actionPointInstance.setContact(contact);
                                        actionPointInstance.setAccount(account);
                                        actionPointInstance.mergeJson(actionPointInstanceJson);
                                        actionPointInstance.save();
                                        oldActionPointInstances.remove(actionPointInstance);
                                    }
                                    for (ActionPointInstance actionPointInstance : oldActionPointInstances) {
                                        actionPointInstance.delete();
                                    }
                                }
                            }
                            for (ActionPoint ap : oldActionPoints) {
                                ap.delete();
                            }
                        }

                        // Built outside the null check, so a contact whose notes list is null
                        // loses all of its stored notes.
                        Set<Note> oldNotes = new HashSet<Note>();
                        oldNotes.addAll(Note.getByContactId(contact.getContactId()));

                        if (contactJson.notes != null) {
                            for (NoteJson noteJson : contactJson.notes) {
                                Note note = Note.getByNoteId(noteJson.id);

                                if (note == null) {
                                    note = new Note();
                                }
                                // The contact link is set before mergeJson on every pass,
                                // including for notes that already exist.
                                note.setContactId(contact.getContactId());
                                note.mergeJson(noteJson);
                                note.save();
                                oldNotes.remove(note);
                            }
                        }
                        for (Note note : oldNotes) {
                            note.delete();
                        }
                    }
                }

                // Deletion runs after the loop, so every contact left in the set was absent from
                // the reply.
                for(Contact contact : oldContacts) {
                    contact.delete();
                }

                Set<Content> oldContents = new HashSet<Content>();
                // Takes every stored content row through getContents rather than filtering by this
                // account's id, unlike contacts, so any stored content absent from the reply is
                // deleted.
                oldContents.addAll(Content.getContents());

                if(accountJson.contents != null) {
                    for(ContentJson contentJson : accountJson.contents) {
                        Content content = Content.getByContentId(contentJson.id);
                        if(content == null) {
                            content = new Content();
                            content.setAccountId(account.getAccountId());
                        }
                        content.mergeJson(contentJson);
                        content.save();
                        oldContents.remove(content);
                    }
                }

                for(Content content : oldContents) {
                    content.delete();
                }

                // Only one of the two tables is reconciled: organization users sync members, and
                // others sync organizations. The other table is not touched.
                if(Account.isOrganizationUser()) {
                    // for organizations, we load up the members
                    Set<Member> oldMembers = new HashSet<Member>();
                    oldMembers.addAll(Member.getMembers());

                    if(accountJson.members != null) {
                        for(MemberJson memberJson : accountJson.members) {
                            Member member = Member.getByMemId(memberJson.mem_id);
                            if(member == null) {
                                member = new Member();
                            }
                            member.mergeJson(memberJson);
                            member.save();
                            oldMembers.remove(member);
                        }
                    }
                    for(Member member : oldMembers) {
                        member.delete();
                    }
                }
                else {
                    // for others, we load the organizations they belong to
                    Set<Organization> oldOrganizations = new HashSet<Organization>();
                    oldOrganizations.addAll(Organization.getOrganizations());

                    if(accountJson.organizations != null) {
                        for(OrganizationJson organizationJson : accountJson.organizations) {
                            Organization organization = Organization.getByOrgId(organizationJson.org_id);
                            if(organization == null) {
                                organization = new Organization();
                            }
                            organization.mergeJson(organizationJson);
                            organization.save();
                            oldOrganizations.remove(organization);
                        }
                    }
                    for(Organization organization : oldOrganizations) {
                        organization.delete();
                    }
                }

                // Account-level definitions are keyed by account id and ranked by reply order from
                // 0, separately from the category-keyed definitions that loadSettings writes.
                if(accountJson.action_points != null) {
                    Set<ActionPointDefinition> oldActionPointDefinitions = new HashSet<ActionPointDefinition>();
                    oldActionPointDefinitions.addAll(ActionPointDefinition.getByAccount(account.getAccountId()));

                    int priority = 0;
                    for(ActionPointJson actionPointDefinitionJson : accountJson.action_points) {
                        ActionPointDefinition actionPointDefinition = ActionPointDefinition.getByAccountAndId(account.getAccountId(), actionPointDefinitionJson.id);
                        if(actionPointDefinition == null) {
                            actionPointDefinition = new ActionPointDefinition();
                            actionPointDefinition.setAccountId(account.getAccountId());
                        }

                        actionPointDefinition.mergeJson(actionPointDefinitionJson);
                        actionPointDefinition.setPriority(priority);
                        actionPointDefinition.save();

                        oldActionPointDefinitions.remove(actionPointDefinition);
                        priority++;
                    }
                    for(ActionPointDefinition def : oldActionPointDefinitions) {
                        def.delete();
                    }
                }

                // Groups the account belongs to, keyed by account id and group id.
                if(accountJson.groups_in != null) {
                    Set<GroupIn> oldGroupsIn = new HashSet<GroupIn>();
                    oldGroupsIn.addAll(GroupIn.getByAccount(account.getAccountId()));
                    for(GroupJson groupJson : accountJson.groups_in) {
                        GroupIn group = GroupIn.getByAccountAndGroup(account.getAccountId(), groupJson.id);
                        if(group == null) {
                            group = new GroupIn();
                            group.setAccountId(account.getAccountId());
                        }
                        group.mergeJson(groupJson);
                        group.save();
                        oldGroupsIn.remove(group);
                    }
                    for(GroupIn group : oldGroupsIn) {
                        group.delete();
                    }
                }

                // Same merge for groups the account leads, kept in their own table.
                if(accountJson.groups_leading != null) {
                    Set<GroupLeading> oldGroupsLeading = new HashSet<GroupLeading>();
                    oldGroupsLeading.addAll(GroupLeading.getByAccount(account.getAccountId()));
                    for(GroupJson groupJson : accountJson.groups_leading) {
                        GroupLeading group = GroupLeading.getByAccountAndGroup(account.getAccountId(), groupJson.id);
                        if(group == null) {
                            group = new GroupLeading();
                            group.setAccountId(account.getAccountId());
                        }
                        group.mergeJson(groupJson);
                        group.save();
                        oldGroupsLeading.remove(group);
                    }
                    for(GroupLeading group : oldGroupsLeading) {
                        group.delete();
                    }
                }

                // Runs last inside the transaction, after every action point and instance has been
                // written or deleted.
                ActionPointInstance.cleanup();
            }
        });

        // Runs after doInTansaction returns, so groupByDate reads the merged instances.
        scheduleLocalReminders();
    }

    /**
     * Cancels broadcasts for request codes 0 through count minus 1, using the count the last
     * scheduling stored; if nothing is stored yet, only code 0 is cancelled. For example, a stored
     * 3 cancels codes 0, 1 and 2. PendingIntent matching ignores extras, so this intent without a
     * message still matches alarms that carry one.
     */
    public void clearReminders() {
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiver.class);

        // Written by scheduleLocalReminders as the number of alarms it set.
        int count = context.getSharedPreferences(Constants.SETTINGS_GROUP, Context.MODE_PRIVATE).getInt("localNotificationsCount", 1);

        // Cancel existing schedule to prevent duplicates
        try {
            for (int i = 0; i < count; i++) {
                am.cancel(PendingIntent.getBroadcast(context, i, intent, PendingIntent.FLAG_UPDATE_CURRENT));
            }
            Log.d("notification", "alarm canceled");
        } catch (Exception e) {
            Log.e("notification", "AlarmManager update was not canceled. " + e.toString());
        }
    }

    /**
     * Clears alarms whether or not local notifications are enabled. When they are disabled, no new
     * alarms are set and the stored count is left as it was.
     */
    public void scheduleLocalReminders() {
        clearReminders();

        SharedPreferences prefs = context.getSharedPreferences(Constants.SETTINGS_GROUP, Context.MODE_PRIVATE);
        if(prefs.getBoolean(Constants.SETTINGS_LOCAL_NOTIFICATIONS, true)) {
            // Maps a date key to the number of action point instances on that date; a logged-in
            // account is required.
            Map<String, Integer> actionPointInstances = ActionPointInstance.groupByDate(Account.getLoggedInUser().getAccountId());

            // Date keys are read as year-month-day, with or without zero padding.
            SimpleDateFormat formatter = new SimpleDateFormat("y-M-d");
            // The time preference is a 12-hour string such as "7:30 PM", which gives HOUR_OF_DAY
            // 19 and MINUTE 30. If parsing fails, notificationTime keeps the current time, so
            // alarms use the current hour and minute.
            SimpleDateFormat formatterHourMinute = new SimpleDateFormat("h:mm a");
            Calendar notificationTime = Calendar.getInstance();
            try {
                Date notificationTimeDate = formatterHourMinute.parse(prefs.getString(Constants.LOCAL_NOTIFICATIONS_TIME, Constants.LOCAL_NOTIFICATIONS_TIME_DEFAULT));
                notificationTime.setTime(notificationTimeDate);
            }
            catch(Exception e) {
                Log.e("notifications", "could not parse notifications time");
            }


            // Each alarm needs its own request code, or FLAG_UPDATE_CURRENT would make later
            // alarms replace earlier ones. The code only advances when an alarm is actually built,
            // so the final value equals the number of alarms set.
            int requestCode = 0;
            for(String dateKey : actionPointInstances.keySet()) {
                Integer count = actionPointInstances.get(dateKey);
                try {
                    Date date = formatter.parse(dateKey);
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(date);
                    // Only the date part of the key is used; hour and minute come from the
                    // preference and seconds are zeroed.
                    cal.set(Calendar.HOUR_OF_DAY, notificationTime.get(Calendar.HOUR_OF_DAY));
                    cal.set(Calendar.MINUTE, notificationTime.get(Calendar.MINUTE));
                    cal.set(Calendar.SECOND, 0);

                    // A count of 1 keeps the singular message; a count above 1 gives the plural
                    // message with the number.
                    String message = "You have 1 action point today";

                    if (count > 1) {
                        message = "You have " + count + " action points today";
                    }

                    Log.i("notification", "alarm schedule for " + cal);
                    Intent intent = new Intent(context, AlarmReceiver.class);
                    intent.putExtra("alarm_message", message);

                    final PendingIntent pendingUpdateIntent = PendingIntent.getBroadcast(context, requestCode++, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    // RTC_WAKEUP uses wall-clock time and wakes the device. A date already past
                    // gives a trigger time in the past, which AlarmManager delivers right away.
                    am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingUpdateIntent);
                }
                catch (Exception e) {
                    Log.e("notifications", "could not schedule notifications");
                }
            }
            // commit writes synchronously, so the count is in place before the next clearReminders
            // reads it.
            prefs.edit().putInt("localNotificationsCount", requestCode).commit();
        }
    }
}
