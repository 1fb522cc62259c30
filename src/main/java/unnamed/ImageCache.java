package unnamed;

import base.GroupChat;
import base.KImage;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

/** allows to cache images so they don't have to be loaded multiple times.*/
public class ImageCache {
	/** loads the images */
	private final GroupChat chat;
	/** per group copies of ".alwayscopy." images */
	private final Map<String, KImage> imageCache = new HashMap<String, KImage>();

	public ImageCache(GroupChat chat) {
		this.chat = chat;
	}
	
	/**
	 * Returns null for a null id. Ids containing ".alwayscopy." get one copy per source group,
	 * cached under "group:id"; all other ids come from the chat's shared cache.
	 */
	public KImage getImage(String id, String sourceGroupId, Component ownerHandle) { 
		if (id == null) return null;
		KImage image = null;
		String lookId = null;
		if (id.contains(".alwayscopy.")) {
			lookId = sourceGroupId + ":" + id;
			image = imageCache.get(lookId);
		}
		if (image == null) {
			image = chat.getImageFromCacheOrInitAsyncLoading(id, ownerHandle);
			if (lookId != null) {
				// The copy is made right after loading starts, so later calls for the same group
				// reuse it.
				image = image.copyForAlwaysCopy(ownerHandle);
				imageCache.put(lookId, image);
			}
		}
		return image;
	}
}
