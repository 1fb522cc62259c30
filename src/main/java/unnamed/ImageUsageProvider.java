package unnamed;

import java.util.Set;

/**
 * Something that paints images and can list them, so they stay cached while in use.
 */
public interface ImageUsageProvider {
	void getAllImagesInUse(Set images);
}
