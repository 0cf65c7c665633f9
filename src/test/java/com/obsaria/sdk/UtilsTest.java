/*
 * Checks Utils under Robolectric: the query string and hash of the payment URL, the parsing of a
 * merchant return URL into JSON and a result Intent, asset reading, and network detection.
 * Payments come from ExampleActivity.samplePayment, so the sample's fields are what the assertions
 * compare against.
 */
package com.obsaria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;

import com.obsaria.sdk.example.ExampleActivity;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private final Application context = RuntimeEnvironment.getApplication();

    private static Bundle payment() {
        return ExampleActivity.samplePayment("https://gateway.test/pay", "sit12345");
    }

    @Test
    public void buildPaymentURLSendsFieldsHashAndVersion() throws Exception {
        Bundle payment = payment();
        Uri url = Uri.parse(Utils.buildPaymentURL(context, payment, "https://gateway.test/pay"));

        assertEquals(payment.getString("ServiceID"), url.getQueryParameter("ServiceID"));
        assertEquals("10.00", url.getQueryParameter("Amount"));
        assertFalse(url.getQueryParameterNames().contains("Password"));
        assertFalse(url.getQueryParameterNames().contains("PaymentGateway"));
        assertFalse(url.getQueryParameterNames().contains("CustIP"));
        // The expected hash input is the password followed by ServiceID, PaymentID,
        // MerchantReturnURL, Amount and CurrencyCode, the same order as in
        // PaymentParams.HASH_KEYS.
        String hashInput = "sit12345" + payment.getString("ServiceID") + payment.getString("PaymentID")
                + payment.getString("MerchantReturnURL") + payment.getString("Amount") + payment.getString("CurrencyCode");
        // SHA-256 over the UTF-8 bytes; BigInteger with signum 1 reads the digest as positive, and
        // %064x pads to 64 hex digits so that leading zero bytes keep their width.
        String expected = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(
                hashInput.getBytes(StandardCharsets.UTF_8))));
        assertEquals(expected, url.getQueryParameter("HashValue"));
        // The hash comes out the same whether HashValue is empty or missing.
        payment.remove("HashValue");
        assertEquals(expected, Uri.parse(Utils.buildPaymentURL(context, payment, "https://gateway.test/pay")).getQueryParameter("HashValue"));
        assertEquals(context.getString(com.obsaria.android.sdk.R.string.version_code), url.getQueryParameter("sdk"));
        // Building the URL leaves Password in the caller's bundle; it is only kept out of the
        // query.
        assertEquals("sit12345", payment.getString("Password"));
    }

    @Test
    public void buildPaymentURLKeepsAGivenHashAndNeedsArguments() {
        Bundle payment = payment();
        payment.putString("HashValue", "given");
        Uri url = Uri.parse(Utils.buildPaymentURL(context, payment, "https://gateway.test/pay"));

        // A given non-empty hash is sent once and unchanged, not recomputed.
        assertEquals(1, url.getQueryParameters("HashValue").size());
        assertEquals("given", url.getQueryParameter("HashValue"));
        // A null bundle gives a null URL rather than an exception.
        assertNull(Utils.buildPaymentURL(context, null, "https://gateway.test/pay"));
    }

    @Test
    public void gatewayReturnBecomesJSONAndResultIntent() throws Exception {
        // The return URL separates its pairs with ';'. After this call each pair still becomes its
        // own JSON key, and the encoded CR LF inside Note is gone, leaving "ab".
        String returned = Utils.validateMerchantReturnURL(
                "https://merchant.test/return?TxnStatus=0;TxnMessage=Transaction%20Successful;PaymentID=P1;Note=a%0D%0Ab");
        JSONObject json = new JSONObject(Utils.convertQueryToJSON(Uri.parse(returned)));
        Intent result = Utils.buildExtra(json.getInt("TxnStatus"), json.getString("TxnMessage"), json.toString());

        assertEquals("https://merchant.test/return", Utils.getURLWithoutParameters(returned));
        // A URL without a query comes back unchanged.
        assertEquals("https://merchant.test/return", Utils.getURLWithoutParameters("https://merchant.test/return"));
        assertEquals("P1", json.getString("PaymentID"));
        assertEquals("ab", json.getString("Note"));
        assertEquals(0, result.getIntExtra("TxnStatus", -1));
        assertEquals("Transaction Successful", result.getStringExtra("TxnMessage"));
        // RawResponse carries the whole JSON text alongside the status and message extras.
        assertEquals(json.toString(), result.getStringExtra("RawResponse"));
        // Null in, null out.
        assertNull(Utils.validateMerchantReturnURL(null));
    }

    @Test
    public void readFromAssetsJoinsTheLines() throws Exception {
        // Lines are joined with no separator, so the asset's two lines run together.
        assertEquals("first linesecond line", Utils.readFromAssets(context, "sample.txt"));
    }

    @Test
    public void networkIsAvailableOnlyWhenConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric's default active network counts as available.
        assertTrue(Utils.isNetworkAvailable(context));

        // This network info reports isAvailable as true but its state as DISCONNECTED, and it
        // still counts as unavailable, so the check goes by connection state.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(Utils.isNetworkAvailable(context));

        // No active network at all also reads as unavailable.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(Utils.isNetworkAvailable(context));
    }
}
