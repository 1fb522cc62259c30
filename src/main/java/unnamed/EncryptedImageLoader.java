package unnamed;

import base.module.Server;

import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/**
 * Loads protected photos (snaps). The data is an AES/CBC encrypted image: the first 16 bytes are
 * the IV, the key is the first 16 bytes of the SHA-256 of the password the server sends
 * separately.
 */
public class EncryptedImageLoader {

	/**
	 * Downloads url on the image loader thread and hands the bytes to listener.putBytes(url, data,
	 * content disposition); an HTTP error code, or -1 for any other failure, goes to
	 * listener.putInt(url, code).
	 */
	public static void fetchData(final String url, final EventSink listener, final Server server) {
		AppletUtils.runOnImageLoader(new Runnable() {
			public void run() {
				try {
					URLConnection connection = new URL(url).openConnection();
					if (connection instanceof HttpURLConnection) {
						// getResponseCode sends the request. An error code of 400 or more is
						// reported and no body is read.
						int code = ((HttpURLConnection) connection).getResponseCode();
						if (code >= 400) {
							listener.putInt(url, code);
							return;
						}
					}
					byte[] data = StringUtil.readStreamBytes(connection.getInputStream());
					// A null from readStreamBytes is reported as a failure, -1.
					if (data == null) listener.putInt(url, -1);
					else listener.putBytes(url, data, connection.getHeaderField("Content-Disposition"));
				} catch (Exception e) {
					// Logs only when a server is given; the listener hears of every failure.
					if (server != null) server.log("snapLoad", e, url);
					listener.putInt(url, -1);
				}
			}
		});
	}

	/**
	 * Null if the password does not fit or the result is no image.
	 */
	public static Image decryptImage(byte[] data, String password) {
		try {
			// The key is SHA-256 of the UTF-8 password cut to 16 bytes, i.e. AES-128.
			byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(password.getBytes("UTF-8")), 16);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// Bytes 0 to 15 are the IV, and the ciphertext starts at byte 16.
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(data, 0, 16));
			// A wrong key mostly fails the padding check and ends in the catch. ImageIO.read gives
			// null for bytes that form no image.
			return ImageIO.read(new ByteArrayInputStream(cipher.doFinal(data, 16, data.length - 16)));
		} catch (Exception e) {
			// Also null for a null password or data shorter than 16 bytes.
			return null;
		}
	}
}
