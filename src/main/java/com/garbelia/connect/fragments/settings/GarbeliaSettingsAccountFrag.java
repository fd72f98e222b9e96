/*
 * Shows the account tab of settings: profile fields filled from the cached current user, a
 * change-password subview and a delete-account subview that swap visibility with the account info
 * view, plus sign-out and an entry to the onboarding survey. Button taps pass through onClick to
 * methods that validate input, show a wait dialog and call UserService with success and failure
 * callbacks, which post back to the main looper to close the dialog and update the screen. The
 * three container views and the subview flag are static, so every instance shares them, and the
 * static showAccountInfoView works only after onCreateView has assigned them. onSelect refreshes
 * the profile; the parent's tab listener calls it, and so does onResume after an onStop while the
 * tab is marked selected.
 */
package com.garbelia.connect.fragments.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.garbelia.connect.MainActivityDelegate;
import com.garbelia.connect.R;
import com.garbelia.connect.fragments.MainActivityDelegateFragment;
import com.garbelia.connect.model.GarbeliaUserInfoToBeUpdated;
import com.garbelia.connect.model.GarbeliaUserModel;
import com.garbelia.connect.model.FirebaseFunctions;
import com.garbelia.connect.model.onboarding_survey.OnboardingSurveyModel;
import com.garbelia.connect.model.onboarding_survey.OnboardingSurveyResults;
import com.garbelia.connect.model.onboarding_survey.OnboardingSurveyViewModel;
import com.garbelia.connect.presentation.WaitDialogKt;
import com.garbelia.connect.service.FetchUserProfileErrorCode;
import com.garbelia.connect.service.UpdatePasswordErrorCode;
import com.garbelia.connect.service.UserService;
import com.garbelia.connect.util.FragmentUtilsKt;
import com.garbelia.connect.util.ServiceTypeUtilsKt;

import java.util.function.Function;

/**
 * Account tab of the settings screen: profile details, password change, account deletion and sign out.
 */
public class GarbeliaSettingsAccountFrag extends MainActivityDelegateFragment implements View.OnClickListener
{
    /**
     * Minimum length for the new password. It is checked only after the old password is non-empty
     * and the confirmation matches.
     */
    private static final int MIN_PASSWORD_LENGTH = 8;

    /**
     * Static, so they hold the containers from whichever instance ran onCreateView last; a later
     * onCreateView overwrites them. The static showAccountInfoView depends on them being set.
     */
    private static View _accountInfoView, _changePasswordView, _deleteAccountView;

    private EditText _ownerFirstName;
    private EditText _ownerLastName;
    private TextView _ownerEmail;
    private EditText _ownerMobile;

    private EditText _oldPassword;
    private EditText _newPassword;
    private EditText _confirmPassword;

    /**
     * True while the change-password or delete-account subview is visible. showAccountInfoView and
     * shutdownSession reset it, and onSelect reads it to choose the action bar title.
     */
    private static boolean _showingSubview;
    public static boolean is_showingSubview() {  return _showingSubview; }

    /**
     * Starts true, so the first onResume with the tab selected triggers onSelect. onStop sets it
     * back to true, and being static it is shared by all instances.
     */
    private static boolean _appStopped = true;
    /**
     * Set by the parent settings fragment through setTabSelected; onResume refreshes only when it
     * is true.
     */
    private boolean _tabSelected = false;

    /**
     * Lets the owner learn when this fragment detaches; the tag passed is this fragment's
     * toString().
     */
    public interface FragmentCommunicator {
        void fragmentDetached(String fragmentTag);
    }

    /**
     * Static, so the last communicator set applies to every instance; onDetach calls it only when
     * it is non-null.
     */
    static GarbeliaSettingsAccountFrag.FragmentCommunicator communicator = null;
    public void setCommunicator(FragmentCommunicator comm) {
        communicator = comm;
    }

    public static GarbeliaSettingsAccountFrag newInstance()
    {
        return new GarbeliaSettingsAccountFrag();
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FirebaseFunctions.getInstance().logScreenEvent("AccountSettings-AccountTab");

        View view = inflater.inflate(R.layout.settings_account, container, false);

        // The home address section is shown only when the service type includes an address in the
        // user profile.
        view.findViewById(R.id.homeAddressLayout).setVisibility(
                ServiceTypeUtilsKt.includeAddressInUserProfile() ? View.VISIBLE : View.GONE);

        // Stored in the static fields that showAccountInfoView and the show-subview methods toggle
        // between.
        _accountInfoView = view.findViewById(R.id.svAccountInfo);
        _changePasswordView = view.findViewById(R.id.changePasswordLayout);
        _deleteAccountView = view.findViewById(R.id.deleteAccountLayout);

        _ownerFirstName = view.findViewById(R.id.etOwnerFirstName);
        _ownerLastName = view.findViewById(R.id.etOwnerLastName);
        _ownerEmail = view.findViewById(R.id.etOwnerEmail);
        _ownerMobile = view.findViewById(R.id.etOwnerMobile);
        view.findViewById(R.id.saveOwnerDetails).setOnClickListener(this);
        view.findViewById(R.id.cancelOwnerDetails).setOnClickListener(this);
        view.findViewById(R.id.onboardingSurveyButton).setOnClickListener(this);
        view.findViewById(R.id.showChangePasswordButton).setOnClickListener(this);
        view.findViewById(R.id.showDeleteAccountButton).setOnClickListener(this);

        View logoutBtn = view.findViewById(R.id.btnLogout);
        logoutBtn.setOnClickListener(this);

        _oldPassword = view.findViewById(R.id.etOldPassword);
        _newPassword = view.findViewById(R.id.etNewPassword);
        _confirmPassword = view.findViewById(R.id.etConfirmPassword);
        view.findViewById(R.id.changePasswordButton).setOnClickListener(this);
        // This listener is a lambda rather than onClick, so it is not blocked by the drawer-menu
        // check and returns to the account view even while the drawer is open.
        view.findViewById(R.id.cancelChangePasswordButton).setOnClickListener(
                (View v) -> {
                    showAccountInfoView(getActivityDelegate(), getString(R.string.settings_title));
                }
        );

        view.findViewById(R.id.deleteAccountButton).setOnClickListener(this);

        // The observer is tied to the view lifecycle, so it stops with the view. Each emission
        // re-reads surveyHasBeenTaken() rather than using the emitted results.
        OnboardingSurveyModel.instance.getData().observe(getViewLifecycleOwner(), (OnboardingSurveyResults s) -> {
            //update the subtitle of onboarding survey section based on whether on not the user has taken the survey
            updateOnboardingSurveyText(OnboardingSurveyModel.instance.surveyHasBeenTaken());
        });

        return view;
    }

    @Override
    public void onClick(View view) {
        // Taps are ignored while the drawer menu is open.
        if(isDrawerMenuOpen()) {
            return;
        }
        switch (view.getId()) {
            case R.id.btnLogout:
                signOut();
                break;

            case R.id.showChangePasswordButton:
                // The fields are cleared so a previous attempt's entries don't appear when the
                // subview opens again.
                _oldPassword.setText("");
                _newPassword.setText("");
                _confirmPassword.setText("");

                showChangePasswordView(getString(R.string.settings_change_password_button));
                _oldPassword.requestFocus();
                break;

            case R.id.changePasswordButton:
                updatePassword();
                break;

            case R.id.showDeleteAccountButton:
                showDeleteAccountView();
                break;

            case R.id.deleteAccountButton:
                deleteAccount();
                break;

            case R.id.saveOwnerDetails:
                updateProfile();
                // The keyboard is closed right after the update request starts; the update itself
                // completes asynchronously.
                FragmentUtilsKt.closeSoftKeyboard(GarbeliaSettingsAccountFrag.this);
                break;

            case R.id.cancelOwnerDetails:
                // Cancel discards edits by reloading the fields from the cached current user.
                updateProfileInformationFields();
                FragmentUtilsKt.closeSoftKeyboard(GarbeliaSettingsAccountFrag.this);
                break;

            case R.id.onboardingSurveyButton:
                this.startOnboardingSurvey(OnboardingSurveyViewModel.StartPoint.Default);
                break;

        }
    }

    /**
     * getView() may be null if the survey data changes when no view exists, so the method does
     * nothing in that case.
     */
    private void updateOnboardingSurveyText(boolean takenSurvey) {
        View view = getView();
        if(view == null) {
            return;
        }

        TextView subtitle = view.findViewById(R.id.onboardingSurveySubtitle);
        subtitle.setText(takenSurvey ? R.string.settings_onboarding_survey_body_taken : R.string.settings_onboarding_survey_body_untaken);

        Button button = view.findViewById(R.id.onboardingSurveyButton);
        button.setText(takenSurvey ? R.string.settings_onboarding_survey_button_taken : R.string.settings_onboarding_survey_button_untaken);

    }
    /**
     * Each time the subview opens, all three fields are set to password input with masking, so the
     * typed characters stay hidden.
     */
    private void showChangePasswordView(String title) {
        _showingSubview = true;
        _accountInfoView.setVisibility(View.GONE);
        _changePasswordView.setVisibility(View.VISIBLE);

        _oldPassword.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
        _oldPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());

        _newPassword.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
        _newPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());

        _confirmPassword.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
        _confirmPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());

        showActionBarTitle(title);
    }

    private void showDeleteAccountView() {
        FirebaseFunctions.getInstance().logScreenEvent("AccountSettings-DeleteAccount");

        _showingSubview = true;
        _accountInfoView.setVisibility(View.GONE);
        _deleteAccountView.setVisibility(View.VISIBLE);

        setActionBarTitle(getString(R.string.settings_delete_account_title));
    }

    public static void showAccountInfoView(MainActivityDelegate mainActivityDelegate, String backTitle) {
        _changePasswordView.setVisibility(View.GONE);
        _deleteAccountView.setVisibility(View.GONE);
        _accountInfoView.setVisibility(View.VISIBLE);

        _showingSubview = false;

        mainActivityDelegate.setActionBarTitle(backTitle);
    }

    /**
     * The checks run in order: an empty old password, then a mismatch, then a new password that is
     * too short. Only the first failure is reported. Example: old "x", new and confirmation both
     * "abc" pass the match check, but 3 < 8 gives the too-short message. New "abcdefgh" with
     * confirmation "abcdefgx" fails the match check, and both new fields are cleared.
     */
    void updatePassword() {
        String oldPass = _oldPassword.getText().toString();
        String newPass = _newPassword.getText().toString();
        String passConfirm = _confirmPassword.getText().toString();

        String msg = null;
        if (TextUtils.isEmpty(oldPass)) {
            msg = getString(R.string.password_required);
            _oldPassword.requestFocus();
        } else if (!TextUtils.equals(newPass, passConfirm)) {
            msg = getString(R.string.password_no_match);
            _newPassword.setText("");
            _confirmPassword.setText("");
            _newPassword.requestFocus();
        } else if (newPass.length() < MIN_PASSWORD_LENGTH) {
            msg = getString(R.string.password_too_short);
            _newPassword.requestFocus();
        }

        if (msg != null) showToast(msg);
        else {
            showWaitDialog(R.string.updating_profile_title, R.string.updating_profile_body);

            // The fields are read again here rather than reusing oldPass and newPass. The values
            // are the same because nothing runs between the two reads on the main thread.
            UserService.instance.updatePassword(
                    _oldPassword.getText().toString(),
                    _newPassword.getText().toString(),
                    () -> {
                        // The success callback is posted to the main looper before touching views.
                        // isAdded() is checked inside the posted block, so a fragment detached in
                        // the meantime is left alone.
                        new Handler(Looper.getMainLooper()).post(() -> {
                            if (!isAdded()) return;
                            _oldPassword.setText("");
                            _newPassword.setText("");
                            _confirmPassword.setText("");
                            _oldPassword.requestFocus();

                            showAccountInfoView(getActivityDelegate(), getString(R.string.settings_title));

                            WaitDialogKt.WaitDialogClose();

                            showToast(getString(R.string.settings_update_password_success_msg));
                        });
                        return null;
                    },
                    (UpdatePasswordErrorCode error) -> {
                        // Here isAdded() is checked on the callback's own thread before getString
                        // is called. Only the dialog close and the toast are posted to the main
                        // looper.
                        if (!isAdded()) return null;

                        final String message;
                        // Only a wrong current password and a rejected new password get specific
                        // messages; every other code shows the unknown-error message.
                        switch(error) {
                            case InvalidCurrentPassword:
                                message = getString(R.string.settings_update_password_wrong_error_msg);
                                break;
                            case BadNewPassword:
                                message = getString(R.string.password_requirements);
                                break;
                            default:
                                message = getString(R.string.settings_update_password_unknown_error_msg);
                        }

                        new Handler(Looper.getMainLooper()).post(()-> {
                            WaitDialogKt.WaitDialogClose();
                            showToast(message);
                        });
                        return null;
                    }
            );
        }
    }

    private void deleteAccount() {
        // Runs only when the user taps Yes in the confirmation dialog below. It shows a wait
        // dialog and asks UserService to delete the account.
        DialogInterface.OnClickListener onValidatePhoneNumber = (DialogInterface dialog, int which) -> {
            this.showWaitDialog(R.string.please_wait);

            UserService.instance.deleteAccount(
                    () -> {
                        // On success the app navigates to the home screen first and then closes
                        // the wait dialog.
                        new Handler(Looper.getMainLooper()).post(() -> {
                            gotoGarbeliaHomeScreen();
                            WaitDialogKt.WaitDialogClose();
                        });
                        return null;
                    },
                    () -> {
                        new Handler(Looper.getMainLooper()).post(() -> {
                            WaitDialogKt.WaitDialogClose();
                            showToast(getString(R.string.unknown_error));
                        });
                        return null;
                    }
            );
        };

        // The No button has no listener, so the dialog just dismisses and nothing is deleted.
        new AlertDialog.Builder(requireContext())
                .setIcon(R.drawable.cul_icon_water_drop_blue)
                .setTitle(R.string.settings_delete_account_title)
                .setMessage(getString(R.string.settings_delete_account_confirm))
                .setPositiveButton(android.R.string.yes, onValidatePhoneNumber)
                .setNegativeButton(android.R.string.no, null)
                .create()
                .show();
    }

    /**
     * First, each of the three fields must be non-empty after trimming; focus goes to the first
     * empty one. Then the phone must contain more than 9 digits once non-digits are stripped.
     * Example: "(555) 123-4567" becomes "5551234567", which has 10 digits and passes. "555-1234"
     * has 7 digits and fails.
     */
    private void updateProfile() {
        // Make sure all the fields are not empty
        int phoneNumberLength = 9; //a valid phone must have more digits than this, ignoring formatting characters
        if(_ownerFirstName.getText().toString().trim().isEmpty()
                || _ownerLastName.getText().toString().trim().isEmpty()
                || _ownerMobile.getText().toString().trim().isEmpty()) {
            showToast(R.string.settings_name_phone_required);

            if(_ownerFirstName.getText().toString().trim().isEmpty()) _ownerFirstName.requestFocus();
            else if(_ownerLastName.getText().toString().trim().isEmpty()) _ownerLastName.requestFocus();
            else _ownerMobile.requestFocus();
        }
        else if(_ownerMobile.getText().toString().replaceAll("\\D", "").length() <= phoneNumberLength) {
            showToast(getString(R.string.settings_valid_phone_required));
            _ownerMobile.requestFocus();
        }
        else {
            showWaitDialog(R.string.updating_profile_title, R.string.updating_profile_body);

            // The trimmed values are sent, so leading and trailing spaces never reach the account
            // update.
            GarbeliaUserInfoToBeUpdated user = new GarbeliaUserInfoToBeUpdated(_ownerFirstName.getText().toString().trim(),
                    _ownerLastName.getText().toString().trim(),
                    _ownerMobile.getText().toString().trim());

            UserService.instance.updateAccount(
                user,
                () -> {
                    // On success the wait dialog is closed, and the fields keep what the user
                    // typed.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        WaitDialogKt.WaitDialogClose();
                    });
                    return null;
                },
                () -> {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        WaitDialogKt.WaitDialogClose();
                        showToast(getString(R.string.settings_error_changing_profile));
                    });
                    return null;
                }
            );
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // This refresh happens once per stop: the first resume with the tab selected clears the
        // static flag, so later resumes skip it until onStop sets the flag again.
        if(_appStopped && _tabSelected) {
            _appStopped = false;
            onSelect();
        }
    }

    public void setTabSelected(boolean selected) {
        _tabSelected = selected;
    }

    /**
     * Shows a wait dialog and fetches the profile into the cache. On success the fields are
     * reloaded on the main looper, but only while a context exists. On failure the dialog is
     * closed, and an invalid-credentials error also logs the user out.
     */
    public void onSelect() {
        showWaitDialog(getString(R.string.fetching_user_info_title), getString(R.string.fetching_user_info_body));
        //refresh user profile
        UserService.instance.fetchUserProfileAndUpdateCached(
            () -> {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        if (getContext() != null) updateProfileInformationFields();
                        WaitDialogKt.WaitDialogClose();
                    });
                    return null;
            },
            (FetchUserProfileErrorCode code) -> {
                new Handler(Looper.getMainLooper()).post(() -> {
                    WaitDialogKt.WaitDialogClose();
                });
                // logOut is called directly from the failure callback with a callback that does
                // nothing.
                if(code == FetchUserProfileErrorCode.InvalidCredentialsError) {
                    UserService.instance.logOut(() -> { return null; });
                }
                return null;
            }
        );

        // This runs right after the fetch is started, without waiting for its result. Whenever the
        // subview flag is set, the title becomes the change-password label.
        if (is_showingSubview()) setActionBarTitle(getString(R.string.settings_change_password_button));
    }

    /**
     * Reads the cached current user and calls getView(), so it needs both a current user and an
     * existing view.
     */
    private void updateProfileInformationFields() {
        GarbeliaUserModel garbeliaUser = GarbeliaUserModel.getCurrentUser();
        _ownerFirstName.setText(garbeliaUser.getFirstname());
        _ownerLastName.setText(garbeliaUser.getLastname());
        _ownerEmail.setText(garbeliaUser.getEmail());
        _ownerMobile.setText(garbeliaUser.getPhone());

        // A null address part becomes "", and any other part is trimmed, so the emptiness checks
        // below never see null.
        Function<String, String> trimString = (item) -> (item != null) ? item.trim() : "";
        String street = trimString.apply(garbeliaUser.getStreet());
        String city = trimString.apply(garbeliaUser.getCity());
        String state = trimString.apply(garbeliaUser.getState());
        String zip = trimString.apply(garbeliaUser.getZip());
        // The placeholder is shown only when all four address parts are empty.
        boolean noAddressInfo = (street.isEmpty() && city.isEmpty() && state.isEmpty() && zip.isEmpty());
        getView().findViewById(R.id.homeAddressPlaceholder).setVisibility(noAddressInfo ? View.VISIBLE : View.GONE);
        ((TextView)getView().findViewById(R.id.homeAddressTop)).setText(street);
        
        String cityZip = "";
        // A comma is added only when there is a city and at least a state or a zip. Example: city
        // "Austin", state "TX", zip "" gives "Austin, TX " and then "Austin, TX" after trim.
        boolean addCommaBetweenCityAndState = (!city.isEmpty() && (!state.isEmpty() || !zip.isEmpty()));
        String template = addCommaBetweenCityAndState ? "%s, %s %s" : "%s %s %s";
        cityZip = String.format(template, city, state, zip);
        ((TextView)getView().findViewById(R.id.homeAddressBottom)).setText(cityZip.trim());
    }
    
    @Override
    public void onPause()
    {
        // The keyboard is closed before the fragment pauses.
        FragmentUtilsKt.closeSoftKeyboard(GarbeliaSettingsAccountFrag.this);
        super.onPause();
    }

    @Override
    public void onStop() {
        // Marks the stop so the next onResume refreshes the profile if this tab is selected.
        _appStopped = true;

        super.onStop();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }
    
    //if detached, notify parent/Main activity
    @Override
    public void onDetach() {
        super.onDetach();
        if(communicator != null) communicator.fragmentDetached(this.toString());
    }

    //********************************************************
    //*** logout

    private void signOut()
    {
        Resources res = getResources();
        GarbeliaUserModel user = GarbeliaUserModel.getCurrentUser();
        // If there is no current user or no email, the confirmation message is formatted with an
        // empty string.
        String userName = res.getString(R.string.confirm_sign_out_message, user != null && user.getEmail() != null ? user.getEmail() : "");
        new AlertDialog.Builder(requireContext())
                .setIcon(R.drawable.cul_icon_water_drop_blue)
                .setTitle(R.string.confirm_sign_out)
                .setMessage(userName)
                .setPositiveButton(android.R.string.yes, (dialog, which) -> shutdownSession())
                .setNegativeButton(android.R.string.no, null)
                .create()
                .show();
    }

    /**
     * Clears the subview flag, shows a wait dialog and logs out; the logOut callback closes the
     * wait dialog.
     */
    private void shutdownSession() {
        _showingSubview = false;
        showWaitDialog(R.string.signing_out, R.string.please_wait);

        UserService.instance.logOut(() -> {
            WaitDialogKt.WaitDialogClose();
            return null;
        });

    }
}
