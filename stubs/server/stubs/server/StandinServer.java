// Stand-in for the servers the app talks to (one HTTP server on loopback, one context per service):
// /synfirst/ = the app's own web service (SynfirstService), /v2/ = the Youku open API (YoukuService),
// /tencent/ = Tencent's picture upload (TencentService).
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StandinServer {
	private static HttpServer http;
	private static ExecutorService pool;
	/** The app's web service of the running server (tests may look into it). */
	public static SynfirstService synfirst;
	/** The Youku open API and the Tencent picture upload of the running server. */
	public static YoukuService youku;
	public static TencentService tencent;

	/** Starts on 127.0.0.1:port (0 = any free port) with no app version held; returns the port. */
	public static int start(int port) throws IOException {
		return start(port, null, null, null);
	}

	/** version/apk: the newest app version and its APK file, offered by findVersion (null = none). */
	public static synchronized int start(int port, String version, File apk, String description) throws IOException {
		stop();
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		synfirst = new SynfirstService(version, apk, description);
		http.createContext(SynfirstService.PATH, synfirst);
		http.createContext(YoukuService.PATH, youku = new YoukuService());
		http.createContext(TencentService.PATH, tencent = new TencentService());
		http.setExecutor(pool = Executors.newCachedThreadPool());
		http.start();
		return http.getAddress().getPort();
	}

	public static synchronized void stop() {
		if (http == null) return;
		http.stop(0);
		pool.shutdownNow();
		http = null;
	}

	/** "http://host:port" as the client addressed it. */
	static String host(HttpExchange x) {
		String h = x.getRequestHeaders().getFirst("Host");
		return "http://" + (h != null ? h : "127.0.0.1:" + http.getAddress().getPort());
	}

	static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
		if (type != null) x.getResponseHeaders().set("Content-Type", type);
		boolean head = "HEAD".equals(x.getRequestMethod());
		x.sendResponseHeaders(code, head ? -1 : body.length);
		try (OutputStream out = x.getResponseBody()) {
			if (!head) out.write(body);
		}
	}

	static void send(HttpExchange x, int code, String text) throws IOException {
		send(x, code, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}

	/** Usage: StandinServer port [version apk-file [description]] */
	public static void main(String[] args) throws IOException {
		int port = start(Integer.parseInt(args[0]), args.length > 2 ? args[1] : null,
				args.length > 2 ? new File(args[2]) : null, args.length > 3 ? args[3] : null);
		System.out.println("stand-in server on http://127.0.0.1:" + port + SynfirstService.PATH);
		System.out.println("youku.api=http://127.0.0.1:" + port + " tencent.upload=http://127.0.0.1:" + port + TencentService.PATH + "upload");
	}
}
