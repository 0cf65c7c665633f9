/*
 * Carries the outcome of a request: the result string on success, otherwise an error message.
 */
package com.obsaria.sdk.payment;

public interface VolleyCallBack {
    void onSuccess(String result);

    void onFailed(String message);
}
