/*
 * Lists the action point definitions a contact can take on: the contact-category presets, then the
 * account's own, then one extra row for a custom one. Tapping a definition row expands it into an
 * editor with start-date, end-date and frequency pickers and a description field. Save posts the
 * values to the server's create or save endpoint. On success it stores the returned action point
 * and its instances locally, reschedules reminders and collapses the row. The definitions list,
 * descriptionsToUpdate and selectedRow all share one index, and usedActionPointDefinitions decides
 * both the row's dot colour and which endpoint is called.
 */
package com.bradabex.faithshare;

import android.content.Context;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bradabex.faithshare.db.Account;
import com.bradabex.faithshare.db.ActionPoint;
import com.bradabex.faithshare.db.ActionPointDefinition;
import com.bradabex.faithshare.db.ActionPointInstance;
import com.bradabex.faithshare.db.Contact;
import com.bradabex.faithshare.feeds.EditActionPointInstanceFeed;
import com.bradabex.faithshare.feeds.models.ActionPointInstanceJson;
import com.bradabex.faithshare.feeds.models.ActionPointJson;
import com.bradabex.faithshare.util.JSONRequestParams;
import com.bradabex.faithshare.view.FaithshareAlertDialog;
import com.bradabex.faithshare.view.FaithsharePicker;
import com.bradabex.faithshare.view.FontAwesomeButton;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.Header;
import org.json.JSONObject;

public class AddActionPointsFragment extends BaseFragment {
	protected ListView listView;
	protected List<ActionPointDefinition> actionPointDefinitions;
    protected List<ActionPoint> actionPoints;
	/**
	 * Position of the single expanded row, or -1 when every row is collapsed; clicking another row
	 * moves it, while the row's image and a successful save reset it.
	 */
	protected int selectedRow = -1;
	/**
	 * Ids of definitions that already have an action point for this contact, seeded from local
	 * storage and extended after each successful save; a hit paints the row's dot red and makes
	 * Save call "save" instead of "create".
	 */
	protected Set<String> usedActionPointDefinitions;
	/**
	 * Holds descriptions typed or loaded for each row. It is indexed by position in
	 * actionPointDefinitions, the same index as selectedRow, and has one slot per definition.
	 */
	protected String[] descriptionsToUpdate;
	/**
	 * Blocks a second submit while a request is in flight; it is cleared on a server error reply,
	 * on success and on either failure callback.
	 */
	protected boolean loading = false;
	protected Contact contact;
    /**
     * Field of the currently expanded row, reassigned each time a highlighted row is built and
     * again on submit; the delayed focus task and the success handler read whichever field it
     * holds then.
     */
    protected EditText descriptionField;

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// Inflate the layout for this fragment
		this.rootView = (ViewGroup) inflater.inflate(
				R.layout.fragment_addactionpoints, container, false);
		
		setHeaderTitle("ACTION POINTS");
		setHasOptionsMenu(false);

		// The fragment needs a Contact under "contact"; the label below dereferences it with no
		// null check.
		if (getArguments() != null && getArguments().containsKey("contact")) {
			contact = (Contact) getArguments().getSerializable("contact");
		}

		TextView contactLabel = (TextView)rootView.findViewById(R.id.contactLabel);
		contactLabel.setText(contact.getName());

		actionPointDefinitions = new ArrayList<ActionPointDefinition>();
		// Category presets are added before account definitions, and this order fixes every row
		// position and descriptionsToUpdate slot.
		actionPointDefinitions.addAll(ActionPointDefinition.getByContactCategory());
		actionPointDefinitions.addAll(ActionPointDefinition.getByAccount(Account.getLoggedInUser().getAccountId()));

		usedActionPointDefinitions = new HashSet<String>();
		
		actionPoints = ActionPoint.getByContactId(contact.getContactId());
        for (ActionPoint ap : actionPoints) {
            usedActionPointDefinitions.add(ap.getActionPointDefinitionId());
        }

        // Prefills one description slot per definition by matching action point ids
        // case-insensitively; unmatched slots stay null and a later match overwrites an earlier
        // one. Example: definitions [A, B] with one action point for B described "Call weekly"
        // gives [null, "Call weekly"].
        descriptionsToUpdate = new String[actionPointDefinitions.size()];
        int k = 0;
		for (ActionPointDefinition apd : actionPointDefinitions) {
            for (ActionPoint ap : actionPoints) {
                if (apd.getActionPointDefinitionId().equalsIgnoreCase(ap.getActionPointDefinitionId())) {
                    descriptionsToUpdate[k] = ap.getDescription();
                }
            }
            k++;
        }

		listView = (ListView) rootView.findViewById(R.id.listView);
		listView.setAdapter(new ActionPointAdapter());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> l, View v, int position,
					long id) {
                // Position equal to the definition count is the extra custom row added by
                // getCount, which opens CustomActionPointFragment for the same contact; clicking
                // the row that is already expanded does nothing.
                if (position == actionPointDefinitions.size()) {
                    // add new item
                    Bundle args = new Bundle();
                    args.putSerializable("contact", contact);
                    getMainActivity().loadFragment(CustomActionPointFragment.class, args);
                } else if (position != selectedRow) {
                    // Changing selectedRow and refreshing redraws the old row collapsed and the
                    // new one with the highlight layout.
                    selectedRow = position;
                    ((ActionPointAdapter)(l.getAdapter())).notifyDataSetChanged();
                }
			}
		});

		return rootView;
	}

    // handler to process focus request on desc field.
    private int lastFocussedPosition = -1;
    /**
     * Created on the thread that builds the fragment, so delayed focus tasks run there.
     */
    private Handler handler = new Handler();

	protected class ActionPointAdapter extends ArrayAdapter<ActionPointDefinition> {
		public ActionPointAdapter() {
			super(getActivity(), R.layout.list_actionpoint_add, actionPointDefinitions);
		}

        @Override
        public int getCount() {
            // One row more than there are definitions, for the trailing custom-action-point row.
            return actionPointDefinitions.size() + 1;
        }

		@Override
		public View getView(int position, View convertView,
				ViewGroup parent) {
			View rowView = null;
			LayoutInflater inflater = (LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Three row kinds: the custom row, the expanded row and plain rows. Only plain rows
            // reuse convertView, and only if its tag is a ViewHolderItem, because the other two
            // layouts carry no holder. The expanded row is inflated fresh each time, so its
            // pickers and listeners are rebuilt on every redraw.
            if (position == actionPointDefinitions.size()) {
                rowView = inflater.inflate(
                        R.layout.list_actionpoint_add_custom, parent, false);

            } else {
                final ActionPointDefinition actionPointDefinition = getItem(position);
                if (selectedRow == position) {
                    rowView = inflater.inflate(
                            R.layout.list_actionpoint_add_highlight, parent, false);
                    setupHighlightedRow((ViewGroup) rowView, actionPointDefinition);
                } else {
                    ViewHolderItem holder;
                    if (convertView != null
                            && convertView.getTag() instanceof ViewHolderItem) {
                        holder = (ViewHolderItem) convertView.getTag();
                    } else {
                        convertView = inflater.inflate(
                                R.layout.list_actionpoint_add, parent, false);
                        holder = new ViewHolderItem();
                        holder.label = (TextView) convertView.findViewById(R.id.label);
                        holder.statusLabel = (TextView) convertView.findViewById(R.id.statusLabel);
                        holder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
                        convertView.setTag(holder);
                    }
                    rowView = convertView;

                    // Red marks a definition already used by this contact, light gray one that is
                    // not.
                    if (usedActionPointDefinitions.contains(actionPointDefinition.getActionPointDefinitionId())) {
                        holder.imageView.setImageResource(R.drawable.circle_red);
                    } else {
                        holder.imageView.setImageResource(R.drawable.circle_light_gray);
                    }

                    holder.label.setText(actionPointDefinition.getTitle());
                }
            }

			return rowView;
		}

		/**
		 * Fills the expanded row and wires its collapse, resource, picker, description and save
		 * controls; the save handler gets this same row so it can read the picker values.
		 */
		protected void setupHighlightedRow(final ViewGroup row,
				final ActionPointDefinition actionPointDefinition) {
			

			TextView label = (TextView) row.findViewById(R.id.label);
			label.setText(actionPointDefinition.getTitle());

			ImageView imageView = (ImageView) row.findViewById(R.id.imageView);
			imageView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Tapping the image collapses the row without saving; typed description text
					// stays in descriptionsToUpdate.
					selectedRow = -1;
					notifyDataSetChanged();
				}
			});

			// Setup tap to info button
			FontAwesomeButton resourceButton = (FontAwesomeButton) row.findViewById(R.id.resourceBtn);
			// The resource button stays invisible, still keeping its space, unless the definition
			// has a non-empty resource.
			resourceButton.setVisibility(View.INVISIBLE);
			if (actionPointDefinition.getResource() != null
					&& !actionPointDefinition.getResource().isEmpty()) {
				resourceButton.setVisibility(View.VISIBLE);
				resourceButton.getButton().setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						showResource(actionPointDefinition.getResource());
					}
				});
			}

			// build 90 selectable dates starting tomorrow
			List<String> dates = new ArrayList<String>();
			// Dates run from one day after today through ninety days out, in the same "MMMM d,
			// yyyy" form that submitActionPoint parses back; start defaults to the first entry and
			// end to the last.
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DATE, 1);
			SimpleDateFormat format = new SimpleDateFormat("MMMM d, yyyy");
			for (int i = 0; i < 90; i++) {
				dates.add(format.format(cal.getTime()));
				cal.add(Calendar.DATE, 1);
			}

			FaithsharePicker startDatePicker = (FaithsharePicker) row
					.findViewById(R.id.startDatePicker);
			startDatePicker.setItems(dates);
			startDatePicker.setPickerTitle("SELECT START DATE");
			startDatePicker.setCurrentValue(dates.get(0));

			final FaithsharePicker endDatePicker = (FaithsharePicker) row
					.findViewById(R.id.endDatePicker);
			endDatePicker.setItems(dates);
			endDatePicker.setPickerTitle("SELECT END DATE");
			endDatePicker.setCurrentValue(dates.get(dates.size()-1));

			final View endDateLabel = row.findViewById(R.id.endDateLabel);

			final FaithsharePicker freqPicker = (FaithsharePicker) row
					.findViewById(R.id.freqPicker);
			freqPicker.setPickerTitle("SELECT A FREQUENCY");
			List<String> freqOptions = new ArrayList<String>();
			freqOptions.add(Constants.FREQUENCY_ONE_TIME);
			freqOptions.add(Constants.FREQUENCY_DAILY);
			freqOptions.add(Constants.FREQUENCY_WEEKLY);
			freqOptions.add(Constants.FREQUENCY_BI_WEEKLY);
			freqOptions.add(Constants.FREQUENCY_MONTHLY);
			freqPicker.setItems(freqOptions);
			// Frequency starts at the definition's recurrence; one-time hides the end-date
			// controls here and in the change callback, because submit then uses the start date as
			// the end date.
			freqPicker.setCurrentValue(actionPointDefinition.getRecurrence());
			if (freqPicker.getText().equalsIgnoreCase(Constants.FREQUENCY_ONE_TIME)) {
				endDateLabel.setVisibility(View.GONE);
				endDatePicker.setVisibility(View.GONE);
			}
			freqPicker.setOnChangeCallback(new FaithsharePicker.Callback() {
				public void doCallback() {
					if (freqPicker.getText().equalsIgnoreCase(Constants.FREQUENCY_ONE_TIME)) {
						endDateLabel.setVisibility(View.GONE);
						endDatePicker.setVisibility(View.GONE);
					} else {
						endDateLabel.setVisibility(View.VISIBLE);
						endDatePicker.setVisibility(View.VISIBLE);
					}
				}
			});

            descriptionField = (EditText) row.findViewById(R.id.descriptionField);
            descriptionField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // On gaining focus, a task runs 200 ms later and asks for focus again, but
                    // only if no position is recorded yet or the recorded one is still the
                    // selected row; losing focus clears the record.
                    if (hasFocus) {
                        // re-request focus on the selected row after a short delay
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (lastFocussedPosition == -1 || lastFocussedPosition == selectedRow) {
                                    lastFocussedPosition = selectedRow;
                                    descriptionField.requestFocus();
                                }
                            }
                        }, 200);
                    } else {
                        lastFocussedPosition = -1;
                    }
                }
            });

            // Text is set before the watcher is attached, so loading the saved slot does not write
            // back through the watcher.
            descriptionField.setText(descriptionsToUpdate[selectedRow]);
			descriptionField.addTextChangedListener(new TextWatcher() {
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
                    // Writes into the slot of whichever row is selected when the text changes, so
                    // the text survives collapsing and reopening the row.
                    descriptionsToUpdate[selectedRow] = s.toString();
				}
				public void afterTextChanged(Editable s) {
				}
			});

			// Setup SAVE button
			FontAwesomeButton saveButton = (FontAwesomeButton) row.findViewById(R.id.saveBtn);
			saveButton.getButton().setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					submitActionPoint(row, actionPointDefinition);
				}
			});
		}
	}

    /**
     * Sends the expanded row's values for one definition as a JSON POST, then updates local
     * storage from the reply; the row must still hold the pickers and field that
     * setupHighlightedRow built.
     */
    protected void submitActionPoint(final ViewGroup row, final ActionPointDefinition actionPointDefinition) {
        // Returns without a request while one is running or when the online check fails.
        if (loading || !isOnline(true)) {
            return;
        }

        loading = true;
        descriptionField = (EditText) row.findViewById(R.id.descriptionField);

        // hide keyboard.
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(descriptionField.getWindowToken(),0);

        AsyncHttpClient client = new AsyncHttpClient();
        // Requests time out after 30 seconds, which ends in the failure callbacks.
        client.setTimeout(30000);
        JSONRequestParams params = new JSONRequestParams();
        params.put("contact_id", contact.getContactId());
        params.put("preset_id", actionPointDefinition.getActionPointDefinitionId());
        params.put("title", actionPointDefinition.getTitle());
        params.put("status", Constants.ACTION_POINT_STATUS_ACTIVE);

        SimpleDateFormat format = new SimpleDateFormat("MMMM d, yyyy");
        // Picker text such as "MMMM d, yyyy" is parsed and re-sent as "yyyy-MM-dd HH:mm:ss";
        // parsed values carry no time, so the server gets 00:00:00.
        SimpleDateFormat formatFinal = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        FaithsharePicker freqPicker = (FaithsharePicker)row.findViewById(R.id.freqPicker);
        FaithsharePicker startDatePicker = (FaithsharePicker)row.findViewById(R.id.startDatePicker);
        FaithsharePicker endDatePicker = (FaithsharePicker)row.findViewById(R.id.endDatePicker);

        // An empty description is left out of the request rather than sent blank.
        if (!descriptionField.getText().toString().isEmpty()) {
            params.put("description", descriptionField.getText().toString());
        }
        params.put("recurrence", freqPicker.getText());

        Date dateStart = null;
        // If the start text does not parse, the error is logged, dateStart stays null and no
        // date_start is sent.
        try {
            dateStart = format.parse(startDatePicker.getText());
            params.put("date_start", formatFinal.format(dateStart));
        } catch(Exception e) {
            Log.e("date", "could not parse start date");
        }

        // One-time action points get an end date equal to the start date; other frequencies use
        // the end picker.
        if (freqPicker.getText().equalsIgnoreCase(Constants.FREQUENCY_ONE_TIME)) {
            params.put("date_end", formatFinal.format(dateStart));
        } else {
            try {
                Date dateEnd = format.parse(endDatePicker.getText());
                params.put("date_end", formatFinal.format(dateEnd));
            } catch (Exception e) {
                Log.e("date", "could not parse end date");
            }
        }

        // A definition already used by the contact goes to "save" with its local action point id
        // if one is found; otherwise "create" is called.
        String endpoint = "create";
        if (usedActionPointDefinitions.contains(actionPointDefinition.getActionPointDefinitionId())) {
            endpoint = "save";
            ActionPoint actionPoint = ActionPoint.getByContactAndActionPointDefinition(contact.getContactId(), actionPointDefinition.getActionPointDefinitionId());
            if (actionPoint != null) {
                params.put("action_point_id", actionPoint.getActionPointId());
            }
        }

        final String url = Constants.BASE_URL + "action_point/" + endpoint;
        showLoading();
        JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Gson gets the feed's own deserializer for ActionPointJson and the app's JSON
                // date format before parsing the reply.
                GsonBuilder gsonb = new GsonBuilder();
                gsonb.registerTypeAdapter(ActionPointJson.class, new EditActionPointInstanceFeed.DataDeserializer());
                gsonb.setDateFormat(Constants.JSON_DATE_FORMAT);
                Gson gson = gsonb.create();

                EditActionPointInstanceFeed feed;
                feed = gson.fromJson(response.toString(), EditActionPointInstanceFeed.class);

                // An error flag of 1 shows the server message and leaves the row expanded so the
                // user can retry.
                if (feed.error == 1) {
                    loading = false;
                    hideLoading();
                    FaithshareAlertDialog.createAndShow(getActivity(), "ERROR", feed.msg, "OK", null, null, null);
                } else {

                    // Reuses the local action point with the returned id or makes a new one tied
                    // to this contact and definition. Server fields are merged first, then title,
                    // a non-empty description and the frequency are taken from the local values.
                    ActionPoint actionPoint = ActionPoint.getById(feed.data.id);
                    if (actionPoint == null) {
                        actionPoint = new ActionPoint();
                        actionPoint.setContactId(contact.getContactId());
                        actionPoint.setActionPointDefinitionId(actionPointDefinition.getActionPointDefinitionId());
                    }
                    actionPoint.mergeJson(feed.data);
                    // some local values to add.
                    actionPoint.setTitle(actionPointDefinition.getTitle());
                    if (!descriptionField.getText().toString().isEmpty()) {
                        actionPoint.setDescription(descriptionField.getText().toString());
                    }
                    // Recurrence is stored from the frequency picker, the value that was sent.
                    actionPoint.setRecurrence(((FaithsharePicker) row.findViewById(R.id.freqPicker)).getText());
                    actionPoint.save();

                    // Clears this action point's stored instances for the contact before saving
                    // the ones in the reply, so local instances follow the server's list.
                    ActionPointInstance.deleteContactAndActionPoint(contact.getContactId(), actionPoint.getActionPointId());

                    if (feed.data.instances != null) {
                        for (ActionPointInstanceJson apij : feed.data.instances) {
                            ActionPointInstance actionPointInstance = ActionPointInstance.getByActionPointAndId(actionPoint.getActionPointId(), apij.id);
                            if (actionPointInstance == null) {
                                actionPointInstance = new ActionPointInstance();
                                actionPointInstance.setAccount(Account.getLoggedInUser());
                                actionPointInstance.setContact(contact);
                            }
                            actionPointInstance.mergeJson(apij);
                            actionPointInstance.setActionPoint(actionPoint);
                            actionPointInstance.save();
                        }
                    }

                    // Reminders are rescheduled only after the action point and instances are
                    // saved, so they see the new data.
                    DataManager.getInstance(getMainApplication()).scheduleLocalReminders();

                    // Marking the definition used turns its dot red and routes the next save to
                    // "save"; the refresh then draws every row collapsed.
                    usedActionPointDefinitions.add(actionPointDefinition.getActionPointDefinitionId());
                    selectedRow = -1;
                    ((ActionPointAdapter)listView.getAdapter()).notifyDataSetChanged();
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
                // JSON failures are sent to the string overload so both kinds of failure end the
                // same way.
                onFailure(statusCode, headers, (String) null, throwable);
            }
        };

        // Authorization headers are set before the POST, whose body is the JSON entity built from
        // params.
        DataManager.setAuthorizationHeaders(client);
        client.post(getActivity(), url, null, params.getStringEntity(), "application/json", responseHandler);
    }


	/**
	 * Caches a plain row's looked-up views; it is stored as the row's tag so getView can tell a
	 * reusable plain row from the other layouts.
	 */
	protected class ViewHolderItem {
		TextView label;
        TextView statusLabel;
		ImageView imageView;
	}

}
