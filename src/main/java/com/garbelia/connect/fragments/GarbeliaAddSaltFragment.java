/*
 * Records how much salt the user added to the current softener device. The option set shown is
 * thirds for an Evolife device and fourths for any other softener. Tapping an option stores its
 * level, highlights its row and enables the finish button. Finish opens a confirmation dialog, and
 * its OK sends the level to the device while a spinner replaces the button until a success or
 * failure callback arrives. While resumed, the fragment listens to the data model: it enables or
 * dims the controls by online state, jumps to the flow tab during dealer bypass lockout, and goes
 * home when no softener is current.
 */
package com.garbelia.connect.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.garbelia.connect.R;
import com.garbelia.connect.device.GarbeliaDevice;
import com.garbelia.connect.device.GarbeliaEvolifeDevice;
import com.garbelia.connect.device.GarbeliaSoftenerDeviceBase;
import com.garbelia.connect.model.GarbeliaDataModel;
import com.garbelia.connect.model.FirebaseFunctions;
import com.garbelia.connect.presentation.GarbeliaToast;

import java.util.Locale;

public class GarbeliaAddSaltFragment extends MainActivityDelegateFragment implements View.OnClickListener, GarbeliaDataModel.GarbeliaDeviceListener {
    /**
     * Alpha used both for the dimmed finish button and for the whole top layout when the device is
     * offline.
     */
    private final static Float DISABLED_OPACITY = 0.3f;

    private final GarbeliaDataModel _dataModel = GarbeliaDataModel.getInstance();

    /**
     * Static, so it is shared by every instance of this fragment; it is set in onCreate and read
     * again on each onResume.
     */
    private static GarbeliaSoftenerDeviceBase _garbeliaDevice = null;
    /**
     * Static flag that makes onDeviceChanged ignore updates; onPause sets it and onResume clears
     * it, except when onResume leaves early to pop the screen.
     */
    private static boolean _appPaused = false;

    private Button _btnSaltRecordFinish;
    private Button _btnAddQuarter;
    private Button _btnAddHalf;
    private Button _btnAddThreeQuarter;
    private Button _btnAddFullQuarter;
    private Button _btnAddThird;
    private Button _btnAddTwoThird;
    private Button _btnAddFullThird;
    private LinearLayout _llSaltAddQuarter;
    private LinearLayout _llSaltAddHalf;
    private LinearLayout _llSaltAddThreeQuarters;
    private LinearLayout _llSaltAddFullQuarters;
    private LinearLayout _llSaltAddThird;
    private LinearLayout _llSaltAddTwoThirds;
    private LinearLayout _llSaltAddFullThirds;

    private LinearLayout _llTopLayout;

    private RelativeLayout _llThirds;
    private RelativeLayout _llFourths;

    private ProgressBar _pbProcessCommand;

    /**
     * Stays NO_LEVEL until a row is tapped. While it is NO_LEVEL, the finish button is kept
     * disabled and dimmed.
     */
    private GarbeliaSoftenerDeviceBase.SaltLevel _saltAddedLevelSelected;
    /**
     * Set by the success callback when the fragment manager state is already saved, so the pop can
     * happen on the next onResume instead.
     */
    private boolean _popOnResume = false;

    public GarbeliaAddSaltFragment() {
        _saltAddedLevelSelected = GarbeliaSoftenerDeviceBase.SaltLevel.NO_LEVEL;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _garbeliaDevice = _dataModel.getCurrentSoftenerDevice();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        FirebaseFunctions.getInstance().logScreenEvent("SoftenerTabs-AddSalt");
        View rootView = inflater.inflate(R.layout.garbelia_add_salt, container, false);

        // The context is attached while the view is created, so getContext() is not null here.
        AssetManager assetManager = getContext().getAssets();

        Typeface h2 = Typeface.createFromAsset(assetManager,
                String.format(Locale.US, "fonts/%s", "Oswald-Regular.ttf"));
        Typeface body = Typeface.createFromAsset(assetManager,
                String.format(Locale.US, "fonts/%s", "Rubik-Regular.ttf"));

        TextView tvH2 = rootView.findViewById(R.id.tvSubTitle);
        tvH2.setTypeface(h2);

        TextView tvInstructions = rootView.findViewById(R.id.tvInstructions);
        tvInstructions.setTypeface(body);

        TextView tvSelect = rootView.findViewById(R.id.tvSelect);
        tvSelect.setTypeface(body);

        TextView tvAddQuarter = rootView.findViewById(R.id.tvAddQuarter);
        tvAddQuarter.setTypeface(body);
        TextView tvAddHalf = rootView.findViewById(R.id.tvAddHalf);
        tvAddHalf.setTypeface(body);
        TextView tvAddThreeQuarters = rootView.findViewById(R.id.tvAddThreeQuarters);
        tvAddThreeQuarters.setTypeface(body);
        TextView tvAddFull = rootView.findViewById(R.id.tvFillQuarters);
        tvAddFull.setTypeface(body);

        TextView tvAddThird = rootView.findViewById(R.id.tvAddThird);
        tvAddThird.setTypeface(body);
        TextView tvAddTwoThird = rootView.findViewById(R.id.tvAddTwoThirds);
        tvAddTwoThird.setTypeface(body);
        TextView tvAddFull_t = rootView.findViewById(R.id.tvFillThirds);
        tvAddFull_t.setTypeface(body);

        _llFourths = rootView.findViewById(R.id.llFourths);
        _llThirds = rootView.findViewById(R.id.llThirds);

        _llTopLayout = rootView.findViewById(R.id.llTopLayout);
        _btnAddQuarter = rootView.findViewById(R.id.btnAddQuarter);
        _btnAddHalf = rootView.findViewById(R.id.btnAddHalf);
        _btnAddThreeQuarter = rootView.findViewById(R.id.btnAddThreeQuarters);
        _btnAddFullQuarter = rootView.findViewById(R.id.btnFillQuarters);

        _btnAddThird = rootView.findViewById(R.id.btnAddThird);
        _btnAddTwoThird = rootView.findViewById(R.id.btnAddTwoThirds);
        _btnAddFullThird = rootView.findViewById(R.id.btnFillThirds);

        _btnSaltRecordFinish = rootView.findViewById(R.id.btnRecordFinish);
        _btnSaltRecordFinish.setTypeface(body);

        _llSaltAddQuarter = rootView.findViewById(R.id.llAddQuarter);
        // Each option listener refers to row layouts that are assigned further down. This works
        // because the lambdas only run on a click, after onCreateView has assigned every field.
        // Each one stores its level, enables the finish button at full alpha, and highlights its
        // own row.
        _btnAddQuarter.setOnClickListener((View v) ->
        {
            _saltAddedLevelSelected = GarbeliaSoftenerDeviceBase.SaltLevel.ONE_QUARTER;
            _btnSaltRecordFinish.setEnabled(true);
            _btnSaltRecordFinish.setAlpha(1.0f);
            _llSaltAddQuarter.setBackgroundResource(R.drawable.cul_light_blue_bg);
            // A resource id of 0 removes the background. Each listener clears only the rows of its
            // own group, and only one group is visible at a time.
            _llSaltAddHalf.setBackgroundResource(0);
            _llSaltAddThreeQuarters.setBackgroundResource(0);
            _llSaltAddFullQuarters.setBackgroundResource(0);
        });

        _llSaltAddHalf = rootView.findViewById(R.id.llAddHalf);
        _btnAddHalf.setOnClickListener((View v) ->
        {
            _saltAddedLevelSelected = GarbeliaSoftenerDeviceBase.SaltLevel.ONE_HALF;
            _btnSaltRecordFinish.setEnabled(true);
            _btnSaltRecordFinish.setAlpha(1.0f);
            _llSaltAddQuarter.setBackgroundResource(0);
            _llSaltAddHalf.setBackgroundResource(R.drawable.cul_light_blue_bg);
            _llSaltAddThreeQuarters.setBackgroundResource(0);
            _llSaltAddFullQuarters.setBackgroundResource(0);
        });

        _llSaltAddThreeQuarters = rootView.findViewById(R.id.llAddThreeQuarters);
        _btnAddThreeQuarter.setOnClickListener((View v) ->
        {
            _saltAddedLevelSelected = GarbeliaSoftenerDeviceBase.SaltLevel.THREE_QUARTER;
            _btnSaltRecordFinish.setEnabled(true);
            _btnSaltRecordFinish.setAlpha(1.0f);
            _llSaltAddQuarter.setBackgroundResource(0);
            _llSaltAddHalf.setBackgroundResource(0);
            _llSaltAddThreeQuarters.setBackgroundResource(R.drawable.cul_light_blue_bg);
            _llSaltAddFullQuarters.setBackgroundResource(0);
        });

        _llSaltAddFullQuarters = rootView.findViewById(R.id.llFillQuarters);
        _btnAddFullQuarter.setOnClickListener((View v) ->
        {
            // Filling in the fourths group and filling in the thirds group both record MAX.
            _saltAddedLevelSelected = GarbeliaSoftenerDeviceBase.SaltLevel.MAX;
            _btnSaltRecordFinish.setEnabled(true);
            _btnSaltRecordFinish.setAlpha(1.0f);
            _llSaltAddQuarter.setBackgroundResource(0);
            _llSaltAddHalf.setBackgroundResource(0);
            _llSaltAddThreeQuarters.setBackgroundResource(0);
            _llSaltAddFullQuarters.setBackgroundResource(R.drawable.cul_light_blue_bg);
        });

        _llSaltAddThird = rootView.findViewById(R.id.llAddThird);
        _btnAddThird.setOnClickListener((View v) ->
        {
            _saltAddedLevelSelected = GarbeliaSoftenerDeviceBase.SaltLevel.ONE_THIRD;
            _btnSaltRecordFinish.setEnabled(true);
            _btnSaltRecordFinish.setAlpha(1.0f);
            _llSaltAddThird.setBackgroundResource(R.drawable.cul_light_blue_bg);
            _llSaltAddTwoThirds.setBackgroundResource(0);
            _llSaltAddFullThirds.setBackgroundResource(0);
        });

        _llSaltAddTwoThirds = rootView.findViewById(R.id.llAddTwoThirds);
        _btnAddTwoThird.setOnClickListener((View v) ->
        {
            _saltAddedLevelSelected = GarbeliaSoftenerDeviceBase.SaltLevel.TWO_THIRD;
            _btnSaltRecordFinish.setEnabled(true);
            _btnSaltRecordFinish.setAlpha(1.0f);
            _llSaltAddThird.setBackgroundResource(0);
            _llSaltAddTwoThirds.setBackgroundResource(R.drawable.cul_light_blue_bg);
            _llSaltAddFullThirds.setBackgroundResource(0);
        });

        _llSaltAddFullThirds = rootView.findViewById(R.id.llFillThirds);
        _btnAddFullThird.setOnClickListener((View v) ->
        {
            _saltAddedLevelSelected = GarbeliaSoftenerDeviceBase.SaltLevel.MAX;
            _btnSaltRecordFinish.setEnabled(true);
            _btnSaltRecordFinish.setAlpha(1.0f);
            _llSaltAddThird.setBackgroundResource(0);
            _llSaltAddTwoThirds.setBackgroundResource(0);
            _llSaltAddFullThirds.setBackgroundResource(R.drawable.cul_light_blue_bg);
        });

        // Finish starts disabled and dimmed until a level is chosen. Its clicks go to onClick,
        // which opens the confirmation dialog.
        _btnSaltRecordFinish.setEnabled(false);
        _btnSaltRecordFinish.setAlpha(DISABLED_OPACITY);
        _btnSaltRecordFinish.setOnClickListener(this);

        _pbProcessCommand = rootView.findViewById(R.id.pbProcessCommand);

        // Evolife devices get the thirds group and other softeners get the fourths group.
        // INVISIBLE hides the unused group while it still takes up its space. onResume repeats
        // this choice because the current device is read again there.
        if(_garbeliaDevice instanceof GarbeliaEvolifeDevice) {
            _llThirds.setVisibility(View.VISIBLE);
            _llFourths.setVisibility(View.INVISIBLE);
        } else {
            _llThirds.setVisibility(View.INVISIBLE);
            _llFourths.setVisibility(View.VISIBLE);
        }

        return rootView;
    }

    /**
     * Toggles all seven option buttons and dims the top layout. Finish is enabled only when
     * bEnable is true and a level is chosen. For example, an online device with nothing picked yet
     * leaves finish disabled at 0.3 alpha.
     */
    private void enable_view(boolean bEnable) {
        _llTopLayout.setAlpha( bEnable ? 1.0f : DISABLED_OPACITY );
        _btnAddQuarter.setEnabled(bEnable);
        _btnAddHalf.setEnabled(bEnable);
        _btnAddThreeQuarter.setEnabled(bEnable);
        _btnAddFullQuarter.setEnabled(bEnable);
        _btnAddThird.setEnabled(bEnable);
        _btnAddTwoThird.setEnabled(bEnable);
        _btnAddFullThird.setEnabled(bEnable);
        _btnSaltRecordFinish.setAlpha(bEnable ? (_saltAddedLevelSelected == GarbeliaSoftenerDeviceBase.SaltLevel.NO_LEVEL ? DISABLED_OPACITY : 1.0f) : DISABLED_OPACITY);
        _btnSaltRecordFinish.setEnabled(bEnable && _saltAddedLevelSelected != GarbeliaSoftenerDeviceBase.SaltLevel.NO_LEVEL);
    }


    private void startListening() {
        _dataModel.addGarbeliaListener(this);
    }

    private void stopListening() {
        _dataModel.removeGarbeliaListener(this);
    }

    @Override
    public void onResume() {
        showActionBarTitle(getString(R.string.salt_add_salt_text));
        setActionBarBackground(R.color.peacock_blue);
        disableDrawerMenu();

        super.onResume();

        // A confirmed record whose pop was put off while the state was saved leaves now.
        if (_popOnResume) {
            _popOnResume = false;
            requireActivity().getSupportFragmentManager().popBackStack();
            return;
        }

        // Cleared before listening starts, so change events that arrive from now on are handled.
        _appPaused = false;

        startListening();

        // Read again on every resume, because the current softener may have changed or gone while
        // the fragment was paused; null shows a toast and returns home.
        _garbeliaDevice = _dataModel.getCurrentSoftenerDevice();
        if( _garbeliaDevice != null )
        {
            if(_garbeliaDevice instanceof GarbeliaEvolifeDevice) {
                _llThirds.setVisibility(View.VISIBLE);
                _llFourths.setVisibility(View.INVISIBLE);
            } else {
                _llThirds.setVisibility(View.INVISIBLE);
                _llFourths.setVisibility(View.VISIBLE);
            }

            // Offline dims and disables everything. Online in dealer bypass lockout moves to the
            // flow tab. Online otherwise enables the options.
            if (_garbeliaDevice.isOnline()) {
                if (_garbeliaDevice.isInDealerBypassLockout()) {
                    selectGarbeliaTabById(R.id.flowTab);
                } else {
                    enable_view(true);
                }
            } else {
                enable_view(false);
            }
        }
        else
        {
            GarbeliaToast.show(getContext(), getString(R.string.garbelia_system_not_available));
            gotoGarbeliaHomeScreen();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        _appPaused = true;

        // Brings back the finish button and hides the spinner even if a command is still pending.
        // Pausing also stops the listener, so change events are not handled until onResume
        // registers it again.
        waitForCommandConfirmation(false);
        stopListening();
    }

    @Override
    public void onClick(View v) {
        // Once a level has been chosen, any click brings finish back to enabled and full alpha.
        if(!_saltAddedLevelSelected.equals(GarbeliaSoftenerDeviceBase.SaltLevel.NO_LEVEL)) {
            _btnSaltRecordFinish.setEnabled(true);
            _btnSaltRecordFinish.setAlpha(1.0f);
        }

        // A row id only enables finish. The finish button id opens the confirmation dialog.
        switch (v.getId()) {
            case R.id.llAddQuarter:
            case R.id.llAddHalf:
            case R.id.llAddThreeQuarters:
            case R.id.llFillQuarters:
            case R.id.llAddThird:
            case R.id.llAddTwoThirds:
            case R.id.llFillThirds:
                _btnSaltRecordFinish.setEnabled(true);
                _btnSaltRecordFinish.setAlpha(1.0f);
                break;

            case R.id.btnRecordFinish:
                showConfirmDialog();
                break;
        }
    }

    public void showConfirmDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());


        // Maps the chosen level to the text placed in the dialog title. For example, TWO_THIRD
        // gives the two-third string, and NO_LEVEL or any other level falls through to the
        // no-filled string.
        String filledAmount = _saltAddedLevelSelected.equals(GarbeliaSoftenerDeviceBase.SaltLevel.ONE_QUARTER) ? getString(R.string.salt_quarter_filled_text) :
                _saltAddedLevelSelected.equals(GarbeliaSoftenerDeviceBase.SaltLevel.ONE_HALF) ? getString(R.string.salt_half_filled_text) :
                        _saltAddedLevelSelected.equals(GarbeliaSoftenerDeviceBase.SaltLevel.THREE_QUARTER) ? getString(R.string.salt_three_quarter_filled_text) :
                                _saltAddedLevelSelected.equals(GarbeliaSoftenerDeviceBase.SaltLevel.ONE_THIRD) ? getString(R.string.salt_third_filled_text) :
                                        _saltAddedLevelSelected.equals(GarbeliaSoftenerDeviceBase.SaltLevel.TWO_THIRD) ? getString(R.string.salt_two_third_filled_text) :
                                                _saltAddedLevelSelected.equals(GarbeliaSoftenerDeviceBase.SaltLevel.MAX) ? getString(R.string.salt_max_filled_text):
                                                        getString(R.string.salt_no_filled_text);
        // The title resource acts as a format string, and the amount text is its one argument.
        alertDialogBuilder.setTitle(String.format(getString(R.string.salt_added_dialog_warning_title), filledAmount));
        alertDialogBuilder.setIcon(R.drawable.ic_icon_warning);
        // The dialog cannot be cancelled by tapping outside or pressing back, so the user has to
        // choose OK or Cancel.
        alertDialogBuilder
                .setMessage(getString(R.string.salt_added_dialog_warning_message))
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok,
                        (DialogInterface dialog, int id) ->
                        {
                            // Swapping finish for the spinner keeps the record from being sent
                            // again while the device has not answered.
                            waitForCommandConfirmation(true);

                            // On success the screen is popped and a review prompt is scheduled.
                            // Each later step returns early if the activity or visible fragment is
                            // gone; if the activity state is already saved, the pop waits for
                            // onResume.
                            _garbeliaDevice.setSaltLevel(_saltAddedLevelSelected,
                                    () -> {
                                        waitForCommandConfirmation(false);
                                        FragmentActivity activity = getActivity();
                                        if(activity == null) {
                                            return null;
                                        }
                                        // Popping after the state is saved would throw
                                        // IllegalStateException, so the pop is left for onResume.
                                        if(activity.getSupportFragmentManager().isStateSaved()) {
                                            _popOnResume = true;
                                            return null;
                                        }
                                        // The immediate pop finishes before getVisibleFragment
                                        // runs, so the review prompt is attached to the screen
                                        // beneath this one.
                                        activity.getSupportFragmentManager().popBackStackImmediate();

                                        Fragment visibleFragment = getVisibleFragment();
                                        if(visibleFragment == null) {
                                            return null;
                                        }
                                        GarbeliaReviewPromptDialogKt.startTimerToShowReviewPrompt(visibleFragment.getChildFragmentManager());

                                        return null;
                                    },
                                    () -> {
                                        waitForCommandConfirmation(false);
                                        // The failure callback may arrive after detach, when
                                        // getContext() is null; the toast is shown only while a
                                        // context exists.
                                        Context context = getContext();
                                        if(context != null ) {
                                            GarbeliaToast.show(context, context.getString(R.string.salt_add_failure_message));
                                        }

                                        return null;
                                    });

                            // Logged on every OK, right after the command is handed off, whichever
                            // callback follows.
                            FirebaseFunctions.getInstance().logEvent("RecordSalt");
                        })
                .setNegativeButton(android.R.string.cancel,
                        (DialogInterface dialog, int id) ->
                        {
                            dialog.cancel();
                        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    private void waitForCommandConfirmation(boolean bWait)
    {
        // Finish and the spinner are always opposite: exactly one of them is visible.
        _btnSaltRecordFinish.setVisibility(bWait ? View.GONE : View.VISIBLE);
        _pbProcessCommand.setVisibility(bWait ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Restores the drawer that onResume disabled.
        enableDrawerMenu();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    // GarbeliaDeviceListener interface:
    @Override
    public void onDeviceChanged(GarbeliaDevice garbeliaDevice) {
        // Events are handled only while the fragment is attached, not paused, has an activity, and
        // concerns the device it holds. Then it applies the same three-way online check as
        // onResume.
        if( !isDetached() && !_appPaused && getActivity() != null && garbeliaDevice.equals(_garbeliaDevice) )
        {
            if (_garbeliaDevice.isOnline()) {
                if (_garbeliaDevice.isInDealerBypassLockout()) {
                    selectGarbeliaTabById(R.id.flowTab);
                } else {
                    enable_view(true);
                }
            } else {
                enable_view(false);
            }
        }
    }

    @Override
    public void onDeviceListChanged() {
        // Reacts only when the list change leaves no current softener; other list changes are
        // ignored.
        if( _dataModel.getCurrentSoftenerDevice() == null ) {
            GarbeliaToast.show(getContext(), getString(R.string.garbelia_system_not_available));
            gotoGarbeliaHomeScreen();
        }
    }
}
