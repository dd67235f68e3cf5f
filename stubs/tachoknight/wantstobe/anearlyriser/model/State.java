/*
 * Replacement, not the original: the light state of the Hue client library that PhilipsHueService
 * uses (no registry serves that library). Only the setters the app calls; what is set goes to the
 * bridge as the group action's JSON body.
 */
package tachoknight.wantstobe.anearlyriser.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class State {
	private final JSONObject values = new JSONObject();

	public void setOn(boolean on) {
		put("on", on);
	}

	public void setHue(int hue) {
		put("hue", hue);
	}

	public void setSat(int sat) {
		put("sat", sat);
	}

	public void setBri(int bri) {
		put("bri", bri);
	}

	public void setXy(List<Double> xy) {
		put("xy", new JSONArray(xy));
	}

	public void setEffect(String effect) {
		put("effect", effect);
	}

	/** The state as the bridge takes it. */
	public String toJson() {
		return values.toString();
	}

	private void put(String key, Object value) {
		try {
			values.put(key, value);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
