/*
 * Lets the user search for individuals or organizations, check any number of the people returned,
 * and post a request to the checked users. The request is built from the parameters this fragment
 * receives as arguments. Pressing the keyboard's search key posts the term and chosen role to the
 * search endpoint. Its reply replaces the shared result list and rebuilds a parallel list of check
 * flags, one entry longer, whose slot 0 backs a "Select All" row. Row taps keep those flags and
 * the SEND button's enabled state in step, and SEND posts the stored parameters plus the checked
 * IDs. One loading flag blocks a search and a send from overlapping.
 */
package com.bradabex.faithshare;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bradabex.faithshare.feeds.EditActionPointInstanceFeed;
import com.bradabex.faithshare.feeds.SearchResultFeed;
import com.bradabex.faithshare.feeds.models.AccountJson;
import com.bradabex.faithshare.feeds.models.SearchResultJson;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class SendRequestFragment extends BaseFragment {
    protected DisplayImageOptions displayAvatarImageOptions;
    /**
     * Set while a search or send request is in flight and cleared in every response callback; both
     * request methods return without doing anything while it is true.
     */
    protected boolean loading;
    protected NexaEditText searchTextField;
    protected RadioGroup searchRoleField;
    protected FontAwesomeButton sendButton;
    /**
     * Request fields passed in by the caller; sendRequest reads the keys preset_id, title,
     * recurrence, date_start, date_end and description from it.
     */
    protected HashMap<String, String> sendParams;
    /**
     * Check flags indexed by list row: index 0 is the Select All row and index i+1 belongs to
     * searchResults.get(i), so each successful search rebuilds it with searchResults.size()+1
     * entries.
     */
    protected List<Boolean> checkResults;
    protected List<SearchResultJson> searchResults;

    protected ListView listview;
    /**
     * Set when the stored parameters carry no preset_id; the success dialog then pops two
     * back-stack entries instead of one.
     */
    protected boolean bIsCustomActionPoint = false;

    // METHODS
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_sendrequest, container, false);

        // Header
        setHeaderTitle("SEND");

        // GET ARGUMENTS
        if(getArguments().containsKey("sendParams")) {
            sendParams = (HashMap<String, String>) getArguments().getSerializable("sendParams");
        }

        // PROPERTIES
        searchTextField = (NexaEditText) rootView.findViewById(R.id.searchTextField);
        // Shows a search action on the soft keyboard so that pressing it fires the listener below
        // with IME_ACTION_SEARCH.
        searchTextField.getEditText().setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchTextField.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    Log.d("mytest", "search key: " + searchTextField.getText());
                    // Empty text is ignored and handled stays false, so the keyboard keeps its
                    // default behaviour for that key press.
                    if (!searchTextField.getText().isEmpty()) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(searchTextField.getWindowToken(), 0);
                        // API - Search user
                        int userRole;
                        // searchRoleField is assigned only after this listener is attached, which
                        // works because it is read when the key is pressed, not when the listener
                        // is created.
                        if(searchRoleField.getCheckedRadioButtonId() == R.id.fragment_sendrequest_rb_individual) {
                            userRole = Constants.USER_ROLE_INDIVIDUAL;
                        } else {
                            userRole = Constants.USER_ROLE_ORGANIZATION;
                        }
                        getSearchResults(searchTextField.getText(), userRole);
                        handled = true;
                    }
                }
                return handled;
            }
        });

        searchRoleField = (RadioGroup) rootView.findViewById(R.id.fragment_sendrequest_rg_search_role);
        listview = (ListView) rootView.findViewById(R.id.usersListView);
        // The adapter reads searchResults and checkResults straight from the fragment, so later
        // updates only have to replace those fields and call notifyDataSetChanged.
        listview.setAdapter(new SearchResultAdapter());
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
            {
                // Get checkbox label
                TextView userCheckbox = (TextView) view.findViewById(R.id.userCheckbox);
                // The row position doubles as the flag index because row 0 is Select All and the
                // user rows start at 1.
                Boolean checkResult = checkResults.get(position);

                // Toggle
                checkResult =! checkResult;

                // Change Label
                if(checkResult) {
                    userCheckbox.setText(getResources().getString(R.string.fa_square_check));
                } else {
                    userCheckbox.setText(getResources().getString(R.string.fa_square_open));
                }

                // Set new Result
                checkResults.set(position, checkResult);

                // Set Result
                boolean isValidSend=false;
                // Tapping Select All sets every flag, including its own, to the new value; SEND is
                // enabled only when that value is checked.
                if(position==0) {
                    Collections.fill(checkResults, checkResult);
                    if(checkResult) {
                        isValidSend = true;
                    }
                } else {
                    // Counts checked user rows, skipping index 0. Example with 3 results, rows 1
                    // and 3 already checked: tapping row 2 makes result 3, which equals size 4
                    // minus 1, so Select All turns on. Unchecking any row later drops result to 2
                    // and clears it.
                    int count=0;
                    int result=0;
                    for (Boolean check: checkResults) {
                        if(count>0) {
                            if(check==true) {
                                result++;
                            }
                        }
                        count++;
                    }
                    if(result==checkResults.size()-1) {
                        checkResults.set(0, true);
                    } else {
                        checkResults.set(0, false);
                    }

                    // Any single checked user is enough to allow sending.
                    if(result>0) {
                        isValidSend=true;
                    }
                }

                // Enable SEND button
                sendButton.getButton().setEnabled(isValidSend);
                if(isValidSend) {
                    sendButton.setAlpha(1.0F);
                } else {
                    sendButton.setAlpha(0.5F);
                }

                // Reload
                ((SearchResultAdapter)listview.getAdapter()).notifyDataSetChanged();
            }

        });

        sendButton = (FontAwesomeButton) rootView.findViewById(R.id.sendBtn);
        // SEND starts disabled and dimmed until at least one row is checked.
        sendButton.getButton().setEnabled(false);
        sendButton.setAlpha(0.5F);
        sendButton.getButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                sendRequest();
            }
        });

        // Avatars are drawn with a 1000-pixel corner radius and show one placeholder while
        // loading, for an empty URI and on failure. They are cached in memory and decoded as
        // RGB_565, which uses two bytes per pixel instead of four.
        displayAvatarImageOptions = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(1000))
                .showImageOnLoading(R.drawable.contact_rounded)
                .showImageForEmptyUri(R.drawable.contact_rounded)
                .showImageOnFail(R.drawable.contact_rounded)
                .cacheInMemory(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        // LIFECYCLE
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
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return super.onOptionsItemSelected(item);
    }

    // API - Search User
    protected void getSearchResults(String searchText, int userRole) {
        // A second search while any request is running is dropped silently.
        if (!loading && isOnline(true)) {
            loading = true;

            // REQUEST
            AsyncHttpClient client = new AsyncHttpClient();
            // 30 seconds, applied to the client's timeouts.
            client.setTimeout(30000);

            JSONRequestParams params = new JSONRequestParams();
            // A JSONException is only printed; the request is still sent with whatever fields were
            // put.
            try {
                params.put("term", searchText);
                params.put("role", userRole);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String url = Constants.BASE_URL + "request/search";
            showLoading();

            JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response)
                {
                    // Date Format
                    final GsonBuilder builder = new GsonBuilder();
                    builder.registerTypeAdapter(SearchResultJson.class,
                            new SearchResultFeed.DataDeserializer());
                    builder.setDateFormat(Constants.JSON_DATE_FORMAT);
                    Gson gson = builder.create();
                    SearchResultFeed feed = gson.fromJson(response.toString(), SearchResultFeed.class);
                    // On an API error the previous results and flags stay as they were, and only
                    // the server message is shown.
                    if(feed.error==1) {
                        loading = false;
                        hideLoading();
                        // API error or logical error
                        FaithshareAlertDialog.createAndShow(getActivity(), "ERROR",
                                feed.msg, "OK", null, null, null);
                    } else {
                        searchResults = feed.data;
                        // Set check list
                        checkResults = new ArrayList<>(Arrays.asList(new Boolean[searchResults.size()+1]));
                        Collections.fill(checkResults, false);
                        // Nobody is checked in the new results, so SEND is disabled again.
                        sendButton.getButton().setEnabled(false);
                        sendButton.setAlpha(0.5F);

                        // Reload datasource
                        ((SearchResultAdapter)listview.getAdapter()).notifyDataSetChanged();

                        loading = false;
                        hideLoading();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
                {
                    // A transport failure shows no message; it only clears the flag so another
                    // search can start, and it keeps the old list.
                    loading = false;
                    hideLoading();

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
                {
                    // The JSON-body failure delegates to the string variant so both kinds of
                    // failure share the same reset.
                    onFailure(statusCode, headers, (String) null, throwable);
                }
            };

            // Authorization headers must be set on the client before the post is issued.
            DataManager.setAuthorizationHeaders(client);
            client.post(getActivity(), url, null, params.getStringEntity(), "application/json", responseHandler);
        }
    }

    // API - Send Request
    public void sendRequest() {
        // Shares the loading flag with the search, so a send is ignored while a search is still
        // running and the other way round.
        if (!loading && isOnline(true)) {
            loading = true;
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchTextField.getWindowToken(), 0);
            // REQUEST
            AsyncHttpClient client = new AsyncHttpClient();
            client.setTimeout(30000);
            JSONRequestParams params = new JSONRequestParams();
            params.put("preset_id", sendParams.get("preset_id"));
            // A missing preset_id marks the request as custom; it is still put into the parameters
            // as null.
            if(sendParams.get("preset_id")==null)
                bIsCustomActionPoint = true;
            params.put("title", sendParams.get("title"));
            params.put("recurrence", sendParams.get("recurrence"));
            params.put("date_start", sendParams.get("date_start"));
            params.put("date_end", sendParams.get("date_end"));
            params.put("description", sendParams.get("description"));

            // Comma-separated IDs of the checked users (index 0 is "Select All")
            int count = 0;
            String idsString = null;
            // count is incremented before the lookup, so result i reads flag i+1 and the Select
            // All slot is skipped. Example: ids 5, 8 and 9 with flags [false, true, false, true]
            // give "5,9".
            for (SearchResultJson searchResultJson : searchResults) {
                count++;
                Boolean checkResult = checkResults.get(count);
                if(checkResult) {
                    if(idsString == null) {
                        idsString = searchResultJson.id;
                    } else {
                        idsString = idsString + "," + searchResultJson.id;
                    }
                }
            }

            params.put("to_users", idsString);

            String url = Constants.BASE_URL + "request/create";
            showLoading();

            JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response)
                {
                    // Date Format
                    final GsonBuilder builder = new GsonBuilder();
                    builder.registerTypeAdapter(AccountJson.class,
                            new EditActionPointInstanceFeed.DataDeserializer());
                    builder.setDateFormat(Constants.JSON_DATE_FORMAT);
                    Gson gson = builder.create();
                    EditActionPointInstanceFeed feed = gson.fromJson(response.toString(), EditActionPointInstanceFeed.class);
                    // An API error shows the server message and leaves the fragment open; loading
                    // is reset after either branch.
                    if(feed.error==1) {
                        // API error or logical error
                        FaithshareAlertDialog.createAndShow(getActivity(), "ERROR",
                                feed.msg, "OK", null, null, null);
                    } else {
                        FaithshareAlertDialog.createAndShow(getActivity(), "Success", "Your request was successfully sent!", "OK",
                                new FaithshareAlertDialog.Callback() {
                                    @Override
                                    public void doCallback() {
                                        // The first pop leaves this screen; a custom request pops
                                        // one more entry.
                                        getFragmentManager().popBackStack();
                                        if(bIsCustomActionPoint)
                                            getFragmentManager().popBackStack();
                                    }
                                }, null, null);
                    }
                    loading = false;
                    hideLoading();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
                {
                    loading = false;
                    hideLoading();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
                {
                    onFailure(statusCode, headers, (String) null, throwable);
                }
            };

            DataManager.setAuthorizationHeaders(client);
            client.post(getActivity(), url, null, params.getStringEntity(), "application/json", responseHandler);
        }
    }

    protected class SearchResultAdapter extends ArrayAdapter<SearchResultJson>
    {
        public SearchResultAdapter()
        {
            // The result list is handed to the base class, but getCount and getView are overridden
            // and read the fragment's fields, so they decide what appears.
            super(getActivity(), R.layout.list_searchresult_item, searchResults);
        }

        @Override
        public int getCount()
        {
            // With no results the list is empty, and the Select All row is hidden too; otherwise
            // it shows one extra row on top.
            return searchResults != null && searchResults.size() > 0 ? searchResults.size()+1 : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Each call inflates a new row instead of reusing convertView.
            View view = ((LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
                    inflate(R.layout.list_searchresult_item, parent, false);

            TextView nameLabel = (TextView) view.findViewById(R.id.nameLabel);
            ImageView profileImageView = (ImageView) view.findViewById(R.id.profileImageView);
            TextView userCheckbox = (TextView) view.findViewById(R.id.userCheckbox);


            // Row 0 is Select All. INVISIBLE keeps the avatar's space, so its label lines up with
            // the user rows.
            if(position == 0) {
                nameLabel.setText("Select All");
                profileImageView.setVisibility(View.INVISIBLE);
            } else {
                // User rows are shifted by one because of the Select All row.
                SearchResultJson searchedResult = searchResults.get(position-1);
                // Individuals show first and last name; every other role shows the organization
                // name.
                if(searchedResult.role == Constants.USER_ROLE_INDIVIDUAL) {
                    nameLabel.setText(searchedResult.first_name+" "+searchedResult.last_name);
                } else {
                    nameLabel.setText(searchedResult.org_name);
                }

                String profileImage = searchedResult.profile_image;
                // A null profile image falls back to a fixed drawable URI, still drawn with the
                // rounded avatar options.
                if (profileImage != null) {
                    ImageLoader.getInstance().displayImage(profileImage,
                            profileImageView, displayAvatarImageOptions);
                } else
                    ImageLoader.getInstance().displayImage("drawable://2130837629",
                            profileImageView, displayAvatarImageOptions);
            }

            // Both Select All and user rows take their checkbox glyph from the flag at the same
            // position.
            Boolean checkResult = checkResults.get(position);
            if(checkResult) {
                userCheckbox.setText(getResources().getString(R.string.fa_square_check));
            } else {
                userCheckbox.setText(getResources().getString(R.string.fa_square_open));
            }

            return view;
        }
    }
}
