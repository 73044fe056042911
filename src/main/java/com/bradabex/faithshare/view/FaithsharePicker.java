package com.bradabex.faithshare.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.bradabex.faithshare.R;
import com.bradabex.faithshare.util.CustomFont;

import java.util.ArrayList;
import java.util.List;

/**
 * Read-only text field that opens a list dialog of string items and writes the chosen item into
 * the field.
 */
public class FaithsharePicker extends NexaEditText {
		
	//callback hook for picker events
	public interface Callback {
		public void doCallback();
	}
	
	protected Callback doneCallback;
	protected Callback changeCallback;
	
	/**
	 * The dialog is built in init, which runs from the constructor, so showClear only takes effect
	 * if set before that point.
	 */
	protected boolean showClear = false;
	
	/**
	 * Highlights the row whose text matches the field's current value, ignoring case.
	 */
	protected class ListAdapter extends ArrayAdapter<String> {

		public ListAdapter() {
			// The adapter holds the items list as it is when the dialog opens, so it must be
			// rebuilt after setItems.
			super(context, R.layout.picker_item, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null) {
				LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.picker_item, parent, false);
			}
			
			((NexaBoldTextView)convertView).setText(getItem(position));
			
			if(getItem(position).equalsIgnoreCase(getEditText().getText().toString())) {
				((NexaBoldTextView)convertView).setTextColor(getResources().getColor(R.color.edit_text));
			}
			else {
				((NexaBoldTextView)convertView).setTextColor(getResources().getColor(R.color.gray_light));
			}
			
			return convertView;
		}
		
	}
	
	protected String pickerTitle;
	
	protected List<String> items;
	
	protected Context context;
	
	public FaithsharePicker(Context context) {
		super(context);
	}

	public FaithsharePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FaithsharePicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected String getLayoutName() {
		return "fa_picker";
	}
	
	@Override
	protected void init(final Context context) {
		super.init(context);
		this.context = context;
		// Starts as an empty list so the dialog can open before setItems is called.
		items = new ArrayList<String>();
		
		if(!isInEditMode()) {
			//set as not editable
			editTextField.setInputType(InputType.TYPE_NULL);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			final NexaBoldTextView title = (NexaBoldTextView)inflater.inflate(R.layout.alert_title, null);
			// pickerTitle is still null while the constructor runs; it is shown when the dialog opens.
			if(pickerTitle != null)
				title.setText(pickerTitle);
			else
				title.setText("CHOOSE ITEM");
			builder.setCustomTitle(title);
			
			final ViewGroup alertSpinner = (ViewGroup)inflater.inflate(R.layout.alert_picker, null);
			builder.setView(alertSpinner);
			
			//setup buttons
			if(showClear) {
				builder.setNegativeButton("CLEAR", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						editTextField.setText("");
						((View)editTextField.getParent()).requestFocus();
					}
				});
			}
			
			builder.setPositiveButton("DONE", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					((View)editTextField.getParent()).requestFocus();
				}
			});
			
			final AlertDialog dialog = builder.create();
			
			editTextField.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The adapter is recreated on each opening so that the current items and
					// highlight are picked up.
					if(!dialog.isShowing()) {
						if(pickerTitle != null)
							title.setText(pickerTitle);
						ListView listView = (ListView)alertSpinner.findViewById(R.id.listView);
						listView.setAdapter(new ListAdapter());
						listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								
								//reset colors
								for(int i=0; i<parent.getChildCount(); i++) {
									((NexaBoldTextView)parent.getChildAt(i)).setTextColor(getResources().getColor(R.color.gray_light));
								}
								
								((NexaBoldTextView)view).setTextColor(getResources().getColor(R.color.edit_text));
								editTextField.setText(items.get(position));
								
								if(changeCallback != null) {
									changeCallback.doCallback();
								}
							}
							
						});
						
						// Scrolls to the current value. Position 0 is skipped because the list
						// already starts there; -1 means not found.
						if(getText() != null && !getText().isEmpty()) {
							int position = ((ListAdapter)listView.getAdapter()).getPosition(getText());
							if(position > 0) {
								listView.setSelection(position);
								listView.setSelectionFromTop(position, 10);
							}
						}
						
						dialog.show();
						
						dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTypeface(CustomFont.getNexaBold(context));
						
						// Replacing the button's click listener after show() skips the builder's
						// listener and the automatic dismiss, so dismiss is called here.
						if(doneCallback != null) {
							//override onclick listener
							dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									doneCallback.doCallback();
									dialog.dismiss();
								}
							});
						}

						// The negative button exists only when showClear was set before the dialog
						// was built.
						if(showClear)
							dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTypeface(CustomFont.getNexaBold(context));
						
						int dividerId = getResources().getIdentifier("titleDivider", "id", "android");
		                View divider = dialog.findViewById(dividerId);
		                if(divider != null)
		                	divider.setBackgroundColor(getResources().getColor(R.color.red));
					}
				}
			});
		}
	}
	
	public void setPickerTitle(String title) {
		pickerTitle = title;
	}
	
	@Override
	public EditText getEditText() {
		return editTextField;
	}
	
	public void setShowClear(boolean showClear) {
		this.showClear = showClear;
	}
	
	/**
	 * sets the current value of the picker. the list position is restored
	 * from this value when the picker is opened.
	 * 
	 * @param value		current value of the picker
	 */
	public void setCurrentValue(String value) {
		editTextField.setText(value);
	}
	
	/**
	 * sets the values shown in the picker.
	 * 
	 * @param items		list of values for the picker
	 */
	public void setItems(List<String> items) {
		this.items = items;
	}
	
	/**
	 * optionally set a done callback handler for the done button click.
	 * 
	 * @param callback		callback handler to execute when done button is clicked
	 */
	public void setDoneCallback(Callback callback) {
		doneCallback = callback;
	}
	
	/**
	 * optionally set a on change callback handler for when a new item is selected.
	 * 
	 * @param callback		callback handler to execute when a new list item is selected
	 */
	public void setOnChangeCallback(Callback callback) {
		changeCallback = callback;
	}
}
