/*
 * Shows one checkbox bound to Global.g_auto_start. It starts from the stored value, and each click
 * copies the new checked state back and persists it with writeSettings.
 */
package free.vpn.myiphide;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

public class SettingsActivity extends BaseActivity implements View.OnClickListener {
  private CheckBox autoRun;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_settings);

    autoRun = findViewById(R.id.auto_run);
    autoRun.setChecked(Global.g_auto_start);

    autoRun.setOnClickListener(this);
  }

  @Override
  public void onClick(View v) {
    if (autoRun == v) {
      Global.g_auto_start = autoRun.isChecked();
      writeSettings();
    }
  }
}
