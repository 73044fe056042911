/*
 * Shows one contact in two tabs: a swipeable list of the contact's active action point instances,
 * and a list of its profile details, plus buttons that open the edit, notes and add-action-point
 * screens. onCreateView reads the contact from the fragment arguments, loads its action points
 * into a shared list and wires both adapters; onResume fills the header and avatar and reapplies
 * the current tab. Swipes reach onSwipe through SwipeActionAdapter, which calls changeActionPoint
 * to post a hide or a completion to the server and, on success, saves locally and refills the
 * list. The delete menu item asks for confirmation, posts a delete and returns to the root screen.
 */
package com.bradabex.faithshare;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bradabex.faithshare.db.ActionPointInstance;
import com.bradabex.faithshare.db.Contact;
import com.bradabex.faithshare.feeds.EditActionPointInstanceFeed;
import com.bradabex.faithshare.feeds.EditContactFeed;
import com.bradabex.faithshare.feeds.models.AccountJson;
import com.bradabex.faithshare.swipeactionadapter.SwipeActionAdapter;
import com.bradabex.faithshare.swipeactionadapter.SwipeDirection;
import com.bradabex.faithshare.util.CustomFont;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

public class ContactFragment extends BaseFragment implements SwipeActionAdapter.SwipeActionListener {
	public static String TAB_ACTION_POINTS = "actionPoints";
	public static String TAB_PROFILE       = "profile";
	/**
	 * Which tab is shown; kept across onResume so the fragment comes back on the same tab, and
	 * checked by hasActions and shouldDismiss so swipes only act on the action points tab.
	 */
	protected String currentTab = TAB_ACTION_POINTS;
	protected TextView apTab;
	protected TextView profileTab;
	protected View apContent;
	protected View profileContent;
	protected Contact contact;
	protected ListView profileListView;
	protected ListView actionPointListView;
	/**
	 * Set while a contact delete request is in flight so a second confirmation cannot start a
	 * duplicate request; cleared on both success and failure.
	 */
	protected boolean loading;
	/**
	 * Backing list for ActionPointAdapter; reloadData clears and refills this same instance so the
	 * adapter keeps seeing it, and row positions from clicks and swipes index into it.
	 */
	protected List<ActionPointInstance> actionPoints;
	/**
	 * Backing list for ContactInfoAdapter, one map per profile row, rebuilt in place by its
	 * reloadData.
	 */
	protected List<Map<String, String>> contactInfo;
	/**
	 * Position of the expanded (highlighted) action point row, or -1 when none is expanded;
	 * getView draws that position with the highlight layout.
	 */
	protected Integer selectedRow = -1;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		rootView = (ViewGroup) inflater.inflate(R.layout.fragment_contact, container, false);
		getActivity().setTitleColor(selectedRow);
		apTab = (TextView) rootView.findViewById(R.id.actionPointTab);
		profileTab = (TextView) rootView.findViewById(R.id.profileTab);
		apContent = rootView.findViewById(R.id.actionPointsContent);
		profileContent = rootView.findViewById(R.id.profileContent);

		apTab.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				clickedActionPointsTab();
			}
		});
		profileTab.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				clickedProfileTab();
			}
		});
		// A "contact" argument is required in practice, because contact is dereferenced below when
		// the action points are loaded.
		if (getArguments().containsKey("contact")) {
			contact = (Contact) getArguments().getSerializable("contact");
		}

		actionPointListView = (ListView) rootView.findViewById(R.id.actionPointsListView);
		profileListView     = (ListView) rootView.findViewById(R.id.profileListView);

		// Only active instances for this contact are loaded; the same query is repeated by
		// ActionPointAdapter.reloadData after a change.
		actionPoints = ActionPointInstance.getActiveByContact(contact.getContactId());
		actionPointListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ActionPointInstance actionPoint = actionPoints.get(position);
				// Active rows open the status screen; any other status toggles the row's expanded
				// state instead. Example: tapping row 2 sets selectedRow to 2, tapping it again
				// sets it back to -1.
				if (actionPoint.getStatus().equalsIgnoreCase(Constants.ACTION_POINT_STATUS_ACTIVE)) {
					Bundle bundle = new Bundle();
					bundle.putSerializable("actionPointInstance", actionPoint);
					getMainActivity().loadFragment(ActionPointStatusFragment.class, bundle);
				} else {
					if (selectedRow == position) {
						selectedRow = -1;
					} else {
						selectedRow = position;
					}
					getActivity().setTitleColor(selectedRow);
					// The list's adapter is the swipe wrapper, so the inner ActionPointAdapter is
					// unwrapped to redraw the rows with the new selection.
					SwipeActionAdapter ad = (SwipeActionAdapter) actionPointListView.getAdapter();
					ActionPointAdapter adapter = (ActionPointAdapter) ad.getAdapter();
					adapter.notifyDataSetChanged();
				}
			}
		});
		// ActionPointAdapter is wrapped in SwipeActionAdapter, which calls back into hasActions,
		// shouldDismiss and onSwipe on this fragment.
		SwipeActionAdapter actionPointAdapter = new SwipeActionAdapter((new ActionPointAdapter(actionPoints)));
		actionPointAdapter.setSwipeActionListener(this).setDimBackgrounds(false).setListView(actionPointListView);
		actionPointListView.setAdapter(actionPointAdapter);
		// Each swipe direction gets its own background layout revealed under the row while it is
		// dragged.
		actionPointAdapter.addBackground(SwipeDirection.DIRECTION_NORMAL_LEFT, R.layout.row_bg_left)
		   .addBackground(SwipeDirection.DIRECTION_NORMAL_RIGHT, R.layout.row_bg_right);

		contactInfo = new ArrayList<Map<String, String>>();
		// The ContactInfoAdapter constructor fills contactInfo immediately and refreshes the
		// contact field from the database.
		profileListView.setAdapter(new ContactInfoAdapter(contactInfo));
		profileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Bundle bundle = new Bundle();
				bundle.putSerializable("contact", contact);
				getMainActivity().loadFragment(EditContactFragment.class, bundle);
			}
		});

		FontAwesomeButton profileButton = (FontAwesomeButton) rootView.findViewById(R.id.profileBtn);
		profileButton.getButton().setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Bundle bundle = new Bundle();
				bundle.putSerializable("contact", contact);
				getMainActivity().loadFragment(EditContactFragment.class, bundle);
			}
		});

		FontAwesomeButton notesButton = (FontAwesomeButton) rootView.findViewById(R.id.notesBtn);
		notesButton.getButton().setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Bundle bundle = new Bundle();
				bundle.putSerializable("contact", contact);
				getMainActivity().loadFragment(NotesFragment.class, bundle);
			}
		});

		FontAwesomeButton actionPointsButton = (FontAwesomeButton) rootView.findViewById(R.id.actionPointsBtn);
		actionPointsButton.getButton().setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Bundle bundle = new Bundle();
				bundle.putSerializable("contact", contact);
				getMainActivity().loadFragment(AddActionPointsFragment.class, bundle);
			}
		});

		// Lets onCreateOptionsMenu add the delete item to the action bar.
		setHasOptionsMenu(true);
		return rootView;
	}

	public void onResume() {
		super.onResume();
		// Header text is the contact name in upper case.
		if (contact != null) {
			setHeaderTitle(contact.getName().toUpperCase());

			// Image options: a large corner radius rounds the avatar, the same placeholder
			// drawable covers loading, empty URI and failure, and bitmaps are cached in memory
			// using the lighter RGB_565 format.
			DisplayImageOptions options = new DisplayImageOptions.Builder()
													.displayer(new RoundedBitmapDisplayer(1000))
													.showImageOnLoading(R.drawable.contact_rounded)
													.showImageForEmptyUri(R.drawable.contact_rounded)
													.showImageOnFail(R.drawable.contact_rounded)
													.cacheInMemory(true)
													.bitmapConfig(Bitmap.Config.RGB_565)
			 								.build();
			ImageView imageView = (ImageView) rootView.findViewById(R.id.imageView);
			if (contact.getProfile_image() != null) {
				ImageLoader.getInstance().displayImage(contact.getProfile_image(), imageView, options);
			} else {
				ImageLoader.getInstance().displayImage("drawable://2130837628", imageView, options);
			}
		}

		// Reapplying the tab restores its colors and visibility; on the action points tab this
		// also clears selectedRow.
		if (currentTab.equalsIgnoreCase(TAB_ACTION_POINTS)) {
			clickedActionPointsTab();
		} else if (currentTab.equalsIgnoreCase(TAB_PROFILE)) {
			clickedProfileTab();
		}
	}

	public void onCreateOptionsMenu(  Menu menu, MenuInflater inflater ) {
		inflater.inflate( R.menu.delete, menu );
		super.onCreateOptionsMenu( menu, inflater );
	}

	/**
	 * Returns true for the delete item whatever the user then chooses in the dialog; other items
	 * go to the superclass.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;
		if (item.getItemId() == R.id.action_delete) {
			// Deletion only starts from the OK callback; CANCEL just closes the dialog.
			FaithshareAlertDialog.createAndShow(getActivity(), "CONFIRM", "Do you want to delete this contact?", "OK", new FaithshareAlertDialog.Callback() {
					public void doCallback() {
						deleteContact();
					}
				}, "CANCEL", new FaithshareAlertDialog.Callback() {
					public void doCallback() {
						// do nothing
					}
				});
		} else {
			retVal = super.onOptionsItemSelected(item);
		}

		return retVal;
	}

	/**
	 * The active tab gets a white background and the other the background color; selectedRow is
	 * reset here, but the list is not redrawn until its adapter is next notified.
	 */
	protected void clickedActionPointsTab() {
		currentTab = TAB_ACTION_POINTS;
		apTab.setBackgroundColor(getResources().getColor(R.color.white));
		profileTab.setBackgroundColor(getResources().getColor(R.color.background_color));
		selectedRow = -1;
		apContent.setVisibility(View.VISIBLE);
		profileContent.setVisibility(View.GONE);
	}

	protected void clickedProfileTab() {
		currentTab = TAB_PROFILE;
		apTab.setBackgroundColor(getResources().getColor(R.color.background_color));
		profileTab.setBackgroundColor(getResources().getColor(R.color.white));
		apContent.setVisibility(View.GONE);
		profileContent.setVisibility(View.VISIBLE);
	}

	protected void deleteContact() {
		// Skipped when a delete is already running or isOnline(true) reports no connection.
		if (!loading && isOnline(true)) {
			loading = true;
			showLoading();

			AsyncHttpClient client = new AsyncHttpClient();
			// Timeout in milliseconds, so 30 seconds.
			client.setTimeout(30000);
			String url = Constants.BASE_URL + "contact/delete";
			JSONRequestParams params = new JSONRequestParams();
			params.put("contact_id", contact.getContactId());

			JsonHttpResponseHandler handler = new JsonHttpResponseHandler() {
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					GsonBuilder gsonb = new GsonBuilder();
					gsonb.registerTypeAdapter(EditContactFeed.Data.class, new EditContactFeed.DataDeserializer());
					gsonb.setDateFormat(Constants.JSON_DATE_FORMAT);
					Gson gson = gsonb.create();
					EditContactFeed feed = gson.fromJson(response.toString(), EditContactFeed.class);
					// Any error value other than 1 counts as success: the local record is deleted
					// and navigation pops to the root screen, since this contact no longer exists.
					if (feed.error != 1) {
						Contact delContact = Contact.getByContactId(contact.getContactId());
						delContact.delete();
						getMainActivity().popToRoot();
					}
					loading = false;
					hideLoading();
				}

				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
					loading = false;
					hideLoading();
				}

				public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
					// JSON error responses are routed to the string overload so both failure kinds
					// clear the loading state the same way.
					onFailure(statusCode, headers, (String) null, error);
				}
			};

			DataManager.setAuthorizationHeaders(client);
			client.post(getActivity(), url, null, params.getStringEntity(), "application/json", handler);
		}
	}

	/**
	 * Posts one action point instance to the server, either hiding it (bIsDelete true) or marking
	 * it complete. The in-memory object is changed before the request and only saved locally when
	 * the response reports no error; on error or failure it is not saved and the list is not
	 * reloaded. There is no in-flight guard, so each swipe sends its own request.
	 */
	public void changeActionPoint(final ActionPointInstance actionPointInstance, final boolean bIsDelete) {
		AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(30000);
		JSONRequestParams params = new JSONRequestParams();

		params.put("contact_id", actionPointInstance.getContact().getContactId());
		params.put("action_point_id", actionPointInstance.getActionPointId());
		params.put("instance_id", actionPointInstance.getActionPointInstanceId());
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// The instance date is sent in the pattern year-month-day then 24-hour time.
		params.put("date_time", sdf.format(actionPointInstance.getDateTime()));
		if (bIsDelete) {
			actionPointInstance.setHidden(true);
			params.put("hidden", "true");
		} else {
			actionPointInstance.setStatus(Constants.ACTION_POINT_STATUS_COMPLETE);
			params.put("hidden", "false");
		}
		// Status is read after the branch, so a completion sends the complete status and a hide
		// sends whatever status the instance already had.
		params.put("status", actionPointInstance.getStatus());

		String url = Constants.BASE_URL + "action_point_instance/save";
		showLoading();
		JsonHttpResponseHandler handler = new JsonHttpResponseHandler() {
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				GsonBuilder gsonb = new GsonBuilder();
				gsonb.registerTypeAdapter(AccountJson.class, new EditActionPointInstanceFeed.DataDeserializer());
				gsonb.setDateFormat(Constants.JSON_DATE_FORMAT);
				Gson gson = gsonb.create();
				EditActionPointInstanceFeed feed = gson.fromJson(response.toString(), EditActionPointInstanceFeed.class);
				if (feed.error == 1) {
					hideLoading();
				} else {
					actionPointInstance.save();
					// After a successful change the expanded row is collapsed and the list is
					// refilled from the database, so hidden or completed instances drop out of it
					// if getActiveByContact excludes them.
					selectedRow = -1;
					getActivity().setTitleColor(selectedRow);
					SwipeActionAdapter ad = (SwipeActionAdapter) actionPointListView.getAdapter();
					ActionPointAdapter adapter = (ActionPointAdapter) ad.getAdapter();
					adapter.reloadData();
					hideLoading();
				}
			}

			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
				hideLoading();
			}

			public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
				onFailure(statusCode, headers, (String) null, error);
			}
		};

		DataManager.setAuthorizationHeaders(client);
		client.post(getActivity(), url, null, params.getStringEntity(), "application/json", handler);
	}

	/**
	 * Swipes are only allowed on the action points tab and never on the expanded row. A left swipe
	 * is always allowed there; a right swipe only on rows whose status is not complete. Example:
	 * on the action points tab with selectedRow -1, a right swipe on a complete row returns false,
	 * on an active row true.
	 */
	public boolean hasActions(int position, SwipeDirection direction) {
		if (currentTab.equalsIgnoreCase(TAB_ACTION_POINTS) && position != selectedRow) {
			if (direction.isLeft()) return true;
			ActionPointInstance actionPoint = actionPoints.get(position);
			if (actionPoint.getStatus().equalsIgnoreCase(Constants.ACTION_POINT_STATUS_COMPLETE)) return false;
			if (direction.isRight()) return true;
		}

		return false;
	}

	public boolean shouldDismiss(int position, SwipeDirection direction) {
		// Only a normal left swipe dismisses the row; a far-left swipe still hides the instance in
		// onSwipe but the row is not dismissed by the swipe adapter.
		return (currentTab.equalsIgnoreCase(TAB_ACTION_POINTS) && direction == SwipeDirection.DIRECTION_NORMAL_LEFT);
	}

	/**
	 * positionList and directionList are parallel arrays; left swipes hide an instance and right
	 * swipes complete it. Each position is read from actionPoints before the requests finish,
	 * since the list is refilled only in their success callbacks.
	 */
	public void onSwipe(int[] positionList, SwipeDirection[] directionList) {
		for (int i=0; i<positionList.length; i++) {
			SwipeDirection direction = directionList[i];
			int position = positionList[i];
			ActionPointInstance actionPointInstance = actionPoints.get(position);

			if (direction == SwipeDirection.DIRECTION_FAR_LEFT || direction == SwipeDirection.DIRECTION_NORMAL_LEFT) {
				changeActionPoint(actionPointInstance, true);
			} else if (direction == SwipeDirection.DIRECTION_FAR_RIGHT || direction == SwipeDirection.DIRECTION_NORMAL_RIGHT) {
				changeActionPoint(actionPointInstance, false);
			}

			SwipeActionAdapter ad = (SwipeActionAdapter) actionPointListView.getAdapter();
			ad.notifyDataSetChanged();
		}
	}

	/**
	 * Cached views of a normal action point row, stored as the row's tag so recycled rows skip
	 * findViewById.
	 */
	protected static class ViewHolderItem {
		TextView label;
		TextView subLabel;
		TextView statusLabel;
		ImageView imageView;
	}

	/**
	 * Cached views of a profile row, stored the same way.
	 */
	protected static class ContactViewHolderItem {
		TextView label;
		TextView subLabel;
	}

	protected class ActionPointAdapter extends ArrayAdapter<ActionPointInstance> {

		public ActionPointAdapter(List<ActionPointInstance> actionPoints) {
			super(getActivity(), R.layout.list_actionpoint_item, actionPoints);
		}

		/**
		 * Refills the shared actionPoints list in place from the database and redraws.
		 */
		public void reloadData() {
			actionPoints.clear();
			actionPoints.addAll(ActionPointInstance.getActiveByContact(contact.getContactId()));
			notifyDataSetChanged();
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final ActionPointInstance actionPointInstance = getItem(position);
			View result = null;

			// The expanded row is inflated fresh each time and carries no ViewHolderItem tag, so
			// when it is later recycled for a normal row the else branch inflates a new normal row
			// instead of reusing it.
			if (selectedRow == position) {
				ViewGroup global = (ViewGroup)inflater.inflate(R.layout.list_actionpoint_highlight, parent, false);
				result = global;

				TextView label = (TextView) global.findViewById(R.id.label);
				TextView subLabel = (TextView) global.findViewById(R.id.subLabel);
				label.setText(actionPointInstance.getActionPoint().getTitle());
				// Date shown as abbreviated weekday, abbreviated month and day of month.
				SimpleDateFormat sdf = new SimpleDateFormat("E MMM d");
				subLabel.setText(sdf.format(actionPointInstance.getDateTime()));

				Button btnNote = (Button) global.findViewById(R.id.btnNote);
				Button btnProfile = (Button) global.findViewById(R.id.btnProfile);
				Button btnDelete = (Button) global.findViewById(R.id.btnDelete);
				btnDelete.setTypeface(CustomFont.getFontAwesome(getActivity()));
				btnDelete.setText(Html.fromHtml(getResources().getString(R.string.fa_x)));

				btnProfile.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						Bundle bundle = new Bundle();
						bundle.putSerializable("contact", actionPointInstance.getContact());
						getMainActivity().loadFragment(EditContactFragment.class, bundle);
					}
				});

				btnNote.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						Bundle bundle = new Bundle();
						bundle.putSerializable("contact", actionPointInstance.getContact());
						bundle.putSerializable("actionPointInstance", actionPointInstance);
						getMainActivity().loadFragment(EditNoteFragment.class, bundle);
					}
				});

				btnDelete.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						// The delete button hides the instance through the same path as a left
						// swipe.
						changeActionPoint(actionPointInstance, true);
					}
				});
			} else {
				ViewHolderItem viewHolderItem;
				if (convertView != null && convertView.getTag() instanceof ViewHolderItem) {
					viewHolderItem = (ViewHolderItem)convertView.getTag();
				} else {
					convertView = inflater.inflate(R.layout.list_actionpoint_item, parent, false);
					viewHolderItem = new ViewHolderItem();

					viewHolderItem.label = (TextView) convertView.findViewById(R.id.label);
					viewHolderItem.subLabel = (TextView) convertView.findViewById(R.id.subLabel);
					viewHolderItem.statusLabel = (TextView) convertView.findViewById(R.id.statusLabel);
					viewHolderItem.imageView = (ImageView) convertView.findViewById(R.id.imageView);
					convertView.setTag(viewHolderItem);
				}

				result = convertView;
				// Rows whose instance or action point is null keep whatever text the recycled view
				// already had.
				if (actionPointInstance != null &&
						actionPointInstance.getActionPoint() != null &&
						viewHolderItem != null) {
					viewHolderItem.label.setText(actionPointInstance.getActionPoint().getTitle());
					SimpleDateFormat sdf = new SimpleDateFormat("E MMM d");
					viewHolderItem.subLabel.setText(sdf.format(actionPointInstance.getDateTime()));
					// Complete rows show a check with a light gray circle; other rows show an
					// exclamation mark, in red if their date is already past and in dark gray
					// otherwise.
					if (actionPointInstance.getStatus().equalsIgnoreCase(Constants.ACTION_POINT_STATUS_COMPLETE)) {
						viewHolderItem.statusLabel.setText(Html.fromHtml(getResources().getString(R.string.fa_check)));
						viewHolderItem.imageView.setImageResource(R.drawable.circle_light_gray);
						viewHolderItem.label.setTextColor(getResources().getColor(R.color.text_color));
						viewHolderItem.subLabel.setTextColor(getResources().getColor(R.color.text_color));
					} else {
						viewHolderItem.statusLabel.setText(Html.fromHtml(getResources().getString(R.string.fa_exclaimation)));
						if (actionPointInstance.getDateTime().before(new Date())) {
							viewHolderItem.imageView.setImageResource(R.drawable.circle_red);
							viewHolderItem.label.setTextColor(getResources().getColor(R.color.red));
							viewHolderItem.subLabel.setTextColor(getResources().getColor(R.color.red));
						} else {
							viewHolderItem.imageView.setImageResource(R.drawable.circle_dark_gray);
							viewHolderItem.label.setTextColor(getResources().getColor(R.color.text_color));
							viewHolderItem.subLabel.setTextColor(getResources().getColor(R.color.text_color));
						}
					}
				}
			}
			return result;
		}
	}

	protected class ContactInfoAdapter extends ArrayAdapter<Map<String, String>> {

		public ContactInfoAdapter(List<Map<String, String>> contactInfo) {
			super(getActivity(), R.layout.list_contact_info, contactInfo);

			reloadData();
		}

		/**
		 * Reloads the contact from the database (replacing the fragment's contact field) and
		 * builds up to three rows: phone and email only when non-empty, birthday only when set.
		 * With no such details the list is empty.
		 */
		public void reloadData() {
			contactInfo.clear();
			contact = Contact.getByContactId(contact.getContactId());
			if (contact.getPhone() != null && !contact.getPhone().isEmpty()) {
				addInfo("PHONE", contact.getPhone());
			}
			if (contact.getEmail() != null && !contact.getEmail().isEmpty()) {
				addInfo("EMAIL", contact.getEmail());
			}
			if (contact.getBirthday() != null) {
				// Birthday shown as abbreviated month, two-digit day and four-digit year.
				SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");
				addInfo("BIRTHDAY", sdf.format(contact.getBirthday()));
			}
			notifyDataSetChanged();
		}

		/**
		 * The caption is stored under the "subLabel" key and the value under "label", so getView
		 * shows the value in the label view and the caption in the subLabel view.
		 */
		public void addInfo(String label, String subLabel) {
			Map<String, String> info = new HashMap<String, String>();
			info.put("subLabel", label);
			info.put("label", subLabel);

			contactInfo.add(info);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ContactViewHolderItem viewHolderItem;


			Map<String, String> item = getItem(position);

			View result = null;
			// Views without a ContactViewHolderItem tag are not reused, so a fresh row is inflated
			// for them.
			if (convertView == null || !(convertView.getTag() instanceof ContactViewHolderItem)) {

				convertView = inflater.inflate(R.layout.list_contact_info, parent, false);
				viewHolderItem = new ContactViewHolderItem();

				viewHolderItem.label = (TextView) convertView.findViewById(R.id.label);
				viewHolderItem.subLabel = (TextView) convertView.findViewById(R.id.subLabel);
				convertView.setTag(viewHolderItem);
			} else {
				viewHolderItem = (ContactViewHolderItem)convertView.getTag();
			}
			result = convertView;
			if (item != null) {
				viewHolderItem.label.setText(item.get("label"));
				viewHolderItem.subLabel.setText(item.get("subLabel"));
			}

			return result;
		}
	}
}
