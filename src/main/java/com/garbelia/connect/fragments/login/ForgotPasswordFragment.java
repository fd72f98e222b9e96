/*
 * Collects an email address, optionally prefilled from the fragment arguments, and asks
 * UserService to send a password-reset request for it. The reset button is enabled only while the
 * trimmed text matches Patterns.EMAIL_ADDRESS, and a click checks emptiness and format again
 * before doResetPassword runs. While the request is pending, the button is replaced by a progress
 * bar. On success the reset layout is swapped for a success message and the address is handed to
 * the login screen and shared preferences; on failure the button comes back and a toast is shown.
 * Both callbacks post their view changes to the main thread through a ThreadWrapper.
 */
package com.garbelia.connect.fragments.login;

import android.app.Service;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.garbelia.connect.LoginActivity;
import com.garbelia.connect.R;
import com.garbelia.connect.model.FirebaseFunctions;
import com.garbelia.connect.presentation.GarbeliaToast;
import com.garbelia.connect.service.UserService;
import com.garbelia.connect.util.SharedPreferencesUtil;
import com.garbelia.connect.util.ThreadWrapper;

public class ForgotPasswordFragment extends Fragment implements View.OnClickListener
{
  private static final String LOG_TAG = "Cul-ForgotPassFrag";
  private EditText _emailAddress;
  private ConstraintLayout _resetLayout;
  private ConstraintLayout _successLayout;
  private Button _resetPassword;
  private ProgressBar _resetProgressBar;
  private TextView _successMessage;
  /**
   * Address from the arguments. It is null when the no-argument factory was used, and the field
   * then starts empty.
   */
  private String mEmailAddress = null;
  /**
   * Used by both request callbacks to move their view updates onto the main thread.
   */
  private ThreadWrapper _threadWrapper = new ThreadWrapper();

  // Argument key for the email address
  private static final String ARG_PARAM1 = "email_address";


  public ForgotPasswordFragment()
  {
    // Required empty public constructor
  }

  /**
   * Use this factory method to create a new instance of this fragment.
   *
   * @param email_address Parameter 1.
   * @return A new instance of fragment ForgotPasswordFragment.
   */
  public static ForgotPasswordFragment newInstance(String email_address)
  {
    ForgotPasswordFragment fragment = new ForgotPasswordFragment();
    Bundle args = new Bundle();
    args.putString(ARG_PARAM1, email_address);
    fragment.setArguments(args);
    return fragment;
  }

  public static ForgotPasswordFragment newInstance()
  {
    ForgotPasswordFragment fragment = new ForgotPasswordFragment();
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // Arguments are read before super.onCreate. The value is used only later, in onCreateView, to
    // prefill the field.
    if (getArguments() != null)
    {
      mEmailAddress = getArguments().getString(ARG_PARAM1);
    }
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    Log.i(LOG_TAG, "onCreateView:");
    FirebaseFunctions.getInstance().logScreenEvent("ResetPassword-EnterEmail");
    // Inflate the layout for this fragment
    View root = inflater.inflate(R.layout.fragment_login_forgot_password, container, false);

    // Get a reference to our layouts
    _resetLayout = root.findViewById(R.id.resetLayout);
    _successLayout = root.findViewById(R.id.successLayout);

    View cancel = root.findViewById(R.id.cancel_button);
    cancel.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        Log.i(LOG_TAG, "X cancel pressed");
        getActivity().onBackPressed();
      }
    });

    _emailAddress = root.findViewById(R.id.userEmailEditText);
    _emailAddress.setText(mEmailAddress == null ? "" : mEmailAddress.trim());

    _emailAddress.addTextChangedListener(new TextWatcher()
    {
      public void afterTextChanged(Editable s)
      {
        // When the text becomes empty, the enabled state is left as it was; the click handler
        // still rejects an empty address with its own message.
        if (s.length() > 0)
        {
          // _resetPassword is assigned further down. This works because the watcher is added after
          // the prefill setText, so it first fires on user edits, after onCreateView has finished.
          _resetPassword.setEnabled(Patterns.EMAIL_ADDRESS.matcher(_emailAddress.getText().toString().trim()).matches());
        }
      }

      public void beforeTextChanged(CharSequence s, int start, int count, int after)
      {
      }

      public void onTextChanged(CharSequence s, int start, int before, int count)
      {

      }
    });

    _resetProgressBar = root.findViewById(R.id.resetProgressBar);

    _resetPassword = root.findViewById(R.id.buttonReset);
    _resetPassword.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        String userInput = _emailAddress.getText().toString().trim();
        Log.i(LOG_TAG, "onClick: Reset password pressed for " + userInput);

        // These are the same checks as the enabling logic, in order: empty input gets its own
        // message before the format test.
        if (userInput.isEmpty())
        {
          GarbeliaToast.show(requireContext(), getString(R.string.email_not_provided_popupMsg));
        }
        else if (!Patterns.EMAIL_ADDRESS.matcher(userInput).matches())
        {
          GarbeliaToast.show(requireContext(), getString(R.string.invalid_email));
        }
        else
        {
          doResetPassword();
        }
      }
    });

    // Enable only if a valid email address is present.
    _resetPassword.setEnabled(Patterns.EMAIL_ADDRESS.matcher(_emailAddress.getText().toString().trim()).matches());

    _successMessage = root.findViewById(R.id.successMessage);

    return root;
  }

  /**
   * Hides the keyboard and swaps the button for the progress bar before starting the request. The
   * button stays hidden until the failure callback restores it.
   */
  private void doResetPassword()
  {
    // A username has been provided. Disable the button and present a progress bar
    InputMethodManager imm = (InputMethodManager) LoginActivity.getInstance().getSystemService(Service.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(_emailAddress.getWindowToken(), 0);
    _resetPassword.setVisibility(View.GONE);
    _resetProgressBar.setVisibility(View.VISIBLE);

    // Handle the gory details
    String email = _emailAddress.getText().toString().trim();
    // The application context is captured now so the success callback can build
    // SharedPreferencesUtil even if the fragment has been detached by then.
    Context appContext = requireContext().getApplicationContext();
    UserService.instance.requestPasswordReset(email,
      () ->
      {
        _threadWrapper.startTaskOnMainThread(() ->
        {
          // The fragment may be gone when the request finishes. Returning early avoids touching
          // views or calling getString on a detached fragment.
          if (!isAdded()) return;
          // We're back. Deal with the thread.
          _resetLayout.setVisibility(View.GONE);
          _successLayout.setVisibility(View.VISIBLE);
          _successMessage.setText(String.format(getString(R.string.reset_successful), email));
        });
        // The main page may need the user name later
        LoginActivity.getInstance().setUserNameEditText(email);

        // Take advantage of the entered username so the user does not need to retype multiple times.
        SharedPreferencesUtil preference = new SharedPreferencesUtil(appContext);
        // The username is stored outside the posted isAdded-guarded block, so it is saved whatever
        // state the fragment is in.
        preference.setUsername(email);

        // The callbacks are value-returning lambdas, so each one ends with return null.
        return null;
      },
      // Failure?
      () ->
      {
        _threadWrapper.startTaskOnMainThread(() ->
        {
          if (!isAdded()) return;
          // We're back. Deal with the thread.
          _resetPassword.setVisibility(View.VISIBLE);
          _resetProgressBar.setVisibility(View.GONE);
          // requireContext would throw on a detached fragment; the isAdded check above rules that
          // out.
          GarbeliaToast.show(requireContext(),
            getString(R.string.error_password_reset_failed));
        });
        return null;
      });

  }

  @Override
  public void onClick(View v)
  {

  }

  @Override
  public void onResume()
  {
    Log.i(LOG_TAG, "onResume:");
    super.onResume();
  }
}
