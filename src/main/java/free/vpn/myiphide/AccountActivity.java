/*
 * Shows the account in use, its license type and its end date, all taken from Global. Its one
 * button logs out: it clears the stored account fields, stops the VPN if it is running, saves the
 * settings and replaces this screen with the login screen.
 */
package free.vpn.myiphide;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class AccountActivity extends BaseLoginActivity implements View.OnClickListener {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_account);

    // With no email stored, the account shown is this device's id in upper case.
    String account = Global.g_email.isEmpty() ? Global.deviceId.toUpperCase() : Global.g_email;
    ((TextView) findViewById(R.id.account_email)).setText(getString(R.string.account_email, account));
    ((TextView) findViewById(R.id.account_license)).setText(getString(R.string.account_license, Global.g_license_type));
    ((TextView) findViewById(R.id.account_end_date)).setText(getString(R.string.account_end_date, Global.g_endDate));
    findViewById(R.id.logout).setOnClickListener(this);
  }

  /**
   * This screen sends no server request of its own, so a retry has nothing to repeat.
   */
  @Override protected void tryAgain() {
  }

  /** Logging out clears and saves the credentials, stops the VPN and opens the login screen. */
  @Override
  public void onClick(View v) {
    Global.g_email = "";
    Global.g_password = "";
    Global.g_license_type = "";
    Global.g_endDate = "";
    if (isServiceRunning()) {
      Global.g_is_enabled = Global.DISABLED;
      serviceStop();
    }
    // Saves the fields cleared above through Global.writeSettings.
    writeSettings();

    Intent intent = new Intent(this, LoginActivity.class);
    // With NOBACK, pressing Back on the login screen sends the app to the background, since this
    // screen is finished below and there is nothing to return to.
    intent.putExtra("MODE", "NOBACK");
    startActivity(intent);
    finish();
  }
}
