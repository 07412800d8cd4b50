package free.vpn.myiphide;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import appserver.AppServer;
import host.Host;
import host.ShadowVpnServiceBuilder;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

/**
 * Each test starts as a new process of the app would: Global as the class loader leaves it, the
 * host's part done (stubs/host) and the server stand-in running on the address the app is set to.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
  AppServer server;
  MyIPHideService service;

  @Before
  public void newProcess() throws Exception {
    Global.Path.app = "";
    Global.Path.files = "";
    Global.deviceId = "";
    Global.g_proxies_all.clear();
    Global.g_active_proxy = null;
    Global.g_is_enabled = 0;
    Global.g_premium = false;
    Global.noNetwork = false;
    Global.playEdition = false;
    NetworkChangeReceiver.timer = null;
    NetworkChangeReceiver.networkRecover = false;
    setStatic(MainActivity.class, "checkedEndDate", false);
    setStatic(MainActivity.class, "checkedUpdate", true);
    setStatic(MyIPHideService.class, "vpnError", false);
    setStatic(MyIPHideService.class, "vpnRestart", false);
    ShadowVpnServiceBuilder.reset();
    // Each frame of the endless connecting ring moves the clock on, in idle() too, for as long as
    // a background request takes: keep that step small so timers fire when the test moves the clock.
    ShadowChoreographer.setFrameDelay(Duration.ofMillis(1));
    int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.server_url)).getPort();
    server = AppServer.start(port, Paths.get("stubs/server"), Paths.get("target/test-reports.txt"));
    service = Host.install();
  }

  @After
  public void endProcess() throws Exception {
    settle();
    if (service != null) {
      service.killProcesses();
    }
    server.stop();
  }

  /** Waits for the service's own threads (helper start, descriptor hand-over) to end. */
  static void settle() throws Exception {
    for (Thread t : Thread.getAllStackTraces().keySet()) {
      if (Arrays.toString(t.getStackTrace()).contains("MyIPHideService")) {
        t.join(5000);
      }
    }
  }

  static void setStatic(Class<?> cls, String name, Object value) throws Exception {
    Field field = cls.getDeclaredField(name);
    field.setAccessible(true);
    field.set(null, value);
  }

  /** Runs the main looper, giving background tasks time, until the condition holds (10 s). */
  static void waitFor(BooleanSupplier condition) {
    long end = java.lang.System.currentTimeMillis() + 10000;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) {
        return;
      }
      if (java.lang.System.currentTimeMillis() > end) {
        throw new AssertionError("timed out");
      }
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  static <T extends android.app.Activity> T start(Class<T> cls, Intent intent) {
    ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
    shadowOf(Looper.getMainLooper()).idle();
    return controller.get();
  }

  static AlertDialog dialog() {
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }
}
