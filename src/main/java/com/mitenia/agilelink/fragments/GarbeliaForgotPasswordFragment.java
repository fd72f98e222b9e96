/*
 * Lets a user request a password-reset email for an address they type in or one passed in when the
 * fragment is created. onCreateView wires the views: a text watcher rechecks the address on each
 * edit and switches the reset button and label, and the reset button checks the address again
 * before calling doResetPassword. doResetPassword greys out the form, shows a progress bar and
 * asks the shared login manager for the reset. Its success listener swaps the form for a success
 * panel and copies the address to the sign-in screen; its error listener and the catch block
 * restore the form and show a toast.
 */
package com.mitenia.agilelink.fragments;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.mitenia.agilelink.GarbeliaSignInActivity;
import com.mitenia.agilelink.ErrorUtils;
import com.mitenia.agilelink.R;
import com.mitenia.agilelink.framework.AMAPCore;
import com.mitenia.aylasdk.AylaAPIRequest;
import com.mitenia.aylasdk.AylaEmailTemplate;
import com.mitenia.aylasdk.MiteNia;
import com.mitenia.aylasdk.error.AylaError;
import com.mitenia.aylasdk.error.ErrorListener;

import java.util.Locale;

public class GarbeliaForgotPasswordFragment extends Fragment implements View.OnClickListener {

    private static final String LOG_TAG = "Cul-ForgotPassFrag";
    /**
     * Bundle key under which newInstance(String) stores the starting address and onCreate reads it
     * back.
     */
    private static final String ARG_PARAM1 = "email_address";
    private EditText _emailAddress;
    private TextView _emailAddressLabel;
    private LinearLayout _resetLayout;
    private LinearLayout _successLayout;
    private ImageView _xCancel;
    private TextView _successMessage;
    private Button _resetPassword;
    private ProgressBar _resetProgressBar;
    /**
     * Starting address from the arguments; it stays null when the fragment is built with the
     * no-argument newInstance, and the field then starts empty.
     */
    private String mEmailAddress = null;

    // Use this factory method to create a new instance of
    // this fragment using the provided parameters.
    public static GarbeliaForgotPasswordFragment newInstance(String email_address) {
        // The framework keeps fragment arguments when it re-creates the fragment, and onCreate
        // reads the address back from them.
        GarbeliaForgotPasswordFragment fragment = new GarbeliaForgotPasswordFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, email_address);
        fragment.setArguments(args);
        return fragment;
    }

    public static GarbeliaForgotPasswordFragment newInstance() {
        return new GarbeliaForgotPasswordFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (getArguments() != null) {
            mEmailAddress = getArguments().getString(ARG_PARAM1);
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.i(LOG_TAG, "onCreateView:");
        View view = inflater.inflate(R.layout.garbelia_forgot_password, container, false);

        AssetManager am = getActivity().getApplicationContext().getAssets();
        // One Rubik font loaded from the app assets is set on the titles, field, label, success
        // message and both buttons below.
        Typeface rubik_reg = Typeface.createFromAsset(am, String.format(Locale.US, "fonts/%s", "Rubik-Regular.ttf"));

        _resetLayout = (LinearLayout) view.findViewById(R.id.resetLayout);
        _successLayout = (LinearLayout) view.findViewById(R.id.successLayout);

        TextView title = (TextView) view.findViewById(R.id.resetInstructions);
        title.setTypeface(rubik_reg);
        title = (TextView) view.findViewById(R.id.title);
        title.setTypeface(rubik_reg);

        _xCancel = (ImageView) view.findViewById(R.id.iconCancel);
        // The X hands dismissal to the activity's back handling, the same path the Back to login
        // button takes.
        _xCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(LOG_TAG, "X cancel pressed");
                getActivity().onBackPressed();
            }
        });

        _emailAddress = (EditText) view.findViewById(R.id.userEmailEditText);
        _emailAddress.setTypeface(rubik_reg);
        // The underline starts with no colour filter; doResetPassword and the error listener tint
        // it later, and each edit clears that tint again.
        _emailAddress.getBackground().clearColorFilter();
        // Trimmed so that a prefilled address with stray spaces can pass the pattern check
        // straight away.
        _emailAddress.setText(mEmailAddress != null ? mEmailAddress.trim() : "");
        _emailAddress.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // An emptied field changes nothing here: the label and button keep the state the
                // last non-empty text gave them.
                if (s.length() > 0) {
                    _emailAddress.getBackground().clearColorFilter();
                    if (Patterns.EMAIL_ADDRESS.matcher(_emailAddress.getText().toString().trim()).matches()) {
                        Log.i(LOG_TAG, "addTextChangedListener: email ok");
                        updateEmailAddressControls(true);
                        enableButton(_resetPassword, true);
                    } else {
                        updateEmailAddressControls(false);
                        enableButton(_resetPassword, false);
                    }
                }
            }
        });

        _emailAddressLabel = (TextView) view.findViewById(R.id.userEmailLabel);
        _emailAddressLabel.setTypeface(rubik_reg);

        _resetProgressBar = (ProgressBar) view.findViewById(R.id.resetProgressBar);

        _resetPassword = (Button) view.findViewById(R.id.buttonReset);
        _resetPassword.setTypeface(rubik_reg);
        _resetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Clearing the field leaves the button enabled because the watcher skips empty
                // text, so an empty address can reach this handler and gets its own toast.
                String email = _emailAddress.getText().toString().trim();
                Log.i(LOG_TAG, "onClick: Reset password pressed for " + email);

                if (email.isEmpty()) {
                    GarbeliaSignInActivity.showToast(getString(R.string.email_not_provided_popupMsg));
                } else if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    doResetPassword();
                } else {
                    GarbeliaSignInActivity.showToast(getString(R.string.invalid_email));
                }
            }
        });

        // Sets the starting button state from the prefilled address, since the watcher only reacts
        // to later edits; an empty field starts dimmed and disabled.
        if (Patterns.EMAIL_ADDRESS.matcher(_emailAddress.getText().toString().trim()).matches()) {
            enableButton(_resetPassword, true);
        } else {
            enableButton(_resetPassword, false);
        }

        _successMessage = (TextView)view.findViewById(R.id.successMessage);
        _successMessage.setTypeface(rubik_reg);

        Button button = (Button)view.findViewById(R.id.buttonBackToLogin);
        button.setTypeface(rubik_reg);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(LOG_TAG, "Back to login pressed");
                getActivity().onBackPressed();
            }
        });

        return view;
    }

    @Override
    public void onClick(View v) {}

    //------------------------------------------
    // Button for user to initiate reset password
    //------------------------------------------
    // Enables the button, and dims it while it is disabled
    private void enableButton(Button button, boolean enable) {
        // Opacity is 0.5 while disabled and 1.0 when enabled; the watcher and the starting check
        // in onCreateView are the only callers.
        button.setEnabled(enable);
        if (enable) {
            button.setAlpha(1.0f);
        } else {
            button.setAlpha(0.5f);
        }
    }

    /**
     * Swaps the label between its normal text and colour and the invalid-address message in the
     * error colour; only the text watcher calls it.
     */
    private void updateEmailAddressControls(boolean fieldValid) {
        if(fieldValid) {
            _emailAddressLabel.setTextColor(getResources().getColor(R.color.text_view));
            _emailAddressLabel.setText(getString(R.string.login_name_label));
        } else {
            _emailAddressLabel.setTextColor(getResources().getColor(R.color.text_view_on_error));
            _emailAddressLabel.setText(getString(R.string.reset_invalid_email_label));
        }
    }

    //------------------
    // Reset the password
    //------------------
    private void doResetPassword() {

        // The keyboard is dismissed through the sign-in activity's shared instance, using the
        // field's window token.
        InputMethodManager imm = (InputMethodManager)GarbeliaSignInActivity.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(_emailAddress.getWindowToken(), 0);

        // The progress bar takes the button's place while the request runs, so a second reset
        // cannot be started; the error listener and the catch block bring the button back.
        _resetPassword.setVisibility(View.GONE);
        _resetProgressBar.setVisibility(View.VISIBLE);
        // Field text, underline and label take the disabled colours; they are restored on failure
        // and hidden with the whole form on success.
        _emailAddress.setTextColor(getResources().getColor(R.color.edit_text_disabled));
        _emailAddress.getBackground().setColorFilter(getResources().getColor(R.color.edit_text_underline_disabled), PorterDuff.Mode.SRC_IN);
        _emailAddressLabel.setTextColor(getResources().getColor(R.color.text_view_disabled));

        // Read and trimmed again so the request uses the same address the click handler just
        // validated.
        String email = _emailAddress.getText().toString().trim();

        try {
            AMAPCore.SessionParameters sessionParams = AMAPCore.sharedInstance().getSessionParameters();

            // Reset password email subject and body come either from the session parameters
            // or from a language specific template
            AylaEmailTemplate emailTemplate = new AylaEmailTemplate();
            String _appSchemaName = "garbelia_passwd_reset_";
            if (_appSchemaName.isEmpty()) {
                emailTemplate.setEmailTemplateId(sessionParams.resetPasswordEmailTemplateId);
                emailTemplate.setEmailBodyHtml(sessionParams.resetPasswordEmailBodyHTML);
                emailTemplate.setEmailSubject(sessionParams.resetPasswordEmailSubject);
            } else {
                // Template id is the prefix followed by the default language code
                emailTemplate.setEmailTemplateId(_appSchemaName + GarbeliaSignInActivity.getDefaultLanguageCode());
                // The subject comes from a string resource, so it follows the app's localisation;
                // no HTML body is set in this branch.
                emailTemplate.setEmailSubject(getString(R.string.passwd_reset_email_subject));
            }

            // Request the password reset
            MiteNia.sharedInstance().getLoginManager().requestPasswordReset(
                    email,
                    emailTemplate,
                    new Response.Listener<AylaAPIRequest.EmptyResponse>() {
                        @Override
                        public void onResponse(AylaAPIRequest.EmptyResponse emptyResponse) {
                            // Replies can arrive after the fragment is detached, and the
                            // getResources and view calls below need an attached fragment, so the
                            // listener stops here.
                            if (!isAdded()) return;
                            _xCancel.setVisibility(View.GONE);
                            _resetLayout.setVisibility(View.GONE);
                            _successLayout.setVisibility(View.VISIBLE);

                            String message = _successMessage.getText().toString() + " " + _emailAddress.getText().toString().trim();
                            Spannable wordtoSpan = new SpannableString(_successMessage.getText().toString() + " " + _emailAddress.getText().toString());
                            wordtoSpan.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.password_reset_email_success)),
                                    (message.length() - _emailAddress.getText().toString().length()), message.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                            _successMessage.setText(wordtoSpan);

                            // Pre-populate email on sign screen
                            GarbeliaSignInActivity.getInstance().setUserNameEditText(_emailAddress.getText().toString().trim());
                        }
                    }, new ErrorListener() {
                        @Override
                        public void onErrorResponse(AylaError error) {
                            if (!isAdded()) return;
                            // Restores the button and hides the progress bar so the user can
                            // retry; the field text returns to normal while the underline and
                            // label stay in the error colour.
                            _resetPassword.setVisibility(View.VISIBLE);
                            _resetProgressBar.setVisibility(View.GONE);

                            _emailAddress.setTextColor(getResources().getColor(R.color.edit_text));
                            _emailAddress.getBackground().setColorFilter(getResources().getColor(R.color.text_view_on_error), PorterDuff.Mode.SRC_IN);
                            _emailAddressLabel.setTextColor(getResources().getColor(R.color.text_view_on_error));

                            // Example: a detail of "User not found" becomes "<reset failed>: email
                            // address not found", while "timeout" becomes "<reset failed>:
                            // timeout"; a null detail leaves just the failure string.
                            String msg = ErrorUtils.getUserMessage(getContext(), error, R.string.error_password_reset_failed);
                            if (msg == null) {
                                msg = getResources().getString(R.string.error_password_reset_failed);
                            } else if (msg.contains("not found")) {
                                msg = getResources().getString(R.string.error_password_reset_failed) + ": email address not found";
                            } else {
                                msg = getResources().getString(R.string.error_password_reset_failed) + ": " + msg;
                            }

                            Log.d(LOG_TAG, "doResetPassword: " + msg);
                            // Only the not-found message reaches the user; any other detail goes
                            // to the log and the toast shows the plain failure string.
                            if (msg.contains("not found")) {
                                GarbeliaSignInActivity.showToast(msg);
                            } else {
                                GarbeliaSignInActivity.showToast(getString(R.string.error_password_reset_failed));
                            }
                        }
                    }
            );
        } catch (Exception e) {
            // Any exception thrown while building the template or sending the request lands here;
            // unlike the error listener, the controls go back to their normal colours with no
            // error tint, and a different failure string is shown.
            Log.d(LOG_TAG, "doResetPassword: Exception");
            e.printStackTrace();
            _resetPassword.setVisibility(View.VISIBLE);
            _resetProgressBar.setVisibility(View.GONE);
            _emailAddress.setTextColor(getResources().getColor(R.color.edit_text));
            _emailAddress.getBackground().clearColorFilter();
            _emailAddressLabel.setTextColor(getResources().getColor(R.color.text_view));
            GarbeliaSignInActivity.showToast(getString(R.string.error_password_reset_failed_plus));
        }
    }


    //--------------------------------
    // Override android lifecycle event
    //--------------------------------
    @Override
    public void onResume() {
        Log.i(LOG_TAG, "onResume:");
        super.onResume();
    }

}
