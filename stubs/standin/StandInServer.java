/*
 * Stand-in, not the real thing: one small HTTP server that plays, on this machine, the outside
 * servers the app calls, which can't be reached here:
 * - OpenWeatherMap's daily forecast (/data/2.5/forecast/daily), for OpenWeatherService;
 * - the National Weather Service's NDFD XML client (/xml/sample_products/browser_interface/
 *   ndfdXMLclient.php), for NDFDWeatherService;
 * - the e-mail registration service (/voice_command_email_accounts.json), for
 *   EmailRegistrationService;
 * - the speech recognizer (/speech), for silverplus.watch.httpPOST;
 * - a Philips Hue bridge (/api ...), for LightsFactory and PhilipsHueUserIDActivity.
 * Each answers in the shape the app parses, with values computed from the request: weather from
 * the latitude and longitude, the registration echoed with its number, the speech reply from the
 * FLAC stream's length, the bridge from the users and light state it keeps. The app's settings
 * "weather_server", "ndfd_server", "registration_server", "speech_server" and "ip_address" point
 * at it. Run: java standin.StandInServer [port].
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class StandInServer {

	private static final String[] SKIES = { "clear sky", "few clouds", "broken clouds", "light rain" };

	private final HttpServer server;
	private final List<JSONObject> registrations = new ArrayList<JSONObject>();
	private final Map<String, String> hueUsers = new LinkedHashMap<String, String>();
	private final Map<Integer, JSONObject> groups = new HashMap<Integer, JSONObject>();

	public StandInServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				answer(exchange);
			}
		});
	}

	public static void main(String[] args) throws IOException {
		StandInServer server = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080).start();
		System.out.println("Stand-in servers at " + server.address());
	}

	public StandInServer start() {
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	/** "http://127.0.0.1:port", for the app's server settings. */
	public String address() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** The registrations received, in order. */
	public synchronized List<JSONObject> registrations() {
		return new ArrayList<JSONObject>(registrations);
	}

	/** The state a group of lights was last set to, or null. */
	public synchronized JSONObject groupState(int group) {
		return groups.get(group);
	}

	private void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
		byte[] body = read(exchange.getRequestBody());
		int status = 200;
		String reply;
		try {
			synchronized (this) {
				if (path.equals("/data/2.5/forecast/daily")) {
					reply = forecast(query);
				} else if (path.endsWith("/ndfdXMLclient.php")) {
					reply = ndfd(query);
				} else if (path.equals("/voice_command_email_accounts.json")) {
					if (exchange.getRequestHeaders().getFirst("Authorization") == null) {
						status = 401;
						reply = "{\"error\":\"authorization required\"}";
					} else {
						status = 201;
						reply = register(new String(body, "UTF-8"));
					}
				} else if (path.equals("/speech")) {
					reply = speech(body);
				} else if (path.startsWith("/api")) {
					reply = bridge(exchange.getRequestMethod(), path, new String(body, "UTF-8"));
				} else {
					status = 404;
					reply = "not found";
				}
			}
		} catch (JSONException e) {
			status = 400;
			reply = "{\"error\":\"" + e.getMessage().replace("\"", "'") + "\"}";
		}
		byte[] bytes = reply.getBytes("UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/** OpenWeatherMap's daily forecast, in kelvin: warmer nearer the equator. */
	private String forecast(Map<String, String> query) throws JSONException {
		double lat = Double.parseDouble(query.get("lat"));
		double lon = Double.parseDouble(query.get("lon"));
		double max = 303.15 - 0.6 * Math.abs(lat);
		JSONObject temp = new JSONObject().put("max", max).put("min", max - 9).put("day", max - 3);
		// OpenWeatherMap's weather entries also carry id, main and icon; only the description is
		// given here.
		JSONObject weather = new JSONObject().put("description", SKIES[(int) Math.abs(Math.floor(lon)) % SKIES.length]);
		JSONObject day = new JSONObject().put("temp", temp).put("weather", new JSONArray().put(weather));
		// OpenWeatherMap refuses a request without an appid and returns several days by default;
		// here no key is checked and the list always has one day.
		return new JSONObject().put("cod", "200").put("cnt", 1).put("list", new JSONArray().put(day)).toString();
	}

	/** NDFD's DWML with the day's maximum and minimum in Fahrenheit. */
	private String ndfd(Map<String, String> query) {
		double lat = Double.parseDouble(query.get("lat"));
		long max = Math.round(95 - 0.9 * Math.abs(lat));
		return "<?xml version=\"1.0\"?><dwml version=\"1.0\"><data><parameters applicable-location=\"point1\">"
				+ "<temperature type=\"maximum\" units=\"Fahrenheit\"><name>Daily Maximum Temperature</name><value>" + max
				+ "</value></temperature><temperature type=\"minimum\" units=\"Fahrenheit\"><name>Daily Minimum Temperature"
				+ "</name><value>" + (max - 18) + "</value></temperature></parameters></data></dwml>";
	}

	private String register(String body) throws JSONException {
		JSONObject account = new JSONObject(body).getJSONObject("voice_command_email_account");
		account.put("id", registrations.size() + 1);
		registrations.add(account);
		return new JSONObject().put("voice_command_email_account", account).toString();
	}

	/** The speech reply, from the FLAC stream's own length (no recognizer runs here). */
	private String speech(byte[] flac) throws JSONException {
		if (flac.length < 42 || flac[0] != 'f' || flac[1] != 'L' || flac[2] != 'a' || flac[3] != 'C') {
			return new JSONObject().put("status", 5).put("hypotheses", new JSONArray()).toString();
		}
		// STREAMINFO: sample rate (20 bits) at byte 18, total samples (36 bits) from byte 21.
		int rate = ((flac[18] & 0xff) << 12) | ((flac[19] & 0xff) << 4) | ((flac[20] & 0xf0) >> 4);
		long samples = ((long) (flac[21] & 0x0f) << 32) | ((long) (flac[22] & 0xff) << 24) | ((flac[23] & 0xff) << 16)
				| ((flac[24] & 0xff) << 8) | (flac[25] & 0xff);
		double seconds = rate == 0 ? 0 : (double) samples / rate;
		JSONObject hypothesis = new JSONObject().put("utterance", String.format(Locale.US, "%.1f seconds of speech", seconds))
				.put("confidence", 0.87);
		return new JSONObject().put("status", 0).put("id", "").put("hypotheses", new JSONArray().put(hypothesis)).toString();
	}

	/** A Hue bridge: users made with POST /api, the configuration, and group actions. */
	private String bridge(String method, String path, String body) throws JSONException {
		String[] parts = path.substring(1).split("/");
		// Unlike a real Hue bridge, which answers error 101 until its link button is pressed, any
		// POST here makes a user at once.
		if (parts.length == 1 && method.equals("POST")) {
			String user = Integer.toHexString(new JSONObject(body).getString("devicetype").hashCode() & 0xfffffff) + hueUsers.size();
			hueUsers.put(user, new JSONObject(body).getString("devicetype"));
			return new JSONArray().put(new JSONObject().put("success", new JSONObject().put("username", user))).toString();
		}
		// A real bridge shows the whitelist only to a known user; here any name in the path gets
		// it.
		if (parts.length == 2 && parts[1].equals("config")) {
			JSONObject whitelist = new JSONObject();
			for (Map.Entry<String, String> user : hueUsers.entrySet()) whitelist.put(user.getKey(), new JSONObject().put("name", user.getValue()));
			return new JSONObject().put("name", "Stand-in bridge").put("whitelist", whitelist).toString();
		}
		if (parts.length >= 2 && !hueUsers.containsKey(parts[1])) {
			return error(1, "/" + (parts.length > 2 ? path.substring(path.indexOf('/', 5) + 1) : ""), "unauthorized user");
		}
		if (parts.length == 5 && parts[2].equals("groups") && parts[4].equals("action") && method.equals("PUT")) {
			int group = Integer.parseInt(parts[3]);
			JSONObject state = new JSONObject(body);
			JSONObject kept = groups.containsKey(group) ? groups.get(group) : new JSONObject();
			JSONArray reply = new JSONArray();
			for (Iterator<?> keys = state.keys(); keys.hasNext(); ) {
				String key = (String) keys.next();
				kept.put(key, state.get(key));
				reply.put(new JSONObject().put("success", new JSONObject().put("/groups/" + group + "/action/" + key, state.get(key))));
			}
			groups.put(group, kept);
			return reply.toString();
		}
		return error(3, path, "resource, " + path + ", not available");
	}

	private static String error(int type, String address, String description) throws JSONException {
		return new JSONArray().put(new JSONObject().put("error",
				new JSONObject().put("type", type).put("address", address).put("description", description))).toString();
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		if (raw == null) return map;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return map;
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
		return bytes.toByteArray();
	}
}
