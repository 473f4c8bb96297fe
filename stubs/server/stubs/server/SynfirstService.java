// Stand-in for the app's own web service ("synfirst", http://203.0.113.10:8080/synfirst/) and the SMS gateway
// behind it. SOAP 1.1 at <base>services/WebService: the body element is the operation, its children the named
// parameters (xsi:nil = null); the answer is the text of <return> in <op>Response. Everything is kept in memory
// and starts empty. Also serves avatars at <base>images/<phone>_<phone>.jpg and the APK at <base>apk/<name>.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

public class SynfirstService implements HttpHandler {
	static final String PATH = "/synfirst/", ENDPOINT = "services/WebService";
	static final String NS = "http://webservice.synfirst/", XSI = "http://www.w3.org/2001/XMLSchema-instance";
	static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	static final long SMS_MINUTES = 5;

	private final String version, description;
	private final File apk;
	private final Random random = new Random();
	private final Map<String, JsonObject> users = new HashMap<>();
	private final Set<String> online = new HashSet<>();
	private final Map<String, String[]> sms = new HashMap<>(); // phone -> {code, expiry}
	private final Map<String, byte[]> images = new HashMap<>(); // "<phone>_<phone>.jpg" -> JPEG
	private final Map<String, JsonObject> records = new LinkedHashMap<>(); // file_id -> FileRecord, in insert order
	private final Map<String, List<JsonObject>> comments = new HashMap<>();
	private final Map<String, Set<String>> likes = new HashMap<>();
	private final Map<String, Integer> plays = new HashMap<>();
	/** Words that make a comment illegal (insertFileReview "3"); none at start. */
	public final Set<String> sensitive = new LinkedHashSet<>();
	private long logins;

	SynfirstService(String version, File apk, String description) {
		this.version = version;
		this.apk = apk;
		this.description = description != null ? description : "";
	}

	/** The SMS code last sent to a phone (what the console shows), or null. */
	public synchronized String smsCode(String phone) {
		String[] c = sms.get(phone);
		return c != null ? c[0] : null;
	}

	private synchronized byte[] image(String name) {
		return images.get(name);
	}

	@Override
	public void handle(HttpExchange x) throws IOException {
		String rel = x.getRequestURI().getPath().substring(PATH.length());
		String base = StandinServer.host(x) + PATH;
		try {
			if ("POST".equals(x.getRequestMethod()) && rel.equals(ENDPOINT)) {
				soap(x, base);
			} else if (rel.startsWith("images/") && image(rel.substring(7)) != null) {
				StandinServer.send(x, 200, "image/jpeg", image(rel.substring(7)));
			} else if (apk != null && rel.equals("apk/" + apk.getName())) {
				StandinServer.send(x, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk.toPath()));
			} else if (rel.isEmpty() || rel.equals(ENDPOINT)) {
				StandinServer.send(x, 200, "synfirst web service");
			} else {
				StandinServer.send(x, 404, "not found");
			}
		} catch (Exception e) {
			e.printStackTrace();
			StandinServer.send(x, 500, "text/xml; charset=utf-8", envelope("<soap:Fault><faultcode>soap:Server</faultcode>"
					+ "<faultstring>" + esc(String.valueOf(e)) + "</faultstring></soap:Fault>"));
		}
	}

	private void soap(HttpExchange x, String base) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		Element body = first(first(f.newDocumentBuilder().parse(x.getRequestBody()).getDocumentElement()));
		String op = body.getLocalName();
		Map<String, String> p = new LinkedHashMap<>();
		for (Element e = first(body); e != null; e = next(e))
			p.put(e.getLocalName(), "true".equals(e.getAttributeNS(XSI, "nil")) ? null : e.getTextContent());
		String result;
		synchronized (this) {
			result = call(op, p, base);
		}
		if (result == null) {
			StandinServer.send(x, 500, "text/xml; charset=utf-8", envelope("<soap:Fault><faultcode>soap:Client</faultcode>"
					+ "<faultstring>unknown operation " + esc(op) + "</faultstring></soap:Fault>"));
			return;
		}
		StandinServer.send(x, 200, "text/xml; charset=utf-8", envelope("<ns:" + op + "Response xmlns:ns=\"" + NS
				+ "\"><return>" + esc(result) + "</return></ns:" + op + "Response>"));
	}

	/** The answer of one operation; null for an operation it does not know. */
	private String call(String op, Map<String, String> p, String base) {
		switch (op) {
		// users and SMS
		case "createMessageSeq": {
			String phone = p.get("phone");
			if (phone == null || phone.isEmpty()) return "0";
			String code = String.format("%06d", random.nextInt(1000000));
			sms.put(phone, new String[] { code, date(p.get("send_date")).plusMinutes(SMS_MINUTES).format(DATE) });
			// The code is only printed to the console here, while a real SMS gateway would send it
			// to the phone as a text message.
			System.out.println("SMS " + phone + ": " + code);
			return "1";
		}
		case "validMessageSeq": {
			String[] c = sms.get(p.get("phone"));
			if (c == null || !c[0].equals(p.get("messageSeq"))) return "3";
			if (date(p.get("now_date")).format(DATE).compareTo(c[1]) > 0) return "2";
			sms.remove(p.get("phone"));
			return "1";
		}
		case "insertUserApp": {
			JsonObject u = obj(p.get("userAppJson"));
			String id = u == null ? null : str(u, "user_id");
			if (id == null || id.isEmpty()) return "0";
			if (users.containsKey(id)) return "2";
			if (str(u, "user_name") == null) u.addProperty("user_name", id);
			users.put(id, u);
			return "1";
		}
		case "login": {
			JsonObject u = users.get(p.get("user_id"));
			if (u == null || !String.valueOf(str(u, "user_password")).equals(p.get("password"))) return "0";
			online.add(p.get("user_id"));
			return String.valueOf(++logins);
		}
		case "loginOut":
			return online.remove(p.get("user_id")) ? "1" : "0";
		case "findUserNameByUserId":
			return users.containsKey(p.get("user_id")) ? publicUser(p.get("user_id")).toString() : "";
		case "updatePassWord":
			return setUser(p.get("user_id"), "user_password", p.get("user_password"));
		case "updateUserName":
			return setUser(p.get("user_id"), "user_name", p.get("user_name"));
		case "uploadImage": {
			String phone = p.get("phone");
			try {
				byte[] jpeg = Base64.getDecoder().decode(p.get("image"));
				if (phone == null || jpeg.length == 0) return "0";
				images.put(phone + "_" + phone + ".jpg", jpeg);
				return "1";
			} catch (RuntimeException e) {
				return "0";
			}
		}
		case "downloadImage":
			return avatar(p.get("user_id"), base);
		// shares
		case "insertFileRecord": {
			JsonObject r = obj(p.get("fileRecordJson"));
			if (r == null) return "0";
			String id = str(r, "file_id");
			if (id == null || id.isEmpty()) r.addProperty("file_id", id = "F" + (records.size() + 1) + "_" + System.currentTimeMillis());
			if (records.containsKey(id)) return "0";
			r.addProperty("date", LocalDateTime.now().format(DATE));
			if (str(r, "state") == null) r.addProperty("state", "video".equals(str(r, "file_type")) ? "encoding" : "normal");
			records.put(id, r);
			return "1";
		}
		case "updateFileRecord": {
			JsonObject r = obj(p.get("fileRecordJson"));
			JsonObject old = r == null ? null : records.get(str(r, "file_id"));
			if (old == null) return "0";
			for (String k : List.of("date", "play_num", "up_count", "comment_count", "user_name", "user_image")) r.remove(k);
			for (Map.Entry<String, JsonElement> e : r.entrySet()) old.add(e.getKey(), e.getValue());
			return "1";
		}
		case "deleteFileRecord": {
			String id = p.get("file_id");
			comments.remove(id);
			likes.remove(id);
			plays.remove(id);
			return records.remove(id) != null ? "1" : "0";
		}
		case "findAllFileNew":
		case "findMyFile": {
			String now = p.get("now_date"), type = p.get("fileType"), user = p.get("user_id");
			List<JsonObject> list = new ArrayList<>();
			for (JsonObject r : records.values())
				if ((type == null || type.equals(str(r, "file_type"))) && (!op.equals("findMyFile") || String.valueOf(user).equals(str(r, "user_id")))
						&& (now == null || now.isEmpty() || str(r, "date").compareTo(now) <= 0))
					list.add(0, record(r, base));
			String by = String.valueOf(p.get("orderBy"));
			list.sort(by.equals("play_num") || by.equals("comment_count") || by.equals("up_count")
					? Comparator.comparingLong((JsonObject r) -> -r.get(by).getAsLong())
					: Comparator.comparing((JsonObject r) -> str(r, "date")).reversed());
			return page(list, "videos", p).toString();
		}
		case "addPlayNum":
			if (!records.containsKey(p.get("file_id"))) return "0";
			plays.merge(p.get("file_id"), 1, Integer::sum);
			return "1";
		// likes
		case "insertFileGood": {
			JsonObject g = obj(p.get("fileGoodJson"));
			String id = g == null ? null : str(g, "file_id"), user = g == null ? null : str(g, "user_id");
			if (!records.containsKey(id) || user == null) return "0";
			Set<String> s = likes.computeIfAbsent(id, k -> new HashSet<>());
			if (!s.remove(user)) s.add(user);
			return "1";
		}
		case "validFileGood":
			return likes.getOrDefault(p.get("file_id"), Collections.emptySet()).contains(p.get("user_id")) ? "0" : "1";
		// comments
		case "insertFileReview": {
			JsonObject c = obj(p.get("fileReviewJson"));
			String id = c == null ? null : str(c, "file_id"), content = c == null ? null : str(c, "content");
			if (!records.containsKey(id) || content == null || content.trim().isEmpty()) return "0";
			if (!users.containsKey(str(c, "user_id"))) return "2";
			for (String w : sensitive)
				if (content.contains(w)) return "3";
			c.addProperty("date", LocalDateTime.now().format(DATE));
			comments.computeIfAbsent(id, k -> new ArrayList<>()).add(0, c);
			return "1";
		}
		case "findFileReview": {
			List<JsonObject> list = new ArrayList<>();
			for (JsonObject c : comments.getOrDefault(p.get("file_id"), Collections.emptyList())) {
				JsonObject o = c.deepCopy();
				o.addProperty("user_name", name(str(c, "user_id")));
				o.addProperty("user_image", avatar(str(c, "user_id"), base));
				list.add(o);
			}
			return page(list, "comments", p).toString();
		}
		// ranking
		case "findFileRanking": {
			List<JsonObject> list = new ArrayList<>();
			for (String user : ranking()) list.add(rank(user, list.size() + 1, base));
			return page(list, "files", p).toString();
		}
		case "findMyFileRanking": {
			int i = ranking().indexOf(p.get("user_id"));
			return i < 0 ? "-1" : rank(p.get("user_id"), i + 1, base).toString();
		}
		// app update
		case "findVersion": {
			if (version == null || compare(p.get("old_version"), version) >= 0) return "0";
			JsonObject v = new JsonObject();
			v.addProperty("version", version);
			v.addProperty("version_url", base + "apk/" + apk.getName());
			v.addProperty("version_size", String.valueOf(apk.length()));
			v.addProperty("description", description);
			return v.toString();
		}
		default:
			return null;
		}
	}

	private String setUser(String id, String key, String value) {
		if (!users.containsKey(id) || value == null || value.isEmpty()) return "0";
		users.get(id).addProperty(key, value);
		return "1";
	}

	private JsonObject publicUser(String id) {
		JsonObject u = users.get(id).deepCopy();
		u.remove("user_password");
		return u;
	}

	private String name(String user) {
		return users.containsKey(user) ? str(users.get(user), "user_name") : user;
	}

	private String avatar(String user, String base) {
		String f = user + "_" + user + ".jpg";
		return images.containsKey(f) ? base + "images/" + f : "";
	}

	/** A stored record as the lists give it: with its counts and its owner's name and head. */
	private JsonObject record(JsonObject r, String base) {
		JsonObject o = r.deepCopy();
		String id = str(r, "file_id"), user = str(r, "user_id");
		o.addProperty("play_num", String.valueOf(plays.getOrDefault(id, 0)));
		o.addProperty("up_count", likes.getOrDefault(id, Collections.emptySet()).size());
		o.addProperty("comment_count", comments.getOrDefault(id, Collections.emptyList()).size());
		o.addProperty("user_name", name(user));
		o.addProperty("user_image", avatar(user, base));
		return o;
	}

	/** Users with shares, best first: by the plays of all their shares, then by their likes. */
	private List<String> ranking() {
		Map<String, long[]> score = new HashMap<>();
		for (JsonObject r : records.values()) {
			if (str(r, "user_id") == null) continue;
			long[] s = score.computeIfAbsent(str(r, "user_id"), k -> new long[2]);
			s[0] += plays.getOrDefault(str(r, "file_id"), 0);
			s[1] += likes.getOrDefault(str(r, "file_id"), Collections.emptySet()).size();
		}
		List<String> list = new ArrayList<>(score.keySet());
		list.sort(Comparator.comparingLong((String u) -> -score.get(u)[0]).thenComparingLong(u -> -score.get(u)[1])
				.thenComparing(u -> u));
		return list;
	}

	private JsonObject rank(String user, int rank, String base) {
		JsonObject o = new JsonObject();
		o.addProperty("user_name", name(user));
		o.addProperty("image", avatar(user, base));
		o.addProperty("rangking", rank);
		return o;
	}

	/** {"total": n, key: [the pageNum-th page of count items]} (pageNum from 1). */
	private static JsonObject page(List<JsonObject> all, String key, Map<String, String> p) {
		int n = num(p.get("count"), 10), from = (Math.max(1, num(p.get("pageNum"), 1)) - 1) * n;
		JsonArray a = new JsonArray();
		for (int i = from; i < Math.min(all.size(), from + n); i++) a.add(all.get(i));
		JsonObject o = new JsonObject();
		o.addProperty("total", all.size());
		o.add(key, a);
		return o;
	}

	/** Compares dotted versions part by part as numbers ("1.10" > "1.9"). */
	static int compare(String a, String b) {
		String[] x = String.valueOf(a).split("\\D+"), y = b.split("\\D+");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int c = Long.compare(i < x.length ? num(x[i], 0) : 0, i < y.length ? num(y[i], 0) : 0);
			if (c != 0) return c;
		}
		return 0;
	}

	private static int num(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return def;
		}
	}

	/** A client's "yyyy-MM-dd HH:mm:ss" time, or the server's time when it has none. */
	private static LocalDateTime date(String s) {
		try {
			return LocalDateTime.parse(s, DATE);
		} catch (RuntimeException e) {
			return LocalDateTime.now();
		}
	}

	private static JsonObject obj(String json) {
		try {
			return JsonParser.parseString(json).getAsJsonObject();
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static String str(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	private static Element first(Node n) {
		for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
			if (c instanceof Element) return (Element) c;
		return null;
	}

	private static Element next(Node n) {
		for (Node c = n.getNextSibling(); c != null; c = c.getNextSibling())
			if (c instanceof Element) return (Element) c;
		return null;
	}

	private static byte[] envelope(String body) {
		return ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<soap:Body>" + body + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
