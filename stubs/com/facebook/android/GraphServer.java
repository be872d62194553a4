// Stand-in for the Facebook Graph API server, used by AsyncFacebookRunner. It does the work for
// real on this machine: a photo posted to "me/photos" with a token is stored as files in the
// folder named by the system property "facebook.stub.dir" (default: facebook-stub in the temp
// folder).
package com.facebook.android;

import android.os.Bundle;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

final class GraphServer {
	static final String DIR_PROPERTY = "facebook.stub.dir";

	private GraphServer() {
	}

	/**
	 * Stores the "picture" bytes as photo-N.jpg and the "message" as photo-N.txt, and answers
	 * {"id":"photo-N"}. A request without a token or without a picture, or any other request, is
	 * answered with a JSON error object.
	 */
	static synchronized String request(String token, String graphPath, Bundle params, String httpMethod)
			throws IOException {
		if (!"me/photos".equals(graphPath) || !"POST".equals(httpMethod)) {
			return error("Unsupported request " + httpMethod + " " + graphPath);
		}
		if (token == null || token.length() == 0) {
			return error("An active access token must be used");
		}
		byte[] picture = params.getByteArray("picture");
		if (picture == null || picture.length == 0) {
			return error("No picture was uploaded");
		}
		File dir = new File(System.getProperty(DIR_PROPERTY,
				new File(System.getProperty("java.io.tmpdir"), "facebook-stub").getPath()));
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Cannot create " + dir);
		}
		int n = 1;
		while (new File(dir, "photo-" + n + ".jpg").exists()) {
			n++;
		}
		String id = "photo-" + n;
		Files.write(new File(dir, id + ".jpg").toPath(), picture);
		Files.write(new File(dir, id + ".txt").toPath(),
				params.getString("message", "").getBytes(StandardCharsets.UTF_8));
		return "{\"id\":" + JSONObject.quote(id) + "}";
	}

	private static String error(String message) {
		return "{\"error\":{\"message\":" + JSONObject.quote(message) + "}}";
	}
}
