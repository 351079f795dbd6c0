/*
 * Stand-in for the download servers that the launchers' GAME_APK_URLs name, which can't be had here.
 * An HTTP server on this machine, on the JDK's com.sun.net.httpserver, that answers every GET with the
 * bytes of the one file it is given, with Content-Length. The launchers' URLs stay as they are: the JVM's
 * proxy settings (http.proxyHost, http.proxyPort) point them here, and a proxied request, which names the
 * whole URL, is served the same way.
 * Runs by itself: java stubs/DownloadServer.java PORT FILE
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class DownloadServer {
	private final HttpServer server;
	// a client may leave a response unread (the launchers ask for the size that way): one thread a request
	private final ExecutorService threads = Executors.newCachedThreadPool();

	public DownloadServer(int port, Path file) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			try (exchange; OutputStream body = exchange.getResponseBody()) {
				exchange.sendResponseHeaders(200, Files.size(file));
				Files.copy(file, body);
			}
		});
		server.setExecutor(threads);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		threads.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		DownloadServer server = new DownloadServer(Integer.parseInt(args[0]), Paths.get(args[1]));
		System.out.println("serving " + args[1] + " to every GET on 127.0.0.1:" + server.port());
	}
}
