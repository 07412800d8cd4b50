package free.vpn.myiphide;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

class Utils {

  /**
   * A location reads "Country, City". The country is the part before the first comma; without a
   * comma the whole location is the country and the city is empty.
   */
  static String get_country_name_by_location(String location) {
    int comma = location.indexOf(',');
    return (comma < 0 ? location : location.substring(0, comma)).trim();
  }

  static String get_city_by_location(String location) {
    int comma = location.indexOf(',');
    return comma < 0 ? "" : location.substring(comma + 1).trim();
  }

  /**
   * The ISO code of the country whose English name the location's country starts with, the
   * longest such name winning ("Russian" gives "RU" through "Russia", "Nigeria" is not "Niger").
   * An unknown country gives "".
   */
  static String get_country_code_by_location(String location) {
    String country = get_country_name_by_location(location).toLowerCase(Locale.ENGLISH);
    String code = "", name = "";
    for (String iso : Locale.getISOCountries()) {
      String display = new Locale("", iso).getDisplayCountry(Locale.ENGLISH).toLowerCase(Locale.ENGLISH);
      if (country.startsWith(display) && display.length() > name.length()) {
        code = iso;
        name = display;
      }
    }
    return code;
  }

  /** Opens the app's page in the store, where the user can rate it. */
  static void rateUs(Activity activity) {
    Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    activity.startActivity(intent);
  }

  static boolean isNetworkAvailable(Context context) {
    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
    return info != null && info.isConnected();
  }

  /** The file's text without surrounding white space; "" when it cannot be read. */
  static String readFile(String path) {
    try {
      return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8).trim();
    } catch (IOException e) {
      return "";
    }
  }

  static String getFilesPath(Context context) {
    return context.getFilesDir().getAbsolutePath();
  }

  static void setExecutable(File file) {
    file.setExecutable(true, false);
  }
}
