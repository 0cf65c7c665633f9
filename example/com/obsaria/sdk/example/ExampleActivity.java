/*
 * Hosts the card-page fragment in a container built in code, hands it the payment bundle found in
 * the launching intent, and records every callback in public fields. onCreate attaches the
 * fragment synchronously so that onPostCreate can load the payment; with no bundle in the intent
 * nothing is loaded. samplePayment builds the request bundle, and storedCardPayment reuses it with
 * a token added. RunExample and the card-page tests read the public fields to learn what the
 * gateway answered.
 */
package com.obsaria.sdk.example;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.FrameLayout;

import com.obsaria.sdk.payment.CardPageCallBack;
import com.obsaria.sdk.payment.CardPageFragmentActivity;

/**
 * The SDK's example caller: hosts the card page for the payment that its intent carries and keeps
 * what the gateway gives back.
 */
public class ExampleActivity extends FragmentActivity implements CardPageCallBack {

    /**
     * Intent extra key that RunExample.open fills; onPostCreate reads the bundle back under it.
     */
    public static final String EXTRA_PAYMENT = "payment";

    public CardPageFragmentActivity cardPage;
    /**
     * Each stays null or false until its callback runs, and nothing here clears them, so a later
     * callback overwrites an earlier result.
     */
    public String sopToken, sopTokenType, paymentId, sopTokenError, cardInfoError;
    public boolean cardInfoLoaded;

    /** A sample payment; "PaymentGateway" points at the gateway to call. */
    public static Bundle samplePayment(String paymentGateway, String password) {
        Bundle payment = new Bundle();
        payment.putString("PaymentGateway", paymentGateway);
        payment.putString("Password", password);
        payment.putString("TransactionType", "SALE");
        payment.putString("PymtMethod", "CC");
        payment.putString("ServiceID", "SIT");
        // The millisecond suffix gives each sample a distinct PaymentID, unless two are built
        // within the same millisecond.
        payment.putString("PaymentID", "CTA" + System.currentTimeMillis());
        payment.putString("OrderNumber", "ORDER-1");
        payment.putString("PaymentDesc", "CTA order");
        payment.putString("MerchantReturnURL", "https://merchant.example/return");
        payment.putString("Amount", "10.00");
        payment.putString("CurrencyCode", "MYR");
        payment.putString("CustIP", "");
        payment.putString("CustName", "Jane Tan");
        payment.putString("CustEmail", "jane@example.com");
        payment.putString("CustPhone", "");
        payment.putString("TokenType", "");
        payment.putString("Token", "");
        // UtilsTest shows that the payment URL gets a computed hash when this entry is left empty.
        payment.putString("HashValue", "");
        return payment;
    }

    /** The sample payment paid with a card that the gateway stored under a token. */
    public static Bundle storedCardPayment(String paymentGateway, String password, String token) {
        // Starts from a full sample, so the stored-card payment differs only in TokenType and
        // Token and carries its own PaymentID.
        Bundle payment = samplePayment(paymentGateway, password);
        payment.putString("TokenType", "OCP");
        payment.putString("Token", token);
        return payment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        // The fragment transaction needs a container id, and a view made in code has none, so one
        // is generated.
        container.setId(View.generateViewId());
        setContentView(container);

        cardPage = new CardPageFragmentActivity();
        // commitNow runs the transaction before onCreate returns, so cardPage is attached by the
        // time onPostCreate uses it.
        getSupportFragmentManager().beginTransaction().add(container.getId(), cardPage).commitNow();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The card page's view exists once the activity has started.
        Bundle payment = getIntent().getBundleExtra(EXTRA_PAYMENT);
        if (payment != null) {
            // With a stored-card token in the bundle, loading also fetches the card info, which
            // ends in onFetchCardInfoSuccess or onFetchCardInfoError; without a bundle, a later
            // fetchSOPToken reports "Invalid Bundle.".
            cardPage.loadCardFragment(payment);
        }
    }

    @Override
    public void onFetchSOPTokenSuccess(String token, String type, String paymentID) {
        // In the tests, a newly typed card gives the type "SOP" here.
        sopToken = token;
        sopTokenType = type;
        paymentId = paymentID;
    }

    @Override
    public void onFetchSOPTokenError(String message) {
        sopTokenError = message;
    }

    @Override
    public void onFetchCardInfoSuccess() {
        cardInfoLoaded = true;
    }

    @Override
    public void onFetchCardInfoError(String message) {
        cardInfoError = message;
    }
}
