/*
 * Lets the user write or edit one note about a contact and mirrors each server change into the
 * local Note record. A tap on save posts the body to the create or save endpoint, depending on
 * whether the note already has an id. On success it updates or builds the local note, saves it and
 * returns to the previous screen. The delete menu item asks for confirmation, then posts to the
 * delete endpoint and removes the local note. saveNote and deleteNote share the loading flag, so a
 * second request is ignored while one is pending.
 */
package com.bradabex.faithshare;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.bradabex.faithshare.db.Account;
import com.bradabex.faithshare.db.ActionPointInstance;
import com.bradabex.faithshare.db.Contact;
import com.bradabex.faithshare.db.Note;
import com.bradabex.faithshare.feeds.EditNoteFeed;
import com.bradabex.faithshare.util.CustomFont;
import com.bradabex.faithshare.util.JSONRequestParams;
import com.bradabex.faithshare.view.FaithshareAlertDialog;
import com.bradabex.faithshare.view.FontAwesomeButton;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.Date;

import org.apache.http.Header;
import org.json.JSONObject;

public class EditNoteFragment extends BaseFragment {
	protected EditText editText;
	protected ActionPointInstance actionPointInstance;
	/**
	 * Null means a new note, so saving calls "create". With an id, saving calls "save". Whether it
	 * is non-null when the menu is built also decides whether the delete item appears.
	 */
	protected Note note;
	protected Contact contact;
	/**
	 * Set true when a request starts and reset on every callback path, success, server error or
	 * failure. Both saveNote and deleteNote check it before sending.
	 */
	protected boolean loading=false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		rootView = (ViewGroup) inflater.inflate(R.layout.fragment_editnote, container, false);
		
		editText=(EditText) rootView.findViewById(R.id.editText);
		editText.setTypeface(CustomFont.getNexaBold(getActivity()));
		// All three arguments are optional. A passed note fills the editor with its current body.
		if (getArguments() != null && getArguments().containsKey("note")) {
			note=(Note)getArguments().get("note");
			editText.setText(note.getBody());
		}
		if (getArguments() != null && getArguments().containsKey("actionPointInstance")) {
			actionPointInstance=(ActionPointInstance)getArguments().get("actionPointInstance");
			
		}
		if (getArguments() != null && getArguments().containsKey("contact")) {
			contact=(Contact)getArguments().get("contact");
		}
		
		FontAwesomeButton saveBtn=(FontAwesomeButton)rootView.findViewById(R.id.saveBtn);
		saveBtn.getButton().setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				saveNote();
				
			}
			
		});

		// Without this call onCreateOptionsMenu is never invoked, so the delete item could not
		// appear.
		setHasOptionsMenu(true);
	
		return rootView;
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Runs on every resume, so the cursor is back in the editor whenever this screen returns
		// to the front.
		editText.requestFocus();
	}
	
	
	public void saveNote(){
		if (!loading){
			// Nothing is sent unless isOnline(true) returns true.
			if (isOnline(true)){
			
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
				    Context.INPUT_METHOD_SERVICE);
				// Closes the keyboard before the loading indicator is shown.
				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			loading=true;

			AsyncHttpClient client = new AsyncHttpClient();
			// The timeout is in milliseconds: 30000 is 30 seconds.
			client.setTimeout(30000);	
			JSONRequestParams params=new JSONRequestParams();
			// Final so the success callback can store exactly this text.
			final String body=editText.getText().toString();
			params.put("body", body);
			params.put("contact_id",contact.getContactId());
			// Sent only when both ids are present, joined with a colon. For example, action point
			// 7 and instance 42 give "7:42".
			if (actionPointInstance!=null&&actionPointInstance.getActionPointId()!=null&&actionPointInstance.getActionPointInstanceId()!=null)
				params.put("action_point_id",actionPointInstance.getActionPointId()+":"+actionPointInstance.getActionPointInstanceId());
			String url=Constants.BASE_URL+"contact/note/";
			// A note with an id posts to ".../contact/note/save" with note_id. Otherwise it posts
			// to ".../contact/note/create" and the server supplies the new id.
			if (note!=null&&note.getNoteId()!=null){
				url+="save";
				params.put("note_id", note.getNoteId());
			}else{
				url+="create";
			}
			showLoading();


			JsonHttpResponseHandler responseHandler=new JsonHttpResponseHandler(){
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					GsonBuilder builder = new GsonBuilder();
					builder.registerTypeAdapter(EditNoteFeed.Data.class, new EditNoteFeed.DataDeserializer());
					builder.setDateFormat(Constants.JSON_DATE_FORMAT);
					Gson gson = builder.create();
					EditNoteFeed feed = gson.fromJson(response.toString(), EditNoteFeed.class);
					// An error value of 1 only clears the loading state. The local note is
					// unchanged and the screen stays open. Any other value counts as success.
					if (feed.error==1){
						loading=false;
						hideLoading();
					}else{

						// A new note is built from the id in the server reply. It gets the current
						// contact, the logged-in account and the current time.
						if (EditNoteFragment.this.note==null){

							EditNoteFragment.this.note=new Note();
							EditNoteFragment.this.note.setNoteId(feed.data.id);
							EditNoteFragment.this.note.setContactId(contact.getContactId());
							EditNoteFragment.this.note.setAccountId(Account.getLoggedInUser().getAccountId());
							EditNoteFragment.this.note.setNoteDateTime(new Date());
							
						}
						// The body stored locally is the one that was sent, not text typed while the
						// request was running.
						EditNoteFragment.this.note.setBody(body);
						// Links the local note to the action point it was written for, if there is
						// one.
						if (actionPointInstance!=null){
							EditNoteFragment.this.note.setActionPointInstanceId(actionPointInstance.getActionPointInstanceId());
							EditNoteFragment.this.note.setActionPointId(actionPointInstance.getActionPointId());
						}
						EditNoteFragment.this.note.save();
						// Returns to the previous screen only after the local save, so that screen
						// sees the updated note; a user who already left is not moved again.
						if (isAdded())
							getFragmentManager().popBackStack();
						loading=false;
						hideLoading();
					}
		
				
				}

				@Override
				public void onFailure( int statusCode,  Header[] headers, String responseString, Throwable t) {
					loading=false;
					hideLoading();
				}

				@Override
				public void onFailure( int statusCode, Header[] headers, Throwable t, JSONObject errorResponse ) {
					// Failures with a JSON body go to the string overload, so both error shapes
					// reset the state the same way.
					onFailure(statusCode, headers, (String) null, t);
				}
			};
			
			// Note endpoints need the user's authorization headers.
			DataManager.setAuthorizationHeaders(client);
			
			client.post(getActivity(),  url, null,  params.getStringEntity(), "application/json", responseHandler);
			}
			
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Evaluated when the menu is built, so only an existing note passed in gets a delete item.
		if (note!=null)
			inflater.inflate(R.menu.delete, menu);
		super.onCreateOptionsMenu(menu, inflater);
		
	}	
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts true because the delete case always consumes the item. Other items go to the
        // superclass.
        boolean handled=true;
		switch (item.getItemId()) {
        case R.id.action_delete: 
        	// Only OK calls deleteNote. Cancel's callback does nothing.
        	FaithshareAlertDialog.createAndShow(getActivity(), "CONFIRM", "Do you want to delete this note?", "OK", new FaithshareAlertDialog.Callback() {
				
				@Override
				public void doCallback() {
					deleteNote();
				}
			}, "CANCEL", new FaithshareAlertDialog.Callback(){

				@Override
				public void doCallback() {}
				
			});
        	break;
        default:
            handled = super.onOptionsItemSelected(item);
            break;
        }
        return handled;
    }
	
	
	public void deleteNote(){
		// Shares the loading guard with saveNote, so a delete cannot overlap a save.
		if (!loading){
			loading=true;

			AsyncHttpClient client = new AsyncHttpClient();
			client.setTimeout(30000);	
			JSONRequestParams params=new JSONRequestParams();
			params.put("contact_id",contact.getContactId());
			// The delete item exists only when note is non-null, which makes this dereference
			// reachable.
			params.put("note_id", note.getNoteId());
			String url=Constants.BASE_URL+"contact/note/delete";
			showLoading();

			JsonHttpResponseHandler responseHandler=new JsonHttpResponseHandler(){
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					GsonBuilder builder = new GsonBuilder();
					builder.registerTypeAdapter(EditNoteFeed.Data.class, new EditNoteFeed.DataDeserializer());
					builder.setDateFormat(Constants.JSON_DATE_FORMAT);
					Gson gson = builder.create();
					EditNoteFeed feed = gson.fromJson(response.toString(), EditNoteFeed.class);
					// Parsed like a save reply. On error 1 the local note is kept and the screen
					// stays.
					if (feed.error==1){
						loading=false;
						hideLoading();
					}else{

						// The local record is removed only after the server has confirmed the
						// delete.
						EditNoteFragment.this.note.delete();
						if (isAdded())
							getFragmentManager().popBackStack();
						loading=false;
						hideLoading();
					}
		
				
				}

				@Override
				public void onFailure( int statusCode,  Header[] headers, String responseString, Throwable t) {
					loading=false;
					hideLoading();
				}

				@Override
				public void onFailure( int statusCode, Header[] headers, Throwable t, JSONObject errorResponse ) {
					onFailure(statusCode, headers, (String) null, t);
				}
			};
			
			DataManager.setAuthorizationHeaders(client);
			
			client.post(getActivity(),  url, null,  params.getStringEntity(), "application/json", responseHandler);
			
			
			
		}
	}
	
}
