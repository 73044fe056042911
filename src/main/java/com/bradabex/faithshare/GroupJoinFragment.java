/*
 * Joins a group by invitation code. joinGroup checks that the code is non-empty, hides the
 * keyboard and posts the code as JSON to the group/join endpoint with the account's authorization
 * headers. On a reply without an error flag it stores a GroupIn record for the logged-in account
 * and opens GroupListFragment with type IN; an error reply shows the server message under the
 * field. The loading flag blocks a second request until the response handler resets it in every
 * success and failure path.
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
import com.bradabex.faithshare.feeds.GroupJoinFeed;
import com.bradabex.faithshare.util.JSONRequestParams;
import com.bradabex.faithshare.view.FontAwesomeButton;
import com.bradabex.faithshare.view.NexaEditText;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONObject;

public class GroupJoinFragment extends BaseFragment {

    /**
     * Label to display error feedback to user.
     */
    protected TextView errorLabel;

    /**
     * Input element for invitation code.
     */
    protected NexaEditText codeField;

    /**
     * Loading state.
     */
    protected boolean loading = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        /**
         * Generate the rootView.
         */
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_groupjoin, container, false);

        /**
         * Custom set our title.
         */
        this.setHeaderTitle("JOIN A GROUP");

        this.errorLabel = (TextView)this.rootView.findViewById(R.id.errorLabel);
        this.errorLabel.setVisibility(View.GONE);

        /**
         * Set fields to class variables.
         */
        this.codeField = (NexaEditText)this.rootView.findViewById(R.id.codeField);

        /**
         * Get the button.
         */
        FontAwesomeButton btnStart = (FontAwesomeButton)this.rootView.findViewById(R.id.btnJoin);
        btnStart.getButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                joinGroup();
            }
        });

        return this.rootView;
    }

    /**
     * Perform the join group call.
     */
    public void joinGroup() {
        // Taps while a request is running, or while offline, do nothing.
        if (!this.loading && this.isOnline(true)) {
            // An empty code shows the error without sending a request, and loading stays false so
            // the user can retry.
            if (this.codeField.getText() == null || this.codeField.getText().isEmpty()) {
                this.errorLabel.setText("Invitation code is required");
                this.errorLabel.setVisibility(View.VISIBLE);
                return;
            } else {
                this.errorLabel.setVisibility(View.GONE);
            }

            // Set before the request starts so repeated taps are ignored until a response arrives.
            this.loading = true;
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(this.codeField.getWindowToken(), 0);

            this.showLoading();

            String url = Constants.BASE_URL + "group/join";
            JSONRequestParams jsonParams = new JSONRequestParams();
            jsonParams.put("code", this.codeField.getText());

            AsyncHttpClient client = new AsyncHttpClient();
            // Timeout of 30 seconds, given in milliseconds.
            client.setTimeout(30*1000);

            JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                    GsonBuilder builder = new GsonBuilder();
                    // The nested data object is parsed by its own deserializer.
                    builder.registerTypeAdapter(GroupJoinFeed.Data.class, new GroupJoinFeed.DataDeserializer());
                    builder.setDateFormat(Constants.JSON_DATE_FORMAT);


                    Gson gson = builder.create();
                    GroupJoinFeed feed = gson.fromJson(response.toString(), GroupJoinFeed.class);

                    // Only error == 1 is treated as a failure; any other value is taken as a
                    // successful join and data is read.
                    if (feed.error == 1) {
                        errorLabel.setText(feed.msg);
                        errorLabel.setVisibility(View.VISIBLE);
                    }
                    else {
                        /**
                         * Store the joined group locally.
                         */
                        GroupIn groupIn = new GroupIn();
                        groupIn.setTitle(feed.data.title);
                        groupIn.setGroupId(feed.data.group_id);
                        // Requires a logged-in account; the stored record ties the group to that
                        // account so GroupListFragment shows it.
                        groupIn.setAccountId(Account.getLoggedInUser().getAccountId());
                        groupIn.save();

                        // Clears the code so the field is empty if the user comes back to this
                        // screen.
                        codeField.getEditText().setText("");

                        Bundle bundle = new Bundle();
                        bundle.putString("groupId", groupIn.getGroupId());
                        bundle.putString("type", GroupListFragment.IN);
                        getMainActivity().loadFragment(GroupListFragment.class, bundle);
                    }
                    // Reached after both branches, so loading and the spinner are reset on every
                    // parsed reply.
                    loading = false;
                    hideLoading();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // Network and server failures only reset the loading state; no message is
                    // shown to the user.
                    loading = false;
                    hideLoading();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // The JSON failure variant delegates here so both failure paths share one
                    // cleanup.
                    onFailure(statusCode, headers, (String) null, throwable);
                }
            };

            DataManager.setAuthorizationHeaders(client);

            // The body is the JSON entity built from jsonParams, sent with an application/json
            // content type.
            client.post(this.getActivity(), url, jsonParams.getStringEntity(), "application/json", responseHandler);
        }
    }
}
