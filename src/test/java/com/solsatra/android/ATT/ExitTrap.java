/*
 * Installed as the JVM's security manager, lets every permission through but turns System.exit
 * into an ExitException when a GameLauncher frame is on the calling stack, recording that in
 * exited.
 */
package com.solsatra.android.ATT;

import java.security.Permission;

/** Turns a launcher's System.exit into an ExitException and notes it; every other exit goes through. */
final class ExitTrap extends SecurityManager {
	static final class ExitException extends SecurityException {
		ExitException() {
			super("launcher called System.exit");
		}
	}

	static volatile boolean exited;

	static synchronized void install() {
		if (!(System.getSecurityManager() instanceof ExitTrap)) {
			System.setSecurityManager(new ExitTrap());
			// An exit from a launcher's own thread ends that thread with the exception, which is
			// not printed.
			Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
				if (!(e instanceof ExitException))
					e.printStackTrace();
			});
		}
		exited = false;
	}

	@Override
	public void checkPermission(Permission perm) {
	}

	@Override
	public void checkExit(int status) {
		for (StackTraceElement frame : Thread.currentThread().getStackTrace()) {
			if (frame.getClassName().contains(".GameLauncher")) {
				exited = true;
				throw new ExitException();
			}
		}
	}
}
