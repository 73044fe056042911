/*
 * Lists the pending invitations of one group and lets the user delete them or go on to add one.
 * The invitations come from the "groupData" argument, and the adapter wraps that same invites
 * list, so removing an invite from it and notifying the adapter updates the screen. The
 * `selectedRow` field links the tap handler to the adapter: a first tap redraws the row with the
 * delete layout, and a second tap on that row opens a confirmation. YES posts the group id and
 * invite code, and a reply without the error flag removes the invite. The `loading` field keeps a
 * second delete from starting while one is still running.
 */
package com.bradabex.faithshare;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bradabex.faithshare.feeds.BaseFeed;
import com.bradabex.faithshare.feeds.GroupFeed;
import com.bradabex.faithshare.feeds.models.GroupInvitationJson;
import com.bradabex.faithshare.util.JSONRequestParams;
import com.bradabex.faithshare.view.FaithshareAlertDialog;
import com.bradabex.faithshare.view.FontAwesomeButton;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONObject;

public class GroupsManageInvitesFragment extends BaseFragment {

    protected String groupId;
    protected GroupFeed groupData;
    protected ListView listView;
    /**
     * Position of the row drawn with the delete layout; -1 means no row, since list positions
     * start at 0.
     */
    protected int selectedRow = -1;
    /**
     * True from the moment a delete request is posted until its success or failure handler runs;
     * the YES callback does nothing while it is set.
     */
    protected boolean loading = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_groupsmanageinvites,
                container, false);
        setHeaderTitle("MANAGE INVITES");

        // The group id is read separately from groupData; both the delete request and the
        // add-invite screen send this value.
        if(getArguments() != null && getArguments().containsKey("groupId")) {
            groupId = getArguments().getString("groupId");
        }

        // The adapter built below reads groupData.data.invites, so this argument has to be
        // supplied for the list to be built.
        if(getArguments() != null && getArguments().containsKey("groupData")) {
            groupData = (GroupFeed)getArguments().get("groupData");

            TextView headLabel = (TextView) rootView.findViewById(R.id.headingLabel);
            headLabel.setText("Pending Invitations");

            TextView subLabel = (TextView) rootView.findViewById(R.id.subheadingLabel);
            subLabel.setText(groupData.data.title);
        }

        listView = (ListView) rootView.findViewById(R.id.listView);
        // ArrayAdapter keeps a reference to the list it is given, so this adapter and groupData
        // share one invites list.
        listView.setAdapter(new InvitesAdapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // A second tap on the selected row asks to delete it
                if(position == selectedRow) {
                    // The invite passed here is the tapped row; the request deletes that invite.
                    deleteInvite(groupData.data.invites.get(position));
                } else {
                    // A tap on any other row only moves the selection. For example, with row 2
                    // selected, a tap on row 4 sets selectedRow to 4, and the redraw returns row 2
                    // to the normal layout; a further tap on row 4 calls deleteInvite.
                    selectedRow = position;
                    ((InvitesAdapter)listView.getAdapter()).notifyDataSetChanged();
                }
            }
        });

        FontAwesomeButton btnAdd = (FontAwesomeButton) rootView.findViewById(R.id.btnAdd);
        btnAdd.getButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Bundle bundle = new Bundle();
                bundle.putString("groupId", groupId);
                // loadFragment adds the add-invite screen to the back stack, so Back returns to
                // this list.
                getMainActivity().loadFragment(GroupAddInviteFragment.class, bundle);
            }
        });

        return rootView;
    }

    /**
     * Shows a YES/NO confirmation while online; YES posts the delete for the given invite, and NO
     * clears the selection.
     */
    public void deleteInvite(final GroupInvitationJson invite) {

        // When isOnline(true) is false, no dialog appears and the selection stays as it was.
        if(isOnline(true)) {

            FaithshareAlertDialog.createAndShow(getActivity(), "DELETE INVITE",
                    "Do you want to delete this group invitation?", "YES", new FaithshareAlertDialog.Callback() {
                        @Override
                        public void doCallback() {

                            // If YES is pressed while an earlier delete is still running, the
                            // press does nothing; the row stays selected until that request's
                            // handler clears it.
                            if (!loading) {
                                loading = true;
                                showLoading();

                                String url = Constants.BASE_URL + "group/invite_delete";

                                JSONRequestParams params = new JSONRequestParams();
                                params.put("group_id", groupId);
                                // The code comes from the invite argument, so a selection changed
                                // meanwhile does not change which invite is deleted.
                                params.put("code", invite.code);

                                AsyncHttpClient httpClient = new AsyncHttpClient();
                                // Timeout in milliseconds: 30 * 1000 = 30 seconds.
                                httpClient.setTimeout(30 * 1000);
                                JsonHttpResponseHandler handler = new JsonHttpResponseHandler() {
                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                                        GsonBuilder gsonBuilder = new GsonBuilder();
                                        gsonBuilder.setDateFormat(Constants.JSON_DATE_FORMAT);
                                        Gson gson = gsonBuilder.create();
                                        BaseFeed result = gson.fromJson(response.toString(), BaseFeed.class);

                                        // The invite is removed only when the error flag is not 1;
                                        // when the server reports an error, the invite stays in
                                        // the list.
                                        if (result.error != 1) {
                                            groupData.data.invites.remove(invite);
                                        }

                                        // The selection is cleared after every successful reply,
                                        // including an error reply, so no row keeps the delete
                                        // layout.
                                        selectedRow = -1;
                                        ((InvitesAdapter)listView.getAdapter()).notifyDataSetChanged();
                                        loading = false;
                                        hideLoading();
                                    }

                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, String responseString,
                                                          Throwable throwable) {
                                        loading = false;
                                        hideLoading();
                                    }

                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                        // A JSON failure body is passed on to the string failure
                                        // handler, so both kinds of failure clear `loading` and
                                        // hide the spinner.
                                        onFailure(statusCode, headers, (String) null, throwable);
                                    }
                                };

                                // The authorization headers must be set on the client before the
                                // post is sent.
                                DataManager.setAuthorizationHeaders(httpClient);
                                httpClient.post(getActivity(), url, params.getStringEntity(),
                                        "application/json", handler);
                            }

                        }
                    }, "NO", new FaithshareAlertDialog.Callback() {
                        @Override
                        public void doCallback() {

                            // NO clears the selection, so the row goes back to the normal layout
                            // without a request.
                            selectedRow = -1;
                            ((InvitesAdapter) listView.getAdapter()).notifyDataSetChanged();

                        }
                    });

        }

    }

    /**
     * Draws each invite with one of two layouts. The selected row uses the delete layout, and
     * every other row uses the select layout with a view holder.
     */
    protected class InvitesAdapter extends ArrayAdapter<GroupInvitationJson> {

        public InvitesAdapter() {
            super(getActivity(), R.layout.list_group_invite_select, groupData.data.invites);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View listItem;
            GroupInvitationJson invite = getItem(position);

            // The selected row is always inflated fresh and gets no tag, so it is never reused as
            // a holder view by the branch below.
            if (selectedRow == position) {

                listItem = inflater.inflate(R.layout.list_group_invite_delete, parent, false);

                TextView label = (TextView)listItem.findViewById(R.id.label);
                TextView subLabel = (TextView)listItem.findViewById(R.id.subLabel);

                label.setText(invite.name);
                subLabel.setText(invite.code);

            } else {

                ViewHolderItem viewHolder;
                // A recycled view may be a delete-layout row with no tag; the instanceof check
                // rejects it, so only select-layout views are reused.
                if (convertView == null || !(convertView.getTag() instanceof ViewHolderItem)) {
                    listItem = inflater.inflate(R.layout.list_group_invite_select, parent, false);

                    viewHolder = new ViewHolderItem();
                    viewHolder.label = (TextView) listItem.findViewById(R.id.label);
                    viewHolder.subLabel = (TextView) listItem.findViewById(R.id.subLabel);
                    listItem.setTag(viewHolder);
                } else {
                    listItem = convertView;
                    viewHolder = (ViewHolderItem)listItem.getTag();
                }

                if(invite != null && viewHolder != null) {
                    viewHolder.label.setText(invite.name);
                    viewHolder.subLabel.setText(invite.code);
                }

            }

            return listItem;
        }
    }

    /**
     * Caches the two labels of a select-layout row in its tag, so a reused row skips findViewById.
     */
    protected class ViewHolderItem {
        TextView label;
        TextView subLabel;
    }
}
