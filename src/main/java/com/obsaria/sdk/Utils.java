/*
 * Static helpers for a payment flow: checking connectivity, packing a transaction result into an
 * Intent, building the payment page URL with a SHA-256 hash, turning a returned URL's query into
 * JSON, reading asset text and tidying merchant return URLs. The methods keep no shared state.
 * buildPaymentURL calls getHash, which passes the digest to hexToString to get lowercase hex.
 */
package com.obsaria.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.obsaria.android.sdk.R;
import com.obsaria.sdk.params.PaymentParams;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

public class Utils
{
    private static final String TAG = "Utils";

    public static boolean isNetworkAvailable(Context context){
        // A null active network means no connection at all, so the null check must come before
        // isConnected.
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * The three extra keys are the names a receiver of this Intent must read back.
     */
    public static Intent buildExtra(int txnStatus, String txnMessage, String rawResponse)
    {
        Intent intent = new Intent();
        intent.putExtra("TxnStatus", txnStatus);
        intent.putExtra("TxnMessage", txnMessage);
        intent.putExtra("RawResponse", rawResponse);

        return intent;
    }

    /**
     * Appends the non-empty arguments, except the client exclusive keys, to the payment host.
     * If no hash value is given, one is computed from the password and the hash keys.
     *
     * @return Payment url with the provided arguments appended to it
     */
    public static String buildPaymentURL(Context context, Bundle arguments, String paymentHost)
    {
        if (arguments == null)
        {
            return null;
        }

        // Keys are removed from a copy, so the caller's Bundle keeps its client-only entries.
        Bundle transactionDataArgs = new Bundle(arguments);
        Uri uri = Uri.parse(paymentHost);
        for (String key : PaymentParams.CLIENT_EXCLUSIVE_KEYS)
        {
            transactionDataArgs.remove(key);
        }

        Uri.Builder builder = uri.buildUpon();
        Iterator<String> keys = transactionDataArgs.keySet().iterator();
        while (keys.hasNext())
        {
            String key = keys.next();
            String value = String.valueOf(transactionDataArgs.get(key));
            if (!TextUtils.isEmpty(value))
            {
                builder.appendQueryParameter(key, value);
            }
        }

        // An empty HashValue was skipped by the loop above and an absent one is not there, so
        // appending the computed one never duplicates the parameter.
        if (TextUtils.isEmpty(transactionDataArgs.getString("HashValue")))
        {
            // The original arguments are passed, not the stripped copy, because the password may
            // be held under a client-only key.
            String password = EGHL.getInstance().readPassword(context, arguments);

            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(password);
            // The hash input is the password followed by each hash key's value in the order of
            // HASH_KEYS, so changing that order changes the hash.
            for (String param : PaymentParams.HASH_KEYS)
            {
                stringBuilder.append(transactionDataArgs.getString(param));
            }

            builder.appendQueryParameter("HashValue", getHash(stringBuilder.toString()).trim());
        }

        // The SDK version is appended after every other parameter, including HashValue.
        builder.appendQueryParameter("sdk", context.getString(R.string.version_code));

        String paymentURL = builder.toString();

        ELogger.d(TAG, "buildPaymentURL: " + paymentURL);

        return paymentURL;
    }

    public static String convertQueryToJSON(Uri uri)
    {
        try
        {
            Set<String> queryKeys = uri.getQueryParameterNames();
            JSONObject json = new JSONObject();
            for (String key : queryKeys)
            {
                // A key with no value yields an empty string rather than a null JSON entry.
                String value = "";
                if (uri.getQueryParameter(key) != null)
                {
                    value = uri.getQueryParameter(key);
                }
                // Carriage returns and line feeds are stripped from values, so "a\r\nb" becomes
                // "ab".
                if (value.indexOf("\r") >= 0)
                    value = value.replace("\r", "");
                if (value.indexOf("\n") >= 0)
                    value = value.replace("\n", "");
                json.put(key, value);
            }
            return json.toString();
        }
        catch (Exception ex)
        {
            ELogger.e(TAG, "Error converting to json", ex);
            return "";
        }

    }

    private static String hexToString(byte[] result, int offset, int length)
    {
        String out = "";
        String paddedHex = null;

        for (int i = offset; i < length; i++)
        {
            int in = result[i];

            // A negative byte is shifted into the range 0 to 255: -1 becomes 255 and renders as
            // "ff".
            if (in < 0)
            {
                in = in + 0xFF + 1;
            }

            // Each byte always gives two hex digits, the high nibble then the low one, so 0x0A
            // renders as "0a" and a 32-byte SHA-256 digest gives 64 characters.
            int first = in >> 4;
            int second = in & 0x0F;
            paddedHex = Integer.toHexString(first);
            out += paddedHex;
            paddedHex = Integer.toHexString(second);
            out += paddedHex;
        }

        return out;
    }

    public static String getHash(String data)
    {
        MessageDigest md = null;
        try
        {
            md = MessageDigest.getInstance("SHA-256");
        }
        catch (NoSuchAlgorithmException e2)
        {
            e2.printStackTrace();
            ELogger.d("hash sha256", e2.toString());
        }
        md.reset();
        // The digest covers the string's bytes in the platform default charset.
        byte out[] = md.digest(data.getBytes());
        return hexToString(out, 0, out.length);
    }

    public static String readFromAssets(Context context, String filename) throws IOException
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(filename)));

        // do reading, usually loop until end of file reading
        StringBuilder sb = new StringBuilder();
        String mLine = reader.readLine();
        while (mLine != null)
        {
            // Lines are joined without separators, so line breaks in the asset are lost.
            sb.append(mLine);
            mLine = reader.readLine();
        }
        reader.close();
        return sb.toString();
    }

    /**
     * A semicolon-separated query such as "a=1;b=2" becomes "a=1&b=2"; null or empty input is
     * returned unchanged.
     */
    public static String validateMerchantReturnURL(String urlStr)
    {
        // Replace semicolon (;) with ampersand (&)
        if (!TextUtils.isEmpty(urlStr) && urlStr.contains(";"))
        {
            return urlStr.replace(";", "&");
        }
        else
        {
            // Proceed as normal
            return urlStr;
        }
    }

    public static String getURLWithoutParameters(String urlStr)
    {
        int index = urlStr.indexOf('?');
        return index > 0 ? urlStr.substring(0, index) : urlStr;
    }
}
