/*
 * Shows a dialog that collects the name of a hidden WiFi network and, optionally, its password.
 * Edits to either field and toggles of the requires-auth checkbox all call
 * updateConnectButtonState. That method enables Connect only when the entered values are complete.
 * Connect dismisses the dialog and passes the name, a null middle argument and the password to the
 * listener. Cancel dismisses and passes three nulls. A result is only delivered if setListener was
 * called before the user taps a button.
 */
package com.mitenia.agilelink.fragments;

import android.content.Context;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.garbelia.connect.R;
import com.garbelia.aylasdk.AylaLog;

/*
    This class implements the dialog fragment for selecting connecting to a hidden WiFi network
 */
public class GarbeliaConnectToHiddenWiFi extends DialogFragment implements TextWatcher
{
    private static final String LOG_TAG = "Cul-ConnectToHiddenWiFi";

    // Member variables
    private GarbeliaChooseAPDialog.ChooseAPResults _listener;

    // Layout Widgets;
    private EditText _etWifiName;
    private EditText _etPassword;
    private CheckBox _cbWifiRequiresAuth;
    private LinearLayout _llPasswordContainer;
    private Button _btnConnect;

    public GarbeliaConnectToHiddenWiFi()
    {
        // Empty constructor required for DialogFragment
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        AylaLog.d(LOG_TAG, "onCreateView:");
        View view = inflater.inflate(R.layout.garbelia_dialog_add_wifi, container);

        _etWifiName = (EditText)view.findViewById(R.id.etWifiName);
        // One shared TextWatcher (this fragment) is registered on both fields, so an edit to
        // either one re-checks the button state.
        _etWifiName.addTextChangedListener(this);

        _cbWifiRequiresAuth = (CheckBox)view.findViewById(R.id.cbWifiRequiresAuth);
        _etPassword = (EditText)view.findViewById(R.id.etPassword);

        _btnConnect = (Button)view.findViewById(R.id.btnConnect);
        // Connect starts disabled because the name is empty. The 0.5 alpha matches the disabled
        // look set in updateConnectButtonState.
        _btnConnect.setEnabled(false);
        _btnConnect.setAlpha(0.5f);

        _llPasswordContainer = (LinearLayout)view.findViewById(R.id.llPasswordContainer);
        // Starts hidden to match the unchecked auth box set below.
        _llPasswordContainer.setVisibility(View.GONE);

        _etPassword.addTextChangedListener(this);

        // This runs before the listener is attached, so the listener's work (hiding the keyboard,
        // clearing the password) does not run here.
        _cbWifiRequiresAuth.setChecked(false);
        _cbWifiRequiresAuth.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Hide soft keyboard if it is presented
                InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                {
                    imm.hideSoftInputFromWindow(_etPassword.getWindowToken(), 0);
                }

                // Hide the password entry if it is not required
                int visibility = isChecked ? View.VISIBLE : View.GONE;
                _llPasswordContainer.setVisibility(visibility);

                // Toggling in either direction clears the password, so a hidden field never
                // carries an old password, and re-checking the box needs a fresh entry.
                _etPassword.setText("");

                // Update the state of the button based on the auth and password state
                updateConnectButtonState();

                AylaLog.d(LOG_TAG, "onCheckedChanged: Wifi requires auth [" + isChecked + "]");
            }
        });

        final CheckBox cb = (CheckBox) view.findViewById(R.id.cbShowWifiPassword);
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Switches between a readable and a masked password. Both input types combine the
                // text class with a password variation.
                if (isChecked)
                {
                    _etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                }
                else
                {
                    _etPassword.setInputType(InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            }
        });

        _btnConnect.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The fields are read after dismiss through references this fragment still holds.
                dismiss();

                if (_listener != null)
                {
                    // The middle argument is always null here. If auth is unchecked, the password
                    // sent is whatever the hidden field holds; it is the empty string after any
                    // toggle.
                    _listener.choseAccessPoint(GarbeliaConnectToHiddenWiFi.this._etWifiName.getText().toString(), null, _etPassword.getText().toString());
                }
            }
        });

        Button cancelButton = (Button) view.findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();

                if (_listener != null)
                {
                    // All three nulls mark a cancel, unlike Connect, which always passes non-null
                    // name and password strings.
                    _listener.choseAccessPoint(null, null, null);
                }
            }
        });

        return view;
    }

    /**
     * TextWatcher overridden methods to update button state
     */
    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
    @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
    @Override public void afterTextChanged(Editable s)
    {
        // The changed text is ignored; both fields are re-read each time.
        updateConnectButtonState();
    }

    private void updateConnectButtonState()
    {
        // Enable the OK button state only if hidden SSID was selected and password (if required) is not empty
        boolean enable;
        // Example: auth unchecked with name "Lab" gives enabled and alpha 1.0. Auth checked with
        // name "Lab" and an empty password gives disabled and alpha 0.5.
        if (!_cbWifiRequiresAuth.isChecked())
        {   // no password required. Enable OK if SSID is not empty
            enable = _etWifiName.getText().length() > 0;
        }
        else
        {   // password required. Enable OK if SSID and password are both not empty
            enable = (_etWifiName.getText().length() > 0 && _etPassword.getText().length() > 0);
        }
        _btnConnect.setEnabled(enable);
        _btnConnect.setAlpha(enable ? 1.0f : 0.5f);
    }

    /**
     * If no listener is set, both buttons only dismiss the dialog.
     */
    public void setListener(GarbeliaChooseAPDialog.ChooseAPResults listener)
    {
        _listener = listener;
    }
}
