/*
 * Lists the organizations the account belongs to, joins a new one by a five-character code, and
 * leaves one through each row's delete button. Each change is sent to the server, copied into the
 * local Organization table, and followed by a refresh of the stored Content records. The loading
 * flag and loading overlay are shared across that chain. joinOrganization and deleteOrganization
 * set them, and only a failure, an error reply or the end of updateContents clears them.
 * OrganizationAdapter reads the organizations field directly, so assigning a new list to it and
 * calling notifyDataSetChanged refreshes the rows.
 */
package com.bradabex.faithshare;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bradabex.faithshare.db.Account;
import com.bradabex.faithshare.db.Content;
import com.bradabex.faithshare.db.Organization;
import com.bradabex.faithshare.feeds.ContentFeed;
import com.bradabex.faithshare.feeds.EditActionPointInstanceFeed;
import com.bradabex.faithshare.feeds.JoinOrganizationFeed;
import com.bradabex.faithshare.feeds.models.AccountJson;
import com.bradabex.faithshare.feeds.models.ContentJson;
import com.bradabex.faithshare.feeds.models.OrganizationJson;
import com.bradabex.faithshare.util.JSONRequestParams;
import com.bradabex.faithshare.view.FaithshareAlertDialog;
import com.bradabex.faithshare.view.FontAwesomeButton;
import com.bradabex.faithshare.view.NexaEditText;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.Header;
import org.json.JSONObject;

public class OrganizationsFragment extends BaseFragment {

    protected List<Organization> organizations;
    protected ListView listview;
    protected NexaEditText joinCodeField;
    /**
     * True from the moment a join or delete request is sent until its whole chain finishes; while
     * it is true, further join and delete taps are ignored.
     */
    protected boolean loading;

    protected DisplayImageOptions displayAvatarImageOptions;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_organizations, container, false);
        setHeaderTitle("Join Organization");

        // Read once here, then read again after every successful join or delete.
        organizations = Organization.getOrganizations();

        joinCodeField = (NexaEditText)rootView.findViewById(R.id.joinCodeField);

        listview = (ListView)rootView.findViewById(R.id.orgsListView);
        listview.setAdapter(new OrganizationAdapter());

        FontAwesomeButton joinButton = (FontAwesomeButton)rootView.findViewById(R.id.joinBtn);
        joinButton.getButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                joinOrganization();
            }
        });

        // One options object is shared by every row. Images get rounded corners, and the same
        // placeholder is used while loading, for an empty URI and on failure. They are cached in
        // memory so scrolling does not reload them, and RGB_565 uses two bytes per pixel with no
        // alpha.
        displayAvatarImageOptions = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(1000))
                .showImageOnLoading(R.drawable.contact_rounded)
                .showImageForEmptyUri(R.drawable.contact_rounded)
                .showImageOnFail(R.drawable.contact_rounded)
                .cacheInMemory(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        // Turns on the options menu for this fragment; the menu methods below only delegate to the
        // base class.
        setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    protected void joinOrganization() {

        // Returns at once if a request is already running or isOnline(true) reports no connection.
        if (loading || !isOnline(true)) {
            return;
        }
        // Only the presence and length of the code are checked: "1234" is rejected by the second
        // test, while "12345" is sent.
        if (joinCodeField.getText().isEmpty()) {
            FaithshareAlertDialog.createAndShow(getActivity(), "ERROR",
                    "Join code is empty", "OK", null, null, null);
        } else if (joinCodeField.getText().length() != 5) {
            FaithshareAlertDialog.createAndShow(getActivity(), "ERROR",
                    "Join code must be 5 digit number", "OK", null, null, null);
        } else {

            // Hides the soft keyboard before the request so the loading overlay is not covered.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(joinCodeField.getWindowToken(), 0);

            loading = true;

            AsyncHttpClient client = new AsyncHttpClient();
            // Sets the request timeout to 30000 ms, which is 30 seconds.
            client.setTimeout(30000);
            JSONRequestParams params = new JSONRequestParams();
            // The join code travels in the URL path; the JSON body is an empty params object.
            String url = Constants.BASE_URL + "organization/join/" + joinCodeField.getText();

            showLoading();

            JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                    GsonBuilder gsonBuilder = new GsonBuilder();
                    gsonBuilder.registerTypeAdapter(OrganizationJson.class,
                            new JoinOrganizationFeed.DataDeserializer());
                    gsonBuilder.setDateFormat(Constants.JSON_DATE_FORMAT);
                    Gson gson = gsonBuilder.create();

                    JoinOrganizationFeed feed = gson.fromJson(response.toString(),
                            JoinOrganizationFeed.class);

                    // An error value of 1 clears the loading state and shows the server's message;
                    // any other value is treated as success.
                    if (feed.error == 1) {
                        loading = false;
                        hideLoading();
                        FaithshareAlertDialog.createAndShow(getActivity(), "ERROR", feed.msg, "OK", null, null, null);
                    } else {
                        // get organization data
                        OrganizationJson orgJson = feed.data;
                        // Reusing an existing row by org id means joining an organization that is
                        // already stored updates it instead of adding a duplicate.
                        Organization organization = Organization.getByOrgId(orgJson.org_id);

                        if (organization == null) {
                            organization = new Organization();
                        }
                        organization.mergeJson(orgJson);
                        organization.save();

                        // The field gets a new list, and the adapter picks it up because it reads
                        // this field rather than its own copy.
                        organizations = Organization.getOrganizations();
                        ((OrganizationAdapter)listview.getAdapter()).notifyDataSetChanged();

                        // loading stays true and the overlay stays up here; updateContents clears
                        // both when it finishes.
                        updateContents();
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseBody,
                                      Throwable error) {
                    // A transport failure clears the loading state without showing any message.
                    loading = false;
                    hideLoading();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
                    onFailure(statusCode, headers, (String) null, error);
                }

            };
            DataManager.setAuthorizationHeaders(client);
            client.post(getActivity(), url, null, params.getStringEntity(), "application/json", responseHandler);
        }
    }

    /**
     * index is the row position stored on the delete button. The organization is read before the
     * request and kept final so the callback deletes the same record even if the field changes.
     */
    public void deleteOrganization(int index) {

        if (loading || !isOnline(true)) {
            return;
        } else {
            loading = true;

            AsyncHttpClient client = new AsyncHttpClient();
            client.setTimeout(30000);
            JSONRequestParams params = new JSONRequestParams();

            final Organization organization = organizations.get(index);

            // The server identifies the organization by org_id in the JSON body.
            params.put("org_id", organization.getOrgId());
            String url = Constants.BASE_URL + "account/organization/delete";

            showLoading();

            JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                    GsonBuilder gsonBuilder = new GsonBuilder();
                    gsonBuilder.registerTypeAdapter(AccountJson.class, new EditActionPointInstanceFeed.DataDeserializer());
                    gsonBuilder.setDateFormat(Constants.JSON_DATE_FORMAT);
                    Gson gson = gsonBuilder.create();

                    EditActionPointInstanceFeed feed = gson.fromJson(response.toString(), EditActionPointInstanceFeed.class);

                    // On an error reply the local record is kept, the message is shown and the
                    // loading state is cleared.
                    if (feed.error == 1) {
                        FaithshareAlertDialog.createAndShow(getActivity(), "ERROR", feed.msg, "OK", null, null, null);
                        loading = false;
                        hideLoading();
                    } else {
                        // The local record is removed only after the server confirms the delete.
                        organization.delete();

                        organizations = Organization.getOrganizations();
                        ((OrganizationAdapter)listview.getAdapter()).notifyDataSetChanged();

                        updateContents();
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                    loading = false;
                    hideLoading();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
                    onFailure(statusCode, headers, (String) null, error);
                }
            };
            DataManager.setAuthorizationHeaders(client);
            client.post(getActivity(), url, null, params.getStringEntity(), "application/json", responseHandler);
        }

    }

    /**
     * Callers leave loading set and the overlay shown. Every path here clears both: the offline
     * return, the success handler and the failure handler.
     */
    public void updateContents() {
        if (!isOnline(true)) {
            loading = false;
            hideLoading();
            return;
        }

        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(30000);
        JSONRequestParams params = new JSONRequestParams();
        String url = Constants.BASE_URL + "contents";

        JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                GsonBuilder gsonBuilder = new GsonBuilder();
                gsonBuilder.registerTypeAdapter(ContentJson.class, new ContentFeed.DataDeserializer());
                gsonBuilder.setDateFormat(Constants.JSON_DATE_FORMAT);
                Gson gson = gsonBuilder.create();

                ContentFeed feed = gson.fromJson(response.toString(), ContentFeed.class);

                // Only when the reply's error is not 1 is every stored Content first copied into a
                // set and deleted, and records then written from its data list when non-null. The
                // stored set is therefore replaced, not merged; an error reply keeps it.
                if (feed.error != 1) {
                    Set<Content> contentsToDelete = new HashSet<>();
                    contentsToDelete.addAll(Content.getContents());

                    for(Content content : contentsToDelete) {
                        content.delete();
                    }

                    Account account = Account.getLoggedInUser();
                    if (feed.data != null) {
                        for (ContentJson contentJson : feed.data) {
                            // A record found by its server id is reused. Otherwise a new one is
                            // tagged with the logged-in account's id, so getLoggedInUser must
                            // return a user when new content arrives.
                            Content content = Content.getByContentId(contentJson.id);
                            if (content == null) {
                                content = new Content();
                                content.setAccountId(account.getAccountId());
                            }

                            content.mergeJson(contentJson);
                            content.save();
                        }
                    }
                }

                // Runs whatever the reply contained, ending the loading chain started by a join or
                // delete.
                loading = false;
                hideLoading();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                loading = false;
                hideLoading();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
                onFailure(statusCode, headers, (String) null, error);
            }
        };
        DataManager.setAuthorizationHeaders(client);
        client.post(getActivity(), url, null, params.getStringEntity(), "application/json", responseHandler);
    }

    protected class OrganizationAdapter extends ArrayAdapter<Organization> {

        public OrganizationAdapter() {
            super(getActivity(), R.layout.list_member_item, organizations);
        }

        @Override
        public int getCount() {
            // Returns 0 rather than throwing while organizations is null.
            return organizations != null ? organizations.size() : 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // A fresh row is inflated on every call and the recycled view is ignored, so no old
            // tag or listener carries over.
            view = inflater.inflate(R.layout.list_member_item, parent, false);

            TextView nameLabel = (TextView)view.findViewById(R.id.nameLabel);

            ImageView profileImageView = (ImageView)view.findViewById(R.id.profileImageView);

            final ImageButton deleteBtn = (ImageButton)view.findViewById(R.id.btnDelete);

            Organization organization = organizations.get(position);

            nameLabel.setText(organization.getOrgName());

            String profileImage = organization.getProfileImage();
            if (profileImage != null) {
                ImageLoader.getInstance().displayImage(profileImage, profileImageView, displayAvatarImageOptions);
            } else {
                ImageLoader.getInstance().displayImage("drawable://2130837629", profileImageView, displayAvatarImageOptions);
            }

            // The row position is stored on the button so the click handler can read which
            // organization to delete from the clicked view.
            deleteBtn.setTag(position);

            deleteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    deleteOrganization((Integer) view.getTag());
                }
            });

            return view;
        }

    }
}
