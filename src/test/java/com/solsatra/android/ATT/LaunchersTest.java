/*
 * Runs the same launcher scenarios once for each row of versions(), and each test gets its own
 * LauncherHost built from that row's version string. Each test starts the host, waits for a
 * prompt, taps yes or no, then checks the intent the launcher ends with, the files it leaves, or
 * ExitTrap.exited. Network cases point the JVM's HTTP proxy either at a DownloadServer or at a
 * socket server written here. stop() tears these down with the host and clears the proxy
 * properties. Tests that need installer.sav or an APK on disk write them before host.start(), so
 * both exist when the launcher starts.
 */
package com.solsatra.android.ATT;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.view.KeyEvent;

import com.solsatra.android.ATT.GloftLGolf2.launcher.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.DownloadServer;

/** The launchers' jobs, through each of the five launchers as Robolectric starts it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class LaunchersTest {
	/**
	 * Relative to the external storage root; apk() joins it with
	 * Environment.getExternalStorageDirectory().
	 */
	private static final String LG2P_APK = "sdcard/gameloft/games/GloftLG2P/LG2P_MOTOROLA_EDISON_NONIGP_VERIZON_ML_GLLIVE_PSS_AUTOUPDATER_104.apk";
	private static final String LGOLF2_APK = "Android/data/com.solsatra.android.ATT.GLOFTLG2P.lgolf2/LG2P_MOTOROLA_EDISON_NONIGP_VERIZON_ML_GLLIVE_PSS_AUTOUPDATER_108.apk";
	private static final String LGOLF2 = "com.solsatra.android.ATT.GLOFTLG2P.lgolf2";
	/**
	 * The tests expect the size screen to read "1.2", since DOWNLOAD_INFO gets its "$" replaced by
	 * that text.
	 */
	private static final int SIZE_1_2_MB = 1258292; // 1.2 MB is 1,258,291.2 bytes

	// version, game package, game activity, the version it asks for, its settings screen, where the APK goes
	@Parameters(name = "{0}")
	public static List<Object[]> versions() {
		// Rows go to the constructor in order, and the version names each test. The installer row
		// has minVersion 0 and a null APK path, so apk() uses the app's downloads directory for
		// it.
		return Arrays.asList(new Object[][] {
				{ "GloftLG2P.LGOLF2.launcher", "com.solsatra.android.ATT.GloftLG2P.LGOLF2", "com.solsatra.android.ATT.GloftLG2P.LGOLF2.LGOLF2", 104,
						Settings.ACTION_APPLICATION_SETTINGS, LG2P_APK },
				{ "GloftLG2P.launcher", "com.solsatra.android.ATT.GloftLG2P", "com.solsatra.android.ATT.GloftLG2P.LGOLF2", 104,
						Settings.ACTION_APPLICATION_SETTINGS, LG2P_APK },
				{ "GloftLGolf2.LGOLF2.launcher", LGOLF2, LGOLF2 + ".LGOLF2", 104, Settings.ACTION_SECURITY_SETTINGS, LGOLF2_APK },
				{ LauncherHost.INSTALLER_VERSION, "com.solsatra.android.ATT.GloftLGolf2", "com.solsatra.android.ATT.GloftLGolf2.installer.GameInstaller", 0,
						Settings.ACTION_APPLICATION_SETTINGS, null },
				{ "GloftLGolf2.launcher", LGOLF2, LGOLF2 + ".LGOLF2", 104, Settings.ACTION_SECURITY_SETTINGS, LGOLF2_APK } });
	}

	/**
	 * Holds the file served by serve(); JUnit deletes it after each test.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * JUnit builds a new instance for each test, so each test gets a fresh host for its row.
	 */
	private final LauncherHost host;
	private final String gamePackage, gameActivity, settingsScreen, apkPath;
	private final int minVersion;
	/**
	 * Set only by serve(), and cutting only by serveCuttingTheDownloadOnce(); both stay null
	 * otherwise, hence the checks in stop().
	 */
	private DownloadServer server;
	private ServerSocket cutting;

	public LaunchersTest(String version, String gamePackage, String gameActivity, int minVersion, String settingsScreen, String apkPath)
			throws Exception {
		host = new LauncherHost(version);
		this.gamePackage = gamePackage;
		this.gameActivity = gameActivity;
		this.minVersion = minVersion;
		this.settingsScreen = settingsScreen;
		this.apkPath = apkPath;
	}

	@After
	public void stop() throws Exception {
		host.stop();
		if (server != null)
			server.stop();
		if (cutting != null)
			cutting.close();
		// Clearing the proxy properties keeps one test's port from reaching the launcher of the
		// next test.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	private String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private String prompt() {
		return string(R.string.PROMPT_DOWNLOAD);
	}

	/** Where GetFileFromSD puts the APK. */
	private File apk() {
		// With a null apkPath the file has a fixed name under the app's external downloads
		// directory; otherwise apkPath is resolved under the external storage root.
		return apkPath == null ? new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
				"LGolf2_Motorola_Edison_ML_NONIGP_ATT_GLLIVE_001.apk") : new File(Environment.getExternalStorageDirectory(), apkPath);
	}

	/** The proxy settings point the launchers' URLs at port; a server there serves a file of size bytes, if asked. */
	private byte[] serve(int port, int size) throws Exception {
		byte[] bytes = new byte[size];
		// Seeding with the size makes the content repeatable; callers compare the returned array
		// with the file the launcher wrote.
		new Random(size).nextBytes(bytes);
		File file = temp.newFile();
		Files.write(file.toPath(), bytes);
		// Port 0 lets the system choose, and server.port() reports the real port.
		// networkErrorRetriesOnYesWithTheServerBack passes a fixed port instead, so the launcher's
		// existing proxy setting reaches the new server.
		server = new DownloadServer(port, file.toPath());
		LauncherHost.proxy(server.port());
		return bytes;
	}

	/** As serve, but the second request (the download's first) gets the full Content-Length and half the body, then the connection closes. */
	private byte[] serveCuttingTheDownloadOnce(int size) throws Exception {
		byte[] bytes = new byte[size];
		new Random(size).nextBytes(bytes);
		// Bound to any free port, which the proxy then names.
		cutting = new ServerSocket(0);
		Thread accepting = new Thread(() -> {
			try {
				// Requests are counted in accept order. With size 1258292, request 2 gets 629146
				// bytes under a Content-Length of 1258292; requests 1, 3 and later get all the
				// bytes.
				for (int request = 1;; request++) {
					Socket client = cutting.accept();
					int sent = request == 2 ? size / 2 : size;
					// Each client is answered on its own thread, so a client that leaves a
					// response unread doesn't hold up the accept loop.
					Thread answering = new Thread(() -> answer(client, bytes, sent));
					answering.setDaemon(true);
					answering.start();
				}
			} catch (IOException e) {
				// the test closed the server
			}
		});
		// Daemon threads don't keep the JVM alive; the loop ends when stop() closes cutting and
		// accept() throws.
		accepting.setDaemon(true);
		accepting.start();
		LauncherHost.proxy(cutting.getLocalPort());
		return bytes;
	}

	private static void answer(Socket client, byte[] bytes, int sent) {
		try (Socket c = client) {
			// ISO-8859-1 maps each byte to one char, so any header bytes read without a decoding
			// error.
			BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.ISO_8859_1));
			String line;
			do
				line = in.readLine(); // the request and its headers, up to the blank line
			while (line != null && !line.isEmpty());
			OutputStream out = c.getOutputStream();
			// Content-Length always gives the full length, even when fewer bytes follow;
			// Connection: close ends the body at the socket close.
			out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			out.write(bytes, 0, sent);
		} catch (IOException e) {
			// the launcher closed the connection
		}
	}

	/**
	 * Binds a free port and closes it at once, so nothing listens there until a test binds it
	 * again.
	 */
	private static int closedPort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private void saveFlag(int flag) throws Exception {
		try (FileOutputStream out = new FileOutputStream(new File(RuntimeEnvironment.getApplication().getFilesDir(), "installer.sav"))) {
			// The second byte is the flag: 0 for an unfinished APK, 1 for a finished one.
			// continueTwice… reads byte 1 back and expects 1.
			out.write(new byte[] { 7, (byte) flag });
		}
	}

	private void assertInstallerStartedOn(Intent intent, File apk) throws Exception {
		assertNotNull("nothing started", intent);
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("application/vnd.android.package-archive", intent.getType());
		// Canonical paths let a relative or linked path compare equal to the one in the intent's
		// URI.
		assertEquals(apk.getCanonicalPath(), new File(intent.getData().getPath()).getCanonicalPath());
	}

	@Test
	public void startShowsTheDownloadPrompt() {
		host.start();
		host.awaitPrompt(LauncherHost.PROMPT, prompt());
	}

	@Test
	public void installedGameIsStartedAndTheLauncherEnds() {
		// 108 is above every row's minVersion, 104 or 0, so every row should start the game.
		LauncherHost.installGame(gamePackage, 108);
		host.start();
		Intent started = host.awaitEnd();
		assertNotNull("nothing started", started);
		assertEquals(gamePackage, started.getComponent().getPackageName());
		assertEquals(gameActivity, started.getComponent().getClassName());
		assertTrue(host.waitFor(() -> host.activity.isFinishing(), 5000));
	}

	@Test
	public void gameBelowTheVersionAskedForIsOfferedForDownload() {
		LauncherHost.installGame(gamePackage, 103);
		host.start();
		// For rows asking for 104, 103 is too old and the prompt appears. For the installer row,
		// 103 > 0, so the game starts.
		if (minVersion > 103) {
			host.awaitPrompt(LauncherHost.PROMPT, prompt());
		} else {
			assertEquals(gameActivity, host.awaitEnd().getComponent().getClassName());
		}
	}

	@Test
	public void packageNamedAsAPartOfTheGamesIsNotTakenForTheGame() {
		// This name is a prefix of every game package in versions(), so it must not count as the
		// game being installed.
		LauncherHost.installGame("com.solsatra.android.ATT", 108);
		host.start();
		host.awaitPrompt(LauncherHost.PROMPT, prompt());
	}

	@Test
	public void recreatedLauncherGoesOnFromItsPrompt() {
		host.start();
		host.awaitPrompt(LauncherHost.PROMPT, prompt());
		// recreate() returns a new activity; storing it sends later taps and checks to the new
		// one.
		host.activity = host.controller.recreate().get();
		host.awaitPrompt(LauncherHost.PROMPT, prompt());
		host.tap(false);
		assertTrue(host.waitFor(() -> ExitTrap.exited, 5000));
	}

	@Test
	public void continueTwiceDownloadsTheApkAndHandsItToThePackageInstaller() throws Exception {
		byte[] served = serve(0, SIZE_1_2_MB);
		host.start();
		host.awaitPrompt(LauncherHost.PROMPT, prompt());
		host.tap(true);
		// The first yes leads to the size screen; the second yes starts the download.
		host.awaitPrompt(LauncherHost.SIZE, string(R.string.DOWNLOAD_INFO).replace("$", "1.2"));
		host.tap(true);
		Intent started = host.awaitEnd();
		assertInstallerStartedOn(started, apk());
		assertArrayEquals(served, Files.readAllBytes(apk().toPath()));
		// Byte 1 of installer.sav is the flag, which should read 1 once the download is complete.
		assertEquals(1, Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getFilesDir(), "installer.sav").toPath())[1]);
		assertTrue(host.waitFor(() -> ExitTrap.exited, 5000));
	}

	@Test
	public void cancelOnThePromptOrTheSizeScreenEndsTheLauncher() throws Exception {
		host.start();
		host.awaitPrompt(LauncherHost.PROMPT, prompt());
		host.tap(false);
		assertTrue(host.waitFor(() -> ExitTrap.exited, 5000));
		// Stopped before a second host starts, so two launchers never run at once; @After only
		// stops host, so second is stopped by hand.
		host.stop();

		LauncherHost second = new LauncherHost(host.version);
		// Served only now, so the first run never reached a server.
		serve(0, SIZE_1_2_MB);
		second.start();
		second.awaitPrompt(LauncherHost.PROMPT, prompt());
		second.tap(true);
		second.awaitPrompt(LauncherHost.SIZE, string(R.string.DOWNLOAD_INFO).replace("$", "1.2"));
		second.tap(false);
		assertTrue(second.waitFor(() -> ExitTrap.exited, 5000));
		// No activity was started, so a no on the size screen neither downloads nor installs.
		assertNull(shadowOf(second.activity).getNextStartedActivity());
		second.stop();
	}

	@Test
	public void networkErrorRetriesOnYesWithTheServerBack() throws Exception {
		int port = closedPort();
		// Nothing listens on the port yet, so the first yes ends in NETWORK_ERROR.
		LauncherHost.proxy(port);
		host.start();
		host.awaitPrompt(LauncherHost.PROMPT, prompt());
		host.tap(true);
		host.awaitPrompt(LauncherHost.NETWORK_ERROR, string(R.string.NETWORK_ERROR));
		// The same port now has a server, and the yes retries into the prompt and then the size
		// screen.
		serve(port, SIZE_1_2_MB);
		host.tap(true);
		host.awaitPrompt(LauncherHost.PROMPT, prompt());
		host.tap(true);
		host.awaitPrompt(LauncherHost.SIZE, string(R.string.DOWNLOAD_INFO).replace("$", "1.2"));
	}

	@Test
	public void networkErrorEndsOnNo() throws Exception {
		LauncherHost.proxy(closedPort());
		host.start();
		host.awaitPrompt(LauncherHost.PROMPT, prompt());
		host.tap(true);
		host.awaitPrompt(LauncherHost.NETWORK_ERROR, string(R.string.NETWORK_ERROR));
		host.tap(false);
		assertTrue(host.waitFor(() -> ExitTrap.exited, 5000));
	}

	@Test
	public void downloadBrokenMidwayStartsAgainOnYes() throws Exception {
		byte[] served = serveCuttingTheDownloadOnce(SIZE_1_2_MB);
		host.start();
		host.awaitPrompt(LauncherHost.PROMPT, prompt());
		host.tap(true);
		host.awaitPrompt(LauncherHost.SIZE, string(R.string.DOWNLOAD_INFO).replace("$", "1.2"));
		host.tap(true);
		// The second request, the download's first, is cut at half, which gives the network error.
		host.awaitPrompt(LauncherHost.NETWORK_ERROR, string(R.string.NETWORK_ERROR));
		host.tap(true);
		assertInstallerStartedOn(host.awaitEnd(), apk());
		// The file equals the whole served array, so the retry rewrote it from the start rather
		// than adding to the half.
		assertArrayEquals(served, Files.readAllBytes(apk().toPath()));
	}

	@Test
	public void incompleteApkIsDeletedAndThePromptShown() throws Exception {
		apk().getParentFile().mkdirs();
		// 100 zero bytes with flag 0 make an unfinished APK, which the launcher should delete.
		Files.write(apk().toPath(), new byte[100]);
		saveFlag(0);
		host.start();
		host.awaitPrompt(LauncherHost.PROMPT, prompt());
		assertFalse(apk().exists());
	}

	@Test
	public void completeFlagWithoutTheApkShowsThePrompt() throws Exception {
		saveFlag(1);
		host.start();
		host.awaitPrompt(LauncherHost.PROMPT, prompt());
	}

	@Test
	public void completeApkGoesStraightToThePackageInstaller() throws Exception {
		apk().getParentFile().mkdirs();
		Files.write(apk().toPath(), new byte[100]);
		saveFlag(1);
		host.start();
		assertInstallerStartedOn(host.awaitEnd(), apk());
		// A null title means the launcher went to the installer without any prompt.
		assertNull("a prompt was shown", host.title());
	}

	@Test
	public void unknownSourcesOffShowsTheSettingsDialog() {
		LauncherHost.setUnknownSources(false);
		host.start();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertEquals(string(R.string.NON_MARKETPLACE_INFO), shadowOf(dialog).getMessage().toString());
		assertEquals(string(R.string.SETTINGS), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Each row expects its own settings action, either application settings or security
		// settings.
		assertEquals(settingsScreen, host.awaitEnd().getAction());
		// Cancelling the dialog should then finish the activity.
		dialog.cancel();
		assertTrue(host.waitFor(() -> host.activity.isFinishing(), 5000));
	}

	@Test
	public void unreadableStorageIsReported() {
		LauncherHost.setStorage(false);
		host.start();
		// The installer row reports storage with a toast and finishes; the other rows show an
		// alert with a Close button.
		if (host.version.equals(LauncherHost.INSTALLER_VERSION)) {
			// the installer version ends, and says so in a toast
			assertTrue(host.waitFor(() -> host.activity.isFinishing(), 5000));
			// The toast text is read only after the activity has been taken through pause, stop
			// and destroy.
			host.controller.pause().stop().destroy();
			assertEquals(string(R.string.INSERT_SD), ShadowToast.getTextOfLatestToast());
		} else {
			AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(string(R.string.INSERT_SD), shadowOf(alert).getMessage().toString());
			assertEquals(string(R.string.CLOSE), alert.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
			alert.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
			assertTrue(host.waitFor(() -> host.activity.isFinishing(), 5000));
		}
	}

	@Test
	public void cameraAndVolumeKeysGoToTheSystemAndLostFocusPauses() throws Exception {
		host.start();
		for (int key : new int[] { KeyEvent.KEYCODE_CAMERA, KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN }) {
			// false means the key goes on to the system; for the keys in the next loop, true means
			// the launcher consumed them.
			assertFalse(host.activity.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key)));
			assertFalse(host.activity.onKeyUp(key, new KeyEvent(KeyEvent.ACTION_UP, key)));
		}
		for (int key : new int[] { KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_A }) {
			assertTrue(host.activity.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key)));
			assertTrue(host.activity.onKeyUp(key, new KeyEvent(KeyEvent.ACTION_UP, key)));
		}
		host.content().onWindowFocusChanged(false);
		// Losing window focus sets isPaused, and regaining it clears it.
		assertEquals(true, host.get("isPaused"));
		host.content().onWindowFocusChanged(true);
		assertEquals(false, host.get("isPaused"));

		// a pause long enough for the JIT to compile the paused loop, then the loop goes on
		host.awaitPrompt(LauncherHost.PROMPT, prompt());
		host.content().onWindowFocusChanged(false);
		// A pause of a second, after which the loop must still respond.
		Thread.sleep(1000);
		host.content().onWindowFocusChanged(true);
		// A no on the prompt should end the launcher; if the paused loop never resumed, exited
		// stays false.
		host.tap(false);
		assertTrue("the loop went on after the pause", host.waitFor(() -> ExitTrap.exited, 5000));
	}
}
