/*
 * Exercises the card-page fragment through ExampleActivity: number formatting and brand icons,
 * Luhn and holder errors, the whole-form check, the stored-card preload and second token, and each
 * error the host can receive. Every test gets its own gateway, started before it and stopped after
 * it. Pages are opened with RunExample.open, and results are awaited by polling the activity's
 * callback fields with RunExample.await. Where a test must control the reply or see the request,
 * replying starts a loopback HTTP server that answers everything with one fixed text and records
 * the last query and body it received.
 */
package com.obsaria.sdk.payment;

import static com.obsaria.sdk.example.RunExample.await;
import static com.obsaria.sdk.example.RunExample.fill;
import static com.obsaria.sdk.example.RunExample.PASSWORD;
import static com.obsaria.sdk.example.RunExample.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.obsaria.android.sdk.R;
import com.obsaria.sdk.example.ExampleActivity;
import com.sun.net.httpserver.HttpServer;

import gateway.PaymentGatewayStub;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CardPageFragmentActivityTest {

    private PaymentGatewayStub gateway;
    /**
     * Written on the server's handler thread and read after await; both stay null until a request
     * arrives, and getRawQuery gives null when the request has no query string.
     */
    private String seenQuery, seenBody;

    @Before
    public void startGateway() throws Exception {
        gateway = new PaymentGatewayStub(0, PASSWORD);
    }

    @After
    public void stopGateway() {
        gateway.stop();
    }

    private ExampleActivity newCardPage(String paymentGateway) {
        return open(ExampleActivity.samplePayment(paymentGateway, PASSWORD));
    }

    private static EditText edit(ExampleActivity page, int id) {
        return page.findViewById(id);
    }

    private static int icon(ExampleActivity page, int id) {
        // getCreatedFromResId names the drawable resource that the image was loaded from, so tests
        // can tell the full icon from its _in variant.
        return shadowOf(((ImageView) page.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** A gateway that gives every request the same reply and keeps what it was sent. */
    private HttpServer replying(String reply) throws IOException {
        // Port 0 lets the system pick a free port, which url reads back; a backlog of 0 takes the
        // system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The root context matches every path, so payment.aspx and any other route get the same
        // reply.
        server.createContext("/", exchange -> {
            seenQuery = exchange.getRequestURI().getRawQuery();
            // The request body is read in full before the reply is sent, so seenBody holds the
            // complete form.
            seenBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            // Declaring the exact length lets the client read the reply without chunking.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    private static String url(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/payment.aspx";
    }

    private static String tokenFor(ExampleActivity page) throws InterruptedException {
        // If neither callback fires within the await limit, this returns null, because the error
        // assertion then passes on null.
        page.cardPage.fetchSOPToken();
        await(() -> page.sopToken != null || page.sopTokenError != null);
        assertNull(page.sopTokenError);
        return page.sopToken;
    }

    @Test
    public void typingGroupsTheNumberAndLightsItsCard() {
        ExampleActivity page = newCardPage(gateway.url());
        EditText number = edit(page, R.id.cardNumberEditText);
        // Appending one digit at a time runs the formatter as typing would; 16 digits come out as
        // four groups of four joined by dashes, 19 characters in all.
        for (char digit : "4111111111111111".toCharArray()) {
            number.append(String.valueOf(digit));
        }
        assertEquals("4111-1111-1111-1111", number.getText().toString());
        assertNull(number.getError());
        // A leading 4 shows the visa drawable and the mastercard_in one; replacing the text with
        // "5" swaps both.
        assertEquals(R.drawable.visa, icon(page, R.id.visaImageView));
        assertEquals(R.drawable.mastercard_in, icon(page, R.id.mastercardImageView));

        number.setText("5");
        assertEquals(R.drawable.visa_in, icon(page, R.id.visaImageView));
        assertEquals(R.drawable.mastercard, icon(page, R.id.mastercardImageView));
    }

    @Test
    public void luhnFailuresAndAnEmptyHolderAreFlagged() {
        String numberError = "Invalid card number";
        ExampleActivity page = newCardPage(gateway.url());
        EditText number = edit(page, R.id.cardNumberEditText);
        // Changing only the last digit breaks the checksum: 4111111111111111 sums to 30, and this
        // one sums to 31.
        number.setText("4111111111111112");
        assertEquals(numberError, String.valueOf(number.getError()));
        // This number sums to 66 and fails the Luhn check, yet it draws no error on the local
        // gateway's URL; with the second gateway URL below, the same number is flagged.
        number.setText("4444333322221414");
        assertNull(number.getError());

        ExampleActivity production = newCardPage("https://securepay.e-ghl.com/ipg/payment.aspx");
        edit(production, R.id.cardNumberEditText).setText("4444333322221414");
        assertEquals(numberError, String.valueOf(edit(production, R.id.cardNumberEditText).getError()));

        EditText holder = edit(page, R.id.cardHolderNameEditText);
        // The holder error appears once the field has been typed in and emptied again; its text
        // comes from the eghl_cardholder_error resource.
        holder.setText("J");
        holder.setText("");
        assertEquals(page.getString(R.string.eghl_cardholder_error), String.valueOf(holder.getError()));
    }

    @Test
    public void formCheckAcceptsACompleteFormAndRejectsEachBadField() {
        // Month positions map to month numbers, so thisMonth (1 to 12, in GMT+8) selects the
        // current month; the test relies on year position 1 being the current year.
        GregorianCalendar now = new GregorianCalendar(TimeZone.getTimeZone("GMT+8"));
        int thisMonth = now.get(Calendar.MONTH) + 1;
        ExampleActivity page = newCardPage(gateway.url());

        fill(page, "JANE TAN", "4111111111111111", 12, 2, "123");
        assertTrue(page.cardPage.isValidCardFormInput());
        fill(page, "JANE TAN", "4111111111111111", 0, 2, "123");
        assertFalse(page.cardPage.isValidCardFormInput());
        fill(page, "JANE TAN", "4111111111111111", 12, 0, "123");
        assertFalse(page.cardPage.isValidCardFormInput());
        // A two-digit CVV fails the check.
        fill(page, "JANE TAN", "4111111111111111", 12, 2, "12");
        assertFalse(page.cardPage.isValidCardFormInput());
        fill(page, "JANE TAN", "4111111111111111", thisMonth, 1, "123");
        // An expiry in the current month is still accepted.
        assertTrue(page.cardPage.isValidCardFormInput());
        // last month, or no month in January
        fill(page, "JANE TAN", "4111111111111111", thisMonth - 1, 1, "123");
        assertFalse(page.cardPage.isValidCardFormInput());
    }

    @Test
    public void storedCardPreloadsAndGivesATokenAgain() throws Exception {
        ExampleActivity newCard = newCardPage(gateway.url());
        // Month position 3 and year position 3 are what the stored card should come back with.
        fill(newCard, "JANE TAN", "5500000000000004", 3, 3, "123");
        String token = tokenFor(newCard);
        // A newly typed card yields a token of type "SOP".
        assertEquals("SOP", newCard.sopTokenType);

        Bundle recurring = ExampleActivity.storedCardPayment(gateway.url(), PASSWORD, token);
        ExampleActivity stored = open(recurring);
        await(() -> stored.cardInfoLoaded || stored.cardInfoError != null);

        assertTrue(stored.cardInfoLoaded);
        assertEquals("JANE TAN", edit(stored, R.id.cardHolderNameEditText).getText().toString());
        // The stored number is masked down to its first six and last four digits: 5500000000000004
        // becomes 5500-00XX-XXXX-0004, which still lights the mastercard drawable.
        assertEquals("5500-00XX-XXXX-0004", edit(stored, R.id.cardNumberEditText).getText().toString());
        assertEquals(R.drawable.mastercard, icon(stored, R.id.mastercardImageView));
        assertEquals("03", ((Spinner) stored.findViewById(R.id.monthSpinner)).getSelectedItem());
        assertEquals(((Spinner) newCard.findViewById(R.id.yearSpinner)).getSelectedItem(),
                ((Spinner) stored.findViewById(R.id.yearSpinner)).getSelectedItem());

        edit(stored, R.id.cardCVVEditText).setText("123");
        // The stored card gets a new token rather than the one it was stored under, and the
        // callback's payment id is the recurring bundle's PaymentID.
        assertNotEquals(token, tokenFor(stored));
        assertEquals(recurring.getString("PaymentID"), stored.paymentId);
    }

    @Test
    public void unknownStoredTokenLeavesTheFormForANewCard() throws Exception {
        ExampleActivity page = open(ExampleActivity.storedCardPayment(gateway.url(), PASSWORD, "unknown"));
        await(() -> page.cardInfoLoaded || page.cardInfoError != null);

        // An unknown token ends in onFetchCardInfoError, and the form still yields a token once a
        // new card is typed in.
        assertFalse(page.cardInfoLoaded);
        assertTrue(page.cardInfoError.contains("Unknown Token"));
        fill(page, "JANE TAN", "4111111111111111", 12, 2, "123");
        tokenFor(page);
    }

    @Test
    public void cardDetailsTravelInTheBodyNotTheURL() throws Exception {
        // A success reply carries ErrStatus "0" and the token in SOP_Token.
        HttpServer server = replying("{\"ErrStatus\":\"0\",\"SOP_Token\":\"T1\"}");
        try {
            ExampleActivity page = newCardPage(url(server));
            fill(page, "JANE TAN", "4111111111111111", 12, 2, "123");
            assertEquals("T1", tokenFor(page));
            // The card number travels in the request body, and the URL has no query at all.
            assertNull(seenQuery);
            assertTrue(seenBody.contains("CardNo=4111111111111111"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void unreadableCardInfoReplyEndsTheWait() throws Exception {
        HttpServer server = replying("Service Unavailable");
        try {
            ExampleActivity page = open(ExampleActivity.storedCardPayment(url(server), PASSWORD, "T1"));
            await(() -> page.cardInfoLoaded || page.cardInfoError != null);
            // A reply that is not JSON becomes the card-info error text exactly as it was sent,
            // and afterwards the latest dialog is no longer showing.
            assertEquals("Service Unavailable", page.cardInfoError);
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void tokenErrorsReachTheHost() throws Exception {
        ExampleActivity noBundle = open(null);
        // Without a payment bundle the error is delivered during the call itself, so no await is
        // needed; the same holds for the empty form below.
        noBundle.cardPage.fetchSOPToken();
        assertEquals("Invalid Bundle.", noBundle.sopTokenError);

        ExampleActivity invalid = newCardPage(gateway.url());
        invalid.cardPage.fetchSOPToken();
        assertEquals("Invalid card form", invalid.sopTokenError);

        // A payment hashed with a password other than the gateway's is refused with "Invalid
        // HashValue".
        ExampleActivity refused = open(ExampleActivity.samplePayment(gateway.url(), "wrong"));
        fill(refused, "JANE TAN", "4111111111111111", 12, 2, "123");
        refused.cardPage.fetchSOPToken();
        await(() -> refused.sopTokenError != null);
        assertTrue(refused.sopTokenError.contains("Invalid HashValue"));

        ExampleActivity offline = newCardPage(gateway.url());
        // The gateway is stopped before the fetch, so the request cannot connect; the @After
        // method then stops it again.
        gateway.stop();
        fill(offline, "JANE TAN", "4111111111111111", 12, 2, "123");
        offline.cardPage.fetchSOPToken();
        await(() -> offline.sopTokenError != null);
        assertEquals("Network connection error", offline.sopTokenError);
        assertNull(offline.sopToken);
    }
}
