package com.bradabex.faithshare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.bradabex.faithshare.db.Account;
import com.bradabex.faithshare.db.Contact;
import com.bradabex.faithshare.db.ContactCategory;
import com.bradabex.faithshare.feeds.EditContactFeed;
import com.bradabex.faithshare.feeds.UploadAvatarFeed;
import com.bradabex.faithshare.util.JSONRequestParams;
import com.bradabex.faithshare.view.FaithshareAlertDialog;
import com.bradabex.faithshare.view.FaithshareDatePicker;
import com.bradabex.faithshare.view.FaithsharePicker;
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
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Screen for adding a contact or editing a stored one. The "contact" argument is a stored contact
 * (edit), a contact picked from the phone with no contactId (add, prefilled), or absent (add).
 * A photo from the phone or one chosen here is scaled, uploaded, and its url saved as
 * profile_image.
 */
public class EditContactFragment extends BaseFragment {
	private static final int PICK_IMAGE_REQUEST = 200;

	protected Contact contact;
	/**
	 * A content:// uri of the photo still to upload: the phone contact's photo or one chosen here.
	 * It is never sent as the profile image itself.
	 */
	protected String imageUri;
	protected ImageView imageView;
	protected DisplayImageOptions displayImageOptions;
	protected NexaEditText nameField;
	protected NexaEditText emailField;
	protected NexaEditText phoneField;
	protected FaithshareDatePicker birthdayField;
	protected FaithsharePicker categoryField;
	protected boolean loading=false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		rootView = (ViewGroup) inflater.inflate(R.layout.fragment_editcontact, container, false);

		if (getArguments() != null && getArguments().containsKey("contact")) {
			contact=(Contact)getArguments().getSerializable("contact");
		}
		if (contact==null) {
			contact=new Contact();
		}
		// Only a contact the server knows is edited; a phone contact has no contactId yet.
		if (contact.getContactId()!=null) {
			setHeaderTitle("EDIT CONTACT");
		} else {
			setHeaderTitle("ADD CONTACT");
		}

		nameField=(NexaEditText)rootView.findViewById(R.id.nameField);
		nameField.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		emailField=(NexaEditText)rootView.findViewById(R.id.emailField);
		emailField.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		phoneField=(NexaEditText)rootView.findViewById(R.id.phoneField);
		phoneField.getEditText().setInputType(InputType.TYPE_CLASS_PHONE);
		birthdayField=(FaithshareDatePicker)rootView.findViewById(R.id.birthdayField);
		categoryField=(FaithsharePicker)rootView.findViewById(R.id.categoryField);

		List<String> categories=new ArrayList<String>();
		for (ContactCategory category : ContactCategory.getOrderedList()) {
			categories.add(category.getTitle());
		}
		categoryField.setItems(categories);

		nameField.getEditText().setText(contact.getName());
		emailField.getEditText().setText(contact.getEmail());
		phoneField.getEditText().setText(contact.getPhone());
		birthdayField.setDate(contact.getBirthday());
		categoryField.setCurrentValue(contact.getCategory());

		displayImageOptions = new DisplayImageOptions.Builder()
				.displayer(new RoundedBitmapDisplayer(1000))
				.showImageOnLoading(R.drawable.contact_rounded)
				.showImageForEmptyUri(R.drawable.contact_rounded)
				.showImageOnFail(R.drawable.contact_rounded)
				.cacheInMemory(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();

		imageView=(ImageView)rootView.findViewById(R.id.imageView);
		if (contact.getProfile_image()!=null && contact.getProfile_image().startsWith("content://")) {
			imageUri=contact.getProfile_image();
		}
		if (contact.getProfile_image()!=null) {
			ImageLoader.getInstance().displayImage(contact.getProfile_image(), imageView, displayImageOptions);
		} else {
			ImageLoader.getInstance().displayImage("drawable://" + R.drawable.contact_rounded, imageView, displayImageOptions);
		}
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				startActivityForResult(intent, PICK_IMAGE_REQUEST);
			}
		});

		FontAwesomeButton saveBtn=(FontAwesomeButton)rootView.findViewById(R.id.saveBtn);
		saveBtn.getButton().setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				save();
			}

		});

		return rootView;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode==PICK_IMAGE_REQUEST && resultCode==Activity.RESULT_OK && data!=null && data.getData()!=null) {
			imageUri=data.getData().toString();
			ImageLoader.getInstance().displayImage(imageUri, imageView, displayImageOptions);
		}
	}

	/**
	 * Refuses an empty name, then uploads the photo when there is one to upload, then sends the
	 * contact.
	 */
	public void save(){
		if (!loading){
			if (nameField.getText().trim().isEmpty()) {
				FaithshareAlertDialog.createAndShow(getActivity(), "ERROR", "Name is required", "OK", new FaithshareAlertDialog.Callback() {
					@Override
					public void doCallback() {}
				}, null, null);
				return;
			}
			if (isOnline(true)){
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(nameField.getWindowToken(), 0);

				Bitmap avatar=null;
				if (imageUri!=null) {
					avatar=loadAvatar(imageUri);
				}
				if (avatar!=null) {
					uploadAvatar(avatar);
				} else if (contact.getProfile_image()!=null && contact.getProfile_image().startsWith("content://")) {
					// The phone photo could not be read: the contact is saved without one.
					saveContact(null);
				} else {
					saveContact(contact.getProfile_image());
				}
			}
		}
	}

	/**
	 * Reads the image behind a content:// uri and scales it to Constants.AVATAR_SIZE square.
	 * Returns null when it cannot be read.
	 */
	protected Bitmap loadAvatar(String uri){
		Bitmap bitmap=null;
		try {
			InputStream in=getActivity().getContentResolver().openInputStream(Uri.parse(uri));
			bitmap=BitmapFactory.decodeStream(in);
			in.close();
		} catch (Exception e) {
			Log.e("avatar", "error reading image " + uri, e);
		}
		if (bitmap==null)
			return null;
		return ThumbnailUtils.extractThumbnail(bitmap, Constants.AVATAR_SIZE, Constants.AVATAR_SIZE);
	}

	/**
	 * Uploads the avatar as a base64 JPEG to "account/avatar/upload" (the same request as the
	 * account screen); the url from the reply becomes the contact's profile_image.
	 */
	protected void uploadAvatar(Bitmap avatar){
		loading=true;
		showLoading();

		ByteArrayOutputStream out=new ByteArrayOutputStream();
		avatar.compress(Bitmap.CompressFormat.JPEG, 90, out);

		AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(30000);
		JSONRequestParams params=new JSONRequestParams();
		params.put("image", Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
		String url=Constants.BASE_URL+"account/avatar/upload";

		JsonHttpResponseHandler responseHandler=new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				GsonBuilder builder = new GsonBuilder();
				builder.registerTypeAdapter(UploadAvatarFeed.Data.class, new UploadAvatarFeed.DataDeserializer());
				builder.setDateFormat(Constants.JSON_DATE_FORMAT);
				Gson gson = builder.create();
				UploadAvatarFeed feed = gson.fromJson(response.toString(), UploadAvatarFeed.class);
				if (feed.error==1){
					loading=false;
					hideLoading();
					showError(feed.msg);
				}else{
					loading=false;
					saveContact(feed.data.url);
				}
			}

			@Override
			public void onFailure( int statusCode,  Header[] headers, String responseString, Throwable t) {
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

	/**
	 * Sends the form to "contact/save" when the contact has a contactId, otherwise to
	 * "contact/create". The local row is written only after the server reports success.
	 */
	protected void saveContact(final String profileImage){
		loading=true;

		AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(30000);
		JSONRequestParams params=new JSONRequestParams();
		params.put("name", nameField.getText().trim());
		params.put("email", emailField.getText().trim());
		params.put("phone", phoneField.getText().trim());
		// An empty birthday, rather than none, tells the server that it was cleared.
		params.put("birthday", birthdayField.getDate() != null ? birthdayField.getFormattedDate() : "");
		params.put("category", categoryField.getText());
		params.put("profile_image", profileImage);
		String url=Constants.BASE_URL+"contact/";
		final boolean bIsCreate=contact.getContactId()==null;
		if (bIsCreate){
			url+="create";
		}else{
			url+="save";
			params.put("contact_id", contact.getContactId());
		}
		showLoading();

		JsonHttpResponseHandler responseHandler=new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				GsonBuilder builder = new GsonBuilder();
				builder.registerTypeAdapter(EditContactFeed.Data.class, new EditContactFeed.DataDeserializer());
				builder.setDateFormat(Constants.JSON_DATE_FORMAT);
				Gson gson = builder.create();
				EditContactFeed feed = gson.fromJson(response.toString(), EditContactFeed.class);
				if (feed.error==1){
					loading=false;
					hideLoading();
					showError(feed.msg);
				}else{
					if (bIsCreate){
						contact.setContactId(feed.data.contact_id);
						contact.setAccountId(Account.getLoggedInUser().getAccountId());
					}
					contact.setName(nameField.getText().trim());
					contact.setEmail(emailField.getText().trim());
					contact.setPhone(phoneField.getText().trim());
					contact.setBirthday(birthdayField.getDate());
					contact.setCategory(categoryField.getText());
					contact.setProfile_image(profileImage);
					contact.save();
					loading=false;
					hideLoading();
					// A new contact goes back to the home screen, where it is listed; an edit
					// goes back to the screen it came from, unless the user has already left.
					if (isAdded()){
						if (bIsCreate){
							getMainActivity().popToRoot();
						}else{
							getFragmentManager().popBackStack();
						}
					}
				}
			}

			@Override
			public void onFailure( int statusCode,  Header[] headers, String responseString, Throwable t) {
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

	protected void showError(String msg){
		FaithshareAlertDialog.createAndShow(getActivity(), "ERROR", msg, "OK", new FaithshareAlertDialog.Callback() {
			@Override
			public void doCallback() {}
		}, null, null);
	}
}
