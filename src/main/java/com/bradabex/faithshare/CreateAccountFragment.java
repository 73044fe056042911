/*
 * Collects a new account's name, email, password and role, checks the required fields, and posts
 * them as JSON to account/create. The role radio group decides whether the organisation name field
 * is shown and which role value is sent. The loading flag is set when a request goes out and
 * cleared in the success and failure callbacks, so a tap while a request runs sends nothing. A
 * reply with error 1 shows its message; any other reply is parsed into an account and handed to
 * LoginFragment.loggedIn.
 */
package com.bradabex.faithshare;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bradabex.faithshare.feeds.CreateAccountFeed;
import com.bradabex.faithshare.feeds.models.AccountJson;
import com.bradabex.faithshare.util.CustomFont;
import com.bradabex.faithshare.util.JSONRequestParams;
import com.bradabex.faithshare.view.FontAwesomeButton;
import com.bradabex.faithshare.view.NexaEditText;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Create account screen; on success the new account is logged in the same way LoginFragment logs
 * one in, and navigation is reset to the home screen.
 */
public class CreateAccountFragment extends BaseFragment {

	/**
	 * One message line shared by local validation and server errors; it is hidden again when a
	 * request is sent.
	 */
	protected TextView errorText;

	/**
	 * True from sending the request until its reply or failure arrives.
	 */
	protected boolean loading = false;

	protected NexaEditText firstNameField;
	protected NexaEditText lastNameField;
	protected NexaEditText emailField;
	protected NexaEditText passwordField;
	protected NexaEditText orgNameField;
	protected RadioGroup roleGroup;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		rootView = (ViewGroup) inflater.inflate(R.layout.fragment_createaccount,
				container, false);
		setHeaderTitle("CREATE ACCOUNT");

		errorText = (TextView) rootView.findViewById(R.id.errorMessage);
		errorText.setVisibility(View.GONE);

		firstNameField = (NexaEditText) rootView.findViewById(R.id.firstNameField);
		lastNameField = (NexaEditText) rootView.findViewById(R.id.lastNameField);
		orgNameField = (NexaEditText) rootView.findViewById(R.id.orgNameField);

		emailField = (NexaEditText) rootView.findViewById(R.id.emailField);
		emailField.getEditText().setInputType(
				InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
						| InputType.TYPE_CLASS_TEXT);
		emailField.getEditText().setTypeface(CustomFont.getNexaBold(getActivity()));

		passwordField = (NexaEditText) rootView.findViewById(R.id.passwordField);
		// The password variation masks the text and can switch the field to a monospace typeface,
		// so the Nexa font is set again after it.
		passwordField.getEditText().setInputType(
				InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		passwordField.getEditText().setTypeface(CustomFont.getNexaBold(getActivity()));

		// The organisation name is only asked for an organisation account.
		roleGroup = (RadioGroup) rootView.findViewById(R.id.roleGroup);
		roleGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.roleOrganization) {
					orgNameField.setVisibility(View.VISIBLE);
				} else {
					orgNameField.setVisibility(View.GONE);
				}
			}
		});
		// The listener runs only when the checked button changes, so the starting state is set
		// here.
		orgNameField.setVisibility(View.GONE);

		FontAwesomeButton btnCreateAccount = (FontAwesomeButton) rootView.findViewById(R.id.btnCreateAccount);
		btnCreateAccount.getButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				createAccount();
			}
		});

		return rootView;
	}

	/**
	 * Shows only the first missing-field message; the request is sent only when every required
	 * field is filled.
	 */
	protected void createAccount() {

		// With no button checked the id is -1, so the account is created as an individual and no
		// organisation name is required.
		boolean isOrganization = roleGroup.getCheckedRadioButtonId() == R.id.roleOrganization;

		// Earlier fields win: with both names empty, only "First name is required" is shown.
		if (firstNameField.getText().isEmpty()) {
			errorText.setText("First name is required");
			errorText.setVisibility(View.VISIBLE);
		} else if (lastNameField.getText().isEmpty()) {
			errorText.setText("Last name is required");
			errorText.setVisibility(View.VISIBLE);
		} else if (emailField.getText().isEmpty()) {
			errorText.setText("Email is required");
			errorText.setVisibility(View.VISIBLE);
		} else if (passwordField.getText().isEmpty()) {
			errorText.setText("Password is required");
			errorText.setVisibility(View.VISIBLE);
		} else if (isOrganization && orgNameField.getText().isEmpty()) {
			errorText.setText("Organization name is required");
			errorText.setVisibility(View.VISIBLE);
		} else if (!loading) {

			// Validation still runs during a request, but a second request is sent only once
			// loading is false again.
			loading = true;
			showLoading();

			errorText.setVisibility(View.GONE);

			// All fields share the window token, so hiding through the email field closes the
			// keyboard whichever field had focus.
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(emailField.getWindowToken(), 0);

			String url = Constants.BASE_URL + "account/create";

			JSONRequestParams params = new JSONRequestParams();
			params.put("first_name", firstNameField.getText());
			params.put("last_name", lastNameField.getText());
			params.put("email", emailField.getText());
			params.put("password", passwordField.getText());
			try {
				if (isOrganization) {
					// org_name is sent only together with the organisation role.
					params.put("role", Constants.USER_ROLE_ORGANIZATION);
					params.put("org_name", orgNameField.getText());
				} else {
					params.put("role", Constants.USER_ROLE_INDIVIDUAL);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			AsyncHttpClient httpClient = new AsyncHttpClient();
			// 30 * 1000 milliseconds is a 30 second timeout. No authorization headers are set
			// here, unlike the requests of the edit screens.
			httpClient.setTimeout(30 * 1000);
			JsonHttpResponseHandler handler = new JsonHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					// Gson is built per reply, with the feed's deserializer for the account data
					// and the app's JSON date format.
					GsonBuilder gsonBuilder = new GsonBuilder();
					gsonBuilder.registerTypeAdapter(AccountJson.class,
							new CreateAccountFeed.DataDeserializer());
					gsonBuilder.setDateFormat(Constants.JSON_DATE_FORMAT);
					Gson gson = gsonBuilder.create();
					CreateAccountFeed result = gson.fromJson(response.toString(),
							CreateAccountFeed.class);

					// Only error 1 counts as a refusal; any other value is treated as success.
					if (result.error == 1) {
						errorText.setText(result.msg);
						errorText.setVisibility(View.VISIBLE);
					} else {
						// The password typed here is passed along with the account the server
						// returned.
						LoginFragment.loggedIn(CreateAccountFragment.this, result.data, passwordField.getText());
					}
					loading = false;
					hideLoading();
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString,
									  Throwable throwable) {
					// A failed request only clears the loading state; no message is shown, and the
					// fields keep their text for another try.
					loading = false;
					hideLoading();
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					// Routes a failure with a JSON body to the string overload, so both kinds end
					// the same way.
					onFailure(statusCode, headers, (String) null, throwable);
				}
			};

			httpClient.post(getActivity(), url, params.getStringEntity(),
					"application/json", handler);
		}
	}

}
