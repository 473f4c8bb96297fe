// Stand-in for the Wi-Fi dash cam itself, the device that the vendor's MediaClient library (stubs/native) talks to.
// On 127.0.0.2: control port 9000 (one line each way, see MediaClient.c), its card folder over HTTP on port 80,
// live view and device playback on port 9002 (Stream). The card is a folder: NORMAL/{M_video,S_video,Thumb},
// EVENT/{...}, PHOTO/M_photo; lists, snapshots, recordings and format all work on it.
package stubs.camera;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

public final class DashCam {
	public static final String IP = "127.0.0.2";
	static final int PAGE = 8;
	static final String CLIP = "[^_]+_\\d{8}_\\d{6}A\\.MP4";
	static final String[] DIRS = {"NORMAL/M_video", "NORMAL/S_video", "NORMAL/Thumb", "EVENT/M_video", "EVENT/S_video",
			"EVENT/Thumb", "PHOTO/M_photo"};
	/** Status fields (DEVICE_STATUS_GET) after a reset; 1, 7 and 8 are computed, 14 is the model. */
	static final String[] DEFAULTS = {"3", "0", "3", "1", "1", "2", "5", "", "", "V1.0.0", IP, "0.0.0.0", "5", "40", "", "0", "20"};
	/** HTTP body rate in bytes a second, about what the camera's Wi-Fi carries (0 = unlimited). */
	public static int rate = 1 << 20;
	/** Model of the cameras started from now: 1, 2, 5 (7 resolutions) or 3, 4 (LV180: 4 resolutions, no "off" segments). */
	public static int model = 1;

	private static DashCam cam;
	final File card;
	final Stream stream;
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private final ServerSocket control;
	private final HttpServer http;
	private final int kind = model;
	private String[] status = defaults();
	private long clockOffset, recordStart = -1;
	private String wifi = "DashCam;12345678";

	/**
	 * Starts the camera with its card folder and the .h264 stream its sensor gives (a loop); waits up to two
	 * minutes while another camera (another test run on this machine) holds the address.
	 */
	public static synchronized DashCam start(File card, File h264) throws IOException {
		stop();
		for (long end = System.currentTimeMillis() + 120000;;) {
			try {
				return cam = new DashCam(card, h264);
			} catch (BindException e) {
				if (System.currentTimeMillis() > end) throw e;
				try {
					Thread.sleep(200);
				} catch (InterruptedException ie) {
					throw e;
				}
			}
		}
	}

	public static synchronized void stop() {
		if (cam == null) return;
		try {
			cam.control.close();
		} catch (IOException e) {
		}
		cam.http.stop(0);
		cam.stream.close();
		cam.pool.shutdownNow();
		cam = null;
	}

	public static void main(String[] args) throws Exception {
		start(new File(args[0]), new File(args[1]));
		System.out.println("Dash cam on " + IP + ": control :9000, card http://" + IP + "/ (" + args[0] + "), stream :9002");
		Thread.currentThread().join();
	}

	private DashCam(File card, File h264) throws IOException {
		this.card = card;
		control = new ServerSocket();
		control.setReuseAddress(true);
		Stream st = null;
		// the HttpServer last: one that never started keeps its port when it is stopped
		try {
			control.bind(new InetSocketAddress(IP, 9000));
			st = new Stream(this, H264.accessUnits(Files.readAllBytes(h264.toPath())), pool);
			http = HttpServer.create(new InetSocketAddress(IP, 80), 0);
		} catch (IOException e) {
			control.close();
			if (st != null) st.close();
			throw e;
		}
		stream = st;
		http.createContext("/", this::serve);
		http.setExecutor(pool);
		http.start();
		pool.execute(() -> {
			while (!control.isClosed()) {
				try {
					Socket s = control.accept();
					pool.execute(() -> answer(s));
				} catch (IOException e) {
				}
			}
		});
	}

	/** One request line, one reply line: "SET <ioType> <payload>", "ADD <id>", "DEL <id>", "PING". */
	private void answer(Socket s) {
		try (Socket c = s; BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.ISO_8859_1));
				Writer out = new OutputStreamWriter(c.getOutputStream(), StandardCharsets.ISO_8859_1)) {
			String line = in.readLine(), reply = null;
			if (line == null) return;
			if (line.startsWith("SET ")) {
				int sp = line.indexOf(' ', 4);
				try {
					reply = command(Integer.parseInt(line.substring(4, sp)), line.substring(sp + 1));
				} catch (RuntimeException e) {
				}
			} else if (line.matches("(ADD|DEL|PING)\\b.*")) {
				reply = "ok";
			}
			out.write(reply == null ? "!\n" : "=" + reply + "\n");
		} catch (IOException e) {
		}
	}

	/** The camera's answer to one IOCtrl command, null for none. */
	synchronized String command(int type, String p) {
		switch (type) {
		case 0xA0: // stream out: live view (not playback) for whoever connects to 9002
			stream.closePlayback();
			return "1";
		case 0xAF: // stream off
			stream.closeLive();
			return "1";
		case 0xA1:
			if (!card.isDirectory()) return "3";
			if (recordStart < 0) recordStart = now();
			return "1";
		case 0xA2:
			if (!card.isDirectory()) return "3";
			if (recordStart < 0) return "2";
			try {
				saveClip();
			} catch (IOException e) {
				return "2";
			} finally {
				recordStart = -1;
			}
			return "1";
		case 0xA3:
			return snapshot();
		case 0xAC:
			try {
				clockOffset = new SimpleDateFormat("yyyyMMddHHmmss").parse(p).getTime() - System.currentTimeMillis();
				return "1";
			} catch (ParseException e) {
				return "0";
			}
		case 0xC0:
			return status();
		case 0xC5: return range(0, p, 0, lv180() ? 3 : 6);
		case 0xB5: return lv180() ? pick(2, p, "1", "3", "5") : pick(2, p, "7", "1", "3", "5");
		case 0xB6: return pick(3, p, "0", "1");
		case 0xBE: return pick(4, p, "0", "1");
		case 0xB7: return pick(5, p, "0", "1", "2", "3");
		case 0xBB: return lv180() ? pick(12, p, "5", "6") : pick(12, p, "0", "5", "6");
		case 0xBC: return range(13, p, 30, 50);
		case 0xF2: return pick(15, p, "0", "1");
		case 0xF3: return range(16, p, 0, 24);
		case 0xB9:
			return format() ? "70" : "83";
		case 0xBA:
			status = defaults();
			return "1";
		case 0xD6:
			String[] w = p.split(";", 2);
			if (w.length < 2 || !w[0].matches("[A-Za-z0-9_-]{1,24}") || !w[1].matches("[A-Za-z0-9_]{8,20}")) return "0";
			wifi = p;
			return "115";
		case 0xC2: return page("NORMAL", Integer.parseInt(p));
		case 0xD3: return page("EVENT", Integer.parseInt(p));
		case 0xD7: return newer("NORMAL", p);
		case 0xD8: return newer("EVENT", p);
		case 0xD0: // keep-alive while the app downloads
			return "1";
		case 0xB3: return stream.open(p);
		case 0xD1: return stream.seek(p);
		case 0xD2: return stream.pause();
		case 0xD9:
			stream.closePlayback();
			return "1";
		}
		return null;
	}

	public synchronized String status() {
		String[] s = status.clone();
		s[1] = recordStart >= 0 ? "1" : "0";
		s[7] = card.isDirectory() ? String.valueOf(Math.max(1, card.getUsableSpace() >> 20)) : "0";
		s[8] = time("yyyy-MM-dd HH:mm:ss", now());
		return String.join(",", s);
	}

	public synchronized boolean recording() {
		return recordStart >= 0;
	}

	public synchronized String wifi() {
		return wifi;
	}

	public Stream stream() {
		return stream;
	}

	private String[] defaults() {
		String[] s = DEFAULTS.clone();
		s[14] = String.valueOf(kind);
		return s;
	}

	private boolean lv180() {
		return kind == 3 || kind == 4;
	}

	private String pick(int field, String p, String... values) {
		if (!Arrays.asList(values).contains(p)) return "0";
		status[field] = p;
		return "1";
	}

	private String range(int field, String p, int min, int max) {
		int v = Integer.parseInt(p);
		if (v < min || v > max) return "0";
		status[field] = String.valueOf(v);
		return "1";
	}

	private long now() {
		return System.currentTimeMillis() + clockOffset;
	}

	static String time(String format, long t) {
		return new SimpleDateFormat(format).format(new Date(t));
	}

	/** Clips of a folder (NORMAL / EVENT), newest first by the time in their names. */
	private List<String> clips(String dir) {
		String[] names = new File(card, dir + "/M_video").list((d, n) -> n.matches(CLIP));
		List<String> l = new ArrayList<>(Arrays.asList(names == null ? new String[0] : names));
		l.sort(Comparator.comparing((String n) -> n.substring(n.indexOf('_'))).reversed());
		return l;
	}

	/** "name;...;name;page:count:total"; a page past the end has no names. */
	private String page(String dir, int n) {
		List<String> l = clips(dir);
		List<String> p = l.subList(Math.min(l.size(), Math.max(0, n - 1) * PAGE), Math.min(l.size(), Math.max(0, n) * PAGE));
		return names(p) + n + ":" + p.size() + ":" + l.size();
	}

	/** The clips newer than the given one, in the page form. */
	private String newer(String dir, String name) {
		String t = name.substring(name.indexOf('_'));
		List<String> l = clips(dir);
		List<String> p = l.stream().filter(n -> n.substring(n.indexOf('_')).compareTo(t) > 0).collect(Collectors.toList());
		return names(p) + "0:" + p.size() + ":" + l.size();
	}

	private static String names(List<String> l) {
		StringBuilder b = new StringBuilder();
		for (String n : l) b.append(n).append(';');
		return b.toString();
	}

	/** Ends a recording: the frames recorded (from the first picture of the loop) become a clip in NORMAL. */
	private void saveClip() throws IOException {
		List<byte[]> aus = stream.aus;
		int n = (int) Math.max(1, Math.min(aus.size(), (now() - recordStart) * Stream.FPS / 1000));
		String base = "NOR_" + time("yyyyMMdd_HHmmss", recordStart);
		byte[] mp4 = H264.mp4(aus.subList(0, n), Stream.FPS);
		Files.write(dir("NORMAL/M_video", base + "A.MP4").toPath(), mp4);
		Files.write(dir("NORMAL/S_video", base + "B.MP4").toPath(), mp4);
		picture(dir("NORMAL/Thumb", base + "T.JPG"), 320, 180, recordStart);
	}

	private File dir(String dir, String name) {
		File d = new File(card, dir);
		d.mkdirs();
		return new File(d, name);
	}

	/** Takes a picture into PHOTO/M_photo; answers its path on the camera ("A:\PHOTO\M_photo\<name>"). */
	private String snapshot() {
		if (!card.isDirectory()) return "3";
		String base = time("yyyyMMdd_HHmmss", now());
		File f = dir("PHOTO/M_photo", base + ".JPG");
		for (int i = 1; f.exists(); i++) f = dir("PHOTO/M_photo", base + "_" + i + ".JPG");
		try {
			picture(f, 848, 480, now());
		} catch (IOException e) {
			return "2";
		}
		return "A:\\PHOTO\\M_photo\\" + f.getName();
	}

	private boolean format() {
		File[] all = card.listFiles();
		if (all == null) return false;
		try {
			for (File f : all) Files.walk(f.toPath()).sorted(Comparator.reverseOrder()).forEach(q -> q.toFile().delete());
		} catch (IOException e) {
			return false;
		}
		for (String d : DIRS) new File(card, d).mkdirs();
		return true;
	}

	/** A road picture as the camera's lens would give it (the seed picks the sky). */
	public static void picture(File jpg, int w, int h, long seed) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setPaint(new GradientPaint(0, 0, new Color(new Random(seed).nextInt(0x1000000)), 0, h, Color.DARK_GRAY));
		g.fillRect(0, 0, w, h);
		g.setColor(Color.GRAY);
		g.fillPolygon(new int[] {w * 2 / 5, w * 3 / 5, w, 0}, new int[] {h / 2, h / 2, h, h}, 4);
		g.setColor(Color.WHITE);
		g.fillRect(w / 2 - 2, h * 5 / 8, 4, h / 8);
		g.dispose();
		ImageIO.write(img, "jpg", jpg);
	}

	/**
	 * Fills a card as the camera records it: normal clips an hour apart back from 2024-05-02 02:00, event clips
	 * half an hour after each of the first; each clip a copy of mp4 (main and sub stream) with its thumbnail.
	 */
	public static File fill(File card, File mp4, int normal, int event) throws IOException {
		for (String d : DIRS) new File(card, d).mkdirs();
		long t0;
		try {
			t0 = new SimpleDateFormat("yyyyMMddHHmm").parse("202405020200").getTime();
		} catch (ParseException e) {
			throw new IllegalStateException(e);
		}
		for (int i = 0; i < normal + event; i++) {
			boolean ev = i >= normal;
			long t = t0 - (ev ? i - normal : i) * 3600000L - (ev ? 1800000L : 0);
			String dir = ev ? "EVENT/" : "NORMAL/", base = (ev ? "EVT_" : "NOR_") + time("yyyyMMdd_HHmmss", t);
			Files.copy(mp4.toPath(), new File(card, dir + "M_video/" + base + "A.MP4").toPath(), StandardCopyOption.REPLACE_EXISTING);
			Files.copy(mp4.toPath(), new File(card, dir + "S_video/" + base + "B.MP4").toPath(), StandardCopyOption.REPLACE_EXISTING);
			picture(new File(card, dir + "Thumb/" + base + "T.JPG"), 320, 180, t);
		}
		return card;
	}

	/** Serves the card: GET with Content-Length, and Range (206) for players. */
	private void serve(HttpExchange x) throws IOException {
		try (HttpExchange e = x) {
			File f = new File(card, URLDecoder.decode(x.getRequestURI().getRawPath(), "UTF-8")).getCanonicalFile();
			if (!f.getPath().startsWith(card.getCanonicalPath() + File.separator) || !f.isFile()) {
				x.sendResponseHeaders(404, -1);
				return;
			}
			long len = f.length(), from = 0, to = len - 1;
			String range = x.getRequestHeaders().getFirst("Range");
			Matcher m = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range == null ? "" : range);
			boolean part = m.matches() && !(m.group(1) + m.group(2)).isEmpty();
			if (part) {
				if (m.group(1).isEmpty()) from = len - Long.parseLong(m.group(2));
				else from = Long.parseLong(m.group(1));
				if (!m.group(1).isEmpty() && !m.group(2).isEmpty()) to = Math.min(to, Long.parseLong(m.group(2)));
				if (from < 0 || from > to) {
					x.getResponseHeaders().set("Content-Range", "bytes */" + len);
					x.sendResponseHeaders(416, -1);
					return;
				}
				x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + len);
			}
			String name = f.getName().toUpperCase();
			x.getResponseHeaders().set("Content-Type", name.endsWith(".JPG") ? "image/jpeg" : name.endsWith(".MP4") ? "video/mp4" : "application/octet-stream");
			x.getResponseHeaders().set("Accept-Ranges", "bytes");
			long n = to - from + 1;
			x.sendResponseHeaders(part ? 206 : 200, n == 0 ? -1 : n);
			try (InputStream in = new FileInputStream(f); OutputStream out = x.getResponseBody()) {
				in.skip(from);
				byte[] b = new byte[8192];
				long t0 = System.nanoTime();
				for (long sent = 0; sent < n;) {
					int r = in.read(b, 0, (int) Math.min(b.length, n - sent));
					if (r < 0) break;
					out.write(b, 0, r);
					sent += r;
					long wait = rate > 0 ? sent * 1000 / rate - (System.nanoTime() - t0) / 1000000 : 0;
					if (wait > 0) Thread.sleep(wait);
				}
			} catch (InterruptedException ie) {
				throw new InterruptedIOException();
			}
		}
	}
}
