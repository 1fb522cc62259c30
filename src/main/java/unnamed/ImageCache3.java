package unnamed;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Caches pre-rendered transparent images by id; the least recently used ones go once more than
 * MAX_ENTRIES are held.
 */
public class ImageCache3 {
	private static final int MAX_ENTRIES = 200;

	/**
	 * Access order: a get counts as use, so eviction drops the least recently read or created
	 * entry.
	 */
	private static final Map<String, CachedImage> cache = new LinkedHashMap<String, CachedImage>(16, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, CachedImage> eldest) {
			// Checked after each put, so the 201st entry evicts the eldest.
			return size() > MAX_ENTRIES;
		}
	};

	public static synchronized CachedImage get(String id) {
		return cache.get(id);
	}

	/**
	 * Creates an empty image of the given size and caches it under id, replacing an older one.
	 */
	public static synchronized CachedImage create(String id, int width, int height) {
		// At least 1x1, because BufferedImage rejects sizes of zero or less.
		CachedImage image = new CachedImage(new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_ARGB));
		cache.put(id, image);
		return image;
	}

	public static class CachedImage {
		private final BufferedImage image;

		private CachedImage(BufferedImage image) {
			this.image = image;
		}

		public Image getImage() {
			return image;
		}

		public Graphics getGraphics() {
			// Each call gives a new Graphics for the caller to dispose.
			return image.getGraphics();
		}
	}
}
