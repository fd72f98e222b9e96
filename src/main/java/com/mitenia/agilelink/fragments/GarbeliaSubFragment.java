/*
 * Shows one help or about sub-page, chosen by a type string passed through newInstance and read in
 * onCreate. For "phone_numbers" and "email_addresses", onCreateView fills a list with rows built
 * by createNewSubItem, and tapping a row opens the dialer or an email app. For "online_manual" and
 * "privacy_policy", it hides the list and loads a URL into a WebView, showing a progress bar until
 * the page finishes. PDF links are sent to the Google Docs viewer. The sub-view type and the
 * dealer contact details are static fields, shared by all instances, and setDealerInfo must set
 * the contact details before a contact page's view is built.
 */
package com.mitenia.agilelink.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mitenia.agilelink.MainActivity;
import com.mitenia.agilelink.R;

import java.util.Locale;

/**
 * GarbeliaSubFragment : sub screen for Help fragment
 */
public class GarbeliaSubFragment extends Fragment implements View.OnClickListener {
    private static final String LOG_TAG = "Cul-SubFragment";
    private MainActivity _activity;
    private Typeface _rubikRegular;
    private Typeface _oswaldRegular;
    private ProgressBar _progBar;
    private WebView _webView;
    private static final String ARG_PARAM1 = "sub_page";
    /**
     * Static, so every instance reads the last type set in any onCreate and the last dealer
     * details passed to setDealerInfo.
     */
    private static String _subViewType;
    private static String _dealerPhone;
    private static String _dealerEmail;
    /**
     * Icon sizes are fractions of the device screen width, which keeps them in proportion across
     * screens.
     */
    private static final Double PHONE_ICON_WIDTH_SCALE = 0.0625;
    private static final Double EMAIL_ICON_WIDTH_SCALE = 0.0925;

    /**
     * Stores the MainActivity singleton as it is at construction time; every later activity call
     * in this class goes through this field.
     */
    public GarbeliaSubFragment() {
        _activity = MainActivity.getInstance();
    }

    /**
     * The type travels in the arguments bundle under ARG_PARAM1 and reaches _subViewType in
     * onCreate.
     */
    public static GarbeliaSubFragment newInstance(String sub_view_type) {
        GarbeliaSubFragment fragment = new GarbeliaSubFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, sub_view_type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            _subViewType = getArguments().getString(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Log.i(LOG_TAG, "onCreateView:");
        View mView = inflater.inflate(R.layout.garbelia_sub_screen, container, false);

        // Both fonts must be loaded before the switch below, because createNewSubItem applies them
        // to each row it builds.
        AssetManager am = _activity.getApplicationContext().getAssets();
        _rubikRegular = Typeface.createFromAsset(am, String.format(Locale.US, "fonts/%s",
                "Rubik-Regular.ttf"));
        _oswaldRegular = Typeface.createFromAsset(am, String.format(Locale.US, "fonts/%s",
                "Oswald-Regular.ttf"));

        ScrollView scrollView = (ScrollView)mView.findViewById(R.id.svSubItem);
        _webView = (WebView)mView.findViewById(R.id.wvSubItem);

        _webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String urlPageFinished) {
                Log.i(LOG_TAG, "onPageFinished: " + urlPageFinished);
                // A URL containing ".pdf" reveals the WebView only when it is the Google Docs
                // viewer URL, so the progress bar stays up until the viewer itself has loaded.
                if (urlPageFinished.contains(".pdf")) {
                    if (urlPageFinished.contains("docs.google.com")) {
                        _progBar.setVisibility(View.GONE);
                        _webView.setVisibility(View.VISIBLE);
                        super.onPageFinished(view, urlPageFinished);
                    }
                } else {
                    _progBar.setVisibility(View.GONE);
                    _webView.setVisibility(View.VISIBLE);
                    super.onPageFinished(view, urlPageFinished);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A PDF link that is not already on docs.google.com is encoded with Uri.encode and
                // wrapped in the viewer URL. The new URL contains "docs.google.com", so this test
                // lets it load normally. Returning true stops the WebView from loading the
                // original link.
                if (url.contains(".pdf") && !url.contains("docs.google.com")) {
                    String newUrl = "http://docs.google.com/gview?embedded=true&url=" + Uri.encode(url);
                    Log.i(LOG_TAG, "shouldOverrideUrlLoading: Opening PDF: " + newUrl);
                    _webView.loadUrl(newUrl);
                    _progBar.setVisibility(View.VISIBLE);
                    _webView.setVisibility(View.GONE);
                    return true;
                }
                return false;
            }
        });
        // Looked up before any loadUrl call, since both WebView callbacks use _progBar.
        _progBar = (ProgressBar)mView.findViewById(R.id.pbLoadPage);

        LinearLayout viewItems = (LinearLayout)mView.findViewById(R.id.llSubItem);
        // Clears the container so that only the rows built below are shown.
        viewItems.removeAllViews();

        // A switch on a String throws if _subViewType is null, so onCreate must have found
        // arguments with this key.
        switch (_subViewType) {
            case "phone_numbers":
                viewItems.addView(createNewSubItem(_subViewType, getString(R.string.help_dealer_label),
                        _dealerPhone));
                viewItems.addView(createNewSubItem(_subViewType, getString(R.string.help_support_label),
                        getString(R.string.help_support_phone_number)));
                break;
            case "email_addresses":
                viewItems.addView(createNewSubItem(_subViewType, getString(R.string.help_dealer_label),
                        _dealerEmail));
                viewItems.addView(createNewSubItem(_subViewType, getString(R.string.help_support_label),
                        getString(R.string.help_support_email_address)));
                break;
            // JavaScript, zoom controls and plugins are enabled here; the progress bar stays up
            // until onPageFinished hides it.
            case "online_manual":
                scrollView.setVisibility(View.GONE);
                _webView.getSettings().setJavaScriptEnabled(true);
                _webView.setInitialScale(100);
                _webView.getSettings().setBuiltInZoomControls(true);
                _webView.getSettings().setPluginState(WebSettings.PluginState.ON);

                _progBar.setVisibility(View.VISIBLE);
                _webView.loadUrl(getString(R.string.help_online_manual_url));
                break;
            case "privacy_policy":
                scrollView.setVisibility(View.GONE);
                _webView.getSettings().setJavaScriptEnabled(true);
                _webView.setInitialScale(100);
                _webView.getSettings().setBuiltInZoomControls(true);
                _progBar.setVisibility(View.VISIBLE);
                _webView.loadUrl(getString(R.string.about_privacy_policy_url));
                break;
            default:
                Log.e(LOG_TAG, "onCreate: invalid sub view type");
                break;
        }

        return mView;
    }

    /**
     * The third argument holds either a phone number or an email address, depending on the type,
     * and becomes the row's value text.
     */
    private LinearLayout createNewSubItem(String type, String description, String phone_number) {
        LinearLayout help_sub_item = (LinearLayout)LayoutInflater.from(getActivity()).inflate(R.layout
                .garbelia_sub_item, null);

        ((TextView)help_sub_item.findViewById(R.id.tvDescription)).setText(description);
        ((TextView)help_sub_item.findViewById(R.id.tvDescription)).setTypeface(_rubikRegular);
        ((TextView)help_sub_item.findViewById(R.id.tvValue)).setText(phone_number);
        ((TextView)help_sub_item.findViewById(R.id.tvValue)).setTypeface(_oswaldRegular);

        ImageView icon = (ImageView)help_sub_item.findViewById(R.id.ivIcon);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)icon.getLayoutParams();

        if (type.equals("phone_numbers")) {
            icon.setImageResource(R.drawable.cul_icon_phone_call);
            // On a 1080-pixel-wide screen, 1080 × 0.0625 = 67.5, which rounds to 68, so the phone
            // icon is 68 × 68.
            lp.width = (int)Math.round(MainActivity.get_deviceScreenWidth() * PHONE_ICON_WIDTH_SCALE);
            lp.height = (int)Math.round(MainActivity.get_deviceScreenWidth() * PHONE_ICON_WIDTH_SCALE);
        } else if (type.equals("email_addresses")) {
            icon.setImageResource(R.drawable.cul_icon_email);
            // On a 1080-pixel-wide screen the width is round(99.9) = 100 and the height is
            // round(99.9 × 0.68181) = 68, which gives the email icon a wider-than-tall shape.
            lp.width = (int)Math.round(MainActivity.get_deviceScreenWidth() * EMAIL_ICON_WIDTH_SCALE);
            lp.height = (int)Math.round((MainActivity.get_deviceScreenWidth() * EMAIL_ICON_WIDTH_SCALE) *
                    0.68181);
        }
        icon.setLayoutParams(lp);

        // Make into buttons based on type
        if (type.equals("phone_numbers")) {
            help_sub_item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    // The number is read back from the tapped row's tvValue, so each row dials the
                    // value it displays.
                    String phone_number = ((TextView)view.findViewById(R.id.tvValue)).getText().toString();
                    Log.i(LOG_TAG, "createNewSubItem: Launch phone dialer - " + phone_number);
                    intent.setData(Uri.parse("tel:" + phone_number));
                    try {
                        // If no app can handle the dial intent, the catch below shows a toast
                        // instead of letting the exception escape.
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Log.e(LOG_TAG, "createNewSubItem: phone dialer not found");
                        MainActivity.showToast(_activity.getString(R.string.help_dial_phone_error_msg));
                    }
                }
            });
        } else if (type.equals("email_addresses")) {
            help_sub_item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String email_address = ((TextView)view.findViewById(R.id.tvValue)).getText().toString();
                    Log.i(LOG_TAG, "createNewSubItem: Launch email client, send to - " + email_address);
                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    // The address goes in EXTRA_EMAIL as a one-element array, the form that extra
                    // expects.
                    emailIntent.setType("plain/text");

                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {email_address});
                    try {
                        startActivity(emailIntent);
                    } catch (ActivityNotFoundException e) {
                        Log.e(LOG_TAG, "createNewSubItem: No email client found");
                        MainActivity.showToast(_activity.getString(R.string.help_send_email_error_msg));
                    }

                }
            });
        }

        return help_sub_item;
    }

    @Override
    public void onClick(View view) {
    }

    /**
     * Shows the controller and then hides it again for the web pages, because "online_manual"
     * falls through into "privacy_policy".
     */
    @Override
    public void onResume() {
        Log.i(LOG_TAG, "onResume:");
        _activity.showGarbeliaController(true);
        _activity.setActionBarBackground(R.color.peacock_blue);
        _activity.enableDrawerMenu(false);

        switch (_subViewType) {
            case "phone_numbers":
                _activity.showActionBarTitle(getString(R.string.help_call_garbelia_title), true);
                break;
            case "email_addresses":
                _activity.showActionBarTitle(getString(R.string.help_email_support_title), true);
                break;
            case "online_manual":
                _activity.showActionBarTitle(getString(R.string.device_product_manuals_action), true);
                // falls through: the controller is hidden as for the privacy policy
            case "privacy_policy":
                _activity.showGarbeliaController(false);
                break;
            default:
                Log.e(LOG_TAG, "onResume: invalid sub view type");
                break;
        }
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Re-enables the drawer that onResume disabled.
        _activity.enableDrawerMenu(true);
    }

    /**
     * Used when creating the page, init dealer phone number and email
     * @param phone dealer's phone number
     * @param email dealer's email
     */
    public void setDealerInfo(String phone, String email) {
        // Read only when onCreateView builds the contact rows, so this call has to happen before
        // the view is created.
        _dealerPhone = phone;
        _dealerEmail = email;
    }

    /**
     * If user clicks back button on action bar and web view is not it's starting position,
     * go back one step to that web page
     * @return true if url is original position of web view or there is no web view
     */
    public boolean isTopWebUrl() {
        // Compares against the manual's start URL. After goBack, the progress bar is shown and the
        // WebView hidden until onPageFinished reveals it again.
        if (_webView != null) {
            if (!_webView.getUrl().equals(getString(R.string.help_online_manual_url))) {
                _webView.goBack();
                _progBar.setVisibility(View.VISIBLE);
                _webView.setVisibility(View.GONE);
                return false;
            } else
                return true;
        } else
            return true;
    }
}
