/*
 * Replacement, not the original: the poster VoicemailService uses to send a FLAC clip to the
 * speech recognizer (outside code that no registry serves). It posts the clip as audio/x-flac
 * and returns the reply body. The server is the system property "speech_server" (default: the
 * speech API the clip format and reply shape belong to); runs and tests point it at the stand-in.
 */
package silverplus.watch;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class httpPOST {

	static final String DEFAULT_SERVER = "https://www.google.com/speech-api/v1/recognize?xjerr=1&client=chromium&lang=en-US";

	/** Posts the FLAC clip; the reply body, empty when the server can't be reached. */
	public String postFile(FileInputStream flac) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("speech_server", DEFAULT_SERVER))
					.openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "audio/x-flac; rate=8000");
			OutputStream out = connection.getOutputStream();
			copy(flac, out);
			out.close();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			copy(connection.getInputStream(), reply);
			connection.disconnect();
			return reply.toString("UTF-8");
		} catch (IOException e) {
			return "";
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
	}
}
