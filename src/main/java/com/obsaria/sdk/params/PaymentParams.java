/*
 * Holds two fixed key lists: the bundle entries kept off the payment URL, and the fields that
 * follow the password in the payment hash input, in that order.
 */
package com.obsaria.sdk.params;

public class PaymentParams
{
    /** Argument keys that stay on the client and never go into the payment URL. */
    public static final String[] CLIENT_EXCLUSIVE_KEYS = {
            "Password", "PaymentGateway"
    };

    /** Request fields that the payment hash covers after the password, in this order. */
    public static final String[] HASH_KEYS = {
            "ServiceID", "PaymentID", "MerchantReturnURL", "Amount", "CurrencyCode", "CustIP"
    };
}
