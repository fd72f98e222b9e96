/*
 * Shows how many bottles and how much money the purifier's total filtered water has saved.
 * onCreateView inflates the tab, sizes the title, description, icons and savings blocks as
 * fractions of the screen height or width, and keeps the two value TextViews in fields. onResume
 * registers with the shared data model and reads the current purifier into a static field. It then
 * fills the values through updateUI, or returns home with a toast if there is no purifier; onPause
 * unregisters. Device-change callbacks refresh the values only for that purifier, and a list
 * change that leaves no current purifier also sends the user home.
 */
package com.garbelia.connect.fragments;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garbelia.connect.R;
import com.garbelia.connect.device.GarbeliaDevice;
import com.garbelia.connect.device.GarbeliaPurifierDeviceBase;
import com.garbelia.connect.model.GarbeliaDataModel;
import com.garbelia.connect.model.FirebaseFunctions;
import com.garbelia.connect.presentation.GarbeliaToast;
import com.garbelia.connect.util.ScreenHelperKt;
import com.garbelia.connect.util.UnitOfMeasure;

import java.text.NumberFormat;
import java.util.Locale;

public class GarbeliaImpactFragment extends MainActivityDelegateFragment implements
        GarbeliaDataModel.GarbeliaDeviceListener {
    // scale sizes to fit
    private static final Double TITLE_TOP_MARGIN_SCALE = 0.1168;
    /**
     * Each scale is multiplied by the screen height or width in pixels and truncated to int; on a
     * 2340 px tall screen the description top margin is 0.0353 × 2340 = 82.6, so 82 px.
     */
    private static final Double DESCRIPTION_TOP_MARGIN_SCALE = 0.0353;
    private static final Double DESCRIPTION_SIDE_MARGIN_SCALE = 0.1208;
    private static final Double ICON_WIDTH_SCALE = 0.1159;
    private static final Double ICON_HEIGHT_SCALE = 0.0652;
    private static final Double ICON_LEFT_SIDE_MARGIN_SCALE = 0.0483;
    /**
     * Shared by both savings blocks so the money row and the bottle row start at the same x; on a
     * 1080 px wide screen it gives 57 px.
     */
    private static final Double SAVINGS_INFO_LEFT_MARGIN_SCALE = 0.053099999999999994;

    /**
     * Used with BOTTLE_SIZE_OZ in updateUI to turn the gallon count into ounces and then into
     * bottles.
     */
    private static final Integer OUNCES_IN_A_GALLON = 128;
    private static final Double BOTTLE_SIZE_OZ = 16.9; // 500ml ~= 16.9oz
    protected TextView _tvSavedBottles;
    protected TextView _tvSavedMoney;
    /**
     * Static, so it is shared by every instance of this fragment; onCreate and onResume both
     * reload it from the data model, and onDeviceChanged compares incoming devices against it.
     */
    private static GarbeliaPurifierDeviceBase _garbeliaDevice = null;
    /**
     * Static like the device; set in onPause and cleared in onResume so that onDeviceChanged drops
     * callbacks that arrive while the fragment is not in the foreground.
     */
    private static boolean _appPaused = false;
    private final GarbeliaDataModel _dataModel = GarbeliaDataModel.getInstance();

    public static GarbeliaImpactFragment newInstance() {
        return new GarbeliaImpactFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load the model, if available
        _garbeliaDevice = _dataModel.getCurrentPurifierDevice();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Logged each time the view is created, so coming back to the tab after its view was
        // destroyed logs the screen again.
        FirebaseFunctions.getInstance().logScreenEvent("PurifierTabs-Impact");
        final View view = inflater.inflate(R.layout.garbelia_impact_tab, container, false);

        // The pixel size of the whole screen, not of the container, drives every margin and size
        // set below.
        int heightPx = ScreenHelperKt.screenHeight();
        int widthPx = ScreenHelperKt.screenWidth();

        // worksSansRegular holds Oswald-Regular.ttf (subtitle and the two numeric values) and
        // wotfardRegular holds Rubik-Regular.ttf (title, description, labels and info texts); both
        // are read from the fonts/ asset folder on every view creation.
        AssetManager assetManager = getContext().getAssets();
        Typeface worksSansRegular = Typeface.createFromAsset(assetManager, String.format(Locale.US, "fonts/%s", "Oswald-Regular.ttf"));
        Typeface wotfardRegular = Typeface.createFromAsset(assetManager, String.format(Locale.US, "fonts/%s", "Rubik-Regular.ttf"));

        // Set title_font and margin
        TextView tvImpactTitle = (TextView) view.findViewById(R.id.tvImpactTitle);
        tvImpactTitle.setTypeface(wotfardRegular);
        // The cast requires the title's parent in the layout to be a RelativeLayout, or a
        // ClassCastException is thrown; at 2340 px height the top margin is 0.1168 × 2340 = 273
        // px.
        RelativeLayout.LayoutParams title_tvImpactTitle = (RelativeLayout.LayoutParams) tvImpactTitle.getLayoutParams();
        title_tvImpactTitle.topMargin = (int) (TITLE_TOP_MARGIN_SCALE * (double) heightPx);
        tvImpactTitle.setLayoutParams(title_tvImpactTitle);

        // Set subtitle title_font and margin
        TextView tvImpactSubTitle = (TextView) view.findViewById(R.id.tvImpactSubTitle);
        tvImpactSubTitle.setTypeface(worksSansRegular);

        // Set impact description calculation font and margins
        TextView tvImpactDescription = (TextView) view.findViewById(R.id.tvImpactDescription);
        tvImpactDescription.setTypeface(wotfardRegular);
        RelativeLayout.LayoutParams layoutParams_DescriptionText = (RelativeLayout.LayoutParams) tvImpactDescription.getLayoutParams();
        layoutParams_DescriptionText.topMargin = (int) (DESCRIPTION_TOP_MARGIN_SCALE * (double) heightPx);
        // Equal left and right margins keep the description centred; at 1080 px width each one is
        // 130 px.
        layoutParams_DescriptionText.leftMargin = (int) (DESCRIPTION_SIDE_MARGIN_SCALE * (double) widthPx);
        layoutParams_DescriptionText.rightMargin = (int) (DESCRIPTION_SIDE_MARGIN_SCALE * (double) widthPx);
        tvImpactDescription.setLayoutParams(layoutParams_DescriptionText);

        // Resize piggy bank
        ImageView ivPiggyBank = (ImageView) view.findViewById(R.id.ivPiggyBank);
        RelativeLayout.LayoutParams layoutParams_imgPiggyBank = (RelativeLayout.LayoutParams) ivPiggyBank.getLayoutParams();
        // The piggy bank and the bottle get the same margin, width and height so the two rows line
        // up; at 1080 × 2340 px each icon is 125 × 152 px.
        layoutParams_imgPiggyBank.leftMargin = (int) (ICON_LEFT_SIDE_MARGIN_SCALE * (double) widthPx);
        layoutParams_imgPiggyBank.width = (int) (ICON_WIDTH_SCALE * (double) widthPx);
        layoutParams_imgPiggyBank.height = (int) (ICON_HEIGHT_SCALE * (double) heightPx);
        ivPiggyBank.setLayoutParams(layoutParams_imgPiggyBank);

        // Set saved money font and layout
        _tvSavedMoney = (TextView) view.findViewById(R.id.tvSavedMoney);
        _tvSavedMoney.setTypeface(worksSansRegular);
        TextView tvSavedMoneyLabel = (TextView) view.findViewById(R.id.tvSavedMoneyLabel);
        tvSavedMoneyLabel.setTypeface(wotfardRegular);
        TextView tvSavedMoneyInfo = (TextView) view.findViewById(R.id.tvSavedMoneyInfo);
        tvSavedMoneyInfo.setTypeface(wotfardRegular);

        // Resize bottle
        ImageView ivBottle = (ImageView) view.findViewById(R.id.ivBottle);
        RelativeLayout.LayoutParams layoutParams_imgBottleLayout = (RelativeLayout.LayoutParams) ivBottle.getLayoutParams();
        layoutParams_imgBottleLayout.leftMargin = (int) (ICON_LEFT_SIDE_MARGIN_SCALE * (double) widthPx);
        layoutParams_imgBottleLayout.width = (int) (ICON_WIDTH_SCALE * (double) widthPx);
        layoutParams_imgBottleLayout.height = (int) (ICON_HEIGHT_SCALE * (double) heightPx);
        ivBottle.setLayoutParams(layoutParams_imgBottleLayout);

        // Reposition saved money layout to make room for piggy bank
        LinearLayout llSavedMoney = (LinearLayout) view.findViewById(R.id.llSavedMoney);
        RelativeLayout.LayoutParams layoutParams_llSavedMoney = (RelativeLayout.LayoutParams) llSavedMoney.getLayoutParams();
        layoutParams_llSavedMoney.leftMargin = (int) (SAVINGS_INFO_LEFT_MARGIN_SCALE * (double) widthPx);
        llSavedMoney.setLayoutParams(layoutParams_llSavedMoney);

        // Set saved bottles font and layout
        _tvSavedBottles = (TextView) view.findViewById(R.id.tvSavedBottles);
        _tvSavedBottles.setTypeface(worksSansRegular);
        TextView tvSavedBottlesLabel = (TextView) view.findViewById(R.id.tvSavedBottlesLabel);
        tvSavedBottlesLabel.setTypeface(wotfardRegular);
        TextView tvSavedBottlesInfo = (TextView) view.findViewById(R.id.tvSavedBottlesInfo);
        // The bottle size text follows the model's drinking-water unit: Ounces selects the oz
        // string and any other unit selects the ml string, which is then put into the savings info
        // text.
        String bottleSizeText = _dataModel.getDrinkingWaterUnitOfMeasure() == UnitOfMeasure.Ounces?
                getString(R.string.impact_page_bottles_size_oz):
                 getString(R.string.impact_page_bottles_size_ml);
        tvSavedBottlesInfo.setText(getString(R.string.impact_page_bottles_savings_info_text, bottleSizeText));
        tvSavedBottlesInfo.setTypeface(wotfardRegular);

        // Reposition saved bottles layout to make room for bottle
        LinearLayout llSavedBottles = (LinearLayout) view.findViewById(R.id.llSavedBottles);
        RelativeLayout.LayoutParams layoutParams_llSavedBottles = (RelativeLayout.LayoutParams) llSavedBottles.getLayoutParams();
        layoutParams_llSavedBottles.leftMargin = (int) (SAVINGS_INFO_LEFT_MARGIN_SCALE * (double) widthPx);
        llSavedBottles.setLayoutParams(layoutParams_llSavedBottles);

        return view;
    }

    private void startListening() {
        _dataModel.addGarbeliaListener(this);
    }

    private void stopListening() {
        _dataModel.removeGarbeliaListener(this);
    }

    @Override
    public void onResume() {
        // The tab bar and action bar are set up before super.onResume, and passing null clears the
        // action bar title.
        showTabController(true);
        setActionBarBackground(R.color.bright_turquoise);
        showActionBarTitle(null);

        super.onResume();

        // The flag is cleared and the listener registered before the device lookup, so device
        // changes are handled from this point on.
        _appPaused = false;
        startListening();

        // The device is read again here, not only in onCreate, so a purifier that changed or
        // disappeared while the fragment was paused is picked up; if there is none the user is
        // sent home instead of seeing old values.
        _garbeliaDevice = _dataModel.getCurrentPurifierDevice();
        if (_garbeliaDevice != null) {
            updateUI();
        } else {
            GarbeliaToast.show(getContext(), getString(R.string.garbelia_system_not_available));
            gotoGarbeliaHomeScreen();
        }
    }

    /**
     * Requires onCreateView to have set both TextViews and _garbeliaDevice to be non-null; both
     * callers make sure of the device first.
     */
    private void updateUI() {
        // Get saved gallons, convert to ounces to get bottles.
        long gallons = ((Integer) _garbeliaDevice.getTotalVolumeFiltered().convert(UnitOfMeasure.Gallons)).intValue();
        // For example, 10 gallons give 1280 oz, and 1280 / 16.9 = 75.7 rounds to 76 bottles; the
        // same ounce total feeds the money figure.
        long ozSaved = gallons * OUNCES_IN_A_GALLON;
        long savedBottles = Math.round(ozSaved / BOTTLE_SIZE_OZ);
        _tvSavedBottles.setText(String.format(Locale.getDefault(), "%d", savedBottles));
        _tvSavedMoney.setText(getMoneySaved(ozSaved));
    }

    /**
     * Chooses a per-ounce rate by the default locale's country. Canada, France, Italy, Spain and
     * the UK each have their own rate and use the default locale's currency format; every other
     * country uses the dollar rate with US formatting. Fractions are not shown, so 1280 oz ×
     * 0.007578125 = 9.70 is displayed as $10.
     */
    private String getMoneySaved(long ounceSavedWater) {
        Locale current = Locale.getDefault();
        String userCountry = current.getCountry();
        // The currency symbol comes from the full default locale, while the rate is picked only by
        // its country code.
        NumberFormat moneyFormat = NumberFormat.getCurrencyInstance(); // default locale currency
        moneyFormat.setMaximumFractionDigits(0);

        if (userCountry.equals(Locale.CANADA.getCountry())) {
            return moneyFormat.format(ounceSavedWater * .01035074229); //CAD savings per oz
        }
        if (userCountry.equals(Locale.FRANCE.getCountry())) {
            return moneyFormat.format(ounceSavedWater * .01153368427); //Euro savings per oz - France
        }
        if (userCountry.equals(Locale.ITALY.getCountry())) {
            return moneyFormat.format(ounceSavedWater * .01005500680); //Euro savings per oz - Italy
        }
        if (userCountry.equals("ES")) { //"ES" is the proper country code for Spain
            return moneyFormat.format(ounceSavedWater * .01182941976); //Euro savings per oz - Spain
        }
        if (userCountry.equals(Locale.UK.getCountry())) {
            return moneyFormat.format(ounceSavedWater * .01123794877); //Pound Sterling savings per oz
        }
        // Fallback for every country not matched above, including an empty country code.
        NumberFormat moneyFormatUS = NumberFormat.getCurrencyInstance(Locale.US);
        moneyFormatUS.setMaximumFractionDigits(0);
        return moneyFormatUS.format(ounceSavedWater * .0075781250); //Dollar savings per oz
    }

    @Override
    public void onPause() {
        super.onPause();

        // Counterpart of onResume: the flag blocks late callbacks, and listening stops until the
        // fragment resumes.
        _appPaused = true;
        stopListening();
    }

    @Override
    public void onDeviceChanged(GarbeliaDevice device) {
        // Ignores callbacks while paused, detached or without an activity, and for any device
        // other than the one shown, because updateUI reads _garbeliaDevice rather than the
        // argument.
        if (isDetached() || _appPaused || getActivity() == null || !device.equals(_garbeliaDevice)) {
            return;
        }

        updateUI();
    }

    @Override
    public void onDeviceListChanged() {
        // Reacts only when no current purifier remains; other list changes leave the screen as it
        // is.
        if (_dataModel.getCurrentPurifierDevice() == null) {
            // Device list changed and our current device is not available anymore
            GarbeliaToast.show(getContext(), getString(R.string.garbelia_system_not_available));
            gotoGarbeliaHomeScreen();
        }
    }
}
