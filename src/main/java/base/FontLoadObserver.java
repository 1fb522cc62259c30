/*
 * Single-method callback that hands an implementer a FontCache to replace and the FontCache
 * replacing it.
 */
package base;

import base.module.FontCache;

public interface FontLoadObserver {
	void replaceFont(FontCache from, FontCache to);
}
