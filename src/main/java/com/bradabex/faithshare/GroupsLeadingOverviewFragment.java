/*
 * Shows a group the user leads: a heading passed in the arguments, the total of completed action
 * points, and one row per member, all loaded from group/details each time the fragment resumes.
 * The Edit toggle puts the list into editing mode, where a "done" row is inserted at position 0
 * and a member row is deleted by tapping it once to select it and again to confirm. Removing a
 * member posts group/remove_member and then reloads through updateStats; deleting the whole group
 * posts group/delete, removes the local GroupIn and GroupLeading records and leaves the screen.
 * The adapter reads editing and selectedRow directly, so every change to them is followed by
 * notifyDataSetChanged.
 */
package com.bradabex.faithshare;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bradabex.faithshare.db.Account;
import com.bradabex.faithshare.db.GroupIn;
import com.bradabex.faithshare.db.GroupLeading;
import com.bradabex.faithshare.feeds.BaseFeed;
import com.bradabex.faithshare.feeds.GroupFeed;
import com.bradabex.faithshare.feeds.models.GroupMemberJson;
import com.bradabex.faithshare.util.JSONRequestParams;
import com.bradabex.faithshare.view.FaithshareAlertDialog;
import com.bradabex.faithshare.view.FontAwesomeButton;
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

public class GroupsLeadingOverviewFragment extends BaseFragment {

    protected boolean loading;

    protected TextView headingLabel;
    protected TextView subheadingLabel;

    protected ListView listView;

    protected TextView btnEdit;

    protected Account loggedInUser;

    /**
     * The same list instance backs the adapter, so updateStats clears and refills it in place
     * rather than replacing it.
     */
    protected List<GroupMemberJson> groupMembers;

    protected String groupId;

    /**
     * Sum of every member's completed count from the last successful details response; shown in
     * the subheading.
     */
    protected int completedActionPoints = 0;

    /**
     * While true the adapter reports one extra row at position 0, shifting every member down by
     * one position.
     */
    protected boolean editing = false;

    /**
     * A list position, not a member index: in editing mode member index 2 sits at position 3. -1
     * means no row is armed for deletion.
     */
    protected int selectedRow = -1;

    /**
     * Holds the last details response, stored even when it reports an error; null until the first
     * response arrives.
     */
    protected GroupFeed groupData;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_groupsleaderoverview, container, false);

        setHeaderTitle("GROUP OVERVIEW");

        loggedInUser = Account.getLoggedInUser();

        headingLabel = (TextView) rootView.findViewById(R.id.headingLabel);
        subheadingLabel = (TextView) rootView.findViewById(R.id.subheadingLabel);

        if (getArguments() != null && getArguments().containsKey("groupId")) {
            this.groupId = getArguments().getString("groupId");
        }
        if (getArguments() != null && getArguments().containsKey("title")) {
            headingLabel.setText(getArguments().getString("title"));
        }

        listView = (ListView) rootView.findViewById(R.id.listView);
        btnEdit = (TextView) rootView.findViewById(R.id.btnEdit);

        groupMembers = new ArrayList<>();

        listView.setAdapter(new GroupMembersAdapter());
        // Clicks do nothing outside editing. In editing mode, tapping position 0 leaves editing;
        // tapping member row 3 the first time sets selectedRow to 3 so it redraws with the delete
        // layout; tapping row 3 again asks to remove member index 2.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                if (editing && position == 0) {
                    editing = false;
                    btnEdit.setTextColor(getResources().getColor(R.color.text_color));
                    ((GroupMembersAdapter) listView.getAdapter()).notifyDataSetChanged();
                    selectedRow = -1;
                } else if (editing && position != selectedRow) {
                    selectedRow = position;
                    ((GroupMembersAdapter) listView.getAdapter()).notifyDataSetChanged();
                } else if (editing && position == selectedRow) {
                    // Subtracts one because the done row occupies position 0 while editing.
                    GroupMemberJson member = groupMembers.get(position - 1);

                    // the logged-in user cannot remove themselves
                    if (!member.id.equals(loggedInUser.getAccountId())) {
                        deleteMember(member);
                    }
                }
            }
        });

        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles editing and recolors the Edit label; the extra done row appears or
                // disappears with the notify call below.
                editing = !editing;

                if (editing) {
                    btnEdit.setTextColor(getResources().getColor(R.color.red));
                } else {
                    // Leaving editing clears the selection so re-entering never starts with a row
                    // already armed.
                    selectedRow = -1;
                    btnEdit.setTextColor(getResources().getColor(R.color.text_color));
                }

                ((GroupMembersAdapter) listView.getAdapter()).notifyDataSetChanged();
            }
        });

        FontAwesomeButton btnManage = (FontAwesomeButton) rootView.findViewById(R.id.manageBtn);
        btnManage.getButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putString("groupId", groupId);
                // groupData is whatever the last details response held, and is null if that
                // response has not arrived yet.
                bundle.putSerializable("groupData", groupData);
                getMainActivity().loadFragment(GroupsManageInvitesFragment.class, bundle);
            }
        });

        FontAwesomeButton btnDelete = (FontAwesomeButton) rootView.findViewById(R.id.deleteBtn);
        btnDelete.getButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // YES starts deleteGroup; NO closes the dialog with no other effect.
                FaithshareAlertDialog.createAndShow(getActivity(),
                        "DELETE GROUP",
                        "Do you want to delete this group?",
                        "YES",
                        new FaithshareAlertDialog.Callback() {
                            @Override
                            public void doCallback() {
                                deleteGroup();
                            }
                        },
                        "NO",
                        new FaithshareAlertDialog.Callback() {
                            @Override
                            public void doCallback() {

                            }
                        });
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume refreshes members and totals after returning from the manage
        // invites screen.
        updateStats();
    }

    /**
     * Posts group/details for groupId and rebuilds the member list and action point total from the
     * response; called on resume and after a member is removed.
     */
    public void updateStats() {
        showLoading();

        String url = Constants.BASE_URL + "group/details";

        JSONRequestParams params = new JSONRequestParams();

        params.put("group_id", groupId);

        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(30000);
        JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                GsonBuilder gsonBuilder = new GsonBuilder();
                gsonBuilder.setDateFormat(Constants.JSON_DATE_FORMAT);

                Gson gson = gsonBuilder.create();

                GroupFeed feed = gson.fromJson(response.toString(), GroupFeed.class);
                // Stored before the error check, so the manage screen can receive a response that
                // reported an error.
                groupData = feed;

                // On error == 1 the previous members and subheading stay as they were, but the
                // selection is still cleared below.
                if (feed.error == 1) {
                } else {
                    // Recomputed from zero on each response: members with completed 3, null and 5
                    // give 8, shown as "8 Action Points Completed"; a null count adds nothing.
                    completedActionPoints = 0;
                    groupMembers.clear();
                    if (feed.data.members != null) {
                        groupMembers.addAll(feed.data.members);

                        for (GroupMemberJson member : feed.data.members) {
                            if (member.completed != null) {
                                completedActionPoints += member.completed;
                            }
                        }
                    }
                    subheadingLabel.setText(completedActionPoints + " Action Points Completed");
                }

                // A reload can reorder or drop members, so any armed row is cleared rather than
                // left pointing at a different member.
                selectedRow = -1;
                ((GroupMembersAdapter) listView.getAdapter()).notifyDataSetChanged();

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
                onFailure(statusCode, headers, (String) null, throwable);
            }
        };

        DataManager.setAuthorizationHeaders(client);
        client.post(getActivity(), url, params.getStringEntity(), "application/json", responseHandler);
    }


    /**
     * Asks for confirmation before removing the member from the group on the server; NO only
     * disarms the selected row.
     */
    public void deleteMember(final GroupMemberJson member) {
        FaithshareAlertDialog.createAndShow(getActivity(),
                "REMOVE MEMBER",
                "Do you want to remove this member from the group?",
                "YES",
                new FaithshareAlertDialog.Callback() {
                    @Override
                    public void doCallback() {
                        showLoading();

                        String url = Constants.BASE_URL + "group/remove_member";

                        JSONRequestParams params = new JSONRequestParams();

                        params.put("group_id", groupId);
                        params.put("account_id", member.id);

                        AsyncHttpClient client = new AsyncHttpClient();
                        client.setTimeout(30000);
                        JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                GsonBuilder gsonBuilder = new GsonBuilder();
                                gsonBuilder.setDateFormat(Constants.JSON_DATE_FORMAT);

                                Gson gson = gsonBuilder.create();

                                BaseFeed feed = gson.fromJson(response.toString(), BaseFeed.class);

                                if (feed.error == 1) {

                                }

                                // Reloads whatever the response reported, so the list always
                                // reflects the server; updateStats shows its own loading indicator
                                // and its callbacks hide it.
                                updateStats();
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                // On network failure the list is not reloaded, so the member row
                                // stays armed for another try.
                                loading = false;
                                hideLoading();
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                onFailure(statusCode, headers, (String) null, throwable);
                            }
                        };

                        DataManager.setAuthorizationHeaders(client);
                        client.post(getActivity(), url, params.getStringEntity(), "application/json", responseHandler);
                    }
                },
                "NO",
                new FaithshareAlertDialog.Callback() {
                    @Override
                    public void doCallback() {
                        selectedRow = -1;
                        ((GroupMembersAdapter) listView.getAdapter()).notifyDataSetChanged();
                    }
                });
    }

    /**
     * Posts group/delete for groupId; called only from the confirmation dialog's YES.
     */
    public void deleteGroup() {
        showLoading();

        String url = Constants.BASE_URL + "group/delete";

        JSONRequestParams params = new JSONRequestParams();

        params.put("group_id", groupId);

        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(30000);
        JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                GsonBuilder gsonBuilder = new GsonBuilder();
                gsonBuilder.setDateFormat(Constants.JSON_DATE_FORMAT);

                Gson gson = gsonBuilder.create();

                BaseFeed feed = gson.fromJson(response.toString(), BaseFeed.class);

                // The dialog's other buttons are null, giving a single OK button.
                if (feed.error == 1) {
                    // The group still exists, so the screen stays and shows the server's message.
                    FaithshareAlertDialog.createAndShow(getActivity(), "ERROR", feed.msg, "OK", null, null, null);
                } else {
                    // Removes this account's local membership and leadership records for the
                    // group, so other screens built from them no longer list it.
                    Account account = Account.getLoggedInUser();
                    GroupIn groupIn = GroupIn.getByAccountAndGroup(account.getAccountId(), groupId);
                    GroupLeading groupLeading = GroupLeading.getByAccountAndGroup(account.getAccountId(), groupId);
                    groupIn.delete();
                    groupLeading.delete();
                    // Leaves the screen once the group is deleted.
                    getFragmentManager().popBackStack();
                }

                // Runs on both branches, after the pop on success.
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
                onFailure(statusCode, headers, (String) null, throwable);
            }
        };

        DataManager.setAuthorizationHeaders(client);
        client.post(getActivity(), url, params.getStringEntity(), "application/json", responseHandler);
    }

    /**
     * Maps list positions to members: when editing, position 0 is the done row and position p
     * shows member p - 1; otherwise positions and member indices match.
     */
    public class GroupMembersAdapter extends ArrayAdapter<GroupMemberJson> {

        /**
         * contact_rounded is shown while loading, for an empty URI and on failure; a corner radius
         * of 1000 is large enough to draw avatars as circles, and RGB_565 halves memory per pixel
         * compared with ARGB_8888.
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
            // Passing groupMembers makes getItem read the fragment's list directly.
            super(getActivity(), R.layout.list_group_member, groupMembers);
        }

        @Override
        public int getCount() {
            if (editing) {
                // The extra count is the done row at position 0.
                return groupMembers.size() + 1;
            } else {
                return groupMembers.size();
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View rowView;

            if (editing && position == 0) {
                rowView = inflater.inflate(R.layout.list_group_done, parent, false);
            } else {
                // Converts the list position to a member index by undoing the done-row shift.
                int actualPosition = position;
                if (editing) {
                    actualPosition--;
                }

                GroupMemberJson member = getItem(actualPosition);

                int layoutId = R.layout.list_group_member;

                // The logged-in user's own row always uses the plain layout, even in editing mode,
                // matching the click handler that never removes them; other rows show the delete
                // layout when their position equals selectedRow and the select layout otherwise.
                if (editing && !member.id.equals(loggedInUser.getAccountId())) {
                    if (position == selectedRow) {
                        layoutId = R.layout.list_group_member_delete;
                    } else {
                        layoutId = R.layout.list_group_member_select;
                    }
                }

                rowView = inflater.inflate(layoutId, parent, false);

                TextView label = (TextView) rowView.findViewById(R.id.label);
                TextView subLabel = (TextView) rowView.findViewById(R.id.subLabel);
                ImageView imageView = (ImageView) rowView.findViewById(R.id.imageView);

                label.setText(member.name);
                // A null completed count is shown as "0 Action Points Completed".
                String num = "0";
                if (member.completed != null) {
                    num = "" + member.completed;
                }

                subLabel.setText(num + " Action Points Completed");
                ImageLoader.getInstance().displayImage(member.profile_image, imageView, displayImageOptions);
            }

            return rowView;
        }
    }
}
