package com.mitenia.agilelink.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mitenia.agilelink.MainActivity;
import com.mitenia.agilelink.R;
import com.mitenia.agilelink.model.GarbeliaDataModel;
import com.mitenia.aylasdk.AylaLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings tab that shows the dealer's email and phone for a dealer id and lets the user change
 * that id. Lookups run on a worker thread, and results are posted back to the UI thread.
 */
public class GarbeliaSettingsDealerFrag extends Fragment implements View.OnClickListener {

    private static final String LOG_TAG = "Cul-SettingsDealerPage";

    private static final int UPDATE_DELAY = 250;

    // view title scale values
    private static final Double TITLE_TOP_MARGIN_SCALE = 0.019;
    private static final Double TITLE_BOTTOM_MARGIN_SCALE = 0.019;
    private static final Double TITLE_LEFT_MARGIN_SCALE = 0.06280000000000001;
    private static final Double TITLE_RIGHT_MARGIN_SCALE = 0.06280000000000001;

    // constant definitions
    private static final String _getDealerInfoUrl = "https://dealerdetails.example/DealerDetailInfo.svc/getdealerinfo.json/";
    /**
     * Only the connect timeout is set, at 10 000 ms. The response read uses the connection's
     * default.
     */
    private static final int CONNECT_TO_SERVER_TIMEOUT = 10*1000;

    // state variables
    private static boolean _appStopped = false;
    private static String _resultsResponse = null;
    private EditText _etDealerId;       // changeable dealer id
    private TextView _tvDealerEmail;    // text view control to hold dealer email
    private static String _dealerEmailParsed;
    private TextView _tvDealerPhone;    // text view control to hold dealer phone
    private static String _dealerPhoneParsed;
    private Typeface _rubikRegular;

    private boolean _tabSelected = false;

    public static GarbeliaSettingsDealerFrag newInstance() {
        return new GarbeliaSettingsDealerFrag();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Log.i(LOG_TAG, "onCreateView:");
        View view = inflater.inflate(R.layout.garbelia_settings_dealer, container, false);
        ScrollView svDealerInfo = (ScrollView) view.findViewById(R.id.svDealerInfo);
        // set top and bottom margins for title
        TextView textView = (TextView) view.findViewById(R.id.tvDealerHeaderTitle);
        // get layout parameters for this text view
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) textView.getLayoutParams();
        // apply margin changes
        lp.topMargin = (int) (TITLE_TOP_MARGIN_SCALE * MainActivity.get_deviceScreenHeight());
        lp.bottomMargin = (int) (TITLE_BOTTOM_MARGIN_SCALE * MainActivity.get_deviceScreenHeight());
        lp.leftMargin = (int) (TITLE_LEFT_MARGIN_SCALE * MainActivity.get_deviceScreenWidth());
        lp.rightMargin = (int) (TITLE_RIGHT_MARGIN_SCALE * MainActivity.get_deviceScreenWidth());
        // set layout parameters
        textView.setLayoutParams(lp);
        // get the dealer id
        _etDealerId = (EditText) view.findViewById(R.id.etDealerId);
        _tvDealerEmail = (TextView) view.findViewById(R.id.tvDealerEmail);
        _tvDealerPhone = (TextView) view.findViewById(R.id.tvDealerPhone);
        // set listeners on these links
        _tvDealerEmail.setOnClickListener(this);
        _tvDealerPhone.setOnClickListener(this);
        // get a reference to the application assets
        AssetManager am = MainActivity.getInstance().getApplicationContext().getAssets();
        // create the Rubik Regular font
        _rubikRegular = Typeface.createFromAsset(am, String.format(Locale.US, "fonts/%s", "Rubik-Regular.ttf"));
        // set the custom font for this view control
        traverseChildViews(svDealerInfo);
        Button btnChangeDealer = (Button) view.findViewById(R.id.btnChangeDealer);
        btnChangeDealer.setOnClickListener(this);
        return view;
    }

    // set custom font for a nested view group
    private void traverseChildViews(ViewGroup child) {
        for (int i = 0; i < child.getChildCount(); i++) {
            // Only ViewGroups that have children are walked into. Any other TextView, including
            // Buttons and EditTexts since they extend TextView, gets the Rubik font.
            if (child.getChildAt(i) instanceof ViewGroup &&
                    ((ViewGroup) child.getChildAt(i)).getChildCount() > 0) {
                traverseChildViews((ViewGroup) child.getChildAt(i));
            } else if (child.getChildAt(i) instanceof TextView) {
                ((TextView) child.getChildAt(i)).setTypeface(_rubikRegular);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // ignore click events if the UI side drawer menu is open
        if (MainActivity.getInstance().isDrawerMenuOpen()) {
            Log.w(LOG_TAG, "onClick: ignoring while left drawer menu is open");
            return;
        }
        switch (view.getId()) {
            case R.id.tvDealerEmail: {
                Log.i(LOG_TAG, "onClick: dealer phone email");
                String email_address = _tvDealerEmail.getText().toString();
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("plain/text");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {email_address});
                try {
                    Log.i(LOG_TAG, "onClick: Launch email client, send to - " + email_address);
                    startActivity(emailIntent);
                } catch (ActivityNotFoundException ex) {
                    Log.e(LOG_TAG, "onClick: No email client found");
                    MainActivity.showToast(MainActivity.getInstance().getString(R.string.help_send_email_error_msg));
                }
            }
                break;

            case R.id.tvDealerPhone: {
                Log.i(LOG_TAG, "onClick: dealer phone number");
                Intent intent = new Intent(Intent.ACTION_DIAL);
                String phone_number = _tvDealerPhone.getText().toString();
                // ACTION_DIAL only opens the dialer with the number filled in. It does not place
                // the call.
                intent.setData(Uri.parse("tel:" + phone_number));
                try {
                    Log.i(LOG_TAG, "onClick: Launch phone dialer - " + phone_number);
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    Log.e(LOG_TAG, "onClick: phone dialer not found");
                    MainActivity.showToast(MainActivity.getInstance().getString(R.string.help_dial_phone_error_msg));
                }
            }
                break;

            case R.id.btnChangeDealer: {
                // check if the dealer id is not empty
                if(!_etDealerId.getText().toString().trim().isEmpty()) {
                    Log.i(LOG_TAG, "onClick: change dealer");
                    if (MainActivity.get_deviceKey() != null) {
                        GarbeliaDataModel dataModel = GarbeliaDataModel.getInstance();
                        // The new id is saved against the device key only when a key exists.
                        // Without a key, the id is still fetched below but is not stored.
                        dataModel.setDealerId(MainActivity.get_deviceKey(), _etDealerId.getText().toString().trim());
                        MainActivity.set_dealerId(_etDealerId.getText().toString().trim());
                    } else {
                        Log.e(LOG_TAG, "onClick: new dealer id not set for garbelia unit, garbelia device key not set");
                    }
                    // reset the dealer email and phone number for later
                    _dealerEmailParsed = getString(R.string.help_support_email_address);
                    _dealerPhoneParsed = getString(R.string.help_support_phone_number);
                    MainActivity.getInstance().showWaitDialog(getString(R.string.settings_dealer_getting_info_msg), null);
                    // add a delay for using the wait dialog
                    final Handler handler1 = new Handler();
                    handler1.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The id is read from the field when the delayed task runs, 250 ms
                            // after the click, not at click time.
                            getDealerInfo(_etDealerId.getText().toString().trim());
                        }
                    }, UPDATE_DELAY);
                } else Log.i(LOG_TAG, "onClick: empty dealer id, unable to change dealer");
            }
                break;

            default:
                Log.e(LOG_TAG, "onClick: unknown view control id");
                break;
        }
    }

    @Override
    public void onResume() {
        Log.i(LOG_TAG, "onResume:");
        super.onResume();
        // check if we just came from background
        if (_appStopped && _tabSelected) {
            // reset the flag state
            _appStopped = false;
            // perform onSelect() action
            onSelect();
        }
    }

    /**
     * Gates the refresh in onResume. It has no effect on the fields by itself.
     */
    public void setTabSelected(boolean selected) {
        _tabSelected = selected;
    }

    /**
     * Shows the support defaults, then looks up dealer info for the current id. If MainActivity
     * has no id, it falls back to the id stored for the device key. If neither exists, the wait
     * dialog is dismissed and only a toast is shown.
     */
    public void onSelect() {
        // set the default dealer email and phone number
        _dealerEmailParsed = getString(R.string.help_support_email_address);
        _dealerPhoneParsed = getString(R.string.help_support_phone_number);
        _tvDealerEmail.setText(_dealerEmailParsed);
        _tvDealerPhone.setText(_dealerPhoneParsed);
        // set the wait message up and show it
        MainActivity.getInstance().showWaitDialog(getString(R.string.settings_dealer_getting_info_msg), null);
        // get the current dealer id as stored by the main activity
        String dealerId = MainActivity.get_dealerId();
        // check if the dealer id is empty
        if (TextUtils.isEmpty(dealerId)) {
            GarbeliaDataModel dataModel = GarbeliaDataModel.getInstance();
            // get the dealer id from the garbelia model via saved data store
            dealerId = MainActivity.get_deviceKey() != null ? dataModel.getDealerIdNumber(MainActivity.get_deviceKey()) : null;
            // reset the dealer id
            MainActivity.set_dealerId(dealerId);
        }
        if (!TextUtils.isEmpty(dealerId)) {
            final String dealerIdToFetchFor = dealerId;
            // get the dealer info after a delay
            final Handler handler1 = new Handler();
            // The 250 ms delay lets the wait dialog appear before the fetch starts.
            handler1.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AylaLog.i(LOG_TAG, "onSelect: fetching dealer info");
                    MainActivity.set_dealerId(dealerIdToFetchFor);
                    _etDealerId.setText(dealerIdToFetchFor);
                    getDealerInfo(dealerIdToFetchFor);
                }
            }, UPDATE_DELAY);
        } else {
            MainActivity.getInstance().dismissWaitDialog();
            AylaLog.w(LOG_TAG, "onSelect: dealer id not available, using default values");
            // set the toast message
            MainActivity.showToast(getString(R.string.settings_dealer_id_not_available_msg));
        }
    }

    @Override
    public void onPause() {
        Log.i(LOG_TAG,"onPause:");
        hideSoftKeyboard();
        // ALWAYS_HIDDEN keeps the keyboard from reopening when the window regains focus.
        MainActivity.getInstance().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        super.onPause();
    }

    @Override
    public void onStop() {
        Log.i(LOG_TAG, "onStop:");
        // set the app stopped flag
        _appStopped = true;
        super.onStop();
    }

    private void hideSoftKeyboard() {
        Log.i(LOG_TAG, "hideSoftKeyboard:");
        InputMethodManager imm = (InputMethodManager) MainActivity.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(_etDealerId.getWindowToken(), 0);
        }
    }

    @Override
    public void onDestroy() {
        Log.i(LOG_TAG,"onDestroy:");
        super.onDestroy();
    }

    // method to call the garbelia server to get dealer info
    private void getDealerInfo(String dealer_id) {
        // server API information for dealer lookup
        final String get_dealer_info_url = _getDealerInfoUrl + dealer_id;
        // run the dealer info search in a separate thread so that UI thread doesn't get blocked
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                AylaLog.i(LOG_TAG, "getDealerInfo: Retrieving dealer info for dealer id - " + MainActivity.get_dealerId());
                HttpURLConnection urlConn = null;
                InputStream iStream = null;
                String lookUpErrorMessage = "";
                try {
                    AylaLog.i(LOG_TAG,"getDealerInfo: Server API call - "+get_dealer_info_url);
                    // dealer info lookup url
                    URL url = new URL(get_dealer_info_url);
                    // create the connection
                    urlConn = (HttpURLConnection) url.openConnection();
                    // set connection parameters
                    urlConn.setConnectTimeout(CONNECT_TO_SERVER_TIMEOUT);
                    urlConn.setReadTimeout(CONNECT_TO_SERVER_TIMEOUT);
                    urlConn.setRequestMethod("GET");
                    urlConn.setDoInput(true);
                    // start the query
                    int responseCode = urlConn.getResponseCode();
                    // dismiss the wait dialog
                    MainActivity.getInstance().dismissWaitDialog();
                    // Any 2xx code counts as success. Other codes read the error stream for
                    // logging and report a no-response message.
                    if ((responseCode >= 200) && (responseCode < 300)) {
                        // read the response from the server
                        iStream = urlConn.getInputStream();
                        // convert the stream to string
                        _resultsResponse = convertStreamToString(iStream);
                        AylaLog.i(LOG_TAG, "getDealerInfo: response - " + _resultsResponse);
                        parseDealerInfoResponse();
                    } else {
                        // get the error stream data
                        iStream = urlConn.getErrorStream();
                        // convert the stream to a string
                        _resultsResponse = iStream != null ? convertStreamToString(iStream) : "";
                        AylaLog.e(LOG_TAG, "getDealerInfo: bad response code - " + responseCode + ", error stream - " + _resultsResponse);
                        lookUpErrorMessage = MainActivity.getInstance().getString(R.string.settings_dealer_no_server_response_msg);
                    }
                    // make sure input stream is closed after the app is finished using it
                    if (iStream != null) {
                        AylaLog.i(LOG_TAG, "getDealerInfo: closing input stream from the URL connection");
                        iStream.close();
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    // print out the failed url message
                    lookUpErrorMessage = MainActivity.getInstance().getString(R.string.settings_dealer_bad_server_address_msg);
                    // The return still runs the finally block, so the error toast and id reset
                    // below happen for this failure too.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    // server timeout error message
                    lookUpErrorMessage = MainActivity.getInstance().getString(R.string.settings_dealer_server_timeout_msg);
                    // The same applies here. Timeouts and other I/O failures reach the finally
                    // block with the timeout message set.
                    return;
                } finally {
                    // disconnect the connection
                    if (urlConn != null) {
                        urlConn.disconnect();
                        AylaLog.i(LOG_TAG, "getDealerInfo: finally, disconnecting from url connection");
                    }
                    // dismiss the wait dialog in case there was an error
                    MainActivity.getInstance().dismissWaitDialog();
                    // check if there was an error above
                    if (!lookUpErrorMessage.isEmpty()) {
                        AylaLog.i(LOG_TAG,"getDealerInfo: finally, error - "+lookUpErrorMessage);
                        // reset the dealer id for main activity class
                        MainActivity.set_dealerId("");
                        final String message = lookUpErrorMessage;
                        // The toast is posted to the UI thread because this block runs on the
                        // worker thread.
                        MainActivity.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // show toast for user
                                MainActivity.showToast(MainActivity.getInstance().getString(R.string.settings_dealer_get_info_error_msg, message));
                            }
                        });
                    }
                }
            }
        });
        // start the thread
        thread.start();
    }

    // method to convert the input stream to string
    private static String convertStreamToString(InputStream is) {
        // create the buffered reader object
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb  = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                // A newline follows every line, including the last. The JSON parser ignores the
                // trailing whitespace.
                sb.append(line).append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // This closes the stream that was passed in, even after a read failure. Whatever
                // text was read before the failure is still returned.
                is.close();
            } catch (IOException e) {
                String eMsg = e.getLocalizedMessage() == null ? e.toString() : e.getLocalizedMessage();
                Log.e(LOG_TAG, "convertStreamToString: "+eMsg);
            }
        }
        return sb.toString();
    }

    // method to parse the default dealer info query server response
    private void parseDealerInfoResponse() {
        // holds an error message if what was returned was not in parsable format
        String lookUpErrorMessage = "";
        boolean gotEmail = true;
        boolean gotPhone = true;
        try {
            // get a reference to the results json object
            JSONObject infoJson = new JSONObject(_resultsResponse).getJSONArray("getDealerInfoJSONResult").getJSONObject(0);
            // A field is taken only if it is present and not blank after trimming. Otherwise the
            // value set before the fetch stays.
            if (!infoJson.isNull("Email") && !infoJson.get("Email").toString().trim().isEmpty()) {
                Log.w(LOG_TAG, "parseDealerInfoResponse: getting email address");
                _dealerEmailParsed = infoJson.getString("Email");
            } else gotEmail = false;
            if (!infoJson.isNull("Phone") && !infoJson.get("Phone").toString().trim().isEmpty()) {
                Log.w(LOG_TAG, "parseDealerInfoResponse: getting phone number");
                _dealerPhoneParsed = infoJson.getString("Phone");
            } else gotPhone = false;
        } catch (JSONException e) {
            e.printStackTrace();
            lookUpErrorMessage = "Badly formatted data";
        }
        // The lookup counts as failed on a parse error or when both fields are missing. If only
        // one is present, that one is shown and the other keeps its default.
        if (!(lookUpErrorMessage.isEmpty()) || (!gotEmail && !gotPhone)) {
            // error detected parsing the response
            Log.e(LOG_TAG, "parseDealerInfoResponse: no dealer info found");
            // clear the dealer id for main activity class
            MainActivity.set_dealerId("");
            final String finalLookUpErrorMessage = lookUpErrorMessage;
            MainActivity.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // show toast for user
                    MainActivity.showToast(MainActivity.getInstance().getString(R.string.settings_dealer_get_info_failed_msg, finalLookUpErrorMessage));
                }
            });
            // On failure both fields revert to the support defaults, even if one was parsed before
            // the error.
            _dealerEmailParsed = MainActivity.getInstance().getString(R.string.help_support_email_address);
            _dealerPhoneParsed = MainActivity.getInstance().getString(R.string.help_support_phone_number);
        }
        // post to the UI thread
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable myRunnable = new Runnable() {
            public void run() {
                _tvDealerEmail.setText(_dealerEmailParsed);
                _tvDealerPhone.setText(_dealerPhoneParsed);
            }
        };
        mainHandler.post(myRunnable);
    }

}
