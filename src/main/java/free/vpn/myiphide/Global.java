/*
 * Holds the app's process-wide state as static fields and moves it between memory,
 * SharedPreferences and the text form of the proxy list. readSettings must run before
 * loadProxyList, because loadProxyList splits g_proxyListText and g_favListText and compares
 * against g_proxy_ip, and all three start out null. loadProxyList turns the stored text into
 * ProxyRecord objects in g_proxies_all and picks g_active_proxy. saveLatency turns those records
 * back into text and persists them through writeSettings. Both readSettings and writeSettings end
 * by rebuilding g_proxy_auth from the current credentials.
 */
package free.vpn.myiphide;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Global {

  static final String TAG = "MIH_Global";

  /**
   * Integer codes for the connection state; no code is defined for the value 8.
   */
  class State {
    static final int  INIT = 0;
    static final int  CONNECTING = 1;
    static final int  CONNECTED = 2;
    static final int  STOPPING = 3;
    static final int  STOPPED = 4;
    static final int  ERROR = 5;
    static final int  REACTIVATE = 6;
    static final int  BTRUNNING = 7;
    static final int  FORBIDDEN407 = 9;
  }

  /**
   * Intent action strings used to start, stop or restart the service.
   */
  class Action {
    static final String SERVICE = "com.didsoft.myiphide.SERVICE";
    static final String STOP    = "com.didsoft.myiphide.STOP";
    static final String RESTART = "com.didsoft.myiphide.RESTART";
    static final String NONE    = "com.didsoft.myiphide.NONE";
  }

  static String g_password, g_proxy_auth, g_email, g_realIP, g_version,
          g_proxyListText, g_proxy_ip, g_ver_code, g_endDate, g_port,
          g_app_name, g_license_type, g_real_country, g_prev_proxy;

  static boolean g_premium = false;
  static boolean g_auto_start;
  static ArrayList<ProxyRecord> g_proxies_all = new ArrayList<ProxyRecord>();
  static ProxyRecord g_active_proxy = null;
  static int g_is_enabled = 0;
  static int g_rating = 0;
  static int g_connected_times = 0;

  static String g_favListText;
  static Calendar g_reload_time;
  static boolean fromPlay = true, playEdition = false;
  static String deviceId = "";
  static boolean ignoreSignal = false;
  static boolean noNetwork = false;
  static boolean startAfterConnection = false;
  static boolean stopAfterConnection = false;

  static class Path {
    static String app = "";
    static String files = "";
  }

  private static final String PREFS_NAME = "com.didsoft.myiphide.prefsFile";
  /**
   * Names of the bundled executables; the same two strings also appear as constants in Executable.
   */
  static final String[]   EXECUTABLES = {
          "t2s",
          "dns"
  };
  class Executable {
    static final String TUN2SOCKS = "t2s";
    static final String PDNSD = "dns";

  }

  static final int REQUEST_CONNECT = 1;
  static final int DISABLED = 0;
  static final int PREPARING = 1;
  static final int ENABLING = 2;
  static final int ENABLED = 3;

  /**
   * Joins email, device id and password as email|deviceId:password and Base64-encodes the bytes.
   * It reads the current static fields, so it must run after they are set.
   */
  private static void makeProxyAuth()
  {
    String proxyTmp = g_email + "|" + deviceId + ":" + g_password;
    g_proxy_auth = Base64.encodeToString(proxyTmp.getBytes(), Base64.DEFAULT      );
  }

  /**
   * apply writes asynchronously, so the stored values may reach disk after this returns.
   * ReloadTime is written only when a time is set; otherwise any earlier stored value stays in
   * place.
   */
  static void writeSettings(Context parent)
  {
    SharedPreferences settings = parent.getSharedPreferences(PREFS_NAME, 0);
    SharedPreferences.Editor editor = settings.edit();
    editor.putString("Port", g_port);
    editor.putString("Email", g_email);
    editor.putString("Password", g_password);
    editor.putString("RealIP", g_realIP);
    editor.putString("RealCountry", g_real_country);
    editor.putString("ProxyList", g_proxyListText);
    editor.putString("FavList", g_favListText);
    editor.putString("ProxyIP", g_proxy_ip);
    editor.putString("EndDate", g_endDate);
    editor.putString("License", g_license_type);
    editor.putBoolean("AutoStart", g_auto_start);
    editor.putInt("Rating", g_rating);
    editor.putInt("Connected", g_connected_times);

    if(g_reload_time != null) {
      String outtime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(g_reload_time.getTime());
      editor.putString("ReloadTime", outtime);
    }

    editor.apply();

    makeProxyAuth();

  }

  /**
   * Rebuilds both stored lists from g_proxies_all. The proxy list gets one line per proxy with
   * nine #-separated fields: ip, type, location, end date, latency, name, then 1 or 0 flags for
   * favorite, small and free. The favorites list joins favorite names with commas and keeps a
   * trailing comma. Latency is written as held, so a small proxy's 3120 is saved as 3120; on the
   * next load it is not below 3000 and is not raised again.
   */
  static void saveLatency(Context context) {
    g_favListText = "";
    StringBuilder stringBuilder = new StringBuilder();
    for (int i = 0; i < g_proxies_all.size(); i++) {
      ProxyRecord proxyRecord = g_proxies_all.get(i);
      String fav = "0", small = "0", free = "0";
      if (proxyRecord.m_fav) {
        g_favListText += proxyRecord.m_name + ",";
        fav = "1";
      }
      if (proxyRecord.m_small)
        small = "1";
      if (proxyRecord.m_free)
        free = "1";
      String latency = Integer.toString(proxyRecord.m_latency);
      stringBuilder.append(proxyRecord.m_proxy_ip);
      stringBuilder.append("#");
      stringBuilder.append(proxyRecord.m_type);
      stringBuilder.append("#");
      stringBuilder.append(proxyRecord.m_location);
      stringBuilder.append("#");
      stringBuilder.append(proxyRecord.m_enddate);
      stringBuilder.append("#");
      stringBuilder.append(latency);
      stringBuilder.append("#");
      stringBuilder.append(proxyRecord.m_name);
      stringBuilder.append("#");
      stringBuilder.append(fav);
      stringBuilder.append("#");
      stringBuilder.append(small);
      stringBuilder.append("#");
      stringBuilder.append(free);
      stringBuilder.append("\n");
    }
    g_proxyListText = stringBuilder.toString();
    writeSettings(context);
  }

  /**
   * Each key falls back to a default when absent: port 443, false, 0 or an empty string.
   * g_reload_time starts as the current time and is replaced only when a stored time parses. A
   * parse failure is printed and the current time is kept.
   */
  static void readSettings(Context parent)
  {
    SharedPreferences settings = parent.getSharedPreferences(PREFS_NAME, 0);
    g_port = settings.getString("Port", "443");
    g_email = settings.getString("Email", "");
    g_password = settings.getString("Password", "");
    g_realIP = settings.getString("RealIP", "");
    g_real_country = settings.getString("RealCountry", "");
    g_proxyListText = settings.getString("ProxyList", "");
    g_favListText = settings.getString("FavList", "");
    g_proxy_ip = settings.getString("ProxyIP", "");
    g_endDate = settings.getString("EndDate", "");
    g_license_type = settings.getString("License", "");
    String time_str = settings.getString("ReloadTime", "");
    g_auto_start = settings.getBoolean("AutoStart", false);
    g_rating = settings.getInt("Rating", 0);
    g_connected_times = settings.getInt("Connected", 0);
    g_reload_time = Calendar.getInstance();
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
    try
    {
      if(!time_str.isEmpty()) {
        Date dt = dateFormat.parse(time_str);
        if(dt != null)
          g_reload_time.setTime(dt);
      }
    } catch (ParseException e)
    {
      e.printStackTrace();
    }

    makeProxyAuth();
  }

  /**
   * Clears the list and the active proxy before parsing, so each call rebuilds from
   * g_proxyListText alone. An empty text leaves both empty and keeps g_proxy_ip.
   */
  static void loadProxyList()
  {
    g_proxies_all.clear();
    g_active_proxy = null;
    if(g_proxyListText.isEmpty())
      return;

    List<String> favlist = Arrays.asList(g_favListText.split(","));
    String[] proxyList = g_proxyListText.split("\n");

    for(int i = 0; i < proxyList.length; ++i)
    {
      String[] proxy = proxyList[i].split("#");
      // Lines with fewer than four fields, such as empty lines, are skipped. The later fields are
      // optional and default to no name and false flags.
      if(4 <= proxy.length) {
        // DELAY_TIMEOUT is used when the latency field is absent. An unparseable latency becomes 0.
        int latency = ProxyRecord.DELAY_TIMEOUT;
        String proxy_ip, type, location, enddate, name = "";
        proxy_ip = proxy[0];
        type = proxy[1];
        location = proxy[2];
        enddate = proxy[3];
        if(5 <= proxy.length)
          try {
            latency = Integer.parseInt(proxy[4]);
          } catch (Exception e) {
            latency = 0;
          }
        if(6 <= proxy.length)
          name = proxy[5];
        boolean fav = false;
        if(7 <= proxy.length)
          fav = proxy[6].equals("1") || (favlist.size() > 0 && (favlist.contains(name) || favlist.contains(proxy_ip)));
        boolean small = false;
        if(8 <= proxy.length && proxy[7].equals("1"))
          small = true;
        boolean free = false;
        if(9 <= proxy.length && proxy[8].equals("1"))
          free = true;

        // The location is normalised here, before the country code lookup below uses it.
        location = location.replace("Russian Federation", "Russian");

        ProxyRecord proxyRecord = new ProxyRecord();
        // The record is added before its fields are set; the list holds the same object, so it
        // sees the values assigned afterwards.
        g_proxies_all.add(proxyRecord);
        proxyRecord.m_proxy_ip = proxy_ip;
        proxyRecord.m_location = location;
        proxyRecord.m_enddate = enddate;
        proxyRecord.m_type = type;
        proxyRecord.m_latency = latency;
        proxyRecord.m_country = Utils.get_country_code_by_location(proxyRecord.m_location);
        proxyRecord.m_name = name;
        proxyRecord.m_active = g_proxy_ip.equals(proxy_ip);
        proxyRecord.m_fav = fav;
        proxyRecord.m_small = small;
        proxyRecord.m_free = free;
        // Tested small proxies below 3000 get 3000 added, so 120 becomes 3120; 0 stays untested.
        if(small && latency > 0 && latency < 3000)
          proxyRecord.m_latency += 3000;

        // If several lines share the saved address, the last one becomes g_active_proxy.
        if(proxyRecord.m_active)
          g_active_proxy = proxyRecord;
      }
    }

    // A saved address that no longer appears in the list is dropped, so later code sees no
    // selection.
    if(g_active_proxy == null)
        g_proxy_ip = "";
  }
}
