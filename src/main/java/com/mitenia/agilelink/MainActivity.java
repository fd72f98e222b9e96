/*
 * Runs the whole signed-in app in one activity. Startup waits on a stored EULA choice. It then
 * signs in, either by opening GarbeliaSignInActivity or directly with saved credentials. After
 * sign-in it builds a drawer listing the account's devices and a bottom tab bar whose taps swap
 * fragments into a single content frame. handleSignedIn attaches the activity to GarbeliaDataModel
 * and then calls initGarbelia, which sizes every view from screen fractions and either polls for
 * devices or opens the home tab of the first device by friendly name. Device changes arrive
 * through the data model's callbacks and rebuild _deviceList, _garbeliaDeviceMasterList and the
 * drawer adapter. A lot of state is static (_theInstance, _deviceKey, the lockout flags, two tab
 * layouts) so that fragments and static helpers can reach it, and showLoginDialog and onDestroy
 * reset it; fingerprint unlock pairs a keystore key from createKey with a cipher from initCipher.
 */
package com.mitenia.agilelink;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.ContactsContract;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.mitenia.agilelink.device.GarbeliaViewModelProvider;
import com.mitenia.agilelink.fragments.GarbeliaAboutFragment;
import com.mitenia.agilelink.fragments.GarbeliaAllDevicesFragment;
import com.mitenia.agilelink.fragments.GarbeliaByPassFragment;
import com.mitenia.agilelink.fragments.GarbeliaDeviceFragment;
import com.mitenia.agilelink.fragments.GarbeliaEulaFragment;
import com.mitenia.agilelink.fragments.GarbeliaFilterFragment;
import com.mitenia.agilelink.fragments.GarbeliaFlowFragment;
import com.mitenia.agilelink.fragments.GarbeliaHealthFragment;
import com.mitenia.agilelink.fragments.GarbeliaHealthNumbersFragment;
import com.mitenia.agilelink.fragments.GarbeliaHelpFragment;
import com.mitenia.agilelink.fragments.GarbeliaImpactFragment;
import com.mitenia.agilelink.fragments.GarbeliaSaltFragment;
import com.mitenia.agilelink.fragments.GarbeliaSettingsAccountFrag;
import com.mitenia.agilelink.fragments.GarbeliaSettingsFragment;
import com.mitenia.agilelink.fragments.GarbeliaSubFragment;
import com.mitenia.agilelink.fragments.GarbeliaSystemSetupFragment;
import com.mitenia.agilelink.fragments.FingerPrintDialogFragment;
import com.mitenia.agilelink.fragments.FingerprintUiHelper;
import com.mitenia.agilelink.fragments.adapters.GarbeliaDeviceMenuListAdapter;
import com.mitenia.agilelink.framework.AMAPCore;
import com.mitenia.agilelink.framework.AccountSettings;
import com.mitenia.agilelink.framework.UIConfig;
import com.mitenia.agilelink.model.GarbeliaDataModel;
import com.mitenia.agilelink.util.GarbeliaCommons;
import com.mitenia.agilelink.util.PasswordCrypt;
import com.mitenia.aylasdk.AylaDSManager;
import com.mitenia.aylasdk.AylaDevice;
import com.mitenia.aylasdk.AylaDeviceManager;
import com.mitenia.aylasdk.AylaLog;
import com.mitenia.aylasdk.MiteNia;
import com.mitenia.aylasdk.AylaSessionManager;
import com.mitenia.aylasdk.AylaSystemSettings;
import com.mitenia.aylasdk.auth.AylaAuthorization;
import com.mitenia.aylasdk.auth.CachedAuthProvider;
import com.mitenia.aylasdk.auth.UsernameAuthProvider;
import com.mitenia.aylasdk.error.AylaError;
import com.mitenia.aylasdk.error.ErrorListener;
import com.mitenia.aylasdk.util.SystemInfoUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

/**
 * Receives data-model device callbacks, session callbacks, application lifecycle changes, tab
 * clicks through onClick, permission results and the system-setup fragment's detach notice. Of the
 * device callbacks only onDeviceListChanged does any work; the rest are empty.
 */
public class MainActivity extends AppCompatActivity implements GarbeliaDataModel.GarbeliaDeviceListener,
		AylaSessionManager.SessionManagerListener, AgileLinkApplication.AgileLinkApplicationListener, View.OnClickListener, ActivityCompat.OnRequestPermissionsResultCallback, GarbeliaSystemSetupFragment.FragmentCommunicator {

	/**
	 * Marks "no matching key" in removeItemFromGarbeliaDeviceMasterList. Master-list keys are list
	 * positions counted from 0, so a negative value cannot be mistaken for a real entry.
	 */
	private static final int INVALID_KEY_ENTRY = -99;

	/**
	 * Set by handleSignedIn and set back to null by showLoginDialog and onDestroy. initGarbelia,
	 * onDeviceListChanged and gotoGarbeliaHomeScreen dereference it without a check, so they
	 * depend on sign-in having happened first.
	 */
	private GarbeliaDataModel _dataModel;

	private static final String LOG_TAG = "Cul-MainActivity";
	/**
	 * getAppParameters reads this for both console and file logging. onRequestPermissionsResult
	 * lowers it to Info or None according to the storage permission answer, and that only affects
	 * session parameters built after the answer arrives.
	 */
	public static AylaLog.LogLevel LOG_PERMIT = AylaLog.LogLevel.Verbose;

	/**
	 * Screen density in dpi, read in initGarbelia and copied into the static _deviceDensity so
	 * static callers can get it.
	 */
	public int _densityMetric;

	/**
	 * Stops showFingerPrint from stacking a second fingerprint dialog. checkLoginAndConnectivity
	 * clears it on every resume.
	 */
	private boolean _fingerPrintScreenUp;

	private static final String FIRST_SIGN_IN = "first_sign_in";

	public static final String REGION_ID = "beacon_region_id";
	public static final String GEO_FENCE_LIST = "geo_fence_list";
	public static final String ARG_TRIGGER_TYPE = "trigger_type";
	public static final String ARG_SHARE = "share";

	// Permissions identifiers
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE = 0;
	/**
	 * These request codes are used only for permission callbacks. They can repeat activity-result
	 * codes (REQUEST_CONTACT and REQ_PICK_CONTACT are both 1) because the two arrive in different
	 * callbacks.
	 */
	private static final int REQUEST_CONTACT = 1;
	private static final int REQUEST_LOCATION = 2;

	// Number of times we will try to request permission to write to external storage
	private static final int MAX_PERMISSIONS_REQUESTS = 2;

	// Type of listeners used for contact picked option
	public interface PickContactListener {
		void contactPicked(Cursor cursor);
	}
	/**
	 * Held only from pickContact until the matching REQ_PICK_CONTACT result is handled, then
	 * cleared so the next result does not reach an old listener.
	 */
	private PickContactListener _pickContactListener;

	public static final int PLACE_PICKER_REQUEST = 5;
	/**
	 * Request codes for starting activity for result
	 */
	public static final int REQ_PICK_CONTACT = 1;
	/**
	 * Used to start GarbeliaSignInActivity and, in signIn's success path, in finishActivity to
	 * close that same activity.
	 */
	public static final int REQ_SIGN_IN = 2;
	public static final int REQ_CHECK_FINGERPRINT = 3;
	public static final int REQUEST_FINE_LOCATION = 4;

	/**
	 * Bundle key that keeps _handleLoginDialog across activity recreation.
	 */
	private static final String STATE_LOGIN_SCREEN_UP = "loginScreenUp";
	/**
	 * Each tag equals its fragment's simple class name. pushFragmentWithTag names back-stack
	 * entries by simple class name, so onBackPressed can compare entry names with these constants;
	 * a tag that differed from the class name would not be recognised there.
	 */
	public static final String EULA_TAG = GarbeliaEulaFragment.class.getSimpleName();
	public static final String ABOUT_TAG = GarbeliaAboutFragment.class.getSimpleName();
	public static final String FLOW_TAG = GarbeliaFlowFragment.class.getSimpleName();
	public static final String BYPASS_TAG = GarbeliaByPassFragment.class.getSimpleName();
	public static final String SALT_TAG = GarbeliaSaltFragment.class.getSimpleName();
	public static final String FILTER_TAG = GarbeliaFilterFragment.class.getSimpleName();
	public static final String HEALTH_TAG = GarbeliaHealthFragment.class.getSimpleName();
	public static final String HEALTH_NUMBERS_TAG = GarbeliaHealthNumbersFragment.class.getSimpleName();
	public static final String IMPACT_TAG = GarbeliaImpactFragment.class.getSimpleName();
	public static final String DEVICE_TAG = GarbeliaDeviceFragment.class.getSimpleName();
	public static final String HELP_TAG = GarbeliaHelpFragment.class.getSimpleName();
	public static final String ALL_DEVICES_TAG = GarbeliaAllDevicesFragment.class.getSimpleName();
	public static final String SYSTEM_SETUP_TAG = GarbeliaSystemSetupFragment.class.getSimpleName();
	public static final String SETTINGS_TAG = GarbeliaSettingsFragment.class.getSimpleName();
	public static final String SUB_VIEW_TAG = GarbeliaSubFragment.class.getSimpleName();

	/**
	 * Keystore alias shared by createKey and initCipher. Both must use the same name, or
	 * initCipher will not find the key.
	 */
	private static final String KEY_NAME = "finger-print-key-app";
	private Cipher _cipher;
	private KeyStore _keyStore;

	/**
	 * True while a login is in progress: the sign-in activity is open or a sign-in with saved
	 * credentials is waiting for a reply. showLoginDialog and checkLoginAndConnectivity do nothing
	 * while it is set, and onSaveInstanceState keeps it across recreation.
	 */
	private boolean _handleLoginDialog;
	/**
	 * Static handle to the live activity. Static helpers such as showToast use it as their
	 * Context, and adapters and fragments are handed it as owner or communicator. Set in onCreate
	 * and onResume, cleared in restart.
	 */
	private static MainActivity _theInstance;

	/**
	 * View id of the tab chosen last. It is static, so it outlives a single instance, and the
	 * debounce runnable reads it when it fires, not when it is posted.
	 */
	private static int _lastTabSelected;

	/**
	 * Set true at the end of sign-in handling and false in onDestroy, so other code can tell
	 * whether a signed-in controller exists.
	 */
	public static boolean _activityActive = false;

	/**
	 * Filled in by initGarbelia from the default display size. Every size derived from the scale
	 * constants is a fraction of these, so they are 0 until initGarbelia has run.
	 */
	private static int _deviceScreenWidth; //screen width in pixels
	private static int _deviceScreenHeight; //screen height in pixels
	private static int _deviceDensity; //density of the device
	public static int _screenLayout; //screen layout size

	/**
	 * Flags shared with fragments through static accessors. The dealer bypass lockout disables the
	 * salt tab, and the critical error lockout disables both the salt and bypass tabs (see their
	 * setters).
	 */
	private static boolean _unitWithSbtSensor;
	private static boolean _dealerBypassLockout;
	private static String _dealerId;
	private static boolean _errorConditionShown;
	private static boolean _criticalErrorLockout;

	/**
	 * One shared toast, so that showing a new message cancels the one still on screen.
	 */
	static Toast _toast = null;
	/**
	 * At most one info dialog exists; showAlertDialog ignores calls while it is visible.
	 */
	static AlertDialog _infoDialog = null;
	/**
	 * Number field of the most recent input dialog. The positive-button handlers read its text
	 * from this field at click time.
	 */
	EditText _alertDialogInput;

	AlertDialog _alertDialogCustom = null;
	AlertDialog _alertDialogWithInput = null;

	/**
	 * The single wait dialog. Both show methods dismiss the current one before putting up a new
	 * one.
	 */
	ProgressDialog _progressDialog;
	long _progressDialogStart;

    /**
     * Chooses the buttons for showAlertDialogCustom and showAlertDialogWithInput. ok adds only a
     * positive button, cancel only a negative one, both adds the two, and none falls into the
     * default branch and adds neither.
     */
    public enum AlertDialogButtons {
        ok,
        cancel,
        both,
        none
    }

	/**
	 * Width of the input dialog as a fraction of screen width. On a 1080-pixel-wide screen it
	 * comes to round(1080 × 0.72) = round(777.6) = 778 pixels.
	 */
	private static final Double ALERT_DIALOG_WIDTH_SCALE = 0.72;

	/**
	 * Set when the startup device poll gives up. With it set, onDeviceListChanged does not push
	 * system setup a second time, and back from system setup finishes the app instead of returning
	 * to a tab.
	 */
	private static boolean _signedInWithNoDevices;
	/**
	 * Marks that initGarbelia has done its one-time device discovery for this sign-in.
	 * onDeviceListChanged ignores callbacks until then, and showLoginDialog and onDestroy clear
	 * it.
	 */
	private static boolean _uiInitialized;
	/**
	 * Normally changed through setNoDevicesMode, which also stops device polling when the mode is
	 * entered. The startup poll's failure path sets it directly.
	 */
	private boolean _noDevicesMode;
	/**
	 * While true, onDeviceListChanged ignores list changes so that a device being added does not
	 * reset the screens.
	 */
	private boolean _addingDeviceMode;

	/**
	 * Wi-Fi pairing step direction
	 */
	public enum WifiPairingStateDirection {
		Next,
		Previous
	}

	/**
	 * Wi-Fi pairing states
	 */
	public enum WifiPairingStates {
		/**
		 * Constants are declared in flow order. getNext and getPrevious move by ordinal, so
		 * reordering or inserting constants changes the pairing sequence.
		 */
		Not_Started,
		Home_WiFi_Network,
		Home_WiFi_Password,
		Scan_Select,
		Pairing,
		Pairing_Error,
		Pairing_Complete;

		/**
		 * Returns the next constant and stays at Pairing_Complete once there. Examples:
		 * Scan_Select → Pairing, Pairing → Pairing_Error (the next ordinal), Pairing_Complete →
		 * Pairing_Complete.
		 */
		public WifiPairingStates getNext() {
			return this.ordinal() < WifiPairingStates.values().length - 1 ? WifiPairingStates.values()[this.ordinal() + 1] : Pairing_Complete;
		}

		/**
		 * Steps back one ordinal and stays at Not_Started at the start. Examples:
		 * Home_WiFi_Password → Home_WiFi_Network, Not_Started → Not_Started.
		 */
		public WifiPairingStates getPrevious() {
			return this.ordinal() > 0 ? WifiPairingStates.values()[this.ordinal() - 1] : Not_Started;
		}
	}

	/**
	 * UI specific constants
	 */
	private static UIConfig _uiConfig = new UIConfig();
	static {
		// The static block sets the shared configuration's list style to List before getUIConfig
		// can return it.
		_uiConfig._listStyle = UIConfig.ListStyle.List;
	}
	// width scale for action bar navigation icon
	private static final Double ACTION_BAR_NAV_ICON_WIDTH_SCALE = 0.0483;
	// height scale for action bar navigation icon
	private static final Double ACTION_BAR_NAV_ICON_HEIGHT_SCALE = 0.019;
	// width and height scale for action bar over flow icon
	private static final Double ACTION_BAR_OVERFLOW_ICON_WIDTH_SCALE = 0.0483;
	/**
	 * The scale constants are multiplied by screen width or height in initGarbelia and cut to int.
	 * On a 1080×1920 screen the navigation icon is (int)(0.0483×1080) = 52 by (int)(0.019×1920) =
	 * 36 pixels, and the overflow icon is 52 by (int)(0.0483×1920) = 92 pixels.
	 */
	private static final Double ACTION_BAR_OVERFLOW_ICON_HEIGHT_SCALE = 0.0483;
	// height scale for the menu logo
	private static final Double MENU_LOGO_HEIGHT_SCALE = 0.0408;
	// height scale for the menu logo header
	private static final Double MENU_LOGO_HEADER_HEIGHT_SCALE = 0.059800000000000006;
	// bottom margin scale for bottom of the menu area
	private static final Double MENU_AREA_BOTTOM_MARGIN_SCALE = 0.0489;
	// height scale for the menu select header
	private static final Double MENU_SELECT_HEADER_HEIGHT_SCALE = 0.0679;
	// height scale for the menu units list
	private static final Double MENU_UNITS_LIST_HEIGHT_SCALE = 0.34509999999999996;
	// top margin scale for add Garbelia button
	private static final Double MENU_ADD_BUTTON_TOP_MARGIN_SCALE = 0.0380;
	// height scale for the settings
	private static final Double MENU_SETTINGS_HEADER_HEIGHT_SCALE = 0.0761;
	// left scale for the settings caret
	private static final Double MENU_SETTINGS_CARET_LEFT_MARGIN_SCALE = 0.0652;
	// height scale tab controller
	private static final Double TAB_CONTROLLER_HEIGHT_SCALE = 0.0924;
	// height scale for the tab controller icons
	private static final Double TAB_ICON_WIDTH_SCALE = 0.0652;
	/**
	 * On 1080×1920 a tab icon is (int)(0.0652×1080) = 70 wide and (int)(0.034×1920) = 65 tall.
	 * Each tab is TAB_WIDTH × width = 270 pixels wide, and the health icon's width is also
	 * multiplied by two thirds: (int)(70.416 × 0.6667) = 46.
	 */
	private static final Double TAB_ICON_HEIGHT_SCALE = 0.0340;
	// controller tab width fraction
	private static final Double TAB_WIDTH = 0.25;
	// width adjustment for health tab
	private static final Double TAB_ICON_WIDTH_COMPENSATE_SCALE = 0.6666666666666666;

	/**
	 * Decides what the navigation icon does when clicked: true means back navigation, false means
	 * open or close the drawer. showActionBarLogo and showActionBarTitle change it together with
	 * the icon image so the two agree.
	 */
	private static boolean _navigationIconIsBackArrow = false;

	public DisplayMetrics _metrics;
	public Display _display;
	public DisplayMetrics _outMetrics;

	private ImageView _actionBarNavigationIcon;
	private ImageView _actionBarLogo;
	private ImageView _actionBarOverflowIcon;
	private TextView _actionBarTitle;
	private TextView _actionBarUnitType;

	/**
	 * Pixel height of the bottom tab bar. showGarbeliaController uses it to put back the content
	 * frame's bottom margin when the bar is shown again.
	 */
	private int _tabControllerHeight;

	/**
	 * Garbelia tab controller layout UI elements
	 */
	private LinearLayout mHealthLayout;
	/**
	 * The salt and bypass layouts are static so the static lockout setters can enable or disable
	 * them. Both are assigned in initGarbelia.
	 */
	private static LinearLayout mSaltLayout;
	private LinearLayout mFilterLayout;
	private LinearLayout mFlowLayout;
	private static LinearLayout mBypassLayout;
	private LinearLayout mImpactLayout;
	private LinearLayout mHelpLayout;
	private LinearLayout mTabController;

	/**
	 * Content frame for housing view pages
	 */
	private FrameLayout mContentArea;

	/**
	 * Garbelia unit list
	 */
	private HashMap<Integer, String> _garbeliaDeviceMasterList = new HashMap<>();
	/**
	 * Current step of the Wi-Fi pairing flow. setWifiPairingState and gotoWifiPairingState move
	 * it, and initWifiPairingState resets it.
	 */
	private WifiPairingStates _wifiPairingState = WifiPairingStates.Not_Started;

	private boolean _addFirstTimeSetupSalt = false;
	private boolean _showHealthNumbers = false;
	/**
	 * Read by onBackPressed when the top back-stack entry is the sub view, to decide whether back
	 * is consumed.
	 */
	private GarbeliaSubFragment _subFragment;
	/**
	 * Set back to true whenever a device is picked in the drawer, so the message can appear again
	 * for the newly chosen device.
	 */
	private boolean _showMessageIfWaterPropertiesNotSet = true;
	private boolean _showLowPowerModePopUp = true;

	/**
	 * Language suffixes that have email templates. getDefaultLanguageCode returns English for any
	 * other device language.
	 */
	private static final String EMAIL_SUFFIX_ENGLISH_SUFFIX = "en";
	private static final String EMAIL_SUFFIX_SPANISH_SUFFIX = "es";
	private static final String EMAIL_SUFFIX_FRENCH_SUFFIX = "fr";

	//This list is for determining languages which have e-mail templates
	private static String[] supportedLanguages = new String[]{
			EMAIL_SUFFIX_ENGLISH_SUFFIX,
			EMAIL_SUFFIX_SPANISH_SUFFIX,
			EMAIL_SUFFIX_FRENCH_SUFFIX
	};

	/**
	 * Garbelia device navigation drawer menu UI elements
	 */
	private DrawerLayout _drawerLayout;
	/**
	 * Drawer toggle created in initGarbelia. Its overrides rebuild the device list and highlight
	 * the current device.
	 */
	private ActionBarDrawerToggle _drawerToggle;
	private ListView _drawerListView;
	private GarbeliaDeviceMenuListAdapter _garbeliaDeviceMenuListAdapter;
	/**
	 * The same devices as the master map, sorted by friendly name for the drawer adapter. Both are
	 * always rebuilt together.
	 */
	private List<AylaDevice> _deviceList = new ArrayList<>();
	/**
	 * Set around programmatic openDrawer calls so that state-change callbacks delivered during
	 * them skip the drawer's list rebuild.
	 */
	private boolean _ignoreDrawerToggles;
	/**
	 * Garbelia device global variables
	 */
	private static String _deviceKey = null;
	/**
	 * Setup fragment created by the add-device and no-devices paths. It is given this activity as
	 * communicator, and fragmentDetached clears this field.
	 */
	public static GarbeliaSystemSetupFragment _systemSetupFragment = null;
	/**
	 * Shared connection status string, set back to UNKNOWN on every sign-in.
	 */
	private static String _connectionStatus = GarbeliaCommons.UNKNOWN;

	/**
	 * Garbelia polling handler
	 */
	protected Handler checkDevicesHandler = new Handler();

	/**
	 * Debounces tab taps. Each tap cancels the pending run and reschedules it 125 ms later, so a
	 * quick burst of taps opens only the last tab chosen.
	 */
	private Handler _debounceHandler = new Handler();
	private Runnable runnableCode = new Runnable() {
		@Override
		public void run() {
			Log.w(LOG_TAG, "debounceRunnable: Selecting tab " + _lastTabSelected);
			selectGarbeliaTabById(_lastTabSelected);
		}
	};

	/**
	 * Keeps onResume from pushing the EULA twice, makes back from the EULA finish the activity,
	 * and limits the storage-permission warning to EULA time.
	 */
	private static boolean _showingEula = false;

	/**
	 * Counts storage-permission prompts across activity instances in one process. onResume asks at
	 * most MAX_PERMISSIONS_REQUESTS times, and onDestroy sets the count back to 0.
	 */
	private static int _writeExternalStoragePermissionRequests = 0;
	/**
	 * EULA preference file and its editor, opened by eulaStatusInit in onCreate. updateEulaStatus
	 * uses the editor without a null check, so it depends on that call having run.
	 */
	private static SharedPreferences eulaPrefs = null;
	private static SharedPreferences.Editor eulaPrefsEd = null;

	/**
	 * Skips the fingerprint prompt for exactly one resume after setFromSettingsActivity; that
	 * resume then clears it.
	 */
	private boolean _fromSettingsActivity;
	/**
	 * Marks a sign-in started from saved credentials. If that sign-in fails, signIn's error
	 * handler falls back to the sign-in screen.
	 */
	private boolean _autoSignInPending;

	/**
	 * Returns the activity held in _theInstance, or null after restart() has cleared it and before
	 * a new instance is created.
	 */
	public static MainActivity getInstance() {
		return _theInstance;
	}

	public static UIConfig getUIConfig() {
		return _uiConfig;
	}

	//Garbelia device master list implementation
	public HashMap<Integer, String> get_garbeliaDeviceMasterList() {
		return _garbeliaDeviceMasterList;
	}

	/**
	 * Rebuilds _garbeliaDeviceMasterList as position → DSN in the data model's key order. For
	 * example, keys [X, Y] become {0: X, 1: Y}. Returns false and leaves the map unchanged when no
	 * data model is attached.
	 */
	public boolean updateGarbeliaDeviceMasterList(){

		boolean ret_value = false;

		if (_dataModel != null) {
			int position = 0;
			_garbeliaDeviceMasterList.clear();
			for (Object o : _dataModel.getDeviceKeys()) {
				_garbeliaDeviceMasterList.put(position, o.toString());
				position++;
			}
			Log.w(LOG_TAG, "updateGarbeliaDeviceMasterList: Garbelia device master list - " + _garbeliaDeviceMasterList.toString());
			ret_value = true;
		}
		else{
			Log.e(LOG_TAG, "updateGarbeliaDeviceMasterList: unable to update the Garbelia device master list");
			ret_value = false;
		}
		return ret_value;
	}

	/**
	 * Compares as sets, ignoring positions. It returns true only when both hold the same number of
	 * entries and every data-model key is among the map's values; for example {0: B, 1: A} matches
	 * keys [A, B].
	 */
	public boolean isGarbeliaDeviceMasterListAndDataModelListEqual() {

		boolean ret_value = true;

		if(_dataModel.getDeviceKeys().size() != _garbeliaDeviceMasterList.size()) {
			ret_value = false;
		} else {
			for (Object o : _dataModel.getDeviceKeys()) {
				if(!_garbeliaDeviceMasterList.containsValue(o)) {
					ret_value = false;
					break;
				}
			}
		}
		Log.w(LOG_TAG, "isGarbeliaDeviceMasterListAndDataModelListEqual: "+ ret_value);
		return ret_value;
	}

	/**
	 * Removes the entry whose value equals the DSN; if several match, the last key visited wins.
	 * The remaining keys are not renumbered, so {0: A, 1: B, 2: C} without B becomes {0: A, 2: C}.
	 */
	public void removeItemFromGarbeliaDeviceMasterList(String dsn_to_delete){

		if(_garbeliaDeviceMasterList.containsValue(dsn_to_delete)){
			int position_to_delete = INVALID_KEY_ENTRY;
			for(int dsn_index : _garbeliaDeviceMasterList.keySet()){
				if(_garbeliaDeviceMasterList.get(dsn_index).equals(dsn_to_delete)) {
					position_to_delete = dsn_index;
				}
			}
			if(position_to_delete != INVALID_KEY_ENTRY) {
				_garbeliaDeviceMasterList.remove(position_to_delete);
			}
		}
	}

	public static String get_deviceKey() {
		return _deviceKey;
	}

	public static void set_deviceKey(String deviceKey) {
		_deviceKey = deviceKey;
	}

	/**
	 * _deviceKey is the DSN of the device whose tabs are shown. It is set when the device list is
	 * built or a drawer row is picked, and cleared by showLoginDialog and onDestroy.
	 */
	public static boolean have_deviceKey() { return _deviceKey != null;}

	public static void clear_deviceKey() {_deviceKey = null;}

	@Override
	public void fragmentDetached(String fragName){
		Log.d(LOG_TAG, "fragmentDetached: " + fragName);
		_systemSetupFragment = null;
	}

	public WifiPairingStates getWifiPairingState() {
		return _wifiPairingState;
	}

	/**
	 * Moves one step using the enum's ordinal neighbours. Any direction other than Next steps
	 * backwards.
	 */
	public void setWifiPairingState(WifiPairingStateDirection direction) {

		if(direction.equals(WifiPairingStateDirection.Next)) {
			_wifiPairingState =  _wifiPairingState.getNext();
		}
		else {
			_wifiPairingState =  _wifiPairingState.getPrevious();
		}
		Log.d(LOG_TAG, "setWifiPairingState: " + _wifiPairingState.toString());

	}

	/**
	 * Jumps straight to a given step, for transitions that are not one step forward or back.
	 */
	public void gotoWifiPairingState(WifiPairingStates state) {
		this._wifiPairingState = state;
		Log.d(LOG_TAG, "gotoWifiPairingState: " + _wifiPairingState.toString());
	}

	public void initWifiPairingState() {
		_wifiPairingState = WifiPairingStates.Not_Started;
		Log.d(LOG_TAG, "initWifiPairingState: " + _wifiPairingState.toString());
	}

	public static String get_connectionStatus() {
		return _connectionStatus;
	}

	public static void set_connectionStatus(String connectionStatus) {
		_connectionStatus = connectionStatus;
	}

	public static boolean is_unitWithSbtSensor() {return _unitWithSbtSensor;}
	public static void set_unitWithSbtSensor(boolean hasSbtSensor) { _unitWithSbtSensor = hasSbtSensor; }

	public static boolean is_dealerBypassLockout() {return _dealerBypassLockout;}

	/**
	 * Stores the flag and enables the salt tab only when there is no lockout (enable = !lockout).
	 * It touches mSaltLayout, which initGarbelia assigns.
	 */
	public static void set_dealerBypassLockout(boolean dealerBypassLockout) {
		_dealerBypassLockout = dealerBypassLockout;
		enableTabControllerTab(!_dealerBypassLockout, mSaltLayout);
	}

	public static String get_dealerId() {return _dealerId;}

	public static void set_dealerId(String dealerId) {_dealerId = dealerId;}

	public static boolean is_errorConditionShown() {return _errorConditionShown;}

	public static void set_errorConditionShown(boolean errorConditionShown) {
		_errorConditionShown = errorConditionShown;
	}

	public static boolean is_criticalErrorLockout() {return _criticalErrorLockout;}

	/**
	 * Setting the critical-error lockout disables and dims both the salt and bypass tabs; clearing
	 * it enables them again.
	 */
	public static void set_criticalErrorLockout(boolean critical_error) {
		_criticalErrorLockout = critical_error;
		enableTabControllerTab(!critical_error, mSaltLayout);
		enableTabControllerTab(!critical_error, mBypassLayout);
	}

	public boolean is_addFirstTimeSetupSalt() {
		return _addFirstTimeSetupSalt;
	}

	public void set_addFirstTimeSetupSalt(boolean addFirstTimeSetupSalt) {
		this._addFirstTimeSetupSalt = addFirstTimeSetupSalt;
	}

	public void set_showHealthNumbers(boolean _showHealthNumbers) {
		this._showHealthNumbers = _showHealthNumbers;
	}

	public void set_showMessageIfWaterPropertiesNotSet(boolean _showMessageIfWaterPropertiesNotSet) {
		this._showMessageIfWaterPropertiesNotSet = _showMessageIfWaterPropertiesNotSet;
	}

	public  boolean showMessageIfWaterPropertiesNotSet() { return _showMessageIfWaterPropertiesNotSet;}

	public boolean is_showLowPowerModePopUp() { return _showLowPowerModePopUp;}

	public void set_showLowPowerModePopUp(boolean _showLowPowerModePopUp) {
		this._showLowPowerModePopUp = _showLowPowerModePopUp;
	}

	/**
	 * A disabled button is drawn at half opacity so its state can be seen; enabling it restores
	 * full opacity.
	 */
	public static void enableButton(Button button, boolean enable) {
		button.setEnabled(enable);
		if (enable)
			button.setAlpha(1.0f);
		else
			button.setAlpha(0.5f);
	}

	/**
	 * Cancels any current toast first, so passing a null or empty message just clears the screen.
	 * Otherwise shows a long toast centred on screen, using _theInstance as the context.
	 */
	public static void showToast(String message) {
		if (_toast != null) _toast.cancel();
		if (message == null || message.isEmpty()) return;
		_toast = Toast.makeText(_theInstance, message, Toast.LENGTH_LONG);
		_toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, 0, 0);
		_toast.show();
	}

	/**
	 * At most one info dialog at a time; while one is visible, further calls are dropped rather
	 * than queued. The Ok button does nothing beyond closing the dialog.
	 */
	public void showAlertDialog(String title, String message) {
		if (_infoDialog == null || !_infoDialog.isShowing()) {
			AlertDialog.Builder infoDialogBuilder = new AlertDialog.Builder(this);
			infoDialogBuilder.setTitle(title);
			infoDialogBuilder.setIcon(R.drawable.ic_icon_warning);
			infoDialogBuilder.setMessage(message).setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

				}
			});
			_infoDialog = infoDialogBuilder.create();
			_infoDialog.show();
		}
	}

	/**
	 * Replaces any current wait dialog, using the please-wait string when title is null. The
	 * dialog cannot be cancelled by back or an outside touch, so whoever shows it must call
	 * dismissWaitDialog.
	 */
	public void showWaitDialog(String title, String message) {
		if (_progressDialog != null) {
			dismissWaitDialog();
		}
		if (title == null) title = getString(R.string.please_wait);
		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setTitle(title);
		if (message != null) dialog.setMessage(message);
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		dialog.setOnCancelListener(null);
		dialog.show();
		_progressDialog = dialog;
		// The time the dialog appeared; dismissWaitDialog sets it back to 0.
		_progressDialogStart = System.currentTimeMillis();
	}

	/**
	 * Updates the message of the visible wait dialog; does nothing when none is shown.
	 */
	public void updateDialogText(String message) {
		if (_progressDialog != null) {
			_progressDialog.setMessage(message);
		}
	}

	/**
	 * Same as showWaitDialog except that back cancels it, and the cancellation is passed to
	 * cancelListener.
	 */
	public void showWaitDialogWithCancel(String title, String message, DialogInterface.OnCancelListener cancelListener) {
		if (_progressDialog != null) {
			dismissWaitDialog();
		}
		if (title == null) title = getString(R.string.please_wait);
		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setIndeterminate(true);
		dialog.setCancelable(true);
		dialog.setOnCancelListener(cancelListener);
		dialog.show();
		_progressDialog = dialog;
		_progressDialogStart = System.currentTimeMillis();
	}

	/**
	 * Resolves both string resources and hands them to showWaitDialog(String, String).
	 */
	public void showWaitDialog(int titleId, int messageId) {
		String title = getResources().getString(titleId);
		String message = getResources().getString(messageId);
		showWaitDialog(title, message);
	}

	/**
	 * Dismissal is wrapped in try/catch because it can throw, for example when the dialog's window
	 * is no longer attached. The reference is cleared in every case, so the next show starts
	 * fresh.
	 */
	public void dismissWaitDialog() {
		if (_progressDialog != null) {
			try {
				_progressDialog.dismiss();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		_progressDialog = null;
		_progressDialogStart = 0L;
	}

    public interface showAlertDialogCustomListener {
        void onPositiveButtonClicked();
        void onNegativeButtonClicked();
    }

    /**
     * Builds and shows a styled alert unless one from this method is already visible. Null or
     * empty button texts fall back to the Ok and Cancel strings, buttons decides which callbacks
     * exist, and a null listener makes the buttons just close the dialog.
     */
    public void showAlertDialogCustom(Drawable icon, String title, String message,
                                      boolean cancelable, AlertDialogButtons buttons,
                                      String ok_button_text, String cancel_button_text,
                                      showAlertDialogCustomListener listener) {
		if (_alertDialogCustom == null || !_alertDialogCustom.isShowing()) {
			AlertDialog.Builder infoDialogBuilder = new AlertDialog.Builder(this);
			AssetManager am = this.getAssets();

			// The regular typeface is loaded from assets on every call and applied to the message
			// view once the dialog is shown.
			Typeface rubik_reg = Typeface.createFromAsset(am,
					String.format(Locale.US, "fonts/%s", "Rubik-Regular.ttf"));

			if(title != null) {
				infoDialogBuilder.setTitle(title);
			}


			if(icon != null) {
				infoDialogBuilder.setIcon(icon);
			}

			if(ok_button_text == null || TextUtils.isEmpty(ok_button_text)){
				ok_button_text = getString(R.string.mainActivity_ok_button);
			}

			if(cancel_button_text == null || TextUtils.isEmpty(cancel_button_text)){
				cancel_button_text = getString(R.string.mainActivity_cancel_button);
			}

            // Only the branch taken calls setMessage and setCancelable, so with none the builder
            // receives neither a message nor any button.
            switch(buttons) {
                case ok:
                    infoDialogBuilder.setMessage(message).setCancelable(cancelable)
                            .setPositiveButton(ok_button_text,
                                    new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        if(listener != null){
                                            listener.onPositiveButtonClicked();
                                        }
                                    }
                                });
                    break;
                case cancel:
                    infoDialogBuilder.setMessage(message).setCancelable(cancelable)
                            .setNegativeButton(cancel_button_text,
                                    new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        if(listener != null){
                                            listener.onNegativeButtonClicked();
                                        }
                                    }
                                });
                    break;
                case both:
                    infoDialogBuilder.setMessage(message).setCancelable(cancelable)
                            .setPositiveButton(ok_button_text,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        if(listener != null){
                                            listener.onPositiveButtonClicked();
                                        }
                                    }
                                })
                            .setNegativeButton(cancel_button_text,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        if(listener != null){
                                            listener.onNegativeButtonClicked();
                                        }
                                    }
                                });
                    break;
                default:
                    break;
            }
			_alertDialogCustom = infoDialogBuilder.create();

            // On Lollipop and later the window gets the white background drawable in place of the
            // platform default.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                _alertDialogCustom.getWindow().setBackgroundDrawable(
						getResources().getDrawable(R.drawable.cul_white_bg));
            }

			// Styling runs in the show listener because the dialog's buttons and message view are
			// only available once the dialog is shown.
			_alertDialogCustom.setOnShowListener( new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface arg0) {
					_alertDialogCustom.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
							getResources().getColor(R.color.azure_radiance));
					_alertDialogCustom.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(
							getResources().getColor(R.color.azure_radiance));

					TextView textView = (TextView) _alertDialogCustom.findViewById(android.R.id.message);
					textView.setGravity(Gravity.CENTER);
					textView.setTypeface(rubik_reg);
					textView.setTextColor(getResources().getColor(R.color.grey_black_1000));
                    textView.setTextSize(15);
					// Padding is given in dp and converted. At density 2.0, 15/23/15/10 dp become
					// 30/46/30/20 pixels.
					textView.setPadding(dp_to_px(15), dp_to_px(23), dp_to_px(15), dp_to_px(10));
				}
			});
			_alertDialogCustom.show();
		}

	}

	public interface showAlertDialogWithInputListener {
		void onPositiveButtonClicked(String input);
		void onNegativeButtonClicked();
	}

	/**
	 * Like showAlertDialogCustom, but with a bold centred custom title and a decimal-number input
	 * field. The positive callback receives the typed text, or null if _alertDialogInput is null.
	 */
	public void showAlertDialogWithInput(String title, String message, String initial_input_value,
										 boolean cancelable, AlertDialogButtons buttons,
										 String ok_button_text, String cancel_button_text,
										 String inputHintText, showAlertDialogWithInputListener listener) {
		if (_alertDialogWithInput == null || !_alertDialogWithInput.isShowing()) {
			AlertDialog.Builder infoDialogBuilder = new AlertDialog.Builder(this);
			AssetManager am = this.getAssets();

			Typeface rubik_reg = Typeface.createFromAsset(am,
					String.format(Locale.US, "fonts/%s", "Rubik-Regular.ttf"));

			// The custom title is used instead of setTitle so its font, size, padding and centring
			// can be set.
			TextView customTitle = new TextView(this);
			customTitle.setText(title);
			customTitle.setPadding(0, dp_to_px(19), 0, dp_to_px(10));
			customTitle.setGravity(Gravity.CENTER);
			customTitle.setTextColor(Color.BLACK);
			customTitle.setTypeface(rubik_reg, Typeface.BOLD);
			customTitle.setTextSize(17);

			infoDialogBuilder.setCustomTitle(customTitle);


			if(ok_button_text == null || TextUtils.isEmpty(ok_button_text)){
				ok_button_text = getString(R.string.mainActivity_ok_button);
			}

			if(cancel_button_text == null || TextUtils.isEmpty(cancel_button_text)){
				cancel_button_text = getString(R.string.mainActivity_cancel_button);
			}

			switch(buttons) {
				case ok:
					infoDialogBuilder.setMessage(message).setCancelable(cancelable)
							.setPositiveButton(ok_button_text,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											if(listener != null){
												if(_alertDialogInput != null) {
													listener.onPositiveButtonClicked(_alertDialogInput.getText().toString());
												} 
												else {
													listener.onPositiveButtonClicked(null);
												}
											}
										}
									});
					break;
				case cancel:
					infoDialogBuilder.setMessage(message).setCancelable(cancelable)
							.setNegativeButton(cancel_button_text,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											if(listener != null){
												listener.onNegativeButtonClicked();
											}
										}
									});
					break;
				case both:
					infoDialogBuilder.setMessage(message).setCancelable(cancelable)
							.setPositiveButton(ok_button_text,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											if(listener != null){
												if(_alertDialogInput != null) {
													listener.onPositiveButtonClicked(_alertDialogInput.getText().toString());
												}
												else {
													listener.onPositiveButtonClicked(null);
												}
											}
										}
									})
							.setNegativeButton(cancel_button_text,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											if(listener != null){
												listener.onNegativeButtonClicked();
											}
										}
									});
					break;
				default:
					break;
			}
			_alertDialogWithInput = infoDialogBuilder.create();

			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				_alertDialogWithInput.getWindow().setBackgroundDrawable(
						getResources().getDrawable(R.drawable.cul_white_bg));
			}

			_alertDialogWithInput.setOnShowListener( new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface arg0) {
					_alertDialogWithInput.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
							getResources().getColor(R.color.azure_radiance));
					_alertDialogWithInput.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(
							getResources().getColor(R.color.azure_radiance));

					TextView textView = (TextView) _alertDialogWithInput.findViewById(android.R.id.message);
					textView.setGravity(Gravity.CENTER);
					textView.setTypeface(rubik_reg);
					textView.setTextSize(13);
				}
			});

			// Limits the input to 10 characters; together with the number input type this accepts
			// values such as 12345.6789.
			final InputFilter[] lengthFilter10 = new InputFilter[1];
			lengthFilter10[0] = new InputFilter.LengthFilter(10);

			// Set up the input
			_alertDialogInput = new EditText(this);
			// Decimal number input
			_alertDialogInput.setBackground(getResources().getDrawable(R.drawable.cul_edit_text_bg));
			_alertDialogInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
			// Number input with the decimal flag lets the user type digits and one decimal point,
			// and selects the numeric keyboard.
			_alertDialogInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			_alertDialogInput.setHint(inputHintText);
			_alertDialogInput.setTypeface(rubik_reg);

			// Pre-fills the field only when a non-empty initial value is given; otherwise the hint
			// shows.
			if(initial_input_value != null && ! TextUtils.isEmpty(initial_input_value)){
				_alertDialogInput.setText(initial_input_value);
			}

			// The field is attached with 20/20/20/24 dp spacing before show(), so it is part of
			// the dialog content when the dialog is shown.
			_alertDialogWithInput.setView(_alertDialogInput, dp_to_px(20), dp_to_px(20), dp_to_px(20), dp_to_px(24));
			_alertDialogInput.setFilters(lengthFilter10);
			_alertDialogWithInput.show();

			// Width is set after show() so that the dialog's own sizing when shown does not
			// override it. It comes to 0.72 of _deviceScreenWidth, 778 pixels on a 1080-pixel
			// screen, and the current height is kept.
			_alertDialogWithInput.getWindow().setLayout(
					(int)Math.round(_deviceScreenWidth * ALERT_DIALOG_WIDTH_SCALE),
					_alertDialogWithInput.getWindow().getAttributes().height);
		}

	}

	/**
	 * Closes the input dialog if present and clears the reference, even if dismiss throws.
	 */
	public void dismissAlertDialogWithInput() {

		if (_alertDialogWithInput != null) {
			try {
				_alertDialogWithInput.dismiss();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		_alertDialogWithInput = null;

	}

	/**
	 * Converts density-independent pixels to whole pixels with the current display metrics. For
	 * example 20 dp at density 2.0 → 40 px, and 15 dp at 1.5 → round(22.5) = 23 px.
	 */
	public int dp_to_px(float dp){
		Resources r = getResources();
		int px = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
		return px;
	}

	/**
	 * Returns versionName + " build " + versionCode, so name X and code N give "X build N". If the
	 * package lookup fails it returns the unknown-version string.
	 */
	private static String getAppVersion(Context context) {
		PackageInfo packageInfo = null;

		try {
			packageInfo =
					context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return context.getString(R.string.unknown_app_version);
		}

		String internalVersionCode = packageInfo.versionName + " build " + packageInfo.versionCode;

		return internalVersionCode;
	}

	public String getAppVersion() {
		return getAppVersion(this);
	}

	/**
	 * Passing false always clears _signedInWithNoDevices. A real change of mode is stored, but
	 * forced back to false when there is no device manager, and entering no-devices mode stops
	 * device polling.
	 */
	public void setNoDevicesMode(boolean noDevices) {

		if(!noDevices) {
			_signedInWithNoDevices = false;
		}

		if (noDevices != _noDevicesMode) {
			_noDevicesMode = noDevices;
			if (AMAPCore.sharedInstance().getDeviceManager() == null) {
				_noDevicesMode = false;
			}

			if (_noDevicesMode) {
				AMAPCore.sharedInstance().getDeviceManager().stopPolling();
			}
		}
	}

	public boolean isNoDevicesMode() {
		return _noDevicesMode;
	}

	public void setAddingDeviceMode(boolean _addingDeviceMode) {
		this._addingDeviceMode = _addingDeviceMode;
	}

	public boolean isAddingDeviceMode() {
		return _addingDeviceMode;
	}

	/**
	 * If the session closed with an error and fingerprint unlock is enabled, asks for the
	 * fingerprint. Otherwise leaves no-devices mode and opens login with cached sign-in disabled,
	 * unless a login is already under way.
	 */
	public void sessionClosed(String sessionName, AylaError error) {
		if (error != null && checkFingerprintOption()) {
			showFingerPrint();
		} else {
			setNoDevicesMode(false);

			if (!_handleLoginDialog) {
				showLoginDialog(true);
			} else {
				Log.e(LOG_TAG, "sessionClosed: Login screen is already up:");
			}
		}
	}

	/**
	 * Caches every refreshed authorization so that a later cached sign-in uses the newest one.
	 */
	public void authorizationRefreshed(String sessionName, AylaAuthorization authorization) {
		CachedAuthProvider.cacheAuthorization(this, authorization);
	}

	/**
	 * Listener callbacks this activity must provide but takes no action on; fragments handle
	 * device and property updates.
	 */
	public void onCurrentDeviceChanged(String dsn) {

	}

	public void onPropertyUpdated(String dsn, String property, boolean refreshMemoryMap) {

	}

	public void onPropertyChanged(String dsn) {

	}

	@Override
	public void onDeviceStatusChanged(String dsn, boolean connected) {

	}

	@Override
	public void onDeviceLanStateChanged(String dsn, boolean lanModeEnabled) {

	}

	/**
	 * Reacts to a change in the data model's device list. With no devices it empties both lists
	 * and, unless the account started empty, hides the tabs and pushes system setup. Otherwise it
	 * acts only when the DSN set differs from the map: it rebuilds both lists, makes the first
	 * device by friendly name current, shows its home tab and rebinds the drawer.
	 */
	@Override
	public void onDeviceListChanged() {

		// Changes are ignored before initGarbelia's first discovery and while a device is being
		// added, so neither flow is interrupted.
		if (!_uiInitialized || isAddingDeviceMode()) {
			Log.w(LOG_TAG, "onDeviceListChanged: garbelia UI not initialized or in the " +
					"middle of adding a device, ignoring device list changes");
			return;
		}

		if(isNoDevicesMode()) {
			Log.w(LOG_TAG, "onDeviceListChanged: no longer have garbelia devices");

			_garbeliaDeviceMasterList.clear();
			_deviceList.clear();

			// An account that started with no devices is already on system setup, so setup is not
			// pushed again.
			if(!_signedInWithNoDevices) {
				Log.w(LOG_TAG, "onDeviceListChanged: fast forward to the system setup screen");
				showGarbeliaController(false);
				pushFragmentWithTag(GarbeliaSystemSetupFragment.newInstance(MainActivity.class.getSimpleName()), SYSTEM_SETUP_TAG);
			}
		}
		else {
			// A change in order alone does not trigger a rebuild, because the comparison ignores
			// positions.
			if (!isGarbeliaDeviceMasterListAndDataModelListEqual()) {
                //Refresh application list
                Log.w(LOG_TAG, "onDeviceListChanged: list of garbelia devices has changed");
                boolean foundGarbeliaDevices = _dataModel.getGarbeliaDevices();
                if (foundGarbeliaDevices) {
					// The removal is only logged; the current key is replaced below anyway.
					if(!_dataModel.getDeviceKeys().contains(_deviceKey)) {
						Log.e(LOG_TAG, "onDeviceListChanged: current garbelia device has been removed");
					}
					int position = 0;
					_deviceList.clear();
					_garbeliaDeviceMasterList.clear();
					for (Object o : _dataModel.getDeviceKeys()) {
						_garbeliaDeviceMasterList.put(position, o.toString());
						_deviceList.add(_dataModel.getGarbeliaDevice(o.toString()).getDevice());
						position++;
					}
					// The drawer is ordered by friendly name, while map positions follow
					// data-model order, so a map position and a drawer row need not refer to the
					// same device.
					Collections.sort(_deviceList, new Comparator<AylaDevice>() {
						@Override
						public int compare(AylaDevice d1, AylaDevice d2) {
							return d1.getFriendlyName().compareTo(d2.getFriendlyName());
						}
					});

					// The first device in alphabetical order becomes current, even if another one
					// was selected before the change.
					_deviceKey = _deviceList.get(0).getDsn();
					gotoGarbeliaHomeScreen();
					if (_drawerListView == null) {
						_drawerListView = (ListView) findViewById(R.id.lvGarbeliaUnits);
					}
					_garbeliaDeviceMenuListAdapter = new GarbeliaDeviceMenuListAdapter(_theInstance, _deviceList);
					_drawerListView.setAdapter(_garbeliaDeviceMenuListAdapter);
					// Guards the programmatic open so the toggle's state callback does not rebuild
					// the list during it.
					_ignoreDrawerToggles = true;
					_drawerLayout.openDrawer(Gravity.START | Gravity.LEFT);
					_ignoreDrawerToggles = false;
					// Posted so it runs after the list has created its rows. With more than one
					// device it opens the drawer again and highlights the first visible row;
					// getChildAt returns null for rows that do not exist yet, hence the check.
					_drawerListView.post(new Runnable() {
						@Override
						public void run() {
							if(_drawerLayout != null && _garbeliaDeviceMasterList.size() > 1) {
								Log.e(LOG_TAG, "_drawerListView(post): account has more than one device");
								Log.e(LOG_TAG, "_drawerListView(post): open the drawer menu");
								_ignoreDrawerToggles = true;
								_drawerLayout.openDrawer(Gravity.START | Gravity.LEFT);
								_ignoreDrawerToggles = false;
								if(_drawerListView.getChildAt(0) != null) {
									Log.e(LOG_TAG, "_drawerListView(post): setting the selected garbelia device");
									_drawerListView.getChildAt(0).setSelected(true);
									_drawerListView.getChildAt(0).setBackgroundColor(getResources().getColor(R.color.azure));
								}
							}
						}
					});
				}
			}
		}
	}

	/**
	 * Called after a new device is registered. Rebuilds both lists, makes newDsn current, shows
	 * its home tab and opens the drawer with that device's row highlighted.
	 */
	public void onPostRegistrationContinue(final String newDsn){
		Log.w(LOG_TAG, "onPostRegistrationContinue:");

		int position = 0;
		_deviceList.clear();
		_garbeliaDeviceMasterList.clear();
		for (Object o : _dataModel.getDeviceKeys()) {
			_garbeliaDeviceMasterList.put(position, o.toString());
			_deviceList.add(_dataModel.getGarbeliaDevice(o.toString()).getDevice());
			position++;
		}

		Collections.sort(_deviceList, new Comparator<AylaDevice>() {
			@Override
			public int compare(AylaDevice d1, AylaDevice d2) {
				return d1.getFriendlyName().compareTo(d2.getFriendlyName());
			}
		});

		// Position of the new device in the sorted list; for example, friendly names [Basement,
		// Kitchen, Office] with the new device named Kitchen give index 1. If newDsn is absent the
		// index stays 0, but _deviceKey is still set to newDsn.
		int newDeviceIndex = 0;
		for(AylaDevice aDevice : _deviceList) {
			if(aDevice.getDsn().equals(newDsn)) {
				newDeviceIndex = _deviceList.indexOf(aDevice);
			}
		}
		final int indexOfNewDevice = newDeviceIndex;

		_deviceKey = newDsn;
		gotoGarbeliaHomeScreen();
		if (_drawerListView == null) {
			_drawerListView = (ListView) findViewById(R.id.lvGarbeliaUnits);
		}
		_garbeliaDeviceMenuListAdapter = new GarbeliaDeviceMenuListAdapter(_theInstance, _deviceList);
		_drawerListView.setAdapter(_garbeliaDeviceMenuListAdapter);
		_ignoreDrawerToggles = true;
		_drawerLayout.openDrawer(Gravity.START | Gravity.LEFT);
		_ignoreDrawerToggles = false;
		_drawerListView.post(new Runnable() {
			@Override
			public void run() {
				if(_drawerLayout != null && _garbeliaDeviceMasterList.size() > 1) {
					Log.e(LOG_TAG, "_drawerListView(post): account has more than one device");
					Log.e(LOG_TAG, "_drawerListView(post): open the drawer menu");
					_ignoreDrawerToggles = true;
					_drawerLayout.openDrawer(Gravity.START | Gravity.LEFT);
					_ignoreDrawerToggles = false;
					if(_drawerListView.getChildAt(indexOfNewDevice) != null) {
						Log.e(LOG_TAG, "_drawerListView(post): setting the selected garbelia device");
						_drawerListView.getChildAt(indexOfNewDevice).setSelected(true);
						_drawerListView.getChildAt(indexOfNewDevice).setBackgroundColor(getResources().getColor(R.color.azure));
					}
				}
			}
		});

	}

	@Override
	public void onLanModeResult(String dsn, boolean resumedInLanMode) {
	}

	/**
	 * Stores the listener, then either asks for contact permission (the picker is not opened in
	 * that call) or opens the system contact picker for REQ_PICK_CONTACT.
	 */
	public void pickContact(PickContactListener listener) {
		_pickContactListener = listener;
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
			requestContactPermissions();
		} else {
			// Read the contacts
			final Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
			startActivityForResult(intent, REQ_PICK_CONTACT);
		}
	}

	/**
	 * Dispatches on request code: a picked contact, a return from the sign-in activity, or a
	 * return from the fingerprint check, which opens login with cached sign-in allowed.
	 */
	@Override
	protected void onActivityResult(int reqCode, final int rc, final Intent data) {
		super.onActivityResult(reqCode, rc, data);

		// Without a stored listener, a contact result is dropped.
		if (reqCode == REQ_PICK_CONTACT && _pickContactListener != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Cursor c = null;
					if (rc == Activity.RESULT_OK) {
						// Queries the picked contact's data rows for four mimetypes (structured
						// name, phone, postal address, email), sorted by mimetype so rows of the
						// same kind come together.
						Uri resultUri = Uri.withAppendedPath(data.getData(), "data");
						final String[] PROJECTION = {
								ContactsContract.Data.MIMETYPE,
								ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
								ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
								ContactsContract.CommonDataKinds.Phone.NUMBER,
								ContactsContract.CommonDataKinds.Phone.TYPE,
								ContactsContract.CommonDataKinds.Email.DATA,
								ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
								ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS
						};
						final String[] SELECTION_ARGS = {
								ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
								ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
								ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE,
								ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE };
						final String SORT = ContactsContract.Data.MIMETYPE;
						c = getContentResolver().query(resultUri, PROJECTION,
								"mimetype=? OR mimetype=? OR mimetype=? OR mimetype=?",
								SELECTION_ARGS, SORT);

						_pickContactListener.contactPicked(c);

						// The cursor is closed as soon as contactPicked returns, so the listener
						// must read everything it needs during that call.
						if (c != null) {
							c.close();
						}
					} else {
						// A cancelled or failed pick gives the listener null.
						_pickContactListener.contactPicked(null);
					}
					// Cleared so that a later result with the same request code does not reach
					// this listener.
					_pickContactListener = null;
				}
			});
		} else if (reqCode == REQ_SIGN_IN) {
			Log.w(LOG_TAG, "onActivityResult: GarbeliaSignInActivity finished");
			// The sign-in activity has returned, so the login-in-progress flag is cleared before
			// deciding what comes next.
			_handleLoginDialog = false;
			if (rc == RESULT_OK) {
				if (_theInstance == null) {
					_theInstance = this;
				}
				// RESULT_OK without a session manager means no session was set up. The sign-in
				// activity is started again with CLEAR_TOP and this activity finishes.
				if (AMAPCore.sharedInstance().getSessionManager() == null) {
					// No session yet, start the sign in activity again
					Intent intent = new Intent(this, GarbeliaSignInActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
				} else {
					handleSignedIn();
				}
			} else if (rc == 1) {
				Log.w(LOG_TAG, "onActivityResult: Back pressed from login. Finishing.");
				finish();
			}
		} else if (reqCode == REQ_CHECK_FINGERPRINT) {
			// Coming back from the fingerprint check goes to login with cached sign-in allowed.
			showLoginDialog(false);
		}
	}

	/**
	 * Saves the login-in-progress flag so a recreated activity does not open a second login
	 * screen.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(STATE_LOGIN_SCREEN_UP, _handleLoginDialog);
		AylaLog.w(LOG_TAG, "onSaveInstanceState: loginScreenUp = " + _handleLoginDialog);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Restores the same flag; onCreate also reads it from the bundle, before its login decision.
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		_handleLoginDialog = savedInstanceState.getBoolean(STATE_LOGIN_SCREEN_UP);
		AylaLog.w(LOG_TAG, "onRestoreInstanceState: loginScreenUp = " + _handleLoginDialog);
	}

	/**
	 * Restarts the app. It schedules this activity's launch intent for 100 ms ahead through
	 * AlarmManager (FLAG_CANCEL_CURRENT replaces any earlier pending intent with id 123), finishes
	 * every activity in the task and exits the process so all static state starts over.
	 */
	public void restart() {
		// Schedule a relaunch of this activity, then kill the process
		Intent intent = getIntent();
		_theInstance = null;
		int pendingIntentId = 123;
		PendingIntent pi = PendingIntent.getActivity(this, pendingIntentId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		if (am != null) {
			am.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pi);
		}
		finishAffinity();
		Runtime.getRuntime().exit(0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Loosens the current thread policy to allow disk reads and writes, since eulaStatusInit
		// and the preference reads below touch files on the main thread.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder(StrictMode.getThreadPolicy()).permitDiskWrites().permitDiskReads().build();
		StrictMode.setThreadPolicy(policy);

		// Restore any state
		if (savedInstanceState != null) {
			// Restored before the login decision below, so a recreation while login is open does
			// not start another.
			_handleLoginDialog = savedInstanceState.getBoolean(STATE_LOGIN_SCREEN_UP);
			AylaLog.d(LOG_TAG, "onCreate: _handleLoginDialog set to " + _handleLoginDialog);
		}

		Log.w(LOG_TAG,"onCreate: forcing portrait_only for all device");
		// Locks the activity to portrait; layout sizes are computed from the portrait width and
		// height.
		this.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		_theInstance = this;

		// The theme is set before super.onCreate so it applies to the window that super creates.
		setUITheme();
		// EULA preferences must be open before eulaAccepted() is checked a few lines below.
		eulaStatusInit(this);

		super.onCreate(savedInstanceState);

		// Sets up the core session framework once per process, using the parameters from
		// getAppParameters.
		if (AMAPCore.sharedInstance() == null) {
			AMAPCore.initialize(getAppParameters(this), this);
		}

		// Starts login only when the EULA is accepted and no login is under way. An
		// offline-capable setup allows cached sign-in; otherwise the always-expire preference
		// decides whether cached sign-in is disabled.
		if (eulaAccepted() && !_handleLoginDialog) {
			boolean allowOfflineUse = MiteNia.sharedInstance().getSystemSettings().allowOfflineUse;
			if (allowOfflineUse) {
				showLoginDialog(false);
			} else {
				boolean alwaysExpireAuthToken = AgileLinkApplication.getSharedPreferences().getBoolean(getString(R.string.always_expire_auth_token), false);
				showLoginDialog(alwaysExpireAuthToken);
			}
		}

		((AgileLinkApplication)getApplication()).addListener(this);
		// The keystore key is created up front when fingerprint unlock is turned on, so initCipher
		// can find it later.
		if (checkFingerprintOption()) {
			createKey();
		}

	}


	/**
	 * Extras are only logged; no geofence or other extra changes behaviour.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			Log.w(LOG_TAG,"onNewIntent: not supporting geofence");
		}
	}

	/**
	 * Stops the device poll; unregisters from the session manager, the application and the data
	 * model; pauses the SDK when the application allows; and resets lists, the device key and
	 * static flags so the next instance starts over.
	 */
	@Override
	public void onDestroy() {
		Log.w(LOG_TAG, "onDestroy:");
		checkDevicesHandler.removeCallbacksAndMessages(null);
		AylaSessionManager sm = AMAPCore.sharedInstance().getSessionManager();
		if (sm != null) {
			sm.removeListener(this);
		}
		((AgileLinkApplication)getApplication()).removeListener(this);
		// The application decides whether pausing is allowed for this class name.
		if (AgileLinkApplication.getsInstance().canPauseMiteNia(getClass().getName())) {
			MiteNia.sharedInstance().onPause();
		}

		// These statics outlive the instance, so they are reset here; otherwise a new instance
		// would skip the EULA or permission steps.
		_showingEula = false;
		_writeExternalStoragePermissionRequests = 0;
		_activityActive = false;

		if(_dataModel != null) {
			_dataModel.removeGarbeliaListener(this);
		}
		_dataModel = null;

		_garbeliaDeviceMasterList.clear();
		_deviceList.clear();
		_deviceKey = null;
		_uiInitialized = false;
		_signedInWithNoDevices = false;

		Log.w(LOG_TAG, "onDestroy: applicationLifeCycleStateChange " + AgileLinkApplication.getLifeCycleState());
		super.onDestroy();

	}

	public static int get_deviceScreenWidth(){return _deviceScreenWidth;}

	public static int get_deviceScreenHeight(){return _deviceScreenHeight;}

	public static int get_deviceDensity(){return _deviceDensity;}

	public static int get_screenLayout(){return _screenLayout;}

	/**
	 * True for large and extra-large screen-size classes; used here only for logging.
	 */
	public boolean isTablet() {
		return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >=
				Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	private void setUITheme() {
		setTheme(R.style.Theme_AppCompat_Light_NoActionBar);
	}

	public static boolean is_signedInWithNoDevices() {
		return _signedInWithNoDevices;
	}

	/**
	 * Shows the logo with the hamburger icon, so the navigation icon toggles the drawer. It also
	 * blanks the overflow icon and removes the title long-press.
	 */
	public void showActionBarLogo() {
		if (_actionBarNavigationIcon != null) {
			_actionBarNavigationIcon.setImageResource(R.drawable.cul_icon_hamburger);
			_navigationIconIsBackArrow = false;
		}
		if (_actionBarTitle != null) {
			_actionBarTitle.setVisibility(View.GONE);
		}
		if (_actionBarLogo != null) {
			_actionBarLogo.setVisibility(View.VISIBLE);
		}

		setupOverflowIcon(overFlowIconType.blank);
		setupActionBarTitleLongPress(false);

	}
	/**
	 * Shows a text title. showBackArrow sets both the icon image and _navigationIconIsBackArrow,
	 * so the icon click navigates back. The unit type label is hidden.
	 */
	public void showActionBarTitle(String title, boolean showBackArrow) {
		if (_actionBarNavigationIcon != null) {
			_navigationIconIsBackArrow = showBackArrow;
			_actionBarNavigationIcon.setImageResource(showBackArrow ? R.drawable.cul_icon_back_arrow : R.drawable.cul_icon_hamburger);
		}
		if (_actionBarTitle != null) {
			_actionBarTitle.setText(title);
			_actionBarTitle.setVisibility(View.VISIBLE);
		}
		if (_actionBarLogo != null) {
			_actionBarLogo.setVisibility(View.GONE);
		}
		if (_actionBarUnitType != null) {
			_actionBarUnitType.setVisibility(View.GONE);
		}
	}

	/**
	 * Icon choices for the action bar's right-hand button, used by setupOverflowIcon.
	 */
	public enum overFlowIconType {
		blank,
		cancel,
		info
	}

	/**
	 * info shows a tinted info icon that opens the health tab in its non-numbers view; cancel
	 * shows an X that acts as back; blank shows an empty image with no click handling.
	 */
	public void setupOverflowIcon(overFlowIconType overFlowType) {
		if (_actionBarOverflowIcon != null) {
			switch (overFlowType) {
				case info:
					_actionBarOverflowIcon.setImageResource(R.drawable.cul_icon_info);
					// The tint is the health tab's colour lightened by half; see lighten.
					_actionBarOverflowIcon.setColorFilter(lighten(getResources().getColor(R.color.blue_marguerite), 0.5));
					_actionBarOverflowIcon.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Resets the health tab to its non-numbers page before reopening it
							// through onClickById, which, unlike onClick, runs even when health is
							// already the selected tab.
							set_showHealthNumbers(false);
							onClickById(R.id.llHealthTab);
						}
					});
					break;

				case cancel:
					_actionBarOverflowIcon.setImageResource(R.drawable.cul_icon_x);
					_actionBarOverflowIcon.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							onBackPressed();
						}
					});
					break;
				case blank:
				default:
					_actionBarOverflowIcon.setImageResource(R.drawable.cul_icon_blank);
					_actionBarOverflowIcon.setOnClickListener(null);
					break;
			}

		}
	}

	/**
	 * When enabled, a long press on the title offers to email the app logs; disabling removes the
	 * listener.
	 */
	public void setupActionBarTitleLongPress(boolean isLongPress) {
		if (_actionBarTitle != null) {
			if(isLongPress) {
				_actionBarTitle.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						AylaLog.i(LOG_TAG, "onLongClick: Action bar title long pressed");
						showEasterSendLogs();
						// Returning false leaves the long click unconsumed, so other long-click
						// handling still runs.
						return false;
					}
				});
			}
			else {
				_actionBarTitle.setOnLongClickListener(null);
			}
		}
	}

	/**
	 * Lightens each RGB channel by the same fraction and keeps alpha. For example, with fraction
	 * 0.5 the channel values (100, 200, 0) become (150, 255, 0); the 300 is capped at 255, and 0
	 * stays 0.
	 */
	private static int lighten(int color, double fraction) {
		int red = Color.red(color);
		int green = Color.green(color);
		int blue = Color.blue(color);
		red = lightenColor(red, fraction);
		green = lightenColor(green, fraction);
		blue = lightenColor(blue, fraction);
		int alpha = Color.alpha(color);
		return Color.argb(alpha, red, green, blue);
	}

	/**
	 * Adds fraction of the channel to itself, capped at 255; a cast truncates any fractional part.
	 */
	private static int lightenColor(int color, double fraction) {
		return (int) Math.min(color + (color * fraction), 255);
	}

	/**
	 * Asks for confirmation, then builds an email intent carrying the log files. The mail is
	 * addressed to the signed-in user, and its body gives platform and app version details.
	 */
	public void showEasterSendLogs() {
			AlertDialog.Builder infoDialogBuilder = new AlertDialog.Builder(this);
			infoDialogBuilder.setTitle("Send Application Logs");
			infoDialogBuilder.setIcon(R.drawable.cul_icon_water_drop_blue);
			infoDialogBuilder.setMessage("Click Ok To send the application logs via e-mail").setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// The email goes to the current user's own address.
					String addr = AMAPCore.sharedInstance().getCurrentUser().getEmail();
					String[] emailAddresses = {addr};
					String emailSubject = String.format(Locale.getDefault(),
							"Garbelia Connect Application Logs, Release %s(%d)",
							"v2.0.0", 65);
					String emailMessage = "\nAndroid API Version: " + Build.VERSION.SDK_INT
							+ "\nOS Version: " + SystemInfoUtils.getOSVersion()
							+ "\nSDK Version: " + SystemInfoUtils.getSDKVersion()
							+ "\nAyla SDK Version: " + MiteNia.getVersion()
							+ "\nGarbelia App Version: " + getAppVersion();
					Intent emailIntent = AylaLog.getEmailIntent(getApplicationContext(), emailAddresses, emailSubject, emailMessage);
					// A null intent or no email app leads to a toast explaining why nothing
					// opened.
					if ( emailIntent != null) {
						try {
							startActivity(emailIntent);
						} catch (ActivityNotFoundException activityNotFound) {
							AylaLog.e(LOG_TAG, "No e-mail client found for sending logs");
							showToast(getResources().getString(R.string.sys_setup_no_email_clients));
						}
					} else  {
						AylaLog.e(LOG_TAG, "emailIntent is null, email account may not be set up");
						showToast(getResources().getString(R.string.sys_setup_email_account_unavailable));
					}
				}
			}).setNegativeButton(android.R.string.cancel, null);
			AlertDialog infoDialog = infoDialogBuilder.create();
			infoDialog.show();

	}

	/**
	 * Shows a short device-type label next to the title; gotoGarbeliaHomeScreen sets it per device
	 * type.
	 */
	public void setActionBarUnitType(String type) {
		if (_actionBarUnitType != null) {
			_actionBarUnitType.setText(type);
			_actionBarUnitType.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Builds the controller screen after sign-in. It sets the drawer layout as content, measures
	 * the display, sizes the action bar, drawer and tab views from the scale constants and wires
	 * all listeners. On the first run it discovers devices, polling for up to 15 seconds if none
	 * are there yet; on later runs it goes straight to the current device's home tab. It needs
	 * _dataModel, which handleSignedIn sets before calling it.
	 */
	public void initGarbelia() {
		setContentView(R.layout.activity_garbelia_controller_drawer);

		Toolbar garbelia_toolbar = (Toolbar) findViewById(R.id.tbGarbeliaBar);
		FrameLayout.LayoutParams garbeliaDrawerLayoutParams = (FrameLayout.LayoutParams) garbelia_toolbar.getLayoutParams();

		Log.w(LOG_TAG, "initGarbelia: setting custom toolbar as the action bar, height is " + garbeliaDrawerLayoutParams.height + ", width is " + garbeliaDrawerLayoutParams.width);
		// The custom toolbar becomes the support action bar, so getSupportActionBar in
		// updateActionBar refers to it.
		setSupportActionBar(garbelia_toolbar);

		_metrics = getResources().getDisplayMetrics();
		_display = getWindowManager().getDefaultDisplay();
		_outMetrics = new DisplayMetrics();
		_display.getMetrics(_outMetrics);
		// Screen size class: the configuration's size bits, masked out of the full screenLayout
		// value.
		_screenLayout = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		_densityMetric = getResources().getDisplayMetrics().densityDpi;
		_deviceDensity = _densityMetric;

		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		Point size = new Point();

		if (wm != null) {
			wm.getDefaultDisplay().getSize(size);
		} else {
			Log.e(LOG_TAG, "initGarbelia: device dimension variables will not be set correctly");
		}

		// size stays 0×0 if the window manager was missing, which makes every derived size 0.
		_deviceScreenWidth = size.x;
		_deviceScreenHeight = size.y;

		Log.w(LOG_TAG, "initGarbelia: device density: " + getResources().getDisplayMetrics().densityDpi);
		Log.w(LOG_TAG, "initGarbelia: device screen layout: " + (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK));
		Log.w(LOG_TAG, "initGarbelia: device Width: " + size.x + ", Device height: " + size.y);
		Log.w(LOG_TAG, "initGarbelia: " + (isTablet() ? "device is a tablet" : "device is a phone"));

		AssetManager am = getApplicationContext().getAssets();
		Typeface rubik_reg = Typeface.createFromAsset(am,
				String.format(Locale.US, "fonts/%s", "Rubik-Regular.ttf"));

		Typeface rubik_bold = Typeface.createFromAsset(am,
				String.format(Locale.US, "fonts/%s", "Rubik-Bold.ttf"));

		_actionBarNavigationIcon = (ImageView) findViewById(R.id.ivHamburgerIcon);
		_actionBarLogo = (ImageView) findViewById(R.id.ivActionBarLogo);
		_actionBarTitle = (TextView) findViewById(R.id.tvActionBarTitle);
		_actionBarOverflowIcon = (ImageView) findViewById(R.id.ivOverFlowIcon);
		_actionBarTitle.setTypeface(rubik_reg);
		_actionBarUnitType = (TextView) findViewById(R.id.tvUnitType);
		_actionBarUnitType.setTypeface(rubik_bold);

		RelativeLayout.LayoutParams unitTypeParams = (RelativeLayout.LayoutParams) _actionBarUnitType.getLayoutParams();
		// The unit type label starts at 47% of the width, for example round(1080 × 0.47) = 508
		// pixels.
		unitTypeParams.leftMargin = (int)Math.round(_deviceScreenWidth * 0.47);
		_actionBarUnitType.setLayoutParams(unitTypeParams);

		RelativeLayout.LayoutParams actionBarIconLayoutParams = (RelativeLayout.LayoutParams) _actionBarNavigationIcon.getLayoutParams();
		// Icon width scales with screen width and height with screen height, so the icon's
		// proportions follow the screen's.
		actionBarIconLayoutParams.width = (int) (ACTION_BAR_NAV_ICON_WIDTH_SCALE * _deviceScreenWidth);
		actionBarIconLayoutParams.height = (int) (ACTION_BAR_NAV_ICON_HEIGHT_SCALE * _deviceScreenHeight);
		_actionBarNavigationIcon.setLayoutParams(actionBarIconLayoutParams);


		RelativeLayout.LayoutParams actionBarOverflowIconLayoutParams = (RelativeLayout.LayoutParams) _actionBarOverflowIcon.getLayoutParams();
		actionBarOverflowIconLayoutParams.width = (int) (ACTION_BAR_OVERFLOW_ICON_WIDTH_SCALE * _deviceScreenWidth);
		actionBarOverflowIconLayoutParams.height = (int) (ACTION_BAR_OVERFLOW_ICON_HEIGHT_SCALE * _deviceScreenHeight);
		_actionBarOverflowIcon.setLayoutParams(actionBarOverflowIconLayoutParams);

		RelativeLayout.LayoutParams logoLayoutParams = (RelativeLayout.LayoutParams) _actionBarLogo.getLayoutParams();
		logoLayoutParams.height = (int)(MENU_LOGO_HEIGHT_SCALE * _deviceScreenHeight);

		_actionBarLogo.setLayoutParams(logoLayoutParams);

		ImageView menuLogo = (ImageView)findViewById(R.id.ivMenuLogo);
		RelativeLayout.LayoutParams menuLogoLayoutParams = (RelativeLayout.LayoutParams) menuLogo.getLayoutParams();
		menuLogoLayoutParams.height = (int)(MENU_LOGO_HEIGHT_SCALE * _deviceScreenHeight);
		menuLogo.setLayoutParams(menuLogoLayoutParams);

		RelativeLayout logoHeader = (RelativeLayout) findViewById(R.id.rlLogoHeader);
		FrameLayout.LayoutParams logoHeaderLayoutParams = (FrameLayout.LayoutParams)logoHeader.getLayoutParams();
		logoHeaderLayoutParams.height = (int)(MENU_LOGO_HEADER_HEIGHT_SCALE * _deviceScreenHeight);
		logoHeader.setLayoutParams(logoHeaderLayoutParams);

		RelativeLayout menuArea = (RelativeLayout)findViewById(R.id.rlMenuArea);
		FrameLayout.LayoutParams menuAreaLayoutParams = (FrameLayout.LayoutParams)menuArea.getLayoutParams();
		// The menu area starts just below the logo header, using the same scale, and stops a
		// scaled margin above the bottom.
		menuAreaLayoutParams.topMargin = (int)(MENU_LOGO_HEADER_HEIGHT_SCALE * _deviceScreenHeight);
		menuAreaLayoutParams.bottomMargin = (int)(MENU_AREA_BOTTOM_MARGIN_SCALE * _deviceScreenHeight);
		menuArea.setLayoutParams(menuAreaLayoutParams);

		LinearLayout selectHeader = (LinearLayout)findViewById(R.id.llSelectHeader);
		RelativeLayout.LayoutParams selectHeaderLayoutParams =
				(RelativeLayout.LayoutParams)selectHeader.getLayoutParams();
		selectHeaderLayoutParams.height = (int)(MENU_SELECT_HEADER_HEIGHT_SCALE * _deviceScreenHeight);
		selectHeader.setLayoutParams(selectHeaderLayoutParams);

		ListView unitsList = (ListView)findViewById(R.id.lvGarbeliaUnits);
		RelativeLayout.LayoutParams unitsListLayoutParams = (RelativeLayout.LayoutParams)unitsList.getLayoutParams();
		// The device list gets about 34.5% of screen height, for example (int)(0.3451 × 1920) =
		// 662 pixels.
		unitsListLayoutParams.height = (int)(MENU_UNITS_LIST_HEIGHT_SCALE * _deviceScreenHeight);
		unitsList.setLayoutParams(unitsListLayoutParams);

		Button addUnitButton = (Button)findViewById(R.id.btnAddGarbeliaUnit);
		RelativeLayout.LayoutParams addUnitButtonLayoutParams = (RelativeLayout.LayoutParams)addUnitButton.getLayoutParams();
		addUnitButtonLayoutParams.topMargin = (int)(MENU_ADD_BUTTON_TOP_MARGIN_SCALE * _deviceScreenHeight);
		addUnitButton.setLayoutParams(addUnitButtonLayoutParams);

		RelativeLayout globalSettingsLayout = (RelativeLayout)findViewById(R.id.rlGlobalSettings);
		FrameLayout.LayoutParams globalSettingsLayoutParams = (FrameLayout.LayoutParams)globalSettingsLayout.getLayoutParams();
		globalSettingsLayoutParams.height = (int)(MENU_SETTINGS_HEADER_HEIGHT_SCALE * _deviceScreenHeight);
		globalSettingsLayout.setLayoutParams(globalSettingsLayoutParams);

		ImageView settingsMenuIcon = (ImageView)findViewById(R.id.ivSettingsMenu);
		RelativeLayout.LayoutParams settingsMenuIconLayoutParams =
				(RelativeLayout.LayoutParams)settingsMenuIcon.getLayoutParams();
		settingsMenuIconLayoutParams.leftMargin = (int)(MENU_SETTINGS_CARET_LEFT_MARGIN_SCALE * _deviceScreenWidth);
		settingsMenuIcon.setLayoutParams(settingsMenuIconLayoutParams);

		TextView selectUnitHeading = (TextView)findViewById(R.id.tvSelectUnitHeading);
		selectUnitHeading.setTypeface(rubik_bold);

		TextView settingsMenuText = (TextView)findViewById(R.id.tvSettingsMenu);
		settingsMenuText.setTypeface(rubik_reg);

		TextView appVersionDescription = (TextView)findViewById(R.id.tvAppVersionDescription);
		TextView appVersionValue = (TextView)findViewById(R.id.tvAppVersionValue);
		appVersionDescription.setTypeface(rubik_reg);
		appVersionDescription.setAlpha(0.5f);
		appVersionValue.setTypeface(rubik_reg);
        appVersionValue.setText(getAppVersion());

		TextView aylaVersionDescription = (TextView)findViewById(R.id.tvAylaVersionDescription);
		TextView aylaVersionValue = (TextView)findViewById(R.id.tvAylaVersionValue);
		aylaVersionDescription.setTypeface(rubik_reg);
		aylaVersionDescription.setAlpha(0.5f);
		aylaVersionValue.setTypeface(rubik_reg);
		aylaVersionValue.setText("5.8.01");

		mFlowLayout = (LinearLayout) findViewById(R.id.llFlow);
		LinearLayout.LayoutParams flowWidthParams = (LinearLayout.LayoutParams) mFlowLayout.getLayoutParams();
		// Each tab takes a quarter of the screen width, so four visible tabs fill the bar exactly.
		flowWidthParams.width = (int) (TAB_WIDTH * size.x);
		mFlowLayout.setLayoutParams(flowWidthParams);
		mFlowLayout.setOnClickListener(this);

		TextView flowTabText = (TextView)findViewById(R.id.tvFlowTab);
		flowTabText.setTypeface(rubik_reg);

		ImageView flowIcon = (ImageView) findViewById(R.id.ivFlowTab);
		LinearLayout.LayoutParams flowIconParams = (LinearLayout.LayoutParams) flowIcon.getLayoutParams();
		flowIconParams.width = (int) (TAB_ICON_WIDTH_SCALE * size.x);
		flowIconParams.height = (int) (TAB_ICON_HEIGHT_SCALE * size.y);
		flowIcon.setLayoutParams(flowIconParams);

		mFilterLayout = (LinearLayout) findViewById(R.id.llFilterTab);
		LinearLayout.LayoutParams filterWidthParams = (LinearLayout.LayoutParams) mFilterLayout.getLayoutParams();
		filterWidthParams.width = (int) (TAB_WIDTH * size.x);
		mFilterLayout.setLayoutParams(filterWidthParams);
		mFilterLayout.setOnClickListener(this);

		TextView filterText = (TextView)findViewById(R.id.tvFilter);
		filterText.setTypeface(rubik_reg);

		ImageView filterIcon = (ImageView) findViewById(R.id.ivFilter);
		LinearLayout.LayoutParams filterIconParams = (LinearLayout.LayoutParams) filterIcon.getLayoutParams();
		filterIconParams.width = (int) (TAB_ICON_WIDTH_SCALE * size.x);
		filterIconParams.height = (int) (TAB_ICON_HEIGHT_SCALE * size.y);
		filterIcon.setLayoutParams(filterIconParams);

		mBypassLayout = (LinearLayout) findViewById(R.id.llByPass);
		LinearLayout.LayoutParams bypassWidthParams = (LinearLayout.LayoutParams) mBypassLayout.getLayoutParams();
		bypassWidthParams.width = (int) (TAB_WIDTH * size.x);
		mBypassLayout.setLayoutParams(bypassWidthParams);
		mBypassLayout.setOnClickListener(this);

		TextView bypassText = (TextView)findViewById(R.id.tvBypassTab);
		bypassText.setTypeface(rubik_reg);

		ImageView bypassIcon = (ImageView) findViewById(R.id.ivBypassTab);
		LinearLayout.LayoutParams bypassIconParams = (LinearLayout.LayoutParams) bypassIcon.getLayoutParams();
		bypassIconParams.width = (int) (TAB_ICON_WIDTH_SCALE * size.x);
		bypassIconParams.height = (int) (TAB_ICON_HEIGHT_SCALE * size.y);
		bypassIcon.setLayoutParams(bypassIconParams);

		mHealthLayout = (LinearLayout) findViewById(R.id.llHealthTab);
		LinearLayout.LayoutParams healthWidthParams = (LinearLayout.LayoutParams) mHealthLayout.getLayoutParams();
		healthWidthParams.width = (int) (TAB_WIDTH * size.x);
		mHealthLayout.setLayoutParams(healthWidthParams);
		mHealthLayout.setOnClickListener(this);

        TextView healthText = (TextView)findViewById(R.id.tvHealth);
		healthText.setTypeface(rubik_reg);

        ImageView healthIcon = (ImageView) findViewById(R.id.ivHealth);
		LinearLayout.LayoutParams healthIconParams = (LinearLayout.LayoutParams) healthIcon.getLayoutParams();
		// The health icon's width is reduced to two thirds of the standard icon width; its height
		// is unchanged.
		healthIconParams.width = (int) (TAB_ICON_WIDTH_SCALE * size.x * TAB_ICON_WIDTH_COMPENSATE_SCALE);
		healthIconParams.height = (int) (TAB_ICON_HEIGHT_SCALE * size.y);
		healthIcon.setLayoutParams(healthIconParams);

		mSaltLayout = (LinearLayout) findViewById(R.id.llSalt);
		LinearLayout.LayoutParams saltWidthParams = (LinearLayout.LayoutParams) mSaltLayout.getLayoutParams();
		saltWidthParams.width = (int) (TAB_WIDTH * size.x);
		mSaltLayout.setLayoutParams(saltWidthParams);
		mSaltLayout.setOnClickListener(this);

		TextView saltText = (TextView)findViewById(R.id.tvSaltTab);
		saltText.setTypeface(rubik_reg);

		ImageView saltIcon = (ImageView) findViewById(R.id.ivSaltTab);
		LinearLayout.LayoutParams saltIconParams = (LinearLayout.LayoutParams) saltIcon.getLayoutParams();
		saltIconParams.width = (int) (TAB_ICON_WIDTH_SCALE * size.x);
		saltIconParams.height = (int) (TAB_ICON_HEIGHT_SCALE * size.y);
		saltIcon.setLayoutParams(saltIconParams);

		mImpactLayout = (LinearLayout) findViewById(R.id.llImpactTab);
		LinearLayout.LayoutParams impactWidthParams = (LinearLayout.LayoutParams) mImpactLayout.getLayoutParams();
		impactWidthParams.width = (int) (TAB_WIDTH * size.x);
		mImpactLayout.setLayoutParams(impactWidthParams);
		mImpactLayout.setOnClickListener(this);

		TextView impactText = (TextView)findViewById(R.id.tvImpact);
		impactText.setTypeface(rubik_reg);

		ImageView impactIcon = (ImageView) findViewById(R.id.ivImpact);
		LinearLayout.LayoutParams impactIconParams = (LinearLayout.LayoutParams) impactIcon.getLayoutParams();
		impactIconParams.width = (int) (TAB_ICON_WIDTH_SCALE * size.x);
		impactIconParams.height = (int) (TAB_ICON_HEIGHT_SCALE * size.y);
		impactIcon.setLayoutParams(impactIconParams);

		// The layout kept in mHelpLayout is the device tab view, and selectGarbeliaTabById colours
		// it as the device tab.
		mHelpLayout = (LinearLayout) findViewById(R.id.llDeviceTab);
		LinearLayout.LayoutParams deviceWidthParams = (LinearLayout.LayoutParams) mHelpLayout.getLayoutParams();
		deviceWidthParams.width = (int) (TAB_WIDTH * size.x);
		mHelpLayout.setLayoutParams(deviceWidthParams);
		mHelpLayout.setOnClickListener(this);

		TextView deviceText = (TextView)findViewById(R.id.tvDevice);
		deviceText.setTypeface(rubik_reg);

		ImageView deviceIcon = (ImageView) findViewById(R.id.ivDevice);
		LinearLayout.LayoutParams deviceIconParams = (LinearLayout.LayoutParams) deviceIcon.getLayoutParams();
		deviceIconParams.width = (int) (TAB_ICON_WIDTH_SCALE * size.x);
		deviceIconParams.height = (int) (TAB_ICON_HEIGHT_SCALE * size.y);
		deviceIcon.setLayoutParams(deviceIconParams);

		mTabController = (LinearLayout) findViewById(R.id.llGarbeliaTabs);
		FrameLayout.LayoutParams tabHeightParams = (FrameLayout.LayoutParams) mTabController.getLayoutParams();
		// The tab bar is 9.24% of screen height, for example (int)(0.0924 × 1920) = 177 pixels.
		// The content frame's bottom margin is set to the same value so fragments are not covered
		// by the bar.
		tabHeightParams.height = (int) (TAB_CONTROLLER_HEIGHT_SCALE * size.y);
		_tabControllerHeight = tabHeightParams.height;
		mTabController.setLayoutParams(tabHeightParams);

		mContentArea = (FrameLayout) findViewById(R.id.flContentArea);
		FrameLayout.LayoutParams content_area_params = (FrameLayout.LayoutParams) mContentArea.getLayoutParams();
		content_area_params.bottomMargin = _tabControllerHeight;
		mContentArea.setLayoutParams(content_area_params);

		_drawerLayout = (DrawerLayout) findViewById(R.id.dlGarbeliaControllerDrawer);
		if(_drawerLayout != null) {
			Log.w(LOG_TAG,"initGarbelia: setting up the drawer toggle");
			// Toggle overrides: highlight the current device when the drawer opens, and rebuild
			// the list when the drawer state changes.
			_drawerToggle = new ActionBarDrawerToggle(this, _drawerLayout, R.string.drawer_open, R.string.drawer_close) {
			@Override
			public void onDrawerOpened(View drawerView) {
				Log.w(LOG_TAG,"onDrawerOpened");
				MainActivity.this.onDrawerOpened();

				// Highlights the row of the current device. getChildAt counts visible rows and
				// returns null for rows not laid out, so a device scrolled out of view is not
				// highlighted.
				for (AylaDevice aDevice : _deviceList) {
					if (aDevice.getDsn().equals(_deviceKey)) {
						int current_device_index = _deviceList.indexOf(aDevice);
						Log.w(LOG_TAG, "onDrawerOpened: found current device " + aDevice.getProductName() + " in the drawer list at position " + current_device_index);
						if(_drawerListView.getChildAt(current_device_index) != null) {
							_drawerListView.getChildAt(current_device_index).setSelected(true);
							_drawerListView.getChildAt(current_device_index).setBackgroundColor(
									getResources().getColor(R.color.azure));
						}
						break;
					}
				}
			}

			@Override
			public void onDrawerStateChanged(int newState) {
				// On a state change, while the drawer is not open and no programmatic open is in
				// progress, rebuilds both lists from the data model and rebinds a new adapter. The
				// base toggle is told about the change only in that same case.
				if(! _ignoreDrawerToggles && (! isDrawerMenuOpen())){
					Log.w(LOG_TAG,"onDrawerStateChanged: new state " + newState);
					super.onDrawerStateChanged(newState);

					_deviceList.clear();
					_garbeliaDeviceMasterList.clear();

					// If the data model reports no devices, both lists stay empty and the drawer
					// shows no rows.
					boolean foundGarbeliaDevices = _dataModel.getGarbeliaDevices();
					if(foundGarbeliaDevices) {
						int position = 0;
						for (Object o : _dataModel.getDeviceKeys()) {
							_garbeliaDeviceMasterList.put(position, o.toString());
							_deviceList.add(_dataModel.getGarbeliaDevice(o.toString()).getDevice());
							position++;
						}
						Collections.sort(_deviceList, new Comparator<AylaDevice>() {
							@Override
							public int compare(AylaDevice d1, AylaDevice d2) {
								return d1.getFriendlyName().compareTo(d2.getFriendlyName());
							}
						});
					}
					if (_drawerListView == null) {
						_drawerListView = (ListView) findViewById(R.id.lvGarbeliaUnits);
					}
					// A new adapter is created each time rather than refreshing the old one, so
					// rows always show the freshly sorted list.
					_garbeliaDeviceMenuListAdapter = new GarbeliaDeviceMenuListAdapter(_theInstance, _deviceList);
					_drawerListView.setAdapter(_garbeliaDeviceMenuListAdapter);
				}
				else {
					Log.e(LOG_TAG, "onDrawerStateChanged: ignoring");
				}
			}

				@Override
				public void onDrawerClosed(View drawerView) {
					Log.w(LOG_TAG,"onDrawerClosed");
					MainActivity.this.onDrawerClosed();
				}
			};

			// Registers the toggle as the drawer's listener; without it none of the overrides
			// above would run.
			_drawerLayout.setDrawerListener(_drawerToggle);
		}

		_actionBarNavigationIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ignored while the drawer is open. Otherwise it goes back when a back arrow is
				// shown, and opens or closes the drawer when the hamburger is shown.
				if (isDrawerMenuOpen()) {
					Log.w(LOG_TAG, "onClick: ignoring while left drawer menu is open");
				} else if (_navigationIconIsBackArrow) {
					Log.w(LOG_TAG, "onClick: back arrow");
					onBackPressed();
				} else {
					if (_drawerLayout != null) {
						if (_drawerLayout.isDrawerOpen(Gravity.START | Gravity.LEFT)) {
							Log.w(LOG_TAG, "onClick: navigation icon, close drawer menu");
							_drawerLayout.closeDrawers();
						} else {
							Log.w(LOG_TAG, "onClick: navigation icon, open drawer menu");
							_drawerLayout.openDrawer(Gravity.START | Gravity.LEFT);
						}
					} else {
						Log.w(LOG_TAG, "onClick: drawer menu not setup");
					}
				}
			}
		});

		_drawerListView = (ListView)findViewById(R.id.lvGarbeliaUnits);

		Button addDeviceButton = (Button)findViewById(R.id.btnAddGarbeliaUnit);
		addDeviceButton.setTypeface(rubik_reg);
		// Closes the drawer. Unless system setup is already visible, hides the tab bar and pushes
		// a new setup fragment with this activity as its communicator.
		addDeviceButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_drawerLayout.closeDrawers();
				Fragment systemSetupFrag = getSupportFragmentManager().findFragmentByTag(SYSTEM_SETUP_TAG);
				if(systemSetupFrag != null && systemSetupFrag.isVisible()) {
					Log.w(LOG_TAG,"onClick: system setup fragment already showing");
				}
				else {
					Log.w(LOG_TAG,"onClick: add unit");
					showGarbeliaController(false);
					_systemSetupFragment = GarbeliaSystemSetupFragment.newInstance(MainActivity.class.getSimpleName());
					_systemSetupFragment.setCommunicator(_theInstance);
					pushFragmentWithTag(_systemSetupFragment, SYSTEM_SETUP_TAG);
				}
			}
		});

		RelativeLayout globalSettings = (RelativeLayout)findViewById(R.id.rlGlobalSettings);
		// Closes the drawer. Unless settings is already visible, hides the tab bar and pushes the
		// settings fragment.
		globalSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_drawerLayout.closeDrawers();
				Fragment settingsFrag = getSupportFragmentManager().findFragmentByTag(SETTINGS_TAG);
				if(settingsFrag != null && settingsFrag.isVisible()) {
					Log.w(LOG_TAG,"onClick: global settings already showing");
				}
				else {
					Log.i(LOG_TAG, "onClick: global settings:");
					showGarbeliaController(false);
					pushFragmentWithTag(GarbeliaSettingsFragment.newInstance(), SETTINGS_TAG);
				}
			}
		});

		// Tabs start unselected; selecting the home tab later colours one of them as selected.
		mFlowLayout.setBackgroundColor(getResources().getColor(R.color.unselected_tab));
		mBypassLayout.setBackgroundColor(getResources().getColor(R.color.unselected_tab));
		mSaltLayout.setBackgroundColor(getResources().getColor(R.color.unselected_tab));
		mHelpLayout.setBackgroundColor(getResources().getColor(R.color.unselected_tab));

		// Discovery runs once per sign-in; showLoginDialog and onDestroy clear _uiInitialized. A
		// later call, for example back from all-devices with no device key, only returns to the
		// home screen.
		if (!_uiInitialized) {
			_uiInitialized = true;

			// A first immediate check; the list is populated here if the data model already knows
			// the devices.
			boolean foundGarbeliaDevices = _dataModel.getGarbeliaDevices();
			if (!foundGarbeliaDevices) {
				_garbeliaDeviceMasterList.clear();
				Log.w(LOG_TAG, "initGarbelia: no devices found for account, run a background thread, check once a second for 15 seconds");
				showWaitDialog(R.string.please_wait, R.string.look_for_garbelia_device);
				// The first retry runs after 1 second. checkDevicesRunnable repeats every second
				// and calls one of the two callbacks on success or after its last try.
				checkDevicesHandler.postDelayed(
						new checkDevicesRunnable(this, _dataModel, new waitFoDevicesListener() {
							@Override
							void onDevicesFoundSuccess() {
								dismissWaitDialog();
								Log.w(LOG_TAG, "initGarbelia(onDevicesFoundSuccess):");
								_uiInitialized = true;
								processFoundDevices();
							}

							// Marks the account as having no devices, dismisses the wait dialog
							// and pushes system setup so the user can add one.
							@Override
							void onDevicesFoundFailure() {
								dismissWaitDialog();
								_noDevicesMode = true;
								_signedInWithNoDevices = true;
								Log.w(LOG_TAG, "initGarbelia(onDevicesFoundFailure): Account has no device");
								showGarbeliaController(false);
								_systemSetupFragment = GarbeliaSystemSetupFragment.newInstance(MainActivity.class.getSimpleName());
								_systemSetupFragment.setCommunicator(_theInstance);
								pushFragmentWithTag(_systemSetupFragment, SYSTEM_SETUP_TAG);
							}
						}),
						1000);
			} else {
				Log.w(LOG_TAG, "initGarbelia: found devices on first check");
				processFoundDevices();
			}
		} else {
			// UI already initialized: only the current device's home tab is shown again.
			gotoGarbeliaHomeScreen();
		}
	}

	/**
	 * The drawer is checked on the start edge; false if the drawer layout was never found.
	 */
	public boolean isDrawerMenuOpen() {
		return _drawerLayout != null && _drawerLayout.isDrawerOpen(Gravity.START|Gravity.LEFT);
	}

	/**
	 * Shows or hides the tab bar and moves the content frame's bottom margin with it, so pages
	 * such as setup and settings can use the full height.
	 */
	public void showGarbeliaController(boolean isVisible) {
		showTabController(isVisible);

		FrameLayout.LayoutParams content_area_params = (FrameLayout.LayoutParams) mContentArea.getLayoutParams();
		if (isVisible) {
			content_area_params.bottomMargin = _tabControllerHeight;
		} else {
			content_area_params.bottomMargin = 0;
		}
		mContentArea.setLayoutParams(content_area_params);
	}

	/**
	 * Both drawer events invalidate the options menu, so onPrepareOptionsMenu runs again.
	 */
	private void onDrawerOpened() {
		supportInvalidateOptionsMenu();
	}

	private void onDrawerClosed() {
		supportInvalidateOptionsMenu();
	}

	/**
	 * A disabled drawer is locked closed, so swipes cannot open it either.
	 */
	public void enableDrawerMenu(boolean enable) {
		if (_drawerLayout != null) {
			_drawerLayout.setEnabled(enable);
			_drawerLayout.setDrawerLockMode(enable ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		}
	}

	/**
	 * Fills map keys 0..n-1 and the drawer list from the data model, sorts the list by friendly
	 * name, binds the drawer adapter and row clicks, makes the first sorted device current and
	 * shows its home tab. Both callers reach it only after getGarbeliaDevices() has returned true,
	 * which it relies on when it reads _deviceList.get(0).
	 */
	private void processFoundDevices() {
		int position = 0;
		_deviceList.clear();
		for(Object o : _dataModel.getDeviceKeys()) {
			_garbeliaDeviceMasterList.put(position,o.toString());
			_deviceList.add(_dataModel.getGarbeliaDevice(o.toString()).getDevice());
			position++;
		}
		Collections.sort(_deviceList, new Comparator<AylaDevice>()
		{
			@Override
			public int compare(AylaDevice d1, AylaDevice d2)
			{
				return d1.getFriendlyName().compareTo(d2.getFriendlyName());
			}
		});

		_drawerListView = (ListView)findViewById(R.id.lvGarbeliaUnits);
		_garbeliaDeviceMenuListAdapter = new GarbeliaDeviceMenuListAdapter(_theInstance, _deviceList);
		_drawerListView.setAdapter(_garbeliaDeviceMenuListAdapter);
		_drawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Clears every visible row's highlight before the new choice; the drawer closes
				// whatever was clicked.
				for(int index=0; index < _drawerListView.getChildCount(); index++) {
					_drawerListView.getChildAt(index).setBackgroundColor(getResources().getColor(android.R.color.transparent));
				}

				// The adapter position follows the sorted _deviceList, not the map's positions.
				AylaDevice aDevice =  (AylaDevice)_garbeliaDeviceMenuListAdapter.getItem(position);
				if(aDevice != null){
					Log.w(LOG_TAG, "onClick: selecting garbelia device " + aDevice.getFriendlyName());
					// Choosing a device allows the water-properties message to appear again for
					// that device.
					_showMessageIfWaterPropertiesNotSet = true;
					_deviceKey = aDevice.getDsn();
					gotoGarbeliaHomeScreen();
					view.clearFocus();
				}
				_drawerLayout.closeDrawers();
			}
		});


		Log.w(LOG_TAG, "processFoundDevices: garbelia devices master list - " + _garbeliaDeviceMasterList.toString());
		// The first device in alphabetical order becomes current.
		_deviceKey = _deviceList.get(0).getDsn();
		Log.w(LOG_TAG, "processFoundDevices: have at least one device, setting current to " + _deviceKey);
		gotoGarbeliaHomeScreen();
		// After layout, with more than one device, the drawer is opened so the user can pick, and
		// the first visible row is highlighted.
		_drawerListView.post(new Runnable() {
			@Override
			public void run() {
				if(_drawerLayout != null && _garbeliaDeviceMasterList.size() > 1) {
					Log.e(LOG_TAG, "_drawerListView(post): account has more than one device");
					Log.e(LOG_TAG, "_drawerListView(post): open the drawer menu");
					_ignoreDrawerToggles = true;
					_drawerLayout.openDrawer(Gravity.START | Gravity.LEFT);
					_ignoreDrawerToggles = false;
                    if(_drawerListView.getChildAt(0) != null) {
                        Log.e(LOG_TAG, "_drawerListView(post): setting the selected garbelia device");
                        _drawerListView.getChildAt(0).setSelected(true);
                        _drawerListView.getChildAt(0).setBackgroundColor(getResources().getColor(R.color.azure));
                    }
                }
			}
		});

	}

	/**
	 * Shows the tab bar, then picks the tab set and home tab from the current device's type:
	 * purifier → filter tab, softener → flow tab. An unknown type blanks the unit label and
	 * selects no tab. _lastTabSelected is updated so onClick ignores a tap on the home tab that is
	 * already open.
	 */
	private void gotoGarbeliaHomeScreen() {
		showTabController(true);
		switch (_dataModel.getDeviceType(_deviceKey)) {
			case PURIFIER:
				Log.w(LOG_TAG, "gotoGarbeliaHome: navigating to water filtered now home screen");
				showPurifierTabs();
				setActionBarUnitType(getString(R.string.garbelia_purifier_system_designator));
				// Recorded before selecting, so onClick treats the filter tab as already chosen.
				_lastTabSelected = R.id.llFilterTab;
				selectGarbeliaTabById(R.id.llFilterTab);
				break;

			case SOFTENER:
				Log.w(LOG_TAG, "gotoGarbeliaHome: navigating to water flow usage now home screen");
				showSoftenerTabs();
				setActionBarUnitType(getString(R.string.garbelia_softener_system_designator));
				_lastTabSelected = R.id.llFlow;
				selectGarbeliaTabById(R.id.llFlow);
				break;

			// No tab is selected, so the content frame keeps whatever was shown before.
			case UNKNOWN:
				Log.e(LOG_TAG, "gotoGarbeliaHome: unknown garbelia device type");
				setActionBarUnitType("");
				break;

			default:
				break;
		}
	}

	public void openDrawerMenu() {
		if (_drawerLayout != null) {
			_drawerLayout.openDrawer(Gravity.START|Gravity.LEFT);
		}
	}

	/**
	 * Only the bar's visibility changes; showGarbeliaController also adjusts the content margin.
	 */
	public void showTabController(boolean isVisible) {

		int visibleMode = isVisible ? View.VISIBLE : View.GONE;
		mTabController.setVisibility(visibleMode);

	}

	/**
	 * Passing true enables the tab and draws its direct image and text children at full opacity;
	 * false disables it and dims those children to 30%. Deeper descendants and other child view
	 * types are left as they are.
	 */
	public static void enableTabControllerTab(boolean disable, LinearLayout tab) {
		float alpha;
		View child_view;
		tab.setEnabled(disable);
		for (int child = 0; child < tab.getChildCount(); child++) {
			child_view = tab.getChildAt(child);
			if (child_view != null && (child_view instanceof ImageView || child_view instanceof TextView)) {
				if (disable)
					alpha = 1.0f; else
					alpha = 0.3f;
				child_view.setAlpha(alpha);
			}
		}
	}

	/**
	 * Empties the back stack, then colours the chosen tab, sets the action-bar colour and pushes
	 * that tab's fragment, so every tab page is the only back-stack entry. onBackPressed relies on
	 * that depth of 1 to finish the app from a tab. Unknown ids leave the stack empty.
	 */
	public void selectGarbeliaTabById(int garbelia_tab_id) {

		// Must come first: pushing on top of an old stack would break the depth-1 assumption in
		// onBackPressed.
		popBackstackToRoot();
		_actionBarUnitType.setTextColor(getResources().getColor(R.color.cul_mint_green));
		// The unit type label is hidden by default and shown again only for the flow and filter
		// tabs below.
		_actionBarUnitType.setVisibility(View.GONE);

		switch (garbelia_tab_id) {
			case R.id.llFlow:
				Log.w(LOG_TAG, "selectGarbeliaTabById: selecting flow tab");
				_actionBarUnitType.setVisibility(View.VISIBLE);
				updateActionBar(R.id.llFlow);
				mFlowLayout.setBackgroundColor(getResources().getColor(R.color.selected_tab));
				mBypassLayout.setBackgroundColor(getResources().getColor(R.color.unselected_tab));
				mSaltLayout.setBackgroundColor(getResources().getColor(R.color.unselected_tab));
				mHelpLayout.setBackgroundColor(getResources().getColor(R.color.unselected_tab));
				pushFragmentWithTag(GarbeliaFlowFragment.newInstance(), FLOW_TAG);
				break;
			case R.id.llByPass:
				Log.w(LOG_TAG, "selectGarbeliaTabById: selecting bypass tab");
				updateActionBar(R.id.llByPass);
				mBypassLayout.setBackgroundColor(getResources().getColor(R.color.selected_tab));
				mFlowLayout.setBackgroundColor(getResources().getColor(R.color.unselected_tab));
				mSaltLayout.setBackgroundColor(getResources().getColor(R.color.unselected_tab));
				mHelpLayout.setBackgroundColor(getResources().getColor(R.color.unselected_tab));
				pushFragmentWithTag(GarbeliaByPassFragment.newInstance(), BYPASS_TAG);
				break;
			case R.id.llSalt:
				updateActionBar(R.id.llSalt);
				Log.w(LOG_TAG, "selectGarbeliaTabById: selecting salt tab");
				mSaltLayout.setBackgroundColor(getResources().getColor(R.color.selected_tab));
				mBypassLayout.setBackgroundColor(getResources().getColor(R.color.unselected_tab));
				mFlowLayout.setBackgroundColor(getResources().getColor(R.color.unselected_tab));
				mHelpLayout.setBackgroundColor(getResources().getColor(R.color.unselected_tab));
				pushFragmentWithTag(GarbeliaSaltFragment.newInstance(), SALT_TAG);
				break;
			case R.id.llFilterTab:
				Log.w(LOG_TAG, "selectGarbeliaTabById: selecting filter tab");
				_actionBarUnitType.setVisibility(View.VISIBLE);
				updateActionBar(R.id.llFilterTab);
				mFilterLayout.setBackgroundColor(getResources().getColor(R.color.selected_tab));
				mHealthLayout.setBackgroundColor(getResources().getColor(R.color.unselected_tab));
				mImpactLayout.setBackgroundColor(getResources().getColor(R.color.unselected_tab));
				mHelpLayout.setBackgroundColor(getResources().getColor(R.color.unselected_tab));
				pushFragmentWithTag(GarbeliaFilterFragment.newInstance(), FILTER_TAG);
				break;
			case R.id.llHealthTab:
				Log.w(LOG_TAG, "selectGarbeliaTabById: selecting health tab");
				updateActionBar(R.id.llHealthTab);
				mFilterLayout.setBackgroundColor(getResources().getColor(R.color.unselected_tab));
				mHealthLayout.setBackgroundColor(getResources().getColor(R.color.selected_tab));
				mImpactLayout.setBackgroundColor(getResources().getColor(R.color.unselected_tab));
				mHelpLayout.setBackgroundColor(getResources().getColor(R.color.unselected_tab));

				// The info icon sets this to false, and set_showHealthNumbers lets a fragment
				// switch to the numbers page.
				if (_showHealthNumbers) {
					pushFragmentWithTag(GarbeliaHealthNumbersFragment.newInstance(), HEALTH_NUMBERS_TAG);
				} else {
					pushFragmentWithTag(GarbeliaHealthFragment.newInstance(), HEALTH_TAG);
				}
				break;
			case R.id.llImpactTab:
				Log.w(LOG_TAG, "selectGarbeliaTabById: selecting impact tab");
				updateActionBar(R.id.llImpactTab);
				mFilterLayout.setBackgroundColor(getResources().getColor(R.color.unselected_tab));
				mHealthLayout.setBackgroundColor(getResources().getColor(R.color.unselected_tab));
				mImpactLayout.setBackgroundColor(getResources().getColor(R.color.selected_tab));
				mHelpLayout.setBackgroundColor(getResources().getColor(R.color.unselected_tab));
				pushFragmentWithTag(GarbeliaImpactFragment.newInstance(), IMPACT_TAG);
				break;
			case R.id.llDeviceTab:
				updateActionBar(R.id.llDeviceTab);
				Log.w(LOG_TAG, "selectGarbeliaTabById: selecting device tab");
				mHelpLayout.setBackgroundColor(getResources().getColor(R.color.selected_tab));
				mSaltLayout.setBackgroundColor(getResources().getColor(R.color.unselected_tab));
				mBypassLayout.setBackgroundColor(getResources().getColor(R.color.unselected_tab));
				mFlowLayout.setBackgroundColor(getResources().getColor(R.color.unselected_tab));
				mFilterLayout.setBackgroundColor(getResources().getColor(R.color.unselected_tab));
				mHealthLayout.setBackgroundColor(getResources().getColor(R.color.unselected_tab));
				mImpactLayout.setBackgroundColor(getResources().getColor(R.color.unselected_tab));
				pushFragmentWithTag(GarbeliaDeviceFragment.newInstance(), DEVICE_TAG);
				break;
			default:
				break;

		}
	}

	/**
	 * Softener devices get flow, bypass and salt; purifier devices get filter, health and impact.
	 * The device tab's visibility is not changed by either method.
	 */
	public void showSoftenerTabs() {
		mFilterLayout.setVisibility(View.GONE);
		mFlowLayout.setVisibility(View.VISIBLE);
		mHealthLayout.setVisibility(View.GONE);
		mBypassLayout.setVisibility(View.VISIBLE);
		mImpactLayout.setVisibility(View.GONE);
		mSaltLayout.setVisibility(View.VISIBLE);
	}

	public void showPurifierTabs() {
		mFilterLayout.setVisibility(View.VISIBLE);
		mFlowLayout.setVisibility(View.GONE);
		mHealthLayout.setVisibility(View.VISIBLE);
		mBypassLayout.setVisibility(View.GONE);
		mImpactLayout.setVisibility(View.VISIBLE);
		mSaltLayout.setVisibility(View.GONE);
	}

	/**
	 * Ignores taps while the drawer is open and taps on the tab already selected. Otherwise it
	 * records the tab and restarts the 125 ms debounce.
	 */
	@Override
	public void onClick(View v) {
		if (isDrawerMenuOpen()) {
			Log.w(LOG_TAG, "onClick: ignoring controller presses, while left drawer menu is open");
		} else if (_lastTabSelected != v.getId()) {
			_lastTabSelected = v.getId();
			_debounceHandler.removeCallbacks(runnableCode);
			_debounceHandler.postDelayed(runnableCode, 125);
		} else {
			Log.i(LOG_TAG,"onClick: Tab " + _lastTabSelected + " already selected");
		}
	}

	/**
	 * Unlike onClick, it does not skip the tab already selected, so callers can reopen the current
	 * tab, for example health after the info icon resets its page.
	 */
	public void onClickById(final int viewId) {
		if (isDrawerMenuOpen()) {
			Log.w(LOG_TAG, "onClickById: ignoring controller presses, while left drawer menu is open");
		} else {
			_lastTabSelected = viewId;
			_debounceHandler.removeCallbacks(runnableCode);
			_debounceHandler.postDelayed(runnableCode, 125);
		}
	}

	/**
	 * Only ticks the item; callers handle any action.
	 */
	public void activateMenuItem(MenuItem item) {
		item.setChecked(true);
	}

	public void setActionBarBackground(int color) {
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setBackgroundDrawable(new ColorDrawable(getResources().getColor(color)));
		}
	}

	/**
	 * Turns on the custom view and sets the action-bar colour for the tab; flow and filter share
	 * one colour. Unknown ids keep the current background.
	 */
	public void updateActionBar(int tabId) {

		ActionBar ab = getSupportActionBar();
		if (ab != null) {

			ab.setDisplayShowCustomEnabled(true);

			switch (tabId) {
				case R.id.llFlow:
				case R.id.llFilterTab:
					ab.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.peacock_blue)));
					break;
				case R.id.llByPass:
					ab.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.bypass_off_action_bar)));
					break;
				case R.id.llSalt:
					ab.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.salt_ok_green_bg_start)));
					break;
				case R.id.llHealthTab:
					ab.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.blue_marguerite)));
					break;
				case R.id.llImpactTab:
					ab.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.bright_turquoise)));
					break;
				case R.id.llDeviceTab:
					ab.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.bahama_blue)));
					break;

				default:
					break;
			}
		} else {
			Log.e(LOG_TAG,"Unable to update ActionBar");
		}

	}

	/**
	 * Builds fresh session parameters on every call: app credentials and service type, LAN and
	 * data-stream options, log levels taken from LOG_PERMIT, the device SSID pattern, email
	 * subjects and per-language template ids, and device sorting. DeveloperOptions may then
	 * override fields, after which the app credentials are picked again for the final service type
	 * unless SSO login is on.
	 */
	public static AMAPCore.SessionParameters getAppParameters(Context context) {
		AMAPCore.SessionParameters sessionParameters = new AMAPCore.SessionParameters(context);

		sessionParameters.appId = "FIELD_APP_ID_PLACEHOLDER";
		sessionParameters.appSecret = "FIELD_APP_SECRET_PLACEHOLDER";

		// Select the service type (development or field)
		if ("field".equals("development")) {
			sessionParameters.serviceType = AylaSystemSettings.ServiceType.Development;
		} else {
			sessionParameters.serviceType = AylaSystemSettings.ServiceType.Field;
		}

		sessionParameters.viewModelProvider = new GarbeliaViewModelProvider();
		sessionParameters.appVersion = getAppVersion( context );
		sessionParameters.sessionName = "AMAPSession";
		sessionParameters.enableLANMode = true;
		// LAN mode is enabled for device traffic, but signing in over LAN is not allowed.
		sessionParameters.allowLANLogin = false;
		sessionParameters.allowDSS = true;
		// The data-stream service subscribes only to the datapoint subscription type.
		sessionParameters.dssSubscriptionTypes = new String[]{ AylaDSManager.AylaDSSubscriptionType.AylaDSSubscriptionTypeDatapoint.stringValue() };
		sessionParameters.loggingLevel = LOG_PERMIT;
		sessionParameters.fileLoggingLevel = LOG_PERMIT;
		sessionParameters.ssoLogin = false;

		// Accepts SSIDs that begin with one of three fixed prefixes followed by exactly 12
		// hexadecimal digits. Each alternative is anchored at the start, and none at the end, so
		// longer names with that start also match.
		sessionParameters.deviceSsidRegex = "^Culligan-[0-9A-Fa-f]{12}" + "|^T-Stat-[0-9A-Fa-f]{12}" + "|^Plug-[0-9A-Fa-f]{12}";

		//Subject of the account confirmation email
		sessionParameters.registrationEmailSubject = context.getResources().getString(
				R.string.account_confirm_email_subject);

        //Subject of the password recovery email
        sessionParameters.resetPasswordEmailSubject = context.getResources().getString(
                R.string.passwd_reset_email_subject);

		// Template ids end in the device language suffix. For example, a French device gives
		// garbelia_confirmation_fr, and an unsupported language falls back to _en.
		sessionParameters.registrationEmailTemplateId = "garbelia_confirmation_" + getDefaultLanguageCode();
        sessionParameters.resetPasswordEmailTemplateId = "garbelia_passwd_reset_" + getDefaultLanguageCode();

        if (sessionParameters.registrationEmailTemplateId == null) {
			sessionParameters.registrationEmailBodyHTML =
					context.getResources().getString(R.string.registration_email_body_html);
		} else {
			sessionParameters.registrationEmailBodyHTML = null;
		}

        if (sessionParameters.resetPasswordEmailTemplateId == null) {
            sessionParameters.resetPasswordEmailBodyHTML =
                    context.getResources().getString(R.string.registration_email_body_html);
        } else {
            sessionParameters.resetPasswordEmailBodyHTML = null;
        }

		// Uses the framework's default support address when nothing has set one.
		if (sessionParameters.logsEmailAddress == null) {
			sessionParameters.logsEmailAddress = AMAPCore.DEFAULT_SUPPORT_EMAIL_ADDRESS;
		}

		// Sort available devices by connectedAt and then dsn
		sessionParameters.deviceSortingDescriptors = new String[] { "connectedAt", "dsn" };

		// Developer options may change the service type, the SSO flag or other fields, so the
		// credential choice below runs after this call.
		DeveloperOptions.applyDevParameters( context, sessionParameters );

		if (!sessionParameters.ssoLogin) {
			if (sessionParameters.serviceType == AylaSystemSettings.ServiceType.Staging) {
				sessionParameters.appId = "APP_ID_PLACEHOLDER";
				sessionParameters.appSecret = "APP_SECRET_PLACEHOLDER";
			} else if (sessionParameters.serviceType == AylaSystemSettings.ServiceType.Field) {
				sessionParameters.appId = "FIELD_APP_ID_PLACEHOLDER";
				sessionParameters.appSecret = "FIELD_APP_SECRET_PLACEHOLDER";
			} else {
				if (!sessionParameters.ssoLogin) {
					sessionParameters.appId = "APP_ID_PLACEHOLDER";
					sessionParameters.appSecret = "APP_SECRET_PLACEHOLDER";
				}
			}
		}


		return sessionParameters;

	}

	/**
	 * Returns the device language if it is en, es or fr, otherwise en. For example, es → es and de
	 * → en; the device value is lower-cased before comparing.
	 */
	public static String getDefaultLanguageCode() {
		String defaultLanguage = Locale.getDefault().getLanguage();
		for (String code : supportedLanguages) {
			if (code.equals(defaultLanguage.toLowerCase())) {
				return code;
			}
		}
		return EMAIL_SUFFIX_ENGLISH_SUFFIX;
	}

	/**
	 * First non-null fragment whose user-visible hint is set, or null; onBackPressed uses it only
	 * for logging.
	 */
	Fragment getVisibleFragment() {
		List<Fragment> fragments = getSupportFragmentManager().getFragments();
		for (Fragment fragment : fragments) {
			if (fragment != null && fragment.getUserVisibleHint())
				return fragment;
		}
		return null;
	}

	/**
	 * Stored so onBackPressed can ask the sub view whether it is at its top URL.
	 */
	public void set_subFragment(GarbeliaSubFragment subFragment) {
		this._subFragment = subFragment;
	}

	/**
	 * Closes the drawer if it is open. Otherwise decides by back-stack depth: at depth 1 it
	 * finishes from the EULA or any tab page, returns from all-devices to the current device's
	 * home tab, and restores the tab bar for other menu pages. At depth 2 it takes the account
	 * page out of password change, and swallows back on a sub web page that is not at its top URL.
	 * Any case that does not return ends in the default back handling.
	 */
	@Override
	public void onBackPressed() {
		FragmentManager fm = getSupportFragmentManager();
		int bsc = fm.getBackStackEntryCount();
		if (isDrawerMenuOpen()) {
			Log.w(LOG_TAG, "onBackPressed: hamburger menu is open, just close it");
			_drawerLayout.closeDrawers();
		} else {
			Log.w(LOG_TAG, "onBackPressed: bsc - " + bsc);
			// With an empty back stack the visible fragment is only logged, and the default
			// handling below runs.
			if (bsc == 0) {
				Fragment frag = getVisibleFragment();
				if (frag != null) {
					Log.w(LOG_TAG, "onBackPressed: visible fragment " + frag.getId());
				} else {
					Log.e(LOG_TAG, "onBackPressed: no visible fragment");
				}
			} else if (bsc == 1) {
				String last_frag_name = fm.getBackStackEntryAt(bsc-1).getName();
				Log.w(LOG_TAG, "onBackPressed: from " + last_frag_name);
				if (_showingEula || (last_frag_name != null && last_frag_name.equals(EULA_TAG))) {
					Log.e(LOG_TAG, "onBackPressed: from EULA");
					// finish() does not return from the method; control continues, and the default
					// back handling still runs afterwards.
					finish();
				}
				if (last_frag_name != null) {
					if ( last_frag_name.equals(HELP_TAG)
							|| last_frag_name.equals(SALT_TAG)
							|| last_frag_name.equals(BYPASS_TAG)
							|| last_frag_name.equals(FLOW_TAG)
							|| last_frag_name.equals(FILTER_TAG)
							|| last_frag_name.equals(HEALTH_TAG)
							|| last_frag_name.equals(IMPACT_TAG)
							|| last_frag_name.equals(DEVICE_TAG) 
							|| last_frag_name.equals(HEALTH_NUMBERS_TAG)) {
						Log.e(LOG_TAG, "onBackPressed: from a tab screen");
						// A tab page is the only entry after selectGarbeliaTabById, so back from
						// it closes the app.
						finish();
					}
					if(last_frag_name.equals(ABOUT_TAG)
							|| last_frag_name.equals(ALL_DEVICES_TAG)
							|| last_frag_name.equals(SYSTEM_SETUP_TAG)
							|| last_frag_name.equals(SETTINGS_TAG)) {
						// With no devices there is no home tab to return to, so back from system
						// setup closes the app.
						if(last_frag_name.equals(SYSTEM_SETUP_TAG) && _signedInWithNoDevices && _noDevicesMode) {
							Log.w(LOG_TAG, "onBackPressed: from system setup with no devices");
							finish();
						}
						else{
							// Back from all-devices reselects the home tab for the current device
							// type: purifier → filter, anything else → flow. Without a device key
							// it rebuilds through initGarbelia.
							if(last_frag_name.equals(ALL_DEVICES_TAG)){
								if (have_deviceKey()) {
									Log.w(LOG_TAG, "onBackPressed: from all devices screen");
									switch (_dataModel.getDeviceType(_deviceKey)) {
										case PURIFIER:
											_lastTabSelected = R.id.llFilterTab;
											break;
										case SOFTENER:
											_lastTabSelected = R.id.llFlow;
											break;
										default:
											_lastTabSelected = R.id.llFlow;
											break;
									}
									selectGarbeliaTabById(_lastTabSelected);
									return;
								} else {
									Log.e(LOG_TAG, "onBackPressed: from all devices screen, global device_key not set");
									initGarbelia();
									return;
								}
							}
							else {
								// Back from about, settings or setup shows the tab bar again, and
								// the default handling then pops the page.
								Log.w(LOG_TAG, "onBackPressed: from a cog menu screen");
								showGarbeliaController(true);}
							}
					}
				}
			} else if (bsc == 2) {
				String last_frag_name = fm.getBackStackEntryAt(bsc - 1).getName();
				if (last_frag_name != null && (last_frag_name.equals(ABOUT_TAG)
						|| last_frag_name.equals(ALL_DEVICES_TAG)
						|| last_frag_name.equals(SYSTEM_SETUP_TAG)
						|| last_frag_name.equals(SETTINGS_TAG))) {

					// While the account page is changing the password, back returns to the account
					// info view instead of leaving settings.
					if(last_frag_name.equals(SETTINGS_TAG) &&
							GarbeliaSettingsAccountFrag.is_changingPassword()) {
						Log.w(LOG_TAG, "onBackPressed: from settings change password screen");
						GarbeliaSettingsAccountFrag.showAccountInfoView(
								getString(R.string.settings_title));
						return;
					}
					else{
						Log.w(LOG_TAG, "onBackPressed: from a cog menu screen");
					}
				}
				// Back is swallowed here, without the default pop, while the sub page is not at
				// its top URL.
				if(last_frag_name != null && last_frag_name.equals(SUB_VIEW_TAG) &&
						_subFragment != null && (! _subFragment.isTopWebUrl())){
					Log.w(LOG_TAG, "onBackPressed: from web view sub page");
					return;
				}
			}
			// Every path that did not return above ends here.
			Log.e(LOG_TAG, "onBackPressed: call super");
			super.onBackPressed();
		}
	}

	/**
	 * Empties the back stack by popping inclusively up to its first entry. popBackStackImmediate
	 * throws IllegalStateException once the fragment manager has saved its state; that is caught
	 * and logged.
	 */
	public void popBackstackToRoot() {
		try {
			if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
				Log.w(LOG_TAG, "popBackstackToRoot: (" + getSupportFragmentManager().getBackStackEntryCount() + ")");
				// Popping by the first entry's id with INCLUSIVE removes that entry and everything
				// above it.
				FragmentManager.BackStackEntry firstEntry = getSupportFragmentManager().getBackStackEntryAt(0);
				getSupportFragmentManager().popBackStackImmediate(firstEntry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
		} 
		catch(IllegalStateException exc){
			Log.e(LOG_TAG, "popBackstackToRoot: illegal state for popping back to root");
		}
	}

	/**
	 * Shows the fingerprint dialog with a cipher-backed crypto object, one at a time. If
	 * initCipher returns false (the key was permanently invalidated, or the API is below 23), it
	 * falls back to login with cached sign-in disabled.
	 */
	public void showFingerPrint() {
		Log.w(LOG_TAG, "showFingerPrint: _fingerPrintScreenUp:");

		if (_fingerPrintScreenUp){
			Log.w(LOG_TAG, "showFingerPrint: _fingerPrintScreenUp: Already shown");
		}
		else if (initCipher()) {
			// The framework fingerprint types exist only from API 23; initCipher already returns
			// false below that.
			if (Build.VERSION.SDK_INT >= 23) {
				FingerPrintDialogFragment mFragment = new FingerPrintDialogFragment();
				mFragment.setCancelable(false);
				mFragment.setCryptoObject(new FingerprintManager.CryptoObject(_cipher));
				_fingerPrintScreenUp = true;
				mFragment.show(getFragmentManager(), "DIALOG_FRAGMENT_TAG");
			}
		} else {
			showLoginDialog(true);
		}
	}

	/**
	 * True only on API 23 or later, when the user has turned on fingerprint sign-in in preferences
	 * and the helper reports fingerprint hardware with enrolled prints.
	 */
	public boolean checkFingerprintOption() {
		boolean capable = false;
		if (Build.VERSION.SDK_INT >= 23) {
			Log.w(LOG_TAG, "checkFingerprintOption: capable:");
			boolean useFingerPrint = AgileLinkApplication.getSharedPreferences().getBoolean(getString(R.string.use_fingerprint_to_authenticate), false);
			if (useFingerPrint) {
				capable = FingerprintUiHelper.isFingerprintAuthAvailable();
			}
		}
		return capable;
	}

	/**
	 * Starts a login and does nothing if one is already under way. It detaches from the data model
	 * and resets device and UI state. Then it either clears the cached authorization
	 * (disable_cached_signin) or, given a saved username and password, signs in directly without
	 * showing the sign-in screen. Otherwise it empties the back stack and starts
	 * GarbeliaSignInActivity for REQ_SIGN_IN, passing the saved values and the flag as extras.
	 */
	public void showLoginDialog(boolean disable_cached_signin) {
		if (_handleLoginDialog) {
			Log.e(LOG_TAG, "showLoginDialog: Already shown");
			return;
		}

		// Detached first, so data-model callbacks stop reaching a screen that is about to be
		// rebuilt.
		if(_dataModel != null) {
			_dataModel.removeGarbeliaListener(this);
			_dataModel = null;
		}

		_deviceKey = null;

		_uiInitialized = false;
		_signedInWithNoDevices = false;

		_garbeliaDeviceMasterList.clear();
		_deviceList.clear();

		_showHealthNumbers = false;

		Intent intent = new Intent(this, GarbeliaSignInActivity.class);
		if (disable_cached_signin) {
			Log.w(LOG_TAG, "showLoginDialog: disabled cached sign in");
			CachedAuthProvider.clearCachedAuthorization(this);
		} else {
			SharedPreferences settings = AgileLinkApplication.getSharedPreferences();
			String savedUsername = settings.getString("username", "");
			String savedPassword = PasswordCrypt.getClearPassword(this);

      // Both values must be non-empty; a username alone opens the sign-in screen.
      if (!TextUtils.isEmpty(savedUsername) && !TextUtils.isEmpty(savedPassword)) {
				Log.w(LOG_TAG, "showLoginDialog: found saved username and password, proceed with auto login");
				_autoSignInPending = true;
				signIn(savedUsername, savedPassword);
				// Marked as under way so resumes and session callbacks do not start a second login
				// while the request is running.
				_handleLoginDialog = true;
				return;
			}
			//New user or signed out state, display the login dialogue.
			Bundle args = new Bundle();
			// Saved values, possibly empty, fill in the sign-in screen.
			args.putString("username", savedUsername);
			args.putString("password", savedPassword);
			intent.putExtras(args);
		}

		_handleLoginDialog = true;
		// Emptying the back stack before leaving means tab pages are pushed afresh after the next
		// sign-in.
		popBackstackToRoot();
		intent.putExtra("disable_cached_signin", disable_cached_signin);
		Log.w(LOG_TAG, "showLoginDialog: startActivityForResult GarbeliaSignInActivity");
		startActivityForResult(intent, REQ_SIGN_IN);
	}

	/**
	 * Dismisses any wait dialog, then, when the application allows pausing for this class, stops
	 * device polling and pauses the SDK.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		dismissWaitDialog();
		Log.w(LOG_TAG, "onPause:");
		AylaDeviceManager dm = AMAPCore.sharedInstance().getDeviceManager();
		if (dm != null) {
			if (AgileLinkApplication.getsInstance().canPauseMiteNia(getClass().getName())) {
				dm.stopPolling();
				MiteNia.sharedInstance().onPause();
			}
		}
	}

	/**
	 * Asks for storage permission at most twice per process. It then shows the EULA until it is
	 * accepted; after acceptance it makes sure the core exists, may ask for the fingerprint,
	 * resumes the SDK when the application allows, and checks for a session.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		int permissionRequestStatus = ActivityCompat.checkSelfPermission(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Log.w(LOG_TAG, "onResume: permission to write to external storage, " +
				((permissionRequestStatus == PackageManager.PERMISSION_GRANTED) ? "granted" : "denied"));
		if (permissionRequestStatus != PackageManager.PERMISSION_GRANTED) {
			// After two prompts a warning dialog appears instead, but only while the EULA is
			// showing.
			if (_writeExternalStoragePermissionRequests < MAX_PERMISSIONS_REQUESTS) {
				_writeExternalStoragePermissionRequests++;
				Log.w(LOG_TAG, "onResume: request permission to write to external storage");
				requestStoragePermissions();
			} else if (_showingEula) {
				Log.e(LOG_TAG, "onResume: request for permission to write to external storage denied twice");
				showAlertDialog(getString(R.string.startUp_writeStoragePermissionWarning_popupTitle),
						getString(R.string.startUp_writeStoragePermissionWarning_popupMsg));
			}
		}

		// Restores the static handle after restart() has cleared it or a new instance has been
		// created.
		if (_theInstance == null) {
			Log.d(LOG_TAG, "onResume: save the MainActivity Instance");
			_theInstance = this;
		}

		// Until the EULA is accepted, the no-devices layout holds only the EULA fragment and
		// nothing else starts; _showingEula stops a second push on the next resume.
		if (!eulaAccepted()) {
			if (!_showingEula) {
				Log.w(LOG_TAG, "onResume: show the EULA");
				_showingEula = true;
				setContentView(R.layout.activity_main_no_devices);
				Fragment frag = GarbeliaEulaFragment.newInstance();
				pushFragmentWithTag(frag, EULA_TAG);
			}
		} else {
			if (AMAPCore.sharedInstance() == null) {
				AMAPCore.initialize(getAppParameters(this), this);
			}

			// The fingerprint is asked for on resume only when fingerprint unlock is on and the
			// always-expire preference is set, and never on the single resume that follows
			// setFromSettingsActivity.
			if(!_fromSettingsActivity ){
				boolean alwaysExpireAuthToken = AgileLinkApplication.getSharedPreferences().getBoolean(getString(R.string.always_expire_auth_token), false);
				if (_theInstance.checkFingerprintOption() && alwaysExpireAuthToken) {
					showFingerPrint();
				}
			}else{
				_fromSettingsActivity = false;
			}

			// The application decides whether resuming the SDK is needed for this class name.
			if (AgileLinkApplication.getsInstance().shouldResumeMiteNia(getClass().getName())) {
				Log.w(LOG_TAG, "onResume: resume ayla networks instance");
				MiteNia.sharedInstance().onResume();
			}
			Log.w(LOG_TAG, "onResume: check login and connectivity");
			checkLoginAndConnectivity();
		}

	}

	/**
	 * Lets the EULA fragment clear or set the flag when it finishes.
	 */
	public static void set_showingEula(boolean showingEula) {
		_showingEula = showingEula;
	}

	/**
	 * Opens the private EulaStatus preferences. If the preference XML does not yet exist in the
	 * app's shared_prefs directory, next to the files directory, it writes "declined" so a status
	 * is always stored. Exceptions are printed, leaving the fields as they were.
	 */
	private static void eulaStatusInit(Context appContext){

		String EULA_STATUS_FILE_NAME = "EulaStatus";

		try {
			eulaPrefs = appContext.getSharedPreferences(EULA_STATUS_FILE_NAME, Context.MODE_PRIVATE);
			eulaPrefsEd = eulaPrefs.edit();

			// files/../shared_prefs resolves to the app's shared-preferences directory.
			File sharedPrefs = new File(appContext.getFilesDir(), "../shared_prefs");
			String filename = sharedPrefs.getPath() + "/" + EULA_STATUS_FILE_NAME + ".xml";
			File f=new File(filename);
			if (f.exists()) {
				Log.w(LOG_TAG, "eulaStatusInit: Found EULA status file " + filename);
			} else {
				Log.w(LOG_TAG, "eulaStatusInit: No EULA status file found: Setting Default value of declined");
				eulaPrefsEd.putString("eulaStatus", "declined");
				eulaPrefsEd.commit();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		if (eulaPrefs == null) {
			Log.e(LOG_TAG, "eulaStatusInit: Unable to acquire Shared preferences for " + EULA_STATUS_FILE_NAME);
		}
		assert eulaPrefs == null;
	}

	/**
	 * Writes "accepted" or "declined" and commits synchronously, so eulaAccepted sees the new
	 * value straight away.
	 */
	public static void updateEulaStatus(boolean eulaStatus){
		if(eulaStatus){
			eulaPrefsEd.putString("eulaStatus", "accepted");
		}
		else{
			eulaPrefsEd.putString("eulaStatus", "declined");
		}
		eulaPrefsEd.commit();
	}

	/**
	 * True only when the stored status is exactly "accepted". A missing key is written as
	 * "declined" and reads as false, and unopened preferences also give false.
	 */
	public static boolean eulaAccepted(){
		boolean status = false;
		if (eulaPrefs != null) {
			if(eulaPrefs.contains("eulaStatus")) {
				status = "accepted".equals(eulaPrefs.getString("eulaStatus", null));
			}
			else {
				if(eulaPrefsEd != null) {
					eulaPrefsEd.putString("eulaStatus", "declined");
					eulaPrefsEd.commit();
				}
			}
		}
		return status;
	}

	/*Activity life cycle events*/
	@Override
	public void applicationLifeCycleStateChange(AgileLinkApplication.LifeCycleState state) {
		// Lifecycle changes are only logged here; pausing and resuming go through onPause and
		// onResume.
		Log.w(LOG_TAG, "applicationLifeCycleStateChange: " + state);
	}

	/**
	 * Replaces the content frame with fade animations and adds an unnamed back-stack entry.
	 * onBackPressed cannot recognise unnamed entries, which is why tab and menu pages go through
	 * pushFragmentWithTag.
	 */
	public void pushFragment(Fragment frag) {
		Log.w(LOG_TAG, "pushFragment: replacing - " + frag.getClass().getSimpleName() );
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.setCustomAnimations(R.anim.abc_fade_in, R.anim.abc_fade_out, R.anim.abc_fade_in, R.anim.abc_fade_out);
		ft.replace(R.id.flContentArea, frag).addToBackStack(null).commit();
	}

	/**
	 * Replaces the content frame, tagging the fragment with tag so findFragmentByTag works, and
	 * names the back-stack entry by the fragment's simple class name, which onBackPressed compares
	 * against the tag constants.
	 */
	public void pushFragmentWithTag(Fragment frag, String tag) {
		String fragSimpleName = frag.getClass().getSimpleName();
		Log.w(LOG_TAG, "pushFragmentWithTag: replacing " + fragSimpleName);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.setCustomAnimations(R.anim.abc_fade_in, R.anim.abc_fade_out, R.anim.abc_fade_in, R.anim.abc_fade_out);
		ft.replace(R.id.flContentArea, frag, tag).addToBackStack(fragSimpleName).commit();
	}

	/**
	 * @param menu The options menu in which you place your items.
	 * @return You must return true for the menu to be displayed;
	 *         if you return false it will not be shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No menu items are inflated; returning true still lets the menu exist for invalidation.
		return true;
	}

	/* Called whenever we call invalidateOptionsMenu() */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		// GarbeliaMenuHandler gets the item first; the default handling runs only if it returns
		// false.
		return GarbeliaMenuHandler.handleMenuItem(item) || super.onOptionsItemSelected(item);
	}

	/**
	 * Shows a wait dialog and starts a session, either through an SSO identity provider and then
	 * the session service, or directly with username and password, as getAppParameters' ssoLogin
	 * decides. On success it closes the sign-in activity if open, clears the login flags, caches
	 * the authorization and runs handleSignedIn. On failure it clears the cached authorization,
	 * toasts the error and, for an automatic sign-in, reopens login with cached sign-in disabled.
	 */
	public void signIn(String username, String password) {

		showWaitDialog(R.string.signingIn, R.string.signingIn);
		Response.Listener<AylaAuthorization> successListener = new Response.Listener<AylaAuthorization>() {
			@Override
			public void onResponse(AylaAuthorization response) {
				// success, we can load the main application
				dismissWaitDialog();
				Log.w(LOG_TAG, "signIn: finish login dialog");
				// Closes the sign-in activity if it was started for REQ_SIGN_IN; the auto sign-in
				// path never started it.
				finishActivity(REQ_SIGN_IN);
				_handleLoginDialog = false;
				_autoSignInPending = false;
				dismissWaitDialog();
				// Caching lets the next launch sign in from the cached authorization.
				CachedAuthProvider.cacheAuthorization(MainActivity.this, response);

				handleSignedIn();
			}
		};

		ErrorListener errorListener = new ErrorListener() {
			@Override
			public void onErrorResponse(AylaError error) {
				dismissWaitDialog();
				CachedAuthProvider.clearCachedAuthorization(MainActivity.this);
				showToast(ErrorUtils.getUserMessage(MainActivity.this, error, R.string.unknown_error));
				// Only a failed automatic sign-in reopens login; a failure on the sign-in screen
				// just shows the toast there.
				if (_autoSignInPending) {
					_autoSignInPending = false;
					_handleLoginDialog = false;
					showLoginDialog(true);
				}
			}
		};

		// Builds a fresh parameter set just to read the flag, so DeveloperOptions can change which
		// path is used.
		final boolean ssoLogin = getAppParameters(this).ssoLogin;
		if (ssoLogin) {
			AylaLog.d(LOG_TAG, "signIn: Login to Identity provider");
			// Login to SSO server using idp credentials
			final SSOAuthProvider ssoProvider = new SSOAuthProvider();

			Response.Listener<SSOAuthProvider.IdentityProviderAuth> ssoSuccess =
					new Response.Listener<SSOAuthProvider.IdentityProviderAuth>() {
						@Override
						public void onResponse(SSOAuthProvider.IdentityProviderAuth response) {
							// The identity provider accepted the credentials; the session is then
							// started with the same success and error listeners as the direct
							// path.
							AylaLog.d(LOG_TAG, "signIn: SSO login to Identity provider success");

							// Sign in to the mobile server using the SSO provider
							AMAPCore.sharedInstance().startSession(ssoProvider, successListener,
									errorListener);
						}
					};
			ErrorListener ssoError = new ErrorListener() {
				@Override
				public void onErrorResponse(AylaError error) {
					AylaLog.d(LOG_TAG, "signIn: SSO login to Identity provider failed " +
							error.getLocalizedMessage());
					// SSO failures go to the same error handling as session failures.
					errorListener.onErrorResponse(error);
				}
			};

			ssoProvider.ssoLogin(username, password, ssoSuccess, ssoError);
		} else {
			AylaLog.d(LOG_TAG, "signIn: Login to Ayla user service");
			// Login to the mobile server using username and password
			UsernameAuthProvider authProvider = new UsernameAuthProvider(username, password);
			// Direct path: the session manager authenticates with the plain username and password.
			AMAPCore.sharedInstance().startSession(authProvider, successListener, errorListener);
		}
	}

	/**
	 * Finishes sign-in. It shows a LAN-login toast for cached sessions, refreshes the current
	 * fragment, fetches account settings and starts push for live sessions, attaches to the data
	 * model and resets the shared helpers. The data model must be attached before initGarbelia,
	 * which reads it straight away.
	 */
	private void handleSignedIn() {
		// Show a toast for the LAN login
		if ( AMAPCore.sharedInstance().getSessionManager().isCachedSession() ) {
			showToast(getString(R.string.lan_login_message));
		}

		// Force the menus to update
		Fragment frag = getSupportFragmentManager().findFragmentById(R.id.flContentArea);
		// Pausing and resuming the current content fragment makes it refresh its menus for the new
		// session.
		if ( frag != null ) {
			frag.onPause(); // simulate navigating away
			frag.onResume();
		}

		// Fetch account settings if not a cached session
		if ( !AMAPCore.sharedInstance().getSessionManager().isCachedSession() ) {
			// Account settings and push start only for a live, non-cached session.
			AMAPCore.sharedInstance().fetchAccountSettings(new AccountSettings.AccountSettingsCallback());
			PushProvider.start();
		}

		// Attached here so device-list callbacks start arriving before initGarbelia builds the
		// screens.
		_dataModel = GarbeliaDataModel.getInstance();
		if(_dataModel != null) {
			_dataModel.addGarbeliaListener(this);
		}

		// The shared helper is given its context and the connection status is reset for the new
		// session.
		GarbeliaCommons _cullCommon = GarbeliaCommons.getInstance();
		_cullCommon.setContext();
		_connectionStatus = GarbeliaCommons.UNKNOWN;

		_activityActive = true;

		// Builds or refreshes the controller UI now that a session and data model exist.
		initGarbelia();
	}

	/**
	 * Callback received when a permissions request has been completed.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   @NonNull String[] permissions,
										   @NonNull int[] grantResults) {
		// Handles each request code on its own. A storage answer changes LOG_PERMIT for session
		// parameters built later; contact and location answers only show a toast.
		if (requestCode == REQUEST_WRITE_EXTERNAL_STORAGE) {
			// Received permission result for storage permission.
			if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Log.w(LOG_TAG, "onRequestPermissionsResult: write external storage permission granted");
				// Granting storage enables Info-level logging instead of the default Verbose.
				LOG_PERMIT = AylaLog.LogLevel.Info;

			} else {
				// Permission request was denied, logging is disabled.
				Log.e(LOG_TAG, "onRequestPermissionsResult: write external storage permission denied");
				// Denial turns logging off for parameters built from now on.
				LOG_PERMIT = AylaLog.LogLevel.None;
			}
		}

		if (requestCode == REQUEST_CONTACT) {
			// Received permission result for contacts permission.
			if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Log.w(LOG_TAG, "onRequestPermissionsResult: contacts permission granted");
				showToast(getString(R.string.contacts_permission_granted));
			} else {
				// Permission request was denied.
				Log.e(LOG_TAG, "onRequestPermissionsResult: contacts permission denied");
				showToast(getString(R.string.contacts_permission_denied));
			}
		}

		if (requestCode == REQUEST_LOCATION) {
			// Received permission result for location permission.
			if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Log.w(LOG_TAG, "onRequestPermissionsResult: location permission granted");
				showToast(getString(R.string.location_permission_granted));
			} else {
				// Permission request was denied.
				Log.e(LOG_TAG, "onRequestPermissionsResult: location permission denied");
				showToast(getString(R.string.location_permission_denied));
			}
		}

	}

	/**
	 * Request permissions to write to external storage (needed for logging)
	 */
	private void requestStoragePermissions() {
		// The answer comes back in onRequestPermissionsResult with REQUEST_WRITE_EXTERNAL_STORAGE.
		ActivityCompat.requestPermissions(
				this,
				new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
				REQUEST_WRITE_EXTERNAL_STORAGE);
	}

	/**
	 * Request permissions to read contacts for contact pickers and such.
	 */
	private void requestContactPermissions() {
		// Request permission to read contacts
		ActivityCompat.requestPermissions(
				this,
				new String[]{ Manifest.permission.READ_CONTACTS },
				REQUEST_CONTACT);
	}

	/**
	 * On API 23 and later, creates an AES key under KEY_NAME in the Android keystore for CBC with
	 * PKCS7 padding. The key needs user authentication for every use. Failures are logged and
	 * shown as a toast, and if the keystore cannot be obtained _keyStore stays null.
	 */
	private void createKey() {
		// Creates the key in the Android KeyStore used for fingerprint authentication.
		if (Build.VERSION.SDK_INT >= 23) {


			try {
				// The keystore is kept in a field so initCipher can load the key from it.
				_keyStore = KeyStore.getInstance("AndroidKeyStore");
			} catch (Exception  e) {
				e.printStackTrace();
				return;
			}

			KeyGenerator keyGenerator;
			try {
				// Get the reference to the key generator
				keyGenerator = KeyGenerator.getInstance(
						KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
			} catch (NoSuchAlgorithmException | NoSuchProviderException e) {
				String errorMsg = "Failed to get KeyGenerator instance " + e.getMessage();
				Log.e(LOG_TAG, "createKey: Failed to create key " + e.getMessage());
				showToast(errorMsg);
				return;
			}
			// Initialize the KeyGenerator and generate the key
			try {
				// load(null) prepares the keystore before the generator writes into it.
				_keyStore.load(null);
				keyGenerator.init(new KeyGenParameterSpec.Builder(KEY_NAME,
						KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
						.setBlockModes(KeyProperties.BLOCK_MODE_CBC)
						// Require the user to authenticate to authorize every use of the key
						.setUserAuthenticationRequired(true)
						.setEncryptionPaddings(
								KeyProperties.ENCRYPTION_PADDING_PKCS7)
						.build());
				// Generates and stores the key under the alias, ready for initCipher.
				keyGenerator.generateKey();
			}
			catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException
					| CertificateException | IOException e) {
				String errorMsg = "Failed to create key " + e.getMessage();
				Log.e(LOG_TAG, "createKey: Failed to create key " + e.getMessage());
				showToast(errorMsg);
			}
		}
	}

	/**
	 * Initialize the Cipher instance with the created key in the createKey()
	 * method.
	 *
	 * @return {@code true} if initialization is successful, {@code false} if
	 * the API level is below 23.
	 */
	private boolean initCipher() {
		// Creates an AES/CBC/PKCS7 cipher and initialises it for encryption with the stored key.
		// Returns true when ready, false when the key was permanently invalidated or the API is
		// below 23. Any other keystore or cipher failure is rethrown as a RuntimeException.
		if(Build.VERSION.SDK_INT >= 23) {
			try {
				_cipher = Cipher.getInstance(
						KeyProperties.KEY_ALGORITHM_AES + "/"
								+ KeyProperties.BLOCK_MODE_CBC + "/"
								+ KeyProperties.ENCRYPTION_PADDING_PKCS7);
			} catch (NoSuchAlgorithmException |
					NoSuchPaddingException e) {
				// Missing algorithms are not recovered from; the exception ends the flow.
				throw new RuntimeException("Failed to get Cipher", e);
			}

			try {
				// Creates the key if this instance has not opened the keystore yet.
				if (_keyStore == null) {
					createKey();
				}
				_keyStore.load(null);
				SecretKey key = (SecretKey) _keyStore.getKey(KEY_NAME,
						null);
				_cipher.init(Cipher.ENCRYPT_MODE, key);
				return true;
			} catch (KeyPermanentlyInvalidatedException e) {
				return false;
			} catch (KeyStoreException
					| CertificateException | UnrecoverableKeyException | IOException
					| NoSuchAlgorithmException | InvalidKeyException e) {
				throw new RuntimeException("Failed to init Cipher", e);
			}
		}
		else{
			return false;
		}
	}


	/**
	 * Clears the fingerprint-dialog guard. With no session manager and no login under way, it
	 * opens login allowing cached sign-in; with a session it only logs.
	 */
	public void checkLoginAndConnectivity() {
		_fingerPrintScreenUp = false;
		//If this is a back stack or startup, check login
		AylaSessionManager sm = AMAPCore.sharedInstance().getSessionManager();
		if (sm != null) {
			Log.w(LOG_TAG, "checkLoginAndConnectivity: have session manager ");

		} else if (!_handleLoginDialog){
			Log.w(LOG_TAG, "checkLoginAndConnectivity: show the login screen");
			showLoginDialog(false);
		}
	}

	/**
	 * Tells the next onResume to skip the fingerprint prompt once.
	 */
	public void setFromSettingsActivity() {
		_fromSettingsActivity = true;
	}

	/**
	 * Polls the data model for devices once a second. retryCount starts at 1 and is compared
	 * before being incremented, so runs with counts 1 to 14 reschedule and the run with count 15
	 * reports failure. With the first run 1 second after posting, that is 15 checks over about 15
	 * seconds.
	 */
	private static final class checkDevicesRunnable implements Runnable {

		/**
		 * The data model is held weakly; if it has been collected, the next run reports failure at
		 * once.
		 */
		WeakReference<GarbeliaDataModel> _modelReference;
		waitFoDevicesListener _listener;
		MainActivity _mainActivity;
		checkDevicesRunnable _runnableInstance;

		int retryCount = 1;
		static final int RETRY_COUNT_MAX = 15;

		checkDevicesRunnable(MainActivity mainActivity,
							 GarbeliaDataModel dataModel, waitFoDevicesListener listener) {
			_mainActivity = mainActivity;
			_modelReference = new WeakReference<>(dataModel);
			_listener = listener;
			_runnableInstance = this;
		}

		@Override
		public void run() {
			// Read fresh on each run in case the model was released between runs.
			GarbeliaDataModel dataModel = _modelReference.get();
			if (dataModel == null) {
				Log.e(LOG_TAG, "checkDevicesRunnable: critical error, no data model available");
				_listener.onDevicesFoundFailure();
			} else {
				boolean foundGarbeliaDevices = dataModel.getGarbeliaDevices();
				if (foundGarbeliaDevices) {
					_listener.onDevicesFoundSuccess();
				} else {
					// Post-increment: the value compared is the count before this run is added.
					if (retryCount++ < RETRY_COUNT_MAX) {
						Log.w(LOG_TAG, "checkDevicesRunnable: no devices found yet try again in 1 second");
						// Clears everything else pending on checkDevicesHandler before
						// rescheduling this runnable, so only one poll is ever queued.
						_mainActivity.checkDevicesHandler.removeCallbacksAndMessages(null);
						_mainActivity.checkDevicesHandler.postDelayed(_runnableInstance, 1000);
					} else {
						_listener.onDevicesFoundFailure();
					}
				}
			}
		}
	}

	/**
	 * Base class whose callbacks do nothing; initGarbelia overrides both to dismiss the wait
	 * dialog and either process the devices or push system setup.
	 */
	private static class waitFoDevicesListener {

		void onDevicesFoundSuccess() { }

		void onDevicesFoundFailure() { }

	}

}
