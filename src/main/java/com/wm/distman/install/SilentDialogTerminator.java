package com.wm.distman.install;

/**
 * Ends an installer run that registered errors after a delay
 * (-scriptErrorInteract seconds): when the time is up, the installer exits
 * with code 1, whatever dialog or panel is showing.
 */
public class SilentDialogTerminator {

	private final int seconds;
	private Thread thread = null;

	public SilentDialogTerminator(int seconds) {
		this.seconds = seconds;
	}

	/** Start the countdown (once). */
	public synchronized void activate() {
		if (thread != null) {
			return;
		}
		DebugLog.println("SDT> installer exits in " + seconds + " seconds");
		thread = new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(Math.max(0, seconds) * 1000L);
				} catch (InterruptedException ie) {
					DebugLog.println("SDT> interrupted, the installer does not exit");
					return;
				}
				DebugLog.println("SDT> time is up, exit");
				Cleanup.exit(1);
			}
		}, "SilentDialogTerminator");
		thread.setDaemon(true);
		thread.start();
	}
}
