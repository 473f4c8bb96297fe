// Stand-in for Tencent's picture cloud (万象优图) upload service as the Tencent SDK stand-in uses it (setting
// tencent.upload = <host>/tencent/upload): POST /tencent/upload?bucket=..&fileid=.. with the picture as the body and
// the app sign (FileCloudSign) as Authorization. It stores any picture that carries a sign (a sign-in is not rebuilt)
// and answers {"fileid":..,"url":..}; it serves the picture at url and a smaller copy (javax.imageio) at <url>/thumbnail.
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
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class TencentService implements HttpHandler {
	static final String PATH = "/tencent/";

	private final Map<String, byte[]> pictures = new HashMap<>(); // "<bucket>/<fileid>" -> picture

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
		String bucket = q.get("bucket"), fileId = q.get("fileid"), sign = x.getRequestHeaders().getFirst("Authorization");
		if (sign == null || sign.isEmpty()) {
			StandinServer.send(x, 401, "sign missing");
		} else if (bucket == null || fileId == null || ImageIO.read(new ByteArrayInputStream(data)) == null) {
			StandinServer.send(x, 400, "not a picture");
		} else {
			synchronized (this) {
				pictures.put(bucket + "/" + fileId, data);
			}
			JsonObject o = new JsonObject();
			o.addProperty("fileid", fileId);
			o.addProperty("url", StandinServer.host(x) + PATH + bucket + "/" + fileId);
			StandinServer.send(x, 200, "application/json", o.toString().getBytes(StandardCharsets.UTF_8));
		}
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
