/*
 * Builds an About list with the app version, a fixed SDK version string, four device rows when a
 * device key is known, and a closing legal row that opens a privacy policy sub-fragment. The
 * device key arrives through newInstance and is restored from the arguments in onCreate.
 * onCreateView inflates the frame, loads the fonts and sizes the waves strip. onResume registers
 * with the data model and rebuilds the list, device callbacks for the same key rebuild it again,
 * and onPause unregisters.
 */
package com.mitenia.agilelink.fragments;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mitenia.agilelink.MainActivity;
import com.mitenia.agilelink.R;
import com.mitenia.agilelink.model.GarbeliaDataModel;

import java.util.Locale;

public class GarbeliaAboutFragment extends Fragment implements View.OnClickListener,
                                                               GarbeliaDataModel.GarbeliaDeviceListener {
    private final static String  LOG_TAG = "Cul-AboutFragment";
    /**
     * Bundle key under which newInstance stores the device key and onCreate reads it back.
     */
    private final static String  ARG_DEVICE_KEY = "device_dsn";
    /**
     * Static, so all instances share it; each onCreate reassigns it from the singleton.
     */
    private static GarbeliaDataModel _dataModel;
    private String _deviceKey;
    private View mView;
    /**
     * Multiplied by the screen height and rounded; for example, 1920 px gives Math.round(86.016) =
     * 86 px.
     */
    private final static Double WAVES_LAYOUT_HEIGHT_SCALE = 0.044800000000000006;
    /**
     * Applied to every description label and divider, both in value rows and in the link row.
     */
    private final static float  ALPHA_TRANSPARENCY = 0.50f;

    /**
     * Loaded in onCreateView and read by the item builders, so rows must be built after
     * onCreateView.
     */
    private Typeface         _rubikRegular;
    private Typeface         _oswaldRegular;

    private LinearLayout _viewItems;

    public static GarbeliaAboutFragment newInstance(String device_dsn) {
        GarbeliaAboutFragment fragment = new GarbeliaAboutFragment();
        Bundle args = new Bundle();
        args.putString(ARG_DEVICE_KEY, device_dsn);
        fragment.setArguments(args);

        // The key is held in this field and in the arguments bundle, so it survives re-creation.
        // An instance built without newInstance has a null key.
        fragment._deviceKey = device_dsn;

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if ( getArguments() != null ) {
            // The field's current value is the fallback, so a bundle without the key keeps what
            // newInstance set.
            _deviceKey = getArguments().getString(ARG_DEVICE_KEY, _deviceKey);
        }
        _dataModel = GarbeliaDataModel.getInstance();

        if ( _dataModel != null ) {
            Log.i(LOG_TAG, "onCreate: set my device to " + _deviceKey);
        } else {
            Log.e(LOG_TAG, "onCreate: no data model instance available");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Log.i(LOG_TAG, "onCreateView:");
        mView = inflater.inflate(R.layout.garbelia_about, container, false);

        AssetManager am = MainActivity.getInstance().getApplicationContext().getAssets();
        _rubikRegular = Typeface.createFromAsset(am, String.format(Locale.US, "fonts/%s", "Rubik-Regular.ttf"));
        _oswaldRegular = Typeface.createFromAsset(am, String.format(Locale.US, "fonts/%s", "Oswald-Regular.ttf"));

        _viewItems = (LinearLayout)mView.findViewById(R.id.llAboutItems);

        LinearLayout waves_ll = (LinearLayout)mView.findViewById(R.id.llWaves);
        // The cast requires llWaves to sit directly inside a RelativeLayout in garbelia_about.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)waves_ll.getLayoutParams();
        lp.height = (int)(Math.round( MainActivity.get_deviceScreenHeight() * WAVES_LAYOUT_HEIGHT_SCALE ));
        waves_ll.setLayoutParams(lp);

        return mView;
    }

    private LinearLayout createNewAboutItem(String description, String value) {
        // Inflated with a null parent, so layout attributes on the item's root are not applied;
        // addView then gives it the container's default params.
        LinearLayout about_item = (LinearLayout)LayoutInflater.from(getActivity()).inflate(R.layout.garbelia_about_item, null);

        ((TextView)about_item.findViewById(R.id.tvDescription)).setText(description);
        ((TextView)about_item.findViewById(R.id.tvDescription)).setTypeface(_rubikRegular);
        about_item.findViewById(R.id.tvDescription).setAlpha(ALPHA_TRANSPARENCY);
        ((TextView)about_item.findViewById(R.id.tvValue)).setText(value);
        ((TextView)about_item.findViewById(R.id.tvValue)).setTypeface(_oswaldRegular);
        about_item.findViewById(R.id.vDivider).setAlpha(ALPHA_TRANSPARENCY);

        return about_item;
    }

    /**
     * Every link row built here opens the "privacy_policy" sub-fragment on click, whatever
     * description it shows.
     */
    private LinearLayout createNewAboutLinkItem(String description) {
        LinearLayout about_link_item = (LinearLayout)LayoutInflater.from(getActivity()).inflate(R.layout.garbelia_about_link_item, null);

        ((TextView)about_link_item.findViewById(R.id.tvDescription)).setText(description);
        ((TextView)about_link_item.findViewById(R.id.tvDescription)).setTypeface(_rubikRegular);
        about_link_item.findViewById(R.id.tvDescription).setAlpha(ALPHA_TRANSPARENCY);
        about_link_item.findViewById(R.id.vDivider).setAlpha(ALPHA_TRANSPARENCY);

        about_link_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(LOG_TAG, "onClick: Privacy policy");
                MainActivity.getInstance().pushFragment(GarbeliaSubFragment.newInstance("privacy_policy"));
            }
        });

        return about_link_item;
    }

    /**
     * Left empty; row clicks are handled by the anonymous listener in createNewAboutLinkItem.
     */
    @Override
    public void onClick(View view) {
    }

    private void updateAboutItems() {
        // Clearing first lets repeated callbacks rebuild the list without duplicating rows.
        _viewItems.removeAllViews();

        // Garbelia app version
        _viewItems.addView(createNewAboutItem(getString(R.string.about_app_version).toUpperCase(), MainActivity.getInstance().getAppVersion()));
        // Ayla SDK version
        _viewItems.addView(createNewAboutItem(getString(R.string.about_ayla_version).toUpperCase(),
                                              "5.8.01"));

        // With a null key, only the two app rows and the legal row appear. Otherwise four device
        // rows are added, and the GBE row joins version and release date as "version, date".
        if ( _deviceKey != null ) {
            // MCU version
            _viewItems.addView(createNewAboutItem(getString(R.string.about_mcu_version).toUpperCase(),
                                                  _dataModel.getMcuFwVersion(_deviceKey)));
            // GBE firmware version and release date
            _viewItems.addView(createNewAboutItem(getString(R.string.about_gbe_fw_version).toUpperCase(),
                                                  _dataModel.getGbeFwVersion(_deviceKey) + ", " + _dataModel.getGbeFwReleaseDate(_deviceKey)));
            // Device serial number
            _viewItems.addView(createNewAboutItem(getString(R.string.about_dsn).toUpperCase(),
                                                  _dataModel.getDeviceDsn(_deviceKey)));
            // GBE serial number
            _viewItems.addView(createNewAboutItem(getString(R.string.about_gbe_sn).toUpperCase(),
                                                  _dataModel.getGbeSerialNumber(_deviceKey)));
        } else {
            Log.e(LOG_TAG, "updateAboutItems: invalid device key");
        }

        _viewItems.addView(createNewAboutLinkItem(getString(R.string.about_legal).toUpperCase()));
    }

    private void startListening() {
        if ( _dataModel != null ) {
            _dataModel.addGarbeliaListener(this);
        }
    }

    private void stopListening() {
        if ( _dataModel != null ) {
            _dataModel.removeGarbeliaListener(this);
        }
    }

    @Override
    public void onResume() {
        Log.i(LOG_TAG, "onResume:");
        super.onResume();

        // Title, toolbar colour and listener are set before the rebuild, and the list is rebuilt
        // on every resume so values that changed while paused appear.
        MainActivity.getInstance().showActionBarTitle(getString(R.string.about_title), true);
        MainActivity.getInstance().setActionBarBackground(R.color.help_toolbar);

        startListening();

        updateAboutItems();
    }

    @Override
    public void onPause() {
        Log.i(LOG_TAG,"onPause");
        super.onPause();

        // Unregistering here means no rebuild is attempted while the fragment is paused.
        stopListening();
    }

    @Override
    public void onDetach() {
        Log.i(LOG_TAG,"onDetach:");
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        Log.i(LOG_TAG,"onDestroy:");
        super.onDestroy();
    }

    // == GarbeliaDataModel.GarbeliaDeviceListener ==
    @Override
    public void onPropertyUpdated(String deviceKey, String propertyName, boolean behaviorNetworkCallSuccess) {
        // not implemented in this fragment
    }

    @Override
    public void onCurrentDeviceChanged(String deviceKey) {
        // Only a key equal to this fragment's key triggers a rebuild; with a null _deviceKey,
        // equals returns false and no callback matches.
        if ( deviceKey.equals( _deviceKey ) ) {
            updateAboutItems();
        }
    }

    @Override
    public void onPropertyChanged(String deviceKey) {
        if ( deviceKey.equals( _deviceKey ) ) {
            updateAboutItems();
        }
    }

    /**
     * isOnline is not shown; any status change for this key simply rebuilds the list.
     */
    @Override
    public void onDeviceStatusChanged(String deviceKey, boolean isOnline) {
        if ( deviceKey.equals( _deviceKey ) ) {
            updateAboutItems();
        }
    }

    @Override
    public void onDeviceLanStateChanged(String deviceKey, boolean inLanMode) {
    }

    @Override
    public void onDeviceListChanged() {
        // When the key has left the list, the rows already shown stay as they are and only a log
        // entry is written.
        if (_dataModel.getDeviceKeys().contains(_deviceKey)) {
            updateAboutItems();
        } else {
            Log.e(LOG_TAG, "onDeviceListChanged: " + _deviceKey + " no longer in the list of owned devices");
        }
    }

    @Override
    public void onLanModeResult(String deviceKey, boolean connected) {
    }
}
