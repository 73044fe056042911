/*
 * Read-only view of card details: number, expiry month and year, currency and CVC.
 */
package com.bradabex.faithshare.Payment;

public interface PaymentForm {
    public String getCardNumber();

    public Integer getExpMonth();
    public Integer getExpYear();
    public String getCurrency();

    public String getCvc();
}
