/*
 * Shows a read-only details screen for the device that the shared data model holds as current. The
 * fragment captures that device in onCreate. When the view is built, the device type picks the
 * layout, the subclass to cast to, and the firmware, serial or model fields to fill. The shared
 * steps after that write the Wi-Fi signal number, the DSN and a signal icon. The setText and
 * setImageSrc helpers search the inflated layout, so they only work once _topView is assigned.
 */
package com.garbelia.connect.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garbelia.connect.R;
import com.garbelia.connect.device.GarbeliaClearlinkDevice;
import com.garbelia.connect.device.GarbeliaDevice;
import com.garbelia.connect.device.GarbeliaEvolifeDevice;
import com.garbelia.connect.device.GarbeliaGBEDevice;
import com.garbelia.connect.device.GarbeliaGBXDevice;
import com.garbelia.connect.device.GarbeliaSRODevice;
import com.garbelia.connect.model.GarbeliaDataModel;
import com.garbelia.connect.model.FirebaseFunctions;

public class GarbeliaAboutDeviceFrag extends MainActivityDelegateFragment {

    private final GarbeliaDataModel _dataModel = GarbeliaDataModel.getInstance();
    /**
     * Read once in onCreate and dereferenced in onCreateView without a null check, so a current
     * device must exist before this fragment is created.
     */
    private GarbeliaDevice _garbeliaDevice = null;

    /**
     * Root of the layout inflated for the device type; both view helpers look up their targets
     * under it.
     */
    protected View _topView;

    /**
     * Kept from onAttach so onResume can read the title string and setImageSrc can pass the theme
     * to getDrawable.
     */
    private Context _context;

    public static GarbeliaAboutDeviceFrag newInstance() {
        return new GarbeliaAboutDeviceFrag();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _garbeliaDevice = _dataModel.getCurrentDevice();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FirebaseFunctions.getInstance().logScreenEvent("DeviceSettings-About");
        GarbeliaDataModel.GarbeliaDeviceType devType = _garbeliaDevice.getDeviceType();

        // Each case inflates its layout before any setText call, because setText searches
        // _topView. A type with no case inflates nothing, so the shared steps below rely on every
        // reported type being listed.
        switch(devType)
        {
            case ClearLink:
                _topView = inflater.inflate(R.layout.garbelia_about_clearlink, container, false);
                GarbeliaClearlinkDevice clearlinkDevice = (GarbeliaClearlinkDevice)_garbeliaDevice;

                // A pro model shows the type-b model string; any other ClearLink shows type-a.
                setText(R.id.tvModelValue, clearlinkDevice.isProModel() ? getString(R.string.device_purifier_model_type_b) : getString(R.string.device_purifier_model_type_a));
                setText(R.id.tvMcuVersionValue, clearlinkDevice.getMcuFwVersion());

                break;

            case Avenew:
            // Avenew falls through to Evolife, so both use the Evolife layout and are cast to
            // GarbeliaEvolifeDevice.
            case Evolife:
                _topView = inflater.inflate(R.layout.garbelia_about_evolife, container, false);
                GarbeliaEvolifeDevice evoLifeDevice = (GarbeliaEvolifeDevice)_garbeliaDevice;

                setText(R.id.tvMcuVersionValue, evoLifeDevice.getFirmwareVersion());
                // The shared step below writes this same view again with getDsn(), so that later
                // value is the one left on screen.
                setText(R.id.tvDsnValue, evoLifeDevice.getSerialNumber());

                break;

            case SmartHE:
                _topView = inflater.inflate(R.layout.garbelia_about_gbx, container, false);
                GarbeliaGBXDevice _garbeliaGBXDevice = (GarbeliaGBXDevice)_garbeliaDevice;

                setText(R.id.tvWifiModuleVersionValue, _garbeliaGBXDevice.getWifiModuleFwVersion());
                setText(R.id.tvGbxVersionValue, _garbeliaGBXDevice.getGbxFwVersion());

                break;

            case HEConnect:
                _topView = inflater.inflate(R.layout.garbelia_about_gbe, container, false);
                GarbeliaGBEDevice garbeliaGBEDevice = (GarbeliaGBEDevice)_garbeliaDevice;

                setText(R.id.tvMcuVersionValue, garbeliaGBEDevice.getWifiMcuVersion());
                setText(R.id.tvGbeVersionValue, garbeliaGBEDevice.getGbeFwVersion());
                setText(R.id.tvSerialValue, garbeliaGBEDevice.getSerialNumber());

                break;

            case Aquasential:
                _topView = inflater.inflate(R.layout.garbelia_about_sro, container, false);
                GarbeliaSRODevice garbeliaSRODevice = (GarbeliaSRODevice)_garbeliaDevice;

                setText(R.id.tvWifiModuleVersionValue, garbeliaSRODevice.getWifiFwVersion());
                setText(R.id.tvSroVersionValue, garbeliaSRODevice.getSroFwVersion());
                break;
        }

        // The raw strength is shown as a plain integer and also drives the icon choice.
        int nRssi = _garbeliaDevice.getWifiStrength();
        setText(R.id.tvWifiSignalValue, Integer.toString(nRssi));
        setText(R.id.tvDsnValue, _garbeliaDevice.getDsn());

        // The cutoffs are strict. For example, -55 gives the good icon, -60 and -65 give the ok
        // icon, and -70 or lower gives the bad icon.
        if (nRssi > -60) {
            setImageSrc(R.id.ivWifiSignalImage, R.drawable.ic_wifi_good);
        } else if (nRssi > -70) {
            setImageSrc(R.id.ivWifiSignalImage, R.drawable.ic_wifi_ok);
        } else {
            setImageSrc(R.id.ivWifiSignalImage, R.drawable.ic_wifi_bad);
        }

        return _topView;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        _context = context;
    }

    @Override
    public void onResume() {
        disableDrawerMenu();
        showActionBarTitle(_context.getString(R.string.about_device_title));
        super.onResume();
    }

    private void setText(int elemId, String text) {
        TextView textField = _topView.findViewById(elemId);
        textField.setText(text);
    }

    private void setImageSrc(int elemId, int elemSrc) {
        ImageView imageField = _topView.findViewById(elemId);
        // Resolves the drawable against the activity theme held from onAttach.
        imageField.setImageDrawable(getResources().getDrawable(elemSrc, _context.getTheme()));
    }
}
