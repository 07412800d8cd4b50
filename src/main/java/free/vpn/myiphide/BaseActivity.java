package free.vpn.myiphide;

import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Global.Path.files is empty only until the first screen of the process has started.
    if (Global.Path.files.isEmpty()) {
      startUp();
    }
  }

  /**
   * Fills Global once per process, before any screen uses it: paths, device id, version, the saved
   * settings and the server list. The network receiver lives as long as the process.
   */
  private void startUp() {
    Global.Path.app = getApplicationInfo().nativeLibraryDir;
    Global.Path.files = Utils.getFilesPath(this);
    String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    Global.deviceId = id == null ? "" : id;
    try {
      PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
      Global.g_version = info.versionName;
      Global.g_ver_code = String.valueOf(info.versionCode);
    } catch (PackageManager.NameNotFoundException e) {
      Global.g_version = "";
      Global.g_ver_code = "";
    }
    Global.readSettings(this);
    Global.loadProxyList();

    getApplicationContext().registerReceiver(new NetworkChangeReceiver(),
            new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
  }

  void writeSettings() {
    Global.writeSettings(this);
  }

  void saveLatency() {
    Global.saveLatency(this);
  }
}
