/*
 * Presents a two-field form for choosing a new password and submits it with a reset token through
 * the shared login manager. Text watchers on both fields re-check length and equality after every
 * edit, recolor both fields and enable OK only for a valid matching pair. Focus listeners
 * separately tint the underline of whichever field lacks focus. Pressing OK swaps the buttons for
 * a progress bar until the request answers. Success closes the dialog, while failure restores the
 * buttons and shows a toast chosen from the error.
 */
package com.mitenia.agilelink.fragments;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.mitenia.agilelink.GarbeliaSignInActivity;
import com.mitenia.agilelink.R;
import com.mitenia.aylasdk.AylaAPIRequest;
import com.mitenia.aylasdk.MiteNia;
import com.mitenia.aylasdk.error.AylaError;
import com.mitenia.aylasdk.error.ErrorListener;
import com.mitenia.aylasdk.error.ServerError;

import java.util.HashMap;
import java.util.Map;

public class GarbeliaResetPasswordDialog extends DialogFragment {
    private static final String LOG_TAG = "Cul-ResetPasswordDialog";
    /**
     * Both watchers reject entries shorter than this, so matching five-character entries such as
     * "abc12" keep OK disabled, while matching "abc123" entries enable it.
     */
    private static final int MIN_PASSWORD_LENGTH = 6;

    /**
     * Stored by setToken and read only when OK is clicked, so it must be set before the user can
     * submit.
     */
    private String _token;
    private EditText _passwordEditText;
    private EditText _confirmEditText;
    private Button _okButton;
    private Button _cancelButton;
    private ProgressBar _progressBar;

    /**
     * Set the password reset token
     * @param token Token to use for the password reset
     */
    public void setToken(String token) {
        _token = token;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.garbelia_reset_password, container);

        _passwordEditText = (EditText) v.findViewById(R.id.passwordEditText);
        TextView instructions = (TextView)v.findViewById(R.id.passwordInstructions);
        _confirmEditText = (EditText) v.findViewById(R.id.confirmEditText);
        _okButton = (Button)v.findViewById(R.id.ok);
        _cancelButton = (Button)v.findViewById(R.id.cancel);
        _progressBar = (ProgressBar) v.findViewById(R.id.progress);

        // The instructions show the body text and the short requirements separated by a blank
        // line.
        instructions.setText(String.format("%s\n\n%s", getString(R.string.enter_new_password_body), getString(R.string.password_requirements_short)));

        // Password entry
        _passwordEditText.setHintTextColor(getResources().getColor(R.color.edit_text_hint));
        _passwordEditText.getBackground().clearColorFilter(); // start with has focus
        // Only gaining focus acts: the focused field's underline is cleared and the other field's
        // is tinted, mirroring the confirm field's listener.
        _passwordEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    Log.i(LOG_TAG, "onFocusChange: Password has focus");
                    _passwordEditText.getBackground().clearColorFilter();
                    // Clear the other focus
                    _confirmEditText.getBackground().setColorFilter(getResources().getColor(R.color.edit_text_underline), PorterDuff.Mode.SRC_IN);
                }
            }
        });
        _passwordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // An emptied field skips this check, so the colors keep whatever state the last
                // non-empty edit left; OK is disabled since an empty entry is never valid.
                if (s.length() > 0) {
                    // The length test uses the edited field, but the equality test compares full
                    // texts, so a passing pair always has equal lengths. For example, password
                    // "secret1" with confirm "secret" turns both fields to error color and
                    // disables OK.
                    if (s.length() < MIN_PASSWORD_LENGTH ||
                            !_passwordEditText.getText().toString().equals(_confirmEditText.getText().toString())) {
                        // Both fields are recolored because validity depends on the pair, not on
                        // the field being edited.
                        updateEditText(_passwordEditText, false);
                        updateEditText(_confirmEditText, false);
                        enableButton(_okButton, false);
                    } else {
                        Log.i(LOG_TAG, "afterTextChanged: email ok");
                        updateEditText(_passwordEditText, true);
                        updateEditText(_confirmEditText, true);
                        enableButton(_okButton, true);
                    }
                } else {
                    enableButton(_okButton, false);
                }
            }
        });

        // Disable the ok button: it will be enabled when password entries are valid.
        enableButton(_okButton, false);


        // Confirm password entry
        _confirmEditText.setHintTextColor(getResources().getColor(R.color.edit_text_hint));
        // The confirm field starts with the unfocused tint, matching the password field starting
        // as the focused one.
        _confirmEditText.getBackground().setColorFilter(getResources().getColor(R.color.edit_text_underline), PorterDuff.Mode.SRC_IN);
        _confirmEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    Log.i(LOG_TAG, "onFocusChange: Confirm has focus");
                    _confirmEditText.getBackground().clearColorFilter();
                    _passwordEditText.getBackground().setColorFilter(getResources().getColor(R.color.edit_text_underline), PorterDuff.Mode.SRC_IN);
                }
            }
        });
        // This mirrors the password watcher so that an edit in either field re-evaluates the pair.
        // Typing the missing "1" into confirm in the example above turns both fields normal and
        // enables OK.
        _confirmEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    if (s.length() < MIN_PASSWORD_LENGTH ||
                            !_confirmEditText.getText().toString().equals(_passwordEditText.getText().toString())) {
                        updateEditText(_confirmEditText, false);
                        updateEditText(_passwordEditText, false);
                        enableButton(_okButton, false);
                    } else {
                        Log.i(LOG_TAG, "afterTextChanged: email ok");
                        updateEditText(_confirmEditText, true);
                        updateEditText(_passwordEditText, true);
                        enableButton(_okButton, true);
                    }
                } else {
                    enableButton(_okButton, false);
                }
            }
        });

        _okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String password1 = _passwordEditText.getText().toString();
                String password2 = _confirmEditText.getText().toString();
                // Equality is checked again here before anything is sent, independent of the OK
                // button's enabled state.
                if(!password1.equals(password2)) {
                    // Should not have been able to get here!
                    GarbeliaSignInActivity.showToast(getString(R.string.password_no_match));
                    return;
                }
                Log.d(LOG_TAG, "onClick: Change password");

                Map<String, String> params = new HashMap<>();
                params.put("reset_password_token", _token);
                params.put("password", password1);
                params.put("password_confirmation", password2);

                // Hiding both buttons while the progress bar shows keeps the user from
                // resubmitting or cancelling while the request is pending.
                _okButton.setVisibility(View.GONE);
                _cancelButton.setVisibility(View.GONE);
                _progressBar.setVisibility(View.VISIBLE);

                // Call the Ayla api to reset the password.
                MiteNia.sharedInstance().getLoginManager().resetPassword(password1,
                        _token,
                        new Response.Listener<AylaAPIRequest.EmptyResponse>() {
                    @Override
                    public void onResponse(AylaAPIRequest.EmptyResponse response) {
                        // The reply can arrive after the fragment is detached, and getString and
                        // getFragmentManager need an attached fragment, so late replies are
                        // ignored.
                        if (!isAdded()) return;
                        Log.d(LOG_TAG, "resetPassword(onResponse): password updated successfully");
                        GarbeliaSignInActivity.showToast(getString(R.string.password_changed));
                        // The back stack is popped before this dialog dismisses itself, returning
                        // the user past the screen that opened it.
                        getFragmentManager().popBackStack();
                        dismiss();      // Dismiss this dialog
                    }
                }, new ErrorListener() {
                    @Override
                    public void onErrorResponse(AylaError error) {
                        if (!isAdded()) return;
                        Log.e(LOG_TAG, "resetPassword(onErrorResponse): failed to update password");
                        String errMsg = getString(R.string.settings_update_password_unknown_error_msg);

                        // Restoring the buttons and hiding the progress bar lets the user edit and
                        // retry after any failure.
                        _okButton.setVisibility(View.VISIBLE);
                        _cancelButton.setVisibility(View.VISIBLE);
                        _progressBar.setVisibility(View.GONE);

                        // Try to determine what we're complaining about
                        if (error instanceof ServerError && error.getMessage().contains("password")) {
                            Log.e(LOG_TAG, "resetPassword(onErrorResponse): error - " + error.getMessage());
                            errMsg = getString(R.string.password_requirements);
                        }

                        GarbeliaSignInActivity.showToast(errMsg);
                    }
                });
            }
        });

        _cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // The title is set on the dialog that hosts this view before the view is returned.
        getDialog().setTitle(R.string.enter_new_password);

        return v;
    }


    /***
     * Enables or disables the button
     */
    private void enableButton(Button button, boolean enable) {
        // Besides toggling clickability, the alpha dims a disabled button to half opacity so its
        // state is visible.
        button.setEnabled(enable);
        if (enable) {
            button.setAlpha(1.0f);
        } else {
            button.setAlpha(0.5f);
        }
    }

    /***
     * Updates the text color to show an error
     */
    private void updateEditText(EditText field, boolean isOk) {
        // Only the text color changes here; underline tints stay under the control of the focus
        // listeners.
        if (isOk) {
            field.setTextColor(getResources().getColor(R.color.text_view));
        } else {
            field.setTextColor(getResources().getColor(R.color.text_view_on_error));
        }
    }
}
