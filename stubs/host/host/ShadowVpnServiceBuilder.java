// Stand-in for the device's VpnService.Builder under Robolectric, whose own Builder cannot take
// String addresses and establishes no TUN device. Records what the app set; a file is the TUN.
package host;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    public static final List<String> addresses = new CopyOnWriteArrayList<>(); // "10.9.0.1/24"
    public static final List<String> routes = new CopyOnWriteArrayList<>();    // "1.0.0.0/8"
    public static final List<String> dnsServers = new CopyOnWriteArrayList<>();
    public static final List<String> disallowedApps = new CopyOnWriteArrayList<>();
    public static volatile String session;
    public static volatile int mtu;
    public static volatile int establishCount;

    @RealObject private VpnService.Builder builder;

    /** Robolectric does not reset this shadow's statics: call in @Before. */
    public static void reset() {
        addresses.clear();
        routes.clear();
        dnsServers.clear();
        disallowedApps.clear();
        session = null;
        mtu = 0;
        establishCount = 0;
    }

    @Implementation
    protected VpnService.Builder setSession(String name) {
        session = name;
        return builder;
    }

    @Implementation
    protected VpnService.Builder setMtu(int value) {
        mtu = value;
        return builder;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        disallowedApps.add(packageName);
        return builder;
    }

    /** A read-write file in the app's files folder stands in for the TUN device. */
    @Implementation
    protected ParcelFileDescriptor establish() {
        // Android returns null when the app is not prepared or was revoked; this stub opens the
        // file regardless.
        File tun = new File(RuntimeEnvironment.getApplication().getFilesDir(), "tun");
        try {
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(tun,
                    ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
            establishCount++;
            return pfd;
        } catch (IOException e) {
            throw new IllegalStateException("cannot open " + tun + ": " + e.getMessage());
        }
    }
}
