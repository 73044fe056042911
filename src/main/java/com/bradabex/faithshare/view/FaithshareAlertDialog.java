package com.bradabex.faithshare.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import com.bradabex.faithshare.R;
import com.bradabex.faithshare.util.CustomFont;

/**
 * Message dialog in the look of the picker dialogs: Nexa Bold title and buttons, red title
 * divider. It can only be closed with its buttons.
 */
public class FaithshareAlertDialog {

	//callback hook for button clicks
	public interface Callback {
		public void doCallback();
	}

	/**
	 * Shows the dialog at once. Each button dismisses it, then calls its callback when one is
	 * given; without negativeText there is no negative button.
	 */
	public static AlertDialog createAndShow(Activity activity, String title, String message,
			String positiveText, final Callback positiveCallback,
			String negativeText, final Callback negativeCallback) {

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		NexaBoldTextView titleView = (NexaBoldTextView)inflater.inflate(R.layout.alert_title, null);
		titleView.setText(title);
		builder.setCustomTitle(titleView);
		builder.setMessage(message);
		builder.setCancelable(false);

		builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if(positiveCallback != null) {
					positiveCallback.doCallback();
				}
			}
		});

		if(negativeText != null) {
			builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					if(negativeCallback != null) {
						negativeCallback.doCallback();
					}
				}
			});
		}

		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTypeface(CustomFont.getNexaBold(activity));
		if(negativeText != null)
			dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTypeface(CustomFont.getNexaBold(activity));

		int dividerId = activity.getResources().getIdentifier("titleDivider", "id", "android");
		View divider = dialog.findViewById(dividerId);
		if(divider != null)
			divider.setBackgroundColor(activity.getResources().getColor(R.color.red));

		return dialog;
	}
}
