/*
 * Shows the members of one group and the total of their completed action points. onCreateView
 * reads the group id and title from the fragment arguments and binds an empty member list to the
 * list view through GroupMembersAdapter. Each onResume calls updateStats, which posts the group id
 * to the group details endpoint; when the reply does not report an error, it refills the list and
 * recomputes the total. The adapter holds the same list instance, so clearing and refilling it and
 * then calling notifyDataSetChanged is how new data reaches the rows. A failed request only hides
 * the loading indicator, and the previous rows stay.
 */
package com.bradabex.faithshare;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bradabex.faithshare.feeds.GroupFeed;
import com.bradabex.faithshare.feeds.models.GroupMemberJson;
import com.bradabex.faithshare.util.JSONRequestParams;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class GroupMembersFragment extends BaseFragment {

    /**
     * Taken from the "groupId" argument; if that argument is missing it stays null and is sent as
     * null in the request.
     */
    protected String groupId;
    protected TextView headingLabel, subheadingLabel;
    protected ListView listView;
    /**
     * The one list instance handed to the adapter's constructor; it must be changed in place, not
     * reassigned, or the adapter keeps showing the old list.
     */
    protected List<GroupMemberJson> groupMembers;
    /**
     * Holds the last parsed reply, stored even when that reply reports an error.
     */
    protected GroupFeed groupData;
    /**
     * Sum of the members' completed counts; reset to 0 before each successful reload so repeated
     * resumes do not keep adding to it.
     */
    protected int completedActionPoints = 0;
    protected boolean loading;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_groupmembers, container, false);

        setHeaderTitle("GROUP MEMBERS");
        headingLabel = (TextView)rootView.findViewById(R.id.headingLabel);
        subheadingLabel = (TextView)rootView.findViewById(R.id.subheadingLabel);

        // Each argument is checked separately, so a missing title leaves the layout's own heading
        // text in place.
        if(getArguments() != null && getArguments().containsKey("groupId")) {
            this.groupId = getArguments().getString("groupId");
        }
        if(getArguments() != null && getArguments().containsKey("title")) {
            this.headingLabel.setText(getArguments().getString("title"));
        }

        listView = (ListView)rootView.findViewById(R.id.listView);

        // Must exist before the adapter is built on the next lines, because the adapter's
        // constructor passes this list to ArrayAdapter.
        groupMembers = new ArrayList<GroupMemberJson>();

        listView.setAdapter(new GroupMembersAdapter());

        return rootView;

    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloading on every resume means returning to this screen refreshes both the rows and the
        // total.
        updateStats();

    }

    public void updateStats() {
        showLoading();

        String url = Constants.BASE_URL + "group/details";
        final JSONRequestParams params = new JSONRequestParams();
        params.put("group_id", groupId);

        final AsyncHttpClient client = new AsyncHttpClient();
        // Timeout in milliseconds, here 30 seconds.
        client.setTimeout(30000);

        JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {

                GsonBuilder gsonb = new GsonBuilder();
                gsonb.setDateFormat(Constants.JSON_DATE_FORMAT);
                Gson gson = gsonb.create();
                // Gson uses the app's date format, so any date fields in the reply must match
                // Constants.JSON_DATE_FORMAT or parsing fails.
                GroupFeed feed = gson.fromJson(response.toString(), GroupFeed.class);

                groupData = feed;

                // An error value of 1 means failure and leaves the old rows and subheading
                // untouched; any other value is treated as success.
                if(feed.error != 1) {

                    completedActionPoints = 0;
                    groupMembers.clear();
                    // A null member list leaves the list empty and the total at 0. Members with a
                    // null count add nothing: counts 3, null and 5 give "8 Action Points
                    // Completed".
                    if(feed.data.members != null) {
                        groupMembers.addAll(feed.data.members);
                        for(GroupMemberJson m : feed.data.members) {
                            if(m.completed != null)
                                completedActionPoints += m.completed;
                        }
                    }
                    subheadingLabel.setText(completedActionPoints + " Action Points Completed");
                }

                ((GroupMembersAdapter)listView.getAdapter()).notifyDataSetChanged();

                loading = false;
                hideLoading();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

                loading = false;
                hideLoading();

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // A failure that carries a JSON body is forwarded to the string overload, so both
                // failure paths share the same cleanup.
                onFailure(statusCode, headers, (String) null, throwable);
            }

        };

        // Headers must be set on the client before the post below, because the request is sent at
        // that call.
        DataManager.setAuthorizationHeaders(client);
        client.post(getActivity(), url, params.getStringEntity(), "application/json", responseHandler);

    }

    public class GroupMembersAdapter extends ArrayAdapter<GroupMemberJson> {

        /**
         * Every row shows the same placeholder while loading, for an empty URL and on failure. The
         * large corner radius rounds the avatar, and RGB_565 stores 2 bytes per pixel with no
         * alpha.
         */
        private DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.contact_rounded)
                .showImageForEmptyUri(R.drawable.contact_rounded)
                .showImageOnFail(R.drawable.contact_rounded)
                .cacheInMemory(true)
                .displayer(new RoundedBitmapDisplayer(1000))
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        public GroupMembersAdapter() {
            // The adapter is backed directly by groupMembers, so it sees every change made in
            // updateStats.
            super(getActivity(), R.layout.list_group_member, groupMembers);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A new row view is inflated for every position
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Reads from the shared groupMembers list.
            GroupMemberJson member = getItem(position);

            ViewGroup rowView = (ViewGroup) inflater.inflate(R.layout.list_group_member, parent, false);
            TextView label = (TextView)rowView.findViewById(R.id.label);
            TextView subLabel = (TextView)rowView.findViewById(R.id.subLabel);
            ImageView imageView = (ImageView)rowView.findViewById(R.id.imageView);

            label.setText(member.name);
            // A null completed count is shown as 0, which matches the total skipping it.
            String num = "0";
            if(member.completed != null)
                num = "" + member.completed;

            subLabel.setText(num + " Action Points Completed");

            // The image loads asynchronously into this freshly inflated row's view.
            ImageLoader.getInstance().displayImage(member.profile_image, imageView, displayImageOptions);

            return rowView;

        }

    }

}
