// Stand-in for Tencent's picture cloud (万象优图) upload service as the Tencent SDK stand-in uses it (setting
// tencent.upload = <host>/tencent/upload): POST /tencent/upload?bucket=..&fileid=.. with the picture as the body and
// the app sign (FileCloudSign) as Authorization. The sign must carry a secret id it knows (account), an HMAC-SHA1 made
// with its key and an expiry not passed. It stores the picture and answers {"fileid":..,"url":..}; it serves the
// picture at url and a smaller copy (javax.imageio) at <url>/thumbnail.
package stubs.server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public class TencentService implements HttpHandler {
	static final String PATH = "/tencent/";

	private final Map<String, String> keys = new HashMap<>(); // secret id -> secret key
	private final Map<String, byte[]> pictures = new HashMap<>(); // "<bucket>/<fileid>" -> picture

	/** An account: uploads signed with this secret id must be signed with this key. */
	public synchronized void account(String secretId, String secretKey) {
		keys.put(secretId, secretKey);
	}

	private synchronized byte[] picture(String path) {
		return pictures.get(path);
	}

	@Override
	public void handle(HttpExchange x) throws IOException {
		String rel = x.getRequestURI().getPath().substring(PATH.length());
		try {
			if (rel.equals("upload") && "POST".equals(x.getRequestMethod())) {
				upload(x);
			} else if (rel.endsWith("/thumbnail") && picture(rel.substring(0, rel.length() - 10)) != null) {
				StandinServer.send(x, 200, "image/jpeg", thumbnail(picture(rel.substring(0, rel.length() - 10))));
			} else if (picture(rel) != null) {
				StandinServer.send(x, 200, "image/jpeg", picture(rel));
			} else {
				StandinServer.send(x, 404, "not found");
			}
		} catch (Exception e) {
			e.printStackTrace();
			x.close();
		}
	}

	private void upload(HttpExchange x) throws Exception {
		Map<String, String> q = new HashMap<>();
		for (String kv : String.valueOf(x.getRequestURI().getQuery()).split("&"))
			if (kv.contains("=")) q.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
		byte[] data = x.getRequestBody().readAllBytes();
		String bucket = q.get("bucket"), fileId = q.get("fileid"), why = unsigned(x.getRequestHeaders().getFirst("Authorization"));
		if (why == null && (bucket == null || fileId == null || ImageIO.read(new ByteArrayInputStream(data)) == null))
			why = "not a picture";
		JsonObject o = new JsonObject();
		o.addProperty("code", why == null ? 0 : -1);
		o.addProperty("message", why == null ? "SUCCESS" : why);
		if (why == null) {
			synchronized (this) {
				pictures.put(bucket + "/" + fileId, data);
			}
			o.addProperty("fileid", fileId);
			o.addProperty("url", StandinServer.host(x) + PATH + bucket + "/" + fileId);
		}
		StandinServer.send(x, why == null ? 200 : why.startsWith("sign") ? 401 : 400, "application/json", o.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** Why a sign is not good (null when it is): Base64 of HMAC-SHA1(key of k, plain) + plain "a=..&k=..&e=..&..". */
	private String unsigned(String sign) throws Exception {
		byte[] all;
		try {
			all = Base64.getDecoder().decode(String.valueOf(sign));
		} catch (IllegalArgumentException e) {
			return "sign missing";
		}
		if (all.length <= 20) return "sign missing";
		String plain = new String(all, 20, all.length - 20, StandardCharsets.UTF_8);
		Map<String, String> f = new HashMap<>();
		for (String kv : plain.split("&"))
			if (kv.contains("=")) f.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
		String key;
		synchronized (this) {
			key = keys.get(f.get("k"));
		}
		if (key == null) return "sign of an unknown secret id";
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
		if (!MessageDigest.isEqual(mac.doFinal(plain.getBytes(StandardCharsets.UTF_8)), Arrays.copyOf(all, 20))) return "sign not valid";
		if (!f.getOrDefault("e", "").matches("\\d+") || Long.parseLong(f.get("e")) < System.currentTimeMillis() / 1000) return "sign expired";
		return null;
	}

	/** The picture scaled to 200 px wide. */
	static byte[] thumbnail(byte[] picture) throws IOException {
		BufferedImage src = ImageIO.read(new ByteArrayInputStream(picture));
		int h = Math.max(1, src.getHeight() * 200 / src.getWidth());
		BufferedImage img = new BufferedImage(200, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(src, 0, 0, 200, h, null);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}
}
