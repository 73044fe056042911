/*
 * Stand-in for the card-payment service that PaymentActivity would charge (the real service is
 * not available here). It makes no network call, logs what it is asked and always answers unpaid
 * (declined). Only tests set approveCharges to make it answer paid.
 */
package payment.stub;

import android.util.Log;

import com.bradabex.faithshare.Payment.PaymentForm;

public class CardPaymentService {

    /**
     * Set only by tests; while false every charge is declined.
     */
    public static boolean approveCharges = false;

    /**
     * Returns true when the card was charged, false when it was declined.
     */
    public static boolean charge(PaymentForm form) {
        Log.i("CardPaymentService", "charge asked: exp " + form.getExpMonth() + "/" + form.getExpYear()
                + ", currency " + form.getCurrency() + " -> " + (approveCharges ? "paid" : "declined"));
        return approveCharges;
    }
}
