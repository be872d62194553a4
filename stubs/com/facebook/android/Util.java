// Stand-in for com.facebook.android.Util of the old Facebook Android SDK: only parseJson.
package com.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {
	private Util() {
	}

	/**
	 * Parses a Graph API answer. An answer carrying "error" throws FacebookError with the error's
	 * message.
	 */
	public static JSONObject parseJson(String response) throws JSONException {
		JSONObject json = new JSONObject(response);
		if (json.has("error")) {
			throw new FacebookError(json.getJSONObject("error").optString("message", "Unknown error"));
		}
		return json;
	}
}
