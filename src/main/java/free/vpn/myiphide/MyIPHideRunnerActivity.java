package free.vpn.myiphide;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.widget.Toast;

/**
 * Opened by MyIPHideService when it is asked to connect without the VPN permission: gets the
 * permission, has the main screen start the VPN again, and closes.
 */
public class MyIPHideRunnerActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Intent intent = VpnService.prepare(this);
    if (intent != null) {
      startActivityForResult(intent, Global.REQUEST_CONNECT);
    } else {
      onActivityResult(Global.REQUEST_CONNECT, RESULT_OK, null);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (resultCode == RESULT_OK) {
      Intent intent = new Intent(this, MainActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.setAction(Global.Action.RESTART);
      startActivity(intent);
    } else {
      Toast.makeText(this, R.string.vpn_permission_needed, Toast.LENGTH_LONG).show();
    }
    finish();
  }
}
