package com.bradabex.faithshare;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;

import com.bradabex.faithshare.Payment.PaymentForm;
import com.bradabex.faithshare.view.FaithshareAlertDialog;
import com.bradabex.faithshare.view.FontAwesomeButton;
import com.bradabex.faithshare.view.NexaEditText;

import payment.stub.CardPaymentService;

/**
 * Card form shown by HomeFragment to an organization account without a subscription. A paid
 * charge clears Constants.bIsRequestPayment and closes the screen; a declined one is shown and the
 * flag stays set, so HomeFragment logs the user out when this screen is left.
 */
public class PaymentActivity extends Activity implements PaymentForm {
	protected NexaEditText cardNumberField;
	protected NexaEditText expMonthField;
	protected NexaEditText expYearField;
	protected NexaEditText cvcField;
	protected NexaEditText currencyField;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_payment);
		setTitle("PAYMENT");

		cardNumberField=(NexaEditText)findViewById(R.id.cardNumberField);
		cardNumberField.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
		expMonthField=(NexaEditText)findViewById(R.id.expMonthField);
		expMonthField.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
		expYearField=(NexaEditText)findViewById(R.id.expYearField);
		expYearField.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
		cvcField=(NexaEditText)findViewById(R.id.cvcField);
		cvcField.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
		currencyField=(NexaEditText)findViewById(R.id.currencyField);
		currencyField.getEditText().setText("usd");

		FontAwesomeButton payBtn=(FontAwesomeButton)findViewById(R.id.payBtn);
		payBtn.getButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doPayment();
			}
		});
	}

	/**
	 * Refuses an empty card number before the payment service is asked.
	 */
	protected void doPayment() {
		if (getCardNumber().isEmpty()) {
			showMessage("ERROR", "Card number is required");
		} else if (CardPaymentService.charge(this)) {
			Constants.bIsRequestPayment = false;
			setResult(RESULT_OK);
			finish();
		} else {
			showMessage("DECLINED", "Your card was declined.");
		}
	}

	protected void showMessage(String title, String message) {
		FaithshareAlertDialog.createAndShow(this, title, message, "OK", new FaithshareAlertDialog.Callback() {
			@Override
			public void doCallback() {}
		}, null, null);
	}

	@Override
	public String getCardNumber() {
		return cardNumberField.getText().trim();
	}

	@Override
	public Integer getExpMonth() {
		return toInteger(expMonthField.getText());
	}

	@Override
	public Integer getExpYear() {
		return toInteger(expYearField.getText());
	}

	@Override
	public String getCurrency() {
		return currencyField.getText().trim();
	}

	@Override
	public String getCvc() {
		return cvcField.getText().trim();
	}

	/**
	 * Returns null for an empty or unreadable number.
	 */
	protected Integer toInteger(String text) {
		try {
			return Integer.valueOf(text.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
