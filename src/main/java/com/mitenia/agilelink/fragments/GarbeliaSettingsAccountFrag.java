/*
 * Backs an account settings screen that swaps between two panels of one layout: account info
 * (owner name, read-only email, mobile, and one additional email/mobile contact) and change
 * password. Enter in an owner field validates it and, after a short delay, sends a profile update;
 * on success the profile is fetched again, written back into the fields and copied into the owner
 * contact. Enter in an additional field validates it, then deletes, adds or updates the single
 * contact whose notes equal the marker string. onSelect loads the profile and the contacts, and
 * onResume calls it after a stop while the tab is selected. Static fields hold the panel views,
 * the password-mode flag and the detach callback, so static methods can switch panels.
 */
package com.mitenia.agilelink.fragments;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Response;
import com.mitenia.agilelink.GarbeliaMenuHandler;
import com.mitenia.agilelink.MainActivity;
import com.mitenia.agilelink.R;
import com.mitenia.agilelink.framework.AMAPCore;
import com.mitenia.agilelink.framework.ContactManager;
import com.mitenia.aylasdk.AylaAPIRequest;
import com.mitenia.aylasdk.AylaContact;
import com.mitenia.aylasdk.AylaLog;
import com.mitenia.aylasdk.AylaUser;
import com.mitenia.aylasdk.error.AylaError;
import com.mitenia.aylasdk.error.ErrorListener;
import com.mitenia.aylasdk.error.ServerError;

import java.util.List;
import java.util.Locale;

/**
 * Set the account info. Left drawer menu->Settings->Account
 */
public class GarbeliaSettingsAccountFrag extends Fragment implements View.OnClickListener {
    /**
     * Callback for detach; onDetach passes the detaching fragment's toString() as the argument.
     */
    public interface FragmentCommunicator {
        void fragmentDetached(String type);
    }

    private static final String LOG_TAG = "Cul-SettingsAccountPage";
    /**
     * Caps owner-contact creation: the counter is incremented before it is compared, so with 3 at
     * most two createOwnerContact calls happen (attempts 1 and 2 pass, attempt 3 fails the check).
     */
    private static final int CREATE_OWNER_CONTACT_MAX_TRIES = 3;
    /**
     * Compared with the raw character count of the new password, so a 7-character password is
     * rejected and an 8-character one passes.
     */
    private static final int MIN_PASSWORD_LENGTH = 8;
    /**
     * Static so that the static showAccountInfoView can switch panels without an instance; both
     * hold the views from the latest onCreateView.
     */
    private static ScrollView _accountInfoView;
    private static LinearLayout _changePasswordView;
    private EditText _ownerFirstName;
    private EditText _ownerLastName;
    private TextView _ownerEmail;
    private EditText _ownerMobile;
    private EditText _additionalEmail;
    private EditText _additionalMobile;
    private EditText _oldPassword;
    private EditText _newPassword;
    private EditText _confirmPassword;
    private Typeface _rubikRegular;
    /**
     * True while the change-password panel is visible; onSelect reads it to restore the
     * change-password title on the action bar.
     */
    private static boolean _changingPassword = false;
    /**
     * Starts true so the first onResume with the tab selected loads data; onStop sets it again so
     * only a resume after a stop, not one after a pause alone, refetches.
     */
    private static boolean _appStopped = true;
    /**
     * Delay in milliseconds before a queued cloud request runs, giving the wait dialog time to
     * appear first.
     */
    private static final int UPDATE_DELAY = 250;

    /**
     * Reports whether the change-password panel is currently shown.
     */
    public static boolean is_changingPassword() {
        return _changingPassword;
    }

    /**
     * Static, so the most recently set listener is shared by every instance of this fragment.
     */
    static FragmentCommunicator communicator;
    public void setCommunicator(FragmentCommunicator fragmentCommunicator) {
        communicator = fragmentCommunicator;
    }

    /**
     * Instance-wide counter for updateOwnerContact; the shown code never resets it, so the retry
     * budget is shared by every call on this fragment.
     */
    private int _createOwnerContactAttempt = 0;

    // This marker is used to tag contact notes, to be sure this additional contact is created explicitly by the app
    private static final String ADDITIONAL_CONTACT_MARKER = "#ADDITIONAL_CONTACT#";

    /**
     * Null when no marked contact is known; non-null with a null id means it has been built
     * locally but not yet added on the cloud, so the next save calls addContact.
     */
    private AylaContact _additionalContact = null;

    /**
     * Last contact list fetched from the contact manager, refreshed by getAdditionalContacts and
     * by the post-delete refetch.
     */
    protected List<AylaContact> _aylaContacts;

    /**
     * Set by the owner of this fragment; onResume loads data only when this is true.
     */
    private boolean _tabSelected=false;
    public void setTabSelected(boolean selected){
        _tabSelected = selected;
    }

    public GarbeliaSettingsAccountFrag() {
        // Required empty public constructor
    }

    /**
     * @return A new instance of fragment GarbeliaSettingsAccountFrag.
     */
    public static GarbeliaSettingsAccountFrag newInstance() {
        // No arguments are placed in a bundle; all state is built in onCreateView and loaded by
        // onSelect.
        return new GarbeliaSettingsAccountFrag();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Log.i(LOG_TAG, "onCreateView:");
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        View view = inflater.inflate(R.layout.garbelia_settings_account, container, false);

        // User Account Info view
        _accountInfoView = (ScrollView) view.findViewById(R.id.svAccountInfo);
        // Change Password view
        _changePasswordView = (LinearLayout) view.findViewById(R.id.llChangePassword);

        _ownerFirstName = (EditText) view.findViewById(R.id.etOwnerFirstName);
        _ownerLastName = (EditText) view.findViewById(R.id.etOwnerLastName);
        _ownerEmail = (TextView) view.findViewById(R.id.etOwnerEmail);
        _ownerMobile = (EditText) view.findViewById(R.id.etOwnerMobile);
        _additionalEmail = (EditText) view.findViewById(R.id.etAdditionalEmail);
        _additionalMobile = (EditText) view.findViewById(R.id.etAdditionalMobile);
        // The email is shown read-only: it is disabled and cannot take focus, and updateProfile
        // never reads it.
        _ownerEmail.setEnabled(false);
        _ownerEmail.setFocusable(false);
        _ownerFirstName.setFocusable(true);
        _ownerFirstName.requestFocus(); // this also pops up the keyboard
        _ownerMobile.setFocusable(true);
        _additionalEmail.setFocusable(true);
        _additionalMobile.setFocusable(true);

        // Owner Name layout
        view.findViewById(R.id.llOwnerFirstName).setOnClickListener(this);
        // Enter in the first-name field submits the owner profile; the same listener logic is
        // repeated for the last-name and mobile fields.
        _ownerFirstName.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (MainActivity.getInstance().isDrawerMenuOpen()) {
                    Log.w(LOG_TAG, "onKey: ignoring while left drawer menu is open");
                    return false;
                }
                // Acts only on ACTION_DOWN, so the matching ACTION_UP of the same Enter press does
                // not submit a second time.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    hideSoftKeyboard();
                    // Returns true only when an update was queued, so on a validation failure the
                    // Enter key is not consumed and passes on to other handlers.
                    return updateProfile();
                }
                return false;
            }
        });
        _ownerLastName.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (MainActivity.getInstance().isDrawerMenuOpen()) {
                    Log.w(LOG_TAG, "onKey: ignoring while left drawer menu is open");
                    return false;
                }
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    hideSoftKeyboard();
                    return updateProfile();
                }
                return false;
            }
        });
        _ownerMobile.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (MainActivity.getInstance().isDrawerMenuOpen()) {
                    Log.w(LOG_TAG, "onKey: ignoring while left drawer menu is open");
                    return false;
                }
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    hideSoftKeyboard();
                    return updateProfile();
                }
                return false;
            }
        });
        // Enter in either additional field runs the add/update/delete flow; it always returns
        // true, consuming the key whether or not validation passes.
        _additionalEmail.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (MainActivity.getInstance().isDrawerMenuOpen()) {
                    Log.w(LOG_TAG, "onKey: ignoring while left drawer menu is open");
                    return false;
                }
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    hideSoftKeyboard();
                    updateAdditionalContact();
                    return true;
                }
                return false;
            }
        });
        _additionalMobile.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (MainActivity.getInstance().isDrawerMenuOpen()) {
                    Log.w(LOG_TAG, "onKey: ignoring while left drawer menu is open");
                    return false;
                }
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    hideSoftKeyboard();
                    updateAdditionalContact();
                    return true;
                }
                return false;
            }
        });
        // Set Change Password button
        view.findViewById(R.id.btnChangePassword).setOnClickListener(this);
        // Additional Email layout
        view.findViewById(R.id.llAdditionalEmail).setOnClickListener(this);
        // Additional Mobile layout
        view.findViewById(R.id.llAdditionalMobile).setOnClickListener(this);
        // Set Reconnect button
        view.findViewById(R.id.btnReconnect).setOnClickListener(this);
        // Set Logout button
        view.findViewById(R.id.btnLogout).setOnClickListener(this);

        // Change Password Info view
        _oldPassword = (EditText) view.findViewById(R.id.etOldPassword);
        // Set Show Old Password button
        view.findViewById(R.id.tvOldPasswordShowLink).setOnClickListener(this);

        _newPassword = (EditText) view.findViewById(R.id.etNewPassword);
        // Set Show New Password button
        view.findViewById(R.id.tvNewPasswordShowLink).setOnClickListener(this);

        _confirmPassword = (EditText) view.findViewById(R.id.etConfirmPassword);
        // Set Show Confirm Password button
        view.findViewById(R.id.tvConfirmPasswordShowLink).setOnClickListener(this);
        // Set Save button
        view.findViewById(R.id.btnSave).setOnClickListener(this);

        // Set Rubik-Regular font for all text views in the views
        AssetManager am = MainActivity.getInstance().getApplicationContext().getAssets();
        // Loads the font once from the app assets at fonts/Rubik-Regular.ttf; the Locale.US format
        // keeps the path independent of the device locale.
        _rubikRegular = Typeface.createFromAsset(am, String.format(Locale.US, "fonts/%s", "Rubik-Regular.ttf"));
        LinearLayout accountInfoTop = (LinearLayout) view.findViewById(R.id.llAccountInfoTop);
        // Both panel roots are walked so every TextView and Button under them gets the font,
        // including edit texts, which are TextViews too.
        traverseChildViews(accountInfoTop);
        LinearLayout changePasswordTop = (LinearLayout) view.findViewById(R.id.llChangePasswordTop);
        traverseChildViews(changePasswordTop);
        return view;
    }

    @Override
    public void onClick(View v) {
        // While the drawer is open, clicks on this page are dropped so they do not act under the
        // menu.
        if (MainActivity.getInstance().isDrawerMenuOpen()) {
            Log.w(LOG_TAG, "onClick: ignoring while left drawer menu is open");
            return;
        }
        switch (v.getId()) {
            // This case and the two additional-field layout cases only log; their text fields
            // handle input through the key listeners.
            case R.id.llOwnerFirstName: {
                AylaLog.i(LOG_TAG, "onClick: owner name layout");
                break;
            }
            case R.id.btnChangePassword: {
                Log.i(LOG_TAG, "onClick: change password");
                // Clearing the fields first makes sure no earlier entry is shown when the panel
                // reopens.
                _oldPassword.setText("");
                _newPassword.setText("");
                _confirmPassword.setText("");
                showChangePasswordView(getString(R.string.settings_change_password_button));
                // Set focus to old password edit text, also pops up the keyboard
                _oldPassword.requestFocus();
                break;
            }
            case R.id.llAdditionalEmail: {
                Log.i(LOG_TAG, "onClick: additional email layout");
                break;
            }
            case R.id.llAdditionalMobile: {
                Log.i(LOG_TAG, "onClick: additional mobile layout");
                break;
            }
            case R.id.btnSave: {
                // Update password
                if (updatePassword()) {
                    Log.i(LOG_TAG, "onClick: password updated");
                    showAccountInfoView(getString(R.string.settings_title));
                } else {
                    Log.w(LOG_TAG, "onClick: password not updated");
                }
                break;
            }
            case R.id.btnReconnect:
                Log.i(LOG_TAG, "onClick: re-connect");
                // Hides the controller, then pushes a new system-setup fragment that receives this
                // class's simple name as its argument and reports back to MainActivity.
                MainActivity.getInstance().showGarbeliaController(false);
                MainActivity._systemSetupFragment = GarbeliaSystemSetupFragment.newInstance(GarbeliaSettingsAccountFrag.class.getSimpleName());
                MainActivity._systemSetupFragment.setCommunicator(MainActivity.getInstance());
                MainActivity.getInstance().pushFragment(MainActivity._systemSetupFragment);
                break;
            case R.id.btnLogout:
                Log.i(LOG_TAG, "onClick: logout");
                // Sign-out is delegated entirely to the menu handler.
                GarbeliaMenuHandler.signOut();
                break;
            case R.id.tvOldPasswordShowLink: {
                Log.i(LOG_TAG, "onClick: show old password, input type - " + _oldPassword.getInputType());
                // TYPE_TEXT_VARIATION_PASSWORD is 0x80; if that bit is set the text is masked, so
                // this branch unmasks it and the else branch masks it again.
                if ((_oldPassword.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD)
                        == InputType.TYPE_TEXT_VARIATION_PASSWORD) {
                    // PERSON_NAME (0x60) lacks the 0x80 bit, so the next click on the link takes
                    // the masking branch.
                    _oldPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
                } else {
                    // TYPE_CLASS_TEXT (0x1) plus PASSWORD (0x80) gives 0x81; the bits do not
                    // overlap, so adding them equals OR-ing them. The transformation method then
                    // masks the shown characters.
                    _oldPassword.setInputType(InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    _oldPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                // This call should always be made *after* setInputType()
                _oldPassword.setSelection(_oldPassword.getText().length());
                break;
            }
            case R.id.tvNewPasswordShowLink: {
                Log.i(LOG_TAG, "onClick: show new password, input type - " + _newPassword.getInputType());
                // Same show/hide toggle as for the old password, applied to the new-password
                // field.
                if ((_newPassword.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD)
                        == InputType.TYPE_TEXT_VARIATION_PASSWORD) {
                    _newPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
                } else {
                    _newPassword.setInputType(InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    _newPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                // This call should always be made *after* setInputType()
                _newPassword.setSelection(_newPassword.getText().length());
                break;
            }
            case R.id.tvConfirmPasswordShowLink: {
                Log.i(LOG_TAG, "onClick: show confirm password, input type - " + _confirmPassword.getInputType());
                // Same show/hide toggle as for the old password, applied to the confirm field.
                if ((_confirmPassword.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD)
                        == InputType.TYPE_TEXT_VARIATION_PASSWORD) {
                    _confirmPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
                } else {
                    _confirmPassword.setInputType(InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    _confirmPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                // This call should always be made *after* setInputType()
                _confirmPassword.setSelection(_confirmPassword.getText().length());
                break;
            }
            default: {
                Log.e(LOG_TAG, "onClick: unknown view control id");
                break;
            }
        }
    }

    /**
     * Traverse all the child views of the passed parent, set the custom font if their a TextView
     *
     * @param parent the parent ViewGroup whose children are traversed
     */
    private void traverseChildViews(ViewGroup parent) {
        // Recurses only into ViewGroups that have children; an empty ViewGroup reaches the
        // else-if, which it never matches because a ViewGroup is not a TextView. The cast to
        // TextView is valid for a Button because Button extends TextView.
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getChildAt(i) instanceof ViewGroup && ((ViewGroup) parent.getChildAt(i)).getChildCount() > 0) {
                // Recursively traverse the child view
                traverseChildViews((ViewGroup) parent.getChildAt(i));
            } else if (parent.getChildAt(i) instanceof TextView || parent.getChildAt(i) instanceof Button) {
                // We've got a child view which is either a TextView or Button, set the custom font
                ((TextView) parent.getChildAt(i)).setTypeface(_rubikRegular);
            }
        }
    }

    /**
     * Show the change password view
     *
     * @param title The title to show on the action bar
     */
    public void showChangePasswordView(String title) {
        // Sets the flag first so is_changingPassword is true before any later title restore;
        // INVISIBLE keeps the hidden panel's layout space. All three fields are reset to masked
        // password input each time the panel opens.
        _changingPassword = true;
        _accountInfoView.setVisibility(View.INVISIBLE);
        _changePasswordView.setVisibility(View.VISIBLE);
        // Set input type & transformation method for the edit texts in the view
        _oldPassword.setInputType(InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_VARIATION_PASSWORD);
        _oldPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
        _newPassword.setInputType(InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_VARIATION_PASSWORD);
        _newPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
        _confirmPassword.setInputType(InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_VARIATION_PASSWORD);
        _confirmPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
        GarbeliaSettingsFragment.setActionBarTitle(title);
    }

    /**
     * Show the acount info view
     *
     * @param title The title to show on the action bar
     */
    public static void showAccountInfoView(String title) {
        // Reverses showChangePasswordView: restores the info panel, clears the flag and sets the
        // given title.
        _changePasswordView.setVisibility(View.INVISIBLE);
        _accountInfoView.setVisibility(View.VISIBLE);
        _changingPassword = false;
        GarbeliaSettingsFragment.setActionBarTitle(title);
    }

    /**
     * Update the password on the AMAP cloud
     *
     * @return true if need to, false otherwise
     */
    boolean updatePassword() {
        // Checks run in a fixed order and only the first failure is reported: old password empty,
        // then new and confirm differ, then new is too short. For example old "x", new "abc",
        // confirm "abc" passes the match check and fails length.
        String currentPassword = _oldPassword.getText().toString();
        String newPassword = _newPassword.getText().toString();
        String confirm = _confirmPassword.getText().toString();
        boolean retVal = false;

        // Only emptiness is checked for the current password; its correctness is decided by the
        // server reply.
        if (TextUtils.isEmpty(currentPassword)) {
            _oldPassword.requestFocus();
            MainActivity.showToast(getString(R.string.password_required));
        } else if (!TextUtils.equals(newPassword, confirm)) {
            // Empty out the typed in values because they won't match
            _newPassword.setText("");
            // Both new fields are cleared after a mismatch, so the user must type both again.
            _confirmPassword.setText("");
            _newPassword.requestFocus();
            MainActivity.showToast(getString(R.string.password_no_match));
        } else if (newPassword.length() < MIN_PASSWORD_LENGTH) {
            // Because the match check runs first, a short password here is already equal to the
            // confirmation.
            _newPassword.requestFocus();
            MainActivity.showToast(getString(R.string.password_too_short));
        } else {
            // Inform the user we're requesting the update
            MainActivity.getInstance().showWaitDialog(getString(R.string.updating_profile_title),
                    getString(R.string.updating_profile_body));
            // Do the update with a slight delay to let the UI update above actually show up
            Handler handler = new Handler();
            // The Handler is created on the calling thread, which here is the UI thread from
            // onClick, so run() executes on it after UPDATE_DELAY.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The fields are read again when run() executes, 250 ms later, not the values
                    // checked above.
                    AMAPCore.sharedInstance().getSessionManager().updatePassword(_oldPassword.getText().toString(),
                            _newPassword.getText().toString(),
                            new Response.Listener<AylaAPIRequest.EmptyResponse>() {
                                @Override
                                public void onResponse(AylaAPIRequest.EmptyResponse response) {
                                    // Password update success, clean up the edit fields
                                    _oldPassword.setText("");
                                    _newPassword.setText("");
                                    _confirmPassword.setText("");
                                    _oldPassword.requestFocus();
                                    // The dialog is dismissed before the isAdded check so it
                                    // closes even when the fragment has detached; the toast needs
                                    // getString, which needs an attached fragment.
                                    MainActivity.getInstance().dismissWaitDialog();
                                    if (!isAdded()) return;
                                    MainActivity.showToast(getString(R.string.settings_update_password_success_msg));
                                }
                            }, new ErrorListener() {
                                @Override
                                public void onErrorResponse(AylaError error) {
                                    MainActivity.getInstance().dismissWaitDialog();
                                    if (!isAdded()) return;
                                    try {
                                        // A message with both "current_password" and "is invalid"
                                        // is shown as a wrong current password; otherwise a
                                        // ServerError mentioning "password" shows the
                                        // requirements, and anything else shows the generic
                                        // failure text.
                                        if (error.getMessage().contains("current_password") &&
                                                error.getMessage().contains("is invalid")) {
                                            MainActivity.showToast(getString(R.string.settings_update_password_wrong_error_msg));
                                        } else {
                                            String errMsg = getString(R.string.settings_update_password_unknown_error_msg);
                                            if (error instanceof ServerError && error.getMessage().contains("password")) {
                                                errMsg = getString(R.string.password_requirements);
                                            }
                                            MainActivity.showToast(errMsg);
                                        }
                                        AylaLog.e(LOG_TAG, "updatePassword: error " + error.getDetailMessage());
                                    } catch (NullPointerException e) {
                                        // Reached when the error or its message is null, since
                                        // getMessage().contains then throws; the user still gets
                                        // the generic failure toast.
                                        AylaLog.e(LOG_TAG, "updatePassword: unexpected error, error info not available");
                                        e.printStackTrace();
                                        MainActivity.showToast(getString(R.string.settings_update_password_unknown_error_msg));
                                    }
                                }
                            });
                }
            }, UPDATE_DELAY);
            // True only means the request was scheduled; its outcome is reported by the toasts in
            // the listeners.
            retVal = true;
        }
        return retVal;
    }

    /**
     * Update the user/owner profile info on the AMAP cloud
     *
     * @return true if need to, false otherwise
     */
    private boolean updateProfile() {
        // Fields are checked in order: any of first name, last name or mobile blank after
        // trimming, then a mobile with 9 or fewer digits. Only when both pass is a request queued
        // and true returned.
        boolean retVal = false;

        // ensure first name, last name and mobile (required) fields are entered with data
        if (_ownerFirstName.getText().toString().trim().isEmpty() ||
                _ownerLastName.getText().toString().trim().isEmpty() ||
                _ownerMobile.getText().toString().trim().isEmpty()) {

            // REQUIRED FIELD(s) FAILED
            MainActivity.showToast(getString(R.string.settings_name_phone_required));
            // Focus goes to the first blank field in screen order, so with both names blank the
            // first name receives focus.
            if (_ownerFirstName.getText().toString().trim().isEmpty()) {
                _ownerFirstName.requestFocus();
            } else if (_ownerLastName.getText().toString().trim().isEmpty()) {
                _ownerLastName.requestFocus();
            } else {
                _ownerMobile.requestFocus();
            }
        } else if (_ownerMobile.getText().toString().replaceAll("\\D", "").length() <= 9) {

            // PHONE NUMBER VALIDATION FIELD FAILED
            MainActivity.showToast(getString(R.string.settings_valid_phone_required));
            // Only digits are counted: "(555) 123-4567" has 10 and passes, while "555-1234" has 7
            // and ends here.
            _ownerMobile.requestFocus();
        } else {
            // Inform the user we're requesting the update
            MainActivity.getInstance().showWaitDialog(getString(R.string.updating_profile_title),
                    getString(R.string.updating_profile_body));

            // Do the update with a slight delay to let the UI update above actually show up
            final AylaUser updatedUser = new AylaUser();
            // Only first name, last name and phone are set on the new AylaUser; the stored phone
            // keeps its formatting, only trimmed.
            updatedUser.setFirstname(_ownerFirstName.getText().toString().trim());
            updatedUser.setLastname(_ownerLastName.getText().toString().trim());
            updatedUser.setPhone(_ownerMobile.getText().toString().trim());
            // The values logged are the ones sent, read back from updatedUser.
            AylaLog.i(LOG_TAG, "updateProfile: with first name [" + updatedUser.getFirstname() +
                    "], last name [" + updatedUser.getLastname() + "], phone number [" +
                    updatedUser.getPhone() + "]");
            // Same delayed-post pattern as updatePassword, queued on the UI thread's looper.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AMAPCore.sharedInstance().getSessionManager().updateUserProfile(updatedUser,
                            new Response.Listener<AylaUser>() {
                                @Override
                                public void onResponse(AylaUser response) {
                                    // User update success; lets refetch the profile along with the
                                    // associated owner contact
                                    AylaLog.i(LOG_TAG, "onResponse: for updateUserProfile, success");
                                    // The wait dialog is dismissed before the profile refetch,
                                    // which has no dialog of its own.
                                    MainActivity.getInstance().dismissWaitDialog();
                                    // The refetch reloads the fields and then updates the owner
                                    // contact from the server copy, not from the typed values.
                                    fetchUserProfile();
                                }
                            }, new ErrorListener() {
                                @Override
                                public void onErrorResponse(AylaError error) {
                                    // User update failed
                                    MainActivity.getInstance().dismissWaitDialog();
                                    // Logs and toasts without an isAdded check, unlike
                                    // updatePassword's listeners.
                                    AylaLog.e(LOG_TAG, "onErrorResponse: for updateUserProfile"
                                            + (null != error ? ", error [" + error.getDetailMessage() + "]" : ", error info not available"));
                                    MainActivity.showToast(getString(R.string.settings_error_changing_profile));
                                }
                            });
                }
            }, UPDATE_DELAY);
            retVal = true;
        }
        return retVal;
    }

    /**
     * The ContactManager will create one associated contact for every user, retry a few times if
     * the owner contact wasn't ready when we first got notified that the new email and phone number
     * we just got are now updated/saved.
     *
     * @param user the updated AylaUser instance
     */
    void updateOwnerContact(AylaUser user) {
        // On each call the owner contact is looked up again; if it is missing, creation is
        // requested and the method calls itself straight away, bounded by the attempt counter.
        AylaContact myOwnContact = null;
        ContactManager cm = AMAPCore.sharedInstance().getContactManager();
        if ((myOwnContact = cm.getOwnerContact()) == null) {
            // Pre-increment: with the counter at 0, the checks run as 1<3 and 2<3 (create and
            // retry), then 3<3 fails and the give-up log is written.
            if (++_createOwnerContactAttempt < CREATE_OWNER_CONTACT_MAX_TRIES) {
                AylaLog.w(LOG_TAG, "updateOwnerContact: no owner contact found! creating...");
                // The recursive call follows immediately, so a retry only finds the contact if
                // getOwnerContact returns it by then.
                cm.createOwnerContact();
                updateOwnerContact(user);
            } else {
                AylaLog.e(LOG_TAG, "updateOwnerContact: create owner contact retries exhausted...");
            }
        } else {
            AylaLog.i(LOG_TAG, "updateOwnerContact: contactId " + myOwnContact.getId() + ", updating...");
            // Copies name, phone country code, number and country from the fetched user, builds
            // the display name as "First Last", and turns on both SMS and email notifications.
            myOwnContact.setFirstname(user.getFirstname());
            myOwnContact.setLastname(user.getLastname());
            myOwnContact.setPhoneCountryCode(user.getPhoneCountryCode());
            myOwnContact.setPhoneNumber(user.getPhone());
            myOwnContact.setCountry(user.getCountry());
            myOwnContact.setDisplayName(user.getFirstname() + " " + user.getLastname());
            myOwnContact.setWantsSmsNotification(true);
            myOwnContact.setWantsEmailNotification(true);

            // Phone normalization runs on the contact before it is submitted, so the manager
            // receives the normalized number.
            ContactManager.normalizePhoneNumber(myOwnContact);
            // Success is only logged; on failure the generic profile-change error toast is shown.
            cm.updateContact(myOwnContact, new ContactManager.ContactManagerListener() {
                @Override
                public void contactListUpdated(ContactManager manager, AylaError error) {
                    if (null == error) {
                        AylaContact ownerContact = manager.getOwnerContact();
                        AylaLog.i(LOG_TAG, "updateOwnerContact: success" +
                                (null != ownerContact ? ", contactId " + ownerContact.getId() : ", owner contact info not available"));
                    } else {
                        AylaLog.e(LOG_TAG, "updateOwnerContact: failed" +
                                (null != error.getDetailMessage() && !error.getDetailMessage().isEmpty() ? ", error [" + error.getDetailMessage() + "]" : ", error info not available"));
                        // Uses getString with no isAdded check, so it relies on the fragment still
                        // being attached when the listener runs.
                        MainActivity.showToast(getString(R.string.settings_error_changing_profile));
                    }
                }
            });
        }
    }

    /**
     * Fetch the user profile info from the AMAP cloud
     */
    public void onSelect() {
        // Strings come from the activity's resources, so the wait dialog text can be built without
        // this fragment's context.
        String title = MainActivity.getInstance().getResources().getString(R.string.fetching_user_info_title);
        String body = MainActivity.getInstance().getResources().getString(R.string.fetching_user_info_body);
        MainActivity.getInstance().showWaitDialog(title, body);
        AylaLog.i(LOG_TAG, "onSelect: fetching user profile");
        // Loads the profile and then the contacts; each request opens its own wait dialog and its
        // listener dismisses it.
        AMAPCore.sharedInstance().getSessionManager().
                fetchUserProfile(new Response.Listener<AylaUser>() {
                    @Override
                    public void onResponse(AylaUser response) {
                        MainActivity.getInstance().dismissWaitDialog();
                        AylaLog.i(LOG_TAG, "onResponse: profile fetched [" + response.toString() + "]");
                        // Save the updated result as the current user
                        AMAPCore.sharedInstance().setCurrentUser(response);
                        // The fetched user becomes the shared current user before the fields read
                        // it back.
                        updateProfileInformationFields();
                    }
                }, new ErrorListener() {
                    @Override
                    public void onErrorResponse(AylaError error) {
                        MainActivity.getInstance().dismissWaitDialog();
                        // Stays empty if the error is null, since getDetailMessage then throws and
                        // is caught, so the toast ends with " []".
                        String error_msg = "";
                        try {
                            error_msg = error.getDetailMessage();
                            AylaLog.e(LOG_TAG, "onErrorResponse: fetching current user profile, error [" +
                                    error.getDetailMessage() + "]");
                        } catch (NullPointerException e) {
                            AylaLog.e(LOG_TAG, "onErrorResponse: fetching current user profile, error info not available");
                        }
                        // getString here runs without an isAdded check.
                        MainActivity.showToast(getString(R.string.unknown_error) + " [" + error_msg + "]");
                    }
                });
        // Runs right after the profile request is sent, not after it returns, so both fetches run
        // at the same time.
        getAdditionalContacts();
        // Restores the change-password title if the fragment is reselected while that panel is
        // open.
        if (is_changingPassword()) {
            GarbeliaSettingsFragment.setActionBarTitle(getString(R.string.settings_change_password_button));
        }
    }

    /**
     * Fetch the user profile info from the AMAP cloud
     */
    private void fetchUserProfile() {
        // Same fetch as onSelect but used after a profile update, so on success it also refreshes
        // the owner contact; it shows no wait dialog of its own.
        AMAPCore.sharedInstance().getSessionManager().
                fetchUserProfile(new Response.Listener<AylaUser>() {
                    @Override
                    public void onResponse(AylaUser response) {
                        MainActivity.getInstance().dismissWaitDialog();
                        AylaLog.i(LOG_TAG, "onResponse: profile fetched [" + response.toString() + "]");
                        // Save the updated result as the current user
                        AMAPCore.sharedInstance().setCurrentUser(response);
                        // Fields are refreshed from the stored current user before the owner
                        // contact is updated.
                        updateProfileInformationFields();
                        // Update associated owner contact with the updated user info
                        updateOwnerContact(response);
                    }
                }, new ErrorListener() {
                    @Override
                    public void onErrorResponse(AylaError error) {
                        MainActivity.getInstance().dismissWaitDialog();
                        String error_msg = "";
                        try {
                            error_msg = error.getDetailMessage();
                            AylaLog.e(LOG_TAG, "onErrorResponse: fetching current user profile, error [" +
                                    error.getDetailMessage() + "]");
                        } catch (NullPointerException e) {
                            AylaLog.e(LOG_TAG, "onErrorResponse: fetching current user profile, error info not available");
                        }
                        MainActivity.showToast(getString(R.string.unknown_error) + " [" + error_msg + "]");
                    }
                });
    }

    /**
     * Update the various views with the current user data
     */
    private void updateProfileInformationFields() {
        // Reads the shared current user rather than a parameter, so callers must call
        // setCurrentUser first.
        AylaUser user = AMAPCore.sharedInstance().getCurrentUser();
        _ownerFirstName.setText(user.getFirstname());
        _ownerLastName.setText(user.getLastname());
        _ownerEmail.setText(user.getEmail());
        _ownerMobile.setText(user.getPhone());
    }

    /**
     * Refetches all contacts and fills the additional fields from the first contact whose notes
     * equal the marker exactly; if there is none, or the list is empty, the cache and both fields
     * are cleared.
     */
    protected void getAdditionalContacts() {
        // The dialog is dismissed at the start of the listener, whatever the result.
        MainActivity.getInstance().showWaitDialog(R.string.fetching_contacts_title, R.string.fetching_contacts_body);
        ContactManager cm = AMAPCore.sharedInstance().getContactManager();
        cm.fetchContacts(new ContactManager.ContactManagerListener() {
            @Override
            public void contactListUpdated(ContactManager manager, AylaError error) {
                MainActivity.getInstance().dismissWaitDialog();
                if (error == null) {
                    // Cache the refreshed contact list
                    boolean found_the_marked_contact = false;
                    // getContacts(false) is cached so later code can read the same list.
                    _aylaContacts = manager.getContacts(false);
                    if (null != _aylaContacts && !_aylaContacts.isEmpty()) {
                        AylaLog.i(LOG_TAG, "contactListUpdated: got contact list");
                        for (AylaContact contact : _aylaContacts) {
                            // Only an exact note match counts; a null note is skipped, and the
                            // loop stops at the first match.
                            if ((null != contact.getNotes()) && (contact.getNotes().equals(ADDITIONAL_CONTACT_MARKER))) {
                                AylaLog.i(LOG_TAG, "contactListUpdated: found the marked contact I was looking for");
                                found_the_marked_contact = true;
                                _additionalEmail.setText(contact.getEmail());
                                _additionalMobile.setText(contact.getPhoneNumber());
                                _additionalContact = contact;
                                break;
                            }
                        }

                        // Clearing _additionalContact here means the next save adds a new contact
                        // rather than updating an old one.
                        if (!found_the_marked_contact) {
                            Log.d(LOG_TAG, "contactListUpdated: did not find the marked contact");
                            _additionalContact = null;
                            _additionalEmail.setText("");
                            _additionalMobile.setText("");
                        }
                    } else {
                        Log.d(LOG_TAG, "contactListUpdated: no contacts found");
                        _additionalContact = null;
                        _additionalEmail.setText("");
                        _additionalMobile.setText("");
                    }
                } else {
                    // The detail text is wrapped in brackets when present; when absent the log
                    // says info is not available and the toast has no suffix.
                    String extra_message = (null == error.getDetailMessage() ? "" : " [" + error.getDetailMessage() + "]");
                    AylaLog.e(LOG_TAG, "contactListUpdated: failed to get contact list, error"
                            + (extra_message.equals("") ? " info not available" : extra_message));
                    MainActivity.showToast(getString(R.string.settings_error_fetching_contacts_msg) + extra_message);
                }
            }
        });
    }

    @Override
    public void onResume() {
        Log.i(LOG_TAG, "onResume:");
        super.onResume();
        // Both conditions are needed: a selected tab that resumes without a preceding stop does
        // not refetch.
        if (_appStopped && _tabSelected) {
            _appStopped = false;
            onSelect();
        }
    }

    @Override
    public void onPause() {
        Log.i(LOG_TAG, "onPause:");
        // Hiding the keyboard and then setting ALWAYS_HIDDEN on the activity window keeps it
        // closed when focus returns; the mode applies to the whole window, not just this page.
        hideSoftKeyboard();
        // Keep the soft keyboard hidden when the window gets focus again
        MainActivity.getInstance().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        super.onPause();
    }

    @Override
    public void onStop() {
        Log.i(LOG_TAG, "onStop:");
        // Marks that the next resume should reload data.
        _appStopped = true;
        super.onStop();
    }

    /**
     * Hide the soft keypad. E.g., when an edit text loses focus
     */
    private void hideSoftKeyboard() {
        Log.i(LOG_TAG, "hideSoftKeyboard:");
        // Uses _ownerFirstName's window token; any view in this window would do, since the token
        // belongs to the window.
        InputMethodManager imm = (InputMethodManager)MainActivity.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Flag 0 hides the keyboard without extra conditions.
            imm.hideSoftInputFromWindow(_ownerFirstName.getWindowToken(), 0);
        }
    }

    private boolean validateFields() {
        // Returns true when both additional fields are blank (the delete case) or when email and
        // phone are both present and valid; otherwise it toasts, moves focus and returns false.
        boolean retVal = true;

        if (_additionalEmail.getText().toString().trim().isEmpty() &&
                _additionalMobile.getText().toString().trim().isEmpty()) {

            // DELETE additional contact info - desired user input permitted, no validation fails
            // on empty additional contact field.
            AylaLog.w(LOG_TAG, "validateFields: leaving both fields blank to trigger a delete contact, allow and proceed");
        } else if (_additionalMobile.getText().length() == 0 || _additionalEmail.getText().length() == 0) {

            // REQUIRED FIELD(s) FAILED
            MainActivity.showToast(getString(R.string.settings_email_phone_required));
            // This branch compares untrimmed lengths, so a field of spaces counts as filled here
            // and then fails the email pattern or digit check below.
            if (_additionalEmail.getText().toString().isEmpty()) {
                _additionalEmail.requestFocus();
            } else {
                _additionalMobile.requestFocus();
            }
            retVal = false;
        } else if (!Patterns.EMAIL_ADDRESS.matcher(_additionalEmail.getText().toString().trim()).matches()) {

            // EMAIL VALIDATION FIELD FAILED
            MainActivity.showToast(getString(R.string.settings_valid_email_required));
            // The email is trimmed before matching the platform EMAIL_ADDRESS pattern.
            _additionalEmail.requestFocus();
            retVal = false;
        } else if (_additionalMobile.getText().toString().replaceAll("\\D", "").length() <= 9) {

            // PHONE NUMBER VALIDATION FIELD FAILED
            MainActivity.showToast(getString(R.string.settings_valid_phone_required));
            // Same rule as the owner mobile: more than 9 digits after removing non-digits, so at
            // least 10.
            _additionalMobile.requestFocus();
            retVal = false;
        }
        return retVal;
    }

    /**
     * Update the additional contact info on the AMAP cloud
     */
    private void updateAdditionalContact() {
        // ensure email field has valid entry and mobile number valid too
        if (validateFields()) {
            // Both fields blank after validation means delete; anything else means add or update.
            final ContactManager cm = AMAPCore.sharedInstance().getContactManager();
            if (_additionalEmail.getText().toString().trim().isEmpty() &&
                    _additionalMobile.getText().toString().trim().isEmpty()) {
                // With no cached contact or no server id there is nothing to delete, and the
                // method returns without a request or a message.
                if (_additionalContact != null && _additionalContact.getId() != null) {
                    // The id is copied into a final local so the nested listener can compare it
                    // after the fetch.
                    final int contactId = _additionalContact.getId();
                    // the user has requested to DELETE this contact!
                    AylaLog.w(LOG_TAG, "updateAdditionalContact: the user has requested to delete the additional contact");
                    MainActivity.getInstance().showWaitDialog(R.string.updating_contact_title, R.string.updating_contact_body);
                    // Deletion is checked by fetching the list again rather than by the delete
                    // reply alone.
                    cm.deleteContact(_additionalContact, new ContactManager.ContactManagerListener() {
                        @Override
                        public void contactListUpdated(ContactManager manager, AylaError error) {
                            if (null == error) {
                                // error == null, contact deleted; refetch the list to confirm
                                cm.fetchContacts(new ContactManager.ContactManagerListener() {
                                    @Override
                                    public void contactListUpdated(ContactManager manager, AylaError error) {
                                        // The dialog opened before the delete closes here,
                                        // whatever the fetch result.
                                        MainActivity.getInstance().dismissWaitDialog();
                                        if (error == null) {
                                            MainActivity.getInstance().dismissWaitDialog();
                                            boolean found_the_marked_contact = false;
                                            // Cache the refreshed contact list
                                            _aylaContacts = manager.getContacts(false);
                                            if (null != _aylaContacts && !_aylaContacts.isEmpty()) {
                                                AylaLog.i(LOG_TAG, "contactListUpdated: fetched contact list");
                                                for (AylaContact contact : _aylaContacts) {
                                                    // The delete counts as failed if any contact still
                                                    // has the old id or still carries the marker note.
                                                    if ((contact.getId().intValue() == contactId) || (null != contact.getNotes() && contact.getNotes().equals(ADDITIONAL_CONTACT_MARKER))) {
                                                        found_the_marked_contact = true;
                                                        AylaLog.e(LOG_TAG, "contactListUpdated: failed to delete additional contact, still in the contact list");
                                                        MainActivity.showToast(getString(R.string.contact_update_failed));
                                                        break;
                                                    }
                                                }

                                                // Only when neither the id nor the marker is found
                                                // is the cache and both fields cleared.
                                                if (!found_the_marked_contact) {
                                                    AylaLog.i(LOG_TAG, "contactListUpdated: additional contact deleted");
                                                    MainActivity.showToast(getString(R.string.contact_updated));
                                                    _additionalContact = null;
                                                    _additionalEmail.setText("");
                                                    _additionalMobile.setText("");
                                                }
                                            } else {
                                                // An empty or null list also confirms the delete.
                                                AylaLog.i(LOG_TAG, "contactListUpdated: additional contact deleted");
                                                MainActivity.showToast(getString(R.string.contact_updated));
                                                _additionalContact = null;
                                                _additionalEmail.setText("");
                                                _additionalMobile.setText("");
                                            }
                                        } else {
                                            // error != null
                                            String extra_message = (null == error.getDetailMessage() ? "" : " [" + error.getDetailMessage() + "]");
                                            AylaLog.e(LOG_TAG, "contactListUpdated: failed to fetch contact list, error"
                                                    + (extra_message.equals("") ? " info not available" : extra_message));
                                            // The delete itself succeeded, so drop the cached contact
                                            _additionalContact = null;
                                            // The toast reports the fetch failure even though the
                                            // delete call itself returned no error.
                                            MainActivity.showToast(getString(R.string.settings_error_fetching_contacts_msg) + extra_message);
                                        }
                                    }
                                });
                            } else {
                                // error != null
                                MainActivity.getInstance().dismissWaitDialog();
                                // Without a detail message the toast ends with " []".
                                String extra_message = (null == error.getDetailMessage() ? "" : error.getDetailMessage());
                                AylaLog.e(LOG_TAG, "contactListUpdated: failed to delete additional contact, error [" + extra_message + "]");
                                MainActivity.showToast(getString(R.string.contact_update_failed) + " [" + extra_message + "]");
                            }
                        }
                    });
                }
            } else {
                // A new contact gets the marker note so getAdditionalContacts can find it again;
                // an existing contact keeps its id and note.
                if (_additionalContact == null) {
                    // the user has requested to CREATE a new contact!
                    AylaLog.w(LOG_TAG, "updateAdditionalContact: creating new contact");
                    // create additional contact
                    _additionalContact = new AylaContact();
                    // The marker must match exactly, because the lookup uses equals on the whole
                    // note.
                    _additionalContact.setNotes(ADDITIONAL_CONTACT_MARKER);
                } else {
                    // the user has requested to UPDATE this contact!
                    AylaLog.i(LOG_TAG, "updateAdditionalContact: updating existing contact id - " + _additionalContact.getId());
                }

                // Fill in the additional contact and submit it to the contact manager
                _additionalContact.setDisplayName(_additionalEmail.getText().toString().trim());
                // Split the email address at '@' and use the 1st part for the first and last name
                _additionalContact.setFirstname(_additionalEmail.getText().toString().trim().split("@")[0]);
                // First and last name both take the part of the email before the first '@':
                // "abc@host" gives "abc" for each.
                _additionalContact.setLastname(_additionalEmail.getText().toString().trim().split("@")[0]);
                _additionalContact.setEmail(_additionalEmail.getText().toString().trim());
                // The country code is always "1", whatever was entered.
                _additionalContact.setPhoneCountryCode("1");
                // Only digits are kept: "(555) 123-4567" is stored as "5551234567".
                _additionalContact.setPhoneNumber(_additionalMobile.getText().toString().trim().replaceAll("[^0-9]", ""));
                _additionalContact.setStreetAddress("");
                _additionalContact.setZipCode("");
                // Notifications are only switched on here, never off; validation already ensured
                // both values are present.
                if (_additionalContact.getPhoneNumber() != null && !_additionalContact.getPhoneNumber().isEmpty()) {
                    _additionalContact.setWantsSmsNotification(true);
                }
                if (_additionalContact.getEmail() != null && !_additionalContact.getEmail().isEmpty()) {
                    _additionalContact.setWantsEmailNotification(true);
                }
                // One listener serves both add and update; it closes the dialog and toasts the
                // result.
                ContactManager.ContactManagerListener listener = new ContactManager.ContactManagerListener() {
                    @Override
                    public void contactListUpdated(ContactManager manager, AylaError error) {
                        MainActivity.getInstance().dismissWaitDialog();
                        if (null == error) {
                            AylaLog.i(LOG_TAG, "contactListUpdated: successfully");
                            MainActivity.showToast(getString(R.string.contact_updated));
                        } else {
                            String extra_message = (null == error.getDetailMessage() ? "" : error.getDetailMessage());
                            AylaLog.e(LOG_TAG, "contactListUpdated: failed, error [" + extra_message + "]");
                            MainActivity.showToast(getString(R.string.contact_update_failed) + " [" + extra_message + "]");
                        }
                    }
                };
                MainActivity.getInstance().showWaitDialog(R.string.updating_contact_title, R.string.updating_contact_body);
                // A null id means the contact is not yet on the cloud, so it is added; after a
                // failed add the id stays null and the next save tries to add it again.
                if (_additionalContact.getId() == null) {
                    cm.addContact(_additionalContact, listener);
                } else {
                    cm.updateContact(_additionalContact, listener);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        Log.i(LOG_TAG, "onDestroy:");
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (null != communicator) {
            // Passes this fragment's toString() so the receiver can tell which fragment detached;
            // nothing is sent when no communicator was set.
            communicator.fragmentDetached(this.toString());
        }
    }
}
