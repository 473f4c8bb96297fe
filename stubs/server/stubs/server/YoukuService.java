// Stand-in for the Youku open API (https://openapi.youku.com, setting youku.api) as the app and the Youku SDK
// stand-ins use it. POST /v2/videos/upload (multipart: client_id, ticket, title, tags, .., part "file") stores
// the video and answers {"video_id":..}; POST /v2/videos/cancel (ticket) cancels that upload; errors are plain text;
// POST /v2/videos/show_basic.json (client_id, video_id) answers id,title,published,description,link,state,thumbnail;
// GET /v2/videos/play/<id>.mp4 serves the video (Range), /v2/videos/thumbnail/<id>.jpg a picture drawn from it.
// Any client id is accepted. A video is "normal" (processed) once stored; tests may change its state.
package stubs.server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

public class YoukuService implements HttpHandler {
	static final String PATH = "/v2/";

	private final Map<String, Map<String, String>> videos = new LinkedHashMap<>(); // id -> fields
	private final Map<String, byte[]> files = new HashMap<>();
	private final Set<String> cancelled = new HashSet<>();
	private int refuse, waiting;
	private boolean holding;

	/** Uploads from now on are answered with this HTTP status and stored nowhere; 0 = accepted again. */
	public synchronized void refuse(int status) {
		refuse = status;
	}

	/** While on, a received upload waits before it is stored and answered, until hold(false) or its cancel. */
	public synchronized void hold(boolean on) {
		holding = on;
		notifyAll();
	}

	/** Waits (at most ms) until an upload is waiting in hold (true) or none is (false). */
	public synchronized boolean waiting(boolean some, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while ((waiting > 0) != some && System.currentTimeMillis() < end) wait(10);
		return (waiting > 0) == some;
	}

	/** Sets a video's state (normal, encoding, in_review, blocked, fail). */
	public synchronized void setState(String id, String state) {
		videos.get(id).put("state", state);
	}

	/** The ids of the stored videos, in upload order. */
	public synchronized List<String> ids() {
		return new ArrayList<>(videos.keySet());
	}

	/** The show_basic answer for a video, or null when it holds none with this id. */
	public synchronized JsonObject show(String id, String host) {
		Map<String, String> v = videos.get(id);
		if (v == null) return null;
		JsonObject o = new JsonObject();
		o.addProperty("id", id);
		for (String k : new String[] { "title", "published", "description", "state" }) o.addProperty(k, v.get(k));
		o.addProperty("link", host + PATH + "videos/play/" + id + ".mp4");
		o.addProperty("thumbnail", host + PATH + "videos/thumbnail/" + id + ".jpg");
		return o;
	}

	@Override
	public void handle(HttpExchange x) throws IOException {
		String rel = x.getRequestURI().getPath().substring(PATH.length()), host = StandinServer.host(x);
		try {
			if (rel.equals("videos/upload")) {
				upload(x);
			} else if (rel.equals("videos/cancel")) {
				String ticket = form(x).get("ticket");
				synchronized (this) {
					cancelled.add(ticket);
					notifyAll();
				}
				StandinServer.send(x, 200, "cancelled " + ticket);
			} else if (rel.equals("videos/show_basic.json")) {
				Map<String, String> f = form(x);
				JsonObject o = f.get("client_id") == null ? null : show(f.get("video_id"), host);
				if (o == null) StandinServer.send(x, 400, "Video not found");
				else StandinServer.send(x, 200, "application/json", o.toString().getBytes(StandardCharsets.UTF_8));
			} else if (rel.startsWith("videos/play/") && file(rel.substring(12).replace(".mp4", "")) != null) {
				play(x, file(rel.substring(12).replace(".mp4", "")));
			} else if (rel.startsWith("videos/thumbnail/") && file(rel.substring(17).replace(".jpg", "")) != null) {
				String id = rel.substring(17).replace(".jpg", "");
				StandinServer.send(x, 200, "image/jpeg", thumbnail(id, show(id, host).get("title").getAsString(), file(id)));
			} else {
				StandinServer.send(x, 404, "not found");
			}
		} catch (Exception e) {
			e.printStackTrace();
			x.close();
		}
	}

	private synchronized byte[] file(String id) {
		return files.get(id);
	}

	private void upload(HttpExchange x) throws Exception {
		String type = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
		byte[] body = x.getRequestBody().readAllBytes();
		Map<String, String> f = new HashMap<>();
		byte[] data = multipart(body, type.substring(type.indexOf("boundary=") + 9), f);
		String id, ticket = f.get("ticket"), why;
		int status;
		synchronized (this) {
			waiting++;
			notifyAll();
			while (holding && !cancelled.contains(ticket)) wait();
			waiting--;
			notifyAll();
			why = refuse != 0 ? "Upload refused" : cancelled.contains(ticket) ? "Upload cancelled" : data == null || f.get("client_id") == null ? "Bad upload" : null;
			status = refuse != 0 ? refuse : why != null ? 400 : 200;
			id = status != 200 ? null : String.format("XM%010d", videos.size() + 1);
			if (id != null) {
				Map<String, String> v = new HashMap<>();
				v.put("title", f.getOrDefault("title", ""));
				v.put("description", f.getOrDefault("description", ""));
				v.put("published", LocalDateTime.now().format(SynfirstService.DATE));
				v.put("state", "normal");
				videos.put(id, v);
				files.put(id, data);
			}
		}
		if (id != null) StandinServer.send(x, 200, "application/json", ("{\"video_id\":\"" + id + "\"}").getBytes(StandardCharsets.UTF_8));
		else StandinServer.send(x, status, why);
	}

	/** Puts the text parts into fields and returns the content of part "file" (null when there is none). */
	static byte[] multipart(byte[] body, String boundary, Map<String, String> fields) {
		byte[] sep = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] file = null;
		int at = find(body, sep, 0);
		while (at >= 0 && body.length > at + sep.length + 1 && body[at + sep.length] != '-') {
			int head = at + sep.length + 2, start = find(body, "\r\n\r\n".getBytes(), head) + 4, end = find(body, sep, start);
			if (start < 4 || end < 0) break;
			String h = new String(body, head, start - head, StandardCharsets.UTF_8);
			String name = h.replaceAll("(?s).*\\bname=\"([^\"]*)\".*", "$1");
			byte[] content = Arrays.copyOfRange(body, start, end - 2);
			if (h.contains("filename=")) file = content;
			else fields.put(name, new String(content, StandardCharsets.UTF_8));
			at = end;
		}
		return file;
	}

	private static int find(byte[] a, byte[] b, int from) {
		outer: for (int i = from; i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++)
				if (a[i + j] != b[j]) continue outer;
			return i;
		}
		return -1;
	}

	static Map<String, String> form(HttpExchange x) throws IOException {
		Map<String, String> f = new HashMap<>();
		String q = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		if (x.getRequestURI().getRawQuery() != null) q = x.getRequestURI().getRawQuery() + "&" + q;
		for (String kv : q.split("&"))
			if (kv.contains("=")) f.put(URLDecoder.decode(kv.substring(0, kv.indexOf('=')), "UTF-8"), URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), "UTF-8"));
		return f;
	}

	/** Serves bytes whole or the one range asked for ("bytes=a-b", "bytes=a-"). */
	static void play(HttpExchange x, byte[] data) throws IOException {
		String range = x.getRequestHeaders().getFirst("Range");
		x.getResponseHeaders().set("Accept-Ranges", "bytes");
		if (range == null || !range.matches("bytes=\\d*-\\d*")) {
			StandinServer.send(x, 200, "video/mp4", data);
			return;
		}
		String[] r = range.substring(6).split("-", -1);
		int from = r[0].isEmpty() ? Math.max(0, data.length - Integer.parseInt(r[1])) : Integer.parseInt(r[0]);
		int to = r[0].isEmpty() || r[1].isEmpty() ? data.length - 1 : Math.min(data.length - 1, Integer.parseInt(r[1]));
		if (from > to) {
			x.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
			StandinServer.send(x, 416, "video/mp4", new byte[0]);
			return;
		}
		x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
		StandinServer.send(x, 206, "video/mp4", Arrays.copyOfRange(data, from, to + 1));
	}

	/** A 16:9 JPEG in a colour taken from the video's bytes, with its title and size on it. */
	static byte[] thumbnail(String id, String title, byte[] data) throws IOException {
		BufferedImage img = new BufferedImage(448, 252, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.getHSBColor((Arrays.hashCode(data) & 0xff) / 255f, 0.5f, 0.6f));
		g.fillRect(0, 0, 448, 252);
		g.setColor(Color.WHITE);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 22));
		g.drawString(title, 20, 120);
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 16));
		g.drawString(id + "  " + data.length / 1024 + " KB", 20, 230);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}
}
