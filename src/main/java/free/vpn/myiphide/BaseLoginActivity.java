package free.vpn.myiphide;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

/**
 * Base of the screens that talk to the app's server (through HttpTask) and to the VPN service,
 * which every such screen binds while it exists.
 */
public abstract class BaseLoginActivity extends BaseActivity {
  private static final String TAG = "MIH_BaseLogin";

  AlertDialog dlg = null;
  HttpTask httpTask = null;
  Handler handler = null;
  int state = Global.State.INIT;
  boolean startServiceAfterSuccess = false;

  private IMyIPHideService service = null;
  // "UPDATE", "TEST" or "ORDER": what showDisconnectDlg resumes once the service has stopped.
  private String afterStop = null;
  // A start granted before the service is bound (e.g. RESTART in onResume) goes on once it is.
  private boolean startWhenBound = false;

  private final IMyIPHideCallback.Stub callback = new IMyIPHideCallback.Stub() {
    @Override
    public void stateChanged(int state, String status_msg) {
      onStateChanged(state, status_msg);
    }
  };

  private final ServiceConnection connection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      service = IMyIPHideService.Stub.asInterface(binder);
      if (service == null) {
        return;
      }
      try {
        service.registerCallback(callback);
      } catch (RemoteException e) {
        Log.e(TAG, "registerCallback", e);
      }
      if (startWhenBound) {
        startWhenBound = false;
        onActivityResult(Global.REQUEST_CONNECT, RESULT_OK, null);
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      service = null;
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Intent intent = new Intent(this, MyIPHideService.class);
    intent.setAction(Global.Action.SERVICE);
    startService(intent);
    bindService(intent, connection, BIND_AUTO_CREATE);
  }

  @Override
  protected void onDestroy() {
    if (service != null) {
      try {
        service.unregisterCallback(callback);
      } catch (RemoteException e) {
        Log.e(TAG, "unregisterCallback", e);
      }
      service = null;
    }
    unbindService(connection);
    super.onDestroy();
  }

  /** Called when the user asks to repeat what failed. */
  protected abstract void tryAgain();

  /** The answer of an HttpTask; a login answer has already been taken into Global. */
  protected void processResult(String result) {
    showProgress(false);
  }

  /** The answer of a server check, "name=result"; screens that check the server override it. */
  protected void processIp(String response) {
  }

  /** A refusal or unusable answer of the server; the code starts with '#'. */
  protected void processError(String code) {
    showProgress(false);
    int message = R.string.error_server;
    if (code.equals("#suspend")) {
      message = R.string.error_suspend;
    } else if (code.equals("#login")) {
      message = R.string.error_incorrect_login;
    }
    if (startServiceAfterSuccess) {
      startServiceAfterSuccess = false;
      cancelStart();
    }
    showMessage(getString(message), null);
  }

  /** The server could not be reached: the user may try again. */
  void processFailure() {
    showProgress(false);
    if (startServiceAfterSuccess) {
      startServiceAfterSuccess = false;
      cancelStart();
    }
    showMessage(getString(R.string.error_server_unreachable), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        tryAgain();
      }
    });
  }

  private void showMessage(String message, DialogInterface.OnClickListener retry) {
    if (dlg != null && dlg.isShowing()) {
      dlg.dismiss();
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null);
    if (retry != null) {
      builder.setPositiveButton(R.string.try_again, retry)
              .setNegativeButton(android.R.string.cancel, null);
    }
    dlg = builder.create();
    dlg.show();
  }

  /** Logs in again, which fetches the server list. */
  protected void updateProxyList() {
    if (httpTask != null) {
      return;
    }
    httpTask = new HttpTask(Global.g_email, Global.g_password, this);
    httpTask.execute((Void) null);
  }

  /** Screens with a server list override it. */
  protected void testProxyList() {
  }

  /** Screens that sell a plan override it. */
  protected void order() {
  }

  public void showProgress(boolean show) {
  }

  void cancelStart() {
    Global.g_is_enabled = Global.DISABLED;
  }

  /**
   * Service states arrive through the callback, possibly off the UI thread. A stop asked for by
   * showDisconnectDlg resumes its action once the service reports STOPPED.
   */
  void onStateChanged(final int newState, final String msg) {
    if (null == handler) {
      handler = new Handler();
    }
    handler.post(new Runnable() {
      @Override
      public void run() {
        state = newState;
        if (newState != Global.State.STOPPED || afterStop == null) {
          return;
        }
        String action = afterStop;
        afterStop = null;
        Global.g_is_enabled = Global.DISABLED;
        if (action.equals("UPDATE")) {
          updateProxyList();
        } else if (action.equals("TEST")) {
          testProxyList();
        } else if (action.equals("ORDER")) {
          order();
        }
      }
    });
  }

  /** Starting (see MainActivity.trulyStartService) and connected both count as running. */
  boolean isServiceRunning() {
    int serviceState = getServiceState();
    return Global.g_is_enabled >= Global.ENABLING || serviceState == Global.State.CONNECTING
            || serviceState == Global.State.CONNECTED;
  }

  int getServiceState() {
    if (service == null) {
      return Global.State.INIT;
    }
    try {
      return service.getState();
    } catch (RemoteException e) {
      return Global.State.INIT;
    }
  }

  void serviceStop() {
    if (service == null) {
      return;
    }
    try {
      service.stop();
    } catch (RemoteException e) {
      Log.e(TAG, "stop", e);
    }
  }

  /** Asks for the VPN permission when it is missing; onActivityResult goes on. */
  void prepareStartService() {
    Intent intent = VpnService.prepare(this);
    if (intent != null) {
      startActivityForResult(intent, Global.REQUEST_CONNECT);
    } else {
      onActivityResult(Global.REQUEST_CONNECT, RESULT_OK, null);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode != Global.REQUEST_CONNECT) {
      return;
    }
    ProxyRecord proxy = Global.g_active_proxy;
    if (resultCode == RESULT_OK && service == null) {
      startWhenBound = true;
      return;
    }
    if (resultCode != RESULT_OK || proxy == null) {
      cancelStart();
      return;
    }
    try {
      service.start(proxy.m_proxy_ip, proxy.m_name, "", Global.g_proxy_auth);
    } catch (RemoteException e) {
      Log.e(TAG, "start", e);
      cancelStart();
    }
  }

  void showDisconnectDlg(final String action) {
    if (dlg != null && dlg.isShowing()) {
      dlg.dismiss();
    }
    dlg = new AlertDialog.Builder(this)
            .setMessage(R.string.cancel_connection_query)
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                afterStop = action;
                serviceStop();
              }
            })
            .setNegativeButton(android.R.string.no, null)
            .create();
    dlg.show();
  }

  void goToUrl(String url) {
    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
  }

  void sendMail(String subject, String body) {
    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.support_email)));
    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
    intent.putExtra(Intent.EXTRA_TEXT, body);
    startActivity(intent);
  }
}
