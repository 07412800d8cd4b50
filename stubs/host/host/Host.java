// Stand-in for Android's part in running the app's service under Robolectric: native library
// folder, creating and binding MyIPHideService, delivering startService intents.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;
import free.vpn.myiphide.MyIPHideService;
import java.io.File;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public final class Host {
    public static final String ACTION_SERVICE = "com.didsoft.myiphide.SERVICE";
    private static int lastStartId = 0;

    private Host() {
    }

    /** Points nativeLibraryDir at stubs/native, creates the service and registers its binder. */
    public static MyIPHideService install() {
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().nativeLibraryDir = new File("stubs/native").getAbsolutePath();
        // A device has an ANDROID_ID; Robolectric's settings start without one.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c27e1d84b60");
        ComponentName component = new ComponentName(app, MyIPHideService.class);
        Intent intent = new Intent(ACTION_SERVICE).setComponent(component);
        MyIPHideService service = Robolectric.buildService(MyIPHideService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(component, service.onBind(intent));
        return service;
    }

    /** Hands every intent the app passed to startService to service.onStartCommand. */
    public static void deliverStartedServices(MyIPHideService service) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            service.onStartCommand(intent, 0, ++lastStartId);
        }
    }
}
