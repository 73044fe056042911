/*
 * Shows the logged-in account's details in editable fields and lets the user replace the profile
 * photo and save. Choosing a picture runs onActivityResult, which crops and encodes it and calls
 * uploadAvatar; a successful upload replaces profileImage and redraws the photo. saveAccount then
 * sends the fields with whatever profileImage holds, merges the reply into the stored Account and
 * pops back. Both requests share the loading flag: Save is ignored while an upload runs, and a
 * photo picked during a save is not uploaded.
 */
package com.bradabex.faithshare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradabex.faithshare.db.Account;
import com.bradabex.faithshare.feeds.CreateAccountFeed;
import com.bradabex.faithshare.feeds.UploadAvatarFeed;
import com.bradabex.faithshare.feeds.models.AccountJson;
import com.bradabex.faithshare.util.CustomFont;
import com.bradabex.faithshare.util.JSONRequestParams;
import com.bradabex.faithshare.view.FontAwesomeButton;
import com.bradabex.faithshare.view.NexaEditText;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Profile screen of the logged-in account: its details, prefilled, and a photo chosen from the
 * phone. The photo is uploaded as soon as it is chosen; Save sends the details with the uploaded
 * photo's url and goes back.
 */
public class EditAccountFragment extends BaseFragment {

	/**
	 * Request code for the picture picker; onActivityResult acts only on results that carry it.
	 */
	public static final int PICK_PHOTO = 2001;

	protected TextView errorText;
	protected boolean loading = false;
	protected Account account;
	/**
	 * Url sent as profile_image on Save: the account's stored one until an upload succeeds, then
	 * the url the server returned.
	 */
	protected String profileImage;
	protected ImageView imageView;
	/**
	 * Built once in onCreateView and reused when the uploaded photo is redrawn.
	 */
	protected DisplayImageOptions options;

	protected NexaEditText firstNameField;
	protected NexaEditText lastNameField;
	protected NexaEditText emailField;
	protected NexaEditText phoneField;
	protected NexaEditText addressField;
	protected NexaEditText cityField;
	protected NexaEditText stateField;
	protected NexaEditText zipField;
	protected NexaEditText orgNameField;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		rootView = (ViewGroup) inflater.inflate(R.layout.fragment_editaccount,
				container, false);
		setHeaderTitle("PROFILE");

		account = Account.getLoggedInUser();
		// Read once here; saving with no new photo sends this url back unchanged.
		profileImage = account.getProfileImage();

		errorText = (TextView) rootView.findViewById(R.id.errorMessage);
		errorText.setVisibility(View.GONE);

		firstNameField = (NexaEditText) rootView.findViewById(R.id.firstNameField);
		lastNameField = (NexaEditText) rootView.findViewById(R.id.lastNameField);
		emailField = (NexaEditText) rootView.findViewById(R.id.emailField);
		phoneField = (NexaEditText) rootView.findViewById(R.id.phoneField);
		addressField = (NexaEditText) rootView.findViewById(R.id.addressField);
		cityField = (NexaEditText) rootView.findViewById(R.id.cityField);
		stateField = (NexaEditText) rootView.findViewById(R.id.stateField);
		zipField = (NexaEditText) rootView.findViewById(R.id.zipField);
		orgNameField = (NexaEditText) rootView.findViewById(R.id.orgNameField);

		emailField.getEditText().setInputType(
				InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
						| InputType.TYPE_CLASS_TEXT);
		emailField.getEditText().setTypeface(CustomFont.getNexaBold(getActivity()));
		phoneField.getEditText().setInputType(InputType.TYPE_CLASS_PHONE);

		firstNameField.getEditText().setText(account.getFirstName());
		lastNameField.getEditText().setText(account.getLastName());
		emailField.getEditText().setText(account.getEmail());
		phoneField.getEditText().setText(account.getPhone());
		addressField.getEditText().setText(account.getAddress());
		cityField.getEditText().setText(account.getCity());
		stateField.getEditText().setText(account.getState());
		zipField.getEditText().setText(account.getZip());

		// Only an organisation account has an organisation name.
		if (Account.isOrganizationUser()) {
			orgNameField.getEditText().setText(account.getOrgName());
		} else {
			orgNameField.setVisibility(View.GONE);
		}

		// A 1000 px corner radius draws the photo as a round image. The placeholder is shown while
		// loading, for an empty url and on failure. RGB_565 uses two bytes per pixel instead of
		// four and has no alpha.
		options = new DisplayImageOptions.Builder()
				.displayer(new RoundedBitmapDisplayer(1000))
				.showImageOnLoading(R.drawable.contact_rounded)
				.showImageForEmptyUri(R.drawable.contact_rounded)
				.showImageOnFail(R.drawable.contact_rounded)
				.cacheInMemory(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
		imageView = (ImageView) rootView.findViewById(R.id.imageView);
		ImageLoader.getInstance().displayImage(profileImage, imageView, options);

		// Tapping the photo opens the phone's pictures.
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ACTION_PICK on the external images collection lists the phone's pictures; the
				// chosen one comes back to onActivityResult under PICK_PHOTO.
				Intent intent = new Intent(Intent.ACTION_PICK,
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(intent, PICK_PHOTO);
			}
		});

		FontAwesomeButton btnSave = (FontAwesomeButton) rootView.findViewById(R.id.btnSave);
		btnSave.getButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveAccount();
			}
		});

		return rootView;
	}

	/**
	 * The chosen picture is cropped to a square of Constants.AVATAR_SIZE and uploaded as a base64
	 * JPEG; the url the server returns is sent as profile_image on Save.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled pick, another request code or a missing intent is ignored.
		if (requestCode == PICK_PHOTO && resultCode == Activity.RESULT_OK && data != null) {
			Bitmap bitmap = null;
			try {
				// If the uri cannot be opened, the exception is printed and bitmap stays null.
				// decodeStream also returns null for data it cannot decode, so in either case
				// nothing is uploaded.
				bitmap = BitmapFactory.decodeStream(getActivity().getContentResolver()
						.openInputStream(data.getData()));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			if (bitmap != null) {
				// extractThumbnail scales the picture and crops its centre to an AVATAR_SIZE
				// square. A 4000x3000 photo, for example, is scaled until its 3000 side fits, and
				// strips are cut from its left and right.
				Bitmap avatar = ThumbnailUtils.extractThumbnail(bitmap,
						Constants.AVATAR_SIZE, Constants.AVATAR_SIZE);
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				// JPEG at quality 90; NO_WRAP keeps the base64 text on one line, with no newlines
				// inside the JSON string.
				avatar.compress(Bitmap.CompressFormat.JPEG, 90, stream);
				uploadAvatar(Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP));
			}
		}
	}

	public void uploadAvatar(String image) {
		// Ignored while an upload or save is running, or when isOnline(true) returns false.
		if (!loading && isOnline(true)) {
			loading = true;
			showLoading();

			String url = Constants.BASE_URL + "account/avatar/upload";

			JSONRequestParams params = new JSONRequestParams();
			params.put("image", image);

			AsyncHttpClient client = new AsyncHttpClient();
			client.setTimeout(30 * 1000);
			JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					GsonBuilder builder = new GsonBuilder();
					// Only the data part goes through the custom deserializer; the error and msg
					// fields are read by Gson directly.
					builder.registerTypeAdapter(UploadAvatarFeed.Data.class, new UploadAvatarFeed.DataDeserializer());
					builder.setDateFormat(Constants.JSON_DATE_FORMAT);
					Gson gson = builder.create();
					UploadAvatarFeed feed = gson.fromJson(response.toString(), UploadAvatarFeed.class);

					// Only error 1 is a refusal; the server's message is shown and profileImage
					// keeps its old url.
					if (feed.error == 1) {
						errorText.setText(feed.msg);
						errorText.setVisibility(View.VISIBLE);
					} else {
						errorText.setVisibility(View.GONE);
						// This screen alone holds the new url; the stored account gets it only
						// when Save succeeds.
						profileImage = feed.data.url;
						ImageLoader.getInstance().displayImage(profileImage, imageView, options);
					}
					loading = false;
					hideLoading();
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
					// A failed upload clears the loading state without a message, and profileImage
					// keeps its previous url.
					loading = false;
					hideLoading();
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					onFailure(statusCode, headers, (String) null, throwable);
				}
			};

			DataManager.setAuthorizationHeaders(client);

			// With a null header array, only the client's own headers go on the request.
			client.post(getActivity(), url, null, params.getStringEntity(), "application/json", responseHandler);
		}
	}

	/**
	 * Sends every field; on success the account the server returns is merged into the stored
	 * one, and the screen goes back.
	 */
	public void saveAccount() {
		// The same guard as the upload, so a save never overlaps it.
		if (!loading && isOnline(true)) {
			loading = true;
			showLoading();

			errorText.setVisibility(View.GONE);

			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(emailField.getWindowToken(), 0);

			String url = Constants.BASE_URL + "account/save";

			JSONRequestParams params = new JSONRequestParams();
			params.put("first_name", firstNameField.getText());
			params.put("last_name", lastNameField.getText());
			params.put("email", emailField.getText());
			params.put("phone", phoneField.getText());
			params.put("address", addressField.getText());
			params.put("city", cityField.getText());
			params.put("state", stateField.getText());
			params.put("zip", zipField.getText());
			// org_name is sent only for an organisation user, the only case in which its field is
			// shown.
			if (Account.isOrganizationUser())
				params.put("org_name", orgNameField.getText());
			params.put("profile_image", profileImage);

			AsyncHttpClient client = new AsyncHttpClient();
			client.setTimeout(30 * 1000);
			JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					GsonBuilder builder = new GsonBuilder();
					// The reply has the account shape used by account/create, so the same feed and
					// deserializer read it.
					builder.registerTypeAdapter(AccountJson.class, new CreateAccountFeed.DataDeserializer());
					builder.setDateFormat(Constants.JSON_DATE_FORMAT);
					Gson gson = builder.create();
					CreateAccountFeed feed = gson.fromJson(response.toString(), CreateAccountFeed.class);

					if (feed.error == 1) {
						errorText.setText(feed.msg);
						errorText.setVisibility(View.VISIBLE);
					} else {
						// The reply's fields are merged into the Account loaded in onCreateView,
						// which is then saved locally.
						account.mergeJson(feed.data);
						account.save();
						// The reply can arrive after the user has left the screen; popping back is
						// then skipped, but the account is still saved.
						if (isAdded())
							getFragmentManager().popBackStack();
					}
					loading = false;
					hideLoading();
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
					// No message on failure; the fields keep what the user typed, so Save can be
					// pressed again.
					loading = false;
					hideLoading();
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					onFailure(statusCode, headers, (String) null, throwable);
				}
			};

			DataManager.setAuthorizationHeaders(client);

			client.post(getActivity(), url, null, params.getStringEntity(), "application/json", responseHandler);
		}
	}

}
