// Stand-in for eu.chainfire.libsuperuser.Shell (libsuperuser), which no registry serves.
// Only what Console uses: each queued command list runs in its own `sh -c`, one after another.
package eu.chainfire.libsuperuser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class Shell {

    /** Exit code given to a listener when the watchdog ended the command. */
    public static final int WATCHDOG_EXIT = -1;

    public interface OnCommandResultListener {
        void onCommandResult(int commandCode, int exitCode, List<String> output);
    }

    public static class Builder {
        private String shell = "sh";
        private int watchdogSeconds = 0;

        public Builder useSH() { shell = "sh"; return this; }

        /** Seconds a command may run before it is killed; 0 means no limit. */
        public Builder setWatchdogTimeout(int seconds) { watchdogSeconds = seconds; return this; }

        public Interactive open() { return new Interactive(shell, watchdogSeconds); }
    }

    public static class Interactive {
        private final String shell;
        private final int watchdogSeconds;
        private final ExecutorService worker;
        private volatile Thread workerThread;
        private int pending = 0;
        private boolean closed = false;

        Interactive(String shell, int watchdogSeconds) {
            this.shell = shell;
            this.watchdogSeconds = watchdogSeconds;
            this.worker = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "Shell.Interactive");
                t.setDaemon(true);
                workerThread = t;
                return t;
            });
        }

        public void addCommand(String[] commands, int code, OnCommandResultListener listener) {
            synchronized (this) {
                if (closed) return;
                pending++;
            }
            worker.execute(() -> {
                try {
                    List<String> output = new ArrayList<>();
                    int exit = run(String.join("\n", commands), output);
                    // Listeners run on this worker thread, whereas libsuperuser by default posts
                    // them to the opening thread's Looper when it has one.
                    if (listener != null) listener.onCommandResult(code, exit, output);
                } finally {
                    synchronized (this) { pending--; notifyAll(); }
                }
            });
        }

        private int run(String script, List<String> output) {
            Process p;
            try {
                p = new ProcessBuilder(shell, "-c", script).start();
                p.getOutputStream().close();
            } catch (Exception e) {
                // A shell that cannot start reports WATCHDOG_EXIT here, while libsuperuser uses
                // its own separate code for a failed start.
                return WATCHDOG_EXIT;
            }
            List<String> lines = Collections.synchronizedList(new ArrayList<>());
            Thread out = drain(p, true, lines);
            drain(p, false, null);
            try {
                boolean done = true;
                if (watchdogSeconds > 0) done = p.waitFor(watchdogSeconds, TimeUnit.SECONDS);
                else p.waitFor();
                if (!done) {
                    // Only this command's process tree is killed and later queued commands still
                    // run, whereas libsuperuser's watchdog ends the whole shell.
                    p.descendants().forEach(ProcessHandle::destroyForcibly);
                    p.destroyForcibly();
                    return WATCHDOG_EXIT;
                }
                // a background child may keep stdout open: don't wait for it long
                out.join(200);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return WATCHDOG_EXIT;
            } finally {
                synchronized (lines) { output.addAll(lines); }
            }
            return p.exitValue();
        }

        private static Thread drain(Process p, boolean stdout, List<String> into) {
            Thread t = new Thread(() -> {
                try (BufferedReader r = new BufferedReader(new InputStreamReader(
                        stdout ? p.getInputStream() : p.getErrorStream()))) {
                    String line;
                    while ((line = r.readLine()) != null) if (into != null) into.add(line);
                } catch (Exception ignored) {
                }
            });
            t.setDaemon(true);
            t.start();
            return t;
        }

        /** Blocks until every queued command has run and its listener was called. */
        public boolean waitForIdle() {
            if (Thread.currentThread() == workerThread) return false; // called from a listener
            synchronized (this) {
                while (pending > 0) {
                    try { wait(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return false; }
                }
            }
            return true;
        }

        /** Lets queued commands finish, then ends the shell; no more commands are taken. */
        public void close() {
            synchronized (this) { closed = true; }
            worker.shutdown();
            if (Thread.currentThread() != workerThread) {
                try { worker.awaitTermination(1, TimeUnit.DAYS); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            }
        }
    }
}
