/*
 * Shows a group's name with buttons to view its members and to leave it. The group id and name
 * come from the fragment arguments. The leave button is hidden when the local GroupLeading store
 * links the logged-in account to this group. Members opens GroupMembersFragment and passes the
 * group name as its title. Leaving asks for confirmation, then posts to the group leave endpoint;
 * when the reply reports no error, it deletes the local GroupIn record and returns to the root
 * fragment.
 */
package com.bradabex.faithshare;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bradabex.faithshare.db.Account;
import com.bradabex.faithshare.db.GroupIn;
import com.bradabex.faithshare.db.GroupLeading;
import com.bradabex.faithshare.feeds.BaseFeed;
import com.bradabex.faithshare.util.JSONRequestParams;
import com.bradabex.faithshare.view.FaithshareAlertDialog;
import com.bradabex.faithshare.view.FontAwesomeButton;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONObject;

public class GroupOverviewFragment extends BaseFragment {

    /**
     * Stays null when the "groupId" argument is missing.
     */
    protected String groupId;
    protected String groupName;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_groupoverview, container, false);

        setHeaderTitle("GROUP OVERVIEW");
        if(getArguments() != null && getArguments().containsKey("groupId")) {
            this.groupId = getArguments().getString("groupId");
        }
        if(getArguments() != null && getArguments().containsKey("groupName")) {
            this.groupName = getArguments().getString("groupName");
        }

        TextView headingLabel = (TextView)rootView.findViewById(R.id.headingLabel);
        // groupName is null when the "groupName" argument was absent.
        headingLabel.setText(groupName);

        FontAwesomeButton btnMembers = (FontAwesomeButton)rootView.findViewById(R.id.btnMembers);
        FontAwesomeButton btnLeave = (FontAwesomeButton)rootView.findViewById(R.id.btnLeave);

        // Here we find out if the logged in user is the leader of this group, if so, hide the leave button
        Account account = Account.getLoggedInUser();
        // The logged-in account is dereferenced directly, so a user must be logged in when this
        // screen opens.
        GroupLeading groupLeading = GroupLeading.getByAccountAndGroup(account.getAccountId(), this.groupId);
        // A leader record exists only for the group's creator or leader; the button is hidden,
        // never re-shown, and the view is rebuilt on each onCreateView.
        if(groupLeading != null) {
            // Leaving this group is not possible as user is the leader
            btnLeave.setVisibility(View.GONE);
        }

        btnMembers.getButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Bundle args = new Bundle();
                // These keys match the ones GroupMembersFragment reads; the group name becomes its
                // heading title.
                args.putString("groupId", groupId);
                args.putString("title", groupName);
                getMainActivity().loadFragment(GroupMembersFragment.class, args);

            }
        });

        btnLeave.getButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                leaveGroup();

            }
        });

        return rootView;
    }

    public void leaveGroup() {

        // When isOnline reports no connection, no dialog appears and no request is made.
        if(isOnline(true)) {

            // Yeah, we have a connection - lets see if the user really wants to do this..

            FaithshareAlertDialog.createAndShow(getActivity(),
                    "LEAVE GROUP",
                    "Do you want to leave this group?",
                    "YES",
                    new FaithshareAlertDialog.Callback() {
                        @Override
                        public void doCallback() {
                            // The loading indicator is hidden again on success, error reply and
                            // failure alike.
                            showLoading();

                            String url = Constants.BASE_URL + "group/leave";
                            final JSONRequestParams params = new JSONRequestParams();
                            params.put("group_id", groupId);

                            final AsyncHttpClient client = new AsyncHttpClient();
                            client.setTimeout(30000);

                            JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {

                                    GsonBuilder gsonb = new GsonBuilder();
                                    gsonb.setDateFormat(Constants.JSON_DATE_FORMAT);
                                    Gson gson = gsonb.create();

                                    BaseFeed feed = gson.fromJson(response.toString(), BaseFeed.class);

                                    // An error value of 1 leaves the local record and the screen
                                    // as they are; only the loading indicator is hidden.
                                    if(feed.error != 1) {
                                        // Success! Let's remove the group from local storage and return to home
                                        GroupIn groupIn = GroupIn.getByAccountAndGroup(Account.getLoggedInUser().getAccountId(), groupId);
                                        groupIn.delete();

                                        // Returns to the root fragment after the local record is
                                        // removed.
                                        getMainActivity().popToRoot();
                                    }
                                    hideLoading();

                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                    hideLoading();
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                    // A failure that carries a JSON body is forwarded to the
                                    // string overload so both paths hide the loader.
                                    onFailure(statusCode, headers, (String) null, throwable);
                                }
                            };

                            DataManager.setAuthorizationHeaders(client);
                            client.post(getActivity(), url, params.getStringEntity(), "application/json", responseHandler);

                        }
                    },
                    "NO",
                    new FaithshareAlertDialog.Callback() {
                        // Choosing NO sends no request.
                        @Override
                        public void doCallback() {
                        }
                    });

        }

    }

}
