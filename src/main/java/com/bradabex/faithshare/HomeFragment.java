/*
 * Shows the home screen with three tabs (action points, people and content), each backed by its
 * own list adapter over a shared list field that it refills from the local store. onCreateView
 * only wires the tab bar and buttons; onResume picks the current tab, reloads its adapter, starts
 * a server sync when online, and handles the payment-required flow. On the action points tab,
 * swiping or the delete button calls changeActionPoint, which posts the change to the server and
 * saves the local record only after a reply without an error. The three tab handlers must run
 * after onCreateView, because they use the views it looks up.
 */
package com.bradabex.faithshare;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bradabex.faithshare.db.Account;
import com.bradabex.faithshare.db.ActionPointInstance;
import com.bradabex.faithshare.db.Contact;
import com.bradabex.faithshare.db.Content;
import com.bradabex.faithshare.db.Organization;
import com.bradabex.faithshare.feeds.EditActionPointInstanceFeed;
import com.bradabex.faithshare.feeds.models.AccountJson;
import com.bradabex.faithshare.swipeactionadapter.SwipeActionAdapter;
import com.bradabex.faithshare.swipeactionadapter.SwipeDirection;
import com.bradabex.faithshare.util.CustomFont;
import com.bradabex.faithshare.util.JSONRequestParams;
import com.bradabex.faithshare.view.FontAwesomeButton;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import io.intercom.android.sdk.Intercom;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class HomeFragment extends BaseFragment implements SwipeActionAdapter.SwipeActionListener {

	/**
	 * Decides which tab onResume rebuilds; updateTopbar may switch it from content back to action
	 * points when there is no content to show.
	 */
	protected String currentTab = TAB_ACTIONPOINTS;
	protected TextView actionPointBtn;
	protected TextView peopleBtn;
	protected TextView contentBtn;
	protected View noActionPoints;
	protected View noContacts;

	protected ListView listView;

	/**
	 * Replaced by a fresh query on each reload, unlike the lists below, which are cleared and
	 * refilled in place.
	 */
	protected List<ActionPointInstance> allActionPoints;
	/**
	 * The ArrayAdapter is built on this same list object, so it is changed only with clear and
	 * add. Assigning a new list would leave the adapter showing the old one.
	 */
	protected List<ActionPointInstance> filteredActionPoints = new ArrayList<ActionPointInstance>();
	public List<Contact> contacts = new ArrayList<Contact>();
	public List<Content> contents = new ArrayList<Content>();
	/**
	 * A list position, not an index into filteredActionPoints: position 3 is the item at index 2,
	 * because row 0 is the filter header. A value of -1 means no row is expanded.
	 */
	public int selectedRow = -1;
	protected String filter = FILTER_TODAY;

	public static final String TAB_CONTENT = "content";
	public static final String TAB_PEOPLE = "people";
	public static final String TAB_ACTIONPOINTS = "actionPoints";

	public static final String FILTER_TODAY = "Today";
	public static final String FILTER_THIS_WEEK = "This Week";

	/**
	 * Set on the first resume that sees a payment request, so that the next resume logs the user
	 * out instead of opening the payment screen again.
	 */
	protected boolean bIsOpenedStripeWindow = false;
	/**
	 * Request code passed to startActivityForResult when the payment screen is opened.
	 */
	protected int payment_request_code = 1001;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// Inflated with attachToRoot false, because the fragment manager attaches the returned
		// view itself.
		rootView = (ViewGroup) inflater.inflate(R.layout.fragment_home, container, false);

		// Setup UI
		setHeaderTitle(null);

		// Lets onCreateOptionsMenu below be called, so the main menu is inflated into the toolbar.
		setHasOptionsMenu(true);
		getMainActivity().loadRightMenu();

		getActivity().setTitleColor(selectedRow);

		listView = (ListView) rootView.findViewById(R.id.listView);
		noActionPoints = rootView.findViewById(R.id.noActionPoints);
		noContacts = rootView.findViewById(R.id.noContacts);

		// Both empty-state views start hidden. The adapter that onResume installs decides which of
		// them to show.
		noActionPoints.setVisibility(View.GONE);
		noContacts.setVisibility(View.GONE);

		actionPointBtn = (TextView) rootView.findViewById(R.id.actionPointBtn);
		actionPointBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				clickedActionPoints();
			}

		});

		peopleBtn = (TextView) rootView.findViewById(R.id.peopleBtn);
		peopleBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				clickedPeople();
			}

		});

		contentBtn = (TextView) rootView.findViewById(R.id.contentBtn);
		contentBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				clickedContent();
			}

		});

		// The add-contact buttons here and inside the lists all open the same AddContactFragment.
		FontAwesomeButton addContactBtn = (FontAwesomeButton) rootView.findViewById(R.id.btnAddContact);
		addContactBtn.getButton().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				getMainActivity().loadFragment(AddContactFragment.class, null);
			}

		});

		FontAwesomeButton addContactActionPointsBtn = (FontAwesomeButton) rootView
				.findViewById(R.id.btnAddContactActionPoints);
		addContactActionPointsBtn.getButton().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				getMainActivity().loadFragment(AddContactFragment.class, null);
			}

		});

		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.main, menu);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onResume() {
		super.onResume();

		getMainActivity().getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		getMainActivity().getLeftDrawer().getMenuAdapter().reloadData();

		// Sync with the server when online
		if (isOnline(false)) {
			// The sync runs in addition to the local reload below, not instead of it. The screen
			// first shows local data, and onSuccess refreshes it once the server data is in.
			DataManager.getInstance(getMainApplication()).doSync(new DataManager.DataManagerTask() {
				@Override
				public void onStart() {
					// Loading is shown and hidden through a posted Runnable rather than called
					// directly from the callback.
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							showLoading();
						}
					});
				}

				@Override
				public void onSuccess() {
					// The action points and people tabs re-query their lists, then updateTopbar
					// recomputes the content tab from the stored contents.
					if (currentTab.equalsIgnoreCase(TAB_ACTIONPOINTS)) {
						SwipeActionAdapter adapter = (SwipeActionAdapter) listView.getAdapter();
						((ActionPointAdapter) adapter.getAdapter()).reloadData();
					} else if (currentTab.equalsIgnoreCase(TAB_PEOPLE)) {
						((ContactAdapter) listView.getAdapter()).reloadData();
					}

					updateTopbar();

					new Handler().post(new Runnable() {
						@Override
						public void run() {
							hideLoading();
						}
					});
				}

				@Override
				public void onError() {

					new Handler().post(new Runnable() {
						@Override
						public void run() {
							hideLoading();
						}
					});
				}
			}, false);
		}

		// Must run before the tab branch below, because it can move currentTab off the content tab
		// when there is no content. The branch then rebuilds the action points tab instead.
		updateTopbar();

		// Each clicked* call installs a new adapter whose constructor already loads data. The
		// reloadData call that follows each one queries the store again and resets the empty-state
		// views.
		if (currentTab.equalsIgnoreCase(TAB_ACTIONPOINTS)) {
			clickedActionPoints();

			// On this tab the ListView holds a SwipeActionAdapter that wraps the
			// ActionPointAdapter, so the inner adapter has to be unwrapped. The other two tabs set
			// their adapters directly.
			SwipeActionAdapter adapter = (SwipeActionAdapter) listView.getAdapter();
			((ActionPointAdapter) adapter.getAdapter()).reloadData();

		} else if (currentTab.equalsIgnoreCase(TAB_PEOPLE)) {
			clickedPeople();

			((ContactAdapter) listView.getAdapter()).reloadData();

		} else if (currentTab.equalsIgnoreCase(TAB_CONTENT)) {
			clickedContent();

			((ContentAdapter) listView.getAdapter()).reloadData();
		}

		// Payment required: open the payment screen once, afterwards log out
		if (Constants.bIsRequestPayment) {
			// The first pass opens the payment screen. When the fragment resumes again with the
			// flag still set, the else branch ends the session.
			if (!bIsOpenedStripeWindow) {
				bIsOpenedStripeWindow = true;

				Intent intent = new Intent(getMainActivity(), PaymentActivity.class);
				getMainActivity().startActivityForResult(intent, payment_request_code);
			} else {
				// Reset the Intercom session
				Intercom.client().reset();

				// The logout and return to the intro screen happen only when a user is logged in.
				// The Intercom reset above runs in either case.
				if (Account.getLoggedInUser() != null) {
					// User is logged in
					Account.getLoggedInUser().logoutUser();
					getMainActivity().setRootFragment(IntroFragment.class, null, true);
				}
			}
		}

	}

	/**
	 * Applies only to users who are not organization users. For organization users the content tab
	 * and button weights are never changed here.
	 */
	public void updateTopbar() {
		if (!Account.isOrganizationUser()) {
			contents.clear();
			// Refills the shared contents list in place, because the ContentAdapter may be using
			// the same list.
			contents.addAll(Content.getContents());

			// With no content, the content tab is hidden and the other two tabs split the bar
			// evenly at 0.5 each. With content, all three take 0.33.
			if (contents.size() == 0) {
				contentBtn.setVisibility(View.GONE);
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) actionPointBtn.getLayoutParams();
				layoutParams.weight = 0.5f;
				actionPointBtn.setLayoutParams(layoutParams);

				LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) peopleBtn.getLayoutParams();
				layoutParams2.weight = 0.5f;
				peopleBtn.setLayoutParams(layoutParams2);

				if (currentTab.equalsIgnoreCase(TAB_CONTENT)) {
					currentTab = TAB_ACTIONPOINTS;
				}

			} else {
				contentBtn.setVisibility(View.VISIBLE);
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) actionPointBtn.getLayoutParams();
				layoutParams.weight = 0.33f;
				actionPointBtn.setLayoutParams(layoutParams);

				LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) peopleBtn.getLayoutParams();
				layoutParams2.weight = 0.33f;
				peopleBtn.setLayoutParams(layoutParams2);

			}
		}
	}

	/**
	 * Selects the action points tab. It installs a new swipeable adapter and item click handler
	 * each time it is called.
	 */
	protected void clickedActionPoints() {
		currentTab = TAB_ACTIONPOINTS;
		actionPointBtn.setBackgroundColor(getResources().getColor(R.color.white));
		peopleBtn.setBackgroundColor(getResources().getColor(R.color.background_color));
		contentBtn.setBackgroundColor(getResources().getColor(R.color.background_color));
		// Shown only for the moment. The ActionPointAdapter constructor calls reloadData, which
		// sets this view and the list view from the real item count.
		noActionPoints.setVisibility(View.VISIBLE);
		noContacts.setVisibility(View.GONE);
		selectedRow = -1;

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
				// Row 0 is the filter header, and with an empty filter row 1 is the "no results"
				// row. The size check and position > 0 keep both of them from being treated as
				// items.
				if (filteredActionPoints.size() > 0) {
					if (position > 0) {
						ActionPointInstance actionPoint = filteredActionPoints.get(position - 1);

						// An active action point opens its status screen. Any other status toggles
						// the inline highlight row: tapping the expanded row again collapses it to
						// -1.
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

							SwipeActionAdapter adapter = (SwipeActionAdapter) listView.getAdapter();
							// getView draws the row whose position equals selectedRow with the
							// highlight layout, so a redraw is enough to expand or collapse it.
							((ActionPointAdapter) adapter.getAdapter()).notifyDataSetChanged();
						}
					}
				}
			}
		});

		// The wrapper turns the ActionPointAdapter into a swipeable list and routes swipe
		// decisions to this fragment's hasActions, shouldDismiss and onSwipe.
		SwipeActionAdapter mAdapter = new SwipeActionAdapter(new ActionPointAdapter());
		mAdapter.setSwipeActionListener(this).setDimBackgrounds(false).setListView(listView);
		listView.setAdapter(mAdapter);

		// The left and right background layouts are drawn behind a row as it is swiped in each
		// direction.
		mAdapter.addBackground(SwipeDirection.DIRECTION_NORMAL_LEFT, R.layout.row_bg_left)
				.addBackground(SwipeDirection.DIRECTION_NORMAL_RIGHT, R.layout.row_bg_right);

	}

	protected void clickedPeople() {
		currentTab = TAB_PEOPLE;
		actionPointBtn.setBackgroundColor(getResources().getColor(R.color.background_color));
		peopleBtn.setBackgroundColor(getResources().getColor(R.color.white));
		contentBtn.setBackgroundColor(getResources().getColor(R.color.background_color));
		// The list starts hidden with the no-contacts view shown. ContactAdapter.reloadData, run
		// by the constructor on the next line, makes the list visible again when contacts exist.
		listView.setVisibility(View.GONE);
		noActionPoints.setVisibility(View.GONE);
		noContacts.setVisibility(View.VISIBLE);
		selectedRow = -1;

		listView.setAdapter(new ContactAdapter());

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {

				// Position 0 is the add-contact row, which only its button acts on, so list position
				// n maps to contact n-1.
				if (position == 0) {
					return;
				}
				Contact contact = contacts.get(position - 1);

				Bundle bundle = new Bundle();
				bundle.putSerializable("contact", contact);
				getMainActivity().loadFragment(ContactFragment.class, bundle);
			}
		});
	}

	protected void clickedContent() {
		currentTab = TAB_CONTENT;

		actionPointBtn.setBackgroundColor(getResources().getColor(R.color.background_color));
		peopleBtn.setBackgroundColor(getResources().getColor(R.color.background_color));
		contentBtn.setBackgroundColor(getResources().getColor(R.color.white));

		listView.setVisibility(View.VISIBLE);
		noActionPoints.setVisibility(View.GONE);
		noContacts.setVisibility(View.GONE);

		selectedRow = -1;

		listView.setAdapter(new ContentAdapter());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
				Content content;

				// Only organization users get the add-content row at position 0, which only its
				// button acts on, so only for them do positions shift by one. Example: for an
				// organization user position 2 maps to contents[1]; for any other user it maps to
				// contents[2].
				if (Account.isOrganizationUser()) {
					if (position == 0) {
						return;
					}
					content = contents.get(position - 1);
				} else {
					content = contents.get(position);
				}

				Bundle bundle = new Bundle();
				bundle.putSerializable("content", content);
				getMainActivity().loadFragment(ContentDetailFragment.class, bundle);
			}
		});

	}

	/**
	 * A bIsDelete of true hides the instance; false marks it complete. The local object is changed
	 * before the request is sent, and it is saved to the local store only when the server answers
	 * without an error flag.
	 */
	public void changeActionPoint(final ActionPointInstance actionPointInstance, boolean bIsDelete) {
		AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(30000);

		JSONRequestParams params = new JSONRequestParams();
		// The request body is JSON built from the instance's contact, action point and instance
		// ids plus its date.
		params.put("contact_id", actionPointInstance.getContact().getContactId());
		params.put("action_point_id", actionPointInstance.getActionPointId());
		params.put("instance_id", actionPointInstance.getActionPointInstanceId());
		// Formats the date as, for example, "2024-03-05 14:30:00" in the device's default time
		// zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		params.put("date_time", sdf.format(actionPointInstance.getDateTime()));

		if (bIsDelete) {
			actionPointInstance.setHidden(true);
			params.put("hidden", "true");

		} else {
			actionPointInstance.setStatus(Constants.ACTION_POINT_STATUS_COMPLETE);

			params.put("hidden", "false");
		}

		// Read after the branch so that, when completing, it sends the status just set. When
		// deleting, it sends the status unchanged.
		params.put("status", actionPointInstance.getStatus());

		String url = Constants.BASE_URL + "action_point_instance/save";

		showLoading();

		JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				GsonBuilder gsonBuilder = new GsonBuilder();
				gsonBuilder.registerTypeAdapter(AccountJson.class, new EditActionPointInstanceFeed.DataDeserializer());
				gsonBuilder.setDateFormat(Constants.JSON_DATE_FORMAT);
				Gson gson = gsonBuilder.create();

				EditActionPointInstanceFeed feed = gson.fromJson(response.toString(),
						EditActionPointInstanceFeed.class);

				// When the server reports error 1, only the loading indicator is cleared. The
				// change stays on the in-memory object and is not saved.
				if (feed.error == 1) {
					hideLoading();

				} else {
					actionPointInstance.save();

					// Collapses any expanded row, then reloadData queries the store again, so a
					// hidden or completed item leaves or changes in the list.
					selectedRow = -1;
					getActivity().setTitleColor(selectedRow);

					SwipeActionAdapter adapter = (SwipeActionAdapter) listView.getAdapter();
					((ActionPointAdapter) adapter.getAdapter()).reloadData();

					hideLoading();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				hideLoading();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				onFailure(statusCode, headers, (String) null, throwable);
			}
		};

		// The authorization headers are added before the post so the request carries the logged-in
		// user's credentials.
		DataManager.setAuthorizationHeaders(client);
		client.post(getActivity(), url, null, params.getStringEntity(), "application/json", responseHandler);
	}

	@Override
	public boolean hasActions(int position, SwipeDirection direction) {
		if (currentTab.equalsIgnoreCase(TAB_ACTIONPOINTS)) {
			if (position > 0 && position <= filteredActionPoints.size() && position != selectedRow) {
				if (direction.isLeft()) {
					return true;
				}

				ActionPointInstance actionPoint = null;

				// Always true here, because the enclosing check already needs position > 0. The
				// item is therefore filteredActionPoints[position-1].
				if (position > 0) {
					actionPoint = filteredActionPoints.get(position - 1);
				}

				if (actionPoint != null
						&& !actionPoint.getStatus().equalsIgnoreCase(Constants.ACTION_POINT_STATUS_COMPLETE)) {
					if (direction.isRight()) {
						return true;
					}
				}
			}
		}

		return false;
	}

	@Override
	public boolean shouldDismiss(int position, SwipeDirection direction) {
		if (currentTab.equalsIgnoreCase(TAB_ACTIONPOINTS)) {
			if (position > 0) {
				if (direction == SwipeDirection.DIRECTION_NORMAL_LEFT) {
					return true;
				}
			}
		}

		return false;
	}

	@Override
	public void onSwipe(int[] positionList, SwipeDirection[] directionList) {
		for (int i = 0; i < positionList.length; i++) {
			SwipeDirection direction = directionList[i];
			int position = positionList[i];

			final ActionPointInstance actionPointInstance;

			// Converts the list position to an item index across the filter header row, the same
			// as the click handler does.
			actionPointInstance = filteredActionPoints.get(position - 1);

			// Both left directions hide the item and both right directions mark it complete,
			// through the same server call.
			if (direction == SwipeDirection.DIRECTION_FAR_LEFT
					|| direction == SwipeDirection.DIRECTION_NORMAL_LEFT) {

				changeActionPoint(actionPointInstance, true);

			} else if (direction == SwipeDirection.DIRECTION_FAR_RIGHT
					|| direction == SwipeDirection.DIRECTION_NORMAL_RIGHT) {

				changeActionPoint(actionPointInstance, false);

			}

			// Redraws straight away. The list is reloaded later, when changeActionPoint gets its
			// server reply.
			SwipeActionAdapter adapter = (SwipeActionAdapter) listView.getAdapter();
			adapter.notifyDataSetChanged();

		}

	}

	/**
	 * Lists action points under a header row of Today and This Week filters. Rows are drawn from
	 * filteredActionPoints, which filterActionPoints fills from allActionPoints.
	 */
	private class ActionPointAdapter extends ArrayAdapter<ActionPointInstance> {
		DisplayImageOptions displayImageOptions;

		public ActionPointAdapter() {
			// Passing the shared filteredActionPoints list makes the ArrayAdapter read the same
			// list that filterActionPoints clears and refills.
			super(getActivity(), R.layout.list_actionpoint_item, filteredActionPoints);
			reloadData();
			// The large corner radius makes the rounded displayer draw contact photos as circles,
			// with the same placeholder while loading, for an empty URI and on failure.
			displayImageOptions = new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer(1000))
					.showImageOnLoading(R.drawable.contact_rounded).showImageForEmptyUri(R.drawable.contact_rounded)
					.showImageOnFail(R.drawable.contact_rounded).cacheInMemory(true).bitmapConfig(Bitmap.Config.RGB_565)
					.build();
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		/**
		 * Queries the active action points for the logged-in user again and applies the current
		 * filter.
		 */
		public void reloadData() {
			allActionPoints = ActionPointInstance.getActiveByAccount(Account.getLoggedInUser());

			filterActionPoints();

			// The empty state depends on allActionPoints, not on the filtered list. When there are
			// points but none in the filter, the list stays visible and shows the "no results"
			// row.
			if (allActionPoints.size() == 0) {
				listView.setVisibility(View.GONE);
				noActionPoints.setVisibility(View.VISIBLE);
				noContacts.setVisibility(View.GONE);
			} else {
				listView.setVisibility(View.VISIBLE);
				noActionPoints.setVisibility(View.GONE);
				noContacts.setVisibility(View.GONE);
			}

			this.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// One header row plus the items, or header plus one "no results" row when the filter
			// matches nothing. Example: 3 matches give 4 rows; 0 matches give 2.
			if (filteredActionPoints.size() == 0) {
				return 2;
			} else {
				return filteredActionPoints.size() + 1;
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = null;

			// The header, no-results and highlight rows are inflated fresh each time and are never
			// recycled through convertView.
			if (position == 0) {
				ViewGroup row = (ViewGroup) inflater.inflate(R.layout.list_actionpoint_filters, null);

				final FontAwesomeButton todayBtn = (FontAwesomeButton) row.findViewById(R.id.todayBtn);
				final FontAwesomeButton weekBtn = (FontAwesomeButton) row.findViewById(R.id.weekBtn);

				todayBtn.getButton().setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// Both filter buttons refilter in place, restyle themselves and collapse
						// any expanded row before the redraw.
						filter = FILTER_TODAY;
						filterActionPoints();

						updateFilterButtons(todayBtn, weekBtn);

						selectedRow = -1;
						getActivity().setTitleColor(selectedRow);

						notifyDataSetChanged();
					}
				});

				weekBtn.getButton().setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						filter = FILTER_THIS_WEEK;
						filterActionPoints();

						updateFilterButtons(todayBtn, weekBtn);

						selectedRow = -1;
						getActivity().setTitleColor(selectedRow);

						notifyDataSetChanged();
					}
				});

				updateFilterButtons(todayBtn, weekBtn);

				rowView = row;

			} else if (filteredActionPoints.size() == 0 && position == 1) {
				ViewGroup row = (ViewGroup) inflater.inflate(R.layout.list_actionpoint_noresults, null);

				TextView label = (TextView) row.findViewById(R.id.label);
				// The filter name is appended to the label, for example "No Action Points This
				// Week".
				label.setText("No Action Points " + filter);

				rowView = row;

			} else if (selectedRow == position) {
				ViewGroup row = (ViewGroup) inflater.inflate(R.layout.list_actionpoint_highlight, parent, false);

				TextView label = (TextView) row.findViewById(R.id.label);
				TextView subLabel = (TextView) row.findViewById(R.id.subLabel);
				final ActionPointInstance actionPointInstance = filteredActionPoints.get(position - 1);

				label.setText(actionPointInstance.getActionPoint().getTitle());
				// Pattern "E MMM d" gives text such as "Tue Mar 5" in the default locale.
				SimpleDateFormat sdf = new SimpleDateFormat("E MMM d");
				subLabel.setText(sdf.format(actionPointInstance.getDateTime()) + ", "
						+ actionPointInstance.getContact().getName());

				Button btnNote = (Button) row.findViewById(R.id.btnNote);
				Button btnProfile = (Button) row.findViewById(R.id.btnProfile);
				Button btnDelete = (Button) row.findViewById(R.id.btnDelete);

				btnDelete.setTypeface(CustomFont.getFontAwesome(getActivity()));
				btnDelete.setText(Html.fromHtml(getResources().getString(R.string.fa_x)));

				btnProfile.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Bundle bundle = new Bundle();
						bundle.putSerializable("contact", actionPointInstance.getContact());
						getMainActivity().loadFragment(EditContactFragment.class, bundle);
					}
				});

				btnNote.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Bundle bundle = new Bundle();
						bundle.putSerializable("contact", actionPointInstance.getContact());
						bundle.putSerializable("actionPointInstance", actionPointInstance);
						getMainActivity().loadFragment(EditNoteFragment.class, bundle);
					}
				});

				btnDelete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// Does the same as a left swipe: it hides the instance on the server and
						// then reloads the list.
						changeActionPoint(actionPointInstance, true);
					}
				});

				rowView = row;

			} else {
				ViewHolderItem viewHolderItem;
				// The tag check keeps a recycled header, no-results or highlight view (these have
				// no ViewHolderItem tag) from being reused as an item row.
				if (convertView != null && convertView.getTag() instanceof ViewHolderItem) {
					viewHolderItem = (ViewHolderItem) convertView.getTag();
				} else {
					convertView = inflater.inflate(R.layout.list_actionpoint_item, parent, false);
					viewHolderItem = new ViewHolderItem();
					viewHolderItem.label = (TextView) convertView.findViewById(R.id.label);
					viewHolderItem.subLabel = (TextView) convertView.findViewById(R.id.subLabel);
					viewHolderItem.statusLabel = (TextView) convertView.findViewById(R.id.statusLabel);
					viewHolderItem.imageView = (ImageView) convertView.findViewById(R.id.imageView);
					convertView.setTag(viewHolderItem);
				}

				ActionPointInstance actionPoint = filteredActionPoints.get(position - 1);

				if (actionPoint != null && actionPoint.getActionPoint() != null && viewHolderItem != null) {
					viewHolderItem.label.setText(actionPoint.getActionPoint().getTitle());
					viewHolderItem.subLabel.setText(actionPoint.getContact().getName());

					// Completed items show the status label, a gray circle and normal text color.
					// Other items show the contact photo and turn red once their time has passed.
					if (actionPoint.getStatus().equalsIgnoreCase(Constants.ACTION_POINT_STATUS_COMPLETE)) {
						viewHolderItem.statusLabel.setVisibility(View.VISIBLE);

						viewHolderItem.imageView.setImageResource(R.drawable.circle_light_gray);
						viewHolderItem.label.setTextColor(getResources().getColor(R.color.text_color));
						viewHolderItem.subLabel.setTextColor(getResources().getColor(R.color.text_color));

					} else {
						viewHolderItem.statusLabel.setVisibility(View.GONE);

						if (actionPoint.getContact().getProfile_image() != null) {
							ImageLoader.getInstance().displayImage(actionPoint.getContact().getProfile_image(),
									viewHolderItem.imageView, displayImageOptions);

						} else {
							ImageLoader.getInstance().displayImage("drawable://2130837628",
									viewHolderItem.imageView, displayImageOptions);
						}

						// Compared with the current moment, not with the start of the day, so an
						// item due earlier today is already red.
						if (actionPoint.getDateTime().before(new Date())) {
							viewHolderItem.label.setTextColor(getResources().getColor(R.color.red));
							viewHolderItem.subLabel.setTextColor(getResources().getColor(R.color.red));
						} else {
							viewHolderItem.label.setTextColor(getResources().getColor(R.color.text_color));
							viewHolderItem.subLabel.setTextColor(getResources().getColor(R.color.text_color));
						}
					}

					rowView = convertView;
				} else {
					rowView = convertView;
				}
			}

			return rowView;
		}

		/**
		 * Keeps items in the half-open range [midnight today, end). Example: Today gives [today
		 * 00:00, tomorrow 00:00); This Week gives [today 00:00, 00:00 seven days later). Items
		 * dated before today are dropped by both filters.
		 */
		public void filterActionPoints() {
			filteredActionPoints.clear();

			Calendar cal = Calendar.getInstance();
			// Truncates the calendar to local midnight. The start date is taken before the
			// calendar is moved forward.
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);

			Date startDate = cal.getTime();
			Date endDate = null;

			if (filter.equalsIgnoreCase(FILTER_TODAY)) {
				cal.add(Calendar.DAY_OF_YEAR, 1);
				endDate = cal.getTime();

			} else if (filter.equalsIgnoreCase(FILTER_THIS_WEEK)) {
				cal.add(Calendar.DAY_OF_YEAR, 7);
				endDate = cal.getTime();
			}

			// Without an end date every action point is kept
			for (ActionPointInstance ap : allActionPoints) {
				if (endDate == null || (!ap.getDateTime().before(startDate) && ap.getDateTime().before(endDate))) {
					filteredActionPoints.add(ap);
				}
			}
		}

		/**
		 * The selected filter gets white text on red and the other gets normal text on white, on
		 * both the inner button and its container.
		 */
		public void updateFilterButtons(FontAwesomeButton todayBtn, FontAwesomeButton weekBtn) {

			if (filter.equalsIgnoreCase(FILTER_TODAY)) {
				todayBtn.getButton().setTextColor(getResources().getColor(R.color.white));
				todayBtn.getButton().setBackgroundColor(getResources().getColor(R.color.red));
				todayBtn.setBackgroundColor(getResources().getColor(R.color.red));
				weekBtn.getButton().setTextColor(getResources().getColor(R.color.text_color));
				weekBtn.getButton().setBackgroundColor(getResources().getColor(R.color.white));
				weekBtn.setBackgroundColor(getResources().getColor(R.color.background_color));

			} else if (filter.equalsIgnoreCase(FILTER_THIS_WEEK)) {
				todayBtn.getButton().setTextColor(getResources().getColor(R.color.text_color));
				todayBtn.getButton().setBackgroundColor(getResources().getColor(R.color.white));
				todayBtn.setBackgroundColor(getResources().getColor(R.color.background_color));
				weekBtn.getButton().setTextColor(getResources().getColor(R.color.white));
				weekBtn.getButton().setBackgroundColor(getResources().getColor(R.color.red));
				weekBtn.setBackgroundColor(getResources().getColor(R.color.red));
			}

		}

	}

	/**
	 * Lists content items. Organization users get an extra add-content row at position 0.
	 */
	private class ContentAdapter extends ArrayAdapter<Content> {
		DisplayImageOptions displayContentImageOptions;
		DisplayImageOptions displayAvatarImageOptions;

		public ContentAdapter() {
			// Shares the contents list, which updateTopbar also refills in place.
			super(getActivity(), R.layout.list_actionpoint_item, contents);

			reloadData();

			// Content images use a corner radius of 0, so they stay square. Avatars use a large
			// radius, so they show as circles.
			displayContentImageOptions = new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer(0))
					.showImageOnLoading(R.drawable.content_background).showImageForEmptyUri(R.drawable.content_background)
					.showImageOnFail(R.drawable.content_background).cacheInMemory(true).bitmapConfig(Bitmap.Config.RGB_565)
					.build();

			displayAvatarImageOptions = new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer(1000))
					.showImageOnLoading(R.drawable.content_profile).showImageForEmptyUri(R.drawable.content_profile)
					.showImageOnFail(R.drawable.content_profile).cacheInMemory(true).bitmapConfig(Bitmap.Config.RGB_565)
					.build();
		}

		public void reloadData() {
			contents.clear();

			contents.addAll(Content.getContents());

			// Content has no empty-state view, so the list is always shown, even when contents is
			// empty.
			listView.setVisibility(View.VISIBLE);
			noActionPoints.setVisibility(View.GONE);
			noContacts.setVisibility(View.GONE);

			this.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// The +1 is the add-content row that only organization users see.
			if (Account.isOrganizationUser()) {
				return contents.size() + 1;
			} else {
				return contents.size();
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = null;

			// Must use the same organization check as getCount and the click handler, or positions
			// and indices drift by one.
			if (Account.isOrganizationUser() && position == 0) {
				ViewGroup addContent = (ViewGroup) inflater.inflate(R.layout.list_content_addcontent, null);

				FontAwesomeButton addContentBtn = (FontAwesomeButton) addContent.findViewById(R.id.btnAddContent);
				addContentBtn.getButton().setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						getMainActivity().loadFragment(EditContentFragment.class, null);
					}

				});

				rowView = addContent;

			} else {

				ViewHolderItem viewHolderItem;
				if (convertView != null && convertView.getTag() instanceof ViewHolderItem) {
					viewHolderItem = (ViewHolderItem) convertView.getTag();
				} else {
					convertView = inflater.inflate(R.layout.list_content_item, parent, false);

					viewHolderItem = new ViewHolderItem();
					viewHolderItem.label = (TextView) convertView.findViewById(R.id.contentTitle);
					viewHolderItem.subLabel = (TextView) convertView.findViewById(R.id.orgName);
					viewHolderItem.statusLabel = (TextView) convertView.findViewById(R.id.updatedDate);
					viewHolderItem.contentImageView = (ImageView) convertView.findViewById(R.id.contentImageView);
					viewHolderItem.imageView = (ImageView) convertView.findViewById(R.id.imageView);

					convertView.setTag(viewHolderItem);
				}

				Content content;
				if (Account.isOrganizationUser()) {
					content = contents.get(position - 1);
				} else {
					content = contents.get(position);
				}

				if (content != null && viewHolderItem != null) {
					viewHolderItem.label.setText(content.getTitle());

					String avatarImage = null;
					// An organization user's items show that user's own organization name and
					// avatar. Other users see the organization looked up from the item's org id.
					if (Account.isOrganizationUser()) {
						Account account = Account.getLoggedInUser();
						if (account.getOrgName() != null) {
							viewHolderItem.subLabel.setText(account.getOrgName());
						} else {
							viewHolderItem.subLabel.setText("");
						}

						avatarImage = account.getProfileImage();
					} else {

						Organization org = Organization.getByOrgId(content.getOrgId());
						viewHolderItem.subLabel.setText(org.getOrgName());

						avatarImage = org.getProfileImage();
					}

					// Example: "MMM d" gives "Mar 21", the text after the last space is "21", and
					// the suffix makes it "Mar 21st". Days 11, 12 and 13 fall to the default and
					// become "11th", "12th" and "13th".
					SimpleDateFormat sdf = new SimpleDateFormat("MMM d");
					String date = sdf.format(content.getUpdatedAt());
					String day = date.substring(date.lastIndexOf(" ") + 1);
					// Append the ordinal suffix to the day (1st, 2nd, ...)
					switch (Integer.parseInt(day)) {
					case 1:
					case 21:
					case 31:
						date += "st";
						break;
					case 2:
					case 22:
						date += "nd";
						break;
					case 3:
					case 23:
						date += "rd";
						break;
					default:
						date += "th";
					}

					viewHolderItem.statusLabel.setText(date);

					// A missing content image or avatar URI is replaced by a bundled drawable, so
					// recycled rows never keep the previous item's image.
					if (content.getImage() != null) {
						ImageLoader.getInstance().displayImage(content.getImage(), viewHolderItem.contentImageView,
								displayContentImageOptions);
					} else {
						ImageLoader.getInstance().displayImage("drawable://2130837630",
								viewHolderItem.contentImageView, displayContentImageOptions);
					}

					if (avatarImage != null) {
						ImageLoader.getInstance().displayImage(avatarImage, viewHolderItem.imageView,
								displayAvatarImageOptions);
					} else {
						ImageLoader.getInstance().displayImage("drawable://2130837632",
								viewHolderItem.imageView, displayAvatarImageOptions);
					}

					rowView = convertView;
				} else {
					rowView = convertView;
				}
			}

			return rowView;
		}

	}

	/**
	 * Lists the user's contacts, with an add-contact row at position 0 when at least one contact
	 * exists.
	 */
	private class ContactAdapter extends ArrayAdapter<Contact> {
		DisplayImageOptions displayImageOptions;

		public ContactAdapter() {
			super(getActivity(), R.layout.list_actionpoint_item, contacts);
			reloadData();
			displayImageOptions = new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer(1000))
					.showImageOnLoading(R.drawable.contact_rounded).showImageForEmptyUri(R.drawable.contact_rounded)
					.showImageOnFail(R.drawable.contact_rounded).cacheInMemory(true).bitmapConfig(Bitmap.Config.RGB_565)
					.build();
		}

		public void reloadData() {
			contacts.clear();

			// Refills the shared contacts list in place from the logged-in account's contacts.
			contacts.addAll(Contact.getByAccountId(Account.getLoggedInUser().getAccountId()));

			// With no contacts, the whole list is hidden and the no-contacts view is shown, so the
			// add-contact row is not needed.
			if (contacts.size() == 0) {
				listView.setVisibility(View.GONE);
				noActionPoints.setVisibility(View.GONE);
				noContacts.setVisibility(View.VISIBLE);
			} else {
				listView.setVisibility(View.VISIBLE);
				noActionPoints.setVisibility(View.GONE);
				noContacts.setVisibility(View.GONE);
			}

			this.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// One header row plus the contacts. Example: 3 contacts give 4 rows; none gives 0.
			if (contacts.size() > 0) {
				return contacts.size() + 1;
			} else {
				return contacts.size();
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = null;

			if (position == 0) {
				ViewGroup addContact = (ViewGroup) inflater.inflate(R.layout.list_actionpoint_addcontact, null);

				FontAwesomeButton addContactBtn = (FontAwesomeButton) addContact.findViewById(R.id.btnAddContact);
				addContactBtn.getButton().setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						getMainActivity().loadFragment(AddContactFragment.class, null);
					}

				});

				rowView = addContact;

			} else {
				ViewHolderItem viewHolderItem;
				if (convertView != null && convertView.getTag() instanceof ViewHolderItem) {
					viewHolderItem = (ViewHolderItem) convertView.getTag();
				} else {
					convertView = inflater.inflate(R.layout.list_actionpoint_item, parent, false);
					viewHolderItem = new ViewHolderItem();
					viewHolderItem.label = (TextView) convertView.findViewById(R.id.label);
					viewHolderItem.subLabel = (TextView) convertView.findViewById(R.id.subLabel);
					viewHolderItem.statusLabel = (TextView) convertView.findViewById(R.id.statusLabel);
					viewHolderItem.imageView = (ImageView) convertView.findViewById(R.id.imageView);
					convertView.setTag(viewHolderItem);
				}

				// Position 0 is the add-contact row, so list position n maps to contact n-1.
				Contact contact = contacts.get(position - 1);

				if (contact != null && viewHolderItem != null) {
					viewHolderItem.label.setText(contact.getName());
					// Contact rows reuse the action point item layout with its sub-label and
					// status label hidden.
					viewHolderItem.subLabel.setVisibility(View.GONE);
					viewHolderItem.statusLabel.setVisibility(View.GONE);

					if (contact.getProfile_image() != null) {
						ImageLoader.getInstance().displayImage(contact.getProfile_image(), viewHolderItem.imageView,
								displayImageOptions);
					} else {
						ImageLoader.getInstance().displayImage("drawable://2130837628",
								viewHolderItem.imageView, displayImageOptions);
					}

					rowView = convertView;
				} else {
					rowView = convertView;
				}
			}

			return rowView;
		}

	}

	/**
	 * Holds the views of a recycled row so they are looked up only once. All three adapters share
	 * it; only ContentAdapter fills contentImageView.
	 */
	protected static class ViewHolderItem {
		TextView label;
		TextView subLabel;
		TextView statusLabel;
		ImageView imageView;
		ImageView contentImageView;
	}

}
