/*
 * Posts a title and body to content/create or content/save, choosing by whether the Content has an
 * id. saveContent validates the title and sends the request. Only on a success reply does it write
 * the values into the Content object, save it locally and pop back. The loading flag is set before
 * sending and cleared in every callback, so repeated taps on Save send nothing while a request
 * runs.
 */
package com.bradabex.faithshare;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.bradabex.faithshare.db.Account;
import com.bradabex.faithshare.db.Content;
import com.bradabex.faithshare.feeds.EditContentFeed;
import com.bradabex.faithshare.util.CustomFont;
import com.bradabex.faithshare.util.JSONRequestParams;
import com.bradabex.faithshare.view.FaithshareAlertDialog;
import com.bradabex.faithshare.view.FontAwesomeButton;
import com.bradabex.faithshare.view.NexaEditText;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Screen for an organization user to add content or edit the Content passed in the "content"
 * argument. An edit changes that object itself, so the detail screen shows the new values when it
 * comes back.
 */
public class EditContentFragment extends BaseFragment {
	/**
	 * Null when adding; otherwise the argument's object, which is updated in place on success.
	 */
	protected Content content;
	protected NexaEditText titleField;
	/**
	 * A plain EditText rather than a NexaEditText, so its font is set by hand and its text is read
	 * through getText().toString().
	 */
	protected EditText contentField;
	protected boolean loading=false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		rootView = (ViewGroup) inflater.inflate(R.layout.fragment_editcontent, container, false);

		// With no content argument the screen is in add mode, and content stays null until a
		// create succeeds.
		if (getArguments() != null && getArguments().containsKey("content")) {
			content=(Content)getArguments().getSerializable("content");
		}

		titleField=(NexaEditText)rootView.findViewById(R.id.titleField);
		contentField=(EditText)rootView.findViewById(R.id.contentField);
		contentField.setTypeface(CustomFont.getNexaBold(getActivity()));

		if (content!=null) {
			setHeaderTitle("EDIT CONTENT");
			titleField.getEditText().setText(content.getTitle());
			contentField.setText(content.getContent());
		} else {
			setHeaderTitle("ADD CONTENT");
		}

		FontAwesomeButton saveBtn=(FontAwesomeButton)rootView.findViewById(R.id.saveBtn);
		saveBtn.getButton().setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				saveContent();
			}

		});

		return rootView;
	}

	/**
	 * Refuses an empty title, then sends the content to "content/save" when it has an id,
	 * otherwise to "content/create". The local row is written only after the server reports
	 * success.
	 */
	public void saveContent(){
		if (!loading){
			// The title is trimmed first, so a title of only spaces counts as empty. The alert
			// returns before the online check, so it shows even when offline.
			if (titleField.getText().trim().isEmpty()) {
				FaithshareAlertDialog.createAndShow(getActivity(), "ERROR", "Title is required", "OK", new FaithshareAlertDialog.Callback() {
					@Override
					public void doCallback() {}
				}, null, null);
				return;
			}
			if (isOnline(true)){

				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(contentField.getWindowToken(), 0);
				// Set only after validation, so a refused title never blocks the next tap.
				loading=true;

				AsyncHttpClient client = new AsyncHttpClient();
				client.setTimeout(30000);
				JSONRequestParams params=new JSONRequestParams();
				params.put("title", titleField.getText().trim());
				// The body is sent exactly as typed; only the title is trimmed.
				params.put("content", contentField.getText().toString());
				String url=Constants.BASE_URL+"content/";
				// Create is used both when content is null and when it has no id yet.
				if (content!=null&&content.getContentId()!=null){
					url+="save";
					params.put("content_id", content.getContentId());
				}else{
					url+="create";
				}
				showLoading();

				JsonHttpResponseHandler responseHandler=new JsonHttpResponseHandler(){
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						GsonBuilder builder = new GsonBuilder();
						builder.registerTypeAdapter(EditContentFeed.Data.class, new EditContentFeed.DataDeserializer());
						builder.setDateFormat(Constants.JSON_DATE_FORMAT);
						Gson gson = builder.create();
						EditContentFeed feed = gson.fromJson(response.toString(), EditContentFeed.class);
						if (feed.error==1){
							loading=false;
							hideLoading();
							FaithshareAlertDialog.createAndShow(getActivity(), "ERROR", feed.msg, "OK", new FaithshareAlertDialog.Callback() {
								@Override
								public void doCallback() {}
							}, null, null);
						}else{
							// A Content for a create is made only now, with the logged-in account
							// as its owner.
							if (EditContentFragment.this.content==null){
								EditContentFragment.this.content=new Content();
								EditContentFragment.this.content.setAccountId(Account.getLoggedInUser().getAccountId());
							}
							// The id and both timestamps come from the reply for create and save
							// alike, so an edit also takes the server's updated time.
							EditContentFragment.this.content.setContentId(feed.data.id);
							EditContentFragment.this.content.setCreatedAt(feed.data.created_at);
							EditContentFragment.this.content.setUpdatedAt(feed.data.updated_at);
							EditContentFragment.this.content.setTitle(titleField.getText().trim());
							EditContentFragment.this.content.setContent(contentField.getText().toString());
							EditContentFragment.this.content.save();
							// Skipped if the screen was left before the reply arrived; the row is
							// saved either way.
							if (isAdded())
								getFragmentManager().popBackStack();
							loading=false;
							hideLoading();
						}
					}

					@Override
					public void onFailure( int statusCode,  Header[] headers, String responseString, Throwable t) {
						// A failed request shows no message and keeps the typed text for another
						// try.
						loading=false;
						hideLoading();
					}

					@Override
					public void onFailure( int statusCode,  Header[] headers, Throwable t, JSONObject errorResponse) {
						loading=false;
						hideLoading();
					}
				};

				DataManager.setAuthorizationHeaders(client);

				client.post(getActivity(),  url, null,  params.getStringEntity(), "application/json", responseHandler);
			}
		}
	}
}
