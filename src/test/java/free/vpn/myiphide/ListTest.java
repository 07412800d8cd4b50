/*
 * Drives the server list screen under Robolectric, starting from settings written as an earlier
 * run would leave them or from the list the test server returns. Local sockets give the latency
 * tests real targets: a port with nothing listening, a socket that accepts but never answers, and
 * an HTTP server that answers at once. The tests cover row text and icons, speed tests and their
 * labels, sorting, picking a server and reconnecting through MainActivity, favourites, reloading,
 * and how Global parses and saves the list.
 */
package free.vpn.myiphide;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.tabs.TabLayout;
import com.sun.net.httpserver.HttpServer;

import host.Host;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

public class ListTest extends AppTest {
  static final InetAddress LO = InetAddress.getLoopbackAddress();
  /**
   * Kept so a test can pause and resume the screen that list() opened.
   */
  ActivityController<IPListActivity> ctl;
  HttpServer web;
  ServerSocket hang;

  /**
   * Runs after each test; web and hang stay null in tests that do not open them.
   */
  @After
  public void close() throws Exception {
    if (web != null) web.stop(0);
    if (hang != null) hang.close();
  }

  /**
   * The settings file the app reads its server list, active IP, favourites, reload time and email
   * from.
   */
  static SharedPreferences prefs() {
    return RuntimeEnvironment.getApplication().getSharedPreferences("com.didsoft.myiphide.prefsFile", 0);
  }

  /** Settings of an earlier run: lines "ip location name latency free" and the active ip. */
  static void saved(String active, String... rows) {
    StringBuilder b = new StringBuilder();
    for (String r : rows) {
      String[] f = r.split(" ");
      // Writes the nine "#"-separated fields the app reads: ip, "vpn", location, a far end date,
      // latency, name, two zeros and the free flag; "United_States,New_York" becomes "United
      // States,New York" because each row string is split on spaces.
      b.append(f[0] + "#vpn#" + f[1].replace("_", " ") + "#2099-12-31#" + f[3] + "#" + f[2] + "#0#0#" + f[4] + "\n");
    }
    prefs().edit().putString("ProxyList", b.toString()).putString("ProxyIP", active).commit();
  }

  IPListActivity list() {
    ctl = Robolectric.buildActivity(IPListActivity.class, (Intent) null).setup();
    // The screen may start a download when it opens; waiting for httpTask to clear lets the
    // assertions see the final list.
    waitFor(() -> ctl.get().httpTask == null);
    return ctl.get();
  }

  static ListView page(IPListActivity a, int p) {
    // Pages follow the fragment order: 0 holds free rows, 1 holds rows saved with free flag 0 such
    // as JP, and 2 the favourites.
    return ((ListFragment) a.getSupportFragmentManager().getFragments().get(p)).ipListView;
  }

  static View row(ListView lv, int i) {
    // Builds a new row view from the adapter, so it shows the data as it is at the time of the
    // call.
    return lv.getAdapter().getView(i, null, lv);
  }

  static String text(View row, int id) {
    return ((TextView) row.findViewById(id)).getText().toString();
  }

  static int img(View row, int id) {
    // Compares icons by the resource id the drawable was created from, so expectations can use
    // R.drawable constants.
    return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
  }

  static void click(AlertDialog d, int button) {
    d.getButton(button).performClick();
    // Dialog listeners run through the main looper, so it is idled before the test looks at the
    // outcome.
    shadowOf(Looper.getMainLooper()).idle();
  }

  static void tab(IPListActivity a, int i) {
    ((TabLayout) a.findViewById(R.id.sliding_tabs)).getTabAt(i).select();
  }

  static void menu(IPListActivity a, int id) {
    a.onOptionsItemSelected(new RoboMenuItem(id));
  }

  static String started(android.app.Activity a) {
    // getNextStartedActivity removes the intent it returns, so each call reports the next started
    // activity as "short class name, space, action".
    Intent i = shadowOf(a).getNextStartedActivity();
    return i.getComponent().getShortClassName() + " " + i.getAction();
  }

  static String msg() {
    return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
  }

  static String names(ListView lv) {
    String s = "";
    for (int i = 0; i < lv.getCount(); i++) s += ((ProxyRecord) lv.getItemAtPosition(i)).m_name + " ";
    return s;
  }

  static String refused() throws Exception {
    // Binding port 0 gets a free port; closing it at once leaves an address where connections are
    // refused.
    ServerSocket s = new ServerSocket(0, 5, LO);
    s.close();
    return "127.0.0.1:" + s.getLocalPort();
  }

  String web() throws Exception {
    web = HttpServer.create(new InetSocketAddress(LO, 0), 0);
    // Every request gets 200 with no body, since a length of -1 sends no content.
    web.createContext("/", e -> { e.sendResponseHeaders(200, -1); e.close(); });
    web.start();
    return "127.0.0.1:" + web.getAddress().getPort();
  }

  /**
   * Rows for saved(); JP carries free flag 0, so it lands on the second page and shows the VIP
   * icon.
   */
  static final String US = "127.0.0.2 United_States,New_York us1 100 1", DE = "127.0.0.3 Germany,Berlin de1 200 1",
      JP = "127.0.0.5 Japan,Tokyo jp1 100 0";

  @Test
  public void opens() {
    MainActivity main = start(MainActivity.class, null);
    // Connecting with no server chosen asks first; agreeing leads to the list screen, found among
    // the activities main started.
    main.findViewById(R.id.btn_connect).performClick();
    click(dialog(), AlertDialog.BUTTON_POSITIVE);
    Intent i;
    do {
      i = shadowOf(main).getNextStartedActivity();
    } while (!i.getComponent().getClassName().endsWith("IPListActivity"));
    ctl = Robolectric.buildActivity(IPListActivity.class, i).setup();
    IPListActivity a = ctl.get();
    // Here the list comes from the test server, so the wait also needs Global to hold servers.
    waitFor(() -> a.httpTask == null && !Global.g_proxies_all.isEmpty());
    click(dialog(), AlertDialog.BUTTON_NEGATIVE);
    TabLayout tabs = a.findViewById(R.id.sliding_tabs);
    assertEquals("Favorite", tabs.getTabAt(2).getText());
    ListView free = page(a, 0);
    // The test server's list gives five free rows out of eight.
    assertEquals(5, free.getCount());
    View r = row(free, 0);
    assertEquals("United States", text(r, R.id.item_line1));
    assertEquals("New York (US1)", text(r, R.id.item_line2));
    // Free rows show an empty star, while the second page's rows show the VIP icon and gray text.
    assertEquals(R.drawable.ic_star_outline, img(r, R.id.item_fav));
    r = row(page(a, 1), 0);
    assertEquals("Japan", text(r, R.id.item_line1));
    assertEquals(R.drawable.ic_vip, img(r, R.id.item_fav));
    assertEquals(a.getColor(R.color.text_gray), ((TextView) r.findViewById(R.id.item_line1)).getCurrentTextColor());
    // After a pause and resume the first row's country icon becomes the green check box.
    ctl.pause().resume();
    assertEquals(R.drawable.check_box_green, img(row(free, 0), R.id.item_country));
  }

  @Test
  public void speed() throws Exception {
    String ip = web();
    hang = new ServerSocket(0, 5, LO);
    // Three targets, all saved with latency 0: a refused port, a socket that accepts but never
    // replies, and the HTTP server.
    saved("", refused() + " Japan,Tokyo r1 0 1",
        "127.0.0.1:" + hang.getLocalPort() + " France,Paris h1 0 1", ip + " Canada,Toronto w1 0 1");
    IPListActivity a = list();
    click(dialog(), AlertDialog.BUTTON_NEGATIVE);
    menu(a, R.id.action_test);
    // While a test runs, rows show "Testing" and a second request only brings a toast.
    assertEquals("Testing", text(row(page(a, 0), 1), R.id.text_speed));
    menu(a, R.id.action_test);
    assertEquals(a.getString(R.string.list_still_testing), ShadowToast.getTextOfLatestToast());
    // The result dialog shows once every row is measured; the responding server then sorts first.
    waitFor(() -> a.dlg != null && a.dlg.isShowing());
    ListView lv = page(a, 0);
    assertEquals("Toronto (W1)", text(row(lv, 0), R.id.item_line2));
    assertEquals("Down", text(row(lv, 1), R.id.text_speed));
    assertEquals("Slow", text(row(lv, 2), R.id.text_speed));
    // Accepting the result makes the responding server the chosen one, saves it and restarts
    // MainActivity with the restart action.
    click(a.dlg, AlertDialog.BUTTON_POSITIVE);
    assertEquals(ip, Global.g_proxy_ip);
    assertEquals(ip, prefs().getString("ProxyIP", ""));
    assertEquals(".MainActivity com.didsoft.myiphide.RESTART", started(a));
  }

  @Test
  public void sort() throws Exception {
    hang = new ServerSocket(0, 5, LO);
    String g = refused();
    // Saved latencies are 500, 100, 3000 and 0; the speed order puts times under 3000 first in
    // ascending order, then 0, then 3000 or more, giving fr1 jp1 de1 ca1.
    saved("", g + " Japan,Tokyo jp1 500 1", g + " France,Paris fr1 100 1",
        "127.0.0.1:" + hang.getLocalPort() + " Canada,Toronto ca1 3000 1", g + " Germany,Berlin de1 0 1");
    IPListActivity a = list();
    ListView lv = page(a, 0);
    assertEquals("fr1 jp1 de1 ca1 ", names(lv));
    menu(a, R.id.action_sort_by_country);
    // By country the order is Canada, France, Germany, Japan.
    assertEquals("ca1 fr1 de1 jp1 ", names(lv));
    menu(a, R.id.action_sort_by_speed);
    assertEquals("fr1 jp1 de1 ca1 ", names(lv));
    menu(a, R.id.action_test);
    // A sort asked for while a test runs is refused with a toast and leaves the order unchanged.
    menu(a, R.id.action_sort_by_country);
    assertEquals(a.getString(R.string.list_still_testing), ShadowToast.getTextOfLatestToast());
    assertEquals("fr1 jp1 de1 ca1 ", names(lv));
    waitFor(() -> a.dlg != null && a.dlg.isShowing());
    // An update asked for during a test stops the test once the user agrees, then updates.
    click(a.dlg, AlertDialog.BUTTON_NEGATIVE);
    menu(a, R.id.action_test);
    menu(a, R.id.action_update);
    assertEquals(a.getString(R.string.stop_test_for_update), msg());
    click(dialog(), AlertDialog.BUTTON_POSITIVE);
    // After the update the list holds the test server's eight servers.
    waitFor(() -> a.httpTask == null && Global.g_proxies_all.size() == 8);
  }

  @Test
  public void pick() throws Exception {
    // Rows come in speed order US (100), DE (200), FR (3000), and the active IP is US.
    saved("127.0.0.2", US, DE, "127.0.0.4 France,Paris fr1 3000 1", JP);
    // A null prepare result means the VPN permission counts as granted, so no system dialog opens.
    ShadowVpnService.setPrepareResult(null);
    ActivityController<MainActivity> m = Robolectric.buildActivity(MainActivity.class).setup();
    // Hands the service that MainActivity started to the host so that it runs.
    Host.deliverStartedServices(service);
    IPListActivity a = list();
    ListView lv = page(a, 0), p = page(a, 1);
    assertEquals(R.drawable.check_box_green, img(row(lv, 0), R.id.item_country));
    menu(a, android.R.id.home);
    // Going up with nothing changed returns to MainActivity with the NONE action.
    assertEquals(".MainActivity com.didsoft.myiphide.NONE", started(a));
    tab(a, 1);
    p.performItemClick(row(p, 0), 0, 0);
    // A row on the second page opens pricing instead of being picked.
    assertEquals(".PricingActivity null", started(a));
    tab(a, 0);
    lv.performItemClick(row(lv, 2), 2, 2);
    // FR at 3000 ms is treated as dead and only gets a message.
    assertEquals(a.getString(R.string.list_dead_ip), msg());
    lv.performItemClick(row(lv, 1), 1, 1);
    assertEquals(a.getString(R.string.iplist_use_selected), msg());
    click(dialog(), AlertDialog.BUTTON_POSITIVE);
    // Agreeing saves DE's IP at once, before MainActivity sees the intent.
    assertEquals("127.0.0.3", prefs().getString("ProxyIP", ""));
    Intent i = shadowOf(a).getNextStartedActivity();
    ctl.pause().resume();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Use IP DE1", a.getTitle());
    // Delivering the started intent to MainActivity connects to DE; the wait holds until the
    // service is connected and the t2s helper runs.
    m.pause().newIntent(i).resume();
    waitFor(() -> service.state == Global.State.CONNECTED && !VpnTest.pid("t2s").isEmpty());
    settle();
    assertEquals("127.0.0.3", Global.g_active_proxy.m_proxy_ip);
  }

  @Test
  public void up() {
    saved("127.0.0.2", US, DE);
    MainActivity m = start(MainActivity.class, null);
    m.findViewById(R.id.ip_list).performClick();
    Intent i;
    do {
      i = shadowOf(m).getNextStartedActivity();
    } while (!i.getComponent().getClassName().endsWith("IPListActivity"));
    IPListActivity a = start(IPListActivity.class, i);
    menu(a, android.R.id.home);
    assertTrue(a.isFinishing());
    Intent up = shadowOf(a).peekNextStartedActivity();
    // Going up finishes the screen and starts MainActivity with CLEAR_TOP and the MAIN action.
    assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
    assertEquals(".MainActivity android.intent.action.MAIN", started(a));

    IPListActivity b = start(IPListActivity.class, i);
    ListView lv = page(b, 0);
    lv.performItemClick(row(lv, 1), 1, 1);
    menu(b, android.R.id.home);
    click(dialog(), AlertDialog.BUTTON_NEGATIVE);
    assertTrue(b.isFinishing());
    assertEquals(".MainActivity android.intent.action.MAIN", started(b));
    assertEquals("127.0.0.2", Global.g_proxy_ip);
  }

  @Test
  public void small() throws Exception {
    String ip = web();
    // One row with latency 0: it gets no label and, unlike a 3000 ms row, is still offered for
    // use.
    prefs().edit().putString("ProxyList", ip + "#vpn#Canada, Toronto#2099-12-31#0#ca1#0#1#1\n").commit();
    IPListActivity a = list();
    click(dialog(), AlertDialog.BUTTON_NEGATIVE);
    ListView lv = page(a, 0);
    assertEquals("", text(row(lv, 0), R.id.text_speed));
    lv.performItemClick(row(lv, 0), 0, 0);
    assertEquals(a.getString(R.string.iplist_use_selected), msg());
    click(dialog(), AlertDialog.BUTTON_NEGATIVE);
    menu(a, R.id.action_test);
    waitFor(() -> a.dlg != null && a.dlg.isShowing());
    // After a test the responding server's row carries a label.
    assertEquals("Slow", text(row(lv, 0), R.id.text_speed));
  }

  @Test
  public void fav() throws Exception {
    saved("", US, DE, JP);
    IPListActivity a = list();
    // Starring DE puts it on the favourites page and saves its name, ending in a comma, under
    // FavList.
    row(page(a, 0), 1).findViewById(R.id.item_fav).performClick();
    assertEquals("de1 ", names(page(a, 2)));
    assertEquals("de1,", prefs().getString("FavList", ""));
    // The star of a row on the second page opens pricing instead.
    row(page(a, 1), 0).findViewById(R.id.item_fav).performClick();
    assertEquals(".PricingActivity null", started(a));
    // Restarting the process shows the favourite kept in settings.
    endProcess();
    newProcess();
    a = list();
    assertEquals("de1 ", names(page(a, 2)));
    assertEquals(R.drawable.ic_star_full, img(row(page(a, 0), 1), R.id.item_fav));
  }

  @Test
  public void vpn() throws Exception {
    String ip = web();
    saved(ip, ip + " Canada,Toronto w1 100 1");
    ShadowVpnService.setPrepareResult(null);
    MainActivity m = start(MainActivity.class, null);
    Host.deliverStartedServices(service);
    IPListActivity a = list();
    // Runs once per action: each pass connects, then the action asks to drop the connection, and
    // agreeing runs it until its dialog appears.
    for (int id : new int[] {R.id.action_test, R.id.action_update}) {
      m.findViewById(R.id.btn_connect).performClick();
      waitFor(() -> service.state == Global.State.CONNECTED && !VpnTest.pid("t2s").isEmpty());
      settle();
      menu(a, id);
      assertEquals(a.getString(R.string.cancel_connection_query), msg());
      click(dialog(), AlertDialog.BUTTON_POSITIVE);
      waitFor(() -> a.dlg.isShowing());
      click(a.dlg, AlertDialog.BUTTON_NEGATIVE);
    }
    // The update replaced the single saved row with the test server's eight, and the first row has
    // no latency label yet.
    assertEquals(8, Global.g_proxies_all.size());
    assertEquals("", text(row(page(a, 0), 0), R.id.text_speed));
  }

  @Test
  public void reload() {
    Calendar t = Calendar.getInstance();
    // A ReloadTime 23 hours old does not start a download on open, so the one saved row stays.
    t.add(Calendar.HOUR, -23);
    saved("", US);
    prefs().edit().putString("ReloadTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(t.getTime())).commit();
    IPListActivity a = list();
    assertEquals(1, Global.g_proxies_all.size());
    // Moving the reload time two more hours back makes the next resume download the list.
    Global.g_reload_time.add(Calendar.HOUR, -2);
    ctl.pause().resume();
    waitFor(() -> a.httpTask == null && Global.g_proxies_all.size() == 8);
  }

  @Test
  public void labels() {
    // Latency to label: 100 Super, 400 Fast, 1000 Medium, 2000 Slow, 0 none, 3000 Down.
    saved("", "127.0.0.2 A a 100 1", "127.0.0.3 B b 400 1", "127.0.0.4 C c 1000 1", "127.0.0.5 D d 2000 1",
        "127.0.0.6 E e 0 1", "127.0.0.7 F f 3000 1");
    ListView lv = page(list(), 0);
    String s = "";
    for (int i = 0; i < 6; i++) s += text(row(lv, i), R.id.text_speed) + ",";
    assertEquals("Super,Fast,Medium,Slow,,Down,", s);
    assertEquals(R.drawable.test_medium, img(row(lv, 2), R.id.item_check));
  }

  @Test
  public void order() {
    ArrayList<ProxyRecord> l = new ArrayList<>();
    // Times under 3000 come first by value, then 0, then -1, then 3000 and above by value.
    for (int ms : new int[] {3009, 0, 250, 3000, 100, -1}) {
      ProxyRecord r = new ProxyRecord();
      r.m_latency = ms;
      l.add(r);
    }
    l.sort(IPListActivity.SpeedComparator);
    String s = "";
    for (ProxyRecord r : l) s += r.m_latency + " ";
    assertEquals("100 250 0 -1 3000 3009 ", s);
  }

  @Test
  public void parse() {
    Global.g_proxyListText = "1.1.1.1#vpn#Russian Federation, Moscow#2099-12-31#x#ru1#0#1#0\nbad#line\n"
        + "2.2.2.2#vpn#Japan, Tokyo#2099-12-31\n3.3.3.3#vpn#Germany, Berlin#2099-12-31#200#de1#0#0#1\n"
        + "4.4.4.4#vpn#Japan, Osaka#2099-12-31#120#jp2#0#1#0\n";
    Global.g_favListText = "de1,";
    Global.g_proxy_ip = "3.3.3.3";
    Global.loadProxyList();
    // "russian federation" starts with "russia", the longest matching English country name, giving
    // RU.
    assertEquals("RU", Global.g_proxies_all.get(0).m_country);
    assertSame(Global.g_proxies_all.get(2), Global.g_active_proxy);
    Global.saveLatency(RuntimeEnvironment.getApplication());
    // In the saved form "x" becomes 0, the short line gets 9999 and an empty name, de1's seventh
    // field becomes 1 as a favourite, jp2's 120 becomes 3120 and the location is cut to "Russian,
    // Moscow".
    assertEquals("1.1.1.1#vpn#Russian, Moscow#2099-12-31#0#ru1#0#1#0\n2.2.2.2#vpn#Japan, Tokyo#2099-12-31#9999##0#0#0\n"
        + "3.3.3.3#vpn#Germany, Berlin#2099-12-31#200#de1#1#0#1\n4.4.4.4#vpn#Japan, Osaka#2099-12-31#3120#jp2#0#1#0\n",
        prefs().getString("ProxyList", ""));
    assertEquals("de1,", prefs().getString("FavList", ""));
    // An active IP missing from the list is cleared together with the active record.
    Global.g_proxy_ip = "9.9.9.9";
    Global.loadProxyList();
    assertEquals("", Global.g_proxy_ip);
    assertNull(Global.g_active_proxy);
  }
}
