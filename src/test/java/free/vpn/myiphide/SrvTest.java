/*
 * Drives the app's activities and service against a local server that AppServer serves from
 * stubs/server, and checks server list loading, login and logout, server checks, update prompts
 * and purchase reports. Each test seeds the app's shared preferences (saved() adds the list with
 * us1 as active server), opens activities with the inherited start, then uses waitFor until
 * background requests finish. Results are read from prefs, Global fields, dialogs and toasts.
 * launch and connect bring MainActivity up to a running tunnel, while idle and press move the main
 * looper so delayed and posted work runs. Stopping the server and calling restart lets one test
 * switch between an unreachable and a reachable server.
 */
package free.vpn.myiphide;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import appserver.AppServer;
import host.Host;
import host.ShadowVpnServiceBuilder;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

/** What the app does with its server stand-in: list, login, account, checks, version, report. */
public class SrvTest extends AppTest {
  /**
   * The same preferences file the app reads and writes; mode 0 is MODE_PRIVATE.
   */
  static SharedPreferences prefs() {
    return RuntimeEnvironment.getApplication().getSharedPreferences("com.didsoft.myiphide.prefsFile", 0);
  }

  /** Settings of an earlier run: the list with its free server us1 active. */
  static SharedPreferences.Editor saved() {
    return prefs().edit().putString("ProxyList", VpnTest.LIST).putString("ProxyIP", "127.0.0.2");
  }

  static void idle(int s) {
    // Runs the main-looper tasks due within s seconds of simulated time, so delayed checks and
    // retries fire without real waiting.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s));
  }

  static String str(int id) {
    return RuntimeEnvironment.getApplication().getString(id);
  }

  static String msg() {
    // Fails with a NullPointerException when dialog() gives null, that is when no dialog is open.
    return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
  }

  static void press(int button) {
    // Idling after the click lets work that the button handler posts to the main looper run before
    // the test checks its effects.
    dialog().getButton(button).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The last activity the app started. */
  static Intent next(Activity a) {
    // Each call consumes the intent it returns and gives null once none is left.
    return shadowOf(a).getNextStartedActivity();
  }

  static String cls(Intent i) {
    // Throws when the intent has no component, as with an action-only intent.
    return i.getComponent().getClassName();
  }

  void restart() throws Exception {
    // Reuses the port of the app's server URL, so the app reaches the new server with no other
    // change.
    int port = Uri.parse(str(R.string.server_url)).getPort();
    // Report lines the app posts end up in target/test-reports.txt, which report() reads back.
    server = AppServer.start(port, Paths.get("stubs/server"), Paths.get("target/test-reports.txt"));
  }

  MainActivity launch() {
    // A null prepare result makes VpnService.prepare treat VPN permission as already granted, so
    // no consent screen interrupts the connect.
    ShadowVpnService.setPrepareResult(null);
    MainActivity m = start(MainActivity.class, null);
    // Starting MainActivity queues startService intents; the service only acts on them once they
    // are handed to onStartCommand here.
    Host.deliverStartedServices(service);
    m.findViewById(R.id.btn_connect).performClick();
    return m;
  }

  MainActivity connect() throws Exception {
    MainActivity m = launch();
    // Besides CONNECTED, waits for a non-empty t2s pid file, so the helper process is up before
    // the test goes on.
    waitFor(() -> service.state == Global.State.CONNECTED && !VpnTest.pid("t2s").isEmpty());
    settle();
    idle(1);
    return m;
  }

  static int rows(IPListActivity a, int page) {
    // Pages are taken by index, so this relies on the fragment manager listing the list fragments
    // in page order.
    Fragment f = a.getSupportFragmentManager().getFragments().get(page);
    return ((ListFragment) f).ipListView.getAdapter().getCount();
  }

  @Test
  public void list() throws Exception {
    IPListActivity a = start(IPListActivity.class, null);
    // httpTask going back to null marks the list request as finished.
    waitFor(() -> a.httpTask == null);
    String file = Files.readString(Paths.get("stubs/server/servers.txt"));
    assertEquals(file, Global.g_proxyListText);
    assertEquals(file, prefs().getString("ProxyList", ""));
    assertNotNull(prefs().getString("ReloadTime", null));
    assertEquals("free", Global.g_license_type);
    assertEquals("127.0.0.1", prefs().getString("RealIP", ""));
    // All 8 servers are parsed, and the two pages split them 5 and 3.
    assertEquals(8, Global.g_proxies_all.size());
    assertEquals(5, rows(a, 0));
    assertEquals(3, rows(a, 1));
    // Closes the dialog left open after the first load, so the next msg() reads the error dialog.
    press(AlertDialog.BUTTON_NEGATIVE);
    server.stop();
    // With the server down the update fails: the dialog reports the server as unreachable and the
    // first page is emptied rather than keeping its old rows.
    a.onOptionsItemSelected(new RoboMenuItem(R.id.action_update));
    waitFor(() -> a.httpTask == null);
    assertEquals(str(R.string.error_server_unreachable), msg());
    assertEquals(0, rows(a, 0));
    restart();
    // The positive button retries against the restarted server, which refills the first page.
    press(AlertDialog.BUTTON_POSITIVE);
    waitFor(() -> rows(a, 0) == 5);
  }

  @Test
  public void relogin() throws Exception {
    saved().commit();
    MainActivity m = connect();
    waitFor(() -> m.httpTask == null);
    // After vpnDie and three simulated seconds the service is CONNECTED again through a second
    // establish, and the license stored after logging in again is still free.
    service.vpnDie();
    idle(3);
    waitFor(() -> m.httpTask == null && service.state == Global.State.CONNECTED);
    assertEquals(2, ShadowVpnServiceBuilder.establishCount);
    assertEquals("free", prefs().getString("License", ""));
  }

  @Test
  public void login() {
    LoginActivity a = start(LoginActivity.class, new Intent().putExtra("MODE", "NOBACK"));
    EditText e = a.findViewById(R.id.email), p = a.findViewById(R.id.password);
    View go = a.findViewById(R.id.email_sign_in_button), progress = a.findViewById(R.id.login_progress);
    // An empty form sets the required-field error on both inputs.
    go.performClick();
    assertEquals(str(R.string.error_field_required), e.getError().toString());
    assertEquals(str(R.string.error_field_required), p.getError().toString());
    e.setText("a.b.c");
    p.setText("pw");
    // An address without @ fails the email check, while the now-filled password shows no error.
    go.performClick();
    assertEquals(str(R.string.error_invalid_email), e.getError().toString());
    assertNull(p.getError());
    e.setText("a@b.c");
    // A well-formed pair shows the progress view while the request runs; the server refuses it, so
    // progress hides, an incorrect-login dialog opens and no email is kept.
    go.performClick();
    assertEquals(View.VISIBLE, progress.getVisibility());
    waitFor(() -> a.httpTask == null);
    assertEquals(str(R.string.error_incorrect_login), msg());
    assertEquals(View.GONE, progress.getVisibility());
    assertEquals("", Global.g_email);
    // In NOBACK mode back does not finish the login screen.
    a.onBackPressed();
    assertFalse(a.isFinishing());
  }

  @Test
  public void account() throws Exception {
    saved().putString("Email", "a@b.c").putString("Password", "pw").putString("License", "free").commit();
    MainActivity m = connect();
    m.onOptionsItemSelected(new RoboMenuItem(R.id.action_logout));
    AccountActivity a = start(AccountActivity.class, next(m));
    TextView email = a.findViewById(R.id.account_email);
    assertEquals("Account: a@b.c", email.getText().toString());
    // Logout stops the service and stores empty strings for Email and Password; the null defaults
    // below tell a stored empty value apart from a removed key.
    a.findViewById(R.id.logout).performClick();
    waitFor(() -> service.state == Global.State.STOPPED);
    assertEquals("", prefs().getString("Email", null));
    assertEquals("", prefs().getString("Password", null));
    Intent i = next(a);
    assertEquals(LoginActivity.class.getName(), cls(i));
    // The login screen opens in NOBACK mode, which the login test shows cannot be left with back.
    assertEquals("NOBACK", i.getStringExtra("MODE"));
  }

  @Test
  public void check() throws Exception {
    saved().commit();
    // With the server down during connect, the check of us1 fails and the change-server dialog
    // names US1 as down.
    server.stop();
    MainActivity m = connect();
    waitFor(() -> m.changeServerDlg != null);
    assertEquals("US1: " + str(R.string.main_server_down), msg());
    restart();
    // Once the server is back, an ok reply for jp1 plus one second clears changeServerDlg and
    // hides the dialog.
    m.processIp("jp1=ok.127.0.0.7");
    idle(1);
    waitFor(() -> m.changeServerDlg == null);
    assertFalse(dialog().isShowing());
    // An empty result for us1 raises the dialog again; accepting it stops the service and opens
    // the server list.
    m.processIp("us1=");
    press(AlertDialog.BUTTON_POSITIVE);
    waitFor(() -> service.state == Global.State.STOPPED);
    assertEquals(IPListActivity.class.getName(), cls(next(m)));
  }

  @Test
  public void version() throws Exception {
    // checkedUpdate is static and survives between starts, so it is reset before each start to
    // make MainActivity check for an update again.
    setStatic(MainActivity.class, "checkedUpdate", false);
    MainActivity m = start(MainActivity.class, null);
    waitFor(() -> m.updateTask == null);
    // The server's version, 2.0.0, matches the installed one, so no dialog opens.
    assertNull(dialog());
    setStatic(MainActivity.class, "checkedUpdate", false);
    // Lowering the installed versionName to 1.9 makes 2.0.0 newer, so the next start shows the
    // update dialog naming it.
    shadowOf(m.getPackageManager()).getInternalMutablePackageInfo(m.getPackageName()).versionName = "1.9";
    MainActivity n = start(MainActivity.class, null);
    waitFor(() -> n.updateTask == null);
    assertTrue(msg().contains(": 2.0.0"));
    press(AlertDialog.BUTTON_POSITIVE);
    assertEquals("https://vpn-app.example/download/", next(n).getDataString());
  }

  @Test
  public void report() throws Exception {
    Global.playEdition = true;
    PricingActivity p = start(PricingActivity.class, null);
    p.findViewById(R.id.radio_12months).performClick();
    View buy = p.findViewById(R.id.pricing_buy);
    // The first buy click comes with the email field empty; the second, with an email, leads to
    // the dialog accepted below.
    buy.performClick();
    ((EditText) p.findViewById(R.id.email)).setText("a@b.c");
    buy.performClick();
    idle(2);
    press(AlertDialog.BUTTON_POSITIVE);
    // After acceptance the activity finishes, a report_sent toast shows, and the server's report
    // file gets a new last line whose second-to-last tab field is the email.
    waitFor(p::isFinishing);
    assertEquals(str(R.string.report_sent), ShadowToast.getTextOfLatestToast());
    List<String> lines = Files.readAllLines(Paths.get("target/test-reports.txt"));
    assertTrue(lines.get(lines.size() - 1).endsWith("\ta@b.c\tmih12-2.0.0.1"));
    // With the server stopped, the failed-order report goes out as a SENDTO mail intent instead.
    server.stop();
    PricingActivity q = start(PricingActivity.class, null);
    q.orderFailReport("mih6");
    waitFor(q::isFinishing);
    Intent mail = next(q);
    assertEquals(Intent.ACTION_SENDTO, mail.getAction());
    // The email typed into the first PricingActivity is reused here, since q never had one typed;
    // mih6 puts the 6-month text into the mail body.
    assertEquals(str(R.string.mih_payment) + " - a@b.c", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(str(R.string.pricing_6months)));
  }

  @Test
  public void expiry() throws Exception {
    // A paid license whose EndDate has passed; the server then refuses the new login, so the
    // tunnel stops and g_is_enabled drops to 0.
    saved().putString("Email", "a@b.c").putString("License", "paid").putString("EndDate", "2000-01-01").commit();
    MainActivity m = launch();
    settle(); // the helper has the interface before the state change that stops it is delivered
    // The clock moves on only while no request is in flight: the check, then the new login.
    waitFor(() -> {
      if (m.httpTask == null) {
        idle(1);
      }
      return dialog() != null;
    });
    assertEquals(str(R.string.error_incorrect_login), msg());
    assertEquals(Global.State.STOPPED, service.state);
    assertEquals(0, Global.g_is_enabled);
  }

  /** "#suspend": the helper reports 407 (proxy refuses the account). */
  @Test
  public void suspend() throws Exception {
    saved().commit();
    connect();
    String status = Global.Path.files + "/status.txt";
    // Waits until the helper has written 200, so the 407 written next is a change the app can see.
    waitFor(() -> Utils.readFile(status).equals("200"));
    Files.writeString(Paths.get(status), "407");
    // Five simulated seconds let the app's timed read of status.txt pick up the 407.
    idle(5);
    waitFor(() -> dialog() != null);
    assertEquals(str(R.string.error_suspend), msg());
  }

  /** "#device" (no device id) and any other code. */
  @Test
  public void codes() {
    // Clears ANDROID_ID, so the list request goes out without a device id.
    Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
            Settings.Secure.ANDROID_ID, "");
    IPListActivity a = start(IPListActivity.class, null);
    waitFor(() -> a.httpTask == null);
    // That reply gives an account-problem toast, sends the user to LoginActivity and leaves the
    // list empty.
    assertEquals(str(R.string.error_list_account_problem), ShadowToast.getTextOfLatestToast());
    assertEquals(LoginActivity.class.getName(), cls(next(a)));
    assertTrue(Global.g_proxies_all.isEmpty());
    LoginActivity l = start(LoginActivity.class, null);
    ((EditText) l.findViewById(R.id.email)).setText("a@b.c");
    ((EditText) l.findViewById(R.id.password)).setText("pw");
    // The login reply carries another code, for which the app shows the generic server error.
    l.findViewById(R.id.email_sign_in_button).performClick();
    waitFor(() -> l.httpTask == null);
    assertEquals(str(R.string.error_server), msg());
  }
}
