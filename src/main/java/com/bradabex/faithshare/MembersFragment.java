/*
 * Shows the logged-in account's code and a list of members read from the local database, each row
 * with a name, a rounded avatar and a delete button. Pressing delete posts the member's id to the
 * server's member delete endpoint. Only when the reply's error flag is not 1 is the member removed
 * from the local store and from the in-memory list the adapter reads, after which the list
 * redraws. The loading flag is set before the request and cleared in each response callback, so a
 * second delete cannot start while one is running.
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
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bradabex.faithshare.db.Account;
import com.bradabex.faithshare.db.Member;
import com.bradabex.faithshare.feeds.EditActionPointInstanceFeed;
import com.bradabex.faithshare.feeds.models.AccountJson;
import com.bradabex.faithshare.util.JSONRequestParams;
import com.bradabex.faithshare.view.FaithshareAlertDialog;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class MembersFragment extends BaseFragment {
    protected ListView listview;
    /**
     * Shared by every row, so avatars are drawn rounded, with the contact placeholder shown while
     * loading, for an empty URL or on failure.
     */
    protected DisplayImageOptions displayAvatarImageOptions;

    /**
     * This same list object backs the adapter, so removing an entry and calling
     * notifyDataSetChanged is enough to update the screen.
     */
    protected List<Member> members;

    /**
     * True while a delete request is running; deleteMember ignores taps until one of the response
     * callbacks resets it.
     */
    protected boolean loading;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_members, container, false);

        setHeaderTitle("MEMBERS");

        Account account = Account.getLoggedInUser();
        // Read once each time the view is created; the adapter below wraps this list itself, not a
        // copy.
        members = Member.getMembers();

        TextView codeLabel = (TextView)rootView.findViewById(R.id.codeLabel);
        codeLabel.setText(account.getCode());

        listview = (ListView)rootView.findViewById(R.id.membersListView);

        listview.setAdapter(new MemberAdapter());

        // RGB_565 stores two bytes per pixel instead of four for ARGB_8888, and cacheInMemory lets
        // rebuilt rows reuse already decoded avatars.
        displayAvatarImageOptions = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(1000))
                .showImageOnLoading(R.drawable.contact_rounded)
                .showImageForEmptyUri(R.drawable.contact_rounded)
                .showImageOnFail(R.drawable.contact_rounded)
                .cacheInMemory(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        // Needed for the two menu callbacks below to be called, though both only defer to the base
        // class.
        setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Do not add any actions for this screen
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * index is the row position stored on the delete button. It is read from members when the
     * request starts, and the same index is removed on success. For example, deleting row 2 of 5
     * removes members.get(2) from the database and from the list, leaving 4 rows.
     */
    public void deleteMember(final int index) {
        // Both the loading flag and the online check must pass, otherwise the tap does nothing.
        if(!loading && isOnline(true)) {
            loading = true;

            AsyncHttpClient client = new AsyncHttpClient();
            client.setTimeout(30000); // Set timeout to 30 seconds

            // Build the params and convert to json
            JSONRequestParams params = new JSONRequestParams();

            // Declared final so the response handler can still reach it after this method has
            // returned.
            final Member member = members.get(index);

            params.put("member_id", member.getMemId());

            String url = Constants.BASE_URL + "organization/member/delete";

            showLoading();

            // Execute the request
            JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    GsonBuilder gsonBuilder = new GsonBuilder();
                    // The reply is parsed as an EditActionPointInstanceFeed, and only its error
                    // and msg fields are read below.
                    gsonBuilder.registerTypeAdapter(AccountJson.class, new EditActionPointInstanceFeed.DataDeserializer());
                    gsonBuilder.setDateFormat(Constants.JSON_DATE_FORMAT);
                    Gson gson = gsonBuilder.create();

                    EditActionPointInstanceFeed feed = gson.fromJson(response.toString(), EditActionPointInstanceFeed.class);

                    // An error value of 1 shows the server's message in a dialog and leaves the
                    // member in place; any other value goes on to delete it.
                    if(feed.error.intValue() == 1) {
                        FaithshareAlertDialog.createAndShow(getActivity(), "ERROR", feed.msg, "OK", null, null, null);
                    } else {
                        // The database row is deleted first, then the list entry at the same
                        // index, and then the adapter is told to redraw.
                        member.delete();
                        // Reload the data with new member removed
                        members.remove(index);
                        ((MemberAdapter) listview.getAdapter()).notifyDataSetChanged();
                    }

                    // Reset after either branch so that another delete can be started.
                    loading = false;
                    hideLoading();
                }

                // Transport failures and non-JSON replies only clear the loading state; the member
                // stays and no message is shown.
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    loading = false;
                    hideLoading();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // Routes the JSON-body failure to the string overload above, so both failure
                    // kinds share one cleanup path.
                    onFailure(statusCode, headers, (String) null, throwable);
                }
            };

            // The auth headers must be on the client before the post. The body is the JSON entity
            // built from params and is sent as application/json.
            DataManager.setAuthorizationHeaders(client);
            client.post(getActivity(), url, null, params.getStringEntity(), "application/json", responseHandler);
        }
    }

    /**
     * Takes its context from getActivity(), which is why it is created inside onCreateView while
     * the fragment is attached.
     */
    protected class MemberAdapter extends ArrayAdapter<Member> {
        public MemberAdapter() {
            super(getActivity(), R.layout.list_member_item, members);
        }

        @Override
        public int getCount() {
            // Reports zero rows when members is null.
            return members != null ? members.size() : 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call instead of reusing convertView.
            View rowView = inflater.inflate(R.layout.list_member_item, parent, false);

            TextView nameLabel = (TextView)rowView.findViewById(R.id.nameLabel);
            ImageView profileImageView = (ImageView)rowView.findViewById(R.id.profileImageView);
            ImageButton deleteBtn = (ImageButton)rowView.findViewById(R.id.btnDelete);

            Member member = members.get(position);

            nameLabel.setText(member.getFirstName() + " " + member.getLastName());

            // Load profile image
            String profileImage = member.getProfileImage();

            if(profileImage != null)
                ImageLoader.getInstance().displayImage(profileImage, profileImageView, displayAvatarImageOptions);
            else
                ImageLoader.getInstance().displayImage("drawable://" + R.drawable.contact_rounded, profileImageView, displayAvatarImageOptions);

            // The button stores the position it was bound with, so the click deletes the row as it
            // stood when it was drawn.
            deleteBtn.setTag(position);
            deleteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    deleteMember((int) view.getTag());
                }
            });

            return rowView;
        }
    }
}
