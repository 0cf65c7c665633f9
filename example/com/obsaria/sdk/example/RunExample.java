/*
 * Drives the whole card flow once against a local gateway and prints each outcome: the payment
 * URL, a token for a newly typed card, that card's preloaded details as a stored-card payment, and
 * a second token after the CVV is entered. The stored-card step reuses the first token, so it only
 * makes sense after the first fetch. open, fill and await are shared with the card-page tests:
 * open starts the activity, fill sets the form, and await spins the main looper until a callback
 * field is set.
 */
package com.obsaria.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import com.obsaria.android.sdk.R;
import com.obsaria.sdk.Utils;

import gateway.PaymentGatewayStub;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the SDK's example under Robolectric against the gateway stand-in and prints what comes
 * back: mvn -q test -Dtest=RunExample
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {

    /**
     * The gateway is built with the same password that the payments carry; in the card-page tests,
     * a payment with any other password is refused with "Invalid HashValue".
     */
    public static final String PASSWORD = "sit12345";

    @Test
    public void run() throws Exception {
        PaymentGatewayStub gateway = new PaymentGatewayStub(0, PASSWORD);
        try {
            Bundle payment = ExampleActivity.samplePayment(gateway.url(), PASSWORD);
            System.out.println("Payment URL: " + Utils.buildPaymentURL(RuntimeEnvironment.getApplication(), payment, gateway.url()));

            ExampleActivity newCard = open(payment);
            fill(newCard, "JANE TAN", "4111111111111111", 12, 2, "123");
            // fetchSOPToken only starts the request; the result arrives through the main looper,
            // hence the await.
            newCard.cardPage.fetchSOPToken();
            await(() -> newCard.sopToken != null || newCard.sopTokenError != null);
            System.out.println("New card (SOPTR): token " + newCard.sopToken + ", type " + newCard.sopTokenType
                    + ", payment " + newCard.paymentId + (newCard.sopTokenError != null ? ", error " + newCard.sopTokenError : ""));

            // String.valueOf turns a missing first token into the text "null" rather than putting
            // null into the bundle.
            ExampleActivity stored = open(ExampleActivity.storedCardPayment(gateway.url(), PASSWORD, String.valueOf(newCard.sopToken)));
            await(() -> stored.cardInfoLoaded || stored.cardInfoError != null);
            System.out.println("Recurring card (SOPCard): " + (stored.cardInfoLoaded
                    ? text(stored, R.id.cardHolderNameEditText) + ", " + text(stored, R.id.cardNumberEditText) + ", expires "
                    + spinner(stored, R.id.monthSpinner) + "/" + spinner(stored, R.id.yearSpinner)
                    : "error " + stored.cardInfoError));

            ((EditText) stored.findViewById(R.id.cardCVVEditText)).setText("123");
            stored.cardPage.fetchSOPToken();
            await(() -> stored.sopToken != null || stored.sopTokenError != null);
            System.out.println("Recurring card (SOPTR2): token " + stored.sopToken
                    + (stored.sopTokenError != null ? ", error " + stored.sopTokenError : ""));
        } finally {
            // Stopped in finally so that the gateway is released even when a step throws.
            gateway.stop();
        }
    }

    /** Starts the example for a payment, as its caller would, and lets it lay out. */
    public static ExampleActivity open(Bundle payment) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class);
        if (payment != null) {
            intent.putExtra(ExampleActivity.EXTRA_PAYMENT, payment);
        }
        // setup takes the activity through create, start, post-create, resume and visible, so the
        // card page has been handed the payment by the time it returns.
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class, intent).setup().get();
        // Robolectric's main looper holds posted work until idled; idling runs it, so layout and
        // posted tasks finish before the caller touches views.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Fills the card form; month and year are spinner positions (0 leaves them unselected). */
    public static void fill(ExampleActivity activity, String holder, String number, int month, int year, String cvv) {
        ((EditText) activity.findViewById(R.id.cardHolderNameEditText)).setText(holder);
        ((EditText) activity.findViewById(R.id.cardNumberEditText)).setText(number);
        ((Spinner) activity.findViewById(R.id.monthSpinner)).setSelection(month);
        ((Spinner) activity.findViewById(R.id.yearSpinner)).setSelection(year);
        ((EditText) activity.findViewById(R.id.cardCVVEditText)).setText(cvv);
        // The edits and spinner selections may post work to the main looper; idling runs it, so
        // formatting and field errors are in place when fill returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper deliver the gateway's answer, for at most ten seconds. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // Checks first, then sleeps 20 ms and idles, for at most 500 rounds: 500 × 20 ms = 10 s.
        // On timeout it returns quietly, so callers must check the fields themselves.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String text(ExampleActivity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    private static String spinner(ExampleActivity activity, int id) {
        // String.valueOf gives "null" when no item is selected.
        return String.valueOf(((Spinner) activity.findViewById(id)).getSelectedItem());
    }
}
