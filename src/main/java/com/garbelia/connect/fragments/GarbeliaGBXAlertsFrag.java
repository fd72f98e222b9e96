/*
 * Shows and edits a device's alert subscriptions for four alert kinds: low salt, error flags,
 * connection status and leak detected. Each kind has a master on/off control plus separate SMS and
 * push check boxes. onCreateView inflates the layout, scales rows and margins to the screen and
 * wires the listeners, and onResume loads the current device from the data model and starts a
 * refresh. Each user change shows a wait dialog and sends an update through the device or the
 * notifications helper, whose completion calls refreshAllOfTheToggleSwitches to fetch the alert
 * map and redraw the controls in updateNotificationsStatusToggles. The static
 * _ignoreInternalChanges flag stops those programmatic redraws from firing the change listeners
 * back into new updates.
 */
package com.garbelia.connect.fragments;

import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.garbelia.aylasdk.AylaProperty;
import com.garbelia.connect.R;
import com.garbelia.connect.device.GarbeliaGBXDevice;
import com.garbelia.connect.model.GarbeliaDataModel;
import com.garbelia.connect.model.FirebaseFunctions;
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
 * Implements View.OnClickListener so that all sixteen SMS and push check-box images, four per
 * alert kind, can share the single onClick dispatcher below.
 */
public class GarbeliaGBXAlertsFrag extends MainActivityDelegateFragment implements View.OnClickListener
{
    /**
     * Row height as a fraction of screen height, used for the header in onCreateView and for every
     * RelativeLayout row in traverseChildViews; on a 1920-pixel-high screen a row is (int)(0.0815
     * × 1920) = 156 pixels.
     */
    private static final Double ALERT_ITEM_HEIGHT_SCALE = 0.0815;
    /**
     * Left margin of text tagged "alert_name" as a fraction of screen width; on a 1080-pixel-wide
     * screen it gives (int)(0.0483 × 1080) = 52 pixels.
     */
    private static final Double ALERT_NAME_LEFT_MARGIN_SCALE = 0.0483;
    /**
     * Shares the alert-name fraction, so toggles and switches sit the same distance from the right
     * edge as names do from the left.
     */
    private static final Double ALERT_TOGGLE_RIGHT_MARGIN_SCALE = ALERT_NAME_LEFT_MARGIN_SCALE;
    /**
     * Also equals the alert-name fraction, applied as the left margin of ImageViews tagged
     * "sms_check_box".
     */
    private static final Double ALERT_CHECKBOX_LEFT_MARGIN_SCALE = ALERT_TOGGLE_RIGHT_MARGIN_SCALE;
    /**
     * Left margin of "sms_label" text as a fraction of screen width; at 1080 pixels wide it is
     * (int)(0.0145 × 1080) = 15 pixels, because the cast truncates 15.66.
     */
    private static final Double CHECKBOX_SMS_LABEL_LEFT_MARGIN_SCALE = 0.014499999999999999;

    /**
     * Singleton data model, read in onResume to find the device whose alerts are shown.
     */
    private GarbeliaDataModel _dataModel = GarbeliaDataModel.getInstance();
    /**
     * Static, so every instance of this fragment shares it. It is replaced on each onResume and
     * stays null when the data model has no current device; in that case every update method and
     * the refresh return without doing anything.
     */
    private static GarbeliaGBXDevice _garbeliaDevice = null;
    /**
     * Static guard checked first by every switch and toggle listener; while it is true,
     * checked-state changes are treated as programmatic and are not sent to the device. It is set
     * in onCreateView before the listeners exist, cleared in onResume and raised again around each
     * redraw in updateNotificationsStatusToggles.
     */
    private static boolean _ignoreInternalChanges = false;
    /**
     * Captured once per instance and compared against 21 in onCreateView to choose between
     * switches and toggle buttons.
     */
    private int _currentApiVersion = Build.VERSION.SDK_INT;
    /**
     * Loaded from assets in onCreateView and applied to every TextView by traverseChildViews, so
     * that walk must run after this field is set.
     */
    private Typeface _rubikRegular;
    /**
     * Each alert has both a ToggleButton and a Switch; both are updated in
     * updateNotificationToggle and both carry listeners, whichever of them is visible.
     */
    private ToggleButton _toggleErrorFlagsSubscription;
    private Switch _switchErrorMessagesSubscription;
    private ToggleButton _toggleLowSaltSubscription;
    private Switch _switchLowSaltSubscription;
    private ToggleButton _toggleConnectionStatusSubscription;
    private Switch _switchConnectionStatusSubscription;
    private ToggleButton _toggleLeakDetectedSubscription;
    private Switch _switchLeakDetectedSubscription;
    /**
     * Each check box is a pair of images, one blank and one checked; onClick and
     * updateNotificationToggle swap the two together so one of each pair shows.
     */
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
    private ImageView _ivLeakDetectedSmsBlankBox;
    private ImageView _ivLeakDetectedSmsCheckedBox;
    private ImageView _ivLeakDetectedPushBlankBox;
    private ImageView _ivLeakDetectedPushCheckedBox;
    /**
     * Rows holding the per-channel check boxes, which updateNotificationToggle hides when neither
     * channel is active. _rlSaltToggleRow is hidden together with _rlLowSalt for filter-only
     * devices, and its visibility decides whether low-salt data is applied at all.
     */
    private RelativeLayout _rlLowSalt;
    private RelativeLayout _rlErrorFlags;
    private RelativeLayout _rlConnectStatus;
    private RelativeLayout _rlSaltToggleRow;
    private RelativeLayout _rlLeakDetected;

    /**
     * Static factory with no arguments; the fragment takes all its state from the data model in
     * onResume rather than from a Bundle.
     */
    public static GarbeliaGBXAlertsFrag newInstance()
    {
        return new GarbeliaGBXAlertsFrag();
    }

    @Override
    public View onCreateView( final LayoutInflater layoutInflater, final ViewGroup parent, Bundle savedInstance )
    {
        // Logs an analytics screen event each time the view is inflated, including when the view
        // is re-created.
        FirebaseFunctions.getInstance().logScreenEvent( "DeviceSettings-Alerts" );
        // Inflated with attachToRoot false; the fragment framework adds the returned root to the
        // container.
        View viewRoot = layoutInflater.inflate( R.layout.garbelia_gbx_alert_subscriptions, parent, false );

        // Set typefaces on all the text elements for this view.
        _rubikRegular = Typeface.createFromAsset( getContext().getAssets(),String.format( Locale.US,"fonts/%s", "Rubik-Regular.ttf" ) );

        // Sizes the header row to the same screen-relative height as each alert row; its params
        // are cast to RelativeLayout.LayoutParams, so the header's parent must be a RelativeLayout
        // or the cast throws.
        final RelativeLayout relLayout = (RelativeLayout)viewRoot.findViewById( R.id.rlAlertSubscriptionsHeader );
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)relLayout.getLayoutParams();
        layoutParams.height = (int)( ALERT_ITEM_HEIGHT_SCALE * ScreenHelperKt.screenHeight() );
        relLayout.setLayoutParams( layoutParams );

        final TextView tvAlertSubscriptionsLabel = (TextView) viewRoot.findViewById( R.id.tvAlertSubscriptionsMsg );
        tvAlertSubscriptionsLabel.setTypeface( _rubikRegular );

        // Views are looked up once here and kept in fields for the listeners, onClick and the
        // redraw code; every ID must exist in this layout, or the later calls on these fields
        // throw NullPointerException.
        _toggleLowSaltSubscription                  = (ToggleButton) viewRoot.findViewById( R.id.tbLowSaltNotifications );
        _toggleErrorFlagsSubscription               = (ToggleButton) viewRoot.findViewById( R.id.tbErrorFlagsNotifications );
        _toggleConnectionStatusSubscription = (ToggleButton)viewRoot.findViewById( R.id.tbConnectNotifications );
        _toggleLeakDetectedSubscription = (ToggleButton)viewRoot.findViewById( R.id.tbLeakDetectedNotifications );

        _switchLowSaltSubscription              = (Switch)viewRoot.findViewById( R.id.swLowSaltNotifications );
        _switchErrorMessagesSubscription        = (Switch)viewRoot.findViewById( R.id.swErrorFlagsNotifications );
        _switchConnectionStatusSubscription     = (Switch) viewRoot.findViewById( R.id.swConnectNotifications );
        _switchLeakDetectedSubscription         = (Switch) viewRoot.findViewById( R.id.swLeakDetected );
        _rlLowSalt                              = (RelativeLayout) viewRoot.findViewById( R.id.rlLowSalt );
        _rlErrorFlags                           = (RelativeLayout) viewRoot.findViewById( R.id.rlErrorFlags );
        _rlConnectStatus                        = (RelativeLayout) viewRoot.findViewById( R.id.rlConnectStatus );
        _rlSaltToggleRow                        = (RelativeLayout) viewRoot.findViewById( R.id.rlSaltToggleRow );
        _rlLeakDetected                         = (RelativeLayout) viewRoot.findViewById( R.id.rlLeakDetected );

        // Find the SMS/Push checked/unchecked box images and register click listeners on them.
        _ivLowSaltSmsBlankBox                   = (ImageView)viewRoot.findViewById( R.id.ivLowSaltSmsBlank );
        // Every image, blank or checked, gets this fragment as its listener, so onClick must tell
        // them apart by view ID.
        _ivLowSaltSmsBlankBox.setOnClickListener( this );
        _ivLowSaltSmsCheckedBox                 = (ImageView)viewRoot.findViewById( R.id.ivLowSaltSmsChecked );
        _ivLowSaltSmsCheckedBox.setOnClickListener( this );
        _ivLowSaltPushBlankBox                  = (ImageView)viewRoot.findViewById( R.id.ivLowSaltPushBlank );
        _ivLowSaltPushBlankBox.setOnClickListener( this );
        _ivLowSaltPushCheckedBox                = (ImageView)viewRoot.findViewById( R.id.ivLowSaltPushChecked );
        _ivLowSaltPushCheckedBox.setOnClickListener( this );

        _ivErrorFlagsSmsBlankBox                = (ImageView)viewRoot.findViewById( R.id.ivErrorFlagsSmsBlank );
        _ivErrorFlagsSmsBlankBox.setOnClickListener( this );
        _ivErrorFlagsSmsCheckedBox              = (ImageView)viewRoot.findViewById( R.id.ivErrorFlagsSmsChecked );
        _ivErrorFlagsSmsCheckedBox.setOnClickListener( this );
        _ivErrorFlagsPushBlankBox               = (ImageView)viewRoot.findViewById( R.id.ivErrorFlagsPushBlank );
        _ivErrorFlagsPushBlankBox.setOnClickListener( this );
        _ivErrorFlagsPushCheckedBox             = (ImageView)viewRoot.findViewById( R.id.ivErrorFlagsPushChecked );
        _ivErrorFlagsPushCheckedBox.setOnClickListener( this );

        _ivConnectSmsBlankBox                   = (ImageView) viewRoot.findViewById( R.id.ivConnectSmsBlank );
        _ivConnectSmsBlankBox.setOnClickListener( this );
        _ivConnectSmsCheckedBox                 = (ImageView) viewRoot.findViewById( R.id.ivConnectSmsChecked );
        _ivConnectSmsCheckedBox.setOnClickListener( this );
        _ivConnectPushBlankBox                  = (ImageView) viewRoot.findViewById( R.id.ivConnectPushBlank );
        _ivConnectPushBlankBox.setOnClickListener( this );
        _ivConnectPushCheckedBox                = (ImageView) viewRoot.findViewById( R.id.ivConnectPushChecked );
        _ivConnectPushCheckedBox.setOnClickListener( this );

        _ivLeakDetectedPushBlankBox             = (ImageView)viewRoot.findViewById( R.id.ivLeakDetectedPushBlank );
        _ivLeakDetectedPushBlankBox.setOnClickListener( this );
        _ivLeakDetectedPushCheckedBox           = (ImageView)viewRoot.findViewById( R.id.ivLeakDetectedPushChecked );
        _ivLeakDetectedPushCheckedBox.setOnClickListener( this );
        _ivLeakDetectedSmsBlankBox              = (ImageView)viewRoot.findViewById( R.id.ivLeakDetectedSmsBlank );
        _ivLeakDetectedSmsBlankBox.setOnClickListener( this );
        _ivLeakDetectedSmsCheckedBox            = (ImageView)viewRoot.findViewById( R.id.ivLeakDetectedSmsChecked );
        _ivLeakDetectedSmsCheckedBox.setOnClickListener( this );

        // Use recursion with this child layout called for all of it's children to
        // set Rubik Regular TypeFace on all child text views.  If the child view
        // is a text view object then change the typeface for that view instance.
        // If a child view is itself a ViewGroup, then recursively call this same
        // method using that ViewGroup as an argument.
        LinearLayout layoutCompanyInfo = (LinearLayout)viewRoot.findViewById( R.id.llSubscriptions );
        // Runs only after _rubikRegular is set above, because it applies that typeface to every
        // TextView beneath llSubscriptions, including switches and toggle buttons, which are
        // TextView subclasses.
        traverseChildViews( layoutCompanyInfo );

        // If API is lower than 21 (Lollipop) then use toggle buttons to display alert states.
        // Otherwise use switches to display alert states.
        if ( _currentApiVersion < 21 )
        {
            // Below API 21 the switches are removed from layout and the toggle buttons shown; on
            // 21 and above visibility is left as the layout defines it. Both control sets keep
            // their listeners either way.
            _switchLowSaltSubscription.setVisibility( View.GONE );
            _switchErrorMessagesSubscription.setVisibility( View.GONE );
            _switchConnectionStatusSubscription.setVisibility( View.GONE );
            _switchLeakDetectedSubscription.setVisibility( View.GONE );

            _toggleLowSaltSubscription.setVisibility( View.VISIBLE );
            _toggleErrorFlagsSubscription.setVisibility( View.VISIBLE );
            _toggleConnectionStatusSubscription.setVisibility( View.VISIBLE );
            _toggleLeakDetectedSubscription.setVisibility( View.VISIBLE );
        }

        // Set custom event handlers for each of the two types of subscription toggle buttons.
        _ignoreInternalChanges = true;

        // The guard is raised just above and stays raised until onResume clears it, so no checked
        // change before then reaches the device. Each master control sends the same state to both
        // channels: turning low salt off calls updateLowSaltSubscription(false, [SMS, PUSH]),
        // which sends smsActive false and pushActive false.
        _toggleLowSaltSubscription.setOnCheckedChangeListener( (toggleSubscription,isChecked) ->
        {
            if( _ignoreInternalChanges )
            {
                return;
            }

            List<GarbeliaNotificationsHelper.AppTriggerType> appTypeList = new ArrayList<GarbeliaNotificationsHelper.AppTriggerType>();
            appTypeList.add( GarbeliaNotificationsHelper.AppTriggerType.SMS );
            appTypeList.add( GarbeliaNotificationsHelper.AppTriggerType.PUSH );

            updateLowSaltSubscription( isChecked, appTypeList );
        } );

        // Switch version of the same control; it behaves exactly like the toggle above, so either
        // can be shown without changing what is sent.
        _switchLowSaltSubscription.setOnCheckedChangeListener( (toggleSubscription,isChecked) ->
        {
            if( _ignoreInternalChanges )
            {
                return;
            }

            List<GarbeliaNotificationsHelper.AppTriggerType> appTypeList = new ArrayList<GarbeliaNotificationsHelper.AppTriggerType>();
            appTypeList.add( GarbeliaNotificationsHelper.AppTriggerType.SMS );
            appTypeList.add( GarbeliaNotificationsHelper.AppTriggerType.PUSH );

            updateLowSaltSubscription( isChecked, appTypeList );
        } );

        // Error flags follow the same pattern, but their update writes two device properties, so
        // one flip produces two alert updates.
        _toggleErrorFlagsSubscription.setOnCheckedChangeListener( (toggleSubscription,isChecked) ->
        {
            if( _ignoreInternalChanges )
            {
                return;
            }

            List<GarbeliaNotificationsHelper.AppTriggerType> appTypeList = new ArrayList<GarbeliaNotificationsHelper.AppTriggerType>();
            appTypeList.add( GarbeliaNotificationsHelper.AppTriggerType.SMS );
            appTypeList.add( GarbeliaNotificationsHelper.AppTriggerType.PUSH );

            updateErrorFlagsSubscription( isChecked, appTypeList );
        } );

        _switchErrorMessagesSubscription.setOnCheckedChangeListener( (toggleSubscription,isChecked) ->
        {
            if( _ignoreInternalChanges )
            {
                return;
            }

            List<GarbeliaNotificationsHelper.AppTriggerType> appTypeList = new ArrayList<GarbeliaNotificationsHelper.AppTriggerType>();
            appTypeList.add( GarbeliaNotificationsHelper.AppTriggerType.SMS );
            appTypeList.add( GarbeliaNotificationsHelper.AppTriggerType.PUSH );

            updateErrorFlagsSubscription( isChecked, appTypeList );
        } );

        // Connection status uses a different enum and path: it goes through
        // GarbeliaNotificationsHelper.updateDeviceNotificationsApp instead of a per-property
        // updateAlert.
        _toggleConnectionStatusSubscription.setOnCheckedChangeListener( (toggleSubscription,isChecked) ->
        {
            if( _ignoreInternalChanges )
            {
                return;
            }

            List<GarbeliaNotificationsHelper.DeviceNotificationAppType> appTypes = new ArrayList<GarbeliaNotificationsHelper.DeviceNotificationAppType>();
            appTypes.add( GarbeliaNotificationsHelper.DeviceNotificationAppType.Sms );
            appTypes.add( GarbeliaNotificationsHelper.DeviceNotificationAppType.Push );

            updateDeviceNotifications( isChecked, appTypes );
        } );

        _switchConnectionStatusSubscription.setOnCheckedChangeListener( (toggleSubscription,isChecked) ->
        {
            if( _ignoreInternalChanges )
            {
                return;
            }

            List<GarbeliaNotificationsHelper.DeviceNotificationAppType> appTypes = new ArrayList<GarbeliaNotificationsHelper.DeviceNotificationAppType>();
            appTypes.add( GarbeliaNotificationsHelper.DeviceNotificationAppType.Sms );
            appTypes.add( GarbeliaNotificationsHelper.DeviceNotificationAppType.Push );

            updateDeviceNotifications( isChecked, appTypes );
        } );

        // Leak detection follows the low-salt pattern, writing the single auxiliary_leak property
        // with both channels set to the new state.
        _toggleLeakDetectedSubscription.setOnCheckedChangeListener( (toggleSubscription,isChecked) ->
        {
            if( _ignoreInternalChanges )
            {
                return;
            }

            List<GarbeliaNotificationsHelper.AppTriggerType> appTypeList = new ArrayList<GarbeliaNotificationsHelper.AppTriggerType>();
            appTypeList.add( GarbeliaNotificationsHelper.AppTriggerType.SMS );
            appTypeList.add( GarbeliaNotificationsHelper.AppTriggerType.PUSH );

            updateLeakDetectionSubscription( isChecked, appTypeList );
        } );

        _switchLeakDetectedSubscription.setOnCheckedChangeListener( (toggleSubscription,isChecked) ->
        {
            if( _ignoreInternalChanges )
            {
                return;
            }

            List<GarbeliaNotificationsHelper.AppTriggerType> appTypeList = new ArrayList<GarbeliaNotificationsHelper.AppTriggerType>();
            appTypeList.add( GarbeliaNotificationsHelper.AppTriggerType.SMS );
            appTypeList.add( GarbeliaNotificationsHelper.AppTriggerType.PUSH );

            updateLeakDetectionSubscription( isChecked, appTypeList );
        } );

        // Listeners are attached but no data is loaded here; the first fetch happens in onResume.
        return viewRoot;
    }

    /**
     * Ignores the request while the drawer menu is open or no device is loaded. Otherwise it opens
     * a wait dialog, which updateNotificationsStatusToggles closes after the refresh, and writes
     * the single manual_salt_level_rem_calc property.
     */
    private void updateLowSaltSubscription( boolean appState, List<GarbeliaNotificationsHelper.AppTriggerType> appTypeList )
    {
        if ( isDrawerMenuOpen() )
        {
            return;
        }

        if( _garbeliaDevice == null )
        {
            return;
        }

        showWaitDialog( R.string.update_low_salt_title, R.string.update_low_salt_msg );
        updateNotifications( new String[] {"manual_salt_level_rem_calc"}, appState, appTypeList );
    }

    /**
     * Same gating as the low-salt update, but writes both unit_status_1 and unit_status_2 with the
     * same channel states; only unit_status_1 is read back when the controls are redrawn.
     */
    private void updateErrorFlagsSubscription( boolean appState, List<GarbeliaNotificationsHelper.AppTriggerType> appTypeList )
    {
        if ( isDrawerMenuOpen() )
        {
            return;
        }

        if( _garbeliaDevice == null )
        {
            return;
        }

        showWaitDialog( R.string.update_error_flags_title, R.string.update_error_flags_msg );
        updateNotifications( new String[] {"unit_status_1", "unit_status_2"}, appState, appTypeList );
    }

    /**
     * Same gating and flow as the other per-property updates, writing only auxiliary_leak.
     */
    private void updateLeakDetectionSubscription( boolean appState, List<GarbeliaNotificationsHelper.AppTriggerType> appTypeList )
    {
        if ( isDrawerMenuOpen() )
        {
            return;
        }

        if( _garbeliaDevice == null )
        {
            return;
        }

        showWaitDialog( R.string.update_gbx_leak_detected_title, R.string.update_gbx_leak_detected_msg );
        updateNotifications( new String[] {"auxiliary_leak"}, appState, appTypeList );
    }

    /**
     * Sends one updateAlert per property name and counts their completions with a shared counter.
     * An empty array returns before any request; every caller here passes one or two names.
     */
    private void updateNotifications( String[] propertyNameArray, boolean appState, List<GarbeliaNotificationsHelper.AppTriggerType> appTypeList )
    {
        if( propertyNameArray.length < 1 )
        {
            return;
        }

        // Refresh the toggles once every property update has completed.
        final SimpleCounter counter = new SimpleCounter( propertyNameArray.length, ()->{ refreshAllOfTheToggleSwitches(); } );
        // Channels not named in appTypeList are passed as null rather than false. Clicking the
        // blank low-salt SMS box gives the list [SMS] and state true, so smsActive is true and
        // pushActive is null; turning a master switch on gives both true.
        final Boolean pushActive = appTypeList.contains( GarbeliaNotificationsHelper.AppTriggerType.PUSH ) ? appState : null;
        final Boolean smsActive = appTypeList.contains( GarbeliaNotificationsHelper.AppTriggerType.SMS ) ? appState : null;

        // Each request captures the same counter and each completion calls increment once, so the
        // counter built with the array length sees one increment per property: two for error
        // flags, one otherwise.
        for( String nextProperty : propertyNameArray )
        {
            _garbeliaDevice.updateAlert( nextProperty, pushActive, smsActive, getContext(), () ->
            {
                counter.increment();
                // Returns null to satisfy the callback's return type.
                return null;
            } );
        }
    }

    /**
     * Connection-status counterpart of the per-property updates. It makes the same drawer and
     * device checks and opens a wait dialog, then the helper applies the state to each listed
     * channel and its callback redraws all controls.
     */
    private void updateDeviceNotifications( boolean appState, List <GarbeliaNotificationsHelper.DeviceNotificationAppType> appTypes )
    {
        if ( isDrawerMenuOpen() )
        {
            return;
        }

        if( _garbeliaDevice == null )
        {
            return;
        }

        showWaitDialog( R.string.update_connection_status_title, R.string.update_connection_status_msg );
        GarbeliaNotificationsHelper.updateDeviceNotificationsApp( _garbeliaDevice, appTypes, appState, () ->
        {
            refreshAllOfTheToggleSwitches();
        } );
    }

    /**
     * Traverse all views and their children recursively and set the default Rubik Regular font as a custom TypeFace.  Also
     * scales row heights and the margins of tagged alert names, SMS labels, check boxes and toggles to the screen size.
     * @param containerGroup
     */
    private void traverseChildViews( ViewGroup containerGroup )
    {
        // Screen size is read again on each recursive call; both values are truncated to whole
        // pixels before the fractions are applied.
        final int screenHeight = (int) ScreenHelperKt.screenHeight();
        final int screenWidth = (int) ScreenHelperKt.screenWidth();

        // Walk the view tree for this layout and set the TypeFace for all TextViews.
        for ( int nextIndex = 0; nextIndex < containerGroup.getChildCount(); nextIndex++ )
        {
            // Get next child view inside this layout.
            View nextView = containerGroup.getChildAt( nextIndex );

            // RelativeLayouts are resized, then every ViewGroup is searched. The else-if chain
            // means each view is handled by only one branch, so a ViewGroup is never treated as a
            // TextView.
            if ( nextView instanceof ViewGroup )
            {
                if ( nextView instanceof RelativeLayout ) {

                    // This cast requires each RelativeLayout row's parent to be a LinearLayout; a
                    // RelativeLayout nested in another parent type would throw ClassCastException
                    // here.
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) nextView.getLayoutParams();
                    layoutParams.height = (int) ( ALERT_ITEM_HEIGHT_SCALE * screenHeight );
                    nextView.setLayoutParams( layoutParams );
                }

                ViewGroup nextViewGroup = (ViewGroup)nextView;

                // Groups with no children are skipped, which ends the recursion; text inside
                // nested groups at any depth is reached through this call.
                if ( nextViewGroup.getChildCount() > 0 )
                {
                    traverseChildViews( nextViewGroup );
                }
            }

            // If the view is a TextView, then set the Rubik Regular TypeFace.
            else if ( nextView instanceof TextView )
            {
                ( (TextView)nextView ).setTypeface( _rubikRegular );

                // Tags select which margin to set, and untagged TextViews only get the typeface.
                // Tagged views must sit inside a RelativeLayout, since their params are cast to
                // RelativeLayout.LayoutParams.
                if ( nextView.getTag() != null )
                {
                    // equals is called on the tag object, so a tag that is not the String
                    // "alert_name" or "sms_label" matches neither and changes nothing.
                    if ( nextView.getTag().equals( "alert_name" ) ) {

                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) nextView.getLayoutParams();
                        layoutParams.leftMargin = (int) ( ALERT_NAME_LEFT_MARGIN_SCALE * screenWidth );
                        nextView.setLayoutParams( layoutParams );
                    }
                    else if ( nextView.getTag().equals( "sms_label" ) ) {

                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) nextView.getLayoutParams();
                        layoutParams.leftMargin = (int) ( CHECKBOX_SMS_LABEL_LEFT_MARGIN_SCALE * screenWidth );
                        nextView.setLayoutParams( layoutParams );
                    }
                }

                // Switch and ToggleButton extend TextView, so they arrive in this branch, get the
                // typeface and are moved in from the right edge; at a 1080-pixel width the right
                // margin is 52 pixels.
                if ( ( nextView instanceof Switch )
                  || ( nextView instanceof ToggleButton ) ) {

                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) nextView.getLayoutParams();
                    layoutParams.rightMargin = (int) ( ALERT_TOGGLE_RIGHT_MARGIN_SCALE * screenWidth );
                    nextView.setLayoutParams( layoutParams );
                }
            }
            else
            {
                // ImageViews land here because they are neither ViewGroups nor TextViews; only
                // those tagged "sms_check_box" get a left margin, 52 pixels on a 1080-pixel-wide
                // screen.
                if ( nextView instanceof ImageView )
                {
                    if ( nextView.getTag() != null && nextView.getTag().equals( "sms_check_box" ) ) {

                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) nextView.getLayoutParams();
                        layoutParams.leftMargin = (int) ( ALERT_CHECKBOX_LEFT_MARGIN_SCALE * screenWidth );
                        nextView.setLayoutParams( layoutParams );
                    }
                }
            }
        }
    }

    @Override
    public void onResume()
    {
        // Runs after onCreateView and on every return to the fragment, so the device and all
        // controls are reloaded each time it comes back into view.
        super.onResume();

        // Prevent the main menu slider from opening while in this view.
        disableDrawerMenu();

        // Set the ActionBar title for this view.
        showActionBarTitle( getString( R.string.settings_alerts_subscriptions_title ) );

        // Get the alerts active/inactive states from the garbelia device.
        _ignoreInternalChanges = false;
        // The guard is cleared just above, so user changes are sent from now on. The device is
        // looked up afresh each time, so a change of current device in the data model is picked up
        // here.
        _garbeliaDevice = _dataModel.getCurrentGBXDevice();

        if( _garbeliaDevice != null )
        {
            // The wait dialog stays open until the alert map comes back and
            // updateNotificationsStatusToggles closes it. Controls are enabled before the refresh
            // so they can show and accept the fetched state.
            showWaitDialog( R.string.get_alerts_settings_title, R.string.get_alerts_settings_msg );
            enableAllSubscriptions();
            refreshAllOfTheToggleSwitches();
        }
        else
        {
            // With no device every master control is disabled. The check-box images keep their
            // click listeners, but the update methods return early because the device is null.
            disableAllSubscriptions();
        }
    }

    private void enableAllSubscriptions()
    {
        // Enables both the toggle buttons and the switches, visible or not, so the set shown for
        // this API level is usable.
        for( View control : new View[] { _toggleErrorFlagsSubscription, _toggleLowSaltSubscription, _toggleConnectionStatusSubscription, _toggleLeakDetectedSubscription,
                                         _switchErrorMessagesSubscription, _switchLowSaltSubscription, _switchConnectionStatusSubscription, _switchLeakDetectedSubscription } )
        {
            control.setEnabled( true );
        }
    }

    /**
     * Mirror of enableAllSubscriptions; the check-box images are not disabled here.
     */
    private void disableAllSubscriptions()
    {
        // Disable subscription switches/toggle buttons
        _toggleErrorFlagsSubscription.setEnabled( false );
        _toggleLowSaltSubscription.setEnabled( false );
        _toggleConnectionStatusSubscription.setEnabled( false );
        _toggleLeakDetectedSubscription.setEnabled( false );

        _switchErrorMessagesSubscription.setEnabled( false );
        _switchLowSaltSubscription.setEnabled( false );
        _switchConnectionStatusSubscription.setEnabled( false );
        _switchLeakDetectedSubscription.setEnabled( false );
    }

    /**
     * Redraws one alert from its stored state, with null flags counted as off. The master toggle
     * and switch are checked when either channel is on, and the check-box row is shown only then.
     * For example, SMS true and push null give a visible SMS tick, a blank push box, both masters
     * checked and the row visible; both false or null leave both masters unchecked and remove the
     * row with GONE.
     */
    private void updateNotificationToggle( GarbeliaAlert alert, ImageView checkedBox, ImageView blankBox, ImageView pushCheckedBox, ImageView pushUnCheckedBox, ToggleButton toggleButton, Switch toggleSwitch, RelativeLayout rowLayout )
    {
        boolean pushActive = alert.isPushActive() == null ? false : alert.isPushActive();
        boolean smsActive = alert.isSmsActive() == null ? false : alert.isSmsActive();

        checkedBox.setVisibility( smsActive ? View.VISIBLE : View.INVISIBLE );
        blankBox.setVisibility( smsActive ? View.INVISIBLE : View.VISIBLE );
        pushCheckedBox.setVisibility( pushActive ? View.VISIBLE : View.INVISIBLE );
        pushUnCheckedBox.setVisibility( pushActive ? View.INVISIBLE : View.VISIBLE );
        // These setChecked calls fire the listeners registered in onCreateView when the state
        // changes, so callers must hold _ignoreInternalChanges true to keep the redraw from
        // sending updates.
        toggleButton.setChecked( smsActive || pushActive );
        toggleSwitch.setChecked( smsActive || pushActive );
        rowLayout.setVisibility( smsActive || pushActive ? View.VISIBLE : View.GONE );
    }

    /**
     * Called back with the device's alert map by refreshAllOfTheToggleSwitches. The guard is
     * raised for the whole loop and cleared afterward, then the wait dialog is closed. Keys other
     * than the four matched below, and null keys or values, are skipped.
     */
    private void updateNotificationsStatusToggles( Map<String, GarbeliaAlert> gbxAlerts)
    {
        _ignoreInternalChanges = true;

        for( String propertyName : gbxAlerts.keySet() )
        {
            GarbeliaAlert alert = gbxAlerts.get( propertyName );

            if( propertyName == null || alert == null )
                continue;

            if( propertyName.equals( "manual_salt_level_rem_calc" ) )
            {
                // The low-salt controls are redrawn only when the salt toggle row is not GONE.
                // refreshAllOfTheToggleSwitches sets that from isFilterOnly just before fetching
                // this map, so filter-only devices keep the low-salt controls hidden.
                if( _rlSaltToggleRow.getVisibility() != View.GONE )
                    updateNotificationToggle( alert, _ivLowSaltSmsCheckedBox, _ivLowSaltSmsBlankBox, _ivLowSaltPushCheckedBox, _ivLowSaltPushBlankBox, _toggleLowSaltSubscription, _switchLowSaltSubscription, _rlLowSalt );
                continue;
            }

            if( propertyName.equals( "unit_status_1" ) )
            {
                // Only unit_status_1 drives the error-flag controls, although updates write
                // unit_status_2 as well.
                updateNotificationToggle( alert, _ivErrorFlagsSmsCheckedBox, _ivErrorFlagsSmsBlankBox, _ivErrorFlagsPushCheckedBox, _ivErrorFlagsPushBlankBox, _toggleErrorFlagsSubscription, _switchErrorMessagesSubscription, _rlErrorFlags );
                continue;
            }

            if( propertyName.equals( "auxiliary_leak" ) )
            {
                updateNotificationToggle( alert, _ivLeakDetectedSmsCheckedBox, _ivLeakDetectedSmsBlankBox, _ivLeakDetectedPushCheckedBox, _ivLeakDetectedPushBlankBox, _toggleLeakDetectedSubscription, _switchLeakDetectedSubscription, _rlLeakDetected );
                continue;
            }

            // The connection-status alert is keyed by the helper's ConnectionLost string value
            // rather than by a property name written here.
            if( propertyName.equals( GarbeliaNotificationsHelper.DeviceNotificationType.ConnectionLost.stringValue() ) )
            {
                updateNotificationToggle( alert, _ivConnectSmsCheckedBox, _ivConnectSmsBlankBox, _ivConnectPushCheckedBox, _ivConnectPushBlankBox, _toggleConnectionStatusSubscription, _switchConnectionStatusSubscription, _rlConnectStatus );
            }
        }

        // Cleared only after every alert is drawn, so none of the setChecked calls above reaches
        // the listeners' update paths.
        _ignoreInternalChanges = false;

        // Closes the dialog opened by onResume or by an update method; it is reached after every
        // redraw, even when the map is empty.
        WaitDialogKt.WaitDialogClose();
    }

    /**
     * Runs after the first load and after every update. It sets the low-salt rows' visibility
     * first, because updateNotificationsStatusToggles reads that visibility, then asks the device
     * for its alert map asynchronously. It does nothing when no device is loaded.
     */
    private void refreshAllOfTheToggleSwitches()
    {
        if( _garbeliaDevice == null )
        {
            return;
        }

        boolean filterOnly = _garbeliaDevice.isFilterOnly();
        int hideOptions = filterOnly ? View.GONE : View.VISIBLE;

        // If this device is filter only, then hide and clear out the Low Salt alert.
        _rlSaltToggleRow.setVisibility( hideOptions );
        _rlLowSalt.setVisibility( hideOptions );

        if( filterOnly )
        {
            // For filter-only devices the alert on manual_salt_level_rem_calc is cleared through
            // the helper, with an empty completion callback, each time the controls refresh.
            GarbeliaNotificationsHelper.clearAlerts( new AylaProperty[] { _garbeliaDevice.getDevice().getProperty( "manual_salt_level_rem_calc" ) }, () -> {} );
        }

        // The map arrives through the method reference; the wait dialog and the guard are handled
        // inside updateNotificationsStatusToggles.
        _garbeliaDevice.getAlertMap( getContext(), this::updateNotificationsStatusToggles );
    }

    @Override
    public void onDestroy()
    {
        // Turn on the main menu slider again once this view has exited.
        enableDrawerMenu();

        // The drawer is re-enabled before the superclass call; it was disabled in onResume.
        super.onDestroy();
    }

    /***
     * Click event handler
     */
    @Override
    public void onClick( View prefsImageView )
    {
        // Clicks are ignored while the drawer menu is open, before any image is swapped.
        if ( isDrawerMenuOpen() ) {
            return;
        }

        // Per-property alerts use appTypeList and connection status uses deviceAppTypeList; each
        // case fills only the list it needs, with a single channel.
        List<GarbeliaNotificationsHelper.AppTriggerType> appTypeList = new ArrayList<GarbeliaNotificationsHelper.AppTriggerType>();
        List <GarbeliaNotificationsHelper.DeviceNotificationAppType> deviceAppTypeList = new ArrayList<GarbeliaNotificationsHelper.DeviceNotificationAppType>();

        // Each case swaps the clicked image pair at once, so the new state shows while the request
        // runs, then sends that one channel's new state. A blank box means turn on and a checked
        // box means turn off. The later refresh redraws all boxes from the device's alert map.
        switch ( prefsImageView.getId() )
        {
            // Clicking the blank connection SMS box passes state true with only Sms in the list
            // given to updateDeviceNotifications.
            case R.id.ivConnectSmsBlank: {

                _ivConnectSmsBlankBox.setVisibility( View.INVISIBLE );
                _ivConnectSmsCheckedBox.setVisibility( View.VISIBLE );

                deviceAppTypeList.add( GarbeliaNotificationsHelper.DeviceNotificationAppType.Sms );
                updateDeviceNotifications( true, deviceAppTypeList );

                break;
            }

            case R.id.ivConnectSmsChecked: {

                _ivConnectSmsCheckedBox.setVisibility( View.INVISIBLE );
                _ivConnectSmsBlankBox.setVisibility( View.VISIBLE );

                deviceAppTypeList.add( GarbeliaNotificationsHelper.DeviceNotificationAppType.Sms );
                updateDeviceNotifications( false, deviceAppTypeList );

                break;
            }

            case R.id.ivConnectPushBlank: {

                _ivConnectPushBlankBox.setVisibility( View.INVISIBLE );
                _ivConnectPushCheckedBox.setVisibility( View.VISIBLE );

                deviceAppTypeList.add( GarbeliaNotificationsHelper.DeviceNotificationAppType.Push );
                updateDeviceNotifications( true, deviceAppTypeList );

                break;
            }

            case R.id.ivConnectPushChecked: {

                _ivConnectPushCheckedBox.setVisibility( View.INVISIBLE );
                _ivConnectPushBlankBox.setVisibility( View.VISIBLE );

                deviceAppTypeList.add( GarbeliaNotificationsHelper.DeviceNotificationAppType.Push );
                updateDeviceNotifications( false, deviceAppTypeList );

                break;
            }

            // Low-salt SMS on: updateNotifications receives [SMS] and true, so smsActive is true
            // and pushActive is null.
            case R.id.ivLowSaltSmsBlank: {

                _ivLowSaltSmsBlankBox.setVisibility( View.INVISIBLE );
                _ivLowSaltSmsCheckedBox.setVisibility( View.VISIBLE );

                appTypeList.add( GarbeliaNotificationsHelper.AppTriggerType.SMS );
                updateLowSaltSubscription( true, appTypeList );

                break;
            }

            case R.id.ivLowSaltSmsChecked: {

                _ivLowSaltSmsCheckedBox.setVisibility( View.INVISIBLE );
                _ivLowSaltSmsBlankBox.setVisibility( View.VISIBLE );

                appTypeList.add( GarbeliaNotificationsHelper.AppTriggerType.SMS );
                updateLowSaltSubscription( false, appTypeList );

                break;
            }

            case R.id.ivLowSaltPushBlank: {

                _ivLowSaltPushBlankBox.setVisibility( View.INVISIBLE );
                _ivLowSaltPushCheckedBox.setVisibility( View.VISIBLE );

                appTypeList.add( GarbeliaNotificationsHelper.AppTriggerType.PUSH );
                updateLowSaltSubscription( true, appTypeList );

                break;
            }

            // Low-salt push off: pushActive is false and smsActive is null.
            case R.id.ivLowSaltPushChecked: {

                _ivLowSaltPushCheckedBox.setVisibility( View.INVISIBLE );
                _ivLowSaltPushBlankBox.setVisibility( View.VISIBLE );

                appTypeList.add( GarbeliaNotificationsHelper.AppTriggerType.PUSH );
                updateLowSaltSubscription( false, appTypeList );

                break;
            }

            // Error-flag clicks send one channel to both unit_status properties, so one click
            // yields two alert updates.
            case R.id.ivErrorFlagsSmsBlank: {

                _ivErrorFlagsSmsBlankBox.setVisibility( View.INVISIBLE );
                _ivErrorFlagsSmsCheckedBox.setVisibility( View.VISIBLE );

                appTypeList.add( GarbeliaNotificationsHelper.AppTriggerType.SMS );
                updateErrorFlagsSubscription( true, appTypeList );

                break;
            }

            case R.id.ivErrorFlagsSmsChecked: {

                _ivErrorFlagsSmsCheckedBox.setVisibility( View.INVISIBLE );
                _ivErrorFlagsSmsBlankBox.setVisibility( View.VISIBLE );

                appTypeList.add( GarbeliaNotificationsHelper.AppTriggerType.SMS );
                updateErrorFlagsSubscription( false, appTypeList );

                break;
            }

            case R.id.ivErrorFlagsPushBlank: {

                _ivErrorFlagsPushBlankBox.setVisibility( View.INVISIBLE );
                _ivErrorFlagsPushCheckedBox.setVisibility( View.VISIBLE );

                appTypeList.add( GarbeliaNotificationsHelper.AppTriggerType.PUSH );
                updateErrorFlagsSubscription( true, appTypeList );

                break;
            }

            case R.id.ivErrorFlagsPushChecked: {

                _ivErrorFlagsPushCheckedBox.setVisibility( View.INVISIBLE );
                _ivErrorFlagsPushBlankBox.setVisibility( View.VISIBLE );

                appTypeList.add( GarbeliaNotificationsHelper.AppTriggerType.PUSH );
                updateErrorFlagsSubscription( false, appTypeList );

                break;
            }

            // Leak-detected clicks write auxiliary_leak for the clicked channel only.
            case R.id.ivLeakDetectedSmsBlank: {

                _ivLeakDetectedSmsBlankBox.setVisibility( View.INVISIBLE );
                _ivLeakDetectedSmsCheckedBox.setVisibility( View.VISIBLE );

                appTypeList.add( GarbeliaNotificationsHelper.AppTriggerType.SMS );
                updateLeakDetectionSubscription( true, appTypeList );

                break;
            }

            // Shows the blank box before hiding the checked one, the reverse of most cases; the
            // end state is the same.
            case R.id.ivLeakDetectedSmsChecked: {

                _ivLeakDetectedSmsBlankBox.setVisibility( View.VISIBLE );
                _ivLeakDetectedSmsCheckedBox.setVisibility( View.INVISIBLE );

                appTypeList.add( GarbeliaNotificationsHelper.AppTriggerType.SMS );
                updateLeakDetectionSubscription( false, appTypeList );

                break;
            }

            case R.id.ivLeakDetectedPushBlank: {

                _ivLeakDetectedPushBlankBox.setVisibility( View.INVISIBLE );
                _ivLeakDetectedPushCheckedBox.setVisibility( View.VISIBLE );

                appTypeList.add( GarbeliaNotificationsHelper.AppTriggerType.PUSH );
                updateLeakDetectionSubscription( true, appTypeList );

                break;
            }

            case R.id.ivLeakDetectedPushChecked: {

                _ivLeakDetectedPushBlankBox.setVisibility( View.VISIBLE );
                _ivLeakDetectedPushCheckedBox.setVisibility( View.INVISIBLE );

                appTypeList.add( GarbeliaNotificationsHelper.AppTriggerType.PUSH );
                updateLeakDetectionSubscription( false, appTypeList );

                break;
            }
        }
    }
}
