/*
 * URLConnection that serves an image, fetched through the chat's image loader, as an in-memory
 * byte stream. connect and getInputStream both trigger loadImageData, which strips the custom
 * scheme prefix, restores the colon after http or https, requests the image from the chat and
 * polls it every 100 ms. Polling stops when the image has data, has failed, or has passed the
 * connect timeout. The bytes are cached in imageData, so later calls reuse them, and the headers
 * come from the URL's file extension and the cached length.
 */
package unnamed;

import base.GroupChat;
import base.KImage;
import base.KnuddelsURLConnection$ArrayOutOfBoundsException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.security.Permission;

public class ImageURLConnection extends URLConnection {

    /**
     * Set by loadImageData and reused afterwards; the length methods read it without connecting
     * first.
     */
    private byte[] imageData;

    private GroupChat chat;

    public ImageURLConnection(URL url, GroupChat chat) {
        super(url);
        this.chat = chat;
    }

    public void connect() throws IOException {
        try {
			// Returns early so that repeated connects do not reload the image.
			if (this.connected)
			    return;
			
			loadImageData();
			
			this.connected = true;
		}catch(KnuddelsURLConnection$ArrayOutOfBoundsException ex) {}
    }

    public String getHeaderField(String key) {
        try {
			// Only these two headers are answered, case-insensitively; every other key yields
			// null.
			if ("Content-Type".equalsIgnoreCase(key))
			    return getContentType();
			if ("Content-Length".equalsIgnoreCase(key))
			    return "" + getContentLength();
			return null;
		}catch(KnuddelsURLConnection$ArrayOutOfBoundsException ex) {
			return null;
		}
    }

    // content type
    public String getContentType() {
        try {
			String file = getURL().getFile();
			// Takes the text after the last dot, so /pics/a.gif gives image/gif; with no dot,
			// lastIndexOf returns -1 and the whole path is used.
			String extension = file.substring(file.lastIndexOf('.') + 1);
			return "image/" + extension;
		}catch(KnuddelsURLConnection$ArrayOutOfBoundsException ex) {
			return null;
		}
    }

    // contentLength
    public int getContentLength() {
        try {
			return imageData.length;
		}catch(KnuddelsURLConnection$ArrayOutOfBoundsException ex) {
			return 0;
		}
    }

    public long getContentLengthLong() {
        try {
			return imageData.length;
		}catch(KnuddelsURLConnection$ArrayOutOfBoundsException ex) {
			return 0;
		}
    }

    /**
     * Reports input as enabled regardless of setDoInput.
     */
    public boolean getDoInput() {
        return true;
    }

    public InputStream getInputStream() throws IOException {
        try {
			// connect loads the bytes first, so the stream covers the whole image.
			connect();
			return new ByteArrayInputStream(imageData);
		}catch(KnuddelsURLConnection$ArrayOutOfBoundsException ex) {
			return null;
		}
    }

    private final void loadImageData() throws IOException {
        if (imageData != null)
            return;

        try {
            // A connect timeout of 0 (the URLConnection default) means waiting without a time
            // limit.
            int timeoutLimit = this.getConnectTimeout();
            long starttime = System.currentTimeMillis();
            String imgPath = this.getURL().toExternalForm();

            // remove protocol part
            if (imgPath.startsWith("knuddels:")) {
                // Both the "://" form and the bare ":" form of the prefix are stripped; a URL
                // whose remainder is http//host/a.gif is left as http//host/a.gif for the repair
                // below.
                if (imgPath.startsWith("knuddels://"))
                    imgPath = imgPath.substring("knuddels://".length());
                else
                    imgPath = imgPath.substring("knuddels:".length());
            }

            // restore the missing colon after http/https
            imgPath = imgPath.replace("http//", "http://");
            imgPath = imgPath.replace("https//", "https://");
            if (AppletUtils.loggingEnabled) {
                System.out.println("KnURL: Loading imgPath: " + imgPath);
            }
            KImage img = chat.getImage(imgPath);
            while (true) {
                // Failure is checked before data, so a failed image throws at once instead of
                // waiting out the timeout.
                if (img.isFailed())
                    throw new IOException("Could not load image: " + this.getURL());
                if (img.hasData())
                    break;

                // With a limit of 2000 ms, this throws once more than 2000 ms have passed since
                // the start; with 0, polling continues until the image has data or fails.
                if (timeoutLimit > 0 && (System.currentTimeMillis() - starttime) > timeoutLimit)
                    throw new SocketTimeoutException("timout: " + timeoutLimit + "ms");

                Thread.sleep(100);

                // Checking again right after the sleep lets a finished image end the loop without
                // another pass.
                if (img.hasData())
                    break;
            }
            imageData = img.getData();

        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call returns a fresh buffer that this class never reads.
     */
    public OutputStream getOutputStream() throws IOException {
        try {
			return new ByteArrayOutputStream();
		}catch(KnuddelsURLConnection$ArrayOutOfBoundsException ex) {
			return null;
		}
    }

    public Permission getPermission() throws IOException {
        return null;
    }

}
