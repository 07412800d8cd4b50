package free.vpn.myiphide;

import android.os.Build;
import android.util.Log;

import java.io.IOException;

/**
 * Starts the helper programs. Its name hides java.lang.System in this package, so the one member
 * of that class that the package uses is handed on here.
 */
class System {
  private static final String TAG = "MIH_System";

  /** Starts a command line (split on white space) and returns without waiting for it. */
  static void exec(String command) {
    try {
      Runtime.getRuntime().exec(command);
    } catch (IOException e) {
      Log.e(TAG, "cannot run " + command, e);
    }
  }

  /** The device's preferred ABI, e.g. "arm64-v8a" or "x86_64". */
  static String getABI() {
    return Build.SUPPORTED_ABIS[0];
  }

  static long currentTimeMillis() {
    return java.lang.System.currentTimeMillis();
  }
}
