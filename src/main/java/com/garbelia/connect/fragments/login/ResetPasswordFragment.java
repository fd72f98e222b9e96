/*
 * Lets the user choose a new password and submits it with a token through
 * UserService.resetPassword. One TextWatcher is attached to both fields: on each edit it re-reads
 * both, flags labels and fields as activated when the password breaks the rules or the
 * confirmation differs, and enables OK only when both pass. Clicking OK rechecks the match, hides
 * OK and cancel behind a progress bar, and sends the request. Success swaps the form for a success
 * layout; failure restores the controls and shows a message chosen by error code. The token is
 * kept across recreation through the saved instance state.
 */
package com.garbelia.connect.fragments.login;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.garbelia.connect.R;
import com.garbelia.connect.model.FirebaseFunctions;
import com.garbelia.connect.presentation.GarbeliaToast;
import com.garbelia.connect.service.ResetPasswordErrorCode;
import com.garbelia.connect.service.UserService;

public class ResetPasswordFragment extends Fragment
{
  private static final String LOG_TAG = "Cul-ResetPasswordDialog";
  /**
   * Token sent along with the new password. It is set by the one-argument constructor and restored
   * in onCreate after recreation.
   */
  private String _token;

  public ResetPasswordFragment()
  {
    /* Required empty public constructor */
  }

  /**
   * The framework recreates fragments through the empty constructor, so a token given here would
   * be lost without the save and restore at the end of the class.
   */
  public ResetPasswordFragment(String token)
  {
    this._token = token;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View root = inflater.inflate(R.layout.fragment_login_reset_password, container, false);
    EditText passwordEditText = root.findViewById(R.id.passwordEditText);
    View passwordLabel = root.findViewById(R.id.passwordLabel);
    EditText confirmEditText = root.findViewById(R.id.confirmEditText);
    View confirmLabel = root.findViewById(R.id.confirmLabel);
    Button okButton = root.findViewById(R.id.ok);
    ImageButton cancel = root.findViewById(R.id.cancel_button);
    ProgressBar progressBar = root.findViewById(R.id.progress);
    View resetLayout = root.findViewById(R.id.resetPasswordLayout);
    View successLayout = root.findViewById(R.id.successLayout);
    FirebaseFunctions.getInstance().logScreenEvent("ResetPassword-EnterNewPassword");

    TextWatcher passwordTextWatcher = new TextWatcher()
    {
      // s is whichever field changed, but both fields are read fresh, so editing either one
      // re-evaluates the pair. When the changed field is empty, only OK is disabled and the
      // activated flags keep their previous values.
      public void afterTextChanged(Editable s)
      {
        // The OK button is enabled if the password is valid and both fields match.
        if (s.length() > 0)
        {
          String newPassword = passwordEditText.getText().toString();

          // Requires at least 8 characters, a lowercase and an uppercase ASCII letter, and a match
          // for the last pattern. For example, "Ab1" fails on length, so both labels and fields
          // are activated and OK stays disabled.
          boolean isPasswordValid =
            newPassword.length() >= 8 &&
              newPassword.matches(".*[a-z]+.*") &&
              newPassword.matches(".*[A-Z]+.*") &&
              newPassword.matches(".*[^[a-zA-Z]]+.*");

          boolean isMatched = newPassword.equals(confirmEditText.getText().toString());

          passwordLabel.setActivated(!isPasswordValid);
          passwordEditText.setActivated(!isPasswordValid);

          // The confirm field is flagged whenever the password itself is invalid, not only on a
          // mismatch. For example, a valid password with confirmation "Abc" leaves the password
          // unflagged but the confirmation flagged.
          confirmLabel.setActivated(!isPasswordValid || !isMatched);
          confirmEditText.setActivated(!isPasswordValid || !isMatched);

          okButton.setEnabled(isPasswordValid && isMatched);
        }
        else
        {
          // An empty entry is never valid.
          okButton.setEnabled(false);
        }
      }

      public void beforeTextChanged(CharSequence s, int start, int count, int after)
      {
      }

      public void onTextChanged(CharSequence s, int start, int before, int count)
      {
      }
    };

    passwordEditText.addTextChangedListener(passwordTextWatcher);
    confirmEditText.addTextChangedListener(passwordTextWatcher);

    // Initially, the button is not enabled.
    okButton.setEnabled(false);
    // The widgets are passed into the click handler because they are locals of onCreateView, not
    // fields.
    okButton.setOnClickListener(view -> onOkClicked(passwordEditText, confirmEditText, okButton, cancel, progressBar, resetLayout, successLayout, view));

    successLayout.findViewById(R.id.successButton).setOnClickListener(view -> getActivity().onBackPressed());

    cancel.setOnClickListener(view -> getActivity().onBackPressed());
    return root;
  }

  /**
   * Only the match is checked here. The password rules rest on the button's enabled state and on
   * the BadPassword error code handled below.
   */
  public void onOkClicked(EditText passwordEditText, EditText confirmEditText, Button ok, ImageButton cancel, ProgressBar progressBar, View resetLayout, View successLayout, View view)
  {
    String password = passwordEditText.getText().toString();
    String confirmPassword = confirmEditText.getText().toString();

    // Checked again at click time as a safeguard.
    if (!password.equals(confirmPassword))
    {
      GarbeliaToast.show(requireContext(), getString(R.string.password_no_match));
    }
    else
    {
      Log.d(LOG_TAG, "onClick: Change password");
      // This could take awhile. Inform the user.
      ok.setVisibility(View.INVISIBLE);
      // Cancel is hidden while the request runs, and either callback shows it again.
      cancel.setVisibility(View.GONE);
      progressBar.setVisibility(View.VISIBLE);

      UserService.instance.resetPassword(password,
        _token,
        () ->
        {
          // Success shows cancel again and replaces the form with the success layout, whose button
          // goes back just as cancel does.
          cancel.setVisibility(View.VISIBLE);
          resetLayout.setVisibility(View.GONE);
          successLayout.setVisibility(View.VISIBLE);
          return null;
        },
        (ResetPasswordErrorCode error) ->
        {
          // Returns early when the fragment is detached, since getString and requireContext need
          // an attached fragment.
          if (!isAdded()) return null;
          ok.setVisibility(View.VISIBLE);
          cancel.setVisibility(View.VISIBLE);
          progressBar.setVisibility(View.GONE);

          String message = getString(R.string.settings_update_password_unknown_error_msg);
          // BadPassword gets the password-requirements text; every other error code falls back to
          // the generic update-password message.
          if (error == ResetPasswordErrorCode.BadPassword)
          {
            message = getString(R.string.password_requirements);
          }
          GarbeliaToast.show(requireContext(), message);
          return null;
        });

    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    if (savedInstanceState != null)
    {
      // The key is the class's toString, such as "class com.garbelia...ResetPasswordFragment". It
      // must stay identical to the key used in onSaveInstanceState.
      _token = savedInstanceState.getString(ResetPasswordFragment.class.toString());
    }
  }


  @Override
  public void onSaveInstanceState(@NonNull Bundle outState)
  {
    super.onSaveInstanceState(outState);
    outState.putString(ResetPasswordFragment.class.toString(), _token);
  }
}
