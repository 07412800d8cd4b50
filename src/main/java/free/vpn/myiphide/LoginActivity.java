/*
 * Checks the email and password the user typed, sends them to the server through HttpTask, and on
 * success opens MainActivity and closes itself. While the request runs, the form is swapped for a
 * progress view. A server refusal or a lost connection shows a BaseLoginActivity dialog, and its
 * retry runs attemptLogin again with whatever is then in the fields.
 */
package free.vpn.myiphide;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

public class LoginActivity extends BaseLoginActivity {
  private AutoCompleteTextView mEmailView;
  private EditText mPasswordView;
  private View mProgressView, mLoginFormView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_login);

    mEmailView = findViewById(R.id.email);
    mPasswordView = findViewById(R.id.password);
    mProgressView = findViewById(R.id.login_progress);
    mLoginFormView = findViewById(R.id.login_form);
    // Fills in the stored email, which is empty after a logout.
    mEmailView.setText(Global.g_email);

    mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
        // Only the Done key submits. Returning false lets other keyboard actions, such as moving
        // focus, keep their default handling.
        if (id == EditorInfo.IME_ACTION_DONE) {
          attemptLogin();
          return true;
        }
        return false;
      }
    });
    findViewById(R.id.email_sign_in_button).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        attemptLogin();
      }
    });
  }

  /**
   * Only checks for an '@', so "a@b" passes and "ab" fails.
   */
  static boolean isEmailValid(String email) {
    return email.contains("@");
  }

  static void hideKeyboard(Activity activity) {
    // When nothing has focus there is no window token to use, so nothing is hidden.
    View view = activity.getCurrentFocus();
    if (view != null) {
      InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
  }

  /** Checks the fields, marking the first wrong one, then sends the login. */
  void attemptLogin() {
    // HttpTask clears httpTask when it finishes or is cancelled, so taps while a request is
    // running are ignored.
    if (httpTask != null) {
      return;
    }
    mEmailView.setError(null);
    mPasswordView.setError(null);
    // The email is trimmed but the password is not, so spaces in a password are kept.
    String email = mEmailView.getText().toString().trim();
    String password = mPasswordView.getText().toString();

    View focusView = null;
    // The password is checked before the email, so when both are empty, focusView ends on the
    // email field.
    if (TextUtils.isEmpty(password)) {
      mPasswordView.setError(getString(R.string.error_field_required));
      focusView = mPasswordView;
    }
    if (TextUtils.isEmpty(email)) {
      mEmailView.setError(getString(R.string.error_field_required));
      focusView = mEmailView;
    } else if (!isEmailValid(email)) {
      mEmailView.setError(getString(R.string.error_invalid_email));
      focusView = mEmailView;
    }
    if (focusView != null) {
      focusView.requestFocus();
      return;
    }

    hideKeyboard(this);
    // Hiding the form keeps it from being edited or sent twice. processResult, processError and
    // processFailure in BaseLoginActivity show it again.
    showProgress(true);
    // On success, HttpTask stores these credentials in Global and saves the settings before
    // processResult runs.
    httpTask = new HttpTask(email, password, this);
    httpTask.execute((Void) null);
  }

  @Override
  protected void tryAgain() {
    attemptLogin();
  }

  /** Logged in: back to the main screen. */
  @Override
  protected void processResult(String result) {
    super.processResult(result);
    Intent intent = new Intent(this, MainActivity.class);
    intent.setAction(Global.Action.NONE);
    startActivity(intent);
    // Finishing removes this screen, so Back from MainActivity does not return to it.
    finish();
  }

  @Override
  public void showProgress(boolean show) {
    mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
    mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
  }

  /** Opened with MODE=NOBACK, Back leaves the app instead of returning to the screen behind. */
  @Override
  public void onBackPressed() {
    if ("NOBACK".equals(getIntent().getStringExtra("MODE"))) {
      moveTaskToBack(true);
      return;
    }
    super.onBackPressed();
  }
}
