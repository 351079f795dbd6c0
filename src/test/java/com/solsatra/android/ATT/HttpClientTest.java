/*
 * Runs each HttpClient, chosen by package name and driven by reflection, against local HTTP
 * servers: a whole download at four sizes around CHUNK_SIZE, a response with no length, and one
 * that stalls after half its body. Each test starts the client's thread, polls mState until it
 * reads 3, then checks bErrorOcurred, the chunk counters and the written file.
 */
package com.solsatra.android.ATT;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

import stubs.DownloadServer;

/** Both HttpClients: GloftLGolf2.LGOLF2's own and the installer version's, which three more versions use. */
@RunWith(Parameterized.class)
public class HttpClientTest {
	@Parameters(name = "{0}")
	public static List<Object[]> clients() {
		return Arrays.asList(new Object[][] { { "GloftLGolf2.LGOLF2.launcher" }, { LauncherHost.INSTALLER_VERSION } });
	}

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private final Class<?> client;

	public HttpClientTest(String version) throws Exception {
		// The version string is the package under com.solsatra.android.ATT that holds the
		// HttpClient.
		client = Class.forName("com.solsatra.android.ATT." + version + ".HttpClient");
	}

	/** Starts the client on url and waits for its thread to finish, 45 s at the most; the client. */
	private Object download(String url, File dir) throws Exception {
		Object c = client.getConstructor(String.class, String.class, String.class).newInstance(url, dir.getPath(), "game.apk");
		client.getMethod("startThread").invoke(c);
		// 4500 polls of 10 ms give the 45 s limit; 3 is the state the test takes as finished.
		for (int i = 0; i < 4500 && client.getField("mState").getInt(c) != 3; i++)
			Thread.sleep(10);
		assertEquals("the download thread finished", 3, client.getField("mState").getInt(c));
		return c;
	}

	@Test
	public void downloadsInChunksBelowAtAndAboveChunkSize() throws Exception {
		int chunk = client.getField("CHUNK_SIZE").getInt(null);
		assertEquals(500 * 1024, chunk);
		// Worked counts: 1000 bytes give chunkCount 0 and chunkCurrent 1, exactly CHUNK_SIZE gives
		// 1 and 2, and 2 * CHUNK_SIZE + 1 gives 2 and 3; the asserts below check size / chunk and
		// one more.
		for (int size : new int[] { 1000, chunk, chunk + 88000, 2 * chunk + 1 }) {
			byte[] bytes = new byte[size];
			// Seeding with the size makes each file's bytes the same on every run.
			new Random(size).nextBytes(bytes);
			File file = temp.newFile();
			Files.write(file.toPath(), bytes);
			DownloadServer server = new DownloadServer(0, file.toPath());
			try {
				File dir = temp.newFolder();
				Object c = download("http://127.0.0.1:" + server.port() + "/game", dir);
				assertFalse("error at " + size, client.getField("bErrorOcurred").getBoolean(c));
				assertEquals(size / chunk, client.getField("chunkCount").getInt(c));
				assertEquals(size / chunk + 1, client.getField("chunkCurrent").getInt(c));
				assertArrayEquals("bytes at " + size, bytes, Files.readAllBytes(new File(dir, "game.apk").toPath()));
				// getResLenght is static, so it is invoked with a null receiver, and must report
				// the served file's full size.
				assertEquals(size, client.getMethod("getResLenght", String.class).invoke(null, "http://127.0.0.1:" + server.port() + "/game"));
			} finally {
				server.stop();
			}
		}
	}

	@Test
	public void responseWithoutALengthIsAnError() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, 0); // chunked: no Content-Length
			exchange.getResponseBody().write(new byte[1000]);
			exchange.close();
		});
		server.start();
		try {
			Object c = download("http://127.0.0.1:" + server.getAddress().getPort() + "/game", temp.newFolder());
			assertTrue(client.getField("bErrorOcurred").getBoolean(c));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void downloadThatStallsMidwayIsAnErrorAfterTheTimeout() throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, 1000);
			// Declares 1000 bytes but sends 500; flush pushes them out before the handler blocks.
			exchange.getResponseBody().write(new byte[500]);
			exchange.getResponseBody().flush();
			try {
				done.await(); // half the body, then nothing more while the connection stays open
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		server.start();
		try {
			Object c = download("http://127.0.0.1:" + server.getAddress().getPort() + "/game", temp.newFolder());
			assertTrue(client.getField("bErrorOcurred").getBoolean(c));
		} finally {
			// The latch is released first so the handler blocked on it returns.
			done.countDown();
			server.stop(0);
		}
	}
}
