/*
 * Shows one action point instance taken from the fragment arguments (its title, contact name,
 * optional description, icon and resource button) and lets the user complete it, hide it after a
 * confirmation, or move its date with a picker. Each of these actions first changes the held
 * instance in memory, then calls doSave, which posts the instance's fields as JSON to the server.
 * Only a success reply whose error field is not 1 leads to the local copy being saved and the
 * fragment being popped. The loading flag stops a second request from starting while one is
 * pending.
 */
package com.bradabex.faithshare;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradabex.faithshare.db.ActionPointDefinition;
import com.bradabex.faithshare.db.ActionPointInstance;
import com.bradabex.faithshare.feeds.EditActionPointInstanceFeed;
import com.bradabex.faithshare.feeds.models.AccountJson;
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
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class ActionPointStatusFragment extends BaseFragment {
  
  /**
   * Set only from the arguments, yet the click handlers use it without a null check, so they rely
   * on the "actionPointInstance" argument being present.
   */
  protected ActionPointInstance actionPointInstance;
  /**
   * True from the start of a request until its reply or failure; doSave returns early while it is
   * set, so repeated taps send only one post.
   */
  protected boolean loading = false;
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    
    rootView = (ViewGroup)inflater.inflate(R.layout.fragment_actionpoint_status, container, false);

    setHeaderTitle("ACTION POINT");
    setHasOptionsMenu(false);

    final FontAwesomeButton btnDone = (FontAwesomeButton)rootView.findViewById(R.id.doneBtn);
    final FontAwesomeButton btnRemind = (FontAwesomeButton)rootView.findViewById(R.id.remindBtn);
    final FontAwesomeButton btnResource = (FontAwesomeButton)rootView.findViewById(R.id.resourceBtn);
    final FontAwesomeButton btnDelete = (FontAwesomeButton)rootView.findViewById(R.id.deleteBtn);

    // hide resource button by default, will show it later if needed
    btnResource.setVisibility(View.GONE);
    
    // setup the status points view
    if (getArguments() != null && getArguments().containsKey("actionPointInstance")) {
      // The instance must be stored in the arguments as a Serializable under this key.
      actionPointInstance = (ActionPointInstance)getArguments().getSerializable("actionPointInstance");
      
      final TextView label = (TextView)rootView.findViewById(R.id.label);
      final TextView subLabel = (TextView)rootView.findViewById(R.id.subLabel);
      final LinearLayout descLayout = (LinearLayout)rootView.findViewById(R.id.descriptionView);

      label.setText(actionPointInstance.getActionPoint().getTitle());
      subLabel.setText(actionPointInstance.getContact().getName());
      
      final String descText = actionPointInstance.getActionPoint().getDescription();
      // A null or empty description hides the whole description layout rather than showing an
      // empty label.
      if (descText == null || descText.isEmpty()) {
        descLayout.setVisibility(View.GONE);
      } else {
        final TextView descLabel = (TextView)rootView.findViewById(R.id.pointDescription);
        descLabel.setText(descText);
      }
      
      // The definition is looked up by id; the resource button is shown only when that definition
      // has a non-empty resource.
      if (actionPointInstance.getActionPoint() != null && actionPointInstance.getActionPoint().getActionPointDefinitionId() != null) {
        final ActionPointDefinition def = ActionPointDefinition.getById(actionPointInstance.getActionPoint().getActionPointDefinitionId());
        if (def != null) {
          if (def.getResource() != null && !def.getResource().isEmpty()) {
            btnResource.setVisibility(View.VISIBLE);
            btnResource.getButton().setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                showResource(def.getResource());
              }
            });
          }
          
          if (def.getIcon() != null) {
            try {
              // Hyphens become underscores because Android drawable names cannot contain hyphens,
              // so an icon "a-b" is looked up as drawable "a_b". Any exception is logged and the
              // icon view is left unchanged.
              String iconName = def.getIcon().replace("-", "_");
              int iconResource = getResources().getIdentifier(iconName, "drawable", getMainApplication().getPackageName());
              ImageView iconImageView = (ImageView)rootView.findViewById(R.id.icon);
              iconImageView.setImageResource(iconResource);
            } catch (Exception e) {
              Log.e("action point", "could not find action point icon: " + def.getIcon());
            }
          }
        }
      }
    }
    
    btnDone.getButton().setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The status is changed in memory before the request, so after a failed save the object
        // still holds the new status even though the local save never runs.
        actionPointInstance.setStatus(Constants.ACTION_POINT_STATUS_COMPLETE);
        doSave();
      }
    });
    
    btnDelete.getButton().setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        FaithshareAlertDialog.createAndShow(getActivity(), "CONFIRM", "Do you want to delete this action point?", "OK", new FaithshareAlertDialog.Callback() {
          @Override
          public void doCallback() {
            // Deletion is a soft hide: the flag is sent to the server as "hidden" = "true".
            actionPointInstance.setHidden(true);
            doSave();
          }
        }, "CANCEL", new FaithshareAlertDialog.Callback() {
          @Override
          public void doCallback() {
            
          }
        });
      }
    });
    
    btnRemind.getButton().setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        final FaithsharePicker picker = new FaithsharePicker(getActivity());
        // Kept hidden when added to the root view; a click on its field opens the date list.
        picker.setVisibility(View.GONE);
        // The same format builds the list entries and parses the chosen text back, so the saved
        // date is midnight of the chosen day in the device's default time zone and locale.
        final SimpleDateFormat format = new SimpleDateFormat("MMMM d, yyyy");
        picker.setDoneCallback(new FaithsharePicker.Callback() {
          @Override
          public void doCallback() {
            try {
              Date date = format.parse(picker.getText());
              actionPointInstance.setDateTime(date);
              doSave();
            } catch (Exception e) {
              Log.e("date", "error parsing remind me later date picker value");
            }
          }
        });
        
        List<String> dates = new ArrayList<String>();
        Date startDate = new Date();
        // The list starts today, or at the current date if that is earlier, so an overdue date
        // stays selectable.
        if (actionPointInstance.getDateTime().before(startDate)) {
          startDate = actionPointInstance.getDateTime();
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(startDate);
        // Builds 90 consecutive days, from the start day through the start day plus 89.
        for (int i=0; i<90; i++) {
          dates.add(format.format(cal.getTime()));
          cal.add(Calendar.DAY_OF_YEAR, 1);
        }
        picker.setItems(dates);
        
        // The picker's initial selection is the first entry, the start day.
        picker.setCurrentValue(format.format(startDate));
        
        // A new picker is created and added on each tap of the remind button.
        rootView.addView(picker);
        picker.getEditText().performClick();
      }
    });
    
    return rootView;
  }
  
  protected void doSave() {
    // Returns without any request while a save is in flight or when isOnline reports false.
    if (loading || !isOnline(true)) {
      return;
    }

    loading = true;
    
    AsyncHttpClient client = new AsyncHttpClient();
    // Timeout is given in milliseconds, here 30 seconds.
    client.setTimeout(30 * 1000);
    
    JSONRequestParams params = new JSONRequestParams();
    params.put("contact_id", actionPointInstance.getContact().getContactId());
    params.put("action_point_id", actionPointInstance.getActionPointId());
    params.put("instance_id", actionPointInstance.getActionPointInstanceId());
    params.put("status", actionPointInstance.getStatus()); 
    // The server receives the date in this pattern, formatted in the device's default time zone.
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    params.put("date_time", format.format(actionPointInstance.getDateTime()));

    // The flag is sent as the string "true" or "false", not as a JSON boolean.
    if (actionPointInstance.getHidden()) {
      params.put("hidden", "true");
    } else {
      params.put("hidden", "false");
    }
    
    String url = Constants.BASE_URL + "action_point_instance/save";

    showLoading();
    JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {
      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        // build gson object so we can parse the response into our object
        final GsonBuilder builder = new GsonBuilder();
        // A custom deserializer is registered for the AccountJson part of the reply, and dates are
        // read with the app's JSON date format.
        builder.registerTypeAdapter(AccountJson.class, new EditActionPointInstanceFeed.DataDeserializer());
        builder.setDateFormat(Constants.JSON_DATE_FORMAT);
        final Gson gson = builder.create();
        
        // build the response object
        EditActionPointInstanceFeed feed = gson.fromJson(response.toString(), EditActionPointInstanceFeed.class);
        
        // On an error reply the screen stays open and nothing is saved locally; only the loading
        // state is cleared.
        if (feed.error == 1) {
          loading = false;
          hideLoading();
        } else {
          // The local copy is written only after the server accepts the change, then the fragment
          // is popped off the back stack, unless the user has already left it.
          actionPointInstance.save();
          if (isAdded()) {
            getFragmentManager().popBackStack();
          }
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
        // Failures that carry a JSON body are passed on to the string variant, so both kinds clear
        // the loading state the same way.
        onFailure(statusCode, headers, (String) null, throwable);
      }

    };
    
    DataManager.setAuthorizationHeaders(client);
    // The body is the JSON string entity, and the authorization headers set on the client just
    // above go with the request.
    client.post(getActivity(), url, null, params.getStringEntity(), "application/json", responseHandler);
  }
}
