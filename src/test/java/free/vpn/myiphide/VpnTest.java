package free.vpn.myiphide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import host.Host;
import host.ShadowVpnServiceBuilder;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

public class VpnTest extends AppTest {
  static final String LIST = "127.0.0.2#vpn#United States, New York#2099-12-31#120#us1#0#0#1\n"
          + "127.0.0.7#vpn#Japan, Tokyo#2099-12-31#0#jp1#0#0#0\n";

  /** Settings saved by an earlier run: the list and its free server us1 as the active one. */
  static void savedList() {
    RuntimeEnvironment.getApplication().getSharedPreferences("com.didsoft.myiphide.prefsFile", 0).edit()
            .putString("ProxyList", LIST).putString("ProxyIP", "127.0.0.2").commit();
  }

  MainActivity connected() {
    savedList();
    ShadowVpnService.setPrepareResult(null);
    MainActivity main = start(MainActivity.class, null);
    Host.deliverStartedServices(service);
    main.findViewById(R.id.btn_connect).performClick();
    waitFor(() -> service.state == Global.State.CONNECTED);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    return main;
  }

  @Test
  public void connect() {
    MainActivity main = connected();
    String files = Global.Path.files;
    waitFor(() -> new File(files, "t2s.pid").exists() && new File(files, "dns.pid").exists());
    assertEquals(3, Global.g_is_enabled);
    assertEquals(1, Global.g_connected_times);
    assertEquals("[10.9.0.1/24]", ShadowVpnServiceBuilder.addresses.toString());
    // The loopback proxy lies in no bypass route, so every route goes in as it is.
    assertEquals(Arrays.asList(main.getResources().getStringArray(R.array.bypass_private_route)),
            ShadowVpnServiceBuilder.routes);
    assertTrue(ShadowVpnServiceBuilder.disallowedApps.contains("com.bittorrent.client"));
    NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
    assertEquals(1, shadowOf(nm).getAllNotifications().size());
  }
}
