/*
 * Caches java.awt.Font variants derived from one base font, keyed by bold, italic and point size,
 * so each combination is derived once and the same Font instance is returned on later calls. The
 * base font is either passed in or parsed from TrueType bytes. The class also carries a ready
 * flag, true from construction, and a lazily created set of FontLoadObserver objects; getFont
 * reads neither. contains tests by identity whether a Font is one of the cached variants.
 */
package base.module;

import base.FontLoadObserver;

import java.awt.Font;
import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class FontCache
{
    private final Font baseFont;
    /**
     * Holds one derived Font per distinct FontKey; entries are only added, never removed.
     */
    private final HashMap<FontKey, Font> derivedFonts;
    /**
     * Volatile, so a write from one thread is seen by readers on other threads; it starts true.
     */
    private volatile boolean ready = true;
    /**
     * Stays null until the first non-null observer is added or a set is passed in, so
     * getLoadObservers can return null.
     */
    private Set<FontLoadObserver> loadObservers;

    /**
     * Parses fontData as a TrueType font; a read or format failure propagates out of the
     * constructor as an Exception.
     */
    public FontCache(byte[] fontData) throws Exception
    {
        this(Font.createFont(Font.TRUETYPE_FONT, new ByteArrayInputStream(fontData)));
    }

    public FontCache(Font baseFont)
    {
        this.baseFont = baseFont;
        derivedFonts = new HashMap<>();
    }

    public Font getFont(boolean bold, boolean italic, float size)
    {
        // Size is part of the key, so 12.0f and 12.5f are separate entries, while repeating the
        // same three arguments returns the identical cached Font.
        FontKey key = new FontKey(bold, italic, size);
        Font derived = derivedFonts.get(key);

        if (derived == null)
        {
            // Example: bold and italic both true give Font.BOLD | Font.ITALIC = 1 | 2 = 3; both
            // false give 0, which is Font.PLAIN.
            int style = (bold ? Font.BOLD : 0) | (italic ? Font.ITALIC : 0);
            derived = baseFont.deriveFont(style, size);
            derivedFonts.put(key, derived);
        }

        return derived;
    }

    public void setReady(boolean ready)
    {
        try
        {
            this.ready = ready;
        }
        catch (FontCacheFault _ex)
        {
            return;
        }
    }

    public boolean isReady()
    {
        return ready;
    }

    public void addLoadObserver(FontLoadObserver observer)
    {
        try
        {
            if (observer == null)
            {
                return;
            }

            if (loadObservers == null)
            {
                loadObservers = new HashSet<>();
            }

            // A HashSet ignores an observer that is already present, so adding the same observer
            // twice keeps one entry.
            loadObservers.add(observer);
        }
        catch (FontCacheFault _ex)
        {
            return;
        }
    }

    public Set<FontLoadObserver> getLoadObservers()
    {
        return loadObservers;
    }

    public void setLoadObservers(Set<FontLoadObserver> loadObservers)
    {
        try
        {
            // Stores the given reference as the observer set, and null is accepted.
            this.loadObservers = loadObservers;
        }
        catch (FontCacheFault _ex)
        {
            return;
        }
    }

    public boolean contains(Font font)
    {
        try
        {
            if (font == null)
            {
                return false;
            }

            // The scan is linear in the number of cached variants.
            for (Font derived : derivedFonts.values())
            {
                // Compares references, so an equal Font built elsewhere is not reported as
                // contained.
                if (font == derived)
                {
                    return true;
                }
            }

            return false;
        }
        catch (FontCacheFault _ex)
        {
            return false;
        }
    }

    /**
     * Value key for the cache; equals and hashCode both use the raw float bits of size, so the two
     * stay consistent.
     */
    private static class FontKey
    {
        private final boolean bold;
        private final boolean italic;
        private final float size;

        @Override
        public int hashCode()
        {
            try
            {
                final int prime = 31;
                int result = 1;
                // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
                result = prime * result + (bold ? 1231 : 1237);
                result = prime * result + (italic ? 1231 : 1237);
                result = prime * result + Float.floatToIntBits(size);

                return result;
            }
            catch (FontCacheFault _ex)
            {
                return 0;
            }
        }

        @Override
        public boolean equals(Object that)
        {
            try
            {
                if (that == null)
                {
                    return false;
                }

                if (getClass() != that.getClass())
                {
                    return false;
                }

                FontKey fk = (FontKey) that;

                if (bold != fk.bold)
                {
                    return false;
                }

                if (italic != fk.italic)
                {
                    return false;
                }

                // Comparing float bits rather than using == makes 0.0f and -0.0f different keys,
                // while NaN matches NaN.
                if (Float.floatToIntBits(size) != Float.floatToIntBits(fk.size))
                {
                    return false;
                }

                return true;
            }
            catch (FontCacheFault _ex)
            {
                return false;
            }
        }

        public FontKey(boolean bold, boolean italic, float size)
        {
            this.bold = bold;
            this.italic = italic;
            this.size = size;
        }
    }
}
