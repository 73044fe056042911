/*
 * Creates a new group from a name the user types. saveGroup goes on only when no request is in
 * flight and the device is online. It requires a non-empty name, hides the keyboard and posts the
 * title to the group create endpoint. On success it saves both a GroupIn and a GroupLeading record
 * for the logged-in account, filled from the reply and the typed name, then clears the field and
 * opens GroupAddInviteFragment with the new group id. An error reply shows its message in the
 * error label.
 */
package com.bradabex.faithshare;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.bradabex.faithshare.db.Account;
import com.bradabex.faithshare.db.GroupIn;
import com.bradabex.faithshare.db.GroupLeading;
import com.bradabex.faithshare.feeds.GroupCreateFeed;
import com.bradabex.faithshare.util.JSONRequestParams;
import com.bradabex.faithshare.view.FontAwesomeButton;
import com.bradabex.faithshare.view.NexaEditText;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONObject;

public class GroupStartFragment extends BaseFragment {

    protected NexaEditText nameField;
    protected TextView errorLabel;
    /**
     * True from sending the request until its reply or failure; while true, saveGroup does
     * nothing, so repeated taps cannot create duplicate groups.
     */
    protected boolean loading = false;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_groupstart, container, false);

        setHeaderTitle("START A GROUP");
        errorLabel = (TextView)rootView.findViewById(R.id.errorLabel);
        // Hidden at start and shown only for a missing name or a server error message.
        errorLabel.setVisibility(View.GONE);

        nameField = (NexaEditText)rootView.findViewById(R.id.nameField);

        FontAwesomeButton saveBtn = (FontAwesomeButton)rootView.findViewById(R.id.btnSave);

        saveBtn.getButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveGroup();
            }
        });

        return rootView;
    }

    public void saveGroup() {

        if(!loading && isOnline(true)) {

            // A name made only of spaces is not empty and passes this check.
            if(nameField.getText() == null || nameField.getText().isEmpty()) {
                errorLabel.setText("Group name is required");
                errorLabel.setVisibility(View.VISIBLE);
                return;
            }
            // Clears any error shown by an earlier attempt before retrying.
            errorLabel.setVisibility(View.GONE);

            // Set before the network call so a second tap during the request is ignored.
            loading = true;

            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            // Hides the keyboard opened for the name field before the loading indicator appears.
            imm.hideSoftInputFromWindow(nameField.getWindowToken(), 0);

            showLoading();

            String url = Constants.BASE_URL + "group/create";
            final JSONRequestParams params = new JSONRequestParams();
            // The field text is sent exactly as typed, without trimming.
            params.put("title", nameField.getText());

            final AsyncHttpClient client = new AsyncHttpClient();
            client.setTimeout(30000);

            JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {

                    GsonBuilder gsonb = new GsonBuilder();
                    gsonb.setDateFormat(Constants.JSON_DATE_FORMAT);
                    Gson gson = gsonb.create();

                    GroupCreateFeed feed = gson.fromJson(response.toString(), GroupCreateFeed.class);

                    // An error value of 1 shows the server's message; any other value is treated
                    // as success.
                    if(feed.error == 1) {
                        errorLabel.setText(feed.msg);
                        errorLabel.setVisibility(View.VISIBLE);
                    }
                    else {

                        GroupIn groupIn = new GroupIn();
                        GroupLeading groupLeading = new GroupLeading();

                        // Each record first takes its fields from the reply data; the typed title
                        // set next overwrites any title merged from it.
                        groupIn.mergeJson(feed.data);
                        groupLeading.mergeJson(feed.data);

                        groupIn.setTitle(nameField.getText());
                        groupLeading.setTitle(nameField.getText());
                        // The account id is set locally, linking both records to the current user
                        // so other screens can look them up by account and group.
                        groupIn.setAccountId(Account.getLoggedInUser().getAccountId());
                        groupLeading.setAccountId(Account.getLoggedInUser().getAccountId());

                        groupIn.save();
                        groupLeading.save();

                        Bundle args = new Bundle();
                        // The group id comes from the reply data merged above.
                        args.putString("groupId", groupIn.getGroupId());

                        // Clearing the field means a return to this screen starts with an empty
                        // name.
                        nameField.getEditText().setText("");

                        // Go to the group add invites page to finalise this
                        getMainActivity().loadFragment(GroupAddInviteFragment.class, args);

                    }

                    // Reset on both branches so the user can submit again after a server error.
                    loading = false;
                    hideLoading();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // A failed request also re-enables saving, though no message is shown.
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

    }

}
