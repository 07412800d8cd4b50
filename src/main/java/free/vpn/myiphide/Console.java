/*
 * Runs shell commands synchronously through libsuperuser. Each call opens a fresh sh shell with a
 * 10-second watchdog, queues the commands, blocks until idle and then closes the shell.
 */
package free.vpn.myiphide;

import eu.chainfire.libsuperuser.Shell;

import java.util.List;

public class Console {

	private static Shell.Interactive openShell() {

		return new Shell.Builder().useSH().setWatchdogTimeout(10).open();
	}

	public static void runCommand(String command) {
		runCommand(new String[] { command });
	}

	public static void runCommand(String[] commands) {
		final Shell.Interactive shell = openShell();

		shell.addCommand(commands, 0, new Shell.OnCommandResultListener() {
			@Override
			public void onCommandResult(int commandCode, int exitCode, List<String> output) {
				// A negative exit code closes the shell at once from inside the callback.
				if (exitCode < 0) {
					shell.close();
				}
			}
		});
		shell.waitForIdle();
		shell.close();

	}
}
