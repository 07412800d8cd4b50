/*
 * Runs a VPN that sends device traffic through a SOCKS proxy by way of a separate native t2s
 * process, and reports its state to bound clients through an AIDL binder. A client's start call
 * reaches startRunner, which checks VPN permission, kills leftover native processes and launches a
 * DNS daemon. startVpn then builds the tun interface, launches t2s and passes it the tun
 * descriptor over a local socket. State changes are posted to the main looper, broadcast to
 * registered callbacks, and drive the foreground notification. A five-second timer polls the pid
 * and status files that t2s writes, and tears the VPN down if the process is gone.
 */
package free.vpn.myiphide;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.VpnService;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteCallbackList;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class MyIPHideService extends VpnService {

    private final String CHANNEL_ID = "free.vpn.myiphide";
    private final int NOTIFICATION_ID = 1;

    private static final String TAG = "MyIPHideService";
    private static final int VPN_MTU = 1500;
    private static final String PRIVATE_VLAN = "10.9.0.%s";
    /**
     * Both flags are static and set before stopRunner is called, so that stopRunner ends with
     * ERROR or REACTIVATE after STOPPED; stopRunner clears each one once it has been used.
     */
    private static boolean vpnError = false, vpnRestart = false;

    /**
     * The tun interface. startVpn replaces it, stopRunner closes it and sets it to null, and the
     * descriptor-sending thread reads it once.
     */
    private ParcelFileDescriptor conn = null;

    private String appPath;
    private String filesPath;
    private String[] btAppList;
    private BroadcastReceiver receiver = null;

    private String name, proxy, auth;

    /**
     * Only the runnables that changeState posts to the main looper write this field, so a read
     * made right after changeState still returns the old state.
     */
    int state = Global.State.INIT;
    /**
     * Counts registrations so that changeState can skip the broadcast and unregisterCallback can
     * decide to stop the service; a null callback changes nothing.
     */
    int callbackCount = 0;
    final RemoteCallbackList<IMyIPHideCallback> callbacks = new RemoteCallbackList<>();

    private NotificationCompat.Builder notifyBuilder;

    protected IMyIPHideService.Stub binder = new IMyIPHideService.Stub() {
        @Override
        public int getState() {
            return state;
        }

        @Override
        public void registerCallback(IMyIPHideCallback cb) {
            if (cb != null) {
                callbacks.register(cb);
                callbackCount++;
            }
        }

        @Override
        public void unregisterCallback(IMyIPHideCallback cb) {
            // The stop check below runs even when cb is null.
            if (cb != null) {
                callbacks.unregister(cb);
                callbackCount--;
            }

            // starting and running keep the service alive
            if (callbackCount == 0 && state != Global.State.CONNECTING && state != Global.State.CONNECTED) {
                // last client gone and vpn is not active, so there is no need to keep service running in background
                stopSelf();
            }
        }

        @Override
        public void start(String proxyServer, String serviceName, String stunServerIp, String password) {
            // ignore while starting or stopping
            if (state == Global.State.CONNECTING || state == Global.State.STOPPING) {
                return;
            }
            startRunner(proxyServer, serviceName, stunServerIp, password);
        }

        @Override
        public void stop() {
            // ignore while starting or stopping
            if (state == Global.State.CONNECTING || state == Global.State.STOPPING) {
                return;
            }
            stopRunner();
        }
    };

    /**
     * A one-shot timer of five seconds. checkT2sRunning starts it again, so it polls every five
     * seconds until vpnDie or stopRunner cancels it.
     */
    private CountDownTimer checkT2sRunningTimer = new CountDownTimer(5000, 1000) {
        @Override
        public void onFinish() {
            checkT2sRunning();
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }
    };

    /**
     * Rebuilds the notification template on each start request, with a tap opening MainActivity;
     * on M and later FLAG_IMMUTABLE is added. START_STICKY asks the system to recreate the service
     * after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        notifyBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);

        int updateFlag = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT;

        Intent notifyIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent
                .getActivity(this, 0, notifyIntent, updateFlag);

        createNotificationChannel();

        notifyBuilder
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setSmallIcon(R.drawable.login)
                .setContentIntent(pendingIntent);

        changeNotification();

        return START_STICKY;
    }

    /**
     * The notification with the upper-cased service name is shown only while the state is
     * CONNECTING or CONNECTED, and only after onStartCommand has set notifyBuilder and startRunner
     * has set name. In every other case foreground status and the notification are removed.
     */
    private void changeNotification() {
        if (notifyBuilder != null && name != null && (state == Global.State.CONNECTED || state == Global.State.CONNECTING)) {
            String content = String.format(getString(R.string.notify_msg), name.toUpperCase());
            notifyBuilder
                    .setContentTitle(getString(R.string.mih_on))
                    .setContentText(content);

            startForeground(NOTIFICATION_ID, notifyBuilder.build());
        } else {
            stopForeground(true);
        }
    }

    /**
     * Channels exist only on O and later. The channel uses IMPORTANCE_NONE and shares the id that
     * the builder uses.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.app_name);
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_NONE);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    int getCallbackCount() {
        return callbackCount;
    }

    void changeState(int v) {
        changeState(v, null);
        // The new state is set by a posted runnable, so the notification follows it there.
        new Handler(getContext().getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                changeNotification();
            }
        });
    }

    /**
     * Posts the transition to the main looper, so posted changes run in call order and each
     * callback is told before state is updated. A change to the current state is dropped without a
     * broadcast. For example, stopRunner posts STOPPING and then STOPPED, which gives two
     * broadcasts, each with a null result.
     */
    protected void changeState(int v, String obj) {
        final int newState = v;
        final String result = obj;
        final Handler mainHandler = new Handler(getContext().getMainLooper());

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                if (state == newState) {
                    return;
                }

                if (callbackCount > 0) {
                    int n = callbacks.beginBroadcast();
                    // An exception from a dead or failing client is printed and the loop
                    // continues, so the other clients still get the change; finishBroadcast must
                    // always follow beginBroadcast.
                    for (int k = 0; k <= n - 1; k++) {
                        try {
                            callbacks.getBroadcastItem(k)
                                    .stateChanged(newState, result);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    callbacks.finishBroadcast();
                }

                state = newState;
            }
        };

        mainHandler.post(myRunnable);
    }

    Context getContext() {
        return getBaseContext();
    }

    /**
     * An empty pid file while the VPN is enabled means t2s has exited, so vpnDie tears everything
     * down and the timer is not restarted. A status of "407" posts FORBIDDEN407, but polling goes
     * on.
     */
    private void checkT2sRunning() {
        String t2sPid = Utils.readFile(filesPath + "/t2s.pid");
        String status = Utils.readFile(filesPath + "/status.txt");

        if (Global.g_is_enabled != Global.DISABLED && t2sPid.isEmpty()) {
            Log.e(TAG, "T2S service is down.");
            vpnDie();
            return;
        }
        if (status.equals("407")) {
            // proxy requires authentication
            changeState(Global.State.FORBIDDEN407);
        }
        checkT2sRunningTimer.start();
    }

    /**
     * Treats the dns.conf asset as a format string, fills it with filesPath (passed twice) and
     * writes the result to filesPath/dns.conf. If copying fails, the error is printed and
     * libdns.so is still launched with whatever file is there.
     */
    void startDnsDaemon() {
        String confFile = filesPath + "/dns.conf";

        File f = new File(confFile);
        try {
            InputStream is = getAssets().open("dns.conf");
            int size = is.available();
            byte[] buffer = new byte[size];

            is.read(buffer);
            is.close();

            FileOutputStream fos = new FileOutputStream(f);
            String s = String.format(Locale.ENGLISH, new String(buffer), filesPath, filesPath);
            fos.write(s.getBytes());
            fos.close();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        System.exec(appPath + "/libdns.so -c " + confFile);
    }

    /**
     * Disallowing this package keeps its own traffic out of the tunnel; a failure is only printed.
     */
    void excludeMyself(VpnService.Builder builder) {
        try {
            builder.addDisallowedApplication(getPackageName());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    void vpnDie() {
        // vpn died for some reason, not due to user request
        vpnRestart = true;
        stopRunner();
        checkT2sRunningTimer.cancel();
    }

    void startVpn() {
        final String t2sCommand;
        final int VPN_DNS_PORT = 53533;

        VpnService.Builder builder = new VpnService.Builder();

        builder.setSession("My IP Hide - " + name.toUpperCase());
        builder.setMtu(VPN_MTU);
        builder.addAddress(String.format(Locale.ENGLISH, PRIVATE_VLAN, "1"), 24);
        builder.addDnsServer("8.8.8.8");

        // addDisallowedApplication exists from Lollipop on, so on older releases neither this
        // package nor the bt_app apps are excluded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            excludeMyself(builder);
            for (String bt_app : btAppList) {
                try {
                    builder.addDisallowedApplication(bt_app);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        // exclude private ips, carving the proxy address out of the first range that contains it
        boolean isExcluded = false;
        List<String> subnets = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.bypass_private_route)));
        List<String> filteredSubnet = new ArrayList<>();

        // Only the first range that contains the proxy is replaced, by the list that
        // CIDRUtils.excludeAddress returns. If a range throws UnknownHostException, it is dropped
        // entirely.
        for (String s : subnets) {
            try {
                CIDRUtils cidrAddress = new CIDRUtils(s);
                if (!isExcluded && cidrAddress.isInRange(proxy)) {
                    isExcluded = true;
                    filteredSubnet.addAll(cidrAddress.excludeAddress(proxy));
                } else {
                    filteredSubnet.add(s);
                }
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
        }

        for (String s : filteredSubnet) {
            // Each entry must have the form address/prefix. A missing prefix or one that is not a
            // number throws here and is not caught.
            String[] split = s.split("/");
            builder.addRoute(split[0], Integer.parseInt(split[1]));
        }

        Intent configureIntent = new Intent(getBaseContext(), MainActivity.class);
        configureIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        int flag = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? PendingIntent.FLAG_IMMUTABLE : 0;
        builder.setConfigureIntent(PendingIntent.getActivity(this, 0, configureIntent, flag));

        ParcelFileDescriptor descriptor;
        try {
            // IllegalStateException posts STOPPED with its message. Other exceptions, and a null
            // return from establish, fall through to the null check below.
            descriptor = builder.establish();
        } catch (IllegalStateException ise) {
            changeState(Global.State.STOPPED, ise.getMessage());
            descriptor = null;
        } catch (Exception ex) {
            descriptor = null;
        }

        // destroy existing FD
        if (conn != null) {
            Log.d(TAG, "Stopping existing VPN interface");
            try {
                conn.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            conn = null;
        }

        conn = descriptor;

        // vpnError makes stopRunner post ERROR after STOPPED.
        if (conn == null) {
            // no reason to keep going
            vpnError = true;
            stopRunner();
            return;
        }

        {
            // 启动进程部分
            final String dst_port = (proxy.contains("203.0.113.") || proxy.equals("203.0.113.94")) ? "31283" : "443";
            final String local_ip = String.format(Locale.ENGLISH, PRIVATE_VLAN, "2");

            final String vpn_dns_ip = String.format(Locale.ENGLISH, PRIVATE_VLAN, "1");
            String t2s_exe = "libt2s.so";

            // Releases older than Jelly Bean run the libt2s14.so binary instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                t2s_exe = "libt2s14.so";
            }

            // t2s listens on sock_path, where sendFd delivers the tun descriptor. It writes
            // t2s.pid and status.txt, which checkT2sRunning polls, and it sends DNS to .1 on port
            // 53533.
            t2sCommand = appPath + "/" + t2s_exe +
                    " --netif-ipaddr " + local_ip + " --netif-netmask 255.255.255.0" +
                    " --socks-server-addr " + proxy + ":" + dst_port + " --sock-path " + filesPath + "/sock_path" +
                    " --tunmtu " + VPN_MTU +
                    " --loglevel 0" +
                    " --pid " + filesPath + "/t2s.pid" +
                    " --dnsgw " + vpn_dns_ip + ":" + VPN_DNS_PORT +
                    " --status " + filesPath + "/status.txt" +
                    " --auth " + auth;
        }

        Thread thread = new Thread() {
            @Override
            public void run() {
                System.exec(t2sCommand);
            }
        };
        thread.start();

        // Runs sendFd off the calling thread because sendFd sleeps between retries.
        thread = new Thread() {
            @Override
            public void run() {
                String reason = null;
                // A stop may clear conn at any time: it is read once.
                ParcelFileDescriptor tun = conn;

                if (tun == null || tun.getFileDescriptor() == null) {
                    reason = "null FD";
                } else {
                    FileDescriptor fd = tun.getFileDescriptor();
                    if (!sendFd(fd)) {
                        reason = "sendFd failed";
                    }
                }

                if (reason != null) {
                    Log.e(TAG, "vpnDie() - " + reason);
                    vpnDie();
                }
            }
        };
        thread.start();

        changeState(Global.State.CONNECTED);
        checkT2sRunningTimer.start();
    }

    /**
     * Connects to the filesystem socket that t2s listens on and sends the descriptor as ancillary
     * data with one byte, because a descriptor only travels with a write. It makes up to five
     * attempts and sleeps 50, 100, 200, 400 and 800 ms before them, 1550 ms in all, which gives
     * the newly launched process time to create the socket.
     */
    private boolean sendFd(FileDescriptor fd) {
        String path = (new File(filesPath, "sock_path")).getAbsolutePath();

        LocalSocket clientLocalSocket = new LocalSocket();
        LocalSocketAddress serverAddress = new LocalSocketAddress(path, LocalSocketAddress.Namespace.FILESYSTEM);
        OutputStream os = null;

        int max_num_try = 5;
        int base_delay_ms = 50;
        boolean success = false;

        for (int tries = 0; tries < max_num_try; tries++) {
            // exponential expandable delay
            try {
                Thread.sleep(base_delay_ms << tries);
                clientLocalSocket.connect(serverAddress);
                clientLocalSocket.setFileDescriptorsForSend(new FileDescriptor[]{fd});
                os = clientLocalSocket.getOutputStream();
                os.write(42);
                os.close();
                clientLocalSocket.close();

                success = true;
                break;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (!success) {
            try {
                clientLocalSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return success;
    }

    void handleConnection() {

        startDnsDaemon();
        startVpn();
    }

    /**
     * The system binds with SERVICE_INTERFACE and gets VpnService's binder. App clients bind with
     * Global.Action.SERVICE and get the AIDL stub. Any other action gets null.
     */
    @Override
    public IBinder onBind(Intent intent) {
        String action = intent.getAction();

        if (VpnService.SERVICE_INTERFACE.equals(action)) {
            return super.onBind(intent);
        }

        if (Global.Action.SERVICE.equals(action)) {
            return binder;
        }

        return null;
    }

    /**
     * Every file path and command is built from these cached paths, and bt_app supplies the apps
     * that startVpn excludes.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        filesPath = Utils.getFilesPath(this);
        appPath = getApplicationInfo().nativeLibraryDir;
        btAppList = getResources().getStringArray(R.array.bt_app);
    }

    @Override
    public void onRevoke() {
        // system VpnDailog sends a revoke when different VPN starts
        stopRunner();
    }

    /**
     * For each name in Global.EXECUTABLES, reads name.pid under filesPath and kills that pid. A
     * missing or unparsable pid file is only logged, and the loop goes on.
     */
    void killProcesses() {
        String pid = "";
        for (String startName : Global.EXECUTABLES) {
            try {
                pid = Utils.readFile(filesPath + "/" + startName + ".pid");
                android.os.Process.killProcess(Integer.parseInt(pid));
            } catch (Exception e) {
                Log.e(TAG, "unable to kill " + startName + " pid=" + pid + "\n" + filesPath + "/" + startName + ".pid");
            }
        }
    }

    /**
     * A non-null intent from prepare means the user has not yet granted VPN permission. A runner
     * activity is then launched to ask, and this call returns without changing state or storing
     * the parameters. Otherwise the shutdown receiver is replaced, so at most one is registered at
     * a time, CONNECTING is posted and the connection is made on the calling thread.
     */
    public void startRunner(String proxyServer, String serviceName, String stunServerIp, String password) {

        if (VpnService.prepare(this) != null) {
            // VPN permission is missing, need user input
            Intent runInHiddenMode = new Intent(this, MyIPHideRunnerActivity.class);
            runInHiddenMode.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(runInHiddenMode);
            return;
        }

        this.proxy = proxyServer;
        this.name = serviceName;
        this.auth = password;

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SHUTDOWN);

        if (receiver != null) {
            unregisterReceiver(receiver);
        }

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                Toast.makeText(context, R.string.stopping, Toast.LENGTH_SHORT).show();
                stopRunner();
            }
        };

        registerReceiver(receiver, filter);

        changeState(Global.State.CONNECTING);
        killProcesses();
        handleConnection();
    }

    /**
     * Posts STOPPING and then STOPPED, followed by ERROR and then REACTIVATE if their flags are
     * set. The timer is cancelled before the processes are killed, so a poll cannot see the pid
     * vanish and call vpnDie again.
     */
    public void stopRunner() {

        changeState(Global.State.STOPPING);
        checkT2sRunningTimer.cancel();
        killProcesses();

        if (conn != null) {
            try {
                conn.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            conn = null;
        }

        // With no bound clients the service asks to stop, but the rest of this method still runs.
        if (getCallbackCount() == 0) {
            stopSelf();
        }

        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }

        changeState(Global.State.STOPPED);

        if (vpnError) {
            vpnError = false;
            changeState(Global.State.ERROR);
        }

        if (vpnRestart) {
            vpnRestart = false;
            changeState(Global.State.REACTIVATE);
        }
    }

}
