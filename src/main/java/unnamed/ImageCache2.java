package unnamed;

import base.KImage;

import java.awt.Image;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Keeps the TileGrid of each image while the image is in use.
 */
public class ImageCache2 {
	/**
	 * Weak keys: an entry is kept only while its image is referenced elsewhere.
	 */
	private static final Map<Image, TileGrid> grids = new WeakHashMap<Image, TileGrid>();

	/**
	 * Null while the image is not loaded yet.
	 */
	public static TileGrid getImageWrapper(KImage image) {
		// An image that is not yet valid gets no grid and no entry.
		if (!image.isValid()) return null;
		Image key = image.getImage();
		// Lookup and insert under one lock, so two threads never make two grids for one image.
		synchronized (grids) {
			TileGrid grid = grids.get(key);
			if (grid == null) {
				grid = new TileGrid(key);
				grids.put(key, grid);
			}
			return grid;
		}
	}
}
