/*
 * Shows a form for inviting someone to a group by first name, last name and email, and posts it to
 * the server's group/invite endpoint. onCreateView binds the three fields and the error label,
 * reads the group id and an optional contact map from the fragment arguments to prefill the form,
 * and wires the save button to saveInvite. saveInvite checks the fields, hides the keyboard, sends
 * the JSON request with authorization headers, and then either shows the server's error under the
 * form or asks whether to send more invites. The loading flag is shared by saveInvite and the
 * response callbacks so a second tap cannot start a parallel request.
 */
package com.bradabex.faithshare;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.bradabex.faithshare.feeds.BaseFeed;
import com.bradabex.faithshare.util.JSONRequestParams;
import com.bradabex.faithshare.view.FaithshareAlertDialog;
import com.bradabex.faithshare.view.FontAwesomeButton;
import com.bradabex.faithshare.view.NexaBoldTextView;
import com.bradabex.faithshare.view.NexaEditText;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

public class GroupsInviteFragment extends BaseFragment {
    /**
     * Set to true only after validation passes, and cleared by every response path, so saveInvite
     * ignores taps while a request is in flight.
     */
    protected boolean loading = false;
    protected NexaEditText firstNameField;
    protected NexaEditText lastNameField;
    protected NexaEditText emailField;
    protected NexaBoldTextView errorLabel;

    /**
     * Sent as group_id; if the arguments carry no "groupId" it stays null and null is what gets
     * put into the request.
     */
    protected String groupId;

    /**
     * Used only to prefill the form; keys other than firstName, lastName and email are ignored.
     */
    protected Map<String, String> contactData;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_groupinvite, container, false);


        firstNameField = (NexaEditText) rootView
                .findViewById(R.id.firstNameField);
        lastNameField = (NexaEditText) rootView
                .findViewById(R.id.lastNameField);
        emailField = (NexaEditText) rootView
                .findViewById(R.id.emailField);
        errorLabel = (NexaBoldTextView) rootView
                .findViewById(R.id.errorLabel);


        if (getArguments() != null && getArguments().containsKey("groupId")) {
            this.groupId = getArguments().getString("groupId");
        }
        if (getArguments() != null && getArguments().containsKey("contactData")) {
            // Only the keys present in the map are copied, so a map with just "email" leaves both
            // name fields empty for the user to fill in.
            contactData = (Map<String, String>) getArguments().get("contactData");

            if (contactData.containsKey("firstName")) {
                firstNameField.getEditText().setText(contactData.get("firstName"));
            }
            if (contactData.containsKey("lastName")) {
                lastNameField.getEditText().setText(contactData.get("lastName"));
            }
            if (contactData.containsKey("email")) {
                emailField.getEditText().setText(contactData.get("email"));
            }
        }

        // Hidden until a validation failure or a server error gives it a message.
        errorLabel.setVisibility(View.GONE);

        FontAwesomeButton saveBtn = (FontAwesomeButton) rootView.findViewById(R.id.saveBtn);
        saveBtn.getButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveInvite();
            }
        });

        return rootView;
    }

    public void saveInvite() {
        // isOnline(true) is checked before any field, so an offline tap changes nothing on the
        // form.
        if (!loading && isOnline(true)) {
            // Fields are checked in order first name, last name, email and the first failure
            // returns, so with an empty first name and an empty email only "First name is
            // required" is shown. Only null or empty text fails; a value of spaces passes.
            if (firstNameField.getText() == null || firstNameField.getText().isEmpty()) {
                errorLabel.setText("First name is required");
                errorLabel.setVisibility(View.VISIBLE);
                return;
            }
            if (lastNameField.getText() == null || lastNameField.getText().isEmpty()) {
                errorLabel.setText("Last name is required");
                errorLabel.setVisibility(View.VISIBLE);
                return;
            }
            if (emailField.getText() == null || emailField.getText().isEmpty()) {
                errorLabel.setText("Email is required");
                errorLabel.setVisibility(View.VISIBLE);
                return;
            }

            // Setting loading after the checks means a failed check never locks the form.
            loading = true;
            errorLabel.setVisibility(View.GONE);
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Any view in the window gives a usable token; the first name field is simply one that
            // always exists.
            imm.hideSoftInputFromWindow( firstNameField.getWindowToken() , 0);

            showLoading();

            String url = Constants.BASE_URL + "group/invite";

            JSONRequestParams params = new JSONRequestParams();

            // Server field names use snake_case, while the form and contact map use camelCase.
            params.put("group_id", groupId);
            params.put("email", emailField.getText());
            params.put("first_name", firstNameField.getText());
            params.put("last_name", lastNameField.getText());

            AsyncHttpClient client = new AsyncHttpClient();
            // Timeout is in milliseconds, so a request waits up to 30 seconds before the failure
            // callback runs.
            client.setTimeout(30000);
            JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    GsonBuilder gsonBuilder = new GsonBuilder();
                    gsonBuilder.setDateFormat(Constants.JSON_DATE_FORMAT);

                    Gson gson = gsonBuilder.create();

                    BaseFeed feed = gson.fromJson(response.toString(), BaseFeed.class);

                    // A response with error == 1 shows the server's message under the form, which
                    // stays filled so the user can retry.
                    if (feed.error == 1) {
                        errorLabel.setText(feed.msg);
                        errorLabel.setVisibility(View.VISIBLE);
                    } else {
                        // YES pops one back stack entry, returning to whichever screen opened this
                        // form.
                        FaithshareAlertDialog.createAndShow(getMainActivity(),
                                "SEND MORE INVITES",
                                "Do you want to send more invites?",
                                "YES",
                                new FaithshareAlertDialog.Callback() {
                                    @Override
                                    public void doCallback() {
                                        loading = false;
                                        hideLoading();
                                        getFragmentManager().popBackStack();
                                    }
                                },
                                "NO",
                                new FaithshareAlertDialog.Callback() {
                                    @Override
                                    public void doCallback() {
                                        loading = false;
                                        hideLoading();
                                        // NO pops every entry above the GroupListFragment entry;
                                        // flag 0 keeps that entry itself on the stack. A group
                                        // started from the GROUPS screen has no list entry, so
                                        // the list of groups the user leads replaces the form.
                                        if (!getFragmentManager().popBackStackImmediate(GroupListFragment.class.getName(), 0)) {
                                            getMainActivity().popToRoot();
                                            Bundle args = new Bundle();
                                            args.putString("type", GroupListFragment.LEADING);
                                            getMainActivity().loadFragment(GroupListFragment.class, args);
                                        }
                                    }
                                });

                    }

                    // Runs as soon as the dialog is shown, not when the user answers, so the form
                    // is unlocked while the dialog is open; the dialog callbacks clear the same
                    // state again.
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
                    // A JSON error body is handled the same way as a plain-text failure.
                    onFailure(statusCode, headers, (String) null, throwable);
                }
            };

            DataManager.setAuthorizationHeaders(client);
            client.post(getActivity(), url, params.getStringEntity(), "application/json", responseHandler);
        }
    }
}
