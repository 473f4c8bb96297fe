// Part of the dash cam stand-in (DashCam): the camera's TCP stream on 127.0.0.2:9002. A client sends the 8-byte
// handshake "SZBZ\0\0\0\0"; the camera then sends [32-byte header][one H.264 access unit] at the sensor's pace.
// Header (little-endian): 4 payload length, 12 frame number, 16 pts in ms, 25 NAL type, 27 'o'/'c' = recording.
// While a card file is open for playback (NET_GET_VIDEO_STREAM) the next client gets that playback, with pause and
// seek; every other client gets the live view, a loop of the sensor's stream.
package stubs.camera;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

public final class Stream {
	static final int FPS = 15;
	final List<byte[]> aus;
	private final DashCam cam;
	private final ServerSocket server = new ServerSocket();
	private final Set<Socket> live = ConcurrentHashMap.newKeySet();
	private String file;
	private Socket player;
	private int pos;
	private boolean paused;

	Stream(DashCam cam, List<byte[]> aus, ExecutorService pool) throws IOException {
		this.cam = cam;
		this.aus = aus;
		server.setReuseAddress(true);
		try {
			server.bind(new InetSocketAddress(DashCam.IP, 9002));
		} catch (IOException e) {
			server.close();
			throw e;
		}
		pool.execute(() -> {
			while (!server.isClosed()) {
				try {
					Socket s = server.accept();
					pool.execute(() -> serve(s));
				} catch (IOException e) {
				}
			}
		});
	}

	private void serve(Socket s) {
		try (Socket c = s) {
			byte[] hello = new byte[8];
			new DataInputStream(c.getInputStream()).readFully(hello);
			if (!new String(hello, 0, 4, "ISO-8859-1").equals("SZBZ")) return;
			OutputStream out = new BufferedOutputStream(c.getOutputStream(), 1 << 16);
			boolean play;
			synchronized (this) {
				play = file != null && player == null;
				if (play) player = c;
			}
			if (play) {
				play(c, out);
				return;
			}
			live.add(c);
			long t0 = System.currentTimeMillis();
			for (int i = 0;; i++) {
				send(out, i % aus.size(), i, i * 1000L / FPS);
				long wait = t0 + (i + 1) * 1000L / FPS - System.currentTimeMillis();
				if (wait > 0) Thread.sleep(wait);
			}
		} catch (IOException | InterruptedException e) {
		} finally {
			live.remove(s);
			synchronized (this) {
				if (player == s) player = null;
			}
		}
	}

	private void play(Socket c, OutputStream out) throws IOException, InterruptedException {
		while (true) {
			int i;
			synchronized (this) {
				while (player == c && (paused || pos >= aus.size())) wait();
				if (player != c) return;
				i = pos++;
			}
			send(out, i, i, i * 1000L / FPS);
			Thread.sleep(1000 / FPS);
		}
	}

	private void send(OutputStream out, int i, int no, long pts) throws IOException {
		byte[] au = aus.get(i);
		if (au.length == 2048) au = Arrays.copyOf(au, 2049); // the app drops 2048-byte payloads; a trailing zero is allowed
		ByteBuffer h = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN);
		h.put("SZBZ".getBytes("ISO-8859-1")).putInt(4, au.length).putInt(12, no).putLong(16, pts);
		h.put(25, (byte) (H264.idr(au) ? 5 : 1)).put(27, (byte) (cam.recording() ? 'o' : 'c'));
		out.write(h.array());
		out.write(au);
		out.flush();
	}

	/** NET_GET_VIDEO_STREAM: opens a card file ("A:\NORMAL\...", "/NORMAL/..."); "state,w,h" (the 848x480 sub-stream). */
	synchronized String open(String path) {
		if (!new File(cam.card, path.replaceFirst("^[A-Za-z]:", "").replace('\\', '/')).isFile()) return "-2,0,0";
		closePlayback();
		file = path;
		pos = 0;
		return "0,848,480";
	}

	/** NET_PLAYBACK_SEEK "<path>:<seconds>": goes on from the picture at or before that time; "8" done, "9" not. */
	synchronized String seek(String p) {
		int k = p.lastIndexOf(':'), frame = Integer.parseInt(p.substring(k + 1)) * FPS;
		if (!p.substring(0, k).equals(file) || frame < 0 || frame >= aus.size()) return "9";
		while (frame > 0 && !H264.idr(aus.get(frame))) frame--;
		pos = frame;
		notifyAll();
		return "8";
	}

	/** NET_PLAYBACK_PAUSE: pauses, or goes on. */
	synchronized String pause() {
		if (file == null) return "0";
		paused = !paused;
		notifyAll();
		return "1";
	}

	synchronized void closePlayback() {
		file = null;
		paused = false;
		quietClose(player);
		player = null;
		notifyAll();
	}

	void closeLive() {
		for (Socket s : live) quietClose(s);
	}

	void close() {
		quietClose(server);
		closeLive();
		closePlayback();
	}

	private static void quietClose(java.io.Closeable c) {
		try {
			if (c != null) c.close();
		} catch (IOException e) {
		}
	}

	/** Live view clients. */
	public int viewers() {
		return live.size();
	}

	/** The open playback file, or null. */
	public synchronized String playing() {
		return file;
	}

	public synchronized boolean paused() {
		return paused;
	}

	/** The next picture of the playback. */
	public synchronized int position() {
		return pos;
	}
}
