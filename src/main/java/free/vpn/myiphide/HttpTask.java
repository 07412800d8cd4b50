package free.vpn.myiphide;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;

/**
 * One request to the app's server, whose address is the setting R.string.server_url. The answer
 * goes back to the activity on the UI thread, and the activity's httpTask is cleared.
 */
class HttpTask extends AsyncTask<Void, Void, String> {
  private static final String TAG = "MIH_HttpTask";
  private static final int LOGIN = 0;
  static final int CHECK = 1;
  static final int VERSION = 3;
  private static final int REPORT = 4;

  private final BaseLoginActivity activity;
  private final int type;
  private String url;
  private String email = "", password = "", name = "", note = "";

  /** Logs in and fetches the server list. An empty email is the free account of this device. */
  HttpTask(String email, String password, BaseLoginActivity activity) {
    this.activity = activity;
    this.type = LOGIN;
    this.email = email;
    this.password = password;
    this.url = "login?email=" + encode(email) + "&password=" + encode(password)
            + "&device=" + encode(Global.deviceId) + "&version=" + encode(Global.g_version);
  }

  /** CHECK checks the active server, VERSION asks for the current version. */
  HttpTask(BaseLoginActivity activity, int type) {
    this.activity = activity;
    this.type = type;
    if (type == CHECK) {
      if (Global.g_active_proxy != null) {
        name = Global.g_active_proxy.m_name;
      }
      url = "check?name=" + encode(name);
    } else {
      url = "version";
    }
  }

  /** Reports a failed order; note names the plan and the app's version. */
  HttpTask(BaseLoginActivity activity, String email, String note) {
    this.activity = activity;
    this.type = REPORT;
    this.note = note;
    this.url = "report?email=" + encode(email) + "&note=" + encode(note);
  }

  private static String encode(String value) {
    try {
      return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }

  /** The answer's text, or null when the server cannot be reached. */
  @Override
  protected String doInBackground(Void... params) {
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(activity.getString(R.string.server_url) + url).openConnection();
      connection.setConnectTimeout(10000);
      connection.setReadTimeout(10000);
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        return null;
      }
      InputStream in = connection.getInputStream();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      int read;
      while ((read = in.read(buffer)) != -1) {
        out.write(buffer, 0, read);
      }
      in.close();
      return out.toString("UTF-8");
    } catch (IOException e) {
      Log.e(TAG, url, e);
      return null;
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  @Override
  protected void onCancelled() {
    if (activity.httpTask == this) {
      activity.httpTask = null;
    }
  }

  @Override
  protected void onPostExecute(String answer) {
    if (activity.httpTask == this) {
      activity.httpTask = null;
    }
    if (type == CHECK) {
      // A failed check has an empty result.
      activity.processIp(answer == null ? name + "=" : answer.trim());
    } else if (type == VERSION) {
      activity.processResult(answer == null ? "" : answer);
    } else if (type == REPORT) {
      // The note in the answer tells the screen that the report was not sent.
      activity.processResult(answer == null ? note : answer);
    } else if (answer == null) {
      activity.processFailure();
    } else {
      login(answer.trim());
    }
  }

  /**
   * A login answer is either a code starting with '#' or "key=value" lines (license, enddate, ip,
   * country) followed by the server list in Global's '#' line format.
   */
  private void login(String answer) {
    if (answer.startsWith("#")) {
      activity.processError(answer.split("\n")[0].trim());
      return;
    }
    String license = null, endDate = "", ip = "", country = "";
    StringBuilder list = new StringBuilder();
    for (String line : answer.split("\n")) {
      if (line.contains("#")) {
        list.append(line.trim()).append("\n");
        continue;
      }
      String[] pair = line.split("=", 2);
      String value = pair.length < 2 ? "" : pair[1].trim();
      if (pair[0].equals("license")) {
        license = value;
      } else if (pair[0].equals("enddate")) {
        endDate = value;
      } else if (pair[0].equals("ip")) {
        ip = value;
      } else if (pair[0].equals("country")) {
        country = value;
      }
    }
    if (license == null) {
      activity.processError("#answer");
      return;
    }
    Global.g_email = email;
    Global.g_password = password;
    Global.g_license_type = license;
    Global.g_endDate = endDate;
    Global.g_realIP = ip;
    Global.g_real_country = country;
    Global.g_proxyListText = list.toString();
    Global.g_reload_time = Calendar.getInstance();
    Global.loadProxyList();
    activity.writeSettings();

    activity.processResult(answer);
    if (activity.startServiceAfterSuccess) {
      activity.startServiceAfterSuccess = false;
      activity.prepareStartService();
    }
  }
}
