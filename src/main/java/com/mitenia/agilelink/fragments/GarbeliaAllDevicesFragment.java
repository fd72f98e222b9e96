/*
 * Shows the account's non-gateway devices as a DSN-sorted list, with a text view taking its place
 * while devices are being fetched or none are found. onCreateView builds the views in the
 * "fetching" state. onResume registers the fragment as listener on the device manager, on each
 * cached device and on the session manager, then fills the list through updateDeviceList; onPause
 * removes those listeners again. Device-list changes rebuild the whole list, other non-property
 * device changes redraw one row, and pull-to-refresh rebuilds it on demand. Tapping a row stores
 * that device's DSN through MainActivity.set_deviceKey and opens the tab controller.
 */
package com.mitenia.agilelink.fragments;

import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mitenia.agilelink.MainActivity;
import com.mitenia.agilelink.R;
import com.mitenia.agilelink.fragments.adapters.GarbeliaDeviceListAdapter;
import com.mitenia.agilelink.framework.AMAPCore;
import com.mitenia.agilelink.framework.ViewModel;
import com.mitenia.aylasdk.AylaDevice;
import com.mitenia.aylasdk.AylaDeviceManager;
import com.mitenia.aylasdk.AylaSessionManager;
import com.mitenia.aylasdk.auth.AylaAuthorization;
import com.mitenia.aylasdk.change.Change;
import com.mitenia.aylasdk.change.ListChange;
import com.mitenia.aylasdk.error.AylaError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * One instance receives the SDK's device, device-manager and session callbacks, but only between
 * onResume, which registers it, and onPause, which unregisters it.
 */
public class GarbeliaAllDevicesFragment extends Fragment implements
        AylaDevice.DeviceChangeListener,
        AylaDeviceManager.DeviceManagerListener,
        AylaSessionManager.SessionManagerListener,
        View.OnClickListener {
    private static final String LOG_TAG = "Cul-AllDevicesFrag";

    protected RecyclerView _recyclerView;
    protected RecyclerView.LayoutManager _layoutManager;
    /**
     * Replaced by every successful updateDeviceList, so the positions used by handleItemClick and
     * deviceChanged refer to the DSN-sorted list last set on the recycler view.
     */
    protected GarbeliaDeviceListAdapter _adapter;
    protected List<String> _expandedDevices;
    protected TextView _tvEmptyView;

    // Swipe-to-refresh
    protected SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Sets no arguments; everything the fragment shows is read from AMAPCore when it resumes.
     */
    public static GarbeliaAllDevicesFragment newInstance() {
        GarbeliaAllDevicesFragment fragment = new GarbeliaAllDevicesFragment();
        return fragment;
    }

    public GarbeliaAllDevicesFragment() {
        // Required empty public constructor

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Show the menu
        setHasOptionsMenu(true);
        _expandedDevices = new ArrayList<String>();

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        Log.i(LOG_TAG, "onCreateView:");
        View view = inflater.inflate(R.layout.garbelia_all_devices, container, false);

        // Get empty view message
        _tvEmptyView = (TextView) view.findViewById(R.id.tvEmpty);

        // The pull-to-refresh listener is attached only when the layout has srLayout, so in this
        // class swipeRefreshStart and swipeRefreshComplete are only reached when that view exists.
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.srLayout);
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    swipeRefreshStart();
                }
            });
        }

        // Grab the recycler view
        _recyclerView = (RecyclerView) view.findViewById(R.id.rvLayout);
        _recyclerView.setHasFixedSize(true);
        // Start in the fetching state: list hidden, empty view showing the fetching text, until
        // updateDeviceList finds at least one device.
        _recyclerView.setVisibility(View.GONE);

        _tvEmptyView.setVisibility(View.VISIBLE);
        _tvEmptyView.setText(R.string.fetching_devices);

        // Only the List and ExpandingList styles create a LinearLayoutManager; for any other style
        // _layoutManager keeps its current value, which is null on first creation.
        switch(MainActivity.getUIConfig()._listStyle) {
            case List:
            case ExpandingList:
                _layoutManager = new LinearLayoutManager(getActivity());
                break;
            default:
                break;
        }

        _recyclerView.setLayoutManager(_layoutManager);

        return view;
    }
    /**
     * Rebuilds the list from the device manager's cached devices, skipping gateways, and does
     * nothing but log when the view isn't created yet or the fragment isn't attached. Example:
     * cached devices are gateway G and nodes with DSNs "B" and "A", giving the list [A, B] with A
     * preselected as device key.
     */
    public void updateDeviceList() {
        if(_recyclerView != null && isAdded()) {
            List<AylaDevice> deviceList = null;
            if (AMAPCore.sharedInstance()!= null) {
                AylaDeviceManager deviceManager = AMAPCore.sharedInstance().getDeviceManager();
                if(deviceManager != null) {
                    Log.i(LOG_TAG, "updateDeviceList: fetching Ayla device list");
                    // The list read just below is whatever is cached at this moment; later changes
                    // reported through deviceListChanged call this method again.
                    deviceManager.fetchDevices();

                    List<AylaDevice> deviceAylaList = deviceManager.getDevices();
                    if(deviceAylaList != null) {
                        Log.i(LOG_TAG, "updateDeviceList: got devices");
                        deviceList = new ArrayList<>();
                        for( AylaDevice d : deviceAylaList) {
                            if (!d.isGateway()) {
                                deviceList.add(d);
                            }
                        }
                    }
                }

                // A missing manager, a null cached list and a list holding only gateways all end
                // up in the no-devices branch.
                if ((deviceList != null) && (!deviceList.isEmpty())) {
                    MainActivity.getInstance().setNoDevicesMode(false);
                    _tvEmptyView.setVisibility(View.GONE);
                    _recyclerView.setVisibility(View.VISIBLE);

                    Log.i(LOG_TAG, "updateDeviceList: have a device list of at least size 1");
                    // order the devices by DSN
                    Collections.sort(deviceList, new Comparator<AylaDevice>() {
                        @Override
                        public int compare(AylaDevice device1, AylaDevice device2) {
                            return device1.getDsn().compareTo(device2.getDsn());
                        }
                    });
                    Log.i(LOG_TAG, "updateDeviceList: setting " + deviceList.get(0).getDsn() + ", the first device in the list as pre-selected device in case of user back press");
                    MainActivity.set_deviceKey(deviceList.get(0).getDsn()); // if user presses back, this is default dsn chosen, otherwise the actual item
                                                                            // selected will be shown in handleItemClick()

                    _adapter = GarbeliaDeviceListAdapter.fromDeviceList(deviceList, this);
                    _recyclerView.setAdapter(_adapter);
                } else {
                    MainActivity.getInstance().setNoDevicesMode(true);
                    _recyclerView.setVisibility(View.GONE);
                    _tvEmptyView.setVisibility(View.VISIBLE);
                    _tvEmptyView.setText(R.string.no_devices);
                }
            }
        } else {
            // Reached before onCreateView or while the fragment isn't attached; nothing here
            // retries the update.
            Log.i(LOG_TAG, "updateDeviceList: not ready yet");
        }
    }
    /**
     * Subscribes to the manager and to each device cached right now; devices added to the manager
     * afterwards are not subscribed by this method.
     */
    protected void startListening() {
        AylaDeviceManager deviceManager = AMAPCore.sharedInstance().getDeviceManager();
        if (deviceManager != null) {
        Log.i(LOG_TAG, "startListening: adding listeners");
            deviceManager.addListener(this);

            List<AylaDevice> devices = deviceManager.getDevices();
            for (AylaDevice d : devices) {
                d.addListener(this);
            }
        }
    }

    /**
     * Unsubscribes the manager and the devices cached at the time of the call, mirroring
     * startListening.
     */
    protected void stopListening() {
        AylaDeviceManager deviceManager = AMAPCore.sharedInstance().getDeviceManager();
        if (deviceManager != null) {
            Log.i(LOG_TAG, "stopListening: removing listeners");
            deviceManager.removeListener(this);

            List<AylaDevice> devices = deviceManager.getDevices();
            for (AylaDevice d : devices) {
                d.removeListener(this);
            }
        }
    }

    /**
     * Runs synchronously inside the swipe callback, so the spinner is cleared as soon as
     * updateDeviceList returns, not when the fetch it started completes.
     */
    void swipeRefreshStart() {

        // add the fresh data
        AylaDeviceManager deviceManager = AMAPCore.sharedInstance().getDeviceManager();
        if (deviceManager != null) {
            updateDeviceList();
        }

        swipeRefreshComplete();
    }

    /**
     * The spinner is hidden only when called on the main thread; from any other thread this call
     * changes nothing.
     */
    void swipeRefreshComplete() {
        // Make sure this is on the main thread
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            Log.i(LOG_TAG, "swipeRefreshComplete: current thread is the main thread");
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Removes device, manager and session listeners so no SDK callback reaches the fragment while
     * it is paused.
     */
    @Override
    public void onPause() {
        Log.i(LOG_TAG, "onPause:");
        super.onPause();
        stopListening();
        if (AMAPCore.sharedInstance().getSessionManager() != null) {
            AMAPCore.sharedInstance().getSessionManager().removeListener(this);
        }
    }

    @Override
    public void onDetach() {
        Log.i(LOG_TAG, "onDetach:");
        super.onDetach();
    }

    /**
     * Order matters: an adapter is first built from the unfiltered device list, then listeners are
     * added, then updateDeviceList replaces the adapter with the filtered, sorted one when the
     * view is ready and devices exist.
     */
    @Override
    public void onResume() {
        Log.i(LOG_TAG, "onResume:");
        super.onResume();

        AylaDeviceManager deviceManager = AMAPCore.sharedInstance().getDeviceManager();
        if (deviceManager != null) {
            _adapter = GarbeliaDeviceListAdapter.fromDeviceList(deviceManager.getDevices(), this);
            startListening();
            updateDeviceList();
        }

        if (AMAPCore.sharedInstance().getSessionManager() != null) {
            AMAPCore.sharedInstance().getSessionManager().addListener(this);
        }
    }

    /**
     * The add button only logs; any other clicked view is treated as a device row.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.add_button) {
            Log.i(LOG_TAG, "onClick: Add Garbelia System");

        } else {
            Log.i(LOG_TAG, "onClick: Select Garbelia System");

            handleItemClick(v);
        }
    }

    /**
     * Relies on each row view carrying its adapter position as an Integer tag. The chosen DSN
     * overrides the default first-device key set by updateDeviceList, then the tab controller
     * opens on the llFlow tab; rows without a view model or device are ignored.
     */
    protected void handleItemClick(View v) {
        // Select the clicked device and show its tabs
        int itemIndex = (int) v.getTag();

        ViewModel viewModel = _adapter.getItem(itemIndex);
        if (viewModel == null || viewModel.getDevice() == null) {
            return;
        }

        MainActivity.set_deviceKey(viewModel.getDevice().getDsn());
        MainActivity.getInstance().showTabController(true);
        MainActivity.getInstance().selectGarbeliaTabById(R.id.llFlow);
    }

    // AylaDevice.DeviceChangeListener methods

    @Override
    public void deviceChanged(AylaDevice aylaDevice, Change change) {
        // Property changes return before anything else, so property updates never log or redraw
        // rows here.
        if(change.getType().equals(Change.ChangeType.Property)) {
            return;
        }
        Log.i(LOG_TAG, "deviceChanged: device [" + aylaDevice.getDsn() + "], change type " + change.getType().toString());

        // For other non-list changes, scans rows for the first DSN match and redraws only that
        // row; a device not shown, such as a gateway, causes no redraw.
        if(!change.getType().equals(Change.ChangeType.List)) {
            Log.i(LOG_TAG, "deviceChanged: update the single item only if in the list");
            for (int i = 0; i < _adapter.getItemCount(); i++) {
                ViewModel deviceVM = _adapter.getItem(i);
                if (deviceVM.getDevice().getDsn().equals(aylaDevice.getDsn())) {
                    // it's a match
                    _adapter.notifyItemChanged(i);
                    break;
                }
            }
        } else {
            Log.i(LOG_TAG, "deviceChanged: update the entire list");
            // A list-type change rebuilds the whole list, including sorting and the default device
            // key.
            updateDeviceList();
        }
    }

    @Override
    public void deviceError(AylaDevice aylaDevice, AylaError aylaError) {
        // The callbacks below catch NullPointerException so a null device, error or state argument
        // only produces a fallback log line instead of an exception.
        try {
            Log.i(LOG_TAG, "deviceError: " + aylaDevice.getDeviceName() + ", error - " + aylaError.getDetailMessage());
        } catch (NullPointerException e) {
            Log.i(LOG_TAG, "deviceError: device info or error info not available");
            e.printStackTrace();
        }
    }

    @Override
    public void deviceLanStateChanged(AylaDevice aylaDevice, boolean b, AylaError aylaError) {
        try {
            Log.i(LOG_TAG, "deviceLanStateChanged: " + aylaDevice.getDeviceName() + ", lan mode enabled - " + b);
        } catch (NullPointerException e) {
            Log.e(LOG_TAG, "deviceLanStateChanged: device info not available");
            e.printStackTrace();
        }
    }

    // AylaSessionManager.SessionManagerListener methods

    @Override
    public void sessionClosed(String sessionManagerName, AylaError aylaError) {
        try {
            Log.i(LOG_TAG, "sessionClosed: " + sessionManagerName + ", error - " + aylaError.getDetailMessage());
        } catch (NullPointerException e) {
            Log.e(LOG_TAG, "sessionClosed: error info not available");
        }

    }

    @Override
    public void authorizationRefreshed(String sessionManagerName, AylaAuthorization aylaAuthorization) {
        try {
            Log.i(LOG_TAG, "authorizationRefreshed: " + sessionManagerName + ", auth created - " + aylaAuthorization.getCreatedAt());
        } catch (NullPointerException e) {
            Log.e(LOG_TAG, "authorizationRefreshed: authorization info not available");
            e.printStackTrace();
        }

    }

    // AylaDeviceManager.DeviceManagerListener methods

    @Override
    public void deviceManagerInitComplete(Map<String, AylaError> map) {
        // Only logs; the displayed list is filled by onResume and by deviceListChanged.
        Log.i(LOG_TAG, "deviceManagerInitComplete:");
    }

    @Override
    public void deviceManagerInitFailure(AylaError aylaError, AylaDeviceManager.DeviceManagerState deviceManagerState) {
        try {
            Log.i(LOG_TAG, "deviceManagerInitFailure: error - " + aylaError.getDetailMessage() + ", failure statue - " + deviceManagerState.toString());
        } catch (NullPointerException e) {
            Log.e(LOG_TAG, "deviceManagerInitFailure: error info or failure state not available");
        }
    }

    @Override
    public void deviceListChanged(ListChange listChange) {
        // The list is rebuilt after the log step even when listChange is null, since only the
        // logging is inside the try.
        try {
            Log.i(LOG_TAG, "deviceListChanged: " + listChange.getType().toString());
        } catch (NullPointerException e) {
            Log.e(LOG_TAG, "deviceListChanged: change type not available");
            e.printStackTrace();
        }
        // Update the displayed list
        updateDeviceList();
    }

    @Override
    public void deviceManagerError(AylaError aylaError) {
        try {
            Log.i(LOG_TAG, "deviceManagerError: " + aylaError.getDetailMessage());
        } catch (NullPointerException e) {
            Log.e(LOG_TAG, "deviceManagerError: error info not available");
            e.printStackTrace();
        }
    }

    @Override
    public void deviceManagerStateChanged(AylaDeviceManager.DeviceManagerState deviceManagerState, AylaDeviceManager.DeviceManagerState deviceManagerState1) {
        try {
            // The first state is logged as the old one and the second as the new one.
            Log.i(LOG_TAG, "deviceManagerStateChanged: from " + deviceManagerState.toString() + " to " + deviceManagerState1.toString());
        } catch (NullPointerException e) {
            Log.e(LOG_TAG, "deviceManagerStateChanged: state info not available");
            e.printStackTrace();
        }
    }
}
