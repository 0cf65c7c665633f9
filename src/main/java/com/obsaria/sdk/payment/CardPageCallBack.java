/*
 * Defines how the card page reports to its host: a token with its type and payment id, card-info
 * preload success, or an error message.
 */
package com.obsaria.sdk.payment;

public interface CardPageCallBack {
    void onFetchSOPTokenSuccess(String token, String type, String paymentID);

    void onFetchSOPTokenError(String message);

    void onFetchCardInfoSuccess();

    void onFetchCardInfoError(String message);
}
