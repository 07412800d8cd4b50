// Stand-in for a device running the app (Robolectric is the host here): starts the server
// stand-in, opens the launcher activity with the host's part done (Host), lets a user open the
// server list, pick the first free server and connect, then saves the main screen as
// target/main-screen.png. Run with: mvn -B -Pstart test
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import androidx.appcompat.app.AlertDialog;
import appserver.AppServer;
import com.google.android.material.tabs.TabLayout;
import free.vpn.myiphide.IMyIPHideService;
import free.vpn.myiphide.IPListActivity;
import free.vpn.myiphide.MainActivity;
import free.vpn.myiphide.MyIPHideService;
import free.vpn.myiphide.R;
import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start {

    @Test
    public void start() throws Exception {
        int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.server_url)).getPort();
        AppServer server = AppServer.start(port, Paths.get("stubs/server"), Paths.get("target/server-reports.txt"));
        MyIPHideService service = Host.install();
        ShadowVpnService.setPrepareResult(null); // the user allowed the VPN
        try {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launcher).setup();
            Host.deliverStartedServices(service);
            idle();

            // The user taps the server area and the server list opens (it fetches the list).
            main.get().findViewById(R.id.ip_list).performClick();
            main.pause().stop();
            Intent next;
            do {
                next = shadowOf(main.get()).getNextStartedActivity();
            } while (!next.getComponent().getClassName().equals(IPListActivity.class.getName()));
            IPListActivity list = Robolectric.buildActivity(IPListActivity.class, next).setup().get();
            ListView free = list.findViewById(R.id.ip_list_view);
            waitFor(() -> free.getAdapter() != null && free.getAdapter().getCount() > 0);

            // No speed test now; on the Free tab, the first server, yes.
            button(DialogInterface.BUTTON_NEGATIVE).performClick();
            ((TabLayout) list.findViewById(R.id.sliding_tabs)).getTabAt(0).select();
            idle();
            free.performItemClick(null, 0, 0);
            idle();
            button(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();

            // The list screen asks the main screen to connect.
            main.newIntent(shadowOf(list).getNextStartedActivity()).restart().resume();
            list.finish();
            Button connect = main.get().findViewById(R.id.btn_connect);
            String connected = main.get().getString(R.string.connected);
            waitFor(() -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
                return connected.contentEquals(connect.getText());
            });

            View screen = main.get().getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            java.lang.System.out.println("Saved target/main-screen.png");
        } finally {
            IMyIPHideService.Stub.asInterface(service.onBind(new Intent(Host.ACTION_SERVICE))).stop();
            idle();
            server.stop();
        }
    }

    private static Button button(int which) {
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("the app did not get there in 10 s");
        }
    }
}
