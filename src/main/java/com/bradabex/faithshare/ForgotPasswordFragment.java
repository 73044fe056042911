/*
 * Handles a password reset request for an email address. The entered address is checked locally
 * for being empty and then for its format. Only then is it posted to the reset endpoint. A server
 * error message appears in the error text. Success shows a dialog whose OK returns to the previous
 * screen.
 */
package com.bradabex.faithshare;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.bradabex.faithshare.feeds.LoginFeed;
import com.bradabex.faithshare.feeds.models.AccountDeserializer;
import com.bradabex.faithshare.feeds.models.AccountJson;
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

public class ForgotPasswordFragment extends BaseFragment {
	/**
	 * Shared by the local checks, server error replies and network failures, so it always shows
	 * the latest problem.
	 */
	protected TextView errorText;
	protected boolean loading=false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		rootView = (ViewGroup) inflater.inflate(R.layout.fragment_forgotpassword, container, false);

		setHeaderTitle("LOGIN");

		errorText=(TextView)rootView.findViewById(R.id.errorMessage);
		errorText.setVisibility(View.GONE);


		NexaEditText emailField=(NexaEditText) rootView.findViewById(R.id.emailField);
	
		// Requests an email-style keyboard for the field.
		emailField.getEditText().setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		emailField.getEditText().setTypeface(CustomFont.getNexaBold(getActivity()));
		// Pre-fills the address when the caller passed an "email" argument.
		if (getArguments()!=null&&getArguments().containsKey("email"))
			emailField.getEditText().setText(getArguments().getString("email"));
		
		FontAwesomeButton btnSubmit=(FontAwesomeButton) rootView.findViewById(R.id.btnSubmit);
		btnSubmit.getButton().setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				resetPassword();
		}});
		

		return rootView;
	}
	
	/**
	 * Requests a password reset. It checks for an empty field first, then checks the format, and
	 * only then sends a request.
	 */
	protected void resetPassword(){
		NexaEditText emailField=(NexaEditText) rootView.findViewById(R.id.emailField);

		// This test uses the untrimmed text. "   " passes here, is trimmed to "" below, fails the
		// pattern and shows "Invalid email address".
		if (emailField.getEditText().getText()==null||emailField.getEditText().getText().toString().isEmpty()){
			errorText.setText("Email is required");
			errorText.setVisibility(View.VISIBLE);
		}else{
			String email=emailField.getText().toString().trim();
			// The domain may have subdomains, digits, hyphens and capitals: "Ann@Mail-2.Example.org".
			String emailPattern = "[a-zA-Z0-9._-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]+";
			if (!email.matches(emailPattern)) {
				errorText.setText("Invalid email address");
				errorText.setVisibility(View.VISIBLE);
			}else{
				// The loading flag is set here, but resetPassword never checks it, so repeated
				// taps can send repeated requests.
				loading=true;
				showLoading();
				errorText.setVisibility(View.GONE);
				emailField.clearFocus();
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
					      Context.INPUT_METHOD_SERVICE);
				    imm.hideSoftInputFromWindow(emailField.getWindowToken(), 0);
				// This request gets no authorization headers, unlike the note endpoints.
				String url=Constants.BASE_URL+"account/reset_password";
				JSONRequestParams params=new JSONRequestParams();
				params.put("email",email);
				
				JsonHttpResponseHandler responseHandler=new JsonHttpResponseHandler(){
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						GsonBuilder builder = new GsonBuilder();
						builder.registerTypeAdapter(AccountJson.class, new AccountDeserializer());
						builder.setDateFormat(Constants.JSON_DATE_FORMAT);
						Gson gson = builder.create();
						// The reply is read as a LoginFeed with the account deserializer
						// registered. Only error and msg are used here.
						LoginFeed feed = gson.fromJson(response.toString(), LoginFeed.class);
						if (feed.error==1){
							errorText.setText(feed.msg);
							errorText.setVisibility(View.VISIBLE);
						}else if (isAdded()){
							// The screen closes only when the user dismisses the success dialog; a
							// user who already left gets none.
							FaithshareAlertDialog.createAndShow(getActivity(), "Success", "A temporary password was sent to your email.", "OK", new FaithshareAlertDialog.Callback() {
								
								@Override
								public void doCallback() {
									// Runs when the user presses OK in the success dialog.
									getFragmentManager().popBackStack();
								}
							},null,null);
						}

						// Runs after both the error and success branches, so the indicator always
						// clears.
						loading=false;
						hideLoading();
					
					}

					@Override
					public void onFailure( int statusCode,  Header[] headers, String responseString, Throwable t) {
						loading=false;
						hideLoading();
						// Network or HTTP failures show a generic retry message, not a server
						// text.
						errorText.setText("The request could not be sent. Please try again.");
						errorText.setVisibility(View.VISIBLE);
					}

					@Override
					public void onFailure( int statusCode, Header[] headers, Throwable t, JSONObject errorResponse ) {
						onFailure(statusCode, headers, (String) null, t);
					}
				};
				
				// Posts the JSON body with a 30-second timeout.
				final AsyncHttpClient client = new AsyncHttpClient();
				client.setTimeout(30000);
				client.post(getActivity(),  url,  params.getStringEntity(), "application/json", responseHandler);
			
			
				
				
			}
			
		}
	}

}
