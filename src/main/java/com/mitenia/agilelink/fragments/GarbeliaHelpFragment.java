/*
 * Shows a help tab whose rows open phone, email, online-manual and remote-regen screens, and looks
 * up the logged-in dealer's support email and phone over HTTP. On each resume the static email and
 * phone fields are reset to built-in support strings. Then, if a dealer id exists, a worker thread
 * fetches JSON into the static response field and posts a tagged message to the handler. The
 * handler acts only while the fragment is added and not paused: it either parses that response or
 * sets fallback strings. The phone and email click handlers read those static fields at click time
 * and pass them to the sub-screen.
 */
package com.mitenia.agilelink.fragments;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mitenia.agilelink.MainActivity;
import com.mitenia.agilelink.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class GarbeliaHelpFragment extends Fragment implements OnClickListener
{
    private static final String LOG_TAG = "Cul-HelpFragment";
    /**
     * Static, so shared by all instances; it is set false in onResume and true in onPause, and the
     * handler checks it to drop results that arrive while paused.
     */
    private static boolean _appPaused = false;
    /**
     * The dealer id is appended directly after the trailing slash to form the request address.
     */
    private static final String _getDealerInfoUrl = "https://dealerdetails.example/DealerDetailInfo.svc/getdealerinfo.json/";
    /**
     * The worker thread writes this before posting its success message, and
     * parseDealerInfoResponse reads it on the handler's thread; after a non-2xx reply it holds the
     * error body, or null, and is only logged.
     */
    private static String _resultsResponse = null;
    private Typeface _rubikRegular;
    /**
     * This static pair holds the support email and phone passed to sub-screens. Each resume resets
     * it to built-in strings, and the lookup result or the handler fallback may then replace it.
     */
    private static String _dealerEmailParsed;
    private static String _dealerPhoneParsed;
    /**
     * Fraction of the device screen height used for the waves strip; for example, a
     * 2000-pixel-high screen gives round(89.6) = 90 pixels.
     */
    private static final Double WAVES_LAYOUT_HEIGHT_SCALE = 0.044800000000000006;
    /**
     * A 1080-pixel-wide screen gives round(121.5) = 122 pixels of icon width.
     */
    private static final Double ICON_WIDTH_SCALE = .1125;            //  scale icon width
    /**
     * Kept as a field because onResume enables or dims this row on every resume according to the
     * lockout flags.
     */
    private LinearLayout _forceRegen;

    public static GarbeliaHelpFragment newInstance()
    {
        return new GarbeliaHelpFragment();
    }

    public GarbeliaHelpFragment() { }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        Log.i(LOG_TAG, "onCreateView:");
        final View view = inflater.inflate(R.layout.garbelia_help_tab, container, false);

        LinearLayout waves_ll = (LinearLayout) view.findViewById(R.id.waves_ll);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) waves_ll.getLayoutParams();
        // The cast above requires waves_ll to sit directly inside a RelativeLayout in the inflated
        // layout.
        lp.height = (int)Math.round(MainActivity.get_deviceScreenHeight() * WAVES_LAYOUT_HEIGHT_SCALE);
        waves_ll.setLayoutParams(lp);

        LinearLayout call_garbelia = (LinearLayout) view.findViewById(R.id.llCallGarbelia);
        call_garbelia.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.i(LOG_TAG, "onClick: Call Garbelia pressed");
                GarbeliaSubFragment frag = GarbeliaSubFragment.newInstance("phone_numbers");
                // The static values are read at click time, so a click before the lookup finishes
                // passes the defaults set in onResume.
                frag.setDealerInfo(_dealerPhoneParsed, _dealerEmailParsed);
                MainActivity.getInstance().pushFragment(frag);
            }
        });

        LinearLayout email_support = (LinearLayout) view.findViewById(R.id.llEmailSupport);
        email_support.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.i(LOG_TAG, "onClick: Email support pressed");
                GarbeliaSubFragment frag = GarbeliaSubFragment.newInstance("email_addresses");
                frag.setDealerInfo(_dealerPhoneParsed, _dealerEmailParsed);
                MainActivity.getInstance().pushFragment(frag);
            }
        });

        LinearLayout online_manual = (LinearLayout) view.findViewById(R.id.llOnlineManual);
        online_manual.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.i(LOG_TAG, "onClick: Online manual pressed");
                // Unlike the phone and email rows, this one passes no dealer info to the
                // sub-screen.
                MainActivity.getInstance().pushFragment(GarbeliaSubFragment.newInstance("online_manual"));
            }
        });

        _forceRegen = (LinearLayout) view.findViewById(R.id.llForceRegen);
        _forceRegen.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.i(LOG_TAG, "onClick: Force regen pressed");
                MainActivity.getInstance().pushFragment(GarbeliaRemoteRegenFragment.newInstance());
            }
        });

        // set typeface on any TextView children views
        AssetManager am = MainActivity.getInstance().getApplicationContext().getAssets();
        // The typeface must be loaded before traverseChildViews runs, since that walk applies it
        // to every TextView it reaches.
        _rubikRegular = Typeface.createFromAsset(am, String.format(Locale.US, "fonts/%s", "Rubik-Regular.ttf"));

        LinearLayout topmost_ll = (LinearLayout) view.findViewById(R.id.llHelpTop);
        traverseChildViews(topmost_ll);

        return view;
    }

    /**
     *  recursively walk tree to set fonts to Rubik-Regular for all TextViews
     */
    private void traverseChildViews(ViewGroup parent)
    {
        // Only non-empty ViewGroups are descended into; an empty one is skipped because it is
        // neither a TextView nor an ImageView. TextView subclasses such as Button also match the
        // TextView branch.
        for (int i = 0; i < parent.getChildCount(); i++)
        {
            if (parent.getChildAt(i) instanceof ViewGroup && ((ViewGroup) parent.getChildAt(i)).getChildCount() > 0)
            {
                traverseChildViews((ViewGroup) parent.getChildAt(i));
            }
            // must be last child view, not a viewGroup
            else if (parent.getChildAt(i) instanceof TextView)
            {
                ((TextView) parent.getChildAt(i)).setTypeface(_rubikRegular);
                Log.i(LOG_TAG,"traverseChildViews(): adjusting typeface");
            }
            // scale icons tagged "adjust_me" to the screen width
            else if (parent.getChildAt(i) instanceof ImageView &&
                parent.getChildAt(i).getTag() != null &&
                parent.getChildAt(i).getTag().equals("adjust_me"))
            {
                Log.i(LOG_TAG,"traverseChildViews(): adjusting icon size");
                // The cast needs the tagged icon's parent to be a LinearLayout, and its width and
                // height must already be fixed pixel sizes, because the height factor divides by
                // the old width.
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) parent.getChildAt(i).getLayoutParams();
                // Example: on a 1080-pixel-wide screen with a 100x80 icon, the factor is 121.5/100
                // = 1.215. The width becomes 122 and the height round(97.2) = 97, which keeps the
                // aspect ratio.
                Double scale_for_height = (MainActivity.get_deviceScreenWidth() * ICON_WIDTH_SCALE)/lp.width;  //  get scaling to use for height from original width/height ratio
                lp.width = (int)Math.round(MainActivity.get_deviceScreenWidth() * ICON_WIDTH_SCALE); //  use standard scaling for width
                lp.height = (int)Math.round(lp.height * scale_for_height); //  scale height to match width scale
                parent.getChildAt(i).setLayoutParams(lp);
            }
        }
    }

    //region Fragment Lifecycle
    @Override
    public void onResume()
    {
        super.onResume();
        Log.i(LOG_TAG, "onResume:");
        _appPaused = false;

        //  show all top items from initial setup, show help colors and actions menus
        MainActivity.getInstance().showGarbeliaController(true);
        MainActivity.getInstance().showActionBarLogo();
        MainActivity.getInstance().updateActionBar(R.id.llDeviceTab);

        // Either lockout flag disables the force-regen row and dims it to 30% opacity; otherwise
        // the row is re-enabled at full opacity, so its state tracks the flags on every resume.
        if (MainActivity.is_dealerBypassLockout() || MainActivity.is_criticalErrorLockout())
        {
            _forceRegen.setEnabled(false);
            _forceRegen.setAlpha(.3f);
        }
        else
        {
            _forceRegen.setEnabled(true);
            _forceRegen.setAlpha(1.0f);
        }

        //  default to known info in case lookup fails
        _dealerEmailParsed = getString(R.string.help_support_email_address);
        // Resetting here discards any value from an earlier lookup before the new lookup starts.
        _dealerPhoneParsed = getString(R.string.help_support_phone_number);

        // With no dealer id, the defaults just set stay in place and no network request is made.
        if ((MainActivity.get_dealerId() != null) && (!MainActivity.get_dealerId().isEmpty()))
        {
            getDealerInfo(getActivity());
        }
    }

    @Override
    public void onPause()
    {
        Log.i(LOG_TAG, "onPause:");
        super.onPause();
        _appPaused = true;
    }
    //endregion

    public void getDealerInfo(final Context context)
    {
        //  query for dealer info associate with dealer_id for useful support info
        final String get_dealer_info_url = _getDealerInfoUrl + MainActivity.get_dealerId();
        // Each call starts a new thread. Results reach the UI only through messageHandler and the
        // posted toast, and every finished request ends by calling dismissWaitDialog.
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                Log.i(LOG_TAG, "lookupDealerInfo: Retrieving dealer info for dealer id - " + MainActivity.get_dealerId());

                HttpURLConnection urlConn = null;
                String lookUpErrorMessage = "";
                try
                {
                    Log.i(LOG_TAG, "lookupDealerInfo: Server API call - " + get_dealer_info_url);
                    URL url = new URL(get_dealer_info_url);
                    urlConn = (HttpURLConnection) url.openConnection();
                    // Connecting and reading are each bounded by a 10-second timeout. The toast
                    // text for any IOException below still reports the 10-second connect failure.
                    urlConn.setConnectTimeout(10000); //  set 10 second timeout for queries
                    urlConn.setReadTimeout(10000);
                    urlConn.setRequestMethod("GET");
                    urlConn.setDoInput(true);
                    // getResponseCode performs the request; any connect or read failure, including
                    // a timeout, surfaces as an IOException and is caught below.
                    int responseCode = urlConn.getResponseCode();

                    if ((responseCode >= 200) && (responseCode < 300))
                    {
                        InputStream iStream = urlConn.getInputStream();
                        // The body is stored in the static field before the message is sent, so it
                        // is already in place when the handler parses.
                        _resultsResponse = convertStreamToString(iStream);
                        Log.i(LOG_TAG, "lookupDealerInfo: response - " + _resultsResponse);
                        iStream.close();
                        urlConn.disconnect();

                        //  send message to handler to complete processing Json from main thread
                        Message msg = new Message();
                        Bundle b = new Bundle();
                        b.putString("goto", "Dealer Info Success");
                        msg.setData(b);
                        messageHandler.sendMessage(msg);
                    }
                    else
                    {
                        // For non-2xx codes the error body is read only for the log line; the
                        // non-empty message then makes the finally block show a toast and post the
                        // failure message.
                        InputStream iStream = urlConn.getErrorStream();
                        _resultsResponse = (iStream != null) ? convertStreamToString(iStream) : null;
                        if (iStream != null)
                        {
                            iStream.close();
                        }
                        urlConn.disconnect();
                        Log.e(LOG_TAG, "lookupDealerInfo: bad response code - " + responseCode + ", error stream - " + _resultsResponse);
                        lookUpErrorMessage = "Bad or No Response from Server.";
                    }
                }
                catch (MalformedURLException e)
                {
                    e.printStackTrace();
                    lookUpErrorMessage = "Bad Server Address.";
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    lookUpErrorMessage = "Failed to connect after 10 seconds.";
                }
                finally
                {
                    // The finally block runs on success and failure alike, so the wait dialog is
                    // dismissed either way; only a non-empty error message triggers the toast and
                    // the failure message.
                    if (urlConn != null)
                    {
                        urlConn.disconnect();
                    }

                    MainActivity.getInstance().dismissWaitDialog();

                    if (!lookUpErrorMessage.isEmpty())
                    {
                        final String message = lookUpErrorMessage;
                        // The toast is posted to the UI thread because this code runs on the
                        // worker thread.
                        MainActivity.getInstance().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                Toast.makeText(context, "Error Retrieving Dealer Info! " + message, Toast.LENGTH_LONG).show();
                            }
                        });

                        //  send message to Handler to fall back to the default dealer info
                        Message msg = new Message();
                        Bundle b = new Bundle();
                        b.putString("goto", "Dealer Info Failed");
                        msg.setData(b);
                        messageHandler.sendMessage(msg);
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * Reads the stream line by line with the platform default charset and appends a newline after
     * every line, so "a\r\nb" becomes "a\nb\n" and an empty stream gives "". A read error returns
     * the text gathered so far, and the stream is closed here in either case.
     */
    private static String convertStreamToString (InputStream is)
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        try
        {
            while ((line = reader.readLine()) != null)
            {
                sb.append(line).append("\n");
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                is.close();
            }
            catch (IOException e)
            {
                String eMsg = e.getLocalizedMessage() == null ? e.toString() : e.getLocalizedMessage();
                Log.e(LOG_TAG, "convertStreamToString: " + eMsg);
            }
        }
        return sb.toString();
    }

    //  parse JSONObject response for dealer info from Json response on String _resultsResponse
    private void parseDealerInfoResponse()
    {
        String lookUpErrorMessage;
        try
        {
            lookUpErrorMessage = "";
            // Expects an object whose getDealerInfoJSONResult array holds the dealer as its first
            // element; a missing key, an empty array or non-JSON text throws JSONException and
            // lands in the catch.
            JSONObject infoJson = new JSONObject(_resultsResponse);
            infoJson = infoJson.getJSONArray("getDealerInfoJSONResult").getJSONObject(0);

            //  get Email, Phone for logged in dealer
            if (!infoJson.isNull("Email") && !infoJson.get("Email").toString().trim().isEmpty())
            {
                // isNull is true for a missing key or a JSON null. Whitespace-only values also
                // fall back to the default, while a kept value is stored untrimmed.
                _dealerEmailParsed = infoJson.getString("Email");
            }
            else
            {
                _dealerEmailParsed = getString(R.string.help_support_email_address);
            }

            if (!infoJson.isNull("Phone") && !infoJson.get("Phone").toString().trim().isEmpty())
            {
                _dealerPhoneParsed = infoJson.getString("Phone");
            }
            else
            {
                _dealerPhoneParsed = getString(R.string.help_support_phone_number);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            lookUpErrorMessage = "Badly formatted data";
        }

        // After a parse error both fields revert to the built-in support strings, the same ones
        // onResume sets.
        if (!lookUpErrorMessage.isEmpty())
        {
            Toast.makeText(getActivity(), "No Dealer Info found! " + lookUpErrorMessage, Toast.LENGTH_LONG).show();
            _dealerEmailParsed = getString(R.string.help_support_email_address);
            _dealerPhoneParsed = getString(R.string.help_support_phone_number);
        }
    }

    /**
     * Required by the OnClickListener interface; the row clicks are handled by the anonymous
     * listeners set in onCreateView.
     */
    @Override
    public void onClick(View v)
    {

    }

    /**
     * Created when the fragment is constructed, so the Handler binds to that thread's Looper and
     * handleMessage runs on that thread.
     */
    mHandler messageHandler = new mHandler(this);
    /**
     * A static nested class holding only a weak reference, so queued messages do not keep the
     * fragment reachable through this handler.
     */
    static class mHandler extends Handler
    {
        private WeakReference<GarbeliaHelpFragment> _frag;

        mHandler(GarbeliaHelpFragment fragment)
        {
            _frag = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg)
        {
            try
            {
                // If the weak reference has been cleared, get() returns null and the resulting
                // NullPointerException is caught below. Messages arriving while paused are
                // dropped; the next onResume resets the fields and starts a new lookup.
                if ((!_frag.get().isDetached()) && (_frag.get().isAdded()))
                {
                    if (!_appPaused)
                    {
                        Bundle b = msg.getData();
                        if (Objects.equals(b.get("goto"), "Dealer Info Success"))
                        {
                            _frag.get().parseDealerInfoResponse();
                        }
                        else if (Objects.equals(b.get("goto"), "Dealer Info Failed"))
                        {
                            // This fallback reads the help_dealer strings, which differ from the
                            // help_support strings used in onResume and after a parse error.
                            Resources resources = _frag.get().getResources();
                            _dealerEmailParsed = resources.getString(R.string.help_dealer_email_address);
                            _dealerPhoneParsed = resources.getString(R.string.help_dealer_phone_number);
                        }
                    }
                }
                else
                {
                    Log.e(LOG_TAG, "mHandler: Fragment no longer active, bailing out");
                }
            }
            catch (NullPointerException e) { e.printStackTrace(); }
        }
    }
}
