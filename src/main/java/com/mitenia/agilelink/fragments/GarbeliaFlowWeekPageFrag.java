package com.mitenia.agilelink.fragments;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import com.mitenia.agilelink.MainActivity;
import com.mitenia.agilelink.R;
import com.mitenia.agilelink.device.GarbeliaSoftenerDevice;
import com.mitenia.agilelink.model.GarbeliaDataModel;
import com.mitenia.agilelink.util.GarbeliaCommons;

import java.util.Calendar;
import java.util.Locale;

/**
 * This shows the last seven days of water usage as bars, with the gallons-per-day labels and the
 * average line all scaled to the device screen size.
 */
public class GarbeliaFlowWeekPageFrag extends Fragment implements GarbeliaDataModel.GarbeliaDeviceListener {
	private static final String LOG_TAG = "Cul-FlowWeekFrag";

	// UI constants
	private static final Double CHART_BAR_WIDTH_SCALE = 0.0604;
	private static final Double DAYS_LABELS_HEIGHT_SCALE = 0.0408;
	private static final Double GAL_DAYS_LEGEND_SPACE_HEIGHT_SCALE = 0.0462;
	private static final Double GAL_DAYS_TOP_SPACE_HEIGHT_SCALE = 0.11960000000000001;
	private static final Double GAL_DAYS_SPACE_HEIGHT_SCALE = 0.0761;
	private static final Double CHART_LEFT_SPACE_WIDTH_SCALE = 0.1039;
	private static final Double CHART_RIGHT_SPACE_WIDTH_SCALE = 0.12560000000000002;
	/**
	 * This is the fraction of screen height used by a bar at the top label value.
	 */
	private static final Double MAX_CHART_BAR_SIZE_SCALE = 0.4633;

	// Class variables
	private GarbeliaDataModel _dataModel = GarbeliaDataModel.getInstance();
	private GarbeliaCommons _cullCommon = GarbeliaCommons.getInstance();
	/**
	 * These statics are shared by every instance of this fragment, so the device, key and
	 * connection state carry over across instances.
	 */
	private static GarbeliaSoftenerDevice _garbeliaDevice = null;
	private boolean _tabSelected = false;
	private static String _deviceKey = null;
	static boolean _appPaused = false;
	private static boolean _appStopped = true;
	private static String _lastConnectionState = GarbeliaCommons.UNKNOWN;
	private View mView;
	private LinearLayout _llChartBars;
	private RelativeLayout _rlGalPerDayLabels;
	private LinearLayout _llAverage;
	private Handler _periodicPropUpdateHandler = new Handler();

	public static GarbeliaFlowWeekPageFrag newInstance() {
		return new GarbeliaFlowWeekPageFrag();
	} // end newInstance

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_dataModel = GarbeliaDataModel.getInstance();
		if (_dataModel != null) {
			if (MainActivity.have_deviceKey()) {
				_deviceKey = MainActivity.get_deviceKey();
				Log.i(LOG_TAG, "onCreate: set my device to " + _deviceKey);
			} // end if have device key
			else {
				Log.e(LOG_TAG, "onCreate: current device key not set");
			}
		} // end if de model is available
		else {
			Log.e(LOG_TAG, "onCreate: no data model instance available");
		}
	}//end onCreate

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		Log.i(LOG_TAG, "onCreateView:");

		mView = inflater.inflate(R.layout.garbelia_flow_week, container, false);
		TextView gal_day_legend_tv = (TextView) mView.findViewById(R.id.tvGalDayLegendLabel);
		_llChartBars = (LinearLayout) mView.findViewById(R.id.llChartBars);
		LinearLayout days_labels_ll = (LinearLayout) mView.findViewById(R.id.llDaysLabels);
		_rlGalPerDayLabels = (RelativeLayout) mView.findViewById(R.id.rlGalDayLabels);
		_llAverage = (LinearLayout) mView.findViewById(R.id.llAverage);
		// The average line is raised above the bars.
		_llAverage.bringToFront();

		// Adjust days labels height
		RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) days_labels_ll.getLayoutParams();
		rlp.height = (int) Math.round(MainActivity.get_deviceScreenHeight() * DAYS_LABELS_HEIGHT_SCALE);
		days_labels_ll.setLayoutParams(rlp);

		// Adjust side legend top margin
		rlp = (RelativeLayout.LayoutParams) gal_day_legend_tv.getLayoutParams();
		rlp.topMargin = (int) Math.round(MainActivity.get_deviceScreenHeight() * GAL_DAYS_LEGEND_SPACE_HEIGHT_SCALE);
		gal_day_legend_tv.setLayoutParams(rlp);

		// Adjust chart bars width
		for (int childIndex = 0; childIndex < _llChartBars.getChildCount(); childIndex++) {
			View child = _llChartBars.getChildAt(childIndex);

			if (child instanceof LinearLayout) {
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
				params.width = (int) Math.round(MainActivity.get_deviceScreenWidth() * CHART_BAR_WIDTH_SCALE);
				child.setLayoutParams(params);
			} // end if bar
			else if (child.getId() == R.id.spBarsLeftBuffer) {
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
				params.width = (int) Math.round(MainActivity.get_deviceScreenWidth() * CHART_LEFT_SPACE_WIDTH_SCALE);
				child.setLayoutParams(params);
			} // end if left buffer
			else if (child.getId() == R.id.spBarsRightBuffer) {
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
				params.width = (int) Math.round(MainActivity.get_deviceScreenWidth() * CHART_RIGHT_SPACE_WIDTH_SCALE);
				child.setLayoutParams(params);
			} // end if right buffer
		} // end for

		// Set font and width for days label bars
		AssetManager assets = MainActivity.getInstance().getApplicationContext().getAssets();
		Typeface typeface = Typeface.createFromAsset(assets, String.format(Locale.US, "fonts/%s", "Rubik-Regular.ttf"));

		// Index of the first day label, derived from the current day of the week (0 is mapped to 7)
		int day_label_index;
		Calendar calendar = Calendar.getInstance();
		// Calendar.DAY_OF_WEEK runs from 1 to 7, so the first label index is (DAY_OF_WEEK + 1) %
		// 7, with 0 stored as 7. Because the loop below applies % 7 again, 7 and 0 pick the same
		// label. For example, DAY_OF_WEEK 4 gives labels 5, 6, 0, 1, 2, 3, 4, so the last label is
		// always DAY_OF_WEEK % 7.
		if (((calendar.get(Calendar.DAY_OF_WEEK) + 1) % 7) == 0) {
			day_label_index = 7;
		} // end if wraps to zero
		else {
			day_label_index = (calendar.get(Calendar.DAY_OF_WEEK) + 1) % 7;
		} // end else of wrap

		for (int childIndex = 0; childIndex < days_labels_ll.getChildCount(); childIndex++) {
			View child = days_labels_ll.getChildAt(childIndex);

			if (child instanceof TextView) {
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
				// Label widths use the same bar and buffer scales as the chart, so each day letter
				// sits under its bar.
				params.width = (int) Math.round(MainActivity.get_deviceScreenWidth() * CHART_BAR_WIDTH_SCALE);
				child.setLayoutParams(params);
				((TextView) child).setTypeface(typeface);
				((TextView) child).setText("");
				((TextView) child).setText(String.valueOf(_cullCommon.getDayOfWeek(day_label_index % 7).charAt(0)));
				day_label_index++;
			} // end if text view
			else if (child.getId() == R.id.spDaysLabelsLeftBuffer) {
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
				params.width = (int) Math.round(MainActivity.get_deviceScreenWidth() * CHART_LEFT_SPACE_WIDTH_SCALE);
				child.setLayoutParams(params);
			} // end if label left buffer
			else if (child.getId() == R.id.spDaysLabelsRightBuffer) {
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
				params.width = (int) Math.round(MainActivity.get_deviceScreenWidth() * CHART_RIGHT_SPACE_WIDTH_SCALE);
				child.setLayoutParams(params);
			} // end label right buffer
		} // end for

		// Set font for the gallons per day labels
		for (int childIndex = 0; childIndex < _rlGalPerDayLabels.getChildCount(); childIndex++) {
			View child = _rlGalPerDayLabels.getChildAt(childIndex);

			if (child instanceof Space) {
				Log.i(LOG_TAG, "onCreateView: skipping set typeface for space instance");
			} // end if space
			else if (child instanceof TextView) {
				((TextView) child).setTypeface(typeface);
			} // end if text view
		} // end for

		// Brings labels to front to paint lines
		_rlGalPerDayLabels.bringToFront();

		return mView;
	} // end onCreateView

	/**
	 * Call to register for device updates
	 */
	protected void startListening() {
		if (_dataModel != null) {
			Log.i(LOG_TAG, "startListening:");
			_dataModel.addGarbeliaListener(this);
		} // end if data model
	} // end startListening

	/**
	 * Call to unregister for device updates
	 */
	protected void stopListening() {
		if (_dataModel != null) {
			Log.i(LOG_TAG, "stopListening:");
			_dataModel.removeGarbeliaListener(this);
		} // end if data model
	} // end stopListening

	@Override
	public void onResume() {
		Log.i(LOG_TAG, "onResume:");
		super.onResume();
		// Toggle app stopped flag
		if (_tabSelected) {
			_appStopped = false;
			onSelect();
		} // end if app stopped
	} // end onResume

	@Override
	public void onPause() {
		Log.i(LOG_TAG, "onPause:");
		super.onPause();
		// While _appPaused is set, the listener callbacks return early. Stopping the timer and
		// unregistering here keeps no update running in the background.
		_appPaused = true;
		_periodicPropUpdateHandler.removeCallbacks(runnableCode);
		stopListening();
	} // end onPause

	@Override
	public void onStop() {
		Log.i(LOG_TAG, "onStop:");
		_appStopped = true;
		super.onStop();
	} // end onStop

	@Override
	public void onDestroy() {
		Log.i(LOG_TAG, "onDestroy:");
		super.onDestroy();
	} // end onDestroy

	/**
	 * Set tab selected or not
	 * @param selected tab selected flag
	 */
	public void setTabSelected(boolean selected) {
		_tabSelected = selected;
	}//end setTabSelected

	/**
	 * Called when the tab is selected
	 */
	public void onSelect() {
		Log.i(LOG_TAG, "onSelect:");
		_appPaused = false;
		startListening();

		// Check for the Garbelia device with this key
		if (_deviceKey != null && _dataModel != null) {
			_garbeliaDevice = _dataModel.getSoftenerDevice(_deviceKey);
		} // end if de model has device

		// When the device is not online or in LAN mode, no periodic update is started, but the UI
		// is still drawn from the data model's current values.
		if (_garbeliaDevice != null && _dataModel != null) {
			String deviceState = _dataModel.getSoftenerDevice(_deviceKey).getDeviceState();
			Log.i(LOG_TAG, "onSelect: Connection Status: " + deviceState);

			if (deviceState.equals(GarbeliaCommons.ONLINE) || deviceState.equals(GarbeliaCommons.LAN_MODE)) {
				_lastConnectionState = deviceState;
				// Start the periodic update (currently set to 10 minutes)
				_periodicPropUpdateHandler.removeCallbacks(runnableCode);
				_periodicPropUpdateHandler.post(runnableCode);
			} // end if we're online or lan mode
			else if (MainActivity.get_connectionStatus().equals(GarbeliaCommons.UNKNOWN)) {
				Log.i(LOG_TAG, "onSelect: Garbelia device offline");
			} // end else of online

			// Update the UI
			updateUI();
		} // end if device
		else {
			// Make sure tab shows no device status
			MainActivity.set_connectionStatus(GarbeliaCommons.NO_DEVICE);

			if (_dataModel.getDeviceKeys().isEmpty()) {
				Log.e(LOG_TAG, "onSelect: no longer have garbelia units");
				MainActivity.getInstance().showAlertDialog(getString(R.string.water_usage_no_garbelia_system_title),
						getString(R.string.add_garbelia_system_message));
			} // end if no garbelia units
			else {
				Log.w(LOG_TAG, "onSelect: still have devices, goto select garbelia unit from drawer menu");
				MainActivity.showToast(getString(R.string.water_usage_garbelia_system_not_available_title));
				// Prompt user to select new Garbelia unit
				MainActivity.getInstance().openDrawerMenu();
			}
		} // end else if no current device
	}//end onSelect

	/**
	 * Updates the chart bars, the gallons per day labels and the average line
	 */
	private void updateUI() {
		// This is the full-scale bar height. For example, a 1920 px screen height gives 890 px.
		int max_bar_height = (int) Math.round(MainActivity.get_deviceScreenHeight() * MAX_CHART_BAR_SIZE_SCALE);
		long gal_day_max_value = 0;
		long gal_day_week_total = 0;
		long gal_day_avg_value;
		long gal_day_top_label;

		// Organize week usage values, starting seven days ago and ending with today
		long[] gal_day_week_values = new long[] {
				_dataModel.getTotalGallonsUsedSevenDaysAgo(_deviceKey),
				_dataModel.getTotalGallonsUsedSixDaysAgo(_deviceKey),
				_dataModel.getTotalGallonsUsedFiveDaysAgo(_deviceKey),
				_dataModel.getTotalGallonsUsedFourDaysAgo(_deviceKey),
				_dataModel.getTotalGallonsUsedThreeDaysAgo(_deviceKey),
				_dataModel.getTotalGallonsUsedTwoDaysAgo(_deviceKey),
				_dataModel.getTotalGallonsUsedOneDayAgo(_deviceKey),
				_dataModel.getTotalGallonsToday(_deviceKey)
		};

		// Calculate week total and find max usage value
		for (int i = 1; i < gal_day_week_values.length; i++) {
			gal_day_week_total += gal_day_week_values[i];
			if (gal_day_week_values[i] > gal_day_max_value) {
				gal_day_max_value = gal_day_week_values[i];
			} // end if max
		} // end for all week

		// Get week average
		gal_day_avg_value = Math.round(gal_day_week_total / 7.0);

		// Round the max usage value up to get the top label value
		if (gal_day_max_value > 10000) {
			gal_day_top_label = (long) Math.ceil(gal_day_max_value / 1000.0) * 1000;
		} // end if 10000 check
		else if (gal_day_max_value > 1000) {
			gal_day_top_label = (long) Math.ceil(gal_day_max_value / 100.0) * 100;
		} // end else 1000 check
		else if (gal_day_max_value > 100) {
			gal_day_top_label = (long) Math.ceil(gal_day_max_value / 10.0) * 10;
		} // end else 100 check
		else if (gal_day_max_value > 10) {
			gal_day_top_label = (long) Math.ceil(gal_day_max_value);
		} // end else 10 check
		else {
			gal_day_top_label = 10;
		} // end else smaller value

		// Update gallons per day labels
		for (int labelStep = 6, childIndex = 0; childIndex < _rlGalPerDayLabels.getChildCount(); childIndex++) {
			View child = _rlGalPerDayLabels.getChildAt(childIndex);

			if (child instanceof TextView) {
				int label_value;
				label_value = (int) Math.round(gal_day_top_label * (labelStep / 6.0));
				((TextView) child).setText(String.format(Locale.getDefault(), "%d", label_value));
				RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) child.getLayoutParams();
				if (label_value > 0) {
					// This places the label at the same height a bar of that value would reach,
					// then moves it down by part of the text size so the text sits on its line.
					// The zero label uses a smaller offset.
					rlp.bottomMargin = (int) Math.round((label_value / (gal_day_top_label / 1.0)) * max_bar_height)
							- (int) Math.round((((TextView) child).getTextSize() / 1.5));
				} else {
					rlp.bottomMargin = (int) Math.round((label_value / (gal_day_top_label / 1.0)) * max_bar_height)
							- (int) Math.round((((TextView) child).getTextSize() / 3.5));
				}//end else 0
				child.setLayoutParams(rlp);
				labelStep--;
			} // end if text view
		} // end for

		// Update Average label position
		RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) _llAverage.getLayoutParams();
		// This uses the same scale as max_bar_height, so the average line lines up with the bar
		// heights.
		rlp.height = (int) Math.round((gal_day_avg_value / (gal_day_top_label / 1.00))
						* MAX_CHART_BAR_SIZE_SCALE * MainActivity.get_deviceScreenHeight());
		_llAverage.setLayoutParams(rlp);

		// Skip the value from seven days ago, bars start six days ago and end with today
		for (int day_index = 1, childIndex = 0; childIndex < _llChartBars.getChildCount(); childIndex++) {
			View child = _llChartBars.getChildAt(childIndex);

			if (child instanceof LinearLayout) {
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
				if (gal_day_week_values[day_index] == 0) {
					// A zero day still gets a 2.25 dp sliver so the bar stays visible. Since the
					// top label is never below the max value, other bars never exceed
					// max_bar_height.
					params.height = MainActivity.getInstance().dp_to_px((float) 2.25);
				} // end if zero value
				else {
					params.height = (int) Math.round((gal_day_week_values[day_index] / (gal_day_top_label / 1.0))
							* max_bar_height);
				}//end else
				child.setLayoutParams(params);
				day_index++;
			} // end if bar
		} // end for

		// Bring labels to front to paint lines
		_rlGalPerDayLabels.bringToFront();
	} // end updateUI

	/**
	 * Call back when a property update has completed
	 * @param deviceKey key of the updated device
	 * @param propertyName name of the updated property
	 * @param success true if the property was successfully updated
     */
	@Override
	public void onPropertyUpdated(String deviceKey, String propertyName, boolean success) {
		// Fail safe to check if this fragment is not attached to the current activity
		if (isDetached() || _appPaused) {
			Log.e(LOG_TAG, "onPropertyUpdated: inactive fragment, ignoring device status update");
			return;
		} // end if

		// Another safety check
		if (getActivity() == null) {
			Log.e(LOG_TAG, "onPropertyUpdated: Bad activity");
			return;
		} // end if

		// Check if we have a current device
		if (_garbeliaDevice != null && deviceKey.equals(_garbeliaDevice.getDevice().getDsn())) {
			Log.i(LOG_TAG, "onPropertyUpdated: " + propertyName + (success ? " updated successfully" : " failed to update"));
		} // end if successful device
	}//end onPropertyUpdated

	@Override
	public void onCurrentDeviceChanged(String currentDeviceKey) {
		processDeviceOrPropertyChange("onCurrentDeviceChanged: ", currentDeviceKey);
	}

	@Override
	public void onPropertyChanged(String deviceKey) {
		processDeviceOrPropertyChange("onPropertyChanged: ", deviceKey);
	}

	@Override
	public void onDeviceStatusChanged(String deviceKey, boolean changed) {
		if (changed) {
			processDeviceOrPropertyChange("onDeviceStatusChanged: ", deviceKey);
		} // end if device status has changed
	} // end onDeviceStatusChanged

	private void processDeviceOrPropertyChange(String method_tag, String device_key) {
		// Fail safe to check if this fragment is not attached to the current activity
		if (isDetached() || _appPaused) {
			Log.e(LOG_TAG, method_tag + "inactive fragment, ignoring device or property changes");
			return;
		} // end if

		// Another safety check
		if (getActivity() == null || getActivity().isDestroyed()) {
			Log.e(LOG_TAG, "Bad activity");
			return;
		} // end if

		// Check if we have a current device
		if (_garbeliaDevice != null) {
			// Check if it matches the device in this fragment
			if (device_key.equals(_garbeliaDevice.getDevice().getDsn())) {
				// Get connection state
				String connectionState = _dataModel.getSoftenerDevice(_deviceKey).getDeviceState();
				Log.i(LOG_TAG, method_tag + "Connect Status: " + connectionState + ", Unit status: " +
						_dataModel.getUnitStatus(_deviceKey));

				// _lastConnectionState only records transitions. The UI is redrawn on every change
				// for this device, whether or not the state changed.
				if (!_lastConnectionState.equals(connectionState)) {
					_lastConnectionState = connectionState;
					if (connectionState.equals(GarbeliaCommons.OFFLINE) || connectionState.equals(GarbeliaCommons.UNKNOWN)) {
						Log.i(LOG_TAG, method_tag + "garbelia system has gone offline");
					} // end if device is offline
				} // end if we have a different connection state

				// Update the UI
				updateUI();
			}
		} // end if device
		else {
			Log.w(LOG_TAG, method_tag + "ignoring change for null garbelia device");
		} // end else if device
	}

	@Override
	public void onDeviceLanStateChanged(String deviceKey, boolean isInLanMode) {
		/* Don't care */
	}

	@Override
	public void onLanModeResult(String deviceKey, boolean isInLanMode) {
		/* Don't care */
	}

	/**
	 * Call back when a device is either added or deleted from the data model
	 */
	@Override
	public void onDeviceListChanged() {
		// Fail safe to check if this fragment is not attached to the current activity
		if (isDetached() || _appPaused) {
			Log.e(LOG_TAG, "onDeviceListChanged: inactive fragment, ignoring device list update");
			return;
		} // end if

		if(!_dataModel.getDeviceKeys().isEmpty()) {
			// Check if current device is still in the list
			if (_dataModel.getDeviceKeys().contains(_deviceKey)) {
				// Get the new device instance
				_garbeliaDevice = _dataModel.getSoftenerDevice(_deviceKey);
				return;
			} // end if still in list
			else {
				Log.e(LOG_TAG, "onDeviceListChanged: " + _deviceKey + " no longer in the list of registered devices");
				MainActivity.getInstance().showAlertDialog(
						getString(R.string.water_usage_garbelia_system_not_available_title),
						getString(R.string.water_usage_stale_message));
				// Prompt user to select new Garbelia unit
				MainActivity.getInstance().openDrawerMenu();
			}
		} else {
			Log.e(LOG_TAG, "onDeviceListChanged: device list is now empty");

			// The NO_DEVICE check shows the empty-list alert only once, because the status is set
			// right after.
			if (!MainActivity.get_connectionStatus().equals(GarbeliaCommons.NO_DEVICE)) {
				MainActivity.getInstance().showAlertDialog(
						getString(R.string.water_usage_no_garbelia_system_title),
						getString(R.string.add_garbelia_system_message));
				MainActivity.set_connectionStatus(GarbeliaCommons.NO_DEVICE);
			}
		} // end else device list is now empty

		// The current unit is gone, clear the device key and the dealer lockout bypass
		MainActivity.clear_deviceKey();
		MainActivity.set_dealerBypassLockout(false);

	} // end onDeviceListChanged

	/** Periodic force update timer runnable, forces the device properties to be
	 *  updated every 10 minutes.
	 */
	private Runnable runnableCode = new Runnable() {
		@Override
		public void run() {
			// Update the device properties
			Log.w(LOG_TAG, "Periodic runnable called on main thread, force update properties - toggle to 1");
			_dataModel.setWifiReport(_deviceKey, true);

			// Set timer to repeat - forced property updates every 10 minutes
			_periodicPropUpdateHandler.postDelayed(runnableCode, 600000);
		} // end run
	}; // end runnableCode

} // end GarbeliaFlowWeekPageFrag
