package com.solsatra.android.ATT;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/** Robolectric as the launchers' host: starts one, reads its state, taps its buttons, ends it. */
final class LauncherHost {
	static final String[] VERSIONS = { "GloftLG2P.LGOLF2.launcher", "GloftLG2P.launcher", "GloftLGolf2.LGOLF2.launcher",
			"GloftLGolf2.installer.GameInstaller.launcher", "GloftLGolf2.launcher" };
	static final String INSTALLER_VERSION = VERSIONS[3];
	// the states that every version numbers alike
	static final int LOGO = 0, PROMPT = 4, SIZE = 5, DOWNLOAD = 7, NETWORK_ERROR = 9, FINALIZE = 10;

	// each static field's value before any launcher ran, to start every run afresh
	private static final Map<Field, Object> initial = new HashMap<>();

	final String version;
	final Class<?> launcher;
	final Class<?> view;
	ActivityController<? extends Activity> controller;
	Activity activity;

	LauncherHost(String version) throws Exception {
		this.version = version;
		launcher = Class.forName("com.solsatra.android.ATT." + version + ".GameLauncher");
		view = Class.forName("com.solsatra.android.ATT." + version + ".GameLauncherView");
		ExitTrap.install();
		reset(launcher);
		for (Class<?> c = view; c != View.class; c = c.getSuperclass())
			reset(c);
		setStorage(true);
		setUnknownSources(true);
	}

	static void setStorage(boolean mounted) {
		ShadowEnvironment.setExternalStorageState(mounted ? Environment.MEDIA_MOUNTED : Environment.MEDIA_REMOVED);
	}

	/** The JVM's proxy settings point the launchers' URLs at this machine's port. */
	static void proxy(int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	static void setUnknownSources(boolean allowed) {
		Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.INSTALL_NON_MARKET_APPS, allowed ? 1 : 0);
	}

	private static void reset(Class<?> c) throws IllegalAccessException {
		for (Field f : c.getDeclaredFields()) {
			if (!Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers()))
				continue;
			f.setAccessible(true);
			if (!initial.containsKey(f))
				initial.put(f, copy(f.get(null)));
			else
				f.set(null, copy(initial.get(f)));
		}
	}

	private static Object copy(Object value) {
		return value instanceof byte[] ? ((byte[]) value).clone() : value;
	}

	@SuppressWarnings("unchecked")
	void start() {
		controller = Robolectric.buildActivity((Class<? extends Activity>) launcher);
		try {
			controller.setup();
		} finally {
			activity = controller.get();
		}
	}

	private Field field(String name) throws NoSuchFieldException {
		Field f = launcher.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	Object get(String name) {
		try {
			return field(name).get(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	int state() {
		return (Integer) get("mState");
	}

	String title() {
		return (String) get("mTitleString");
	}

	/** Runs the main looper until the condition holds; false after timeoutMs. */
	boolean waitFor(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				return false;
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
		return true;
	}

	/** Waits for a prompt (the drawn buttons) whose title is the given string. */
	void awaitPrompt(int state, String title) {
		if (!waitFor(() -> state() == state && title.equals(title()), 15000))
			throw new AssertionError(version + ": expected state " + state + " \"" + title + "\", is " + state() + " \"" + title() + "\"");
	}

	View content() {
		return ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Touches and releases the middle of the drawn button: yes left, no right of the centre. */
	void tap(boolean yes) {
		View v = content();
		float x = v.getWidth() / 2f + (yes ? -120 : 120), y = v.getHeight() / 2f + 65;
		long now = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Waits until the launcher ends or hands over to another activity; the intent it started, or null. */
	Intent awaitEnd() {
		waitFor(() -> ended() || shadowOf(activity).peekNextStartedActivity() != null, 15000);
		return shadowOf(activity).getNextStartedActivity();
	}

	static void installGame(String packageName, int versionCode) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.versionCode = versionCode;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	boolean ended() {
		return activity.isFinishing() || ExitTrap.exited;
	}

	/** Ends the launcher's worker thread, if it still runs. */
	void stop() throws Exception {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			for (StackTraceElement frame : t.getStackTrace()) {
				if (frame.getClassName().equals(launcher.getName()) && frame.getMethodName().equals("run")) {
					for (int i = 0; i < 100 && t.isAlive(); i++) {
						field("mState").setInt(null, FINALIZE);
						t.join(50);
					}
					break;
				}
			}
		}
	}
}
