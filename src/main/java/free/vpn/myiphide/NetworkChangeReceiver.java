/*
 * Tracks Global.noNetwork from connectivity broadcasts. When the network comes back after an
 * outage and the VPN is enabled, it waits five seconds and then asks MainActivity to restart the
 * VPN, or to stop it if the network has gone again. One static timer is shared by all receivers
 * and restarted on each recovery, so rapid flapping gives a single check five seconds after the
 * last recovery.
 */
package free.vpn.myiphide;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;

public class NetworkChangeReceiver extends BroadcastReceiver {

    final static String TAG = "Receiver";
    static CountDownTimer timer;
    /**
     * Set only when the network goes from absent to present, and cleared as soon as it is handled.
     */
    static boolean networkRecover = false;

    private void reactivate(Context context) {
        Intent i = new Intent(context, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setAction(Global.Action.RESTART);
        context.startActivity(i);
    }

    void checkNetwork(Context context) {
        if (Utils.isNetworkAvailable(context)) {
            reactivate(context);
        } else {
            Global.noNetwork = true;
            Intent i = new Intent(context, MainActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setAction(Global.Action.STOP);
            context.startActivity(i);
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {

        if (Utils.isNetworkAvailable(context)) {
            if (Global.noNetwork) {
                networkRecover = true;
            }
            Global.noNetwork = false;
        } else {
            Global.noNetwork = true;
        }

        if (networkRecover) {
            networkRecover = false;
            if (Global.g_is_enabled == Global.DISABLED) {
                return;
            }

            if (Global.ignoreSignal) {
                return;
            }

            if (timer == null) {
                // Created once and kept, so it holds the context of the broadcast that created it;
                // later recoveries reuse it.
                timer = new CountDownTimer(5000, 1000) {
                    @Override
                    public void onFinish() {
                        checkNetwork(context);
                    }

                    @Override
                    public void onTick(long millisUntilFinished) {

                    }
                };
            } else {
                timer.cancel();
            }
            timer.start();
        }
    }
}
