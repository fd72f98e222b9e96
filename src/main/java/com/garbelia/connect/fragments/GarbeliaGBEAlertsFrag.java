package com.garbelia.connect.fragments;

import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.garbelia.connect.R;
import com.garbelia.connect.device.GarbeliaGBEDevice;
import com.garbelia.connect.model.GarbeliaDataModel;
import com.garbelia.connect.model.FirebaseFunctions;
import com.garbelia.connect.presentation.GarbeliaToast;
import com.garbelia.connect.presentation.WaitDialogKt;
import com.garbelia.connect.service.GarbeliaAlert;
import com.garbelia.connect.util.GarbeliaNotificationsHelper;
import com.garbelia.connect.util.ScreenHelperKt;
import com.garbelia.connect.util.SimpleCounter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Alert subscription screen for the current GBE device. It has three rows: low salt, error flags
 * and connection status. Each row has a master control, which is a Switch or a ToggleButton below
 * API 21, and SMS and push checkboxes. Each checkbox is drawn as a pair of images, and exactly one
 * image of each pair is visible.
 */
public class GarbeliaGBEAlertsFrag
		extends MainActivityDelegateFragment
		implements View.OnClickListener
{
	/**
	 * Fraction of screen height used for the header and each alert row. On a 1920 px tall screen,
	 * 0.0815 * 1920 = 156.48, and the int cast truncates it to 156 px.
	 */
	private static final Double ALERT_ITEM_HEIGHT_SCALE = 0.0815;
	/**
	 * Fraction of screen width used for the alert name's left margin. On a 1080 px wide screen,
	 * 0.0483 * 1080 = 52.16, which becomes 52 px.
	 */
	private static final Double ALERT_NAME_LEFT_MARGIN_SCALE = 0.0483;
	/**
	 * Aliased to the name margin, so changing ALERT_NAME_LEFT_MARGIN_SCALE also moves the toggles
	 * and the SMS checkboxes.
	 */
	private static final Double ALERT_TOGGLE_RIGHT_MARGIN_SCALE = ALERT_NAME_LEFT_MARGIN_SCALE;
	private static final Double ALERT_CHECKBOX_LEFT_MARGIN_SCALE = ALERT_TOGGLE_RIGHT_MARGIN_SCALE;
	/**
	 * On a 1080 px wide screen, 0.0145 * 1080 = 15.66, which truncates to 15 px of left margin for
	 * the SMS label.
	 */
	private static final Double CHECKBOX_SMS_LABEL_LEFT_MARGIN_SCALE = 0.014499999999999999;

	private final GarbeliaDataModel _dataModel = GarbeliaDataModel.getInstance();
	/**
	 * Static, so it is shared by every instance of this fragment. It is reassigned on each
	 * onResume and may be null, which is why the update methods check it before use.
	 */
	private static GarbeliaGBEDevice _garbeliaDevice = null;
	/**
	 * Compared against 21 in onCreateView to choose between ToggleButtons and Switches.
	 */
	private final int _currentApiVersion = android.os.Build.VERSION.SDK_INT;

	private RelativeLayout _rlLowSalt;
	private RelativeLayout _rlErrorFlags;
	private RelativeLayout _rlConnectStatus;

	private ImageView _ivLowSaltSmsBlankBox;
	private ImageView _ivLowSaltSmsCheckedBox;
	private ImageView _ivLowSaltPushBlankBox;
	private ImageView _ivLowSaltPushCheckedBox;

	private ImageView _ivErrorFlagsSmsBlankBox;
	private ImageView _ivErrorFlagsSmsCheckedBox;
	private ImageView _ivErrorFlagsPushBlankBox;
	private ImageView _ivErrorFlagsPushCheckedBox;

	private ImageView _ivConnectSmsBlankBox;
	private ImageView _ivConnectSmsCheckedBox;
	private ImageView _ivConnectPushBlankBox;
	private ImageView _ivConnectPushCheckedBox;

	private Switch _switchLowSaltSubscription;
	private Switch _switchErrorMessagesSubscription;
	private Switch _switchConnectionStatusSubscription;

	private ToggleButton _toggleLowSaltSubscription;
	private ToggleButton _toggleErrorFlagsSubscription;
	private ToggleButton _toggleConnectionStatusSubscription;

	private Typeface _rubikRegular;

	// Used to filter out event listeners that get called during internal UI updates as opposed to true user interactions.
	private static boolean _ignoreInternalChanges = false;

	/**
	 * Constructor
	 */
	public GarbeliaGBEAlertsFrag()
	{
		// Required empty public constructor
	}

	/**
	 * Creates a new instance of {@link GarbeliaGBEAlertsFrag}.
	 *
	 * @return new instance of the alerts fragment
	 */
	public static GarbeliaGBEAlertsFrag newInstance()
	{
		GarbeliaGBEAlertsFrag fragment = new GarbeliaGBEAlertsFrag();
		return fragment;
	}

	/**
	 * Called by Android to have this fragment create it's corresponding view.
	 *
	 * @param inflater  layout inflater used to inflate this view
	 * @param container container this view will be added to
	 * @param savedInstanceState saved state which we should use if provided to setup this view
	 *
	 * @return this fragment's view
	 */
	@Override
	public View onCreateView(LayoutInflater inflater,
							 ViewGroup container,
							 Bundle savedInstanceState)
	{
		// Log the current screen view event to Firebase.
		FirebaseFunctions.getInstance().logScreenEvent("DeviceSettings-Alerts");

		// Setup the view based on the view provided
		View fragmentView = inflater.inflate(R.layout.garbelia_softener_alert_subscriptions,
											 container,
											 false);

		// Must be loaded before traverseChildViews runs, because that method applies this typeface
		// to every TextView it visits.
		_rubikRegular = Typeface.createFromAsset(getContext().getAssets(),
													  String.format(Locale.US, "fonts/%s", "Rubik-Regular.ttf"));

		// Modify the header's height based on the current device's screen height
		RelativeLayout rlAlertSubscriptionsHeader = fragmentView.findViewById(R.id.rlAlertSubscriptionsHeader);
		// The cast requires the header to sit inside a RelativeLayout. Any other parent throws
		// ClassCastException here.
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rlAlertSubscriptionsHeader.getLayoutParams();
		layoutParams.height = (int) (ALERT_ITEM_HEIGHT_SCALE * ScreenHelperKt.screenHeight());
		rlAlertSubscriptionsHeader.setLayoutParams(layoutParams);

		// Apply a font to the alerts message header
		TextView tvAlertSubscriptionsMsg = fragmentView.findViewById(R.id.tvAlertSubscriptionsMsg);
		tvAlertSubscriptionsMsg.setTypeface(_rubikRegular);

		// Collect all of the toggle buttons and switches we'll need be interacting with later.
		_toggleLowSaltSubscription = fragmentView.findViewById(R.id.tbLowSaltNotifications);
		_toggleErrorFlagsSubscription = fragmentView.findViewById(R.id.tbErrorFlagsNotifications);
		_toggleConnectionStatusSubscription = fragmentView.findViewById(R.id.tbConnectNotifications);
		_switchLowSaltSubscription = fragmentView.findViewById(R.id.swLowSaltNotifications);
		_switchErrorMessagesSubscription = fragmentView.findViewById(R.id.swErrorFlagsNotifications);
		_switchConnectionStatusSubscription = fragmentView.findViewById(R.id.swConnectNotifications);

		_rlLowSalt = fragmentView.findViewById(R.id.rlLowSalt);
		_rlErrorFlags = fragmentView.findViewById(R.id.rlErrorFlags);
		_rlConnectStatus = fragmentView.findViewById(R.id.rlConnectStatus);

		_ivLowSaltSmsBlankBox = fragmentView.findViewById(R.id.ivLowSaltSmsBlank);
		_ivLowSaltSmsBlankBox.setOnClickListener(this);
		_ivLowSaltSmsCheckedBox = fragmentView.findViewById(R.id.ivLowSaltSmsChecked);
		_ivLowSaltSmsCheckedBox.setOnClickListener(this);
		_ivLowSaltPushBlankBox = fragmentView.findViewById(R.id.ivLowSaltPushBlank);
		_ivLowSaltPushBlankBox.setOnClickListener(this);
		_ivLowSaltPushCheckedBox = fragmentView.findViewById(R.id.ivLowSaltPushChecked);
		_ivLowSaltPushCheckedBox.setOnClickListener(this);

		_ivErrorFlagsSmsBlankBox = fragmentView.findViewById(R.id.ivErrorFlagsSmsBlank);
		_ivErrorFlagsSmsBlankBox.setOnClickListener(this);
		_ivErrorFlagsSmsCheckedBox = fragmentView.findViewById(R.id.ivErrorFlagsSmsChecked);
		_ivErrorFlagsSmsCheckedBox.setOnClickListener(this);
		_ivErrorFlagsPushBlankBox = fragmentView.findViewById(R.id.ivErrorFlagsPushBlank);
		_ivErrorFlagsPushBlankBox.setOnClickListener(this);
		_ivErrorFlagsPushCheckedBox = fragmentView.findViewById(R.id.ivErrorFlagsPushChecked);
		_ivErrorFlagsPushCheckedBox.setOnClickListener(this);

		_ivConnectSmsBlankBox = fragmentView.findViewById(R.id.ivConnectSmsBlank);
		_ivConnectSmsBlankBox.setOnClickListener(this);
		_ivConnectSmsCheckedBox = fragmentView.findViewById(R.id.ivConnectSmsChecked);
		_ivConnectSmsCheckedBox.setOnClickListener(this);
		_ivConnectPushBlankBox = fragmentView.findViewById(R.id.ivConnectPushBlank);
		_ivConnectPushBlankBox.setOnClickListener(this);
		_ivConnectPushCheckedBox = fragmentView.findViewById(R.id.ivConnectPushChecked);
		_ivConnectPushCheckedBox.setOnClickListener(this);

		// Traverse all of the fragment's child views to apply a font and make any last minute modifications.
		LinearLayout llSubscriptions = fragmentView.findViewById(R.id.llSubscriptions);
		// Runs after every field above is assigned, and it resizes rows and margins before the
		// first layout pass.
		traverseChildViews(llSubscriptions);

		// If we're running an old Android version then show the subscription toggles and hide the switches.
		if(_currentApiVersion < 21)
		{
			_switchLowSaltSubscription.setVisibility(View.GONE);
			_switchErrorMessagesSubscription.setVisibility(View.GONE);
			_switchConnectionStatusSubscription.setVisibility(View.GONE);

			_toggleLowSaltSubscription.setVisibility(View.VISIBLE);
			_toggleErrorFlagsSubscription.setVisibility(View.VISIBLE);
			_toggleConnectionStatusSubscription.setVisibility(View.VISIBLE);
		}

		// Setup the on-change listener for the low salt alert toggle button.
		_ignoreInternalChanges = true;
		// The flag was set true just above and stays true until onResume. Checked-state changes
		// made while the view is being built or restored therefore return early instead of sending
		// updates to the server.
		_toggleLowSaltSubscription.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) ->
		{
			if(_ignoreInternalChanges)
			{
				return;
			}

			// The master control sets both channels to the same value. The checkbox clicks in
			// onClick send only one channel.
			List<GarbeliaNotificationsHelper.AppTriggerType> appTriggerList = new ArrayList<>();
			appTriggerList.add(GarbeliaNotificationsHelper.AppTriggerType.SMS);
			appTriggerList.add(GarbeliaNotificationsHelper.AppTriggerType.PUSH);

			updateLowSaltSubscription(isChecked, appTriggerList);
		});

		// Setup the on-change listener for the low salt alert switch.
		_switchLowSaltSubscription.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) ->
		{
			if(_ignoreInternalChanges)
			{
				return;
			}

			List<GarbeliaNotificationsHelper.AppTriggerType> appTriggerList = new ArrayList<>();
			appTriggerList.add(GarbeliaNotificationsHelper.AppTriggerType.SMS);
			appTriggerList.add(GarbeliaNotificationsHelper.AppTriggerType.PUSH);

			updateLowSaltSubscription(isChecked, appTriggerList);
		});

		// Setup the on-change listener for the error flags toggle button.
		_toggleErrorFlagsSubscription.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) ->
		{
			if(_ignoreInternalChanges)
			{
				return;
			}

			List<GarbeliaNotificationsHelper.AppTriggerType> appTriggerList = new ArrayList<>();
			appTriggerList.add(GarbeliaNotificationsHelper.AppTriggerType.SMS);
			appTriggerList.add(GarbeliaNotificationsHelper.AppTriggerType.PUSH);

			updateErrorFlagsSubscription(isChecked, appTriggerList);
		});

		// Setup the on-change listener for the error flags switch.
		_switchErrorMessagesSubscription.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) ->
		{
			if(_ignoreInternalChanges)
			{
				return;
			}

			List<GarbeliaNotificationsHelper.AppTriggerType> appTriggerList = new ArrayList<>();
			appTriggerList.add(GarbeliaNotificationsHelper.AppTriggerType.SMS);
			appTriggerList.add(GarbeliaNotificationsHelper.AppTriggerType.PUSH);

			updateErrorFlagsSubscription(isChecked, appTriggerList);
		});

		// Setup the on-change listener for the connection status toggle button.
		_toggleConnectionStatusSubscription.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) ->
		{
			if(_ignoreInternalChanges)
			{
				return;
			}

			// Build a list of device app types which supports all of the device notifications.
			List<GarbeliaNotificationsHelper.DeviceNotificationAppType> appTypeList = new ArrayList<>();
			appTypeList.add(GarbeliaNotificationsHelper.DeviceNotificationAppType.Sms);
			appTypeList.add(GarbeliaNotificationsHelper.DeviceNotificationAppType.Push);

			updateDeviceNotifications(isChecked, appTypeList);
		});

		// Setup the on-change listener for the connection status switch.
		_switchConnectionStatusSubscription.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) ->
		{
			if(_ignoreInternalChanges)
			{
				return;
			}

			// Build a list of device app types which supports all of the device notifications.
			List<GarbeliaNotificationsHelper.DeviceNotificationAppType> appTypeList = new ArrayList<>();
			appTypeList.add(GarbeliaNotificationsHelper.DeviceNotificationAppType.Sms);
			appTypeList.add(GarbeliaNotificationsHelper.DeviceNotificationAppType.Push);

			updateDeviceNotifications(isChecked, appTypeList);
		});

		return fragmentView;
	}

	// ---------------------------------------------------------------
	// Purpose - Calls the Garbelia Device object to enable/disable the "Salt Low" based on the current toggles status.
	//
	// Arguments:
	//		checked - indicates if we should enable or disable the "Salt Low" based on the current toggles status.
	//		appTriggerList - the notification channels (SMS and/or push) to update.
	//
	// Returns: Nothing
	private void updateLowSaltSubscription(boolean checked, List<GarbeliaNotificationsHelper.AppTriggerType> appTriggerList)
	{
		// Follow through with the low salt setting only if there are no drawer menu open and we have a device.
		if(!isDrawerMenuOpen() && _garbeliaDevice != null)
		{
			// Show the wait dialog to afford the settings save update.
			showWaitDialog(R.string.update_low_salt_title, R.string.update_low_salt_msg);

			// Refresh the toggles once both alert updates have completed.
			SimpleCounter counter = new SimpleCounter(2, this::refreshAllOfTheToggleSwitches);

			// Update the server with the new settings
			Boolean updateMobile = appTriggerList.contains(GarbeliaNotificationsHelper.AppTriggerType.PUSH) ? checked : null;
			Boolean updateSms = appTriggerList.contains(GarbeliaNotificationsHelper.AppTriggerType.SMS) ? checked : null;

			// The low salt row drives two server alerts, and both receive the same SMS and push
			// values.
			_garbeliaDevice.updateAlert("manual_salt_level_rem_calc", updateMobile, updateSms, getContext(), () ->
			{
				counter.increment();
				return null;
			});

			_garbeliaDevice.updateAlert("sbt_salt_level_low", updateMobile, updateSms, getContext(), () ->
			{
				counter.increment();
				return null;
			});
		}
	}

	// ---------------------------------------------------------------
	// Purpose - Calls the Garbelia Device object to enable/disable the "Error Flags" based on the current toggles status.
	//
	// Arguments:
	//		checked - indicates if we should enable or disable the "Error Flags" based on the current toggles status.
	//		appTriggerList - the notification channels (SMS and/or push) to update.
	//
	// Returns: Nothing
	private void updateErrorFlagsSubscription(boolean checked, List<GarbeliaNotificationsHelper.AppTriggerType> appTriggerList)
	{
		// Follow through with the error flags setting only if there are no drawer menu open and we have a device.
		if(!isDrawerMenuOpen() && _garbeliaDevice != null)
		{
			// Show the wait dialog to afford the settings save update.
			showWaitDialog(R.string.update_error_flags_title, R.string.update_error_flags_msg);

			// Update the server with the new settings
			Boolean updateMobile = appTriggerList.contains(GarbeliaNotificationsHelper.AppTriggerType.PUSH) ? checked : null;
			Boolean updateSms = appTriggerList.contains(GarbeliaNotificationsHelper.AppTriggerType.SMS) ? checked : null;

			// The refresh reloads the alert map. That reload redraws the checkboxes from server
			// state and closes the wait dialog opened above.
			_garbeliaDevice.updateAlert("error_flags", updateMobile, updateSms, getContext(), () ->
			{
				refreshAllOfTheToggleSwitches();
				return null;
			});
		}
	}

	private void updateDeviceNotifications(boolean checked, List<GarbeliaNotificationsHelper.DeviceNotificationAppType> appTypeList)
	{
		// Follow through with the connection status setting only if there are no drawer menu open and we have a device.
		if(!isDrawerMenuOpen() && _garbeliaDevice != null)
		{
			// Show the wait dialog to afford the settings save update.
			showWaitDialog(R.string.update_connection_status_title, R.string.update_connection_status_msg);

			// Update the server with the new settings
			GarbeliaNotificationsHelper.updateDeviceNotificationsApp(_garbeliaDevice,
																	 appTypeList,
																	 checked,
																	 this::refreshAllOfTheToggleSwitches);
		}
	}

	// ---------------------------------------------------------------
	// Purpose - Travers the provided view's sub-views and updates them using the scaling factors.
	//
	// Arguments:
	//		view - the view containing the sub-views we're interested in updating based on the scale factor
	//
	// Returns: Nothing
	private void traverseChildViews(ViewGroup view)
	{
		// Get the display's height and width in pixels.
		int deviceHeight = ScreenHelperKt.screenHeight();
		// Read once per call. The recursive calls read these values again for each nested group.
		int deviceWidth = ScreenHelperKt.screenWidth();

		// Loop through this layout's child views and adjust their sizes, margins and fonts.
		for(int i = 0; i < view.getChildCount(); ++i)
		{
			// Get the view at the current index.
			View subView = view.getChildAt(i);
			// Checked first so that a ViewGroup is never treated as a TextView or an ImageView.
			if(subView instanceof ViewGroup)
			{
				// If the sub-view is a RelativeLayout, modify its height.
				if(subView instanceof RelativeLayout)
				{
					// Assumes every RelativeLayout under llSubscriptions is a direct child of a
					// LinearLayout. One nested in another RelativeLayout would throw
					// ClassCastException on this cast.
					LinearLayout.LayoutParams rllpSubAd = (LinearLayout.LayoutParams) subView.getLayoutParams();
					rllpSubAd.height = (int) (ALERT_ITEM_HEIGHT_SCALE * deviceHeight);
					subView.setLayoutParams(rllpSubAd);
				}

				// Typecast the subView as a ViewGroup and make a recursive call back to our self if we have any child views.
				ViewGroup rlSqSubView = (ViewGroup) subView;
				// Nested groups are processed depth first, so rows inside inner layouts are also
				// resized and given the font.
				if(rlSqSubView.getChildCount() > 0)
				{
					traverseChildViews(rlSqSubView);
				}
			}
			else if(subView instanceof TextView)
			{
				// All TextViews get Garbelia's font.
				((TextView) subView).setTypeface(_rubikRegular);

				// Use subView.Tag to determine which scale factor to use on this sub-view.
				if(subView.getTag() != null && subView.getTag().equals("alert_name"))
				{
					// Tagged labels must sit directly in a RelativeLayout for this cast to hold.
					RelativeLayout.LayoutParams subViewLayoutParams = (RelativeLayout.LayoutParams) subView.getLayoutParams();
					subViewLayoutParams.leftMargin = (int) (ALERT_NAME_LEFT_MARGIN_SCALE * deviceWidth);
					subView.setLayoutParams(subViewLayoutParams);
				}

				if(subView.getTag() != null && subView.getTag().equals("sms_label"))
				{
					RelativeLayout.LayoutParams subViewLayoutParams = (RelativeLayout.LayoutParams) subView.getLayoutParams();
					subViewLayoutParams.leftMargin = (int) (CHECKBOX_SMS_LABEL_LEFT_MARGIN_SCALE * deviceWidth);
					subView.setLayoutParams(subViewLayoutParams);
				}

				// Switches and toggle buttons get a right margin.
				if(subView instanceof Switch || subView instanceof ToggleButton)
				{
					RelativeLayout.LayoutParams subViewLayoutParams = (RelativeLayout.LayoutParams) subView.getLayoutParams();
					subViewLayoutParams.rightMargin = (int) (ALERT_TOGGLE_RIGHT_MARGIN_SCALE * deviceWidth);
					subView.setLayoutParams(subViewLayoutParams);
				}
			}
			else if(subView instanceof ImageView)
			{
				if(subView.getTag() != null && subView.getTag().equals("sms_check_box"))
				{
					// Use subView.Tag to determine which scale factor to use on this sub-view.
					RelativeLayout.LayoutParams subViewLayoutParams = (RelativeLayout.LayoutParams) subView.getLayoutParams();
					subViewLayoutParams.leftMargin = (int) (ALERT_CHECKBOX_LEFT_MARGIN_SCALE * deviceWidth);
					subView.setLayoutParams(subViewLayoutParams);
				}
			}
		}
	}

	/**
	 * If the current device is available then we should update the fragment's elements from it,
	 * otherwise warn the operator and go back to the home screen.
	 */
	@Override
	public void onResume()
	{
		// Disables the drawer here and re-enables it in onDestroy. Update requests are still
		// ignored while the drawer is open.
		super.onResume();
		disableDrawerMenu();

		showActionBarTitle(getString(R.string.settings_alerts_subscriptions_title));

		// Arms the checked-change listeners. Any changes from view setup before this point were
		// ignored.
		_ignoreInternalChanges = false;

		// Retrieve the current GBE device.
		_garbeliaDevice = _dataModel.getCurrentGBEDevice();
		if(_garbeliaDevice != null)
		{
			// This dialog is closed by updateNotificationsStatusToggles once the alert map
			// arrives.
			showWaitDialog(R.string.get_alerts_settings_title, R.string.get_alerts_settings_msg);

			refreshAllOfTheToggleSwitches();
		}
		else
		{
			// Warn operator there is no garbelia system present.
			GarbeliaToast.show(getContext(), getString(R.string.garbelia_system_not_available));

			// Take operator back to Garbelia Home screen.
			gotoGarbeliaHomeScreen();
		}
	}

	// ---------------------------------------------------------------
	// Purpose - Refreshes the related UI object based on the provided alert status.
	//
	// Arguments:
	//		garbeliaAlert - the alert status object to be used during the UI updates
	//
	// Returns: nothing
	private void updateNotificationToggle(GarbeliaAlert garbeliaAlert,
										  ImageView ivAlertSmsChecked,
										  ImageView ivAlertSmsBlank,
										  ImageView ivAlertPushChecked,
										  ImageView ivAlertPushBlank,
										  ToggleButton alertToggle,
										  Switch alertSwitch,
										  RelativeLayout alertLayout)
	{
		// A null server value counts as disabled.
		boolean pushEnabled = garbeliaAlert.isPushActive() == null ? false : garbeliaAlert.isPushActive();
		boolean smsEnabled = garbeliaAlert.isSmsActive() == null ? false : garbeliaAlert.isSmsActive();

		// Update the toggle button's state and images.
		ivAlertSmsChecked.setVisibility(smsEnabled ? View.VISIBLE : View.INVISIBLE);
		ivAlertSmsBlank.setVisibility(smsEnabled ? View.INVISIBLE : View.VISIBLE);
		ivAlertPushChecked.setVisibility(pushEnabled ? View.VISIBLE : View.INVISIBLE);
		ivAlertPushBlank.setVisibility(pushEnabled ? View.INVISIBLE : View.VISIBLE);

		// The master control is on when at least one channel is on, and off only when both are
		// off.
		alertToggle.setChecked(smsEnabled || pushEnabled ? true : false);
		alertSwitch.setChecked(smsEnabled || pushEnabled ? true : false);

		// If either the push or sms notifications are enabled then show the alert control otherwise hide it.
		alertLayout.setVisibility(smsEnabled || pushEnabled ? View.VISIBLE : View.GONE);
	}

	// ---------------------------------------------------------------
	// Purpose - Refreshes the notification status switches after being queried from the server.
	//
	// Arguments:
	//		alertMap - map containing all of the device's alerts mapped from the server
	//
	// Returns: nothing
	private void updateNotificationsStatusToggles(Map<String, GarbeliaAlert> alertMap)
	{
		// Every setChecked call below would otherwise fire a listener and send the state just
		// loaded back to the server.
		_ignoreInternalChanges = true;

		// Loop through all of the provided alert keys and update the corresponding UI objects.
		for(String key : alertMap.keySet())
		{
			GarbeliaAlert garbeliaAlert = alertMap.get(key);
			// Entries with a null key or value are skipped. Keys that match none of the cases
			// below are ignored.
			if(key == null || garbeliaAlert == null)
			{
				continue;
			}

			// Determine which UI update scenario we need to run.
			if(key.equals("sbt_salt_level_low") || key.equals("manual_salt_level_rem_calc"))
			{
				// Both low salt keys write to the same controls, so the one that comes later in
				// the map's iteration order decides what the row shows.
				updateNotificationToggle(garbeliaAlert,
										 _ivLowSaltSmsCheckedBox,
										 _ivLowSaltSmsBlankBox,
										 _ivLowSaltPushCheckedBox,
										 _ivLowSaltPushBlankBox,
										 _toggleLowSaltSubscription,
										 _switchLowSaltSubscription,
										 _rlLowSalt);
			}
			else if(key.equals("error_flags"))
			{
				updateNotificationToggle(garbeliaAlert,
										 _ivErrorFlagsSmsCheckedBox,
										 _ivErrorFlagsSmsBlankBox,
										 _ivErrorFlagsPushCheckedBox,
										 _ivErrorFlagsPushBlankBox,
										 _toggleErrorFlagsSubscription,
										 _switchErrorMessagesSubscription,
										 _rlErrorFlags);
			}
			else if(key.equals(GarbeliaNotificationsHelper.DeviceNotificationType.ConnectionLost.stringValue()))
			{
				// The key is compared with the string value of ConnectionLost, not with a literal.
				updateNotificationToggle(garbeliaAlert,
										 _ivConnectSmsCheckedBox,
										 _ivConnectSmsBlankBox,
										 _ivConnectPushCheckedBox,
										 _ivConnectPushBlankBox,
										 _toggleConnectionStatusSubscription,
										 _switchConnectionStatusSubscription,
										 _rlConnectStatus);
			}
		}

		// Reset only after every entry has been applied, so that later user changes reach the
		// server again.
		_ignoreInternalChanges = false;

		// Close the wait dialog after enabling the toggle buttons to improve the user feedback.
		WaitDialogKt.WaitDialogClose();
	}

	// ---------------------------------------------------------------
	// Purpose - Calls the garbelia API to retrieve the alerts subscriptions status for each alert.
	//
	// Arguments: None
	//
	// Returns: nothing
	private void refreshAllOfTheToggleSwitches()
	{
		// Requires _garbeliaDevice to be non-null. Every caller reaches this method only after
		// checking it, either in onResume or after an update has been sent.
		_garbeliaDevice.getAlertMap(getContext(), this::updateNotificationsStatusToggles);
	}

	// ---------------------------------------------------------------
	// Purpose - Called by android when this fragment is about to be destroyed. Here we want to re-enable
	//		the drawer menu.
	//
	// Arguments: None
	//
	// Returns: nothing
	@Override
	public void onDestroy()
	{
		// Re-enables the drawer that onResume disabled, before the superclass tears the fragment
		// down.
		enableDrawerMenu();
		super.onDestroy();
	}

	// ---------------------------------------------------------------
	// Purpose - Click events associated with the fragment's UI objects.
	//
	// Arguments: view id invoking the event.
	//
	// Returns: nothing
	@Override
	public void onClick(View view)
	{
		// Clicks are ignored while the drawer is open, matching the guard in the update methods.
		if(isDrawerMenuOpen())
		{
			return;
		}

		// Both lists start empty and each case adds exactly one channel. Only the clicked channel
		// is sent, and the other channel goes as null.
		List<GarbeliaNotificationsHelper.AppTriggerType> appTriggerList = new ArrayList<>();
		List<GarbeliaNotificationsHelper.DeviceNotificationAppType> appNotificationTypeList = new ArrayList<>();

		// Determine which view generated the event and take action.
		switch(view.getId())
		{
			// Low salt alert checked box events
			case R.id.ivLowSaltSmsChecked:
				// The images are swapped right away, before the server replies. The refresh after
				// the update redraws them from server state.
				_ivLowSaltSmsCheckedBox.setVisibility(View.INVISIBLE);
				_ivLowSaltSmsBlankBox.setVisibility(View.VISIBLE);

				appTriggerList.add(GarbeliaNotificationsHelper.AppTriggerType.SMS);
				updateLowSaltSubscription(false, appTriggerList);

				break;

			case R.id.ivLowSaltSmsBlank:
				_ivLowSaltSmsBlankBox.setVisibility(View.INVISIBLE);
				_ivLowSaltSmsCheckedBox.setVisibility(View.VISIBLE);

				appTriggerList.add(GarbeliaNotificationsHelper.AppTriggerType.SMS);
				updateLowSaltSubscription(true, appTriggerList);

				break;

			case R.id.ivLowSaltPushChecked:
				_ivLowSaltPushCheckedBox.setVisibility(View.INVISIBLE);
				_ivLowSaltPushBlankBox.setVisibility(View.VISIBLE);

				appTriggerList.add(GarbeliaNotificationsHelper.AppTriggerType.PUSH);
				updateLowSaltSubscription(false, appTriggerList);

				break;

			case R.id.ivLowSaltPushBlank:
				_ivLowSaltPushBlankBox.setVisibility(View.INVISIBLE);
				_ivLowSaltPushCheckedBox.setVisibility(View.VISIBLE);

				appTriggerList.add(GarbeliaNotificationsHelper.AppTriggerType.PUSH);
				updateLowSaltSubscription(true, appTriggerList);

				break;

			// Error flags alert images events
			case R.id.ivErrorFlagsSmsChecked:
				_ivErrorFlagsSmsCheckedBox.setVisibility(View.INVISIBLE);
				_ivErrorFlagsSmsBlankBox.setVisibility(View.VISIBLE);

				appTriggerList.add(GarbeliaNotificationsHelper.AppTriggerType.SMS);
				updateErrorFlagsSubscription(false, appTriggerList);

				break;

			case R.id.ivErrorFlagsSmsBlank:
				_ivErrorFlagsSmsBlankBox.setVisibility(View.INVISIBLE);
				_ivErrorFlagsSmsCheckedBox.setVisibility(View.VISIBLE);

				appTriggerList.add(GarbeliaNotificationsHelper.AppTriggerType.SMS);
				updateErrorFlagsSubscription(true, appTriggerList);

				break;

			case R.id.ivErrorFlagsPushChecked:
				_ivErrorFlagsPushCheckedBox.setVisibility(View.INVISIBLE);
				_ivErrorFlagsPushBlankBox.setVisibility(View.VISIBLE);

				appTriggerList.add(GarbeliaNotificationsHelper.AppTriggerType.PUSH);
				updateErrorFlagsSubscription(false, appTriggerList);

				break;

			case R.id.ivErrorFlagsPushBlank:
				_ivErrorFlagsPushBlankBox.setVisibility(View.INVISIBLE);
				_ivErrorFlagsPushCheckedBox.setVisibility(View.VISIBLE);

				appTriggerList.add(GarbeliaNotificationsHelper.AppTriggerType.PUSH);
				updateErrorFlagsSubscription(true, appTriggerList);

				break;

			// Connection alert checked box events
			case R.id.ivConnectSmsChecked:
				_ivConnectSmsCheckedBox.setVisibility(View.INVISIBLE);
				_ivConnectSmsBlankBox.setVisibility(View.VISIBLE);

				appNotificationTypeList.add(GarbeliaNotificationsHelper.DeviceNotificationAppType.Sms);
				updateDeviceNotifications(false, appNotificationTypeList);

				break;

			case R.id.ivConnectSmsBlank:
				_ivConnectSmsBlankBox.setVisibility(View.INVISIBLE);
				_ivConnectSmsCheckedBox.setVisibility(View.VISIBLE);

				appNotificationTypeList.add(GarbeliaNotificationsHelper.DeviceNotificationAppType.Sms);
				updateDeviceNotifications(true, appNotificationTypeList);

				break;

			case R.id.ivConnectPushChecked:
				_ivConnectPushCheckedBox.setVisibility(View.INVISIBLE);
				_ivConnectPushBlankBox.setVisibility(View.VISIBLE);

				appNotificationTypeList.add(GarbeliaNotificationsHelper.DeviceNotificationAppType.Push);
				updateDeviceNotifications(false, appNotificationTypeList);

				break;

			case R.id.ivConnectPushBlank:
				_ivConnectPushBlankBox.setVisibility(View.INVISIBLE);
				_ivConnectPushCheckedBox.setVisibility(View.VISIBLE);

				appNotificationTypeList.add(GarbeliaNotificationsHelper.DeviceNotificationAppType.Push);
				updateDeviceNotifications(true, appNotificationTypeList);
				break;

			default:
				break;
		}
	}
}
