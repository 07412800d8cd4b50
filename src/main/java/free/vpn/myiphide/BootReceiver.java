/*
 * Handles the boot broadcast by reading the saved settings itself, because no screen has yet run
 * BaseActivity's start-up. It then opens MainActivity with the RESTART action when auto-start is
 * on.
 */
package free.vpn.myiphide;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** With auto-run on (SettingsActivity), the device's boot starts the VPN through MainActivity. */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            return;
        }
        Global.readSettings(context);
        if (!Global.g_auto_start) {
            return;
        }
        Intent i = new Intent(context, MainActivity.class);
        // A receiver has no task of its own, so starting an activity from it needs NEW_TASK.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setAction(Global.Action.RESTART);
        context.startActivity(i);
    }
}
