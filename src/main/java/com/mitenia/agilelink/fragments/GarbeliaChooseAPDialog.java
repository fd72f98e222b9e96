/*
 * Lists the access points from a Wi-Fi scan, strongest signal first, lets the user pick one, asks
 * for a password when it is secured, and passes the result to a ChooseAPResults listener.
 * newInstance sorts the scan results and stores parallel SSID and security lists in the arguments;
 * onCreateView reads them back, builds the list and preselects an entry. onItemClick records the
 * choice and sets up the password area, while afterTextChanged and onEditorAction control and
 * trigger the Connect button. Cancel reports nulls, and the hidden-network button hands the same
 * listener to GarbeliaConnectToHiddenWiFi. The listener lives only in a field set by setListener,
 * not in the arguments.
 */
package com.mitenia.agilelink.fragments;

import android.content.Context;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garbelia.connect.R;
import com.garbelia.aylasdk.AylaLog;
import com.garbelia.aylasdk.setup.AylaWifiScanResults;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Listens to list taps, password edits and keyboard actions itself rather than through separate
 * listener objects.
 */
public class GarbeliaChooseAPDialog extends DialogFragment implements
        AdapterView.OnItemClickListener, TextWatcher, TextView.OnEditorActionListener {

    private static final String LOG_TAG = "Cul-ChooseAPDialog";

    /**
     * Connect passes the chosen SSID, its security string and the typed password; Cancel passes
     * null for all three.
     */
    public interface ChooseAPResults {
        void choseAccessPoint(String ssid, String security, String password);
    }

    /**
     * Security value that marks an open network; any other value makes the dialog ask for a
     * password.
     */
    private static final String SECURITY_OPEN = "None";
    /**
     * Argument keys. The SSID and security lists are parallel: index i in both describes the same
     * scan result.
     */
    private static final String ARG_SSIDS = "ssids";
    private static final String ARG_SECURITY = "security";
    private static final String ARG_SSID = "ssid";
    private static final String ARG_BSSID = "bssid";
    private View _mView;
    private String _selectedSSID;
    private String _selectedSecurity;
    private String _ssid;
    private List<String> _ssidList;
    private List<String> _securityList;
    private ChooseAPResults _listener;

    private LinearLayout _llPasswordContainer;
    private EditText _etPassword;
    private Button _btnConnect;
    private TextView _tvChooseAccessPointInstructions;

    public GarbeliaChooseAPDialog() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment GarbeliaChooseAPDialog.
     */
    public static GarbeliaChooseAPDialog newInstance(AylaWifiScanResults.Result[] scanArray, String ssid, String bssid) {
        // Copying into an ArrayList keeps the sort below from reordering the caller's array, which
        // Arrays.asList is backed by.
        final List<AylaWifiScanResults.Result> scanResults = new ArrayList<AylaWifiScanResults.Result>(
                Arrays.asList(scanArray));
        Collections.sort(scanResults, new Comparator<AylaWifiScanResults.Result>() {
            @Override
            public int compare(AylaWifiScanResults.Result lhs, AylaWifiScanResults.Result rhs) {
                // Higher signal first, ties broken by case-insensitive SSID. Example: lhs at -40
                // and rhs at -70 give -70 - (-40) = -30, so the -40 entry comes first.
                return (lhs.signal == rhs.signal) ?
                        lhs.ssid.compareToIgnoreCase(rhs.ssid) :
                        rhs.signal - lhs.signal;
            }
        });
        List<String> ssids = new ArrayList<>();
        List<String> keyMgmt = new ArrayList<>();
        for (AylaWifiScanResults.Result result : scanResults) {
            ssids.add(result.ssid);
            keyMgmt.add(result.security);
        }

        GarbeliaChooseAPDialog d = new GarbeliaChooseAPDialog();
        Bundle args = new Bundle();
        // The casts hold because both lists were created as ArrayList just above.
        args.putStringArrayList(ARG_SSIDS, (ArrayList<String>) ssids);
        args.putStringArrayList(ARG_SECURITY, (ArrayList<String>) keyMgmt);
        args.putString(ARG_SSID, ssid);
        args.putString(ARG_BSSID, bssid);
        d.setArguments(args);

        return d;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (getDialog().getWindow() != null) {
            // Removing the title must happen before the content view is set, which is why it is
            // done before inflation.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        View root = inflater.inflate(R.layout.garbelia_dialog_choose_ap, container, false);

        _mView = root;

        ListView lv = (ListView) root.findViewById(R.id.lvAccessPoints);

        Button btnCancel = (Button) root.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses first, then reports the all-null result so the caller can tell Cancel
                // from a real choice.
                dismiss();
                if (_listener != null) {
                    _listener.choseAccessPoint(null, null, null);
                }
            }
        });

        _llPasswordContainer = (LinearLayout) root.findViewById(R.id.llPasswordContainer);
        _tvChooseAccessPointInstructions = (TextView) root.findViewById(R.id.tvChooseAccessPointInstructions);
        _btnConnect = (Button) root.findViewById(R.id.btnConnect);
        // Connect starts disabled and half transparent until a selection or a typed password
        // enables it.
        _btnConnect.setEnabled(false);
        _btnConnect.setAlpha(0.5f);
        _btnConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(LOG_TAG, "onClick: AP selected " + _selectedSSID);
                hideSoftKeyboard();
                dismiss();
                if(_listener != null) {
                    // The password is read at click time, so it reflects the field's contents when
                    // Connect is tapped.
                    _listener.choseAccessPoint(_selectedSSID, _selectedSecurity, _etPassword.getText().toString());
                }
            }
        });

        Button button_hidden_wifi = (Button) root.findViewById(R.id.btnHiddenWifi);
        button_hidden_wifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleConnectToHiddenWiFi();
            }
        });

        _etPassword = (EditText) root.findViewById(R.id.etPassword);
        // Stays disabled until a secured access point is selected in onItemClick.
        _etPassword.setEnabled(false);
        _etPassword.addTextChangedListener(this);

        _etPassword.setOnEditorActionListener(this);

        CheckBox checkBox = (CheckBox) root.findViewById(R.id.cbShowWifiPassword);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // If it's checked, show the password
                if(isChecked) {
                    _etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    _etPassword.setInputType(
                            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            }
        });

        // Reads back the parallel lists and the preferred SSID written by newInstance.
        Bundle args = getArguments();
        if (args != null)  _ssidList = args.getStringArrayList(ARG_SSIDS);
        if (args != null) _securityList = args.getStringArrayList(ARG_SECURITY);
        if (args != null) _ssid = args.getString(ARG_SSID);

        String[] aps = _ssidList.toArray(new String[_ssidList.size()]);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(requireContext(),
                android.R.layout.simple_list_item_activated_1, aps);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(this);

        // A single result is auto-selected; otherwise the entry equal to the preferred SSID is.
        // performItemClick goes through onItemClick, so the password area and Connect state end up
        // as after a real tap.
        if (_ssidList.size() == 1) {
            lv.performItemClick(adapter.getView(0, null, null), 0,
                    adapter.getItemId(0));
        } else {
            int index = indexOfSSID();
            if (index >= 0) {
                lv.performItemClick(adapter.getView(index, null, null), index,
                        adapter.getItemId(index));
            } else {
                AylaLog.e(LOG_TAG, "onCreateView: couldn't find [" + _ssid + "] in ssidList");
            }
        }

        return root;
    }

    /**
     * Uses the password container's window token to close the soft keyboard before dismissing.
     */
    private void hideSoftKeyboard() {
        Log.i(LOG_TAG, "hideSoftKeyboard()");
        InputMethodManager imm = (InputMethodManager) requireContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        LinearLayout _layout = (LinearLayout) _mView.findViewById(R.id.llPasswordContainer);
        if (imm != null) {
            imm.hideSoftInputFromWindow(_layout.getWindowToken(), 0);
        }
    }

    /**
     * Returns the position of the first SSID equal to _ssid, or -1 when none matches;
     * TextUtils.equals treats two nulls as equal.
     */
    int indexOfSSID() {
        int index = 0;
        for (String ssid : _ssidList) {
            if (TextUtils.equals(ssid, _ssid)) {
                return index;
            }
            index++;
        }
        return -1;
    }

    public void setListener(ChooseAPResults listener) {
        _listener = listener;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
        // The same position indexes both parallel lists, so the SSID and security value always
        // come from one scan result.
        view.setSelected(true);
        _selectedSSID = _ssidList.get(position);
        _selectedSecurity = _securityList.get(position);

        InputMethodManager imm = (InputMethodManager) requireContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(_etPassword.getWindowToken(), 0);
        }

        // Open networks hide the password area and enable Connect at once. Secured ones clear the
        // field, which runs afterTextChanged with length 0, and show instructions naming the SSID.
        if (_selectedSecurity.equals(SECURITY_OPEN)) {
            _llPasswordContainer.setVisibility(View.GONE);
            // If there is no password, we can enable the connect button
            _btnConnect.setEnabled(true);
            _btnConnect.setAlpha(1.0f);
        } else {
            _llPasswordContainer.setVisibility(View.VISIBLE);
            _etPassword.setText("");
            _etPassword.setEnabled(true);
            _btnConnect.setEnabled(false);
            _btnConnect.setAlpha(0.5f);
            String message = getString(R.string.choose_ap_details, _selectedSSID);
            _tvChooseAccessPointInstructions.setText(message);
        }
        Log.d(LOG_TAG, "onItemClick: " + _selectedSSID + " [" + _selectedSecurity + "]");
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // One typed character is enough to enable Connect; an empty field disables it again.
        _btnConnect.setEnabled(s.length() > 0);
        _btnConnect.setAlpha(s.length() > 0 ? 1.0f : 0.5f);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Any editor action, whatever its actionId, submits as if Connect were tapped, while Connect is enabled.
        if (_btnConnect.isEnabled()) {
            _btnConnect.callOnClick();
        }
        // Returning true consumes the action, so the keyboard's default handling does not also
        // run.
        return true;
    }

    /**
     * This dialog is dismissed before the hidden-network dialog is shown, and that dialog cannot
     * be cancelled by tapping outside or pressing back. It receives the same listener, so it
     * reports the final result instead of this one.
     */
    private void handleConnectToHiddenWiFi() {

        dismiss();

        AylaLog.i(LOG_TAG, "handleConnectToHiddenWiFi: ");
        GarbeliaConnectToHiddenWiFi d = new GarbeliaConnectToHiddenWiFi();
        d.setListener(_listener);
        d.setCancelable(false);
        d.show(getParentFragmentManager(), "GarbeliaConnectToHiddenWiFi");
    }


}
