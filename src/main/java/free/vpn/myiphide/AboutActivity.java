/*
 * Shows the about screen and fills its version line with the version name that BaseActivity's
 * start-up read from the package.
 */
package free.vpn.myiphide;

import android.os.Bundle;
import android.widget.TextView;

public class AboutActivity extends BaseActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_about);
    ((TextView) findViewById(R.id.about_version)).setText(getString(R.string.about_version, Global.g_version));
  }
}
