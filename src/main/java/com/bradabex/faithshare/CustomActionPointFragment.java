/*
 * Builds a form for a custom action point with a name, a frequency, start and end dates, and a
 * description. The save button then goes one of two ways. With a "contact" argument, the fragment
 * posts the definition to custom_action_point/create, stores it locally, then posts an instance
 * for that contact to action_point/create and rebuilds the local action point and its instances
 * from the reply. Without a contact, it packs the form into a map and hands it to
 * SendRequestFragment. The shared loading flag blocks repeat submits and stays set across both
 * chained requests until one of them fails or the second one finishes.
 */
package com.bradabex.faithshare;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bradabex.faithshare.db.Account;
import com.bradabex.faithshare.db.ActionPoint;
import com.bradabex.faithshare.db.ActionPointDefinition;
import com.bradabex.faithshare.db.ActionPointInstance;
import com.bradabex.faithshare.db.Contact;
import com.bradabex.faithshare.feeds.CreateCustomActionPointFeed;
import com.bradabex.faithshare.feeds.EditActionPointInstanceFeed;
import com.bradabex.faithshare.feeds.models.ActionPointInstanceJson;
import com.bradabex.faithshare.feeds.models.ActionPointJson;
import com.bradabex.faithshare.util.JSONRequestParams;
import com.bradabex.faithshare.view.FaithshareAlertDialog;
import com.bradabex.faithshare.view.FaithsharePicker;
import com.bradabex.faithshare.view.FontAwesomeButton;
import com.bradabex.faithshare.view.NexaEditText;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class CustomActionPointFragment  extends BaseFragment
{
    //form fields
    protected NexaEditText nameField;
    /**
     * The text in freqPicker decides whether the end-date picker is shown, validated and sent; for
     * the one-time frequency, the start date is used as the end date instead.
     */
    protected FaithsharePicker freqPicker;
    protected FaithsharePicker startDatePicker;
    protected FaithsharePicker endDatePicker;
    protected EditText descriptionField;

    //outlets
    protected TextView errorLabel;

    //ivars
    protected Contact contact;
    //local instance variables
    protected boolean loading = false;
    /**
     * Set when no contact argument arrives. In that case saving forwards the form to
     * SendRequestFragment instead of calling the server, and the save button reads "NEXT".
     */
    protected boolean bIsRequest = false;


    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        super.onCreateView( inflater, container, savedInstanceState );
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_customactionpoint, container, false);
        setHeaderTitle("CUSTOM ACTION POINT");

        nameField = (NexaEditText)rootView.findViewById( R.id.nameField );
        freqPicker = (FaithsharePicker)rootView.findViewById( R.id.freqPicker );
        startDatePicker = (FaithsharePicker)rootView.findViewById( R.id.startDatePicker );
        endDatePicker = (FaithsharePicker)rootView.findViewById( R.id.endDatePicker );
        descriptionField = (EditText)rootView.findViewById( R.id.descriptionField );
        final View endDateLabel = rootView.findViewById( R.id.endDateLabel );
        errorLabel = (TextView)rootView.findViewById(R.id.errorLabel);
        errorLabel.setVisibility(View.GONE);


        // Both a null arguments bundle and a bundle without "contact" put the fragment into
        // request mode.
        if( getArguments() != null && getArguments().containsKey( "contact" ) )
        {
            contact = (Contact)getArguments().get( "contact" );
        }
        else
        {
            bIsRequest = true;
        }

        List<String> dates = new ArrayList<String>();

        // add dates starting tomorrow until 90 days from now
        Calendar cal = Calendar.getInstance();
        // Starting one day ahead and adding a day after each of 90 entries means the list runs
        // from tomorrow (index 0) to 90 days from today (index 89). The "MMMM d, yyyy" pattern
        // must match the parser used when saving, or the dates will fail to parse.
        cal.add( Calendar.DAY_OF_YEAR, 1 );
        SimpleDateFormat format = new SimpleDateFormat( "MMMM d, yyyy" );
        for( int i = 0; i < 90; i++ )
        {
            dates.add( format.format( cal.getTime() ) );
            cal.add( Calendar.DAY_OF_YEAR, 1 );
        }

        startDatePicker.setItems( dates );
        startDatePicker.setPickerTitle( "SELECT START DATE" );
        // Start defaults to the earliest date and end to the latest, so the default range covers
        // the full 90 days.
        startDatePicker.setCurrentValue( dates.get( 0 ) );

        endDatePicker.setItems( dates );
        endDatePicker.setPickerTitle( "SELECT END DATE" );
        endDatePicker.setCurrentValue( dates.get( dates.size() - 1 ) );

        freqPicker.setPickerTitle( "SELECT A FREQUENCY" );
        List<String> freqOptions = new ArrayList<String>();
        freqOptions.add( Constants.FREQUENCY_ONE_TIME );
        freqOptions.add( Constants.FREQUENCY_DAILY );
        freqOptions.add( Constants.FREQUENCY_WEEKLY );
        freqOptions.add( Constants.FREQUENCY_BI_WEEKLY );
        freqOptions.add( Constants.FREQUENCY_MONTHLY );

        freqPicker.setItems( freqOptions );
        freqPicker.setCurrentValue( Constants.FREQUENCY_ONE_TIME );

        // One-time is the default chosen just above, so the end-date label and picker start
        // hidden. The callback below keeps them in step with later changes.
        if( freqPicker.getText().equalsIgnoreCase( Constants.FREQUENCY_ONE_TIME ) )
        {
            endDateLabel.setVisibility( View.GONE );
            endDatePicker.setVisibility(View.GONE);
        }

        // Runs on every frequency change and shows the end-date views for any choice except
        // one-time.
        freqPicker.setOnChangeCallback( new FaithsharePicker.Callback()
        {
            @Override
            public void doCallback()
            {
                if( freqPicker.getText().equalsIgnoreCase( Constants.FREQUENCY_ONE_TIME ) )
                {
                    endDateLabel.setVisibility( View.GONE );
                    endDatePicker.setVisibility(View.GONE);
                }
                else
                {
                    endDateLabel.setVisibility( View.VISIBLE );
                    endDatePicker.setVisibility(View.VISIBLE);
                }
            }
        } );


        FontAwesomeButton saveButton = (FontAwesomeButton)rootView.findViewById( R.id.saveBtn );

        if( bIsRequest )
        {
            saveButton.getButton().setText( "NEXT" );
        }

        saveButton.getButton().setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View view )
            {
                saveActionPointDefinition();
            }
        } );

        return rootView;
    }

    public void saveActionPointDefinition()
    {
        // Nothing happens while a request is in flight or when isOnline(true) returns false, so
        // repeated taps cannot start overlapping requests.
        if( !loading && isOnline( true ) )
        {
            // validate input
            if( nameField.getText() != null && !nameField.getText().isEmpty() )
            {
                // Checks run in this order: name, recurrence, start date, then an end date only
                // for frequencies other than one-time. The first missing field sets the error
                // label and stops the save.
                if( freqPicker.getText() != null && !freqPicker.getText().isEmpty() )
                {
                    if( startDatePicker.getText() == null || startDatePicker.getText().isEmpty() )
                    {
                        // validation error
                        errorLabel.setText( "Start date is required" );
                        errorLabel.setVisibility( View.VISIBLE );
                    }
                    else if( !freqPicker.getText().equalsIgnoreCase( Constants.FREQUENCY_ONE_TIME ) && ( endDatePicker.getText() == null || endDatePicker.getText().isEmpty() ) )
                    {
                        // validation error
                        errorLabel.setText( "End date is required" );
                        errorLabel.setVisibility( View.VISIBLE );
                    }
                    else
                    {
                        // Request mode makes no network call. The values travel to
                        // SendRequestFragment as plain strings in the same key names that
                        // saveActionPointInstances sends.
                        if( bIsRequest )
                        {
                            //params to send to SendRequestFragment
                            HashMap<String, String> params = new HashMap<String, String>();
                            params.put( "title", nameField.getText() );
                            params.put( "recurrence", freqPicker.getText() );

                            // An empty description is left out of the map entirely rather than
                            // being sent as an empty string.
                            if( !descriptionField.getText().toString().isEmpty() )
                            {
                                params.put( "description", descriptionField.getText().toString() );
                            }


                            // A picker value holds only a date, so parsing it gives local
                            // midnight, and re-formatting turns it into "yyyy-MM-dd 00:00:00". If
                            // parsing fails, only a log line is written and "date_start" is left
                            // out of the map.
                            SimpleDateFormat format = new SimpleDateFormat( "MMMM d, yyyy" );
                            SimpleDateFormat formatFinal = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
                            Date dateStart = null;
                            try
                            {
                                dateStart = format.parse(startDatePicker.getText());
                                params.put( "date_start", formatFinal.format( dateStart ) );
                            }
                            catch (Exception e)
                            {
                                Log.e("date", "could not parse start date");
                            }

                            // A one-time action point gets the same value for date_end as for
                            // date_start.
                            if (freqPicker.getText().equalsIgnoreCase(Constants.FREQUENCY_ONE_TIME))
                            {
                                params.put( "date_end", formatFinal.format( dateStart ) );
                            }
                            else
                            {
                                try
                                {
                                    Date dateEnd = format.parse( endDatePicker.getText() );
                                    params.put( "date_end", formatFinal.format( dateEnd ) );
                                }
                                catch ( Exception e )
                                {
                                    Log.e("date", "could not parse end date");
                                }
                            }




                            // HashMap is Serializable, so the whole map can travel inside the
                            // bundle under "sendParams".
                            Bundle bundle = new Bundle();
                            bundle.putSerializable( "sendParams", params );

                            getMainActivity().loadFragment( SendRequestFragment.class, bundle );
                        }
                        else
                        {


                            // prepare the request

                            String url = Constants.BASE_URL + "custom_action_point/create";

                            // The loading flag is set before the first request. On success it
                            // stays set through the second request in saveActionPointInstances,
                            // which clears it when finished.
                            showLoading();
                            loading = true;



                            AsyncHttpClient client = new AsyncHttpClient();
                            // The timeout is 30000 ms, which is 30 seconds.
                            client.setTimeout( 30000 );

                            JSONRequestParams params = new JSONRequestParams();
                            // Only the title and recurrence go to the definition endpoint; the
                            // description and dates are sent later with the instance request.
                            params.put( "title", nameField.getText() );
                            params.put( "recurrence", freqPicker.getText() );

                            JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler()
                            {
                                @Override
                                public void onSuccess( int statusCode, Header[] headers, JSONObject response )
                                {
                                    GsonBuilder builder = new GsonBuilder();
                                    // The registered deserializer reads the feed's data object,
                                    // and the date format set next lets Gson parse server date
                                    // strings.
                                    builder.registerTypeAdapter( CreateCustomActionPointFeed.Data.class, new CreateCustomActionPointFeed.DataDeserializer() );
                                    builder.setDateFormat( Constants.JSON_DATE_FORMAT );

                                    Gson gson = builder.create();

                                    CreateCustomActionPointFeed feed = gson.fromJson( response.toString(), CreateCustomActionPointFeed.class );

                                    // An error value of 1 means the server rejected the request.
                                    // The flag is cleared and the server's message is shown, and
                                    // no local record is written.
                                    if( feed.error == 1 )
                                    {
                                        loading = false;
                                        hideLoading();

                                        FaithshareAlertDialog.createAndShow( getActivity(), "ERROR", feed.msg, "OK", null, null, null );
                                    }
                                    else
                                    {
                                        // The local definition combines the form values with the
                                        // id the server returned. It is saved before the second
                                        // request because saveActionPointInstances reads its id,
                                        // title and recurrence.
                                        ActionPointDefinition actionPointDefinition = new ActionPointDefinition();
                                        actionPointDefinition.setTitle( nameField.getText() );
                                        actionPointDefinition.setRecurrence( freqPicker.getText() );
                                        actionPointDefinition.setActionPointDefinitionId( feed.data.id );
                                        actionPointDefinition.setAccountId( Account.getLoggedInUser().getAccountId() );
                                        // The priority comes from getNextPriority for the
                                        // logged-in account.
                                        actionPointDefinition.setPriority( ActionPointDefinition.getNextPriority( Account.getLoggedInUser().getAccountId() ) );

                                        actionPointDefinition.save();

                                        saveActionPointInstances( actionPointDefinition );

                                    }
                                }

                                @Override
                                public void onFailure( int statusCode, Header[] headers, String responseString, Throwable throwable )
                                {
                                    loading = false;
                                    hideLoading();
                                }

                                @Override
                                public void onFailure( int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse )
                                {
                                    // JSON error responses are routed to the string overload, so
                                    // both failure paths clear the flag and hide the progress
                                    // indicator in the same way.
                                    onFailure(statusCode, headers, (String) null, throwable);
                                }
                            };

                            // Authorization headers must be set on this client before post() is
                            // called. The body is the JSON built in params and is sent as
                            // application/json.
                            DataManager.setAuthorizationHeaders( client );
                            client.post( getActivity(), url, null, params.getStringEntity(), "application/json", responseHandler );
                        }
                    }
                }
                else
                {
                    // validation error
                    errorLabel.setText( "Recurrence is required" );
                    errorLabel.setVisibility( View.VISIBLE );
                }
            }
            else
            {
                //validation error
                errorLabel.setText( "Name is required" );
                errorLabel.setVisibility( View.VISIBLE );
            }
        }
    }

    /**
     * Relies on the contact field, which is only set outside request mode; the only caller reaches
     * this method from that branch.
     */
    public void saveActionPointInstances( final ActionPointDefinition actionPointDefinition )
    {

        // prepare the request

        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout( 30000 );

        JSONRequestParams params = new JSONRequestParams();
        // preset_id links the new instance to the definition id the server assigned in the first
        // request.
        params.put("contact_id", contact.getContactId());
        params.put("preset_id", actionPointDefinition.getActionPointDefinitionId());
        params.put("title", actionPointDefinition.getTitle());
        params.put("status", Constants.ACTION_POINT_STATUS_ACTIVE);

        if (!descriptionField.getText().toString().isEmpty())
        {
            params.put("description", descriptionField.getText().toString());
        }


        SimpleDateFormat format = new SimpleDateFormat( "MMMM d, yyyy" );
        SimpleDateFormat formatFinal = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );

        params.put( "recurrence", freqPicker.getText() );

        Date dateStart = null;
        try
        {
            dateStart = format.parse(startDatePicker.getText());
            params.put( "date_start", formatFinal.format( dateStart ) );
        }
        catch (Exception e)
        {
            Log.e("date", "could not parse start date");
        }

        if (freqPicker.getText().equalsIgnoreCase(Constants.FREQUENCY_ONE_TIME))
        {
            params.put( "date_end", formatFinal.format( dateStart ) );
        }
        else
        {
            try
            {
                Date dateEnd = format.parse( endDatePicker.getText() );
                params.put( "date_end", formatFinal.format( dateEnd ) );
            }
            catch ( Exception e )
            {
                Log.e("date", "could not parse end date");
            }
        }


        String url = Constants.BASE_URL + "action_point/create";

        JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler()
        {
            @Override
            public void onSuccess( int statusCode, Header[] headers, JSONObject response )
            {
                // parse json
                // create a custom Gson object which will handle our data class deserialization separately
                GsonBuilder builder = new GsonBuilder();
                // The ActionPointJson deserializer comes from EditActionPointInstanceFeed, because
                // this reply is parsed into the same feed class used when editing an instance.
                builder.registerTypeAdapter( ActionPointJson.class, new EditActionPointInstanceFeed.DataDeserializer() );
                builder.setDateFormat( Constants.JSON_DATE_FORMAT );

                Gson gson = builder.create();

                EditActionPointInstanceFeed feed = gson.fromJson( response.toString(), EditActionPointInstanceFeed.class );

                if( feed.error == 1 )
                {
                    loading = false;
                    hideLoading();

                    // error occured
                    FaithshareAlertDialog.createAndShow( getActivity(), "ERROR", feed.msg, "OK", null, null, null );
                }
                else
                {
                    // save changes

                    //get the local action point if it exists, otherwise create a new one
                    ActionPoint actionPoint = ActionPoint.getById( feed.data.id );
                    // A record that already exists keeps its contact and definition ids; only a
                    // newly created one gets them set here.
                    if (actionPoint == null)
                    {
                        actionPoint = new ActionPoint();

                        actionPoint.setContactId(contact.getContactId());
                        actionPoint.setActionPointDefinitionId(actionPointDefinition.getActionPointDefinitionId());
                    }

                    // update changed properties from the server
                    actionPoint.mergeJson(feed.data);
                    // These are applied after mergeJson, so the definition's title and recurrence
                    // win over whatever the server returned.
                    actionPoint.setTitle(actionPointDefinition.getTitle());
                    actionPoint.setRecurrence(actionPointDefinition.getRecurrence());
                    actionPoint.save();

                    //remove all local instances for this contact and action point
                    ActionPointInstance.deleteContactAndActionPoint(contact.getContactId(), actionPoint.getActionPointId());


                    // Local instances for this contact and action point were just deleted, so the
                    // lookup below normally misses and creates a fresh instance with the logged-in
                    // account and the contact. If the server sends no instances, none remain
                    // locally.
                    if (feed.data.instances != null)
                    {
                        //make new local instances for these action points
                        for (ActionPointInstanceJson instanceJson : feed.data.instances)
                        {
                            ActionPointInstance actionPointInstance = ActionPointInstance.getByActionPointAndId(actionPoint.getActionPointId(), instanceJson.id);

                            if (actionPointInstance == null)
                            {
                                actionPointInstance = new ActionPointInstance();

                                actionPointInstance.setAccount(Account.getLoggedInUser());
                                actionPointInstance.setContact(contact);
                            }

                            actionPointInstance.mergeJson(instanceJson);
                            // Each instance is re-pointed at the saved action point whether it was
                            // found or newly created.
                            actionPointInstance.setActionPoint(actionPoint);
                            actionPointInstance.save();
                        }
                    }

                    // reschedule reminders
                    DataManager.getInstance( getMainApplication() ).scheduleLocalReminders();

                    // pop back to previous fragment
                    getFragmentManager().popBackStack();

                    // The flag is cleared only after the local saves, reminder rescheduling and
                    // back navigation are done.
                    loading = false;
                    hideLoading();
                }
            }

            @Override
            public void onFailure( int statusCode, Header[] headers, String responseString, Throwable throwable )
            {
                loading = false;
                hideLoading();
            }

            @Override
            public void onFailure( int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse )
            {
                // Routed to the string overload, so any failure on the second request also clears
                // the flag and hides the progress indicator.
                onFailure(statusCode, headers, (String) null, throwable);
            }
        };

        // This uses its own client, with the same timeout and authorization headers as the
        // definition request.
        DataManager.setAuthorizationHeaders( client );
        client.post( getActivity(), url, null, params.getStringEntity(), "application/json", responseHandler );
    }
}
