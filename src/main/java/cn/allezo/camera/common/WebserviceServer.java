/*
 * Sends one SOAP request per call over HttpURLConnection and yields the text of the reply's first
 * return element. callWebservice and callWebserviceNew turn every exception into a logged null.
 * callWebserviceNo discards the text and passes all exceptions on, unchecked ones included. The
 * two list methods hand the text to Gson. All paths go through call, which builds the envelope,
 * posts it and parses the reply. No state is kept between calls, so one instance can serve many
 * requests.
 */
package cn.allezo.camera.common;

import android.util.Xml;

import cn.allezo.camera.utils.Logger;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * SOAP 1.1 client of the app's web service. The body element is the operation, its children are the
 * parameters in list order (null = xsi:nil); the result is the text of the reply's return element.
 * Null means the server could not be reached or answered nothing usable.
 */
public class WebserviceServer {
	private static final String TAG = "WebserviceServer";
	private static final String NAMESPACE = "http://webservice.synfirst/";
	/**
	 * Taken from the allezo.server system property when it is set; that value must end with a
	 * slash, because the service path is appended directly.
	 */
	private final String url = System.getProperty("allezo.server", "http://203.0.113.10:8080/synfirst/") + "services/WebService";

	public String callWebservice(String method, List<String> para, List<String> value) {
		return callWebserviceNew(method, para, value);
	}

	/** Integer values are sent as xsd:int. */
	public String callWebserviceNew(String method, List<String> para, List<?> value) {
		try {
			return call(method, para, value);
		} catch (Exception e) {
			Logger.e(TAG, method + ": " + e);
			return null;
		}
	}

	/** No result; errors go to the caller. */
	public void callWebserviceNo(String method, List<String> para, List<String> value) throws IOException, XmlPullParserException {
		call(method, para, value);
	}

	public List<UserApp> callWebserviceUserApp(String method, List<String> para, List<Object> value) {
		return list(callWebserviceNew(method, para, value), new TypeToken<List<UserApp>>() {}.getType());
	}

	public List<DeviceAllInfo> callWebserviceDevice(String method, List<String> para, List<Object> value) {
		return list(callWebserviceNew(method, para, value), new TypeToken<List<DeviceAllInfo>>() {}.getType());
	}

	/**
	 * Gson returns null for null json, so an unreachable server and a reply that is not a matching
	 * JSON array both end as null here.
	 */
	private <T> List<T> list(String json, Type type) {
		try {
			return new Gson().fromJson(json, type);
		} catch (Exception e) {
			Logger.e(TAG, "list: " + e);
			return null;
		}
	}

	private String call(String method, List<String> para, List<?> value) throws IOException, XmlPullParserException {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<v:Envelope xmlns:v=\"http://schemas.xmlsoap.org/soap/envelope/\""
				+ " xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:d=\"http://www.w3.org/2001/XMLSchema\">"
				+ "<v:Body><n0:" + method + " xmlns:n0=\"" + NAMESPACE + "\">");
		// para drives the loop, so value needs at least as many entries. Extra values are ignored,
		// and a null para sends no parameters.
		for (int i = 0; para != null && i < para.size(); i++) {
			Object v = value.get(i);
			String name = para.get(i);
			if (v == null) {
				sb.append('<').append(name).append(" i:nil=\"true\"/>");
			} else {
				// & is replaced first so the entities added for < and > are not escaped again; for
				// example a<b&c becomes a&lt;b&amp;c. Names and the method are inserted unescaped,
				// so they must already be valid XML names.
				sb.append('<').append(name).append(v instanceof Integer ? " i:type=\"d:int\">" : " i:type=\"d:string\">")
						.append(v.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
						.append("</").append(name).append('>');
			}
		}
		sb.append("</n0:").append(method).append("></v:Body></v:Envelope>");
		// The fixed streaming length must be the byte count, not the char count: each CJK
		// character takes three UTF-8 bytes.
		byte[] body = sb.toString().getBytes("UTF-8");

		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			conn.setRequestProperty("SOAPAction", NAMESPACE + method);
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
			// A SOAP fault comes with status 500, so getInputStream throws IOException.
			InputStream in = conn.getInputStream();
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8");
			for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
				if (type == XmlPullParser.START_TAG && "return".equals(parser.getName())) {
					// Takes the first return element at any depth; nextText throws if that element
					// has child elements.
					return parser.nextText();
				}
			}
			throw new XmlPullParserException("no return in the reply to " + method);
		} finally {
			conn.disconnect();
		}
	}
}
