package com.solsatra.android.ATT;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.DownloadServer;

/**
 * The start: runs one launcher in Robolectric, its host, as a person would, against the stand-in download server.
 * mvn test -Dtest=LauncherRun -Dlauncher=VERSION [-Dtaps=yes,no,...] [-Dapk=FILE] [-Dinstalled=VERSIONCODE] [-Dstorage=off]
 * [-DunknownSources=off] [-Drobolectric.graphicsMode=NATIVE]
 * Each screen that holds for a moment is printed once and, when it is a prompt, tapped with the next button of taps;
 * in native graphics each is written to target/screens/. The run ends when the launcher ends, hands over to another
 * activity, or waits for a tap that taps lacks.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherRun {
	private static final String[] STATES = { "logo", "check-apk", "check-sd", "load-menu", "prompt", "size", "prepare-download",
			"download", "prepare-network-error", "network-error", "finalize" };
	// how long a screen holds before the run prints it and taps it, as a person taps what is drawn
	private static final long HOLD_MS = 200;

	private LauncherHost host;
	private final Deque<String> taps = new ArrayDeque<>();
	private final String apk = System.getProperty("apk");
	private final Map<File, Bitmap> screens = new LinkedHashMap<>();
	private final boolean drawn = ConfigurationRegistry.get(GraphicsMode.Mode.class) == GraphicsMode.Mode.NATIVE;

	@Test
	public void run() throws Exception {
		warmUp();
		host = new LauncherHost(System.getProperty("launcher", LauncherHost.VERSIONS[0]));
		String list = System.getProperty("taps", "");
		if (!list.isEmpty())
			taps.addAll(Arrays.asList(list.split(",")));
		LauncherHost.setStorage(!"off".equals(System.getProperty("storage")));
		LauncherHost.setUnknownSources(!"off".equals(System.getProperty("unknownSources")));
		String installed = System.getProperty("installed");
		if (installed != null) {
			LauncherHost.installGame((String) host.get("GAME_PACKAGE"), Integer.parseInt(installed));
			System.out.println("the game's package " + host.get("GAME_PACKAGE") + " is installed at version " + installed);
		}
		if (!drawn)
			System.out.println("Robolectric's graphics mode is " + ConfigurationRegistry.get(GraphicsMode.Mode.class)
					+ ": no PNGs are written (-Drobolectric.graphicsMode=NATIVE writes them, on Linux x86_64)");
		DownloadServer server = apk == null ? null : new DownloadServer(0, Paths.get(apk));
		if (server != null) {
			LauncherHost.proxy(server.port());
			System.out.println("stand-in download server on 127.0.0.1:" + server.port() + " serves " + apk);
		}
		try {
			System.out.println("starting " + host.launcher.getName());
			host.start();
			follow();
			report();
			writeScreens();
		} finally {
			host.stop();
			if (server != null)
				server.stop();
		}
	}

	// Robolectric instruments Android's classes on their first use: a plain activity, set up and drawn once,
	// takes that time before the launcher's logo starts its 3 s
	private void warmUp() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		draw(activity.getWindow().getDecorView());
		activity.finish();
	}

	private void follow() throws Exception {
		String polled = null, shown = null;
		long since = 0;
		Dialog dialog = null;
		while (!host.ended() && shadowOf(host.activity).peekNextStartedActivity() == null) {
			host.waitFor(() -> false, 2);
			Dialog latest = ShadowDialog.getLatestDialog();
			if (latest != null && latest != dialog && latest.isShowing()) {
				dialog = latest;
				printDialog(dialog);
				if (taps.isEmpty())
					break;
				tapDialog(dialog, "yes".equals(taps.poll()));
				continue;
			}
			int state = host.state();
			String title = host.title();
			String screen = state + " " + title;
			if (!screen.equals(polled)) {
				polled = screen;
				since = System.currentTimeMillis();
			}
			// the download takes no tap, and its title is set a state ahead: it is drawn as first seen, and on a fast
			// link it lasts one frame
			long hold = state == LauncherHost.DOWNLOAD ? 0 : HOLD_MS;
			if (state < 0 || screen.equals(shown) || System.currentTimeMillis() - since < hold)
				continue;
			shown = screen;
			System.out.println("state " + state + " " + STATES[state] + (titled(state) ? ": " + title : "") + capture(state));
			if (titled(state) && state != LauncherHost.DOWNLOAD) {
				if (taps.isEmpty()) {
					System.out.println("the launcher waits for a tap; the list has none left");
					return;
				}
				String tap = taps.poll();
				System.out.println("tap " + tap);
				host.tap("yes".equals(tap));
			}
		}
	}

	private static boolean titled(int state) {
		return state == LauncherHost.PROMPT || state == LauncherHost.SIZE || state == LauncherHost.DOWNLOAD || state == LauncherHost.NETWORK_ERROR;
	}

	private void printDialog(Dialog dialog) {
		StringBuilder text = new StringBuilder("dialog");
		if (dialog instanceof AlertDialog) {
			CharSequence title = shadowOf((AlertDialog) dialog).getTitle();
			text.append(title.length() > 0 ? " \"" + title + "\"" : "").append(": ").append(shadowOf((AlertDialog) dialog).getMessage());
			for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE }) {
				Button button = ((AlertDialog) dialog).getButton(which);
				if (button != null && button.getVisibility() == View.VISIBLE)
					text.append(" [").append(button.getText()).append("]");
			}
		}
		System.out.println(text);
	}

	// yes: the dialog's button; no: cancels it
	private void tapDialog(Dialog dialog, boolean yes) {
		System.out.println("tap " + (yes ? "yes" : "no"));
		if (!yes) {
			dialog.cancel();
			return;
		}
		for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL }) {
			Button button = ((AlertDialog) dialog).getButton(which);
			if (button != null && button.getVisibility() == View.VISIBLE) {
				button.performClick();
				return;
			}
		}
	}

	// in native graphics, draws the view as it is shown; the PNGs are written when the run ends
	private String capture(int state) {
		if (!drawn)
			return "";
		File png = new File("target/screens", host.version + "-" + String.format("%02d", screens.size()) + "-" + STATES[state] + ".png");
		screens.put(png, draw(host.content()));
		return " -> " + png.getPath();
	}

	private static Bitmap draw(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	private void writeScreens() throws Exception {
		for (Map.Entry<File, Bitmap> screen : screens.entrySet()) {
			screen.getKey().getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(screen.getKey())) {
				screen.getValue().compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
	}

	private void report() throws Exception {
		host.waitFor(() -> false, 100);
		for (Intent started; (started = shadowOf(host.activity).getNextStartedActivity()) != null;) {
			if (Intent.ACTION_VIEW.equals(started.getAction())) {
				File file = new File(started.getData().getPath());
				boolean same = apk != null && Arrays.equals(Files.readAllBytes(file.toPath()), Files.readAllBytes(Paths.get(apk)));
				System.out.println("started the package installer (" + started.getType() + ") on " + file + ", " + file.length() + " bytes, "
						+ (same ? "equal to" : "unlike") + " the served file");
			} else if (started.getComponent() != null) {
				System.out.println("started the game: " + started.getComponent().getClassName());
			} else {
				System.out.println("started " + started.getAction());
			}
		}
		if (host.activity.isFinishing()) {
			try {
				host.controller.pause().stop().destroy();
			} catch (ExitTrap.ExitException e) {
				// the launcher ends itself with System.exit
			}
		}
		if (ShadowToast.getTextOfLatestToast() != null)
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		System.out.println("the launcher " + (host.ended() ? "ended" : "is still running") + (ExitTrap.exited ? " (System.exit)" : ""));
	}
}
