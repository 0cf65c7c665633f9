/*
 * Collects a card holder name, number, expiry and CVV on a card-entry screen, then formats and
 * validates them and exchanges them for a payment token over Volley. The host first calls
 * loadCardFragment with a Bundle of payment parameters. If that bundle describes a saved card, a
 * GET card-info request fills in the form and locks it; otherwise the user types the card.
 * fetchSOPToken then checks the form and sends one of two form-encoded POST requests, each signed
 * with a hash of bundle values, and reports the token or the error through the host's
 * CardPageCallBack. The Bundle is shared state: the request builders write the typed card fields
 * into it and then read them back out as parameters.
 */
package com.obsaria.sdk.payment;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.obsaria.android.sdk.R;
import com.obsaria.sdk.ELogger;
import com.obsaria.sdk.Luhn;
import com.obsaria.sdk.TLSSocketFactory;
import com.obsaria.sdk.Utils;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity must implement CardPageCallBack. loadCardFragment and fetchSOPToken must run
 * after onViewCreated, because they use the progress dialog and the views created there.
 */
public class CardPageFragmentActivity extends Fragment {

    private static final String TAG = "CardPagFragmentActivity";
    private static final String VISA = "V"; // SOP return card type set "V" for visa
    private static final String MASTERCARD = "M"; // SOP return card type set "M" for mastercard
    /**
     * Each value goes into the TransactionType query parameter of exactly one request kind: card
     * info, manual-entry token, or saved-card token.
     */
    private static final String SOPCard_TRANSACTION_TYPE = "SOPCard";
    private static final String SOPTR_TRANSACTION_TYPE = "SOPTR";
    private static final String SOPTR2_TRANSACTION_TYPE = "SOPTR2";

    /**
     * Every response handler reads this JSON key; the string "0" means success, and any other
     * value passes the raw response text to onFailed.
     */
    private static final String errStatus = "ErrStatus";
    private static final String respTime = "RespTime";

    /**
     * Names of the card-info request parameters. Each value is read from the bundle under the same
     * name, and the array order sets the order in the URL.
     */
    private static final String[] SOP_KEYS = {
            "CustEmail", "CustPhone", "ServiceID", "sdk", "Token", "TokenType"
    };
    /**
     * Concatenated in this order after Password and before the timestamp to form the card-info
     * signature, so reordering changes the hash.
     */
    private static final String[] SOP_HASH_KEYS = {
            "ServiceID", "CustEmail", "CustPhone", "Token"
    };

    /**
     * Manual-entry request parameters. CardHolder, CardNo, CardExp and CardCVV2 are copied from
     * the form into the bundle just before they are read here.
     */
    private static final String[] SOPTR_KEYS = {
            "PaymentID", "ServiceID", "CardHolder", "CardNo", "CardExp", "CardCVV2", "CustIP"
    };

    /**
     * Concatenated in this order with no separators and no timestamp, then hashed by getSOPTRHash.
     */
    private static final String[] SOPTR_HASH_KEYS = {
            "Password", "ServiceID", "PaymentID", "CustIP"
    };

    /**
     * Saved-card request parameters. Holder and number are absent because the card is identified
     * by Token and TokenType.
     */
    private static final String[] SOPTR2_KEYS = {
            "PaymentID", "ServiceID", "CardExp", "CardCVV2", "CustIP", "CustEmail", "CustPhone", "Token", "TokenType"
    };

    /**
     * Order of concatenation for the saved-card signature. Card expiry and CVV are not part of it.
     */
    private static final String[] SOPTR2_HASH_KEYS = {
            "Password", "ServiceID", "PaymentID", "CustEmail", "CustPhone", "Token", "CustIP"
    };

    // SOP Token Type
    public static final String PM_ENTRY = "PMEntry";
    public static final String CUST_OCP = "CustOCP";

    /**
     * Assigned in onAttach; every request outcome is reported through it.
     */
    private CardPageCallBack cardPageCallBack;
    private ImageView imageViewVisaCard, imageViewMasterCard;
    private Spinner spinnerMonth, spinnerYear;

    private EditText editTextCardHolder,
            editTextCardNumber,
            editTextCardCVV2;

    /**
     * Index 0 of each list holds a placeholder label, so a real month or year sits at index 1 or
     * above. putPreloadCardInfo uses indexOf on these lists to move the spinners.
     */
    private List<String> listMonth, listYear;

    /**
     * Stays null until loadCardFragment runs, which is why fetchSOPToken checks it. The request
     * builders and the card-info response also write into it.
     */
    private Bundle bundle;

    /**
     * Shown only for the card-info request. Every success, failure and parse-error path of all
     * three requests dismisses it.
     */
    private ProgressDialog progress;

    /**
     * True only when PaymentGateway equals one fixed URL, compared case-insensitively. When false,
     * CardFormatWatcher accepts two fixed card numbers without the Luhn check.
     */
    private boolean isProduction;
    /**
     * Decided in loadCardFragment and cleared if the card-info request fails. It chooses SOPTR2
     * over SOPTR and skips the card-number checks.
     */
    private boolean isRecurring;

    /**
     * Taken from a GMT+8 calendar; currentMonth runs from 1 to 12 so it compares directly with the
     * spinner labels.
     */
    private int currentYear;
    private int currentMonth;

    /**
     * Set from the first card digit by cardTypeUpdate. isValidCardFormInput requires one of the
     * two to be true for manual entry.
     */
    private boolean visa;
    private boolean mastercard;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the Fragment machinery adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_card_page, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progress = new ProgressDialog(getActivity());

        // The current year must be known before initView builds the year spinner from it, and the
        // views must exist before initListener attaches watchers to them.
        initCurrentYearMonth();
        initView(view);
        initListener();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host context does not implement CardPageCallBack.
        cardPageCallBack = (CardPageCallBack) context;
    }

    /**
     * init current year and current month
     */
    private void initCurrentYearMonth() {
        // 28800000 ms is eight hours, the raw offset of GMT+8. If the zone lookup does not give
        // that offset, the process exits before any field is set.
        TimeZone mytz = TimeZone.getTimeZone("GMT+8");
        if (mytz.getRawOffset() != 28800000) {
            System.exit(0);
        }

        SimpleTimeZone stz = new SimpleTimeZone(mytz.getRawOffset(), mytz.getID());

        GregorianCalendar myCalendar = new GregorianCalendar(stz);
        currentYear = myCalendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so adding 1 gives 1 to 12, matching the unpadded value
        // Integer.parseInt reads from labels such as "01".
        currentMonth = myCalendar.get(Calendar.MONTH) + 1;
    }

    /**
     * init View
     *
     * @param view to set up view
     */
    private void initView(View view) {
        imageViewVisaCard = view.findViewById(R.id.visaImageView);
        imageViewMasterCard = view.findViewById(R.id.mastercardImageView);

        // "0" matches neither card case, so both logos start in their inactive drawables. The
        // image views must be assigned before this call.
        cardTypeUpdate("0");

        editTextCardHolder = view.findViewById(R.id.cardHolderNameEditText);
        // Length caps are 30 for the holder, 22 for the number and 5 for the CVV. A 16-digit
        // number with three separators is 19 characters.
        editTextCardHolder.setFilters(new InputFilter[]{new InputFilter.LengthFilter(30)});

        editTextCardNumber = view.findViewById(R.id.cardNumberEditText);
        editTextCardNumber.setFilters(new InputFilter[]{new InputFilter.LengthFilter(22)});

        editTextCardCVV2 = view.findViewById(R.id.cardCVVEditText);
        editTextCardCVV2.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});

        spinnerMonth = view.findViewById(R.id.monthSpinner);
        setupMonthSpinner();

        spinnerYear = view.findViewById(R.id.yearSpinner);
        setupYearSpinner();

        progress = new ProgressDialog(getActivity());
    }

    /**
     * init Listener
     */
    private void initListener() {
        editTextCardHolder.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The error appears as soon as the field becomes empty and clears on the next
                // non-empty edit.
                if (editTextCardHolder.getText().toString().equals("")) {
                    editTextCardHolder.setError(getResources().getString(R.string.eghl_cardholder_error));
                } else {
                    editTextCardHolder.setError(null);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        editTextCardNumber.addTextChangedListener(new CardFormatWatcher());
        // The month and year listeners run the same check, so changing either spinner re-evaluates
        // expiry. An empty-string error shows only the error icon, with no message.
        spinnerMonth.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                TextView yearTextView = (TextView) spinnerYear.getSelectedView();
                TextView monthTextView = (TextView) spinnerMonth.getSelectedView();

                if (isExpired()) {
                    monthTextView.setError("");
                    yearTextView.setError("");
                } else {
                    monthTextView.setError(null);
                    yearTextView.setError(null);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        spinnerYear.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                TextView yearTextView = (TextView) spinnerYear.getSelectedView();
                TextView monthTextView = (TextView) spinnerMonth.getSelectedView();

                if (isExpired()) {
                    monthTextView.setError("");
                    yearTextView.setError("");
                } else {
                    monthTextView.setError(null);
                    yearTextView.setError(null);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * setup months spinner
     */
    private void setupMonthSpinner() {
        listMonth = new ArrayList<>();
        // Months are zero-padded, for example 1 becomes "01". This lets them match the
        // two-character MM taken from the gateway's CardExp and join into a six-character CardExp.
        listMonth.add(getString(R.string.eghl_card_exp_date_mm));
        for (int i = 1; i < 13; i++) {
            listMonth.add(String.format("%02d", i));
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, listMonth);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerMonth.setAdapter(adapter);
    }

    /**
     * setup years spinner.
     * Increment 16 years from current year
     */
    private void setupYearSpinner() {
        listYear = new ArrayList<String>();
        listYear.add(getString(R.string.eghl_card_exp_date_yy));
        // Lists sixteen years starting at the current year, from Y to Y+15. Since no earlier year
        // can be picked, isExpired only has to compare months within the current year.
        for (int i = 0; i < 16; i++) {
            listYear.add(String.valueOf(currentYear + i));
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, listYear);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerYear.setAdapter(adapter);
    }

    /**
     * check if the value is set correctly
     * if return shows true else shows false
     *
     * @return boolean value
     */
    public boolean isValidCardFormInput() {
        // Every check runs even after one fails, so all invalid fields show their errors together
        // rather than one per tap.
        Boolean isValidInput = true;
        String cardHolderName = editTextCardHolder.getText().toString();
        String cardNo = editTextCardNumber.getText().toString();
        String cardCVV = editTextCardCVV2.getText().toString();

        if (cardHolderName.isEmpty()) {
            editTextCardHolder.setError(getResources().getString(R.string.eghl_cardholder_error));
            isValidInput = false;
        }

        // Skipped for a saved card, whose number is a preloaded mask. Otherwise it fails on a
        // watcher-set error (Luhn), an empty field, fewer than 19 characters, or a first digit
        // other than 4, 5 or 2. For example, "1234-5678-9012-345" has 18 characters and fails.
        if ( !isRecurring && ((editTextCardNumber.getError() != null || cardNo.isEmpty()) || cardNo.length() < 19 || (!mastercard && !visa))) {
            editTextCardNumber.setError(getResources().getString(R.string.eghl_card_no_error));
            isValidInput = false;
        }

        // Position 0 is the placeholder label, meaning no month was chosen.
        if (spinnerMonth.getSelectedItemPosition() == 0) {
            TextView selectedTextView = (TextView) spinnerMonth.getSelectedView();
            selectedTextView.setError("");
            selectedTextView.setTextColor(Color.RED);
            isValidInput = false;
        }

        if (spinnerYear.getSelectedItemPosition() == 0) {
            TextView selectedTextView = (TextView) spinnerYear.getSelectedView();
            selectedTextView.setError("");
            selectedTextView.setTextColor(Color.RED);
            isValidInput = false;
        }

        // Requires at least three characters; the length filter caps the field at five.
        if (cardCVV.isEmpty() || cardCVV.length() < 3) {
            editTextCardCVV2.setError(getResources().getString(R.string.eghl_card_cvv_error));
            isValidInput = false;
        }

        // This step only lowers the result. The red icons for an expired date come from the
        // spinner listeners.
        if (isExpired()) {
            isValidInput = false;
        }

        return isValidInput;
    }

    /**
     * check if card expired
     *
     * @return boolean value
     */
    private boolean isExpired() {
        // If either spinner still shows its placeholder, the date is not treated as expired;
        // isValidCardFormInput reports placeholders separately. With current month 5 in year Y,
        // choosing "04" and Y is expired, while "04" and Y+1 is not.
        if ((spinnerMonth.getSelectedItemPosition() > 0) && (spinnerYear.getSelectedItemPosition() > 0)) {

            int expMonth = Integer.parseInt(spinnerMonth.getSelectedItem().toString());
            int expYear = Integer.parseInt(spinnerYear.getSelectedItem().toString());

            if (currentYear == expYear) {
                if (currentMonth > expMonth) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Called only on KitKat and older, to build a stack on TLSSocketFactory. If the factory throws
     * either exception, the default HurlStack is used instead.
     */
    private HttpStack getHttpStack()
    {
        HurlStack stack;
        try {
            stack = new HurlStack(null, new TLSSocketFactory());
        } catch (KeyManagementException e) {
            e.printStackTrace();
            ELogger.d(TAG, "Could not create new stack for TLS v1.2");
            stack = new HurlStack();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            ELogger.d(TAG, "Could not create new stack for TLS v1.2");
            stack = new HurlStack();
        }
        return stack;
    }

    private String translateVolleyError(VolleyError error) {
        String errMessage = "Something's went wrong.";
        // timeout and connection errors come without a network response
        String statusPrefix = error.networkResponse != null ? error.networkResponse.statusCode + " : " : "";

        // Volley's NoConnectionError extends NetworkError, so it must be tested before the
        // NetworkError branch. A 503 ServerError yields "503 : Server Error", and an unmatched
        // type keeps the default message.
        if ( (error instanceof NoConnectionError) || (error instanceof TimeoutError) ) {
            // return network connection error
            errMessage = statusPrefix + "Network connection error";
        }
        else if ( error instanceof AuthFailureError ) {
            // return auth error
            errMessage = statusPrefix + "Auth error";
        }
        else if ( error instanceof ServerError ) {
            // return server error
            errMessage = statusPrefix + "Server Error";
        }
        else if (error instanceof NetworkError) {
            // return network error
            errMessage = statusPrefix + "Network Error";
        }
        else if (error instanceof ParseError) {
            // return parsing error
            errMessage = statusPrefix + "Parsing error";
        }

        return errMessage;
    }

    /**
     * show the correct image for different type of card
     *
     * @param input card number
     */
    private void cardTypeUpdate(String input) {
        // Both flags are reset on every call, so only the latest input decides the card type.
        visa = false;
        mastercard = false;

        // Null arrives from putPreloadCardInfo when the gateway card type was neither V nor M,
        // leaving no CardType in the bundle. In that case both flags stay false and the logos are
        // not changed.
        if (input == null) {
            try {
                editTextCardNumber.setError("Invalid Card");
            } catch (RuntimeException ignored) {
            }
        } else {
            // Only the first character is inspected, and input must be non-empty or substring
            // throws; this is why the watcher passes "0" for an empty field. "4" selects visa, "5"
            // or "2" selects mastercard, and anything else selects neither.
            switch (input.substring(0, 1)) {
                case "4":
                    visa = true;
                    break;
                case "5":
                case "2":
                    mastercard = true;
                    break;
            }
            imageViewVisaCard.setImageResource(visa ? R.drawable.visa : R.drawable.visa_in);
            imageViewMasterCard.setImageResource(mastercard ? R.drawable.mastercard : R.drawable.mastercard_in);
        }
    }

    public void loadCardFragment(Bundle bundle) {
        this.bundle = bundle;

        // Bundle.getString returns null for a missing key, so CustIP, PaymentGateway, TokenType,
        // Token and CustEmail or CustPhone must be present, or these calls throw
        // NullPointerException. An empty CustIP is replaced with PaymentID.
        if (this.bundle.getString("CustIP").isEmpty()) {
            this.bundle.putString("CustIP", this.bundle.getString("PaymentID"));
        }

        isProduction = this.bundle.getString("PaymentGateway").equalsIgnoreCase("https://securepay.e-ghl.com/ipg/payment.aspx");

        // Example: TokenType "ocp", Token "abc", an empty CustEmail and a non-empty CustPhone give
        // true. An empty Token gives false, which means manual entry.
        isRecurring = this.bundle.getString("TokenType").equalsIgnoreCase("OCP") &&
                this.bundle.getString("Token").length() > 0 &&
                (this.bundle.getString("CustEmail").length() > 0 || this.bundle.getString("CustPhone").length() > 0);

        // The dialog cannot be cancelled, so the user waits until one of the response paths
        // dismisses it.
        if (isRecurring) {
            progress.setTitle("Loading");
            progress.setMessage("Fetching card information...");
            progress.setCancelable(false);

            progress.show();

            checkSOPCardValidity(new VolleyCallBack() {
                @Override
                public void onSuccess(String result) {
                    // The host is notified first, and then the form is filled from the bundle
                    // values the response handler just wrote.
                    cardPageCallBack.onFetchCardInfoSuccess();
                    putPreloadCardInfo();
                }

                @Override
                public void onFailed(String message) {
                    cardPageCallBack.onFetchCardInfoError(message);
                    // Falls back to manual entry, so a later fetchSOPToken sends the SOPTR request
                    // with typed card details.
                    isRecurring = false;
                }
            });
        }
    }

    /**
     * Call SOP server to check card validity.
     */
    private void checkSOPCardValidity(final VolleyCallBack volleyCallBack) {
        final RequestQueue queue;
        // A new queue is created for each request and stopped after its single response. Older
        // platforms get the TLS-enabled stack.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            HttpStack stack = getHttpStack();
            queue = Volley.newRequestQueue(getActivity(), stack);
        } else {
            queue = Volley.newRequestQueue(getActivity());
        }

        // The URL and its signature are built at request time, so the DateTime parameter reflects
        // when the request was sent.
        String url = buildSOPCardParams(bundle.getString("PaymentGateway"));
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        JSONObject jsonObj;
                        try {
                            jsonObj = new JSONObject(response);
                            // getString throws JSONException when ErrStatus is missing, which
                            // routes to the catch block and onFailed with the raw response.
                            if ((jsonObj.getString(errStatus)).equals("0")) {
                                String cardNoMask = jsonObj.getString("CardNoMask");
                                String cardHolder = jsonObj.getString("CardHolder");
                                String cardExp = jsonObj.getString("CardExp");
                                String cardType = jsonObj.getString("CardType");
                                String sopTokenType = jsonObj.getString("TokenType");
                                String sopToken = jsonObj.getString("Token");

                                // Overwrites the bundle with the server's values, including a
                                // replacement Token and TokenType. putPreloadCardInfo and the
                                // later SOPTR2 request both read these.
                                bundle.putString("CardNo", cardNoMask);
                                bundle.putString("CardHolder", cardHolder);
                                bundle.putString("CardExp", cardExp);
                                bundle.putString("TokenType", sopTokenType);
                                bundle.putString("Token", sopToken);

                                // Maps the letter codes to the first digits that cardTypeUpdate
                                // recognises. Any other code leaves CardType unset.
                                if (cardType.equals(VISA)) {
                                    bundle.putString("CardType", "4"); // Visa card type
                                } else if (cardType.equals(MASTERCARD)) {
                                    bundle.putString("CardType", "2"); // Mastercard card type
                                }

                                // The callback runs before the dialog is dismissed, so the form is
                                // filled while the dialog is still showing.
                                volleyCallBack.onSuccess(response);
                            } else {
                                volleyCallBack.onFailed(response);
                            }

                            progress.dismiss();

                        } catch (JSONException err) {
                            Log.d(TAG, err.toString());
                            progress.dismiss();
                            volleyCallBack.onFailed(response);
                        }
                        // Stopping the queue ends its dispatcher threads, since the queue existed
                        // only for this one request.
                        queue.stop();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progress.dismiss();
                        volleyCallBack.onFailed(translateVolleyError(error));
                        queue.stop();
                    }
                });

        queue.add(stringRequest);
    }

    /**
     * Get SOP card hash value
     *
     * @param dateTime request time in seconds
     * @return hash
     */
    private String getSOPCardHash(String dateTime) {
        StringBuilder hashBuilder = new StringBuilder();
        // Concatenates Password, the four keys and the timestamp with no separators. For example,
        // Password "p", ServiceID "s", CustEmail "e", CustPhone "9", Token "t" and dateTime "100"
        // give "pse9t100" before hashing.
        hashBuilder.append(bundle.getString("Password"));
        for (String key : SOP_HASH_KEYS) {
            hashBuilder.append(bundle.getString(key));
        }
        return Utils.getHash(hashBuilder.append(dateTime).toString());
    }

    /**
     * Built URL with all required params for card validation
     *
     * @param baseUrl SOP URL
     * @return url
     */
    private String buildSOPCardParams(String baseUrl) {
        // Seconds since the epoch; for example, 1234567 ms becomes "1234". The same string is
        // hashed and sent as DateTime, so the receiver can rebuild the signature.
        String dateTime = Long.valueOf(System.currentTimeMillis() / 1000).toString();
        String hashValue = getSOPCardHash(dateTime);

        // buildUpon keeps the base URL, and each appended parameter is percent-encoded and added
        // after any query already in baseUrl.
        Uri.Builder builder = Uri.parse(baseUrl).buildUpon();

        for (String key : SOP_KEYS) {
            builder.appendQueryParameter(key, bundle.getString(key));
        }
        builder.appendQueryParameter("TransactionType", SOPCard_TRANSACTION_TYPE);
        builder.appendQueryParameter("DateTime", dateTime);
        // The sdk value comes from the version_code string resource.
        builder.appendQueryParameter("sdk", getActivity().getString(R.string.version_code));
        builder.appendQueryParameter("HashValue", hashValue);

        return builder.build().toString();
    }

    /**
     * Fetch SOP Token
     */
    public void fetchSOPToken() {
        // Only loadCardFragment sets the bundle, so calling this method first reports an error
        // instead of sending a request.
        if (this.bundle == null) {
            cardPageCallBack.onFetchSOPTokenError("Invalid Bundle.");
            return;
        }

        // No request is sent unless the form passes; the validation itself marks the invalid
        // fields.
        if (!isValidCardFormInput()) {
            cardPageCallBack.onFetchSOPTokenError("Invalid card form");
            return;
        }

        // Manual entry sends the full card through SOPTR, while a saved card sends only expiry and
        // CVV with the token through SOPTR2.
        if (!isRecurring) {
            fetchSOPTRToken(new VolleyCallBack() {
                @Override
                public void onSuccess(String result) {
                    // ErrStatus was already "0" at this point. If SOP_Token is missing, the
                    // success callback still runs, with an empty token.
                    String sopToken = "";

                    try {
                        JSONObject jsonObj = new JSONObject(result);
                        sopToken = jsonObj.getString("SOP_Token");
                    } catch (JSONException err) {
                        err.printStackTrace();
                    }

                    String paymentID = bundle.getString("PaymentID");
                    // The token is passed on together with the label "SOP" and the bundle's
                    // PaymentID.
                    cardPageCallBack.onFetchSOPTokenSuccess(sopToken, "SOP", paymentID);
                }

                @Override
                public void onFailed(String message) {
                    cardPageCallBack.onFetchSOPTokenError(message);
                }
            });
        } else {
            fetchSOPTR2Token(new VolleyCallBack() {
                @Override
                public void onSuccess(String result) {
                    String sopToken = "";

                    try {
                        JSONObject jsonObj = new JSONObject(result);
                        sopToken = jsonObj.getString("SOP_Token");
                    } catch (JSONException err) {
                        err.printStackTrace();
                    }

                    String paymentID = bundle.getString("PaymentID");
                    cardPageCallBack.onFetchSOPTokenSuccess(sopToken, "SOP", paymentID);
                }

                @Override
                public void onFailed(String message) {
                    cardPageCallBack.onFetchSOPTokenError(message);
                }
            });
        }
    }

    /**
     * Runs only after a successful card-info response and reads the values that response wrote
     * into the bundle.
     */
    private void putPreloadCardInfo() {
        // fill in card info
        editTextCardHolder.setText(bundle.getString("CardHolder"));
        editTextCardHolder.setEnabled(false);
        String cardNo = bundle.getString("CardNo");
        // Splits the masked number into groups of four, with the rest in the last group; it needs
        // at least 12 characters or substring throws. Setting the text triggers CardFormatWatcher,
        // which skips the Luhn check because isRecurring is true.
        if (cardNo.length() > 0) {
            // formatting notations
            cardNo = String.format("%s-%s-%s-%s", cardNo.substring(0, 4), cardNo.substring(4, 8), cardNo.substring(8, 12), cardNo.substring(12));
            editTextCardNumber.setText(cardNo);
            // CardType "4" or "2" sets the flags and logos; a missing CardType reaches the null
            // branch of cardTypeUpdate.
            cardTypeUpdate(bundle.getString("CardType"));
        }
        editTextCardNumber.setEnabled(false);
        String cardExp = bundle.getString("CardExp");
        // The gateway expiry is read as four year digits followed by two month digits. Month "07"
        // is found at index 7 because the placeholder occupies index 0.
        if (cardExp.length() == 6) {
            String month = cardExp.substring(4); // MM
            spinnerMonth.setSelection(listMonth.indexOf(month));

            String year = cardExp.substring(0, 4); // YYYY
            spinnerYear.setSelection(listYear.indexOf(year));
        }

        // Holder and number are locked, while expiry and CVV stay editable because SOPTR2 sends
        // them from the form.
        editTextCardHolder.clearFocus();
        editTextCardNumber.clearFocus();

        editTextCardHolder.setFocusable(false);
        editTextCardNumber.setFocusable(false);
    }

    /**
     * Call SOP server with the SOPTR2 request for recurring cards
     */
    private void fetchSOPTR2Token(final VolleyCallBack volleyCallBack) {
        final RequestQueue queue;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            HttpStack stack = getHttpStack();
            queue = Volley.newRequestQueue(getActivity(), stack);
        } else {
            queue = Volley.newRequestQueue(getActivity());
        }
        // Building the URL also writes CardExp and CVV into the bundle, so it must happen before
        // the request is queued.
        final String url = buildSOPTR2Params(bundle.getString("PaymentGateway"));
        // card details go in the form body, not in the request URL
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Utils.getURLWithoutParameters(url),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        JSONObject jsonObj;
                        try {
                            jsonObj = new JSONObject(response);
                            if ((jsonObj.getString(errStatus)).equals("0")) {
                                volleyCallBack.onSuccess(response);
                            } else {
                                volleyCallBack.onFailed(response);
                            }

                            progress.dismiss();

                        } catch (JSONException err) {
                            Log.d(TAG, err.toString());
                            progress.dismiss();
                            volleyCallBack.onFailed(response);
                        }
                        queue.stop();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progress.dismiss();
                        volleyCallBack.onFailed(translateVolleyError(error));
                        queue.stop();
                    }
                }) {
            // The body is the encoded query of the full URL, so every parameter travels as a form
            // body. Volley's default body content type for a request is form-urlencoded.
            @Override
            public byte[] getBody() {
                return Uri.parse(url).getEncodedQuery().getBytes();
            }
        };

        queue.add(stringRequest);
    }

    /**
     * Get SOP Hash value
     *
     * @return hash
     */
    private String getSOPTR2Hash() {
        // Concatenates Password, ServiceID, PaymentID, CustEmail, CustPhone, Token and CustIP with
        // no timestamp. CardExp and CVV are not included, so hashing before the bundle update
        // gives the same value.
        StringBuilder hashBuilder = new StringBuilder();
        for (String key : SOPTR2_HASH_KEYS) {
            hashBuilder.append(bundle.getString(key));
        }
        String concatedKey = hashBuilder.toString();

        return Utils.getHash(concatedKey);
    }

    /**
     * Built URL with all required params for SOP
     *
     * @param baseUrl SOP URL
     * @return url
     */
    private String buildSOPTR2Params(String baseUrl) {
        String hashValue = getSOPTR2Hash();

        Uri.Builder builder = Uri.parse(baseUrl).buildUpon();

        // update information
        bundle.putString("CardExp", spinnerMonth.getSelectedItem().toString() + spinnerYear.getSelectedItem().toString());
        bundle.putString("CardCVV2", editTextCardCVV2.getText().toString());

        // CardExp was just rebuilt as the month label followed by the year label, six characters
        // in the reverse order of the expiry read in putPreloadCardInfo. Placeholders cannot
        // appear because validation ran first.
        for (String key : SOPTR2_KEYS) {
            builder.appendQueryParameter(key, bundle.getString(key));
        }

        // The transaction type and signature are appended after the keyed parameters.
        builder.appendQueryParameter("TransactionType", SOPTR2_TRANSACTION_TYPE);
        builder.appendQueryParameter("sdk", getActivity().getString(R.string.version_code));
        builder.appendQueryParameter("HashValue", hashValue);

        return builder.build().toString();
    }

    /**
     * Called SOPTR URL
     */
    private void fetchSOPTRToken(final VolleyCallBack volleyCallBack) {
        // Same queue pattern as the other requests: a TLS stack on old platforms and one queue per
        // request.
        final RequestQueue queue;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            HttpStack stack = getHttpStack();
            queue = Volley.newRequestQueue(getActivity(), stack);
        } else {
            queue = Volley.newRequestQueue(getActivity());
        }
        // Building the URL writes the typed card fields into the bundle before they are read as
        // parameters.
        final String url = buildSOPTRParams(bundle.getString("PaymentGateway"));
        // card details go in the form body, not in the request URL
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Utils.getURLWithoutParameters(url),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        JSONObject jsonObj;
                        try {
                            jsonObj = new JSONObject(response);
                            if ((jsonObj.getString(errStatus)).equals("0")) {
                                volleyCallBack.onSuccess(response);
                            } else {
                                volleyCallBack.onFailed(response);
                            }

                            progress.dismiss();

                        } catch (JSONException err) {
                            Log.d(TAG, err.toString());
                            progress.dismiss();
                            volleyCallBack.onFailed(response);
                        }
                        queue.stop();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progress.dismiss();
                        volleyCallBack.onFailed(translateVolleyError(error));
                        queue.stop();
                    }
                }) {
            @Override
            public byte[] getBody() {
                // Sends the query of the full URL as the form body, so the card number and CVV
                // stay out of the request URL.
                return Uri.parse(url).getEncodedQuery().getBytes();
            }
        };

        queue.add(stringRequest);
    }

    /**
     * Get SOP Hash value
     *
     * @return hash
     */
    private String getSOPTRHash() {
        // Concatenates Password, ServiceID, PaymentID and CustIP in that order. CustIP may be the
        // PaymentID copy set in loadCardFragment.
        StringBuilder hashBuilder = new StringBuilder();

        for (String key : SOPTR_HASH_KEYS) {
            hashBuilder.append(bundle.getString(key));
        }
        String concatedKey = hashBuilder.toString();

        return Utils.getHash(concatedKey);
    }

    /**
     * Built URL with all required params for SOPTR
     *
     * @param baseUrl SOP URL
     * @return url
     */
    private String buildSOPTRParams(String baseUrl) {
        // The hash is computed before the bundle update below, which is harmless because none of
        // SOPTR_HASH_KEYS is written there.
        String hashValue = getSOPTRHash();
        Uri.Builder builder = Uri.parse(baseUrl).buildUpon();

        // update information
        bundle.putString("CardHolder", editTextCardHolder.getText().toString());
        // Separators are removed, so "1234-5678-9012-3456" is sent as "1234567890123456".
        bundle.putString("CardNo", editTextCardNumber.getText().toString().replaceAll(String.valueOf('-'), ""));
        bundle.putString("CardExp", spinnerMonth.getSelectedItem().toString() + spinnerYear.getSelectedItem().toString());
        bundle.putString("CardCVV2", editTextCardCVV2.getText().toString());

        for (String key : SOPTR_KEYS) {
            builder.appendQueryParameter(key, bundle.getString(key));
        }
        builder.appendQueryParameter("TransactionType", SOPTR_TRANSACTION_TYPE);
        builder.appendQueryParameter("sdk", getActivity().getString(R.string.version_code));
        builder.appendQueryParameter("HashValue", hashValue);

        return builder.build().toString();
    }

    /**
     * Format to show card number for every four digit
     * eg. 1234-5678-9012-3412
     */
    private class CardFormatWatcher implements TextWatcher {

        /**
         * Marks group boundaries at indexes 4, 9 and 14, that is, after every four digits.
         */
        private static final char separator = '-';

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Updates the logos from the first character; an empty field passes "0", which avoids
            // substring failing on an empty string.
            int len = s.length();

            switch (len) {
                case 0:
                    // default
                    cardTypeUpdate("0");
                    break;
                case 1:
                    cardTypeUpdate(s.toString());
                    break;
                default:
                    cardTypeUpdate(String.valueOf(s.charAt(0)));
                    break;
            }

            // Removes any separator that is not at a boundary index or that is the last character.
            // For example, "1234-" becomes "1234", and a "-" at index 2 is always removed.
            for (int i = 0; i < s.length(); i++) {
                if (separator == s.charAt(i) && (((i + 1) % 5) != 0 || (i + 1) == s.length())) {
                    s.delete(i, i + 1);
                    // re-check the character that moved into this position
                    i--;
                }
            }

            // Inserts a separator at index 4, 9 or 14 where a digit sits, for example "12345"
            // becomes "1234-5". Once three separators exist, split gives four parts, so extra
            // digits stay in the last group. These edits trigger the watcher again, and the second
            // pass leaves the text unchanged.
            for (int i = 4; i < s.length(); i = i + 5) {
                if (Character.isDigit(s.charAt(i))) {
                    if (TextUtils.split(s.toString(), String.valueOf(separator)).length <= 3) {
                        s.insert(i, String.valueOf(separator));
                    }
                }
            }

            // A saved card shows a masked number that cannot pass a digit check, so it is skipped.
            if ( !isRecurring ) {
                // 19 characters means 16 digits plus three separators, so shorter input is never
                // checked or flagged here.
                if (s.length() >= 19) {
                    String enteredCC = s.toString().replaceAll(String.valueOf(separator), "");
                    // Outside production, two fixed numbers are accepted without the Luhn check.
                    if (!isProduction && (enteredCC.equals("5555444433332222") || enteredCC.equals("4444333322221414"))) {
                        // treat as valid card
                    } else if (!Luhn.Check(enteredCC)) { // luhn's algorithm check
                        // The error set here is read back through getError by
                        // isValidCardFormInput, which then rejects the form.
                        editTextCardNumber.setError(getResources().getString(R.string.eghl_card_no_error));
                    }
                }
            }
        }
    }
}
