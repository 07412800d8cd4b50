/*
 * Checks what the app shows and stores when it starts from preferences that an earlier run left.
 * Covered are main screen text and flag, menu items, the rating screen, the check-IP link and the
 * empty-list prompt. saved writes a three-server list, a favourite, counters and the auto-start
 * flag, with the active IP and license chosen per test. Tests then start activities and read their
 * views, Global fields and the intents they start. The third server has a country the app gives no
 * code, which location relies on.
 */
package free.vpn.myiphide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import host.Host;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

public class StartTest extends AppTest {
  /**
   * us1 and ru1 are at known countries, while at1 is at Atlantis, which gets no country code.
   */
  static final String LIST = "127.0.0.2#vpn#United States, New York#2099-12-31#120#us1#0#0#1\n"
          + "127.0.0.8#vpn#Russian Federation, Moscow#2099-12-31#0#ru1#0#0#1\n"
          + "127.0.0.10#vpn#Atlantis#2099-12-31#0#at1#0#0#1\n";

  /** Settings an earlier run saved; ip is the active server's or "". */
  static void saved(String ip, String license) {
    // FavList marks ru1 as favourite, and Connected and Rating preset the counters that restart
    // and rate check.
    RuntimeEnvironment.getApplication().getSharedPreferences("com.didsoft.myiphide.prefsFile", 0).edit()
            .putString("ProxyList", LIST).putString("ProxyIP", ip).putString("License", license)
            .putString("FavList", "ru1,").putInt("Connected", 7).putInt("Rating", 3)
            .putBoolean("AutoStart", true).commit();
  }

  static String text(Activity a, int id) {
    return ((TextView) a.findViewById(id)).getText().toString();
  }

  static String text(android.app.Dialog d, int id) {
    return ((TextView) d.findViewById(id)).getText().toString();
  }

  static Intent next(Activity a) {
    return shadowOf(a).getNextStartedActivity();
  }

  @Test
  public void opens() {
    saved("", "");
    MainActivity main = start(MainActivity.class, null);
    // With ProxyIP empty, the first server, us1, is shown as the location.
    assertEquals("United States", text(main, R.id.main_ip));
    assertEquals("New York (US1)", text(main, R.id.main_location));
    // Without a paid license, PricingActivity opens as soon as the main screen starts.
    assertEquals(PricingActivity.class.getName(), next(main).getComponent().getClassName());
    assertEquals("Connect", text(main, R.id.btn_connect));
    assertEquals("Upgrade to Premium \u00BB", text(main, R.id.check_ip));
  }

  @Test
  public void restart() {
    saved("127.0.0.8", "");
    start(MainActivity.class, null);
    assertEquals("ru1", Global.g_active_proxy.m_name);
    assertEquals(3, Global.g_proxies_all.size());
    // FavList marks by name: ru1 at index 1 is a favourite, us1 at index 0 is not.
    assertTrue(Global.g_proxies_all.get(1).m_fav);
    assertFalse(Global.g_proxies_all.get(0).m_fav);
    assertEquals(7, Global.g_connected_times);
    assertEquals(3, Global.g_rating);
    assertTrue(Global.g_auto_start);
    // deviceId equals the ANDROID_ID value that Host.install stores.
    assertEquals("5f3a9c27e1d84b60", Global.deviceId);
    assertEquals("2.0.0", Global.g_version);
  }

  @Test
  public void menu() {
    saved("", "");
    MainActivity main = start(MainActivity.class, null);
    // Consumes the PricingActivity intent queued by the free start.
    next(main);
    main.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
    SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next(main)).setup().get();
    CheckBox box = settings.findViewById(R.id.auto_run);
    assertTrue(box.isChecked());
    box.performClick();
    // A new process reads what the click saved.
    Global.Path.files = "";
    Global.g_auto_start = true;
    main.onOptionsItemSelected(new RoboMenuItem(R.id.action_about));
    AboutActivity about = Robolectric.buildActivity(AboutActivity.class, next(main)).setup().get();
    assertFalse(Global.g_auto_start);
    assertEquals("Version 2.0.0", text(about, R.id.about_version));

    main.onOptionsItemSelected(new RoboMenuItem(R.id.action_support));
    Intent mail = next(main);
    assertEquals(Intent.ACTION_SENDTO, mail.getAction());
    // Without an email the subject carries the device id in upper case; once g_email is set, the
    // email takes its place.
    assertEquals("My IP Hide Android - 5F3A9C27E1D84B60", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    Global.g_email = "me@mail.example";
    main.onOptionsItemSelected(new RoboMenuItem(R.id.action_support));
    assertEquals("My IP Hide Android - me@mail.example", next(main).getStringExtra(Intent.EXTRA_SUBJECT));

    main.onOptionsItemSelected(new RoboMenuItem(R.id.action_find_ip));
    Intent web = next(main);
    assertEquals(Intent.ACTION_VIEW, web.getAction());
    // The find-IP item opens a web page with a t query parameter.
    assertTrue(web.getDataString().startsWith("http://www.find-ip.net/?t="));
    main.onOptionsItemSelected(new RoboMenuItem(R.id.action_rate));
    // The rate item opens ConnectedActivity, the screen that asks for a rating.
    assertEquals(ConnectedActivity.class.getName(), next(main).getComponent().getClassName());
  }

  @Test
  public void rate() throws Exception {
    saved("127.0.0.8", "");
    ConnectedActivity five = start(ConnectedActivity.class, null);
    // ConnectedActivity names the active server's country, ru1 here.
    assertEquals("Russian", text(five, R.id.connected_country));
    ((RatingBar) five.findViewById(R.id.dialog_rating_rating_bar)).setRating(5);
    // Setting the bar fires its change listener as a user would; five stars open the store page,
    // finish the screen and save Rating 5.
    assertEquals("market://details?id=free.vpn.myiphide", next(five).getDataString());
    assertTrue(five.isFinishing());
    assertEquals(5, ListTest.prefs().getInt("Rating", 0));

    // The sixth connection is one the no-ad rule lets through; after five stars no rating screen.
    Global.g_connected_times = 6;
    ShadowVpnService.setPrepareResult(null);
    MainActivity main = start(MainActivity.class, null);
    next(main);
    Host.deliverStartedServices(service);
    main.findViewById(R.id.btn_connect).performClick();
    waitFor(() -> service.state == Global.State.CONNECTED && !VpnTest.pid("t2s").isEmpty());
    settle();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    // This connect raised the counter from 6 to 7.
    assertEquals(7, Global.g_connected_times);
    assertNull(next(main));

    ConnectedActivity three = start(ConnectedActivity.class, null);
    ((RatingBar) three.findViewById(R.id.dialog_rating_rating_bar)).setRating(3);
    // Three stars only bring a thank-you toast: no store intent, the screen still finishes and
    // Rating becomes 3.
    assertEquals("Thanks for your rating!", ShadowToast.getTextOfLatestToast());
    assertNull(next(three));
    assertTrue(three.isFinishing());
    assertEquals(3, ListTest.prefs().getInt("Rating", 0));

    Global.g_active_proxy = null;
    // Without an active server, ConnectedActivity finishes at once.
    assertTrue(start(ConnectedActivity.class, null).isFinishing());
  }

  @Test
  public void checkIp() {
    saved("", "paid");
    MainActivity main = start(MainActivity.class, null);
    // A paid license starts no PricingActivity and the link reads Check my IP.
    assertNull(next(main));
    assertEquals("Check my IP \u00BB", text(main, R.id.check_ip));
    main.findViewById(R.id.check_ip).performClick();
    assertTrue(next(main).getDataString().startsWith("http://www.find-ip.net/"));

    // Prefs still say paid, yet setting g_license_type to free is enough for a new main screen to
    // send the link to PricingActivity.
    Global.g_license_type = "free";
    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
    // Consumes the PricingActivity intent of this free start.
    next(c.get());
    c.get().findViewById(R.id.check_ip).performClick();
    assertEquals(PricingActivity.class.getName(), next(c.get()).getComponent().getClassName());
  }

  @Test
  public void noList() {
    MainActivity main = start(MainActivity.class, null);
    next(main);
    main.findViewById(R.id.btn_connect).performClick();
    // With no saved list, connect asks to fetch one instead of starting the VPN.
    assertEquals("There is no server list yet. Get it now?", text(dialog(), android.R.id.message));
    PayTest.press(DialogInterface.BUTTON_POSITIVE);
    Intent list = next(main);
    assertEquals(IPListActivity.class.getName(), list.getComponent().getClassName());
    // The from extra tells IPListActivity that the main screen opened it.
    assertEquals("Main", list.getStringExtra("from"));

    main.findViewById(R.id.btn_connect).performClick();
    PayTest.press(DialogInterface.BUTTON_NEGATIVE);
    // Declining leaves the app disabled, with the button still reading Connect.
    assertEquals(0, Global.g_is_enabled);
    assertEquals("Not connected", text(main, R.id.main_status));
    assertEquals("Connect", text(main, R.id.btn_connect));
  }

  @Test
  public void location() {
    saved("127.0.0.8", "");
    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity main = c.get();
    // The country code RU is derived from the country name in the list entry.
    assertEquals("RU", Global.g_active_proxy.m_country);
    assertEquals("Russian", text(main, R.id.main_ip));
    assertEquals("Moscow (RU1)", text(main, R.id.main_location));
    ImageView flag = main.findViewById(R.id.ip_flag);
    // The flag drawable is chosen by country code.
    assertEquals(R.drawable.ru, shadowOf(flag.getDrawable()).getCreatedFromResId());

    // The active server is set directly; stopping and starting the screen refreshes its text from
    // it.
    Global.g_active_proxy = Global.g_proxies_all.get(2);
    assertEquals("", Global.g_active_proxy.m_country);
    c.pause().stop().start();
    assertEquals("Atlantis", text(main, R.id.main_ip));
    // Atlantis has no city, so the location is only the bracketed name after a space, and with no
    // code the old RU flag is left in place.
    assertEquals(" (AT1)", text(main, R.id.main_location));
    assertEquals(R.drawable.ru, shadowOf(flag.getDrawable()).getCreatedFromResId());
  }
}
