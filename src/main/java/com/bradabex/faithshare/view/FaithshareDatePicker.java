/*
 * Turns the NexaEditText field into a read-only date input. Gaining focus opens a DatePickerDialog
 * seeded from the field's current text, and DONE or CLEAR writes the result back through setDate.
 * The date is held only as text in the "MMM dd, yyyy" pattern, so getDate parses that text and
 * getFormattedDate re-formats the parsed value as yyyy-MM-dd. DONE, CLEAR and cancel each clear
 * the field's focus, which is what lets the next focus change open the dialog again.
 */
package com.bradabex.faithshare.view;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.NumberPicker;

import com.bradabex.faithshare.R;
import com.bradabex.faithshare.util.CustomFont;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * date picker layout with textfield and icon.
 * allows you to set a date, get a date, and get a formatted date.
 */
public class FaithshareDatePicker extends NexaEditText {

	public FaithshareDatePicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public FaithshareDatePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public FaithshareDatePicker(Context context) {
		super(context);
	}
	
	/**
	 * NexaEditText.init inflates whatever getLayoutName returns, so this override swaps in the
	 * fa_picker layout; it is a method rather than a field because it is called from the
	 * superclass constructor.
	 */
	@Override
	protected String getLayoutName() {
		return "fa_picker";
	}
	
	/**
	 * Runs from NexaEditText's constructor right after the layout is inflated, so it executes
	 * before this class's constructor body; the focus listener is attached only outside the layout
	 * editor.
	 */
	@Override
	protected void init(final Context context) {
		super.init(context);
		if(!isInEditMode()) {
			// TYPE_NULL keeps the soft keyboard from opening, so the text changes only through the
			// dialog or setDate.
			editTextField.setInputType(InputType.TYPE_NULL);
			
			editTextField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(hasFocus) {
						final Calendar calendar = Calendar.getInstance();
						calendar.setTime(new Date());
						
						// An empty field opens the dialog on today; otherwise the text is parsed
						// with the same pattern setDate writes, and a parse failure is logged and
						// leaves today in place.
						if(editTextField.getText() != null && !editTextField.getText().toString().isEmpty()) {
							SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");
							try {
								Date date = sdf.parse(editTextField.getText().toString());
								calendar.setTime(date);
							}
							catch(Exception ex) {
								Log.e("datepicker", "error setting date", ex);
							}
						}
						
						// The date-set listener passed here is null, so the date reaches the field
						// only through the DONE button below; Calendar months are zero-based, as
						// DatePickerDialog expects.
						final DatePickerDialog pickerDialog = new DatePickerDialog(getContext(), null, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
						// Back or a tap outside closes the dialog without DONE or CLEAR, so focus is
						// cleared here too, or the field could not open it again.
						pickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
							
							@Override
							public void onCancel(DialogInterface dialog) {
								editTextField.clearFocus();
							}
						});
						
						try {
							// The dialog's own DatePicker, through its public getter.
							final DatePicker picker = pickerDialog.getDatePicker();
							
							final DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
								
								@Override
								public void onDateSet(DatePicker view, int year, int monthOfYear,
										int dayOfMonth) {
									// A fresh Calendar keeps the current time of day, but setDate
									// formats only month, day and year, so that time never reaches
									// the field.
									Calendar calendar = Calendar.getInstance();
									calendar.set(Calendar.YEAR, year);
									calendar.set(Calendar.MONTH, monthOfYear);
									calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
									setDate(calendar.getTime());							
								}
							};
							
							pickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, "DONE", new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									editTextField.clearFocus();
									// Reads the picker's values at click time, so DONE takes
									// whatever the spinners show.
									dateSetListener.onDateSet(picker, picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
								}
							});
							pickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "CLEAR", new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Empties the field, so a later getDate or getFormattedDate
									// returns null.
									setDate(null);
									editTextField.clearFocus();
								}
							});
							
							LayoutInflater inflater = (LayoutInflater)context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
							NexaBoldTextView title = (NexaBoldTextView)inflater.inflate(R.layout.alert_title, null);
							title.setText("SET DATE");
							pickerDialog.setCustomTitle(title);
							
							// show() has to come before getButton, since an AlertDialog creates
							// its buttons when shown; anything below that throws is caught and
							// logged, leaving the dialog open but only partly styled.
							pickerDialog.show();
							
							pickerDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTypeface(CustomFont.getNexaBold(context));
							pickerDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTypeface(CustomFont.getNexaBold(context));
							
							// Framework view ids are looked up by name at runtime; when the
							// calendar view exists it is hidden so only the day, month and year
							// spinners remain.
							int DAY_ID = getResources().getIdentifier("day", "id", "android");
							int MONTH_ID = getResources().getIdentifier("month", "id", "android");
							int YEAR_ID = getResources().getIdentifier("year", "id", "android");
							int CALENDAR_ID = getResources().getIdentifier("calendar_view", "id", "android");
							
							View cal = pickerDialog.findViewById(CALENDAR_ID);
							if(cal != null)
								cal.setVisibility(View.GONE);
							
							NumberPicker dayPicker = (NumberPicker) pickerDialog.findViewById(DAY_ID);
			                NumberPicker monthPicker = (NumberPicker) pickerDialog.findViewById(MONTH_ID);
			                NumberPicker yearPicker = (NumberPicker) pickerDialog.findViewById(YEAR_ID);

			                // When a spinner can't be found by id, the DatePicker's private
			                // spinner field is read through reflection instead.
			                if (dayPicker == null) {
			                        Field field = DatePicker.class.getDeclaredField("mDaySpinner");
			                        field.setAccessible(true);
			                        dayPicker = (NumberPicker) field.get(pickerDialog.getDatePicker());
			                } 
			                if (monthPicker == null) { 
			                        Field field = DatePicker.class.getDeclaredField("mMonthSpinner");
			                        field.setAccessible(true);
			                        monthPicker = (NumberPicker) field.get(pickerDialog.getDatePicker());
			                }
			                if (yearPicker == null) {
			                	Field field = DatePicker.class.getDeclaredField("mYearSpinner");
			                	field.setAccessible(true);
			                	yearPicker = (NumberPicker) field.get(pickerDialog.getDatePicker());
			                }
			                
			                
			                // Replaces the selection divider drawable inside each of the three
			                // spinners by writing NumberPicker's private field.
			                Field f_divider = NumberPicker.class.getDeclaredField("mSelectionDivider");
			                	if(f_divider != null) {
			                    f_divider.setAccessible(true); 
			                    f_divider.set(dayPicker, FaithshareDatePicker.this.getResources().getDrawable(R.drawable.numberpicker_selection_divider));
			                    f_divider.set(monthPicker, FaithshareDatePicker.this.getResources().getDrawable(R.drawable.numberpicker_selection_divider));
			                    f_divider.set(yearPicker, FaithshareDatePicker.this.getResources().getDrawable(R.drawable.numberpicker_selection_divider));
			                }
			                
			                // The dialog's title divider, if the framework layout has one, is
			                // recolored red.
			                int dividerId = getResources().getIdentifier("titleDivider", "id", "android");
			                View divider = pickerDialog.findViewById(dividerId);
			                if(divider != null)
			                	divider.setBackgroundColor(getResources().getColor(R.color.red));
							
						} catch (Exception ex) {
							Log.e("dialog", "error creating picker dialog", ex);
						}
						
					}
				}
			});
		}
	}
	
	/**
	 * sets date to textfield
	 * 
	 * @param date 	date to set field to
	 */
	public void setDate(Date date) {
		// Null clears the field; any other date is written as month abbreviation, two-digit day
		// and four-digit year, with the month name taken from the default locale.
		if(date == null) {
			editTextField.setText("");
		}
		else {
			SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");
			editTextField.setText(sdf.format(date));					
		}
	}
	
	/**
	 * parses and returns a date from the text field.
	 * returns null if could not parse.
	 *  
	 * @return	returns date parsed from textfield, returns null otherwise
	 */
	public Date getDate() {
		Date date = null;
		// Empty text gives null without parsing; text that doesn't match the display pattern is
		// logged and also gives null.
		if(!editTextField.getText().toString().equalsIgnoreCase("")) {
			SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");
			try {
				date = sdf.parse(editTextField.getText().toString());
			}
			catch(Exception ex) {
				Log.e("datepicker", "error returning date", ex);
			}
		}
		return date;
	}
	
	/**
	 * parses and returns date in yyyy-MM-dd format.
	 * returns null if the date cannot be parsed.
	 * 
	 * @return		returns formatted date in yyyy-MM-dd.
	 */
	public String getFormattedDate() {
		String strDate = null;
		
		// A null from getDate passes through as null; otherwise the month abbreviation becomes its
		// two-digit number, so the result is year, month and day joined by hyphens.
		Date date = getDate();
		if(date != null) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			strDate = sdf.format(date);
		}
		
		return strDate;
	}
}
