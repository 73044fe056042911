/*
 * Login screen: it checks that email and password were typed, posts them, and parses the reply
 * with Gson using AccountDeserializer for the account. On success it calls the static `loggedIn`.
 * That method stores the account, registers an Intercom identity, syncs data, registers the push
 * token and makes Home the root screen. `isPaymentRequired` is also called by MainActivity when it
 * starts on a stored account, so both paths apply the same payment rule. `loading` is paired with
 * showLoading and hideLoading around the request.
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

import com.bradabex.faithshare.db.Account;
import com.bradabex.faithshare.feeds.LoginFeed;
import com.bradabex.faithshare.feeds.models.AccountDeserializer;
import com.bradabex.faithshare.feeds.models.AccountJson;
import com.bradabex.faithshare.util.CustomFont;
import com.bradabex.faithshare.util.JSONRequestParams;
import com.bradabex.faithshare.view.FontAwesomeButton;
import com.bradabex.faithshare.view.NexaEditText;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.identity.Registration;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

public class LoginFragment extends BaseFragment {

	protected TextView errorText;

    /**
     * Set when a request starts and cleared by every response; doLogin does not check it before
     * posting.
     */
    protected boolean loading = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		rootView = (ViewGroup) inflater.inflate(R.layout.fragment_login,
				container, false);
		setHeaderTitle("LOGIN");

		errorText = (TextView) rootView.findViewById(R.id.errorMessage);
		errorText.setVisibility(View.GONE);

		final NexaEditText emailField = (NexaEditText) rootView
				.findViewById(R.id.emailField);
		// Combining the email variation with the text class gives the field an email keyboard.
		emailField.getEditText().setInputType(
				InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
						| InputType.TYPE_CLASS_TEXT);
		emailField.getEditText().setTypeface(CustomFont.getNexaBold(getActivity()));

		final NexaEditText passwordField = (NexaEditText) rootView
				.findViewById(R.id.passwordField);
		passwordField.getEditText().setInputType(
				InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		// The typeface is set after the input type, because a password input type can switch the
		// field to a monospace face.
		passwordField.getEditText().setTypeface(CustomFont.getNexaBold(getActivity()));



		FontAwesomeButton btnCreateAccount = (FontAwesomeButton) rootView.findViewById(R.id.btnCreateAccount);
		btnCreateAccount.getButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				((MainActivity) getActivity()).loadFragment(
						CreateAccountFragment.class, null);
			}
		});

		FontAwesomeButton btnLogin = (FontAwesomeButton) rootView.findViewById(R.id.btnLogin);
		btnLogin.getButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

                doLogin();
			}

		});

		View forgotPassword = rootView.findViewById(R.id.forgotPassword);
		forgotPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle args = new Bundle();
				// The typed email is passed to the forgot-password screen under the key "email".
				args.putString("email", emailField.getText());

				((MainActivity) getActivity()).loadFragment(
						ForgotPasswordFragment.class, args);
			}
		});

		return rootView;
	}

    /**
     * The fields are looked up again here because the locals in onCreateView are out of scope.
     * Email is checked before password, so at most one error message shows.
     */
    protected void doLogin() {

        final NexaEditText emailField = (NexaEditText) rootView
                .findViewById(R.id.emailField);
        final NexaEditText passwordField = (NexaEditText) rootView
                .findViewById(R.id.passwordField);

        // Only a null or empty field is rejected; whitespace-only input passes and is sent as
        // typed.
        if (emailField.getEditText().getText() == null
                || emailField.getEditText().getText().toString().isEmpty()) {
            errorText.setText("Email is required");
            errorText.setVisibility(View.VISIBLE);
        } else if (passwordField.getEditText().getText() == null
                || passwordField.getEditText().getText().toString().isEmpty()) {
            errorText.setText("Password is required");
            errorText.setVisibility(View.VISIBLE);
        } else {

            loading = true;
            showLoading();

            errorText.setVisibility(View.GONE);

            // Focus is cleared and the keyboard hidden before the request starts.
            emailField.clearFocus();
            passwordField.clearFocus();

            InputMethodManager imm = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(emailField.getWindowToken(), 0);

            String url = Constants.BASE_URL + "account/login";

            JSONRequestParams params = new JSONRequestParams();
            params.put("email", emailField.getEditText().getText().toString());
            params.put("password", passwordField.getEditText().getText()
                    .toString());
            // The "verbose" flag is sent as the string "true", not as a boolean.
            params.put("verbose", "true");

            AsyncHttpClient httpClient = new AsyncHttpClient();
            httpClient.setTimeout(30 * 1000);
            JsonHttpResponseHandler handler = new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    GsonBuilder gsonBuilder = new GsonBuilder();
                    // AccountJson values in the reply are built by AccountDeserializer instead of
                    // Gson's default mapping.
                    gsonBuilder.registerTypeAdapter(AccountJson.class,
                            new AccountDeserializer());
                    gsonBuilder.setDateFormat(Constants.JSON_DATE_FORMAT);
                    Gson gson = gsonBuilder.create();
                    LoginFeed result = gson.fromJson(response.toString(),
                            LoginFeed.class);

                    // Only an error flag of 1 counts as a failed login and shows the server's
                    // message; any other value goes on to loggedIn.
                    if (result.error == 1) {
                        errorText.setText(result.msg);
                        errorText.setVisibility(View.VISIBLE);
                    } else {
                        loggedIn(LoginFragment.this, result.data, passwordField.getText());
                    }
                    loading = false;
                    hideLoading();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString,
                                      Throwable throwable) {
                    loading = false;
                    hideLoading();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    onFailure(statusCode, headers, (String) null, throwable);
                }
            };

            // No authorization headers are set here, unlike the invite delete and push-token
            // requests, which set them before posting.
            httpClient.post(getActivity(), url, params.getStringEntity(),
                    "application/json", handler);
        }

    }
	
    /**
     * Whether an account must pay before it is let in; applied at a log in and when the app
     * starts on a stored one.
     */
    static boolean isPaymentRequired(Number role, String subscriptionId) {
        // Role 1 accounts without a subscription still need to pay
        boolean bIsRequestPayment = false;
        // Example: role 1 with a null subscription id, or with "undefined", gives true; role 1
        // with any other id gives false; any role other than 1 gives false.
        if ( (role.intValue() == 1)
            && ((subscriptionId == null) || (subscriptionId.equals("undefined"))) )
        {
            bIsRequestPayment = true;
        }
        return bIsRequestPayment;
    }

    /**
     * What follows a successful log in, and a created account: the account is stored as logged
     * in with the typed password, registered with Intercom and synced, and Home becomes the root.
     */
    static void loggedIn(BaseFragment fragment, AccountJson data, String password) {
        // The password is copied onto the reply before Account.login(data), so the stored account
        // carries it.
        data.passwd = password;

        boolean bIsRequestPayment = isPaymentRequired(data.role, data.subscription_id);
        // The result goes into a global flag as well as being used below.
        Constants.bIsRequestPayment = bIsRequestPayment;

        Account account = Account.login(data);

        boolean bIsRegisterIntercom = false;
        // Clear any previous Intercom identity before registering
        Intercom.client().reset();

        // A role 1 account is registered only when no payment is due, using "org" followed by its
        // account id; any other role is registered with the plain account id.
        if (data.role.intValue() == 1) {
            if (!bIsRequestPayment) {
                Intercom.client().registerIdentifiedUser(Registration.create().withUserId("org"+account.getAccountId()));
                bIsRegisterIntercom = true;
            }
        } else {
            Intercom.client().registerIdentifiedUser(Registration.create().withUserId(account.getAccountId()));
            bIsRegisterIntercom = true;
        }
        // Name and email are sent only when an identity was registered just above.
        if (bIsRegisterIntercom) {
            // Attach custom attributes from the user
            Map<String, Object> userMap = new HashMap<>();
            userMap.put("name", account.getFirstName());
            userMap.put("email", account.getEmail());
            Intercom.client().updateUser(userMap);
        }

        // Data sync and push-token registration run only when Account.login returned an account.
        if (account != null) {
            DataManager.getInstance(fragment.getMainApplication()).syncUserData(data);

            // Register push token
            String url = Constants.BASE_URL + "notification/token/register";
            AsyncHttpClient httpClient = new AsyncHttpClient();
            httpClient.setTimeout(30 * 1000);
            JSONRequestParams params = new JSONRequestParams();
            params.put("type", "android");
            params.put("token", FirebaseInstanceId.getInstance().getToken());
            JsonHttpResponseHandler handler = new JsonHttpResponseHandler() {

                // Both replies from token registration are ignored; the login goes on whatever the
                // outcome.
                @Override
                public void onSuccess(int statusCode, Header[] headers,
                                      JSONObject response) {
                }

                @Override
                public void onFailure(int statusCode, Header[] headers,
                                      String responseString, Throwable throwable) {
                }
            };

            DataManager.setAuthorizationHeaders(httpClient);
            // The headers argument is null; authorization comes from the headers already set on
            // the client.
            httpClient.post(fragment.getActivity(), url, null, params.getStringEntity(),
                    "application/json", handler);
        }

        // This runs even when Account.login returned null: Home becomes the root with animation,
        // and the back stack is emptied.
        fragment.getMainActivity().setRootFragment(HomeFragment.class, null, true);
    }
}
