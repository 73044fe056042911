/*
 * Lets the user switch push notifications and reminders on or off, choose the reminder time, and
 * save these settings to shared preferences. onCreateView loads the stored values into pushOn and
 * remindersOn, with both switches defaulting to on. The checkbox listeners only flip those fields
 * and redraw, so nothing is written until Save is pressed. saveSettings then writes all three
 * values, asks DataManager to reschedule local reminders and leaves the screen.
 */
package com.bradabex.faithshare;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bradabex.faithshare.view.FaithsharePicker;
import com.bradabex.faithshare.view.FontAwesomeButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class NotificationsFragment extends BaseFragment {
    /**
     * These two flags hold the unsaved on-screen state; their false initial values are always
     * overwritten in onCreateView.
     */
    protected boolean pushOn = false;
    protected boolean remindersOn = false;
    protected TextView pushCheckbox;
    protected TextView remindersCheckbox;
    protected FaithsharePicker timePicker;
    protected View pushView;
    protected View remindersView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_notifications, container, false);
        setHeaderTitle("NOTIFICATIONS");

        SharedPreferences preferences = this.getActivity().getSharedPreferences(Constants.SETTINGS_GROUP,
                Context.MODE_PRIVATE);

        pushView = rootView.findViewById(R.id.push);
        remindersView = rootView.findViewById(R.id.reminders);
        pushCheckbox = (TextView) rootView.findViewById(R.id.pushCheckbox);
        remindersCheckbox = (TextView) rootView.findViewById(R.id.remindersCheckbox);
        final View remindersLabel = rootView.findViewById(R.id.timeLabel);
        timePicker = (FaithsharePicker) rootView.findViewById(R.id.timeField);
        timePicker.setPickerTitle("SELECT REMINDER TIME");
        timePicker.setItems(getTimePickerOptions());
        // The stored value is a time string in the same "h:mm a" form as the picker entries. The
        // default constant applies when nothing has been saved yet.
        timePicker.setCurrentValue(preferences.getString(Constants.LOCAL_NOTIFICATIONS_TIME,
                Constants.LOCAL_NOTIFICATIONS_TIME_DEFAULT));
        pushOn = preferences.getBoolean(Constants.SETTINGS_PUSH, true);
        remindersOn = preferences.getBoolean(Constants.SETTINGS_LOCAL_NOTIFICATIONS, true);

        // The checkboxes are TextViews whose text is an icon-font glyph string, checked or open.
        if (pushOn) {
            pushCheckbox.setText(getResources().getString(R.string.fa_square_check));
        } else {
            pushCheckbox.setText(getResources().getString(R.string.fa_square_open));
        }

        if (remindersOn) {
            remindersCheckbox.setText(getResources().getString(R.string.fa_square_check));
        } else {
            remindersCheckbox.setText(getResources().getString(R.string.fa_square_open));
            // INVISIBLE rather than GONE keeps the hidden label and picker's space, so the layout
            // does not shift when reminders are toggled.
            remindersLabel.setVisibility(View.INVISIBLE);
            timePicker.setVisibility(View.INVISIBLE);
        }

        pushCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the field and glyph change here; the preference is written in saveSettings.
                pushOn = !pushOn;
                if (pushOn) {
                    pushCheckbox.setText(getResources().getString(R.string.fa_square_check));
                } else {
                    pushCheckbox.setText(getResources().getString(R.string.fa_square_open));
                }
            }
        });

        remindersCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Applies the same show and hide rules used at load time, so the flag and the
                // visible controls always agree.
                remindersOn = !remindersOn;
                if (remindersOn) {
                    remindersCheckbox.setText(getResources().getString(R.string.fa_square_check));
                    remindersLabel.setVisibility(View.VISIBLE);
                    timePicker.setVisibility(View.VISIBLE);
                } else {
                    remindersCheckbox.setText(getResources().getString(R.string.fa_square_open));
                    remindersLabel.setVisibility(View.INVISIBLE);
                    timePicker.setVisibility(View.INVISIBLE);
                }
            }
        });

        final FontAwesomeButton btnSave = (FontAwesomeButton) rootView.findViewById(R.id.btnSave);
        btnSave.getButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveSettings();
            }
        });


        return rootView;
    }

    public void saveSettings() {
        SharedPreferences prefs = getActivity().getSharedPreferences(Constants.SETTINGS_GROUP,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(Constants.SETTINGS_PUSH, pushOn);
        editor.putBoolean(Constants.SETTINGS_LOCAL_NOTIFICATIONS, remindersOn);
        // The picker's text is saved as is, so the stored value keeps the "h:mm a" form produced
        // by getTimePickerOptions.
        editor.putString(Constants.LOCAL_NOTIFICATIONS_TIME, timePicker.getText());
        // commit writes synchronously and finishes before the reminder rescheduling call that
        // follows.
        editor.commit();

        DataManager.getInstance(getMainApplication()).scheduleLocalReminders();

        // Closes this screen by returning to the previous back-stack entry once the settings are
        // saved.
        getFragmentManager().popBackStack();
    }

    /**
     * Builds the picker entries by starting at midnight today and stepping 15 minutes until the
     * day of year changes. An ordinary day gives 96 entries, from "12:00 AM" through "11:45 PM".
     * Comparing day of year still ends correctly on the last day of the year, where the next day's
     * value is 1.
     */
    public List<String> getTimePickerOptions() {
        List<String> options = new ArrayList<>();
        SimpleDateFormat formatter = new SimpleDateFormat("h:mm a");
        Calendar cal = Calendar.getInstance();
        // Zeroing every field below the day puts each entry exactly on a quarter hour.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        int dayOfYear = cal.get(Calendar.DAY_OF_YEAR);

        while(cal.get(Calendar.DAY_OF_YEAR) == dayOfYear) {
            options.add(formatter.format(cal.getTime()));
            cal.add(Calendar.MINUTE, 15);
        }

        return options;
    }
}
