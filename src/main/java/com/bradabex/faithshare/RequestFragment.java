/*
 * Runs the sharing screen, which has two tabs. The send tab lists action point definitions (those
 * for the contact category first, then the logged-in account's own), followed by one extra row
 * that opens the custom screen. Tapping a definition expands it into start-date, end-date,
 * frequency and description inputs, and NEXT passes these values to SendRequestFragment. The
 * received tab fetches requests from the server, and each request row can be accepted or deleted.
 * The adapters share selectedRow, descriptionsToUpdate and requests, while the loading flag lets
 * only one network call run at a time.
 */
package com.bradabex.faithshare;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bradabex.faithshare.db.Account;
import com.bradabex.faithshare.db.ActionPointDefinition;
import com.bradabex.faithshare.feeds.EditActionPointInstanceFeed;
import com.bradabex.faithshare.feeds.RequestFeed;
import com.bradabex.faithshare.feeds.models.ActionPointJson;
import com.bradabex.faithshare.feeds.models.RequestJson;
import com.bradabex.faithshare.util.JSONRequestParams;
import com.bradabex.faithshare.view.FaithshareAlertDialog;
import com.bradabex.faithshare.view.FaithsharePicker;
import com.bradabex.faithshare.view.FontAwesomeButton;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class RequestFragment extends BaseFragment {
    /**
     * Tab keys stored in currentTab; onResume compares them case-insensitively to decide which tab
     * to re-apply.
     */
    public static String TAB_SEND = "send";
    public static String TAB_RECEIVED = "received";

	protected TextView sendTab;
	protected TextView receivedTab;
	protected View sendContent;
	protected View receivedContent;
	protected ListView actionPointsListView;
    protected ListView receivedRequestListView;
	protected List<ActionPointDefinition> actionPointDefinitions;
	/**
	 * Starts on the send tab; each resume re-applies whichever tab is current.
	 */
	protected String currentTab = TAB_SEND;
	/**
	 * Position of the expanded row in actionPointsListView, or -1 when no row is expanded; it also
	 * indexes descriptionsToUpdate.
	 */
	protected int selectedRow = -1;
	/**
	 * Points at the description field of the most recently set-up highlighted row;
	 * submitActionPoint reassigns it from the row being submitted.
	 */
	protected EditText descriptionField;
	/**
	 * Typed descriptions kept per row position, so text survives when notifyDataSetChanged
	 * re-inflates the highlighted row.
	 */
	protected String[] descriptionsToUpdate = new String[100];
	protected DisplayImageOptions displayAvatarImageOptions;
	/**
	 * Shared by the fetch call and the accept/delete call: while one request is pending, the other
	 * returns immediately. Every success, error and failure path clears it.
	 */
	protected boolean loading = false;
    /**
     * Null until the first successful fetch; ReceivedAdapter.getCount reports 0 in that case.
     */
    protected List<RequestJson> requests;
    /**
     * Position of the row whose description field holds focus, or -1 when none has claimed it; the
     * focus listener in setupHighlightedRow uses it.
     */
    private int lastFocussedPosition = -1;
    /**
     * Used only to post the delayed focus re-request from the description field listener.
     */
    private Handler handler = new Handler();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		rootView = (ViewGroup) inflater.inflate(R.layout.fragment_request, container, false);

		setHeaderTitle("SHARING");
		setHasOptionsMenu(false);

		sendTab = (TextView)rootView.findViewById(R.id.sendTab);
		receivedTab = (TextView)rootView.findViewById(R.id.receivedTab);
		sendContent = rootView.findViewById(R.id.sendContent);
		receivedContent = rootView.findViewById(R.id.receivedContent);
		
		sendTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	clickedSendTab();
            }
        });

		receivedTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	clickedReceivedTab();
            }
        });

		// load actionPoints
		actionPointsListView = (ListView) rootView.findViewById(R.id.actionPointsListView);
        receivedRequestListView = (ListView) rootView.findViewById(R.id.receivedRequestListView);

		actionPointDefinitions = new ArrayList<ActionPointDefinition>();
        // The order here fixes the list positions: contact-category definitions come first, then
        // account definitions, and position size() is the custom row.
        actionPointDefinitions.addAll(ActionPointDefinition.getByContactCategory());
		actionPointDefinitions.addAll(ActionPointDefinition.getByAccount(Account.getLoggedInUser().getAccountId()));
		
		actionPointsListView.setAdapter(new ActionPointAdapter());
		actionPointsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // ActionPointAdapter reports one more row than there are definitions. With 5
                // definitions, position 5 is that extra row and opens CustomActionPointFragment.
                if (position == actionPointDefinitions.size()) {
                    // open the "custom" screen
                	getMainActivity().loadFragment(CustomActionPointFragment.class, null);
                }
                else {
                    // Tapping the row that is already expanded does nothing. Otherwise the
                    // selection moves, and the refresh re-runs getView so the old row collapses
                    // and the new one expands.
                    if (position != selectedRow) {
                        selectedRow = position;

                        ((ActionPointAdapter)parent.getAdapter()).notifyDataSetChanged();
                    }
                }
            }
        });

        // Created while requests may still be null; ReceivedAdapter reads the requests field
        // itself rather than relying on the list given to its constructor.
        receivedRequestListView.setAdapter(new ReceivedAdapter());

		
		// Avatar display options for ReceivedAdapter: a large corner radius, the same placeholder
		// for loading, an empty URI and failure, in-memory caching and RGB_565 bitmaps.
		displayAvatarImageOptions = new DisplayImageOptions.Builder()
					.displayer(new RoundedBitmapDisplayer(1000))
			        .showImageOnLoading(R.drawable.contact_rounded)
			        .showImageForEmptyUri(R.drawable.contact_rounded)
			        .showImageOnFail(R.drawable.contact_rounded)
			        .cacheInMemory(true)
			        .bitmapConfig(Bitmap.Config.RGB_565)
			        .build();
		
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-applying the received tab here means the received list is fetched again every time
		// the fragment resumes on that tab.
		if (currentTab.equalsIgnoreCase(TAB_SEND)) {
			clickedSendTab();
		}
		else if (currentTab.equalsIgnoreCase(TAB_RECEIVED)) {
			clickedReceivedTab();
		}
	}

	/**
	 * Highlights the send tab, clears the expanded-row selection and swaps the visible content
	 * panel.
	 */
	protected void clickedSendTab() {
	    currentTab = TAB_SEND;
	    sendTab.setBackgroundColor(getResources().getColor(R.color.background_color));
        receivedTab.setBackgroundColor(getResources().getColor(R.color.white));
        selectedRow = -1;
        sendContent.setVisibility(View.VISIBLE);
        receivedContent.setVisibility(View.GONE);
	}
	
	/**
	 * Besides switching panels, it starts a fresh fetch of received requests on every click.
	 */
	protected void clickedReceivedTab() {
	    currentTab = TAB_RECEIVED;
	    sendTab.setBackgroundColor(getResources().getColor(R.color.white));
        receivedTab.setBackgroundColor(getResources().getColor(R.color.background_color));
        sendContent.setVisibility(View.GONE);
        receivedContent.setVisibility(View.VISIBLE);

        // load recieved Action Points
        getReceivedActionPoints();
	}

    /**
     * Sends an authorized GET to request/get and, on success, replaces requests with the decoded
     * feed data and refreshes the received list.
     */
    protected void getReceivedActionPoints() {
        if (loading) {
            return;
        }
        // Skips the call when the device is offline; loading is not yet set, so a later attempt
        // can still run.
        if (!isOnline(true)) {
            return;
        }

        // Set before any UI work, so a second tap during this call is ignored by the check above.
        loading = true;

        // Hides the soft keyboard from whichever view currently has focus before the spinner
        // shows.
        View focusView = getActivity().getCurrentFocus();
        if(focusView != null) {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
        }

        final AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(30000);

        JSONRequestParams jsonParams = new JSONRequestParams();

        String url = Constants.BASE_URL + "request/get";

        // Each callback path below calls hideLoading to match this call.
        showLoading();

        JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                // Gson uses a custom RequestJson deserializer and parses dates with
                // Constants.JSON_DATE_FORMAT.
                GsonBuilder gsonBuilder = new GsonBuilder();
                gsonBuilder.registerTypeAdapter(RequestJson.class, new RequestFeed.DataDeserializer());
                gsonBuilder.setDateFormat(Constants.JSON_DATE_FORMAT);
                Gson gson = gsonBuilder.create();
                RequestFeed feed = gson.fromJson(jsonObject.toString(), RequestFeed.class);

                // error == 1 is a server-reported failure: the message is shown in a dialog and
                // the current requests list is kept.
                if (feed.error == 1) {
                    loading = false;
                    hideLoading();
                    FaithshareAlertDialog.createAndShow(getActivity(), "ERROR", feed.msg, "OK", null, null, null);
                }
                else {
                    // Replacing the field is enough, because the adapter's getCount and getView
                    // read requests directly.
                    requests = feed.data;
                    ((ReceivedAdapter)receivedRequestListView.getAdapter()).notifyDataSetChanged();
                    loading = false;
                    hideLoading();
                }
            }

            // On a transport or HTTP failure, only the flag and the spinner are reset; no message
            // is shown.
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
        client.get(getActivity(), url, null, responseHandler);
    }

    /**
     * Accepts (bIsAdd true, request/accept) or deletes (false, request/delete) the request at
     * index in requests. The request id is posted as a JSON body, and the entry is removed locally
     * on success.
     */
    protected void processReceivedActionPoint(final int index, final boolean bIsAdd) {

        if (loading) {
            return;
        }
        if (!isOnline(true)) {
            return;
        }

        loading = true;

        View focusView = getActivity().getCurrentFocus();
        if(focusView != null) {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
        }

        final AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(30000);

        Log.d("mytest", "process index: " + index);
        // The index comes from the button tag that getView set for the row's current position.
        String request_id = requests.get(index).id;

        JSONRequestParams jsonParams = new JSONRequestParams();
        jsonParams.put("request_id", request_id);
        String url;

        if (bIsAdd) {
            url = Constants.BASE_URL + "request/accept";
        }
        else {
            url = Constants.BASE_URL + "request/delete";
        }

        showLoading();

        JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                GsonBuilder gsonBuilder = new GsonBuilder();
                // The response is decoded as EditActionPointInstanceFeed, but only its error and
                // msg fields are read here.
                gsonBuilder.registerTypeAdapter(ActionPointJson.class, new EditActionPointInstanceFeed.DataDeserializer());
                gsonBuilder.setDateFormat(Constants.JSON_DATE_FORMAT);
                Gson gson = gsonBuilder.create();
                EditActionPointInstanceFeed feed = gson.fromJson(jsonObject.toString(), EditActionPointInstanceFeed.class);

                if (feed.error == 1) {
                    loading = false;
                    hideLoading();
                    FaithshareAlertDialog.createAndShow(getActivity(), "ERROR", feed.msg, "OK", null, null, null);
                }
                else {
                    // Removing the entry shifts later rows up, and the refresh re-runs getView,
                    // which re-tags the buttons. For example, after row 1 of 3 is removed, the old
                    // row 2 is tagged 1.
                    requests.remove(index);
                    ((ReceivedAdapter)receivedRequestListView.getAdapter()).notifyDataSetChanged();
                    loading = false;
                    hideLoading();
                }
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
        // The URL parameters are null; request_id travels in the JSON string entity with content
        // type application/json.
        client.post(getActivity(), url, null, jsonParams.getStringEntity(), "application/json", responseHandler);
    }

    /**
     * Builds the received-request rows from the requests field, each with an avatar, a date range,
     * and accept and remove buttons.
     */
    protected class ReceivedAdapter extends ArrayAdapter<RequestJson> {
        public ReceivedAdapter() {
            super(getActivity(), R.layout.list_received_actionpoint, requests);
        }

        @Override
        public int getCount() {
            return requests != null ? requests.size() : 0;
        }

        /**
         * Only forwards to notifyDataSetChanged.
         */
        public void reloadData() {
            notifyDataSetChanged();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            RequestJson receivedActionPoint = requests.get(position);

            ViewGroup row;
            row = (ViewGroup) inflater.inflate(R.layout.list_received_actionpoint, parent, false);

            TextView titleLabel = (TextView) row.findViewById(R.id.titleLabel);
            TextView nameLabel = (TextView) row.findViewById(R.id.nameLabel);
            TextView dateLabel = (TextView) row.findViewById(R.id.dateLabel);
            TextView descLabel = (TextView) row.findViewById(R.id.descLabel);
            ImageView profileImageView = (ImageView) row.findViewById(R.id.profileImage);

            titleLabel.setText(receivedActionPoint.title);
            nameLabel.setText(receivedActionPoint.first_name + " " + receivedActionPoint.last_name);

            // Each missing date becomes an empty string, so a request with only a start date shows
            // "<start>-".
            SimpleDateFormat format = new SimpleDateFormat("MMM d, yyyy");
            String start = "";
            if (receivedActionPoint.date_start != null) {
                start = format.format(receivedActionPoint.date_start);
            }
            String end = "";
            if (receivedActionPoint.date_end != null) {
                end = format.format(receivedActionPoint.date_end);
            }
            dateLabel.setText(start + "-" + end);

            descLabel.setText(receivedActionPoint.description);

            String profileImage = receivedActionPoint.profile_image;
            // A null profile image URL falls back to a drawable URI shown with the same rounded
            // options.
            if (profileImage != null) {
                ImageLoader.getInstance().displayImage(profileImage, profileImageView, displayAvatarImageOptions);
            }
            else {
                ImageLoader.getInstance().displayImage("drawable://2130837629", profileImageView, displayAvatarImageOptions);
            }

            final ImageButton btnAdd = (ImageButton) row.findViewById(R.id.btnAdd);
            final ImageButton btnRemove = (ImageButton) row.findViewById(R.id.btnRemove);
            // Storing the position as a tag lets the click handlers read the position the row was
            // last bound with.
            btnAdd.setTag(position);
            btnRemove.setTag(position);

            btnAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    processReceivedActionPoint((Integer)v.getTag(), true);
                }
            });

            btnRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    processReceivedActionPoint((Integer)v.getTag(), false);
                }
            });

            return row;
        }
    }

	/**
	 * Shows one row per definition plus a trailing custom row. The selected row is inflated from
	 * the highlight layout with its inputs, and other rows reuse convertView through
	 * ViewHolderItem.
	 */
	protected class ActionPointAdapter extends ArrayAdapter<ActionPointDefinition> {
        public ActionPointAdapter() {
            super(getActivity(), R.layout.list_actionpoint_add, actionPointDefinitions);
        }

        @Override
        public int getCount() {
            // The extra row is the custom-action-point entry that onItemClick checks for.
            return actionPointDefinitions.size() + 1;
        }
        
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            ActionPointDefinition actionPointDefinition;
            View row;
            if (position == actionPointDefinitions.size()) {
                // last row - custom action point
                row = inflater.inflate(R.layout.list_actionpoint_add_custom, parent, false);
            }
            else {	            
	            actionPointDefinition = getItem(position);
	            
	            // the selected row is expanded to show the pickers
	            if (selectedRow == position) {
	                ViewGroup group = (ViewGroup) inflater.inflate(R.layout.list_actionpoint_add_highlight, parent, false);
	                row = group;
	                setupHighlightedRow(group, actionPointDefinition);
		        }
	        	else {
	        		ViewHolderItem viewHolder;
	        		// A recycled view may be a custom or highlighted row with no ViewHolderItem
	        		// tag; such a view is replaced by a new plain row.
	        		if (convertView == null || !(convertView.getTag() instanceof ViewHolderItem)) {
	    	            convertView = inflater.inflate(R.layout.list_actionpoint_add, parent, false);
	        			viewHolder = new ViewHolderItem();
	        			viewHolder.label = (TextView) convertView.findViewById(R.id.label);
		            	viewHolder.statusLabel = (TextView) convertView.findViewById(R.id.statusLabel);
		                viewHolder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
		                convertView.setTag(viewHolder);
	        		}

	        		viewHolder = (ViewHolderItem) convertView.getTag();
	        		// Each bind resets the icon to the gray circle; statusLabel is not set here.
	        		viewHolder.imageView.setImageResource(R.drawable.circle_light_gray);
	        		viewHolder.label.setText(actionPointDefinition.getTitle());
	            	row = convertView;	            	
	        	}
            }
            
            return row;
        }

        /**
         * Fills an expanded row: a deselect icon, an optional resource button, date and frequency
         * pickers, a description field that keeps its text, and the NEXT button.
         */
        protected void setupHighlightedRow(final ViewGroup row, final ActionPointDefinition actionPointDefinition) {
            TextView label = (TextView) row.findViewById(R.id.label);            
            label.setText(actionPointDefinition.getTitle());        
            
            // deselect 
            ImageView imageView = (ImageView) row.findViewById(R.id.imageView);
            // Tapping the icon collapses the row by clearing the selection and redrawing the list.
            imageView.setOnClickListener(new View.OnClickListener() {
            	@Override
                public void onClick(View v) {
                	selectedRow = -1;
                	ActionPointAdapter.this.notifyDataSetChanged(); 
                }
            });
	        
            FontAwesomeButton resourceButton = (FontAwesomeButton)row.findViewById(R.id.resourceBtn);            
            // Hidden unless the definition has a non-empty resource string.
            resourceButton.setVisibility(View.INVISIBLE);
            if (actionPointDefinition.getResource() != null && !actionPointDefinition.getResource().isEmpty()) {
	        	resourceButton.setVisibility(View.VISIBLE);
	        	resourceButton.getButton().setOnClickListener(new View.OnClickListener() {
		            	@Override
		                public void onClick(View v) {
		                	showResource(actionPointDefinition.getResource());
		                }
		            });
            }

            // Start Date picker
            List<String> dates = new ArrayList<String>();
            // The date list starts tomorrow and has 90 entries, so it runs from 1 to 90 days ahead
            // in the same "MMMM d, yyyy" format that submitActionPoint parses.
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DATE, 1);
            SimpleDateFormat format = new SimpleDateFormat("MMMM d, yyyy");
            for (int i = 0; i < 90; i++) {
            	dates.add(format.format(cal.getTime()));
            	cal.add(Calendar.DATE, 1);
            }
            
            final FaithsharePicker startDatePicker = (FaithsharePicker) row.findViewById(R.id.startDatePicker);
            startDatePicker.setItems(dates);
            startDatePicker.setPickerTitle("SELECT START DATE");
            // Start defaults to tomorrow, the first entry.
            startDatePicker.setCurrentValue(dates.get(0));
            final FaithsharePicker endDatePicker = (FaithsharePicker) row.findViewById(R.id.endDatePicker);
            endDatePicker.setItems(dates);
            endDatePicker.setPickerTitle("SELECT END DATE");
            // End defaults to the last entry, 90 days ahead.
            endDatePicker.setCurrentValue(dates.get(dates.size() - 1));
            final View endDateLabel = row.findViewById(R.id.endDateLabel);
            
            // Frequency picker
            final FaithsharePicker freqPicker = (FaithsharePicker) row.findViewById(R.id.freqPicker);
            freqPicker.setPickerTitle("SELECT A FREQUENCY");
            List<String> freqOptions = new ArrayList<String>();
            freqOptions.add(Constants.FREQUENCY_ONE_TIME);
            freqOptions.add(Constants.FREQUENCY_DAILY);
            freqOptions.add(Constants.FREQUENCY_WEEKLY);
            freqOptions.add(Constants.FREQUENCY_BI_WEEKLY);
            freqOptions.add(Constants.FREQUENCY_MONTHLY);
            freqPicker.setItems(freqOptions);
            // Frequency is preset from the definition's recurrence.
            freqPicker.setCurrentValue(actionPointDefinition.getRecurrence());
            
            // Sets the initial end-date visibility; the change callback below keeps it in step
            // with later picks.
            if (freqPicker.getText().equalsIgnoreCase(Constants.FREQUENCY_ONE_TIME)) {
                endDateLabel.setVisibility(View.GONE);
                endDatePicker.setVisibility(View.GONE);
            }
            
            freqPicker.setOnChangeCallback(new FaithsharePicker.Callback() {
                public void doCallback() {
                    if (freqPicker.getText().equalsIgnoreCase(Constants.FREQUENCY_ONE_TIME)) {
                        endDateLabel.setVisibility(View.GONE);
                        endDatePicker.setVisibility(View.GONE);
                    }
                    else {
                    	endDateLabel.setVisibility(View.VISIBLE);
                        endDatePicker.setVisibility(View.VISIBLE);
                    }
                }
            });   
            
            // Description field
	        descriptionField = (EditText)row.findViewById(R.id.descriptionField);
	        // On gaining focus, focus is requested again after 200 ms, but only if no row holds a
	        // claim or the claim belongs to the selected row. Losing focus clears the claim. The
	        // runnable reads the descriptionField field when it runs, not when it was posted.
	        descriptionField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
	            public void onFocusChange(final View v, boolean hasFocus) {
	                if (hasFocus) {
	                	// re-request focus after a short delay, only for the row that got it first
	                	handler.postDelayed(new Runnable() {
	                		public void run() {
	                			if (lastFocussedPosition == -1 || lastFocussedPosition == selectedRow) {
			                		lastFocussedPosition = selectedRow;
			                		descriptionField.requestFocus();
			                    }
	                		}
	                	}, 200);
	                }
	                else {
	                	lastFocussedPosition = -1;
	                }
	            }
	        });
	        // save the description to variable so it's persisted in-between adapter changes
	        descriptionField.setText(descriptionsToUpdate[selectedRow]);
	        descriptionField.addTextChangedListener(new TextWatcher() {
	            public void afterTextChanged(Editable s) {}
	            public void beforeTextChanged(CharSequence s, int start,
	                                            int count, int after) {}

	            public void onTextChanged(CharSequence s, int start,
	            		int before, int count) {
	            	// Each edit is stored under the position of the expanded row.
	            	descriptionsToUpdate[selectedRow] = s.toString();
	            }
	        });
	        
	        // The save button is relabeled NEXT; it collects the row's inputs and opens the send
	        // screen.
	        FontAwesomeButton nextButton = (FontAwesomeButton)row.findViewById(R.id.saveBtn);
	        nextButton.getButton().setText("NEXT");
	        nextButton.getButton().setOnClickListener(new View.OnClickListener() {
	        	@Override
	            public void onClick(View v) {	        		
		        	submitActionPoint(row, actionPointDefinition);
	            }
	        });
        }
        
	}
	
	/**
	 * Caches the views of a plain definition row and is stored as that row's tag.
	 */
	protected class ViewHolderItem {        	
    	TextView label;
    	TextView statusLabel;
        ImageView imageView;
    }
	/**
	 * Turns the expanded row's inputs into string parameters: definition id, title, active status,
	 * an optional description, recurrence, and start and end dates. The map is handed to
	 * SendRequestFragment as the serializable "sendParams" extra.
	 */
	protected void submitActionPoint(final ViewGroup row, final ActionPointDefinition actionPointDefinition) {
	    descriptionField = (EditText)row.findViewById(R.id.descriptionField);
	    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(descriptionField.getWindowToken(), 0);
	    
	    HashMap<String, String> params = new HashMap<String, String>();
	    params.put("preset_id", actionPointDefinition.getActionPointDefinitionId());
	    params.put("title", actionPointDefinition.getTitle());
	    params.put("status", Constants.ACTION_POINT_STATUS_ACTIVE);
	    
	    // Picker text is parsed with the same pattern it was built with, then re-formatted.
	    // Because the parsed time is midnight, each date value ends in " 00:00:00".
	    SimpleDateFormat format = new SimpleDateFormat("MMMM d, yyyy");
	    SimpleDateFormat formatFinal = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	    final FaithsharePicker freqPicker = (FaithsharePicker) row.findViewById(R.id.freqPicker);
	    final FaithsharePicker startDatePicker = (FaithsharePicker) row.findViewById(R.id.startDatePicker);
	    final FaithsharePicker endDatePicker = (FaithsharePicker) row.findViewById(R.id.endDatePicker);

	    // An empty description is left out of the map entirely.
	    if (!descriptionField.getText().toString().isEmpty()) {
	    	params.put("description", descriptionField.getText().toString());
	    }
	    
	    params.put("recurrence", freqPicker.getText());

	    Date startDate = null;
        try {
            startDate = format.parse(startDatePicker.getText());
            params.put("date_start", formatFinal.format(startDate));
        }
        catch (Exception ex) {
            Log.e("date", "could not parse start date");
        }

        // A one-time action point uses its start date as its end date, and the end picker is
        // ignored.
        if (freqPicker.getText().equalsIgnoreCase(Constants.FREQUENCY_ONE_TIME)) {
            params.put("date_end", formatFinal.format(startDate));
        }
        else {
        	try {
	            Date endDate = format.parse(endDatePicker.getText());
	            params.put("date_end", formatFinal.format(endDate));
	        }
	        catch (Exception ex) {
	        	Log.e("date", "could not parse end date");
	        }
        }

        Bundle bundle = new Bundle();
        bundle.putSerializable("sendParams", params);
        getMainActivity().loadFragment(SendRequestFragment.class, bundle);
	}
}
