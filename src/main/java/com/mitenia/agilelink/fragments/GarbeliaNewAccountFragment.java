/*
 * Runs a multi-card sign-up wizard: one text field, or a country wheel, is reused for every step
 * while the sign-in activity holds the current step as an enum state. goNextView and
 * goPreviousView validate input and then call getDataUpdateUI, which moves the shared state, saves
 * the field into the card being left and restores the stored value for the card being entered. A
 * TextWatcher re-validates the field on every change and enables or disables the Next button. A
 * row of progress dots is indexed by state ordinal minus one. When the state reaches Complete,
 * doSignUp sends the collected values to the SDK login manager, using a dial code looked up in a
 * JSON asset that onResume loads.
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
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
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
import com.android.volley.TimeoutError;
import com.mitenia.agilelink.GarbeliaSignInActivity;
import com.mitenia.agilelink.R;
import com.mitenia.agilelink.util.OnSwipeTouchListener;
import com.mitenia.agilelink.util.widget.OnWheelChangedListener;
import com.mitenia.agilelink.util.widget.OnWheelScrollListener;
import com.mitenia.agilelink.util.widget.WheelView;
import com.mitenia.agilelink.util.widget.adapters.AbstractWheelTextAdapter;
import com.mitenia.aylasdk.AylaEmailTemplate;
import com.mitenia.aylasdk.MiteNia;
import com.mitenia.aylasdk.AylaUser;
import com.mitenia.aylasdk.error.AylaError;
import com.mitenia.aylasdk.error.ErrorListener;
import com.mitenia.aylasdk.error.ServerError;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

public class GarbeliaNewAccountFragment extends Fragment implements View.OnClickListener {
    /**
     * Size of _dotViews, one progress dot per wizard card.
     */
    private static final int NUMBER_OF_VIEWS = 8;
    /**
     * Shortest password accepted; the watcher checks it as the user types and goNextView checks it
     * again for the confirmation card.
     */
    private static final int MIN_PASSWORD_LENGTH = 8;
    private static final String LOG_TAG="Cul-NewAccountFrag";
    /**
     * Optional listener; when it was never set, onDetach skips the notification.
     */
    FragmentCommunicator communicator;

    private View _mView;
    private Button _nextData;
    private LinearLayout _dataLabelLayout;
    private LinearLayout _newAccountLayout;
    private LinearLayout _accountCompleteLayout;
    private LinearLayout _accountDataOuterLayout;
    private LinearLayout _accountDataWheelLayout;
    private TextView _accountDataLabel;
    private TextView _accountDataMsg;
    private TextView _accountDataWheelLabel;
    private EditText _accountData;
    private WheelView _accountDataWheel;
    private CountryAdapter _countryAdapter;
    private ProgressBar _accountCompleteProgressBar;
    private ImageView _accountSuccessImage;
    private TextView _statusMessage;
    private Typeface _rubikRegular;
    /**
     * Filled in onCreateView from children tagged "dot_view"; the dot for a state sits at index
     * ordinal minus one.
     */
    private View [] _dotViews = new View[NUMBER_OF_VIEWS];

    /**
     * Values kept while the user moves between cards: each is stored trimmed when its card is left
     * and written back into the shared field when that card is shown again.
     */
    private String _firstName="";
    private String _lastName="";
    private String _emailAddress="";
    private String _password="";
    private String _passwordConfirm="";
    private String _country="";
    private String _mobileNumber="";
    /**
     * Static, so every instance shares it. It is set true around appearance changes so the watcher
     * skips validation, and cleared before setText so that restored values are validated.
     */
    private static boolean _ignoreTextChange = false;
    /**
     * True between scroll start and finish of the wheel; only the change listener's logging reads
     * it.
     */
    private boolean scrolling = false;

    /**
     * Raw JSON text of the country code asset, read again in each onResume and parsed anew on
     * every dial-code lookup; it is static, so it outlives a single instance.
     */
    private static String _aylaCountryCodes;

    public static GarbeliaNewAccountFragment newInstance() {
        GarbeliaNewAccountFragment f = new GarbeliaNewAccountFragment();


        return f;
    }

    /**
     * Registers the listener that onDetach notifies.
     */
    public void setCommunicator(FragmentCommunicator fc) {
        communicator = fc;
    }
    @Override
    public void onDetach() {
        // The fragment's toString value is passed as its identifier.
        if (communicator != null) {
            communicator.fragmentDetached(this.toString());
        }
        super.onDetach();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Log.i(LOG_TAG, "onCreateView:");
        _mView = inflater.inflate(R.layout.garbelia_new_account, container, false);
        // Without the activity instance the fragment removes itself and returns the inflated view
        // unwired, because every handler below calls getInstance() without a null check.
        if( GarbeliaSignInActivity.getInstance() == null ) {
            getFragmentManager().popBackStack();
        } else {
            // Resets the shared wizard state before any listener can read it; the state is
            // advanced onto the first card further down.
            GarbeliaSignInActivity.getInstance().initNewAccountProcessState();
            LinearLayout _mainLayout = (LinearLayout) _mView.findViewById(R.id.newAccount);
            _mainLayout.setOnTouchListener(new OnSwipeTouchListener(GarbeliaSignInActivity.getInstance()) {

                // Back-swipes work only past the first card, so on First_Name a right swipe does
                // nothing, whereas goPreviousView there would close the fragment.
                public void onSwipeRight() {
                    if(GarbeliaSignInActivity.getInstance().getNewAccountProcessState().ordinal() > GarbeliaSignInActivity.NewAccountProcessStates.First_Name.ordinal() ) {
                        Log.i(LOG_TAG, "onSwipeRight");
                        goPreviousView();
                    }
                }
                // Follows the Next button's enabled flag, so a swipe cannot skip the validation
                // that the watcher applies.
                public void onSwipeLeft() {
                    Log.i(LOG_TAG, "onSwipeLeft");
                    if(_nextData.isEnabled()) {
                        goNextView();
                    }
                }

            });
            AssetManager am = GarbeliaSignInActivity.getInstance().getApplicationContext().getAssets();

            // Loaded once and applied to every text view; CountryAdapter's constructor also reads
            // this field.
            _rubikRegular = Typeface.createFromAsset(am,
                    String.format(Locale.US, "fonts/%s", "Rubik-Regular.ttf"));

            TextView text = (TextView) _mView.findViewById(R.id.title);
            text.setTypeface(_rubikRegular);

            _newAccountLayout = (LinearLayout) _mView.findViewById(R.id.newAccountLayout);
            _accountCompleteLayout = (LinearLayout) _mView.findViewById(R.id.newAccountCompleteLayout);

            Button cancel_new_account = (Button) _mView.findViewById(R.id.buttonCancel);
            cancel_new_account.setTypeface(_rubikRegular);
            // Removes any colour filter from the Cancel background, leaving it untinted, unlike
            // the dot backgrounds that are tinted later.
            cancel_new_account.getBackground().clearColorFilter();
            cancel_new_account.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Log.i(LOG_TAG, "onClick: Cancel button pressed");
                    // The keyboard that was shown with SHOW_FORCED is hidden explicitly before the
                    // fragment is popped.
                    hideSoftKeyboard();
                    getFragmentManager().popBackStack();
                }
            });

            _accountDataOuterLayout = (LinearLayout) _mView.findViewById(R.id.newAccountDataOuterLayout);

            _accountDataWheelLayout = (LinearLayout) _mView.findViewById(R.id.newAccountDataWheelLayout);
            _accountDataWheel = (WheelView) _mView.findViewById(R.id.newAccountDataWheel);
            // The wheel shows three country rows at a time.
            _accountDataWheel.setVisibleItems(3);
            // Built after _rubikRegular is assigned, because the adapter constructor applies that
            // typeface.
            _countryAdapter = new CountryAdapter(getActivity());
            _accountDataWheel.setViewAdapter(_countryAdapter);

            // Wheel changes are only logged; the value is read later through getCurrentItem.
            _accountDataWheel.addChangingListener(new OnWheelChangedListener() {
                @Override
                public void onChanged(WheelView wheel, int oldValue, int newValue) {
                    Log.i(LOG_TAG, "onScrollingChanged:");
                    if (!scrolling) {
                        Log.i(LOG_TAG, "onScrollingChanged: not scrolling");
                    }
                }
            });
            _accountDataWheel.addScrollingListener(new OnWheelScrollListener() {
                @Override
                public void onScrollingStarted(WheelView wheel) {
                    Log.i(LOG_TAG, "onScrollingStarted:");
                    scrolling = true;
                }
                @Override
                public void onScrollingFinished(WheelView wheel) {
                    scrolling = false;
                    Log.i(LOG_TAG, "onScrollingFinished: Item selected - "+_accountDataWheel.getCurrentItem());
                    enableButton(_nextData,true);
                }
            });
            // Starts on row 0, so leaving the Country card without scrolling stores "United
            // States".
            _accountDataWheel.setCurrentItem(0);
            _accountDataWheelLabel = (TextView) _mView.findViewById(R.id.newAccountDataWheelLabel);
            _accountDataWheelLabel.setTypeface(_rubikRegular);

            _accountData = (EditText) _mView.findViewById(R.id.newAccountData);
            _accountData.setTypeface(_rubikRegular);
            _accountData.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // See if the Enter key was pressed
                    boolean return_val = false;
                    // Only ACTION_DOWN is handled, so one Enter press fires once and not again on
                    // key up. callOnClick runs the listener even while the button is disabled, so
                    // goNextView's own checks are what stop invalid input here.
                    if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER) ) {
                        _nextData.callOnClick();
                        return_val = true;
                    }
                    return return_val;
                }
            });
            _accountData.addTextChangedListener(new TextWatcher() {

                @Override
                public void afterTextChanged(Editable s) {
                    // Appearance changes made while the flag is set are ignored. The setText calls
                    // that restore a card's value run with the flag cleared, so the restored text
                    // decides whether Next starts enabled.
                    if(!_ignoreTextChange) {
                        if (s.length() > 0) {
                            if (GarbeliaSignInActivity.getInstance().getNewAccountProcessState().equals(GarbeliaSignInActivity.NewAccountProcessStates.Email_Address)) {
                                Pattern pattern = Patterns.EMAIL_ADDRESS;
                                if (pattern.matcher(_accountData.getText().toString().trim()).matches()) {
                                    Log.i(LOG_TAG, "addTextChangedListener(): email ok");
                                    updateDataLabelLayout(true, null);
                                    enableButton(_nextData, true);

                                } else {
                                    updateDataLabelLayout(false, getString(R.string.new_account_email_invalid));
                                    enableButton(_nextData, false);
                                }
                            } else if (GarbeliaSignInActivity.getInstance().getNewAccountProcessState().equals(GarbeliaSignInActivity.NewAccountProcessStates.Password) ||
                                    GarbeliaSignInActivity.getInstance().getNewAccountProcessState().equals(GarbeliaSignInActivity.NewAccountProcessStates.Password_Confirmation)) {
                                // Counts the raw length, spaces included, although the stored
                                // value is trimmed; with 7 characters the short-password message
                                // appears and Next is disabled.
                                if (s.length() >= MIN_PASSWORD_LENGTH) {
                                    if (GarbeliaSignInActivity.getInstance().getNewAccountProcessState().equals(GarbeliaSignInActivity.NewAccountProcessStates.Password_Confirmation)) {
                                        // Compares against _password, which was saved when the
                                        // Password card was left; the message is shown only after
                                        // the minimum length is reached.
                                        if (_accountData.getText().toString().trim().equals(_password)) {
                                            Log.i(LOG_TAG, "addTextChangedListener: passwords match");
                                            updateDataLabelLayout(true, null);
                                            enableButton(_nextData, true);
                                        } else {
                                            updateDataLabelLayout(false, getString(R.string.new_account_password_mismatch));
                                            enableButton(_nextData, false);
                                        }
                                    } else {
                                        Log.i(LOG_TAG, "addTextChangedListener: password ok, text size - " + s.length());
                                        updateDataLabelLayout(true, null);
                                        enableButton(_nextData, true);
                                    }
                                } else {
                                    updateDataLabelLayout(false, getString(R.string.password_requirements_short));
                                    enableButton(_nextData, false);
                                }
                            } else {
                                // Names and any other non-empty field need no format check.
                                enableButton(_nextData, true);
                            }
                        } else {
                            // Mobile number and country may be left empty
                            if (!GarbeliaSignInActivity.getInstance().getNewAccountProcessState().equals(GarbeliaSignInActivity.NewAccountProcessStates.Mobile_Number) &&
                                !GarbeliaSignInActivity.getInstance().getNewAccountProcessState().equals(GarbeliaSignInActivity.NewAccountProcessStates.Country) ) {
                                Log.i(LOG_TAG, "addTextChangedListener: generic field not ok, text size - " + s.length());
                                enableButton(_nextData, false);
                            }
                        }
                    } else {
                        Log.i(LOG_TAG, "addTextChangedListener: ignoring text changes");
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }
            });

            _dataLabelLayout = (LinearLayout) _mView.findViewById(R.id.dataLabelLayout);
            _accountDataLabel = (TextView) _mView.findViewById(R.id.newAccountDataLabel);
            _accountDataLabel.setTypeface(_rubikRegular);
            _accountDataMsg = (TextView) _mView.findViewById(R.id.newAccountDataMsg);
            _accountDataMsg.setTypeface(_rubikRegular);

            // Collect the progress dots tagged "dot_view"
            LinearLayout dot_views = (LinearLayout) _mView.findViewById(R.id.dotViewsLayout);
            // j counts tagged children only, so untagged views between dots do not shift the
            // indices; the layout must supply at most NUMBER_OF_VIEWS tagged dots, in display
            // order.
            int j = 0;
            for (int i = 0; i < dot_views.getChildCount(); i++) {
                View v = dot_views.getChildAt(i);
                if (v != null && v.getTag() != null && v.getTag().equals("dot_view")) {
                    _dotViews[j] = v;
                    j++;
                }
            }
            _nextData = (Button) _mView.findViewById(R.id.buttonNext);
            _nextData.setTypeface(_rubikRegular);
            _nextData.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goNextView();
                }
            });

            _accountCompleteProgressBar = (ProgressBar) _mView.findViewById(R.id.completeProgressBar);
            _accountSuccessImage = (ImageView) _mView.findViewById(R.id.imageSuccess);
            // Tapping the success image calls goPreviousView, which pops the fragment once the
            // state is Complete.
            _accountSuccessImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goPreviousView();
                }
            });
            _statusMessage = (TextView) _mView.findViewById(R.id.statusMessage);
            _statusMessage.setTypeface(_rubikRegular);

            // Moves the activity state one step forward from the value set by
            // initNewAccountProcessState, making the first card current for the swipe check and
            // the watcher.
            GarbeliaSignInActivity.getInstance().setNewAccountProcessState(GarbeliaSignInActivity.NewAccountProcessStateDirection.Next);

            // The first card starts neutral with Next disabled until the watcher sees text.
            updateDataLabelLayout(true, null);
            enableButton(_nextData, false);
            // The cap-words flag is set here for the first card. The cap-words and person-name
            // flags are applied again when First_Name is reached through getDataUpdateUI.
            _accountData.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);

            InputMethodManager imm = (InputMethodManager)
                    GarbeliaSignInActivity.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                Log.i(LOG_TAG, "onCreateView: show the soft keyboard");
                // toggleSoftInput with SHOW_FORCED raises the keyboard without the user tapping
                // the field.
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        }
        return _mView;
    }
    /**
     * Advances one card when the field is valid for the current state; otherwise it shows a toast
     * and stays on the card.
     */
    public void goNextView() {
        Log.i(LOG_TAG, "goNextView:");
        // An empty field is allowed only on Mobile_Number and Country. For example, a blank
        // Last_Name card gives the missing-data toast with the state name "Last Name".
        if (!_accountData.getText().toString().trim().isEmpty() ||
                GarbeliaSignInActivity.getInstance().getNewAccountProcessState().equals(GarbeliaSignInActivity.NewAccountProcessStates.Mobile_Number) ||
                GarbeliaSignInActivity.getInstance().getNewAccountProcessState().equals(GarbeliaSignInActivity.NewAccountProcessStates.Country) ) {
            boolean showNextAccountState = true;
            // The email is checked here again because Enter and callOnClick can reach this method
            // while Next is disabled.
            if(GarbeliaSignInActivity.getInstance().getNewAccountProcessState().equals(GarbeliaSignInActivity.NewAccountProcessStates.Email_Address) ) {
                Pattern pattern = Patterns.EMAIL_ADDRESS;
                if (!pattern.matcher(_accountData.getText().toString().trim()).matches()) {
                    showNextAccountState=false;
                    GarbeliaSignInActivity.showToast(getString(R.string.new_account_email_invalid_msg));
                }
            }
            // Mismatch is tested before length. "abc12345" against "abc1234" gives the mismatch
            // message, and "abc" against "abc" gives the too-short message.
            if(GarbeliaSignInActivity.getInstance().getNewAccountProcessState().equals(GarbeliaSignInActivity.NewAccountProcessStates.Password_Confirmation) ) {
                String error_message="";
                if( !_password.equals(_accountData.getText().toString().trim()) ) {
                    error_message = getString(R.string.new_account_password_mismatch_msg);
                } else if( _password.length() < MIN_PASSWORD_LENGTH || _accountData.getText().toString().trim().length() < MIN_PASSWORD_LENGTH ) {
                    error_message = getString(R.string.new_account_password_short_msg);
                }
                if(!error_message.isEmpty() ) {
                    showNextAccountState=false;
                    GarbeliaSignInActivity.showToast(error_message);
                }
            }
            if (showNextAccountState) {
                getDataUpdateUI(GarbeliaSignInActivity.NewAccountProcessStateDirection.Next);
            }
        } else {
            // The state enum name with underscores replaced by spaces fills the placeholder in the
            // missing-data message.
            GarbeliaSignInActivity.showToast(String.format(getString(R.string.new_account_missing_data_msg), GarbeliaSignInActivity.getInstance().getNewAccountProcessState().toString().replace("_", " ")));
        }
    }
    /**
     * Steps back one card, or leaves the wizard entirely from the first card or after completion.
     */
    public void goPreviousView() {
        Log.i(LOG_TAG, "goPreviousView:");


        // On First_Name there is no earlier card, and on Complete the form is hidden, so both pop
        // the back stack instead.
        if(!GarbeliaSignInActivity.getInstance().getNewAccountProcessState().equals(GarbeliaSignInActivity.NewAccountProcessStates.First_Name) &&
            !GarbeliaSignInActivity.getInstance().getNewAccountProcessState().equals(GarbeliaSignInActivity.NewAccountProcessStates.Complete)) {
            getDataUpdateUI(GarbeliaSignInActivity.NewAccountProcessStateDirection.Previous);
        } else {
            hideSoftKeyboard();
            getFragmentManager().popBackStack();
        }
    }
    /**
     * Jumps straight to a given state after a failed sign-up. Unlike getDataUpdateUI it saves no
     * field value and leaves wheel and field visibility as they are; callers clear the dots first,
     * because only the target dot is coloured here.
     */
    private void gotoStateView(GarbeliaSignInActivity.NewAccountProcessStates state) {

        GarbeliaSignInActivity.getInstance().gotoNewAccountProcessState(state);
        int newStateCardVal;
        newStateCardVal = GarbeliaSignInActivity.getInstance().getNewAccountProcessState().ordinal();

        // Colour, transformation and hint are reset with the watcher muted, so these changes do
        // not run validation.
        _ignoreTextChange=true;
        updateDataLabelLayout(true, null);
        enableButton(_nextData, false);
        _accountData.setTextColor(getResources().getColor(R.color.grey_black_1000));
        _accountData.setTransformationMethod(null);
        _accountData.setHint("");
        _accountDataLabel.setText(convertStateToAccountDateLabel());
        _ignoreTextChange=false;
        // A state with ordinal 1 colours dot 0.
        _dotViews[newStateCardVal-1].getBackground().setColorFilter(getResources().getColor(R.color.view_selected_dot), PorterDuff.Mode.SRC_IN);

        if(GarbeliaSignInActivity.getInstance().getNewAccountProcessState().equals(GarbeliaSignInActivity.NewAccountProcessStates.First_Name)) {
            // The stored value is restored with the watcher active, so a non-empty saved name
            // re-enables Next.
            _accountData.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
            _accountData.setText(_firstName.trim());
        } else if(GarbeliaSignInActivity.getInstance().getNewAccountProcessState().equals(GarbeliaSignInActivity.NewAccountProcessStates.Last_Name)) {
            _accountData.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
            _accountData.setText(_lastName.trim());
        } else if(GarbeliaSignInActivity.getInstance().getNewAccountProcessState().equals(GarbeliaSignInActivity.NewAccountProcessStates.Email_Address)) {
            _accountData.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            _accountData.setText(_emailAddress.trim());
        } else if(GarbeliaSignInActivity.getInstance().getNewAccountProcessState().equals(GarbeliaSignInActivity.NewAccountProcessStates.Password)) {
            // The password transformation masks the text; the value is restored only after the
            // flag is cleared so that its length is checked.
            _ignoreTextChange=true;
            _accountData.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            _accountData.setTransformationMethod(PasswordTransformationMethod.getInstance());

            _ignoreTextChange=false;
            _accountData.setText(_password.trim());
        } else if(GarbeliaSignInActivity.getInstance().getNewAccountProcessState().equals(GarbeliaSignInActivity.NewAccountProcessStates.Password_Confirmation)) {
            _ignoreTextChange=true;
            _accountData.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            _accountData.setTransformationMethod(PasswordTransformationMethod.getInstance());

            _ignoreTextChange=false;
            _accountData.setText(_passwordConfirm.trim());
        } else if(GarbeliaSignInActivity.getInstance().getNewAccountProcessState().equals(GarbeliaSignInActivity.NewAccountProcessStates.Country)) {
            _accountData.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
            _accountData.setText(_country.trim());
        }

    }
    /**
     * Central card transition: it moves the shared state in the given direction, saves the field
     * into the neighbour being left, updates the dots and prepares the field for the new card.
     */
    private void getDataUpdateUI(GarbeliaSignInActivity.NewAccountProcessStateDirection direction) {

        // The state changes first, so every branch below tests the destination. A Next move saves
        // the card before it, and a Previous move saves the card after it.
        GarbeliaSignInActivity.getInstance().setNewAccountProcessState(direction);

        if(GarbeliaSignInActivity.getInstance().getNewAccountProcessState().equals(GarbeliaSignInActivity.NewAccountProcessStates.Complete)) {
            // On reaching Complete the field still holds the last card's text, which is stored as
            // the mobile number before sign-up starts.
            _mobileNumber=_accountData.getText().toString().trim();
            hideSoftKeyboard();
            doSignUp();

        } else {

            // Country is picked on the wheel, so the text field and the keyboard are hidden for
            // that card.
            if(GarbeliaSignInActivity.getInstance().getNewAccountProcessState().equals(GarbeliaSignInActivity.NewAccountProcessStates.Country)) {
                _accountDataWheelLayout.setVisibility(View.VISIBLE);
                _accountDataOuterLayout.setVisibility(View.GONE);
                hideSoftKeyboard();
            } else {
                _accountDataWheelLayout.setVisibility(View.GONE);
                _accountDataOuterLayout.setVisibility(View.VISIBLE);
            }
            _ignoreTextChange=true;
            _accountData.setTextColor(getResources().getColor(R.color.grey_black_1000));
            _accountData.setTransformationMethod(null);
            _accountData.setHint("");
            _ignoreTextChange=false;
            // The label is reset and Next disabled before the destination's setText, so the
            // watcher's verdict on the restored text decides whether Next is enabled.
            updateDataLabelLayout(true, null);
            enableButton(_nextData, false);

            // For a destination of ordinal 3, a Next move colours dot 2 and resets dot 1, while a
            // Previous move colours dot 2 and resets dot 3.
            int newStateCardVal = GarbeliaSignInActivity.getInstance().getNewAccountProcessState().ordinal();

            String labelText = GarbeliaSignInActivity.getInstance().getNewAccountProcessState().toString().replace("_", " ").toUpperCase();
            _accountDataLabel.setText(convertStateToAccountDateLabel());
            _accountDataWheelLabel.setText(convertStateToAccountDateLabel());

            _dotViews[newStateCardVal-1].getBackground().setColorFilter(getResources().getColor(R.color.view_selected_dot), PorterDuff.Mode.SRC_IN);

            if(GarbeliaSignInActivity.getInstance().getNewAccountProcessState().equals(GarbeliaSignInActivity.NewAccountProcessStates.First_Name)) {
                if( direction.equals(GarbeliaSignInActivity.NewAccountProcessStateDirection.Next) ) {
                    // Arriving on First_Name by Next resets dot 0's colour.
                    _dotViews[0].getBackground().setColorFilter(getResources().getColor(R.color.view_unselected_dot), PorterDuff.Mode.SRC_IN);
                } else {
                    // Moving back into First_Name means the Last_Name card is being left, so its
                    // text is saved.
                    _lastName=_accountData.getText().toString().trim();
                    Log.i(LOG_TAG, "Got last name: "+_lastName);
                    _dotViews[newStateCardVal].getBackground().setColorFilter(getResources().getColor(R.color.view_unselected_dot), PorterDuff.Mode.SRC_IN);
                }
                _accountData.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
                _accountData.setText(_firstName.trim());
            } else if(GarbeliaSignInActivity.getInstance().getNewAccountProcessState().equals(GarbeliaSignInActivity.NewAccountProcessStates.Last_Name)) {
                if( direction.equals(GarbeliaSignInActivity.NewAccountProcessStateDirection.Next) ) {
                    // Moving forward into Last_Name saves the first name.
                    _firstName=_accountData.getText().toString().trim();
                    Log.i(LOG_TAG, "Got first name: "+_firstName);
                    _dotViews[newStateCardVal-2].getBackground().setColorFilter(getResources().getColor(R.color.view_unselected_dot), PorterDuff.Mode.SRC_IN);
                } else {
                    // Moving back into Last_Name saves the email card's text.
                    _emailAddress=_accountData.getText().toString().trim();
                    Log.i(LOG_TAG, "Got email: "+_emailAddress);
                    _dotViews[newStateCardVal].getBackground().setColorFilter(getResources().getColor(R.color.view_unselected_dot), PorterDuff.Mode.SRC_IN);
                }
                _accountData.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
                _accountData.setText(_lastName.trim());
            } else if(GarbeliaSignInActivity.getInstance().getNewAccountProcessState().equals(GarbeliaSignInActivity.NewAccountProcessStates.Email_Address)) {
                if( direction.equals(GarbeliaSignInActivity.NewAccountProcessStateDirection.Next) ) {
                    _lastName=_accountData.getText().toString().trim();
                    Log.i(LOG_TAG, "Got last name: "+_lastName);
                    _dotViews[newStateCardVal-2].getBackground().setColorFilter(getResources().getColor(R.color.view_unselected_dot), PorterDuff.Mode.SRC_IN);
                } else {
                    // Moving back into Email_Address saves the password card's text.
                    _password=_accountData.getText().toString().trim();
                    Log.i(LOG_TAG, "Got password");
                    _dotViews[newStateCardVal].getBackground().setColorFilter(getResources().getColor(R.color.view_unselected_dot), PorterDuff.Mode.SRC_IN);
                }
                _accountData.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                _accountData.setText(_emailAddress.trim());
            } else if(GarbeliaSignInActivity.getInstance().getNewAccountProcessState().equals(GarbeliaSignInActivity.NewAccountProcessStates.Password)) {
                if( direction.equals(GarbeliaSignInActivity.NewAccountProcessStateDirection.Next) ) {
                    _emailAddress=_accountData.getText().toString().trim();
                    Log.i(LOG_TAG, "Got email: "+_emailAddress);
                    _dotViews[newStateCardVal-2].getBackground().setColorFilter(getResources().getColor(R.color.view_unselected_dot), PorterDuff.Mode.SRC_IN);
                } else {
                    // Moving back into Password saves the confirmation card's text.
                    _passwordConfirm=_accountData.getText().toString().trim();
                    Log.i(LOG_TAG, "Got password confirmation");
                    _dotViews[newStateCardVal].getBackground().setColorFilter(getResources().getColor(R.color.view_unselected_dot), PorterDuff.Mode.SRC_IN);
                }
                _ignoreTextChange=true;
                _accountData.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                _accountData.setTransformationMethod(PasswordTransformationMethod.getInstance());

                _ignoreTextChange=false;
                _accountData.setText(_password.trim());
            } else if(GarbeliaSignInActivity.getInstance().getNewAccountProcessState().equals(GarbeliaSignInActivity.NewAccountProcessStates.Password_Confirmation)) {
                if( direction.equals(GarbeliaSignInActivity.NewAccountProcessStateDirection.Next) ) {
                    _password=_accountData.getText().toString().trim();
                    Log.i(LOG_TAG, "Got password");
                    _dotViews[newStateCardVal-2].getBackground().setColorFilter(getResources().getColor(R.color.view_unselected_dot), PorterDuff.Mode.SRC_IN);
                } else {
                    // Moving back from Country reads the wheel's current row, not the hidden text
                    // field.
                    int country_index = _accountDataWheel.getCurrentItem();
                    _country = _countryAdapter.getItemText(country_index).toString();
                    Log.i(LOG_TAG, "Got country: "+_country+", using dial code: "+this.getDialCodeFromCountry(_country).trim().replace(" ",""));
                    _dotViews[newStateCardVal].getBackground().setColorFilter(getResources().getColor(R.color.view_unselected_dot), PorterDuff.Mode.SRC_IN);
                }
                _ignoreTextChange=true;
                _accountData.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                _accountData.setTransformationMethod(PasswordTransformationMethod.getInstance());

                _ignoreTextChange=false;
                _accountData.setText(_passwordConfirm.trim());
            } else if(GarbeliaSignInActivity.getInstance().getNewAccountProcessState().equals(GarbeliaSignInActivity.NewAccountProcessStates.Country)) {
                // Both optional cards enable Next here; when the restored text is empty the
                // watcher leaves the button enabled.
                enableButton(_nextData,true);
                if( direction.equals(GarbeliaSignInActivity.NewAccountProcessStateDirection.Next) ) {
                    _passwordConfirm=_accountData.getText().toString().trim();
                    Log.i(LOG_TAG, "Got password confirmation");
                    _dotViews[newStateCardVal-2].getBackground().setColorFilter(getResources().getColor(R.color.view_unselected_dot), PorterDuff.Mode.SRC_IN);
                } else {
                    _mobileNumber=_accountData.getText().toString().trim();
                    Log.i(LOG_TAG, "Got mobile number: "+_mobileNumber);
                    _dotViews[newStateCardVal].getBackground().setColorFilter(getResources().getColor(R.color.view_unselected_dot), PorterDuff.Mode.SRC_IN);
                }
                // The field is hidden on this card, yet it still receives the stored country name.
                _accountData.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
                _accountData.setText(_country.trim());
            } else if(GarbeliaSignInActivity.getInstance().getNewAccountProcessState().equals(GarbeliaSignInActivity.NewAccountProcessStates.Mobile_Number)) {
                enableButton(_nextData,true);
                if( direction.equals(GarbeliaSignInActivity.NewAccountProcessStateDirection.Next) ) {

                    // Moving forward from Country stores the wheel row's name; the logged dial
                    // code comes from the JSON loaded in onResume.
                    int country_index = _accountDataWheel.getCurrentItem();
                    _country = _countryAdapter.getItemText(country_index).toString();
                    Log.i(LOG_TAG, "Got country: "+_country+", using dial code: "+this.getDialCodeFromCountry(_country).trim().replace(" ",""));
                    _dotViews[newStateCardVal-2].getBackground().setColorFilter(getResources().getColor(R.color.view_unselected_dot), PorterDuff.Mode.SRC_IN);
                } else {
                    _dotViews[newStateCardVal].getBackground().setColorFilter(getResources().getColor(R.color.view_unselected_dot), PorterDuff.Mode.SRC_IN);
                }
                // The hint appears only on the mobile card; every other transition clears it
                // above.
                _accountData.setHint(getString(R.string.new_account_mobile_label_hint));
                // A phone keypad is used for the mobile number.
                _accountData.setInputType(InputType.TYPE_CLASS_PHONE);
                _accountData.setText(_mobileNumber.trim());
            }
        }
    }
    /**
     * Maps the current state to its label string, upper-cased; it is matched by the enum name
     * text.
     */
    private String convertStateToAccountDateLabel() {
        String convertedString;
        switch(GarbeliaSignInActivity.getInstance().getNewAccountProcessState().toString()) {
            case "First_Name":
                convertedString = getString(R.string.new_account_first_name_label).toUpperCase();
                break;

            case "Last_Name":
                convertedString = getString(R.string.new_account_last_name_label).toUpperCase();
                break;

            case "Email_Address":
                convertedString = getString(R.string.new_account_email_label).toUpperCase();
                break;

            case "Password":
                convertedString = getString(R.string.new_account_password_label).toUpperCase();
                break;

            case "Password_Confirmation":
                convertedString = getString(R.string.new_account_confirm_label).toUpperCase();
                break;

            case "Country":
                convertedString = getString(R.string.country).toUpperCase();
                break;

            case "Mobile_Number":
                convertedString = getString(R.string.new_account_mobile_label).toUpperCase();
                break;

            // Complete and any unlisted state get an empty label.
            default:
                convertedString = "";
                break;
        }
        return convertedString;
    }
    /**
     * Disabled buttons are drawn at half opacity and enabled ones at full.
     */
    private void enableButton(Button button, boolean enable) {
        button.setEnabled(enable);
        if (enable) {
            button.setAlpha(1.0f);
        } else {
            button.setAlpha(0.5f);
        }
    }
    /**
     * A valid field shows the label on a neutral background; an invalid one swaps the label for
     * feedbackMsg on the invalid colour.
     */
    private void updateDataLabelLayout(boolean fieldValid, String feedbackMsg) {

        if( fieldValid ) {
            _dataLabelLayout.setBackgroundColor(getResources().getColor(R.color.grey_white_1000));
            _accountDataMsg.setVisibility(View.GONE);
            _accountDataLabel.setVisibility(View.VISIBLE);
        } else {
            _dataLabelLayout.setBackgroundColor(getResources().getColor(R.color.new_account_field_invalid));
            _accountDataMsg.setText(feedbackMsg);
            _accountDataLabel.setVisibility(View.GONE);
            _accountDataMsg.setVisibility(View.VISIBLE);

        }
    }
    /**
     * Sends the collected values to the SDK as a new user and shows the completion layout while
     * the request runs.
     */
    void doSignUp() {
        // A second check: an empty password or one that differs from the confirmation shows a
        // toast, and no request is sent.
        if (_password.length() == 0) {
            GarbeliaSignInActivity.showToast(getString(R.string.password_required));
        } else if (!_password.equals(_passwordConfirm)) {
            GarbeliaSignInActivity.showToast(getString(R.string.password_no_match));
        } else {
            // Register a new user
            AylaUser user = new AylaUser();
            user.setEmail(_emailAddress.trim());
            user.setPassword(_password.trim());
            user.setFirstname(_firstName.trim());
            user.setLastname(_lastName.trim());
            // The name is replaced before both the country field and the dial-code lookup, so the
            // lookup searches for the replacement name.
            if(_country.equals("South Korea")) {
                _country="Republic of Korea";
            }
            user.setCountry(_country.trim());
            // Spaces are stripped from the code, so "+1 234" becomes "+1234"; a name not in the
            // JSON yields "not found".
            user.setPhoneCountryCode(this.getDialCodeFromCountry(_country).trim().replace(" ",""));
            user.setPhone(_mobileNumber.trim());
            // The form is swapped for the completion layout, with its progress bar, before the
            // request starts.
            _newAccountLayout.setVisibility(View.GONE);
            _accountCompleteLayout.setVisibility(View.VISIBLE);

            // Confirmation email template for the default language
            AylaEmailTemplate template = new AylaEmailTemplate();
            template.setEmailSubject(getString(R.string.account_confirm_email_subject));
            // The template id is a fixed prefix followed by the activity's default language code.
            template.setEmailTemplateId("garbelia_confirmation_"+GarbeliaSignInActivity.getDefaultLanguageCode());
            // Captured before the call so the timeout branch can greet the user without a response
            // object.
            final String newUserFirstName = user.getFirstname();
            MiteNia.sharedInstance().getLoginManager().signUp(user, template, new Response.Listener<AylaUser>() {
                @Override
                public void onResponse(AylaUser newUser) {
                    // On success the progress bar is replaced by the success image and a greeting
                    // with the returned user's first name.
                    _accountCompleteProgressBar.setVisibility(View.GONE);
                    Log.i(LOG_TAG, "signUp(onResponse): New account created successfully");
                    _accountSuccessImage.setVisibility(View.VISIBLE);
                    _statusMessage.setText(String.format(getString(R.string.new_account_success_msg), newUser.getFirstname()));
                }
            }, new ErrorListener() {
                @Override
                public void onErrorResponse(AylaError error) {
                    // After any real failure the wizard restarts at First_Name, with the stored
                    // values restored into the field.
                    GarbeliaSignInActivity.NewAccountProcessStates gotoState = GarbeliaSignInActivity.NewAccountProcessStates.First_Name;
                    _accountCompleteProgressBar.setVisibility(View.GONE);
                    String errMsg = getString(R.string.sign_up_error);
                    String detail;
                    // A ServerError's message replaces the generic text only when it is non-null.
                    if (error instanceof ServerError) {
                        ServerError serverError = (ServerError) error;
                        detail = serverError.getMessage();
                        if (detail != null) errMsg = detail;
                    } else {
                        if (error != null) {
                            // Fallback order is the detail message, then the localized message,
                            // then the generic sign-up error.
                            errMsg = error.getDetailMessage();
                            if (TextUtils.isEmpty(errMsg)) {
                                errMsg = error.getLocalizedMessage();
                            }
                            if (errMsg == null) {
                                errMsg = getString(R.string.sign_up_error);
                            }
                            // A timeout, detected by its cause or its message text, is shown as
                            // success, and the method returns early; the form stays hidden and the
                            // progress bar is already gone.
                            if ((error.getCause() instanceof TimeoutError) || (errMsg.equals("Request timed out"))) {
                                Log.w(LOG_TAG, "signUp(onErrorResponse): ignoring timeout, proceed as success");

                                _accountSuccessImage.setVisibility(View.VISIBLE);
                                _statusMessage.setText(String.format(getString(R.string.new_account_success_msg), newUserFirstName));

                                return;
                            }
                        }
                    }
                    // Any message containing "password", matched case-sensitively, is replaced by
                    // the password-requirements text.
                    if (errMsg.contains("password")) {
                        errMsg = getString(R.string.password_requirements);
                    }
                    GarbeliaSignInActivity.showToast(errMsg);
                    Log.e(LOG_TAG, "signUp(onErrorResponse): Failed to create new account: "+errMsg);
                    _statusMessage.setText(errMsg);
                    _accountCompleteLayout.setVisibility(View.GONE);
                    _newAccountLayout.setVisibility(View.VISIBLE);
                    // All dots are reset before gotoStateView colours only the target card's dot.
                    clearDotViews();
                    gotoStateView(gotoState);
                }
            });
        }
    }
    private void testNewAccountComplete(boolean success) {
        _newAccountLayout.setVisibility(View.GONE);
        _accountCompleteLayout.setVisibility(View.VISIBLE);
        if(success) {
            _accountCompleteProgressBar.setVisibility(View.GONE);
            _accountSuccessImage.setVisibility(View.VISIBLE);
            _statusMessage.setText(String.format(getString(R.string.new_account_success_msg),"Sam" ));
        } else {
            _statusMessage.setText(getString(R.string.sign_up_error));
            _accountCompleteLayout.setVisibility(View.GONE);
            _newAccountLayout.setVisibility(View.VISIBLE);
            GarbeliaSignInActivity.showToast(getString(R.string.sign_up_error)+": Bad email address");
            clearDotViews();
            gotoStateView(GarbeliaSignInActivity.NewAccountProcessStates.Email_Address);
        }
    }
    /**
     * Uses the root layout's window token, so _mView must already be inflated.
     */
    private void hideSoftKeyboard() {
        Log.i(LOG_TAG, "hideSoftKeyboard:");
        InputMethodManager imm = (InputMethodManager)
                GarbeliaSignInActivity.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
        LinearLayout _layout = (LinearLayout) _mView.findViewById(R.id.newAccount);
        imm.hideSoftInputFromWindow(_layout.getWindowToken(),0);
    }
    private void clearDotViews() {
        // Every slot must have been filled in onCreateView, because each entry's background is
        // dereferenced.
        for(View view : _dotViews) {
            view.getBackground().setColorFilter(getResources().getColor(R.color.view_unselected_dot), PorterDuff.Mode.SRC_IN);
        }
    }
    @Override
    public void onClick(View v) {

    }
    @Override
    public void onPause() {
        Log.i(LOG_TAG, "onPause:");
        super.onPause();
    }
    @Override
    public void onResume() {
        Log.i(LOG_TAG, "onResume:");
        super.onResume();

        // The code file is read again on each resume, so dial-code lookups after the first resume
        // have data. A failed read is only logged and leaves the previous value, which is null
        // before the first success.
        getCountryCodesFromFile();
    }

    private void getCountryCodesFromFile() {
        String fileName;

        InputStream is = null;
        fileName = "AylaCountryCodes.json";
        Log.i(LOG_TAG, "getCountryCodesFromFile: attempt read from file - "+fileName);

        try {
            // The asset manager comes from the attached activity, so this runs only while the
            // fragment is attached.
            AssetManager assetManager = getActivity().getAssets();
            is = assetManager.open(fileName);
            _aylaCountryCodes = convertStreamToString(is);
            is.close();
        } catch (FileNotFoundException e) {
            Log.e(LOG_TAG, "getCountryCodesFromFile: unable to open file "+fileName);
        } catch (IOException ex) {
            Log.e(LOG_TAG, "getCountryCodesFromFile: error reading file "+fileName);
            ex.printStackTrace();
        }

    }
    /**
     * Scans the array linearly for an exact, case-sensitive "name" match and returns that entry's
     * "dial_code" as text; the first match wins. A parse error or no match gives "not found".
     */
    private String getDialCodeFromCountry(String country) {

        try {
            JSONArray responseArray = new JSONArray(_aylaCountryCodes);
            for(int i=0; i < responseArray.length(); i++) {
                if(responseArray.getJSONObject(i).has("name") && responseArray.getJSONObject(i).get("name").equals(country)) {
                    return responseArray.getJSONObject(i).get("dial_code").toString();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "not found";
    }
    /**
     * Reads the stream line by line with the default charset and appends "\n" to each line, so the
     * result ends with a newline. A read error returns the lines read so far, and the stream is
     * closed in every case.
     */
    private static String convertStreamToString(java.io.InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
                String eMsg;
                if(e.getLocalizedMessage()==null) {
                    eMsg = e.toString();
                } else {
                    eMsg = e.getLocalizedMessage();
                }
                Log.e(LOG_TAG, "convertStreamToString: error converting stream to string - " + eMsg);
            }
        }
        return sb.toString();
    }
    @Override
    public void onStop() {
        Log.i(LOG_TAG, "onStop:");

        super.onStop();
    }
    @Override
    public void onDestroy() {
        Log.i(LOG_TAG, "onDestroy:");

        // Resets the shared wizard state so the next new-account fragment starts from the
        // beginning.
        GarbeliaSignInActivity.getInstance().initNewAccountProcessState();

        super.onDestroy();
    }

    /**
     * Lets the host learn when this fragment detaches; the argument is the fragment's toString
     * value.
     */
    public interface FragmentCommunicator {
        public void fragmentDetached(String aFragment);
    }
    /**
     * Wheel adapter that pairs each country name with a flag drawable by index.
     */
    private class CountryAdapter extends AbstractWheelTextAdapter {
        // Countries names
        private String countries [] = new String [] {
                "United States", "Canada", "Argentina", "Australia",
                "Barbados", "Belgium", "Belize", "Bermuda", "Chile",
                "China", "Costa Rica", "Dominican Republic", "Ecuador",
                "El Salvador", "France", "French Polynesia", "Germany",
                "Guam", "Guatemala", "Haiti", "Honduras", "Hong Kong",
                "Indonesia", "Italy", "Jamaica", "Japan",
                "Malaysia", "Mexico", "Netherlands", "New Zealand",
                "Nicaragua", "Panama", "Peru", "Philippines",
                "Puerto Rico", "Saint Martin", "South Korea",
                "Spain", "Taiwan", "Thailand", "Trinidad and Tobago",
                "US Virgin Islands", "United Arab Emirates", "United Kingdom",
                "Venezuela", "Vietnam"};
        // Country flags
        private int flags[] = new int[] {
                R.drawable.united_states, R.drawable.canada, R.drawable.argentina, R.drawable.australia,
                R.drawable.barbados, R.drawable.belgium, R.drawable.belize, R.drawable.bermuda, R.drawable.chile,
                R.drawable.china, R.drawable.costa_rica, R.drawable.dominican_republic, R.drawable.ecuador,
                R.drawable.el_salvador, R.drawable.france, R.drawable.french_polynesia, R.drawable.germany,
                R.drawable.guam, R.drawable.guatemala, R.drawable.haiti, R.drawable.honduras, R.drawable.hong_kong,
                R.drawable.indonesia, R.drawable.italy, R.drawable.jamaica, R.drawable.japan, R.drawable.malaysia,
                R.drawable.mexico, R.drawable.netherlands, R.drawable.new_zealand, R.drawable.nicaragua,
                R.drawable.panama, R.drawable.peru, R.drawable.philippines, R.drawable.puerto_rico,
                R.drawable.saint_martin, R.drawable.south_korea, R.drawable.spain, R.drawable.taiwan,
                R.drawable.thailand, R.drawable.trinidad_and_tobago, R.drawable.us_virgin_islands,
                R.drawable.united_arab_emirates, R.drawable.united_kingdom, R.drawable.venezuela, R.drawable.vietnam
        };
        /**
         * Constructor
         */
        CountryAdapter(Context context) {
            // The item text resource starts as -1 and is then set to the country name view below.
            super(context, R.layout.garbelia_country_item, -1);
            Log.i(LOG_TAG, "CountryAdapter: constructor");
            setEmptyItemResource(-1);
            // Reads the outer fragment's typeface, which must already be loaded when the adapter
            // is built.
            setTextTypeFace(_rubikRegular);
            setItemTextResource(R.id.country_name);
        }
        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
            // The superclass builds or reuses the row and sets its text; the flag at the same
            // index is added, so countries and flags must stay in the same order and length.
            View view = super.getItem(index, cachedView, parent);
            ImageView img = (ImageView) view.findViewById(R.id.flag);
            img.setImageResource(flags[index]);
            return view;
        }
        @Override
        public int getItemsCount() {
            // The count comes from the names array, so a flags array shorter than that would fail
            // in getItem.
            return countries.length;
        }
        @Override
        protected CharSequence getItemText(int index) {
            return countries[index];
        }
    }
}
