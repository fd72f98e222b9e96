/*
 * Drives sign-in: it validates the email and password fields, authenticates through UserService,
 * and on success finishes with RESULT_OK. It also runs cached sign-in at creation, and pushes the
 * forgot-password, sign-up and reset-password screens as fragments over the content view. It
 * handles sign-up and reset-password deep links left in OpenUrlActivity.uri, which onResume
 * consumes. Before most backend calls the cloud provider session is started through
 * CloudProviderUtil, and deep-link flows force the Ayla provider first. Authentication callbacks
 * are posted to the main looper before touching views, and showSigningInProgressbar switches the
 * form between its idle and busy states.
 */
package com.garbelia.connect;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.fragment.NavHostFragment;

import com.garbelia.aylasdk.AylaSessionManager;
import com.garbelia.aylasdk.auth.AylaAuthorization;
import com.garbelia.aylasdk.auth.CachedAuthProvider;
import com.garbelia.aylasdk.error.AylaError;
import com.garbelia.connect.fragments.account_creation.AccountCreationContainerFragment;
import com.garbelia.connect.fragments.account_creation.AccountCreationDelegate;
import com.garbelia.connect.fragments.login.ForgotPasswordFragment;
import com.garbelia.connect.fragments.login.ResetPasswordFragment;
import com.garbelia.connect.model.AccountCreationViewModel;
import com.garbelia.connect.model.FirebaseFunctions;
import com.garbelia.connect.presentation.GarbeliaToast;
import com.garbelia.connect.service.UserService;
import com.garbelia.connect.util.GarbeliaCommonsKt;
import com.garbelia.connect.util.SharedPreferencesUtil;

import java.util.List;

/**
 * Implements the session listener to cache refreshed authorizations, and AccountCreationDelegate
 * so account-creation fragments can trigger login, forgot password and dismissal here.
 */
public class LoginActivity extends FragmentActivity
        implements AylaSessionManager.SessionManagerListener, AccountCreationDelegate {
    /**
     * Cached sign-in runs only when this extra is present and false, because a missing extra reads
     * as true.
     */
    public static final String EXTRA_DISABLE_CACHED_SIGNIN = "disable_cached_signin";

    /**
     * Bundle key for the restored _signingIn flag; a restored true makes onCreate skip cached
     * sign-in.
     */
    private static final String STATE_SIGNING_IN = "signingIn";
    /**
     * Set to the most recently created instance in onCreate and returned by getInstance; null
     * until the first onCreate.
     */
    private static LoginActivity _theInstance;
    private static final int MIN_PASSWORD_LENGTH = 6;
    private ToggleButton _cloudProviderToggle;

    private boolean _signingIn;
    private Button _loginButton;

    private EditText _username;
    private TextView _forgotPasswordTextView;
    private ProgressBar _loginProgressBar;
    private EditText _password;
    private TextView _signUpTextView;

    public static LoginActivity getInstance()
    {
        return _theInstance;
    }

    /**
     * Does nothing if called before onCreate has bound the field.
     */
    public void setUserNameEditText(String userName)
    {
        if (_username != null)
        {
            _username.setText(userName);
        }
    }

    @Override
    public void showForgotPassword (String email) {
        // Starts the provider session before the form opens; the email passed in is prefilled and
        // may be empty.
        CloudProviderUtil.getInstance().startUpProviderSession(getApplicationContext());
        pushFragment(ForgotPasswordFragment.newInstance(email));
    }

    @Override
    public void doLogin(String userName, String password, boolean showErrorMsg) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(_loginButton.getWindowToken(), 0);
        showSigningInProgressbar(true);

        CloudProviderUtil.getInstance().startUpProviderSession(getApplicationContext());
        UserService.instance.authenticate(userName, password,
            () -> {
                // Posted to the main looper so that setResult and finish run on the UI thread.
                new Handler(Looper.getMainLooper()).post(() -> {
                    setResult(RESULT_OK);
                    finish();
                });
                return null;
            },
            errorCode -> {
                new Handler(Looper.getMainLooper()).post(() -> {
                    showSigningInProgressbar(false);
                    // A silent failure still restores the form; the automatic login after account
                    // confirmation uses this mode.
                    if (!showErrorMsg) return;

                    String errorMsg = getString(R.string.unknown_error);

                    switch (errorCode) {
                        case NetworkError:
                            errorMsg = getString(R.string.no_connectivity);
                            break;
                        case InvalidUsernameOrPassword:
                            errorMsg = getString(R.string.invalid_email_password);
                            break;
                        case AccountNotConfirmed:
                            errorMsg = getString(R.string.account_not_confirmed);
                            break;
                        case AuthenticationError:
                            errorMsg = getString(R.string.auth_error);
                            break;
                    }
                    GarbeliaToast.show(this, errorMsg);
                });
                return null;
            });
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        FirebaseFunctions.getInstance().logScreenEvent("Login");

        // Only a saved state restores the flag; a fresh launch leaves it false.
        if (savedInstanceState != null)
            _signingIn = savedInstanceState.getBoolean(STATE_SIGNING_IN);

        _theInstance = this;

        // Portrait is forced before the layout is inflated.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_login);

        _username = findViewById(R.id.userNameEditText);
        _password = findViewById(R.id.passwordEditText);
        _forgotPasswordTextView = findViewById(R.id.forgetPasswordLink);
        _loginButton = findViewById(R.id.buttonSignIn);
        _signUpTextView = findViewById(R.id.signUpTextView);
        _loginProgressBar = findViewById(R.id.loginProgressBar);
        _cloudProviderToggle = findViewById(R.id.cloudProviderToggle);

        //for selecting google/ayla provider
        if(CloudProviderUtil.getShouldShowToggle()){ 
        	_cloudProviderToggle.setVisibility(View.VISIBLE);   
        	_cloudProviderToggle.setChecked(CloudProviderUtil.getInstance().isGoogleBackend());
        	_cloudProviderToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
        		CloudProviderEnum newProviderEnum = isChecked?CloudProviderEnum.GOOGLE:CloudProviderEnum.AYLA;
                CloudProviderUtil.getInstance().setNewProviderEnum(newProviderEnum);
            });
        }
        // Passes the trimmed username, which may be empty, as the prefill for the forgot-password
        // form.
        _forgotPasswordTextView.setOnClickListener(view -> showForgotPassword(_username.getText().toString().trim()));
        _loginButton.setOnClickListener(view -> {
            String userName = _username.getText().toString().trim();
                // The trimmed username must be non-empty and match Android's EMAIL_ADDRESS
                // pattern; on failure focus returns to the username field.
                if (TextUtils.isEmpty(userName) || !Patterns.EMAIL_ADDRESS.matcher(userName).matches()) {
                    GarbeliaToast.show(LoginActivity.this, LoginActivity.this.getString(R.string.invalid_email));
                    LoginActivity.this._username.requestFocus();
                    return;
                }
                String password = LoginActivity.this._password.getText().toString().trim();
                // An empty password or one shorter than 6 characters is rejected, so "abc12"
                // fails and "abc123" passes.
                if (TextUtils.isEmpty(password) || password.length() < MIN_PASSWORD_LENGTH) {
                    GarbeliaToast.show(LoginActivity.this, LoginActivity.this.getString(R.string.invalid_email_password));
                    LoginActivity.this._username.requestFocus();
                    return;
                }
                LoginActivity.this.doLogin(LoginActivity.this._username.getText().toString(), LoginActivity.this._password.getText().toString(), true);
        });
        _signUpTextView.setOnClickListener(view -> {
            CloudProviderUtil.getInstance().startUpProviderSession(getApplicationContext());
            pushFragment(new AccountCreationContainerFragment());
        });

        // A NameNotFoundException for the app's own package leaves pInfo null, which yields an
        // empty version label.
        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0 );
        } catch (PackageManager.NameNotFoundException ignored) {}
        // The EU or NA label is filled with versionName and versionCode as its two format
        // arguments.
        String versionMsg = (pInfo == null) ? "" : getString(GarbeliaCommonsKt.isEUBuild()?R.string.app_version_label_eu:R.string.app_version_label_na, pInfo.versionName, pInfo.versionCode);
        ((TextView)findViewById(R.id.appVersionLabel)).setText(versionMsg);

        //relaunch the app if the cloud provider is not initialized yet
        if (CloudProviderUtil.getInstance().hasYetToInitialize())
        {
            // Relaunches through the launcher intent with CLEAR_TOP and returns early, so neither
            // cached sign-in nor the Done-key handler below is set up on this instance.
            Intent mStartActivity = getBaseContext().getPackageManager()
                    .getLaunchIntentForPackage(getBaseContext().getPackageName());
            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mStartActivity);
            return;
        }


        // Cached sign-in needs three things: no restored sign-in in progress, the extra explicitly
        // false, and stored credentials. Its failure only unlocks the form and shows no message.
        if (!_signingIn && !getIntent().getBooleanExtra(EXTRA_DISABLE_CACHED_SIGNIN, true) && UserService.instance.hasCachedCredentials()) {
            showSigningInProgressbar(true);

            UserService.instance.authenticateUsingCachedCredentials(() -> {
                        new Handler(Looper.getMainLooper()).post(() -> {
                            setResult(RESULT_OK);
                            finish();
                        });
                        return null;
                    },
                    (error) -> {
                        new Handler(Looper.getMainLooper()).post(() -> showSigningInProgressbar(false));
                        return null;
                    });
        }
        if (getIntent().getExtras() != null)
        {
            // The Done key on the password field runs the same validation as the sign-in button,
            // but only when the launching intent carried extras.
            _password.setOnEditorActionListener((view, actionId, event) -> {
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    // Handle your custom logic for Done key
                    _loginButton.performClick();
                    return true;
                }
                return false;
            });
        }
    }

    @Override
    protected void onDestroy()
    {
        showSigningInProgressbar(false);
        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // While the provider is uninitialized the pending deep link stays in place, so a later
        // resume can still handle it.
        if (CloudProviderUtil.getInstance().hasYetToInitialize()) {
            return;
        }
        if (OpenUrlActivity.uri != null) {
            handleOpenURI(OpenUrlActivity.uri);
            // Cleared after handling so each link is processed once.
            OpenUrlActivity.uri = null;
        }
    }

    /**
     * Disables every input, including the provider toggle, while signing in. The button becomes
     * INVISIBLE and keeps its layout space, and the progress bar is GONE when idle.
     */
    void showSigningInProgressbar(boolean signingIn) {
        _username.setEnabled(!signingIn);
        _password.setEnabled(!signingIn);
        _forgotPasswordTextView.setEnabled(!signingIn);
        _signUpTextView.setEnabled(!signingIn);
        _cloudProviderToggle.setEnabled(!signingIn);
        _loginButton.setVisibility(signingIn ? View.INVISIBLE : View.VISIBLE);
        _loginProgressBar.setVisibility(signingIn ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBackPressed() {
        // With no fragments pushed, back leaves with RESULT_FIRST_USER, which the caller can tell
        // apart from a RESULT_OK sign-in.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            setResult(RESULT_FIRST_USER, new Intent());
            finish();
            return;
        }

        try {
            List<Fragment> currentFragmentList = getSupportFragmentManager().getFragments();
            // Takes the most recently added fragment and lets its navigation controller pop first.
            // If there is none, or it has nothing to pop, the default handling pops the fragment
            // back stack. findNavController throws IllegalStateException for a fragment outside a
            // NavHostFragment, and the catch falls back to the same default.
            Fragment currentFragment = currentFragmentList.isEmpty() ? null : currentFragmentList.get(currentFragmentList.size() - 1);
            if (currentFragment == null || !NavHostFragment.findNavController(currentFragment).popBackStack()) {
                super.onBackPressed();
            }
        } catch (IllegalStateException e) {
            //Swallow if lifecycle exception thrown
            super.onBackPressed();
        }
    }

    private void handleOpenURI(Uri deepLink) {
        // The action is the last path segment, or the host when the URI has no path. For example,
        // a URI whose host is user_reset_password_token and has no path gives that host as the
        // action.
        String action = deepLink.getLastPathSegment();
        if (action == null) action = deepLink.getHost();
        String queryString = deepLink.getEncodedQuery();
        String token[] = null;
        // The query must be exactly one pair keyed token: "token=abc" splits into ["token","abc"],
        // while "token=a=b" gives three parts and shows the error toast. A valid token with an
        // unrecognized action does nothing.
        if (queryString != null) token = queryString.split("=");

        if (token != null && token.length == 2 && token[0].equals("token")) {
            if (action.equals("user_sign_up_token")) {
                handleUserSignUpToken(token[1]);
            } else if (action.equals("user_reset_password_token")) {
                handleUserResetPasswordToken(token[1]);
            }
        } else {
            GarbeliaToast.show(this, getString(R.string.error_open_uri));
        }
    }

    private void handleUserSignUpToken(String signUpToken) {
        showSigningInProgressbar(true);

        // The password comes from the account-creation view model in this activity's scope. It is
        // present only if sign-up ran in this same activity instance, and is read before the pops
        // below, which destroy the account-creation container and so reset the view model.
        String password = new ViewModelProvider(this).get(AccountCreationViewModel.class).getData().getPassword();

        FragmentManager mgr = getSupportFragmentManager();
        // popBackStack is asynchronous, so the count does not shrink while looping and one pop is
        // queued per entry, which clears the whole stack.
        for (int i = 0; i < mgr.getBackStackEntryCount(); i++) {
            mgr.popBackStack();
        }

        // Account confirmation always goes through Ayla, whatever the toggle shows.
        CloudProviderUtil.getInstance().setNewProviderEnum(CloudProviderEnum.AYLA);
        CloudProviderUtil.getInstance().startUpProviderSession(getApplicationContext());

        UserService.instance.confirmAccount(signUpToken,
            () -> {
                // Prefills the username from saved preferences. It then logs in silently only when
                // both that email and the captured password are non-empty; otherwise the user
                // signs in by hand.
                showSigningInProgressbar(false);

                SharedPreferencesUtil prefUtil = new SharedPreferencesUtil(this);
                String email = prefUtil.getUsername();

                _username.setText(email);
                if (email != null && !email.isEmpty() && password != null && !password.isEmpty()) {
                    doLogin(email, password, false);
                }
                return null;
            },
            () -> {
                // Unlocks the form and explains the failed confirmation in a dialog with a single
                // OK button.
                showSigningInProgressbar(false);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setIcon(R.drawable.ic_icon_warning);
                builder.setTitle(R.string.error_sign_up_title);
                builder.setMessage(R.string.error_account_confirm_failed_plus);
                builder.setPositiveButton(android.R.string.ok, null);
                builder.show();
                return null;
            });
    }

    private void handleUserResetPasswordToken(String resetToken)
    {
        try {
            // Popping inclusively up to the first entry's id removes every pushed fragment. The
            // check matters because getBackStackEntryAt(0) needs a non-empty stack.
            if (getSupportFragmentManager().getBackStackEntryCount() > 0)
            {
                //Pop all the login related fragments from the stack
                getSupportFragmentManager().popBackStack(getSupportFragmentManager().getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }

            //for password reset, switch the provider to Ayla before starting the request
            CloudProviderUtil.getInstance().setNewProviderEnum(CloudProviderEnum.AYLA);
            CloudProviderUtil.getInstance().startUpProviderSession(getApplicationContext());

            pushFragment(new ResetPasswordFragment(resetToken));
        }
        catch (Exception e)
        {
            // Any exception from the pop, the provider switch or the fragment push ends in a toast
            // instead of the reset screen.
            e.printStackTrace();
            GarbeliaToast.show(this, getString(R.string.error_password_reset_failed));
        }
    }

    /* SessionManagerListener */

    @Override
    public void authorizationRefreshed(String sessionName, AylaAuthorization authorization) {
        // Persists each refreshed authorization through CachedAuthProvider.
        CachedAuthProvider.cacheAuthorization(this, authorization);
    }

    @Override
    public void sessionClosed(String sessionName, AylaError error) {
    }

    public void pushFragment(@NonNull Fragment fragment) {
        // Adds rather than replaces, so the login form stays underneath. The back-stack entry is
        // named after the fragment's class, and the four fades cover enter, exit, pop-enter and
        // pop-exit.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.abc_fade_in,
                R.anim.abc_fade_out,
                R.anim.abc_fade_in,
                R.anim.abc_fade_out);
        transaction.add(android.R.id.content, fragment).addToBackStack(fragment.getClass().getSimpleName()).commit();
    }

    @Override
    public void exitAccountCreationDialog() {
        // Pops only the top back-stack entry.
        getSupportFragmentManager().popBackStack();
    }
}
