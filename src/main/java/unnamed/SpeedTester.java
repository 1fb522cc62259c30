/*
 * Measures download throughput by reading a URL to its end and reports the result in kbit/s to the
 * StatisticsCollector under "SpeedTest". A null or malformed URL falls back to DEFAULT_URL.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class SpeedTester {

	private static final String DEFAULT_URL = "http://download.example/speedtest.jar";

	public static void measureThroughput(String urlStr,
			StatisticsCollector stats) {
		URL url = null;
		URLConnection urlConnection = null;
		InputStream inputStream = null;
		long start = 0L, first = 0L, finished = 0L;
		byte[] buf = new byte[64];
		int total = 0;
		if (urlStr != null)
			try {
				url = new URL(urlStr);
			} catch (MalformedURLException exc) {
			}
		if (url == null)
			try {
				url = new URL(DEFAULT_URL);
			} catch (MalformedURLException exc) {
			}
		try {
			urlConnection = url.openConnection();
			urlConnection.setUseCaches(false);
			start = System.currentTimeMillis();
			urlConnection.connect();
			inputStream = urlConnection.getInputStream();
			int read = 0;
			// Bytes are added at the top of the next pass, so the final -1 is never counted. first
			// is set after the first read returns.
			do {
				total += read;
				read = inputStream.read(buf);
				if (first == 0L)
					first = System.currentTimeMillis();
			} while (read != -1);
			finished = System.currentTimeMillis();
			inputStream.close();
		} catch (IOException exc) {
			exc.printStackTrace();
		}

		// Bytes times 8 per millisecond equals kbit/s; for example, 500000 bytes over 2000 ms
		// gives 2000. After an IOException, finished stays 0 and nothing is reported.
		long dt = finished - first;
		if (finished - start > 0 && dt > 0)
			stats.increment("SpeedTest", "statistics.throughput.kbits~",
					(int) ((total * 8.f) / dt));
	}
}
