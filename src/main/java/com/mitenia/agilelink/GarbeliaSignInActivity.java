/*
 * Runs the sign-in screen: it checks the typed email and password, then opens a session either
 * directly with a username provider or, when the session parameters ask for SSO, by first logging
 * in to the identity provider and then starting the session with that provider. A successful
 * sign-in caches the authorization, returns RESULT_OK, finishes and registers the IDP listener; a
 * cached provider can also sign in automatically from onCreate. onResume records the static
 * context used by showToast and getContext, handles any pending sign-up or reset-password link
 * left in AccountConfirmActivity.uri, and adds this activity as a session listener, which onPause
 * removes. The class also tracks the step of the new-account wizard, pushes fragments for sign-up
 * and forgotten password, and offers static helpers that map server messages to string resources
 * and pick a supported language code.
 */
package com.mitenia.agilelink;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.mitenia.agilelink.fragments.GarbeliaForgotPasswordFragment;
import com.mitenia.agilelink.fragments.GarbeliaNewAccountFragment;
import com.mitenia.agilelink.fragments.GarbeliaResetPasswordDialog;
import com.mitenia.agilelink.framework.AMAPCore;
import com.mitenia.aylasdk.AylaAPIRequest;
import com.mitenia.aylasdk.AylaLog;
import com.mitenia.aylasdk.MiteNia;
import com.mitenia.aylasdk.AylaSessionManager;
import com.mitenia.aylasdk.auth.AylaAuthProvider;
import com.mitenia.aylasdk.auth.AylaAuthorization;
import com.mitenia.aylasdk.auth.CachedAuthProvider;
import com.mitenia.aylasdk.auth.UsernameAuthProvider;
import com.mitenia.aylasdk.error.AuthError;
import com.mitenia.aylasdk.error.AylaError;
import com.mitenia.aylasdk.error.ErrorListener;

import java.util.Locale;

/**
 * Activity to prompt user for sign-in/sign-up
 */
public class GarbeliaSignInActivity extends FragmentActivity implements GarbeliaNewAccountFragment.FragmentCommunicator, AylaSessionManager.SessionManagerListener {
    private static final String LOG_TAG = "Cul-SignInActivity";

    /**
     * Intent extra read in onCreate; auto sign-in with a cached provider runs only when this extra
     * is present and set to false, since its default when absent is true.
     */
    public static final String EXTRA_DISABLE_CACHED_SIGNIN = "disable_cached_signin";

    // Arguments
    public static final String ARG_USERNAME = "username";
    /**
     * Together with ARG_USERNAME, prefills the two fields in onCreate; when any extras are
     * present, the Done key on the password field also gets wired to the login button.
     */
    public static final String ARG_PASSWORD = "password";

    /**
     * Checked against the trimmed password, so a six-character password padded with spaces still
     * passes and "  abc  " fails.
     */
    private static final int MIN_PASSWORD_LENGTH = 6;

    /**
     * Bundle key that carries _signingIn across recreation, so a rotation or restore during auto
     * sign-in does not start a second sign-in.
     */
    private static final String STATE_SIGNING_IN = "signingIn";

    /**
     * Tokens in the URIs
     */
    private static final String SIGNUP_TOKEN = "user_sign_up_token";
    /**
     * Matched against the last path segment, or the host when there is none, in handleOpenURI.
     */
    private static final String RESET_PASSWORD_TOKEN = "user_reset_password_token";

    /**
     * Set in onCreate and handed to the new-account fragment as its communicator; it stays null
     * until the first onCreate.
     */
    private static GarbeliaSignInActivity _theInstance = null;

    public static GarbeliaSignInActivity getInstance() {
        return _theInstance;
    }

    private EditText _username;
    private TextView _usernameLabel;
    private EditText _password;
    private TextView _forgotPasswordTextView;
    private Button _loginButton;
    private ProgressBar _loginProgressBar;
    private TextView _signUpTextView;
    private TextView _passwordLabel;
    private boolean _signingIn;
    private GarbeliaNewAccountFragment _newAccountFragment = null;
    /**
     * Shared by showToast so a new message cancels the one still showing instead of queuing behind
     * it.
     */
    static Toast _toast = null;

    /**
     * Uses the static context recorded in onResume, so it relies on onResume having run at least
     * once; the toast is centred and long.
     */
    public static void showToast(String message) {
        if (_toast != null) {
            _toast.cancel();
        }
        _toast = Toast.makeText(getContext(), message, Toast.LENGTH_LONG);
        _toast.setGravity(Gravity.CENTER, 0, 0);
        _toast.show();
    }

    /**
     * Lets other screens fill in the email field before or after the layout exists; before
     * onCreate the field is null and the call does nothing.
     */
    public void setUserNameEditText(String emailAddress) {
        // The field may not exist yet
        if(_username != null) {
            this._username.setText(emailAddress);
        }
    }

    /**
     * Steps of the new-account wizard in order; getNext and getPrevious move by declaration order,
     * e.g. Country goes forward to Mobile_Number and back to Password.
     */
    public enum NewAccountProcessStates {
        Not_Started,
        First_Name,
        Last_Name,
        Email_Address,
        Password,
        Password_Confirmation,
        Country,
        Mobile_Number,
        Complete;

        // Steps forward in declaration order; the last state stays where it is
        public NewAccountProcessStates getNext() {
            // For Complete, the last ordinal, this returns Complete itself; any other state
            // returns the next one.
            return ordinal() < values().length - 1 ? values()[ordinal() + 1] : Complete;
        }

        // Steps back in declaration order; the first state stays where it is
        public NewAccountProcessStates getPrevious() {
            // For Not_Started, ordinal 0, this returns Not_Started itself.
            return ordinal() > 0 ? values()[ordinal() - 1] : Not_Started;
        }
    }

    /**
     * Read by the Done-key handler in onCreate so the keyboard action only logs in when no wizard
     * step is active.
     */
    public NewAccountProcessStates getNewAccountProcessState() {
        return _newAccountProcessState;
    }

    public enum NewAccountProcessStateDirection
    {
        Next, Previous
    }

    /**
     * Moves one step in the wizard; any value other than Next, which for this enum means Previous,
     * steps back. Stepping past either end keeps the end state.
     */
    public void setNewAccountProcessState(NewAccountProcessStateDirection directionOfView) {
        if(directionOfView.equals(NewAccountProcessStateDirection.Next)) {
            _newAccountProcessState = _newAccountProcessState.getNext();
        } else {
            _newAccountProcessState = _newAccountProcessState.getPrevious();
        }

        Log.d(LOG_TAG, "setNewAccountProcessState: state changed to " + _newAccountProcessState.toString());
    }

    /**
     * Jumps straight to a step, unlike setNewAccountProcessState which moves one step at a time.
     */
    public void gotoNewAccountProcessState(NewAccountProcessStates newAccountProcessState) {
        _newAccountProcessState = newAccountProcessState;

        Log.d(LOG_TAG, "gotoNewAccountProcessState: state changed to " + _newAccountProcessState.toString());
    }

    /**
     * Puts the wizard back at its starting state, which also re-enables the Done-key login
     * shortcut.
     */
    public void initNewAccountProcessState() {
        _newAccountProcessState = NewAccountProcessStates.Not_Started;
        Log.d(LOG_TAG, "initNewAccountProcessState: state initialized to: " + _newAccountProcessState.toString());
    }

    // Current step of the new account creation
    private NewAccountProcessStates _newAccountProcessState = NewAccountProcessStates.Not_Started;


    /**
     * Set to this activity in onResume and read through getContext by showToast and the sign-up
     * confirmation dialog.
     */
    private static Context mContext;
    static Context getContext() {
        return mContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores whether an auto sign-in was under way, so the cached sign-in below is not
        // started again after recreation.
        if (savedInstanceState != null) {
            _signingIn = savedInstanceState.getBoolean(STATE_SIGNING_IN);
        }

        Log.d(LOG_TAG, "onCreate:");

        // Published before any listener is set so the sign-up click can pass this activity to the
        // new-account fragment.
        _theInstance = this;

        setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );

        setContentView(R.layout.garbelia_login);

        // Setup the fonts for the view
        AssetManager am = _theInstance.getApplicationContext().getAssets();
        // Loads the bundled regular font once and applies it to each label, field and button
        // looked up below.
        final Typeface rubik_reg = Typeface.createFromAsset(am, String.format(Locale.US, "fonts/%s", "Rubik-Regular.ttf"));

        _username = (EditText) findViewById(R.id.userNameEditText);
        _username.setTypeface(rubik_reg);
        _usernameLabel = (TextView) findViewById(R.id.userNameLabel);
        _usernameLabel.setTypeface(rubik_reg);
        _password = (EditText) findViewById(R.id.passwordEditText);
        _password.setTypeface(rubik_reg);
        _passwordLabel = (TextView) findViewById(R.id.passwordLabel);
        _passwordLabel.setTypeface(rubik_reg);
        _forgotPasswordTextView = (TextView) findViewById(R.id.forgetPasswordLink);
        _forgotPasswordTextView.setTypeface(rubik_reg);
        _loginButton = (Button) findViewById(R.id.buttonSignIn);
        _loginButton.setTypeface(rubik_reg);
        _signUpTextView = (TextView) findViewById(R.id.signUpTextView);
        _signUpTextView.setTypeface(rubik_reg);

        _loginProgressBar = (ProgressBar)findViewById(R.id.loginProgressBar);

        _forgotPasswordTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Passes the current trimmed email to the forgot-password fragment so the user
                // need not retype it.
                GarbeliaForgotPasswordFragment frag = GarbeliaForgotPasswordFragment.newInstance(_username.getText().toString().trim());
                pushFragment(frag);
            }
        });

        // Validates the email first, then the password, and only then hides the keyboard, locks
        // the form and starts the sign-in.
        _loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //let's do validation
                String email = _username.getText().toString().trim();

                // An empty or malformed address such as "user@" goes to the else branch at the
                // end, which shows the invalid-email toast.
                if (!TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches()) {

                    String password = _password.getText().toString().trim();

                    // An empty password or one shorter than MIN_PASSWORD_LENGTH is rejected here,
                    // e.g. "" or "abc" shows the toast. Focus goes back to the username field.
                    if (TextUtils.isEmpty(password) || (password.length() < MIN_PASSWORD_LENGTH)) {
                        showToast(getString(R.string.invalid_email_password));
                        _username.requestFocus();
                        return;
                    }

                    Log.i(LOG_TAG, "onClick: Logging in");

                    // Hide the keyboard
                    InputMethodManager imm = (InputMethodManager)getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(_loginButton.getWindowToken(), 0);

                    // Hides the login button and disables the fields so no second sign-in can be
                    // started while this one is pending.
                    showSigningInProgressbar(true);

                    // Shared by both sign-in paths: the SSO path passes it to startSession after
                    // the identity provider login, the direct path passes it at once.
                    final Response.Listener<AylaAuthorization> successListener =
                            new Response.Listener<AylaAuthorization>() {
                        @Override
                        public void onResponse(AylaAuthorization auth) {
                            // Cache current signed in provider and auth tokens
                            CachedAuthProvider.cacheAuthorization(GarbeliaSignInActivity.this, auth);

                            // finish only asks the framework to close the activity, so the IDP
                            // listener registration on the following line still runs in this
                            // callback.
                            setResult(RESULT_OK);
                            finish();
                            setupIDPAuthManager();
                        }
                    };

                    // Also shared by both paths; it unlocks the form before showing any message so
                    // the user can retry.
                    final ErrorListener errorListener = new ErrorListener() {
                        @Override
                        public void onErrorResponse(AylaError error) {
                            showSigningInProgressbar(false);
                            Log.e(LOG_TAG, "onClick: Sign In error " + error.getMessage());
                            if (error instanceof AuthError) {
                                AuthError err = (AuthError) error;
                                String err_details = err.getDetailMessage();
                                if (err_details != null) {
                                    Log.e(LOG_TAG, "onClick: Sign In error " + err_details);
                                    // Server details that carry both "error" and "Invalid email or
                                    // password" are replaced by the localized invalid-credentials
                                    // text; any other detail text is shown as the server sent it.
                                    if (err_details.contains("error") && err_details.contains("Invalid email or password")) {
                                        // toast message should say the following in case of invalid username and password, irrespective of the error received from server
                                        showToast(getString(R.string.invalid_email_password));
                                    } else {
                                        showToast(err_details);
                                    }

                                } else {
                                    // AuthError without detail text, like any non-auth error
                                    // below, falls back to ErrorUtils with the unknown-error
                                    // string as default.
                                    showToast(ErrorUtils.getUserMessage(error, getString(R.string.unknown_error)));
                                }
                            } else {
                                showToast(ErrorUtils.getUserMessage(error, getString(R.string.unknown_error)));
                            }
                        }
                    };

                    // See if we need to start an SSO login to the broker.
                    String username = _username.getText().toString();
                    // Chooses between the two-step SSO flow and the direct username flow from the
                    // session parameters.
                    if (AMAPCore.sharedInstance().getSessionParameters().ssoLogin) {
                        AylaLog.d(LOG_TAG, "onClick: Starting SSO login to Identity provider");
                        final SSOAuthProvider ssoAuthProvider = new SSOAuthProvider();
                        // Step one of SSO: log in to the identity provider; only on success is the
                        // session started with the same provider object.
                        ssoAuthProvider.ssoLogin(username, password,
                                new Response.Listener<SSOAuthProvider.IdentityProviderAuth>() {
                            @Override
                            public void onResponse(SSOAuthProvider.IdentityProviderAuth response) {
                                AMAPCore.sharedInstance().startSession(ssoAuthProvider, successListener, errorListener);
                            }
                        }, new ErrorListener() {
                            @Override
                            public void onErrorResponse(AylaError error) {
                                // Failure at the identity provider step never reaches
                                // errorListener, so the form is unlocked and the message shown
                                // here instead.
                                showSigningInProgressbar(false);
                                Log.e(LOG_TAG, "onClick: Sign In to identity provider failed " + error.getMessage());
                                showToast(ErrorUtils.getUserMessage(error, getString(R.string.unknown_error)));
                            }
                        });

                    } else {
                        // Validation above ran on trimmed text, while the provider receives the
                        // raw field text as typed.
                        UsernameAuthProvider authProvider = new UsernameAuthProvider(_username.getText().toString(),
                                _password.getText().toString());
                        AMAPCore.sharedInstance().startSession(authProvider, successListener, errorListener);
                    }
                } else {
                    showToast(getString(R.string.invalid_email));
                    _username.requestFocus();
                    return;
                }

            }
        });
        _signUpTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(LOG_TAG, "onClick: Sign up");

                // Show signup dialog
                _newAccountFragment = GarbeliaNewAccountFragment.newInstance();
                _newAccountFragment.setCommunicator(_theInstance);
                pushFragment(_newAccountFragment);
            }
        });

        // Without the core singleton no session can be started, so the app's launch activity is
        // restarted with CLEAR_TOP instead of building the sign-in flow.
        if (AMAPCore.sharedInstance() == null) {
            // We are not really ready yet. Restart the entire program
            Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage( getBaseContext().getPackageName() );
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        } else {
            // Looks up the cached provider of the same kind the login button would use, SSO or
            // username.
            AylaAuthProvider authprovider;
            if (AMAPCore.sharedInstance().getSessionParameters().ssoLogin) {
                authprovider = SSOAuthProvider.getCachedProvider(this);
            } else {
                authprovider = CachedAuthProvider.getCachedProvider(this);
            }
            // Auto sign-in needs all three: no sign-in already running, a cached provider, and the
            // disable extra explicitly false.
            if (!_signingIn && authprovider != null && !(getIntent().getBooleanExtra(EXTRA_DISABLE_CACHED_SIGNIN, true) == true)) {
                // Try to automatically sign in with the cached auth provider
                Log.i(LOG_TAG, "onCreate: Auto login");
                showSigningInProgressbar(true);
                _signingIn = true;

                // Signs in through the login manager with the session name from the session
                // parameters; the success path mirrors the manual one.
                MiteNia.sharedInstance().getLoginManager().signIn(authprovider,
                                    AMAPCore.sharedInstance().getSessionParameters().sessionName,
                                    new Response.Listener<AylaAuthorization>() {
                            @Override
                            public void onResponse(AylaAuthorization auth) {
                                CachedAuthProvider.cacheAuthorization(getContext(), auth);

                                setResult(RESULT_OK);
                                finish();
                                setupIDPAuthManager();
                            }
                        }, new ErrorListener() {
                            @Override
                            public void onErrorResponse(AylaError error) {
                                showSigningInProgressbar(false);
                                // Clearing the flag lets a later recreation attempt the cached
                                // sign-in again.
                                _signingIn = false;
                                showToast(ErrorUtils.getUserMessage(error, getString(R.string.unknown_error)));
                            }
                        });
            }

            //capture intent parameters if they exist
            Intent intent = getIntent();
            // Any extras at all enable the prefill and the Done-key handler; a missing username or
            // password key sets the field to null text.
            Bundle args = intent.getExtras();
            if (args != null) {
                String username = args.getString(ARG_USERNAME);
                String password = args.getString(ARG_PASSWORD);
                _username.setText(username);
                _password.setText(password);

                _password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        boolean handled = false;

                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            // The Done key only logs in while the wizard is at Not_Started; during
                            // account creation it is consumed without action.
                            if (_newAccountProcessState.equals(NewAccountProcessStates.Not_Started)) {
                                _loginButton.performClick();
                            }
                            handled = true;
                        }

                        return handled;
                    }
                });
            }
        }
    }

    /**
     * Registers _idpListener with the IDPAuthManager instance; it runs after each successful
     * sign-in and each authorization refresh.
     */
    private void setupIDPAuthManager() {
        // IDP cloud manager here
        IDPAuthManager.getInstance(this).addListener(_idpListener);
    }

    /**
     * Receives the outcome of the partner cloud login started through IDPAuthManager; each
     * callback only logs.
     */
    private IDPAuthManager.IDPAuthListener _idpListener = new IDPAuthManager.IDPAuthListener() {
        @Override
        public void didFailToReadConfigFile(AylaError error) {
            Log.d(LOG_TAG, "didFailToReadConfigFile:");
        }

        @Override
        public void didFailToGetPartnerTokens(AylaError error) {
            Log.d(LOG_TAG, "didFailToGetPartnerTokens:");
        }

        @Override
        public void didSuccessLoginPartnerCloud(String authResponse) {
            Log.d(LOG_TAG, "didSuccessLoginPartnerCloud:");
        }

        @Override
        public void didFailLoginPartnerCloud(AylaError error) {
            Log.d(LOG_TAG, "didFailLoginPartnerCloud:");
        }
    };

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the auto sign-in flag read back in onCreate.
        outState.putBoolean(STATE_SIGNING_IN, _signingIn);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the addListener in onResume so session events only reach this activity while
        // it is in the foreground.
        if (AMAPCore.sharedInstance() != null && AMAPCore.sharedInstance().getSessionManager() != null) {
            AMAPCore.sharedInstance().getSessionManager().removeListener(this);
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(LOG_TAG, "onDestroy:");
        // Restores the form state before the activity goes away.
        showSigningInProgressbar(false);
        super.onDestroy();
    }

    @Override
    protected void onResume() {

        super.onResume();

        // Removes any colour filter left on the field backgrounds so they show their default look
        // on each resume.
        _username.getBackground().clearColorFilter();
        _password.getBackground().clearColorFilter();

        // Same restart as in onCreate; onResume also reaches here when the activity is brought
        // back without the core.
        if (AMAPCore.sharedInstance() == null) {
            // This activity was launched directly from a confirmation email and the core has not
            // been started (not really ready yet). Restart the entire program
            Log.d(LOG_TAG, "onResume: launched from confirmation email link");
            Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage( getBaseContext().getPackageName() );
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }
        else
        {
            // Records the context used by showToast, getContext and the sign-up error dialog.
            mContext = this;
            // A pending link is stored in a static field of AccountConfirmActivity rather than in
            // this activity's intent.
            Uri uri = AccountConfirmActivity.uri;
            if (uri != null) {
                Log.i(LOG_TAG, "onResume: URI is " + uri);
                // Steps an open new-account wizard back one view before the link is handled.
                if (_newAccountFragment != null) {
                    _newAccountFragment.goPreviousView();
                }

                handleOpenURI(uri);
                // Clearing the static link makes sure each link is handled once, not again on the
                // next resume.
                AccountConfirmActivity.uri = null;
            }

            if (AMAPCore.sharedInstance().getSessionManager() != null) {
                Log.d(LOG_TAG, "onResume: adding session manager listener");
                AMAPCore.sharedInstance().getSessionManager().addListener(this);
            }
        }
    }

    /**
     * Switches the form between its busy and idle looks; both branches set the same views, only
     * visibility, enabled state and colours differ.
     */
    void showSigningInProgressbar(boolean showProgress) {
        if (showProgress) {
            _loginButton.setVisibility(View.GONE);
            _username.setEnabled(false);
            _password.setEnabled(false);
            _usernameLabel.setTextColor(getResources().getColor(R.color.blue_bulb_bg));
            _passwordLabel.setTextColor(getResources().getColor(R.color.blue_bulb_bg));
            _forgotPasswordTextView.setTextColor(getResources().getColor(R.color.purple_200));
            _signUpTextView.setTextColor(getResources().getColor(R.color.grey_500));
            _loginProgressBar.setVisibility(View.VISIBLE);
        } else {
            _loginProgressBar.setVisibility(View.GONE);
            _username.setEnabled(true);
            _password.setEnabled(true);
            _usernameLabel.setTextColor(getResources().getColor(R.color.link));
            _passwordLabel.setTextColor(getResources().getColor(R.color.link));
            _forgotPasswordTextView.setTextColor(getResources().getColor(R.color.purple_500));
            _signUpTextView.setTextColor(getResources().getColor(R.color.grey_black_1000));
            _loginButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {

        Log.d(LOG_TAG, "onBackPressed:");

        // While the new-account fragment is open, back moves one view inside it instead of popping
        // the back stack.
        if (_newAccountFragment != null) {
            // New User dialog is visible, back press means to go back 1 view in that fragment.
            _newAccountFragment.goPreviousView();
        } else {
            // New User fragment and reset password activity are not visible
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                Log.d(LOG_TAG, "onBackPressed: Exiting activity");
                Intent resultState = new Intent();
                // Result code 1 differs from RESULT_OK, which is -1, so the caller can tell a
                // back-out from a sign-in.
                setResult(1, resultState);
                finish();
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Callback from the new-account fragment when it leaves the screen.
     */
    @Override
    public void fragmentDetached(String what) {
        Log.d(LOG_TAG, "fragmentDetached: " + what);
        // Clearing the reference returns back presses to the back-stack handling in onBackPressed;
        // the password is also wiped.
        _newAccountFragment = null;
        if (!_password.getText().toString().isEmpty()) {
            _password.setText("");
        }
    }


    /**
     * Routes a deep link to sign-up confirmation or password reset, using the last path segment
     * or, when there is none, the host as the token name.
     */
    private void handleOpenURI(Uri uri) {
        /*
         * Check the last path segment of the URI to see if
         * it is the sign-up token. If not the last path
         * segment, check the host.
         */

        String path = uri.getLastPathSegment();
        if (path == null) {
            path = uri.getHost();
        }
        String lastQuery = uri.getEncodedQuery();
        String[] queryValues = null;
        if (lastQuery != null) {
            // The query is split on "=" only, so "token=abc" gives ["token", "abc"] and is
            // accepted, while "token=abc&x=1" gives three parts and is rejected with a toast.
            queryValues = lastQuery.split("=");
        }

        if (path.equals(SIGNUP_TOKEN)) {
            if( queryValues != null && queryValues.length == 2 && queryValues[0].equals("token")){
                String token = queryValues[1];
                Log.d(LOG_TAG, "handleOpenURI: handleUserSignupToken");
                handleUserSignUpToken(token);
            } else {
                Log.e(LOG_TAG, "handleOpenURI: the URL couldn't be opened [" + uri + "]");
                showToast(getString(R.string.error_open_uri));
            }
        } else if (path.equals(RESET_PASSWORD_TOKEN)) {
            if( queryValues != null && queryValues.length == 2 && queryValues[0].equals("token")){
                String token = queryValues[1];
                handleUserResetPasswordToken(token);
            } else {
                Log.e(LOG_TAG, "handleOpenURI: the URL couldn't be opened [" + uri + "]");
                showToast(getString(R.string.error_open_uri));
            }
        } else {
            // A link with an unknown path is only logged; no toast is shown.
            Log.e(LOG_TAG, "handleOpenURI: Unknown URI " + uri);
        }
    }

    /**
     * Confirms the account with the token from the link; success shows the welcome toast, failure
     * an alert dialog.
     */
    private void handleUserSignUpToken(String token) {
        Log.d(LOG_TAG, "handleUserSignUpToken:");

        // Use the login manager to confirm the sign up
        MiteNia.sharedInstance().getLoginManager().confirmSignUp(token,
                new Response.Listener<AylaAPIRequest.EmptyResponse>() {
                    @Override
                    public void onResponse(AylaAPIRequest.EmptyResponse response) {

                        Log.d(LOG_TAG, "confirmSignUp(onResponse): success");

                        String toastMessage = getString(R.string.welcome_new_account);

                        // Show a toast saying account created!
                        showToast(toastMessage);
                    }
                }, new ErrorListener() {
                    @Override
                    public void onErrorResponse(AylaError error) {

                        Log.e(LOG_TAG, "confirmSignUp(onErrorResponse): failure");

                        // Builds the dialog with the static context recorded in onResume, the
                        // activity that handled the link.
                        AlertDialog.Builder ad = new AlertDialog.Builder(GarbeliaSignInActivity.getContext());
                        ad.setIcon(R.drawable.ic_icon_warning);
                        ad.setTitle(R.string.error_sign_up_title);
                        ad.setMessage(ErrorUtils.getUserMessage(GarbeliaSignInActivity.getContext(), error, R.string.error_account_confirm_failed_plus));
                        ad.setPositiveButton(android.R.string.ok, null);
                        ad.show();
                    }
                });
    }

    /**
     * Shows the reset-password dialog with the link token; any exception while showing it ends in
     * a failure toast.
     */
    private void handleUserResetPasswordToken(String token) {
        Log.i(LOG_TAG, "handleUserResetPasswordToken:");

        // Show the reset password dialog fragment directly
        try {
            GarbeliaResetPasswordDialog d = new GarbeliaResetPasswordDialog();
            d.setToken(token);
            d.show(getSupportFragmentManager(), "reset_password");
        } catch (Exception e) {
            Log.d(LOG_TAG, "handleUserResetPasswordToken: Exception");
            e.printStackTrace();
            showToast(getString(R.string.error_password_reset_failed));
        }
    }

    @Override
    public void sessionClosed(String provider, AylaError error) {
        // Offers the fingerprint prompt only when the session closed with an error and
        // MainActivity reports the fingerprint option on.
        if ((null != error) && MainActivity.getInstance().checkFingerprintOption()) {
            MainActivity.getInstance().showFingerPrint();
        }
    }

    @Override
    public void authorizationRefreshed(String provider, AylaAuthorization authResponse) {
        // Keeps the cached authorization current so a later cached sign-in uses the refreshed
        // tokens, then registers the IDP listener again.
        CachedAuthProvider.cacheAuthorization(this, authResponse);
        setupIDPAuthManager();
    }

    /**
     * Adds the fragment on top of the content view and records it on the back stack, so a back
     * press pops it while the sign-in layout stays beneath.
     */
    public void pushFragment(Fragment frag) {
        // Push the Fragment to go to the next screen in the sequence
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // The four animations are enter, exit, pop-enter and pop-exit, all fades.
        ft.setCustomAnimations(R.anim.abc_fade_in,R.anim.abc_fade_out,R.anim.abc_fade_in,R.anim.abc_fade_out);
        ft.add(android.R.id.content, frag).addToBackStack(null).commit();
    }

    /**
     * Maps a server message to a string resource by whole, case-insensitive match, so "LOGIN
     * FAILS." matches but "Login fails" without the period does not.
     */
    public static int getLocalizedString(String message)
    {
        // Default for null, empty or unmatched messages, so callers always get a valid resource
        // id.
        int stringId = R.string.unauthorized;

        if( !TextUtils.isEmpty(message)){
            if("Your account is locked.".equalsIgnoreCase(message))
                stringId = R.string.your_account_is_locked;
            else if("Your access token is invalid".equalsIgnoreCase(message))
                stringId = R.string.your_access_token_is_invalid;
            else if("Your access token has expired".equalsIgnoreCase(message))
                stringId = R.string.your_access_token_has_expired;
            else if("Your access token is not linked with this application".equalsIgnoreCase(message))
                stringId = R.string.your_access_token_is_not_linked_with_this_application;
            else if("Could not find application".equalsIgnoreCase(message))
                stringId = R.string.could_not_find_application;
            else if("Could not authenticate access code".equalsIgnoreCase(message))
                stringId = R.string.could_not_authenticate_access_code;
            else if("You must provide a client object".equalsIgnoreCase(message))
                stringId = R.string.you_must_provide_a_client_object;
            else if("Login fails.".equalsIgnoreCase(message))
                stringId = R.string.login_failed;
            else if("This application is not approved by Ayla Networks.".equalsIgnoreCase(message))
                stringId = R.string.this_application_is_not_approved_by_ayla;
            else if("The authentication token is invalid.".equalsIgnoreCase(message))
                stringId = R.string.the_authentication_token_is_invalid;
            else if("The refresh token is invalid.".equalsIgnoreCase(message))
                stringId = R.string.the_refresh_token_is_invalid;
            else if("Could not find this application for sign-up!".equalsIgnoreCase(message))
                stringId = R.string.could_not_find_this_application_for_sign_up;
            else if("You are forbidden to perform this operation".equalsIgnoreCase(message))
                stringId = R.string.you_are_forbidden_to_perform_this_operation;
            else if("Missing OEM parameter.".equalsIgnoreCase(message))
                stringId = R.string.missing_oem_parameter;
            else if("Unauthorized".equalsIgnoreCase(message))
                stringId = R.string.unauthorized;
            else if("Invalid Json format".equalsIgnoreCase(message))
                stringId = R.string.invalid_json_format;
            else if("An unexpected error. Please try again later".equalsIgnoreCase(message))
                stringId = R.string.an_unexpected_error_please_try_again_later;
            else if("You are already signed in.".equalsIgnoreCase(message))
                stringId = R.string.you_are_already_sign_in;
            else if("You need to sign in or sign up before continuing.".equalsIgnoreCase(message))
                stringId = R.string.you_need_to_sign_in_or_sign_up_before_continuing;
            else if("You have to confirm your account before continuing.".equalsIgnoreCase(message))
                stringId = R.string.you_have_to_confirm_your_account_before_continuing;
            else if("Invalid email or password.".equalsIgnoreCase(message))
                stringId = R.string.invalid_email_password;
            else if("Invalid authentication token.".equalsIgnoreCase(message))
                stringId = R.string.invalid_authentication_token;
            else if("Your account was not activated yet.".equalsIgnoreCase(message))
                stringId = R.string.your_account_was_not_activated_yet;
            else if("Your session expired, please sign in again to continue.".equalsIgnoreCase(message))
                stringId = R.string.your_session_expired_please_sign_in_again_to_continue;
            else if("Your account has note been approved by an administrator yet.".equalsIgnoreCase(message))
                stringId = R.string.your_account_has_not_been_approved_by_an_administrator_yet;
            else if("The email address has not signed up for an account.".equalsIgnoreCase(message))
                stringId = R.string.the_email_address_has_not_signed_up_for_an_account;
        }

        return stringId;
    }

    /**
     * Languages the app returns from getDefaultLanguageCode; any other device language falls back
     * to English.
     */
    private static String[] supportedLanguages = {"en","es","fr"};

    /**
     * Returns the device language if it is supported, else "en"; e.g. a French Canadian locale
     * gives "fr", a German one gives "en".
     */
    public static String getDefaultLanguageCode(){
        Locale locale = Locale.getDefault();
        String code = "en";
        String defaultLang = locale.getLanguage();
        for (String lang : supportedLanguages) {
            // Lowercases the device language before comparing it with the lowercase entries.
            if (lang.equals(defaultLang.toLowerCase())) {
                return lang;
            }
        }
        return code;
    }

}
