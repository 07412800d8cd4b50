// Stand-in for android.os.Process.killProcess on a device: really kills a process of the same
// user (Robolectric's ShadowProcess only records the pid). Extends ShadowProcess so its other
// methods (myPid, myUid, ...) and wasKilled() keep working.
package host;

import android.os.Process;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;

@Implements(Process.class)
public class ShadowKillProcess extends ShadowProcess {

    @Implementation
    protected static void killProcess(int pid) {
        ShadowProcess.killProcess(pid);
        ProcessHandle self = ProcessHandle.current();
        if (pid <= 1 || pid == self.pid()) return; // never the host JVM itself
        ProcessHandle.of(pid)
                .filter(p -> p.info().user().equals(self.info().user()))
                .ifPresent(ProcessHandle::destroyForcibly);
    }
}
