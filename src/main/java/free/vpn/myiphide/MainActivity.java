/*
 * Runs the VPN app's main screen. Button taps and intents with the restart and stop actions start
 * or stop a background service. Service state reports arrive through onStateChanged, which posts
 * to the UI thread, records the new state and sets the shared Global.g_is_enabled flag; updateUI
 * then redraws the button, animations and status text from that flag. The doActivate and doRestart
 * flags carry a decision across a stop, so that the STOPPED report leads to a re-login or a fresh
 * start instead of the stopped status. Replies from the version request started in onCreate and
 * the server check started by checkIp come back through processResult and processIp, and either
 * may raise a dialog held in the inherited dlg field.
 */
package free.vpn.myiphide;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Browser;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class MainActivity extends BaseLoginActivity implements View.OnClickListener {
    public static final String TAG = "MIH_Main";

    private ImageButton start;
    private ImageView start_bg;
    /**
     * Taken from start_bg's drawable in onCreate; updateUI runs it forward over 1000 ms when
     * enabled and resets it in every other known state.
     */
    private TransitionDrawable start_bg_trans;
    private TransitionDrawable arrow_bg;
    /**
     * Loaded from R.anim.rotation. updateUI sets it to repeat without end while enabling or
     * preparing and sets the repeat count to 0 otherwise; onStop cancels it.
     */
    private Animation rotation;
    /**
     * Three-second fade from fully transparent to opaque, replayed on the start button by each
     * updateUI call whose state matches a branch.
     */
    private AlphaAnimation animation;
    private Button connect;

    private Button checkip;

    private View fakeip;
    private ImageView ipFlag;
    private TextView mainip;
    private TextView mainloc;
    private TextView mainStatus;

    /**
     * Set when a service stop must be followed by a re-login. The STOPPED and STOPPING handling
     * reads it; CONNECTED clears it, and so does a confirmed user disconnect.
     */
    private boolean doActivate = false;
    /**
     * Set only by a restart intent that arrives while the service runs; the next STOPPED report
     * clears it and starts the service again.
     */
    private boolean doRestart = false;
    /**
     * Delay in milliseconds before checkIp sends its server check. setWaitingTime lowers it to
     * 1000, so the initial 8000 applies only until the first start from this activity.
     */
    private int waitingTime = 8000;

    private boolean rewardEarned = false;
    private boolean adForStart = true;
    /**
     * Computed in mainStartService before each start; when true, connected() opens
     * ConnectedActivity once the service is confirmed.
     */
    private boolean noAdConnection = false;
    /**
     * Static so the premium end-date check in connected() runs at most once while the process
     * lives, even if the activity is created again.
     */
    private static boolean checkedEndDate = false;
    /**
     * Static and set by processResult, so a re-created activity does not send another version
     * request in the same process.
     */
    private static boolean checkedUpdate = false;

    /**
     * The server-down dialog last shown by processIp; a later reply containing "ok." for the same
     * server dismisses it.
     */
    AlertDialog changeServerDlg = null;
    protected HttpTask updateTask = null;
    private static int adReloadTimes = 0;

    private View adView = null;

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Must run only while no service runs, because crashRecovery kills whatever pids its files
     * list; onCreate checks this before calling it.
     */
    void reset() {
        // kill processes left over from a previous run
        crashRecovery();

        // The device ABI name is the asset subfolder, so only that ABI's files are copied into
        // Global.Path.files.
        copyAssets(System.getABI());

        // Marks each listed executable's .so file in the app directory as executable.
        for (String library : Global.EXECUTABLES) {
            String dest = Global.Path.app + "/" + library + ".so";
            Utils.setExecutable(new File(dest));
        }
    }

    /**
     * Copies each asset under path into Global.Path.files under the same name, overwriting any
     * existing file. A list failure leaves nothing copied. A failure on one file is logged, and
     * the loop goes on with the next file. An empty path reads from the asset root.
     */
    private void copyAssets(String path) {
        AssetManager assetManager = getAssets();
        String[] files = null;
        try {
            files = assetManager.list(path);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (files == null) {
            return;
        }
        for (String filename : files) {
            InputStream in = null;
            OutputStream out = null;
            try {
                if (path.length() > 0) {
                    in = assetManager.open(path + "/" + filename);
                } else {
                    in = assetManager.open(filename);
                }
                out = new FileOutputStream(Global.Path.files + "/" + filename);
                copyFile(in, out);
                in.close();
                out.flush();
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    if (in != null) in.close();
                    if (out != null) out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Copies in 1 KB chunks until read returns -1 at end of stream, or a read or write fails. Both
     * streams stay open for the caller.
     */
    private void copyFile(InputStream in, OutputStream out) {
        byte[] buffer = new byte[1024];
        int read;
        while (true) {
            try {
                read = in.read(buffer);
                if (-1 == read) {
                    break;
                }
                out.write(buffer, 0, read);
            } catch (IOException e) {
                e.printStackTrace();
                break;
            }
        }
    }

    /**
     * After the base class cancels, the button is redrawn and the status shows the not-enabled
     * text.
     */
    @Override
    void cancelStart() {
        super.cancelStart();

        String text = getString(R.string.main_not_enabled);
        updateUI();
        if (mainStatus != null) {
            mainStatus.setText(text);
        }
    }

    /**
     * Maps Global.g_is_enabled onto the button text, the colours, the transitions and the spin.
     * Any other value leaves those unchanged but still enables the button.
     */
    private void updateUI() {
        if (Global.g_is_enabled == Global.ENABLED) {
            connect.setText(getString(R.string.connected));
            start_bg_trans.startTransition(1000);
            arrow_bg.startTransition(1000);
            start.startAnimation(animation);
            rotation.setRepeatCount(0);
            checkip.setTextColor(getResources().getColor(R.color.green));
            connect.setBackgroundColor(getResources().getColor(R.color.green));
        } else if (Global.g_is_enabled == Global.DISABLED) {
            connect.setText(getString(R.string.connect));
            start_bg_trans.resetTransition();
            arrow_bg.resetTransition();
            start.startAnimation(animation);
            rotation.setRepeatCount(0);
            checkip.setTextColor(getResources().getColor(R.color.yellow));
            connect.setBackgroundColor(getResources().getColor(R.color.yellow));
        }else if (Global.g_is_enabled == Global.ENABLING || Global.g_is_enabled == Global.PREPARING) {
            connect.setText(getString(R.string.main_disconnect));
            start_bg_trans.resetTransition();
            arrow_bg.resetTransition();
            start.startAnimation(animation);
            rotation.setRepeatCount(Animation.INFINITE);
            start_bg.startAnimation(rotation);
        }

        // The button is enabled again on each call, so a PREPARING disable is lifted as soon as
        // the state changes.
        connect.setEnabled(true);

        // PREPARING overrides the ENABLING-style text with the waiting text and blocks taps until
        // the state moves on.
        if (Global.g_is_enabled == Global.PREPARING) {
            connect.setText(R.string.waiting);
            connect.setEnabled(false);
        }
    }

    /**
     * Forces ENABLING whatever the previous state was; the CONNECTING report and doActivate use
     * it.
     */
    private void showWaitingUi() {
        String text = getString(R.string.main_status_reactivate);
        Global.g_is_enabled = Global.ENABLING;
        updateUI();
        if (mainStatus != null) {
            mainStatus.setText(text);
        }
    }

    /**
     * Moves only DISABLED to PREPARING, but starts the 10-second timer in every case. showReadyUI
     * then falls back to DISABLED only if the state is still PREPARING. For example, if CONNECTING
     * arrives after 4 s, the flag is ENABLING and the timer's finish at 10 s changes nothing.
     */
    private void showPrepareUi() {
        if (Global.g_is_enabled == Global.DISABLED) {
            String text = getString(R.string.preparing_service);
            Global.g_is_enabled = Global.PREPARING;
            updateUI();
            if (mainStatus != null) {
                mainStatus.setText(text);
            }
        }

        new CountDownTimer(10000, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                Log.d(TAG + "AD", "Rewarded loading timeout.");

                showReadyUI();
            }
        }.start();
    }

    private void showReadyUI() {
        if (Global.g_is_enabled == Global.PREPARING) {
            String text = getString(R.string.main_not_enabled);
            Global.g_is_enabled = Global.DISABLED;
            updateUI();
            if (mainStatus != null) {
                mainStatus.setText(text);
            }
        }
    }

    /**
     * With no active proxy, nothing is checked. Otherwise a CHECK request is sent after
     * waitingTime ms, and its reply reaches processIp.
     */
    void checkIp() {
        if (null == Global.g_active_proxy) {
            return;
        }

        new CountDownTimer(waitingTime, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                // A request already held in httpTask, such as a login or an earlier check, blocks
                // this one; the check is dropped, not retried.
                if (null != httpTask) {
                    return;
                }
                httpTask = new HttpTask(MainActivity.this, HttpTask.CHECK);
                httpTask.execute((Void) null);
            }
        }.start();
    }

    /**
     * Reads "key=value" lines from the version reply. checkedUpdate is set first, so even a short
     * or empty reply ends version checks for the process. The server version is compared to
     * versionName by plain string equality, so any difference prompts. For example,
     * "version=2.1\nupdate=fixes\n" against local "2.0" shows a dialog naming 2.1 and fixes.
     */
    @Override
    protected void processResult(String response) {
        checkedUpdate = true;

        if (null != updateTask) {
            updateTask = null;
        }

        // Replies shorter than two characters carry no key and are ignored.
        if (2 > response.length()) {
            return;
        }

        String versionServer = findValue("version=", response);
        String updateInfo = findValue("update=", response);

        if (versionServer.isEmpty() || updateInfo.isEmpty()) {
            return;
        }

        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // When the package info can't be read, "1.0.0" stands in as the local version.
        String versionLocal = pInfo != null ? pInfo.versionName : "1.0.0";

        if (!versionServer.equals(versionLocal)) {
            String text = getString(R.string.new_version_released) + "\n\n";
            text += getString(R.string.new_version) + ": " + versionServer;
            text += "\n" + getString(R.string.new_feature) + ": " + updateInfo;
            text += "\n\n" + getString(R.string.ask_download_apk);

            // No prompt appears while another dialog is showing; the check is not repeated later
            // in this process.
            if (dlg == null || !dlg.isShowing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(true);
                builder.setMessage(text);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        goToUrl("https://vpn-app.example/download/");
                    }
                });
                builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }
                });
                dlg = builder.create();
                dlg.show();
            }
        }
    }

    /**
     * Returns the text after the first occurrence of key up to the next newline, trimmed. The
     * result is "" when the key is absent or no newline follows it, so a last line without a
     * newline yields "". For example, key "version=" in "a\nversion= 2.1 \n" gives "2.1".
     */
    String findValue(String key, String response) {
        String value = "";

        int start = response.indexOf(key);
        if (-1 == start) {
            return value;
        }
        start += key.length();
        int end = response.indexOf("\n", start);
        if (-1 == end) {
            return value;
        }
        value = response.substring(start, end);
        value = value.trim();

        return value;
    }

    /**
     * Expects "serverName=result". A reply made only of '=' characters splits to an empty array
     * and is ignored. An empty result, as mainStartService sends, counts as a down server.
     */
    @Override
    protected void processIp(String response) {
        if (null == Global.g_active_proxy) {
            return;
        }

        String[] records = response.split("=");
        if (records.length < 1) {
            return;
        }
        String name = records[0];
        String ip = records.length < 2 ? "" : records[1];

        // A reply for a server other than the current one is stale; a new check is scheduled for
        // the current server.
        if (!name.equals(Global.g_active_proxy.m_name)) {
            checkIp();
            return;
        }

        // A result containing "ok." means the server answered; any dialog from an earlier down
        // report is closed.
        if (ip.contains("ok.")) {
            if (changeServerDlg != null && changeServerDlg.isShowing()) {
                changeServerDlg.dismiss();
                changeServerDlg = null;
            }
            return;
        }

        String msg = Global.g_active_proxy.m_name.toUpperCase() + ": " + getString(R.string.main_server_down);
        // Without a network, the message says so, and OK only closes the dialog instead of
        // switching servers.
        if (Global.noNetwork) {
            msg = getString(R.string.network_unavailable);
        }

        // Cleared so that changeServerDlg refers only to a dialog created by this call.
        changeServerDlg = null;
        if (dlg == null || !dlg.isShowing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(true);
            builder.setMessage(msg);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (!Global.noNetwork) {
                        // OK stops the service and opens the server list so the user can choose
                        // another server.
                        serviceStop();

                        Intent intent = new Intent(MainActivity.this, IPListActivity.class);
                        intent.putExtra("from", "Main");
                        startActivity(intent);
                    }
                }
            });
            builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dlg = builder.create();
            dlg.show();
            changeServerDlg = dlg;
        }
    }

    /**
     * Service state REACTIVATE leads to re-login; a service that is not running is started.
     */
    void connected() {
        // The state is read before the running check. A running service gets the one-time end-date
        // check, then is marked ENABLED after one second.
        int state = getServiceState();
        if (isServiceRunning()) {
            if (!checkedEndDate) {
                checkedEndDate = true;
                checkEndDate();
            }

            new CountDownTimer(1000, 1000) {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    // The saved connection count feeds the modulo-6 choice of noAdConnection in
                    // mainStartService.
                    Global.g_connected_times++;
                    writeSettings();

                    String text = getString(R.string.main_status_enabled);
                    Global.g_is_enabled = Global.ENABLED;
                    updateUI();
                    if (mainStatus != null) {
                        mainStatus.setText(text);
                    }

                    if (noAdConnection && Global.g_rating < 5) {
                        showConnected();
                    }
                }
            }.start();
        } else if (Global.State.REACTIVATE == state) {
            doActivate();
        } else {
            mainStartService();
        }
    }

    /**
     * Every call sets the delay to one second, whatever the argument.
     */
    void setWaitingTime(boolean newConnection) {
        waitingTime = 1000;
    }

    void showConnected() {
        startActivity(new Intent(MainActivity.this, ConnectedActivity.class));
    }

    /**
     * doActivate makes the later STOPPED report run doActivate() instead of showing the stopped
     * status.
     */
    void StopToActivate() {
        if (isServiceRunning()) {
            doActivate = true;
            serviceStop();
        }
    }

    @Override
    protected void tryAgain() {
        // When the service still runs, nothing happens here.
        if (!isServiceRunning()) {
            doActivate = true;
            doActivate();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Global values may have changed while the activity was hidden, so the server info and
        // button state are redrawn each time the activity becomes visible.
        updateFakeIP();
        updateUI();
    }

    /**
     * Parses in UTC with the US locale. Returns null for null, empty or unparsable text, because
     * parse with a ParsePosition reports failure as null. Text after a valid date is ignored,
     * since the end position is not checked.
     */
    private Date stringToDate(String dateStr, String format) {
        if (null == dateStr || dateStr.isEmpty()) {
            return null;
        }

        ParsePosition pos = new ParsePosition(0);
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.parse(dateStr, pos);
    }

    /**
     * Only premium accounts are checked. A missing or unparsable end date counts as suspended. The
     * end date parses to midnight UTC, so the account is already past it during the end day
     * itself.
     */
    private void checkEndDate() {
        checkedEndDate = true;

        if (!Global.g_premium) {
            return;
        }
        boolean suspended = true;
        Date endDate = stringToDate(Global.g_endDate, "yyyy-MM-dd");
        if (endDate != null) {
            Date today = new Date();
            suspended = today.after(endDate);
        }

        if (suspended) {
            // Stopping with doActivate set makes the STOPPED report start a re-login.
            StopToActivate();
        }
    }

    @Override
    protected void onNewIntent (Intent intent) {
        super.onNewIntent(intent);
        // Without this, getIntent would keep returning the launch intent, and onResume would miss
        // actions sent later.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Intent intent = getIntent();
        if (null == intent) {
            return;
        }
        String action = intent.getAction();
        if (null == action) {
            setUiPremium();
            return;
        }
        
        // A running service is stopped first; doRestart makes the STOPPED report start it again.
        if (action.equals(Global.Action.RESTART)) {
            if (isServiceRunning()) {
                doRestart = true;
                serviceStop();
            } else {
                mainStartService();
            }
        }

        if (action.equals(Global.Action.STOP)) {
            serviceStop();
        }

        // Clearing the action keeps a later resume from repeating the restart or stop.
        intent.setAction(Global.Action.NONE);

        setUiPremium();
    }

    /**
     * Shown only below Lollipop, and only when both the label and the package name are known. The
     * fixed program word in the string resources is replaced by the label.
     */
    private void killBtDialog(final String label, final String packageName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        if (packageName.isEmpty() || label.isEmpty()) {
            return;
        }

        String message = getString(R.string.main_bt_running);
        message = message.replace("BitTorrent", label);
        message += "\n\n" + getString(R.string.main_bt_kill);
        String title = getString(R.string.main_stop_bt);
        title = title.replace("BitTorrent", label);

        dlg = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(getString(R.string.main_understood), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the reported app's details screen, where the user can force-stop
                        // it.
                        startInstalledAppDetailsActivity(packageName);
                    }
                })
                .create();
        dlg.show();
    }

    /**
     * Opens the system details screen for the package. If that fails with any exception, it falls
     * back to the general app list.
     */
    private void startInstalledAppDetailsActivity(String packageName) {
        try {
            Intent i = new Intent();
            i.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.setData(Uri.parse("package:" + packageName));
            i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivity(i);
        } catch (Exception e) {
            Intent i = new Intent();
            i.setAction(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivity(i);
        }
    }

    /**
     * On yes, doActivate is cleared before the stop so the STOPPED report does not start a
     * re-login, and a pending request is cancelled without interrupting it.
     */
    private void showDisconnectDialog() {
        dlg = new AlertDialog.Builder(this)
                .setMessage(R.string.cancel_connection_query)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Global.g_is_enabled = Global.DISABLED;
                        if (doActivate) {
                            doActivate = false;
                            if (null != httpTask) {
                                httpTask.cancel(false);
                            }
                        }
                        serviceStop();

                        adForStart = false;
                        showInterstitial();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        dlg.show();
    }

    @Override
    void onStateChanged(final int newState, final String msg) {
        // The handler is created on the first call; all handling runs through it.
        if (null == handler) {
            handler = new Handler();
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A repeated report of the same state is ignored. For example, a second STOPPED
                // does not start doActivate again.
                if (state == newState) {
                    return;
                }
                state = newState;
                String str = "";
                switch (state) {
                    // CONNECTING only shows the waiting UI and returns before the status text is
                    // overwritten with an empty string.
                    case Global.State.CONNECTING:
                        Global.g_is_enabled = Global.ENABLING;
                        showWaitingUi();
                        return;
                    // CONNECTED shows the reactivate text while connected() confirms the service
                    // and checkIp() later verifies the server.
                    case Global.State.CONNECTED:
                        str = getString(R.string.main_status_reactivate);
                        Global.g_is_enabled = Global.ENABLING;
                        doActivate = false;
                        connected();
                        checkIp();
                        break;
                    // STOPPED is checked for a pending re-login or restart first; only otherwise
                    // is the stopped status shown. While a login request is already in flight,
                    // nothing is started again and the UI is left as is.
                    case Global.State.STOPPED:
                        if (doActivate) {
                            if (null != httpTask) {
                                return;
                            }
                            doActivate();
                            return;
                        }
                        if (doRestart) {
                            doRestart = false;
                            mainStartService();
                            return;
                        }

                        if (Global.noNetwork) {
                            str = getString(R.string.network_unavailable);
                        } else {
                            str = getString(R.string.main_not_enabled);
                        }
                        Global.g_is_enabled = Global.DISABLED;
                        break;
                    // With a re-login pending, the waiting UI is kept; otherwise the status text
                    // is cleared.
                    case Global.State.STOPPING:
                        Global.g_is_enabled = Global.DISABLED;
                        if (doActivate) {
                            return;
                        }
                        break;
                    case Global.State.ERROR:
                        Global.g_is_enabled = Global.DISABLED;
                        str = getString(R.string.main_need_restart);
                        break;
                    // tryAgain makes the UI decisions, so the code below is skipped.
                    case Global.State.REACTIVATE:
                        Global.g_is_enabled = Global.DISABLED;
                        tryAgain();
                        return;
                    case Global.State.BTRUNNING:
                        Global.g_is_enabled = Global.DISABLED;
                        // The message is expected as "label=:=package". Any other number of parts
                        // leaves both empty, so the status drops the program word and no dialog is
                        // shown.
                        String[] records = msg.split("=:=");
                        String label = "";
                        String packageName = "";
                        if (2 == records.length) {
                            label = records[0];
                            packageName = records[1];
                        }
                        str = getString(R.string.main_bt_running);
                        str = str.replace("BitTorrent", label);
                        killBtDialog(label, packageName);
                        break;
                    // Opens the external IP page, then asks a premium user to log out, or reports
                    // "#suspend" for a free user.
                    case Global.State.FORBIDDEN407:
                        onCheckIP();

                        str = getString(R.string.shouldDisable);
                        if (Global.State.FORBIDDEN407 == state) {
                            if (Global.g_premium) {
                                str = getString(R.string.please_logout);
                                askForLogout();
                            } else {
                                str = getString(R.string.error_suspend);
                                processError("#suspend");
                            }
                        }
                        break;
                    default:
                        break;
                }

                // Cases that break reach this point; states with no branch also redraw, with an
                // empty status.
                updateUI();
                if (mainStatus != null) {
                    mainStatus.setText(str);
                }
            }
        });
    }

    /**
     * Replaces any dialog that is showing with a non-cancelable one. Yes clears the proxy IP, so
     * mainStartService refuses to start until a server is chosen again, then opens the login
     * screen with MODE NOBACK.
     */
    private void askForLogout() {
        if (dlg != null && dlg.isShowing()) {
            dlg.dismiss();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setMessage(R.string.ask_logout);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Global.g_is_enabled = Global.DISABLED;
                Global.g_proxy_ip = "";
                serviceStop();

                writeSettings();

                Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                intent.putExtra("MODE", "NOBACK");
                startActivity(intent);
            }
        });
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dlg = builder.create();
        dlg.show();
    }

    /**
     * Shows the waiting UI and sets the inherited startServiceAfterSuccess flag. After 3 s it
     * sends a login with the saved credentials, unless a request is already held in httpTask.
     */
    private void doActivate() {
        showWaitingUi();

        startServiceAfterSuccess = true;
        new CountDownTimer(3000, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                if (null != httpTask) {
                    return;
                }
                httpTask = new HttpTask(Global.g_email, Global.g_password, MainActivity.this);
                httpTask.execute((Void) null);
            }
        }.start();
    }

    /**
     * Runs shell commands through System.exec. The first loop creates each pid file and makes it
     * writable, so the read below finds a file. The second loop kills the pid in each file with
     * kill -9 and killProcess, then deletes the file. A file that holds no valid integer, such as
     * one that touch just created empty, throws and only skips the kill.
     */
    private void crashRecovery() {
        for (String library : Global.EXECUTABLES) {
            String pidFile = Global.Path.files + "/" + library + ".pid";
            System.exec(String.format(Locale.ENGLISH, "touch %s", pidFile));
            System.exec(String.format(Locale.ENGLISH, "chmod 666 %s", pidFile));
        }

        for (String library : Global.EXECUTABLES) {
            String pidFile = Global.Path.files + "/" + library + ".pid";
            try {
                String pid = Utils.readFile(pidFile);
                System.exec(String.format(Locale.ENGLISH, "kill -9 %d", Integer.parseInt(pid)));
                android.os.Process.killProcess(Integer.parseInt(pid));
            } catch (Exception e) {}

            System.exec(String.format(Locale.ENGLISH, "rm -f %s", pidFile));
        }

        // Removes dns.conf and makes sure pdnsd.cache exists.
        System.exec(String.format(Locale.ENGLISH, "rm -f %s/dns.conf", Global.Path.files));
        System.exec(String.format(Locale.ENGLISH, "touch %s/pdnsd.cache", Global.Path.files));
    }

    /**
     * When no server is chosen, the first one in the list becomes active. A free user on a paid
     * server gets a blocking dialog that leads to the server list, and the labels are left
     * unchanged.
     */
    private void updateFakeIP() {
        if (null == Global.g_active_proxy && Global.g_proxies_all.size() > 0) {
            Global.g_active_proxy = Global.g_proxies_all.get(0);
        }

        if (!Global.g_premium && null != Global.g_active_proxy && !Global.g_active_proxy.m_free) {
            String msg = getString(R.string.main_server_down);
            dlg = new AlertDialog.Builder(this).setCancelable(false)
                    .setMessage(msg)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            Intent intent = new Intent(MainActivity.this, IPListActivity.class);
                            intent.putExtra("from", "Main");
                            startActivity(intent);
                        }
                    })
                    .create();
            dlg.show();
            return;
        }

        if (null != Global.g_active_proxy) {
            // The flag resource is the lowercased country code. For example, "US" becomes
            // "@drawable/us"; getIdentifier returns 0 when no such resource exists, and the old
            // flag stays.
            String value = Global.g_active_proxy.m_country.toLowerCase();
            if (value.equals("do")) {
                value = "do1";  // "do" cannot be used as a resource name
            }
            value = "@drawable/" + value;
            int id = getResources().getIdentifier(value, null, getPackageName());
            if (0 != id) {
                Drawable badge = ContextCompat.getDrawable(this, id);
                ipFlag.setImageDrawable(badge);
            }
            String country = Utils.get_country_name_by_location(Global.g_active_proxy.m_location);
            String city = Utils.get_city_by_location(Global.g_active_proxy.m_location);
            // The city text gets the uppercased server name in parentheses, for example "(US1)"
            // for "us1".
            city += " (" + Global.g_active_proxy.m_name.toUpperCase() + ")";

            mainip.setText(country);
            mainloc.setText(city);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (rotation != null) {
            // Stops the endless spin set during connecting while the screen is not visible.
            rotation.cancel();
        }
    }

    /**
     * Premium is derived only from the license type; "paid", "vip1", "vip2" and "vip3" count, and
     * any other value, such as "free", does not. The ad view is shown only to users without
     * premium.
     */
    void setUiPremium() {
        Global.g_premium = Global.g_license_type.equals("paid") ||
                Global.g_license_type.equals("vip1") ||
                Global.g_license_type.equals("vip2") ||
                Global.g_license_type.equals("vip3") ;
        if (Global.g_premium) {
            checkip.setText(getString(R.string.check_ip));
            String str = checkip.getText() + " \u00BB";
            checkip.setText(str);
        } else {
            checkip.setText(getString(R.string.account_upgrade));
            String str = checkip.getText() + " \u00BB";
            checkip.setText(str);
        }

        if (!Global.g_premium) {
            if (adView != null)
                adView.setVisibility(View.VISIBLE);
        } else {
            if (adView != null)
                adView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        start = findViewById(R.id.start);
        start_bg = findViewById(R.id.start_bg);
        checkip = findViewById(R.id.check_ip);
        connect = findViewById(R.id.btn_connect);
        ImageView arrow_refresh = findViewById(R.id.refresh);
        fakeip = findViewById(R.id.ip_list);
        mainip = findViewById(R.id.main_ip);
        mainloc = findViewById(R.id.main_location);
        mainStatus = findViewById(R.id.main_status);
        ipFlag = findViewById(R.id.ip_flag);
        adView = findViewById(R.id.ad_view);

        // Appends the » mark to the layout text; setUiPremium then replaces the label and appends
        // it again.
        String str = checkip.getText() + " \u00BB";
        checkip.setText(str);

        rotation = AnimationUtils.loadAnimation(this,
          R.anim.rotation);

        animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration( 3000);

        // Both casts need TransitionDrawable images in the layout; any other drawable throws
        // ClassCastException here.
        start_bg_trans = (TransitionDrawable) start_bg.getDrawable();
        arrow_bg = (TransitionDrawable)arrow_refresh.getDrawable();

        start.setOnClickListener(this);
        start_bg.setOnClickListener(this);
        fakeip.setOnClickListener(this);
        connect.setOnClickListener(this);
        checkip.setOnClickListener(this);
        adView.setOnClickListener(this);

        setUiPremium();

        // The version request is sent only outside the Play edition, and only once per process, as
        // checkedUpdate records.
        if (!Global.playEdition && !checkedUpdate) {
            if (null != updateTask) {
                return;
            }
            updateTask = new HttpTask(this, HttpTask.VERSION);
            updateTask.execute((Void) null);
        }

        // Users without premium see the pricing screen each time this activity is created.
        if (!Global.g_premium) {
            startActivity(new Intent(MainActivity.this, PricingActivity.class));
        }
        // Created again (rotation, reopened) while the VPN runs: its helpers are not leftovers.
        if (!isServiceRunning()) {
            reset();
        }
    }

    /**
     * Sets the connecting text directly, then hands over to the inherited prepareStartService.
     */
    private void trulyStartService(boolean newConnection) {
        setWaitingTime(newConnection);

        Global.g_is_enabled = Global.ENABLING;
        connect.setText(getString(R.string.main_disconnect));
        mainStatus.setText(getString(R.string.main_connecting));
        prepareStartService();
    }

    /**
     * Start is refused when no server is chosen, the proxy IP is empty or the service already
     * runs. In that case a dialog pointing to the server list appears only when the list is empty
     * and no other dialog is showing.
     */
    private void mainStartService() {
        if (null == Global.g_active_proxy || Global.g_proxy_ip.isEmpty() || isServiceRunning()) {
            if (dlg != null && dlg.isShowing()) {
                return;
            }

            if (null == Global.g_proxies_all || Global.g_proxies_all.isEmpty()) {
                String msg = getString(R.string.get_ip_list);
                dlg = new AlertDialog.Builder(this).setCancelable(false)
                        .setMessage(msg)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(MainActivity.this, IPListActivity.class);
                                intent.putExtra("from", "Main");
                                startActivity(intent);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                cancelStart();
                            }
                        })
                        .create();
                dlg.show();
            }
            return;
        }

        // A server whose m_latency equals 3000 is not started. processIp gets "name=" with an
        // empty result and shows the server-down dialog.
        if (Global.g_active_proxy.m_latency == 3000) {
            String response = Global.g_active_proxy.m_name + "=";
            processIp(response);  // show the server down dialog directly
            return;
        }

        // noAdConnection example: for a free user, counts 0, 1, 2, 6 and 12 give true, while 4 or
        // 7 give false, and the rating must be below 5. For premium, only multiples of 6,
        // including 0, qualify.
        adForStart = true;
        if (Global.g_premium) {
            noAdConnection = Global.g_connected_times % 6 == 0 && Global.g_rating < 5;
        } else {
            noAdConnection = Global.g_connected_times % 6 == 0 || Global.g_connected_times < 3;
            noAdConnection  &= Global.g_rating < 5;
        }
        trulyStartService(true);
    }

    @Override
    public void onClick(View view) {
        // All three start views toggle: a running service asks for confirmation before
        // disconnecting, otherwise a start is attempted.
        if (view == start || view == start_bg || view == connect) {
            if (isServiceRunning()) {
                showDisconnectDialog();
            } else {
                mainStartService();
            }
        } else if (view == fakeip) {
            Intent intent = new Intent(this, IPListActivity.class);
            intent.putExtra("from", "Main");
            startActivity(intent);
        } else if (view == checkip) {
            if (Global.g_premium) {
                onCheckIP();
            } else {
                startActivity(new Intent(MainActivity.this, PricingActivity.class));
            }
        } else if (view == adView) {
            // Opens the partner page through the inherited goToUrl.
            String url = "https://proxy-partner.example/";
            goToUrl(url);
        }
    }

    private void onCheckIP() {
        // The timestamp query makes each request unique. EXTRA_APPLICATION_ID lets the browser
        // reuse one window for this app.
        String url = "http://www.find-ip.net/?t=" + (new Date()).getTime();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The find-IP, support and rate items do not return true, so they also pass on to the
        // superclass.
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            startActivity(new Intent(MainActivity.this, SettingsActivity.class));
            return true;
        } else if (id == R.id.action_logout) {
            startActivity(new Intent(MainActivity.this, AccountActivity.class));
            return true;
        } else if (id == R.id.action_ip) {
            Intent intent = new Intent(this, IPListActivity.class);
            intent.putExtra("from", "Main");
            startActivity(intent);
            return true;
        } else if (id == R.id.action_find_ip) {
            onCheckIP();
        } else if (id == R.id.action_premium) {
            startActivity(new Intent(MainActivity.this, PricingActivity.class));
            return true;
        } else if (id == R.id.action_about) {
            startActivity(new Intent(MainActivity.this, AboutActivity.class));
            return true;
        } else if (id == R.id.action_support) {
            sendSupportMail();
        } else if (id == R.id.action_rate) {
            showConnected();
        }

        return super.onOptionsItemSelected(item);
    }

    protected void sendSupportMail() {
        // The subject names the signed-in email, or the uppercased device ID when no email is set.
        String subject = "My IP Hide Android - " + Global.deviceId.toUpperCase();
        if (!Global.g_email.isEmpty()) {
            subject = "My IP Hide Android - " + Global.g_email;
        }
        String typeProblem = "(" + getString(R.string.type_problem) + ")";
        sendMail(subject, typeProblem);
    }

    protected void createShowBannerAd() {
    }

    protected void createInterstitialAd() {
    }

    protected void showInterstitial() {
    }

    protected void showRewarded() {
    }
}
