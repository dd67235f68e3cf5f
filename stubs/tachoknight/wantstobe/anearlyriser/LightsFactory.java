/*
 * Replacement, not the original: the entry point of the Hue client library that
 * PhilipsHueService uses (no registry serves that library). It does the real call: the state as
 * JSON, PUT to the bridge's group action resource at the given address (host or host:port).
 */
package tachoknight.wantstobe.anearlyriser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import tachoknight.wantstobe.anearlyriser.model.State;

public class LightsFactory {
	private final String bridge;
	private final String userId;

	public LightsFactory(String bridgeAddress, String userId) {
		this.bridge = bridgeAddress;
		this.userId = userId;
	}

	/** Sets a group's lights; null on success, else the bridge's error text. */
	public String setGroupState(int group, State state) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL("http://" + bridge + "/api/" + userId + "/groups/"
					+ group + "/action").openConnection();
			connection.setRequestMethod("PUT");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
			OutputStream out = connection.getOutputStream();
			out.write(state.toJson().getBytes("UTF-8"));
			out.close();
			InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n; in != null && (n = in.read(buffer)) > 0; ) reply.write(buffer, 0, n);
			connection.disconnect();
			JSONArray results = new JSONArray(reply.toString("UTF-8"));
			StringBuilder errors = new StringBuilder();
			for (int i = 0; i < results.length(); i++) {
				JSONObject error = results.getJSONObject(i).optJSONObject("error");
				if (error != null) errors.append(errors.length() > 0 ? "; " : "").append(error.optString("description"));
			}
			return errors.length() > 0 ? errors.toString() : null;
		} catch (IOException e) {
			return "No answer from the bridge at " + bridge;
		} catch (JSONException e) {
			return "Unexpected answer from the bridge";
		}
	}
}
