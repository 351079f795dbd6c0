package com.solsatra.android.ATT;

import static org.robolectric.Shadows.shadowOf;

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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.DownloadServer;

/**
 * The start: runs one launcher in Robolectric, its host, as a person would, against the stand-in download server.
 * mvn test -Dtest=LauncherRun -Dlauncher=VERSION [-Dtaps=yes,no,...] [-Dapk=FILE] [-Dstorage=off] [-DunknownSources=off]
 * Each time the launcher waits on a prompt it taps the next button of taps; it writes each new screen to
 * target/screens/ and ends when the launcher ends, hands over to another activity, or waits for a tap that taps lacks.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherRun {
	private static final String[] STATES = { "logo", "check-apk", "check-sd", "load-menu", "prompt", "size", "prepare-download",
			"download", "prepare-network-error", "network-error", "finalize" };

	private LauncherHost host;
	private final Deque<String> taps = new ArrayDeque<>();
	private final String apk = System.getProperty("apk");
	private final Map<File, Bitmap> screens = new LinkedHashMap<>();

	@Test
	public void run() throws Exception {
		host = new LauncherHost(System.getProperty("launcher", LauncherHost.VERSIONS[0]));
		String list = System.getProperty("taps", "");
		if (!list.isEmpty())
			taps.addAll(Arrays.asList(list.split(",")));
		LauncherHost.setStorage(!"off".equals(System.getProperty("storage")));
		LauncherHost.setUnknownSources(!"off".equals(System.getProperty("unknownSources")));
		DownloadServer server = apk == null ? null : new DownloadServer(0, Paths.get(apk));
		if (server != null) {
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(server.port()));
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

	private void follow() throws Exception {
		String shown = null, prompt = null;
		boolean tapped = false;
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
			String screen = screen(state, title);
			if (!screen.isEmpty() && !screen.equals(shown)) {
				shown = screen;
				System.out.println("state " + state + " " + STATES[state] + (titled(state) ? ": " + title : "") + " -> " + capture(state));
			}
			if (!(state + " " + title).equals(prompt)) {
				prompt = state + " " + title;
				tapped = false;
			}
			if (titled(state) && title != null && state != LauncherHost.DOWNLOAD && !tapped) {
				if (taps.isEmpty()) {
					System.out.println("the launcher waits for a tap; the list has none left");
					return;
				}
				String tap = taps.poll();
				System.out.println("tap " + tap);
				host.tap("yes".equals(tap));
				tapped = true;
			}
		}
	}

	private static boolean titled(int state) {
		return state == LauncherHost.PROMPT || state == LauncherHost.SIZE || state == LauncherHost.DOWNLOAD || state == LauncherHost.NETWORK_ERROR;
	}

	// what the view draws: the state, its title, and the download's progress
	private String screen(int state, String title) {
		if (state < 0 || (titled(state) && title == null))
			return "";
		return state + " " + title + (state == LauncherHost.DOWNLOAD ? " " + host.get("currentChunk") + "/" + host.get("chunkCount") : "");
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

	// draws the view at once, as a state may last one frame; the PNGs are written when the run ends
	private String capture(int state) {
		View view = host.content();
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File png = new File("target/screens", host.version + "-" + String.format("%02d", screens.size()) + "-" + STATES[state] + ".png");
		screens.put(png, bitmap);
		return png.getPath();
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
