/*
 * Tests connecting, disconnecting and reconnecting through MyIPHideService with real helper
 * processes (t2s and dns), whose pids sit in .pid files under Global.Path.files. opened seeds a
 * two-server list, builds MainActivity, hands queued start intents to the service and records each
 * state the service reports into states. connected presses Connect with VPN consent granted in
 * advance, and up waits for the n-th interface establish plus the descriptor send to the helper.
 * Failures are simulated by killing a helper, writing 407 into status.txt or switching
 * connectivity. Intents the app starts, such as RESTART and STOP, are found with next and handed
 * to the main screen through deliver.
 */
package free.vpn.myiphide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import host.Host;
import host.ShadowLocalSocket;
import host.ShadowVpnServiceBuilder;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVpnService;

public class VpnTest extends AppTest {
  static final String LIST = "127.0.0.2#vpn#United States, New York#2099-12-31#120#us1#0#0#1\n"
          + "127.0.0.7#vpn#Japan, Tokyo#2099-12-31#0#jp1#0#0#0\n";
  final Context app = RuntimeEnvironment.getApplication();
  /**
   * Filled by the service callback; a CopyOnWriteArrayList gives each read a snapshot even while a
   * callback appends.
   */
  final List<Integer> states = new CopyOnWriteArrayList<>();
  /**
   * Kept so deliver and connect can pause, recreate or feed new intents to the same main screen.
   */
  ActivityController<MainActivity> ctl;

  /** Settings saved by an earlier run: the list and its free server us1 as the active one. */
  static void savedList() {
    RuntimeEnvironment.getApplication().getSharedPreferences("com.didsoft.myiphide.prefsFile", 0).edit()
            .putString("ProxyList", LIST).putString("ProxyIP", "127.0.0.2").commit();
  }

  MainActivity opened() {
    // Cleared first so that up sees only descriptors sent during this test.
    ShadowLocalSocket.lastFdsForSend = null;
    savedList();
    ctl = Robolectric.buildActivity(MainActivity.class).setup();
    // Runs work the screen posted during setup before its start intents reach the service.
    idle(0);
    Host.deliverStartedServices(service);
    service.callbacks.register(new IMyIPHideCallback.Stub() {
      @Override
      public void stateChanged(int state, String msg) {
        states.add(state);
      }
    });
    return ctl.get();
  }

  MainActivity connected() {
    ShadowVpnService.setPrepareResult(null);
    MainActivity main = opened();
    main.findViewById(R.id.btn_connect).performClick();
    up(1);
    idle(1);
    return main;
  }

  /** Connected for the n-th time, the tunnel helper holding the interface. */
  void up(int n) {
    // Each establish raises establishCount, so n tells the first connect from a reconnect; the
    // descriptor send shows the helper got the interface.
    waitFor(() -> ShadowVpnServiceBuilder.establishCount == n && service.state == Global.State.CONNECTED
            && ShadowLocalSocket.lastFdsForSend != null);
    // Cleared so the next up waits for a fresh send.
    ShadowLocalSocket.lastFdsForSend = null;
  }

  static void idle(int seconds) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
  }

  static String status(Activity main) {
    return ((TextView) main.findViewById(R.id.main_status)).getText().toString();
  }

  static String pid(String name) {
    return Utils.readFile(Global.Path.files + "/" + name + ".pid");
  }

  static boolean alive(String pid) {
    // Gives false both for an exited process and for a pid the system no longer knows.
    return ProcessHandle.of(Long.parseLong(pid)).map(ProcessHandle::isAlive).orElse(false);
  }

  /** The next activity the app started with this action or class; null when none. */
  static Intent next(String what) {
    // Intents that match neither are consumed and lost, so call order matters when several are
    // expected.
    Intent i;
    do {
      i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    } while (i != null && !what.equals(i.getAction())
            && !(i.getComponent() != null && what.equals(i.getComponent().getClassName())));
    return i;
  }

  /** Hands the main screen (singleTask, open) the intent the app started with this action. */
  void deliver(String action) {
    // Pause, newIntent and resume deliver the intent through onNewIntent to the screen already
    // open.
    ctl.pause().newIntent(next(action)).resume();
  }

  void network(boolean on) {
    ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    // on gives an active connected Wi-Fi network, off gives none; the broadcast reaches the app's
    // receiver and idle(0) runs it.
    shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    idle(0);
  }

  @Test
  public void connect() {
    MainActivity main = connected();
    waitFor(() -> !pid("t2s").isEmpty() && !pid("dns").isEmpty());
    assertEquals(3, Global.g_is_enabled);
    assertEquals(1, Global.g_connected_times);
    // The tunnel gets a single address and the bypass routes unchanged, while the app's own
    // package and a torrent client package are kept out of it.
    assertEquals("[10.9.0.1/24]", ShadowVpnServiceBuilder.addresses.toString());
    // The loopback proxy lies in no bypass route, so every route goes in as it is.
    assertEquals(Arrays.asList(main.getResources().getStringArray(R.array.bypass_private_route)),
            ShadowVpnServiceBuilder.routes);
    assertTrue(ShadowVpnServiceBuilder.disallowedApps.containsAll(Arrays.asList(
            main.getPackageName(), "com.bittorrent.client")));
    assertEquals(Arrays.asList(1, 2), states);
    NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
    // One notification stands for the running service.
    assertEquals(1, shadowOf(nm).getAllNotifications().size());
    // The screen created again (rotation) keeps the running helpers.
    String t2s = pid("t2s"), dns = pid("dns");
    // recreate destroys and rebuilds the activity; the helper pids must stay alive and the service
    // connected.
    ctl.recreate();
    idle(1);
    assertTrue(alive(t2s) && alive(dns));
    assertEquals(Global.State.CONNECTED, service.state);
  }

  @Test
  public void refuse() {
    MainActivity main = opened();
    main.findViewById(R.id.btn_connect).performClick();
    ShadowActivity.IntentForResult asked;
    do {
      // Skips other activities started for result until the VPN consent request.
      asked = shadowOf(main).getNextStartedActivityForResult();
    } while (asked.requestCode != Global.REQUEST_CONNECT);
    // Refusing consent leaves the app disabled and the service in state 0.
    shadowOf(main).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
    assertEquals(0, Global.g_is_enabled);
    assertEquals(main.getString(R.string.main_not_enabled), status(main));
    assertEquals(0, service.state);
  }

  @Test
  public void stop() {
    MainActivity main = connected();
    waitFor(() -> !pid("t2s").isEmpty() && !pid("dns").isEmpty());
    String t2s = pid("t2s"), dns = pid("dns");
    main.findViewById(R.id.btn_connect).performClick();
    // Connect on a running tunnel asks for confirmation; accepting kills both helpers and the
    // service reports two more states before STOPPED.
    dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    waitFor(() -> !alive(t2s) && !alive(dns) && service.state == Global.State.STOPPED);
    assertEquals(Arrays.asList(1, 2, 3, 4), states);
    assertEquals(0, Global.g_is_enabled);
    assertEquals(main.getString(R.string.main_not_enabled), status(main));
  }

  @Test
  public void dies() {
    connected();
    waitFor(() -> !pid("t2s").isEmpty());
    // After t2s is killed from outside, the app clears its pid file.
    ProcessHandle.of(Long.parseLong(pid("t2s"))).get().destroy();
    waitFor(() -> pid("t2s").isEmpty());
    // Five seconds later the service reports REACTIVATE, and three more seconds bring the second
    // establish.
    idle(5);
    waitFor(() -> states.contains(Global.State.REACTIVATE));
    idle(3);
    up(2);
  }

  MainActivity refused407(boolean paid) throws Exception {
    if (paid) {
      // A paid license with an EndDate still ahead.
      app.getSharedPreferences("com.didsoft.myiphide.prefsFile", 0).edit()
              .putString("License", "paid").putString("EndDate", "2099-12-31").commit();
    }
    MainActivity main = connected();
    // The helper writes the proxy's reply code to status.txt; a 407 there turns the main screen to
    // FORBIDDEN407 with a dialog.
    Files.write(new File(Global.Path.files, "status.txt").toPath(), "407".getBytes());
    idle(5);
    waitFor(() -> main.state == Global.State.FORBIDDEN407);
    assertTrue(dialog().isShowing());
    return main;
  }

  @Test
  public void free407() throws Exception {
    MainActivity main = refused407(false);
    // Free users see the suspend message, whereas paid ones see please_logout.
    assertEquals(main.getString(R.string.error_suspend), status(main));
  }

  @Test
  public void paid407() throws Exception {
    MainActivity main = refused407(true);
    assertEquals(main.getString(R.string.please_logout), status(main));
  }

  @Test
  public void network() {
    MainActivity main = connected();
    // Off then on; five seconds later the app starts a RESTART intent that reconnects through a
    // second establish.
    network(false);
    network(true);
    idle(5);
    deliver(Global.Action.RESTART);
    up(2);
    // Off, on, off leaves the network down, so after five seconds a STOP intent comes instead and
    // the status reads network unavailable.
    network(false);
    network(true);
    network(false);
    idle(5);
    deliver(Global.Action.STOP);
    waitFor(() -> service.state == Global.State.STOPPED);
    idle(0);
    assertEquals(main.getString(R.string.network_unavailable), status(main));
  }

  @Test
  public void autoRun() {
    ShadowVpnService.setPrepareResult(null);
    savedList();
    Activity settings = start(SettingsActivity.class, null);
    // With auto-run off, boot completion starts nothing.
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    idle(0);
    assertNull(next(Global.Action.RESTART));
    // Once auto_run is on, the next boot starts MainActivity with RESTART, which connects.
    settings.findViewById(R.id.auto_run).performClick();
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    idle(0);
    start(MainActivity.class, next(Global.Action.RESTART));
    up(1);
  }

  @Test
  public void runner() throws Exception {
    opened();
    // A start through the service's binder rather than the screen opens MyIPHideRunnerActivity to
    // ask for VPN consent.
    service.binder.start("127.0.0.2", "us1", "", Global.g_proxy_auth);
    Intent i = next(MyIPHideRunnerActivity.class.getName());
    MyIPHideRunnerActivity runner = Robolectric.buildActivity(MyIPHideRunnerActivity.class, i).setup().get();
    Intent asked = shadowOf(runner).getNextStartedActivityForResult().intent;
    // Clearing the prepare result before granting lets the app's later prepare call find consent
    // already given.
    ShadowVpnService.setPrepareResult(null);
    shadowOf(runner).receiveResult(asked, Activity.RESULT_OK, null);
    // The runner finishes after consent, and a RESTART intent carries the start to the main
    // screen.
    assertTrue(runner.isFinishing());
    deliver(Global.Action.RESTART);
    up(1);
  }
}
