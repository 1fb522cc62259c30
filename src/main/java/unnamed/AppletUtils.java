/*
 * Static helper hub for an AWT client: it probes the running JVM once at class load, owns shared
 * worker pools and a timeout queue, and offers helpers for colors, fonts, frames, clipboard,
 * thread dumps, stream copying and session-id prefixes in command strings. The static initializer
 * fills the version and platform fields that later calls read, most notably legacyJvm, which
 * switches runLater, runNowOrLater, scheduleLayout and parseColor onto their older-JVM branches.
 * Work reaches the four executors through the runOn methods, delayed work goes through
 * timeoutQueue, and the layout helpers funnel onto the AWT event thread. Caches for colors, font
 * families, the toolkit, the clipboard service, the PID and throttled log lines live in static
 * fields and are filled on first use.
 */
package unnamed;

import base.TextPanel;
import base.TimeoutQueue;
import base.Timeoutable;
import base.module.FontCache;
import base.module.Server;
import base.util.AppletUtils.ArrayOutOfBoundsException;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.WindowEvent;
import java.awt.geom.Area;
import java.awt.image.ImageObserver;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.Buffer;
import java.security.AccessControlException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jnlp.ClipboardService;
import javax.jnlp.ServiceManager;

@SuppressWarnings("StaticInitializerReferencesSubClass")
public class AppletUtils {
    /**
     * Icon resource paths, kept as relative strings so a caller can resolve them through a Server,
     * as setWindowIcons does with any list of paths.
     */
    public static final String[] frameIconPaths = {
            "pics/frame_icon_knuddel1.png",
            "pics/frame_icon_knuddel2.png"
    };

    public static final String frameIconBubblePath = "pics/frame_icon_bubble.png";

    public static final String defaultAppletName = "defaultApplet";

    private static final int filePathLengthLimit = 200;
    private static final int identifierLengthLimit = 64;

    public static Random random = new Random();

    public static String cachedString;

    /**
     * Pale yellow, chosen by contrastingColor for dark backgrounds and returned by parseNamedColor
     * for the code 'V'.
     */
    public static final Color lightColor = new Color(255, 240, 150);
    /**
     * Dark brown counterpart of lightColor, chosen by contrastingColor for light backgrounds and
     * on ties.
     */
    public static final Color darkColor = new Color(155, 111, 0);

    /**
     * Default chunk size in bytes for the two-argument copyStream.
     */
    public static final int bufferSize = 2048;

    /**
     * Shared queue behind addTimeoutable, cancelTimeout, runAfterDelay and runAfterDelayNamed.
     */
    public static final TimeoutQueue timeoutQueue = new TimeoutQueue();

    public static final String defaultFontFamily = "arial";

    /**
     * Cache for parseColor; every key is the input string with a "c" prefix, and a three-character
     * input is stored under both its raw form and its expanded "r,g,b" form.
     */
    public static Hashtable<String, Color> colorCache = new Hashtable<String, Color>();

    /**
     * Volatile so that a write on one thread is seen by readers on other threads without locking.
     */
    public static volatile boolean stopped = false;

    public static volatile boolean loggingEnabled;
    public static volatile boolean ready;
    /**
     * Set by the static initializer when the java.version property contains "1.1.4"; when true,
     * runLater and runNowOrLater start a fresh Thread instead of using the EventQueue,
     * scheduleLayout runs inline, and parseColor ignores a fourth (alpha) token.
     */
    public static volatile boolean legacyJvm = false;
    public static volatile boolean headless = false;
    public static volatile boolean heavyweightOverlays;

    /**
     * Holds "unknown" only until the static initializer runs; it then holds the java.version
     * property, or null if the property is absent.
     */
    public static String javaVersion = "unknown";

    /**
     * Becomes e.g. "64bit" when sun.arch.data.model is set and not blank; stays "unknown"
     * otherwise, including when reading the property is denied.
     */
    public static String jvmBitness = "unknown";

    /**
     * Built in the static initializer as version plus bitness, e.g. "1.8.0_151 (64bit)".
     */
    public static String versionSummary = "unknown";

    public static String vmVendor = "unknown";

    public static String vmName = "unknown";

    public static String osName = "unknown";

    public static String vmVersion = "unknown";

    /**
     * Stays -1 unless parseJavaVersion finds a version of the form 1.6, 1.7 or 1.8 with an
     * underscore update number.
     */
    public static int javaMinorVersion = -1;

    public static int javaUpdateVersion = -1;

    /**
     * Blank final, so the static initializer must assign it exactly once, which is why its
     * assignment sits outside every try block there.
     */
    public static final boolean isMacOs;

    public static String vmDescription = "unknown";

    public static boolean initDone = false;

    /**
     * Maps each message passed to logThrottled to the time in milliseconds when it was last
     * printed; concurrent so that putIfAbsent decides which caller prints.
     */
    private static Map<String, Long> throttledMessages = new ConcurrentHashMap<String, Long>();

    /**
     * Captured from whichever thread first loads this class; every executor thread below is
     * created in this group.
     */
    public static final ThreadGroup threadGroup = Thread.currentThread().getThreadGroup();

    private static final int POOL_SIZE = 8;
    /**
     * All pools below use daemon threads so that idle workers never keep the JVM alive; each
     * factory numbers its threads with a per-factory counter, giving names like "executor0",
     * "executor1".
     */
    public static final TaskScheduler generalExecutor = new TaskScheduler(
            Executors.newFixedThreadPool(POOL_SIZE, new ThreadFactory() {
                private volatile long threadCounter = 0;

                public Thread newThread(final Runnable runnable) {
                    try {
                        final Thread thread =
                                new Thread(threadGroup, runnable,
                                        "executor" + this.threadCounter++);
                        thread.setDaemon(true);
                        return thread;
                    } catch (final ArrayOutOfBoundsException se) {
                        return null;
                    }
                }
            }));

    public static final ExecutorService imageLoadExecutor =
            Executors.newFixedThreadPool(POOL_SIZE, new ThreadFactory() {
                private volatile long threadCounter = 0;

                public Thread newThread(final Runnable runnable) {
                    try {
                        final Thread thread =
                                new Thread(threadGroup, runnable,
                                        "imageLoadExecutor" + this.threadCounter++);
                        thread.setDaemon(true);
                        return thread;
                    } catch (final ArrayOutOfBoundsException se) {
                        return null;
                    }
                }
            });

    public static final ExecutorService jsCallExecutor =
            Executors.newFixedThreadPool(POOL_SIZE, new ThreadFactory() {
                private volatile long threadCounter = 0;

                public Thread newThread(final Runnable runnable) {
                    try {
                        final Thread thread =
                                new Thread(threadGroup, runnable,
                                        "jsCallExecutor" + this.threadCounter++);
                        thread.setDaemon(true);
                        return thread;
                    } catch (final ArrayOutOfBoundsException se) {
                        return null;
                    }
                }
            });

    /**
     * Runnable wrapper used by scheduleLayout so that validate or invalidate can be queued onto
     * the event thread; a null component makes run a no-op.
     */
    public static class ComponentLayoutTask implements Runnable {
        private final Component component;
        private final boolean validate;

        private ComponentLayoutTask(Component component, boolean validate) {
            this.component = component;
            this.validate = validate;
        }

        public void run() {
            try {
                if (this.component != null) {
                    if (this.validate) {
                        this.component.validate();
                    } else {
                        this.component.invalidate();
                    }
                }
            } catch (final ArrayOutOfBoundsException se) {// Do nothing
            }
        }
    }

    /**
     * Single worker thread, so tasks passed to runOnSingleExecutor run one at a time in submission
     * order.
     */
    public static final ExecutorService singleExecutor =
            Executors.newSingleThreadExecutor(new ThreadFactory() {
                private volatile long threadCounter = 0;

                public Thread newThread(final Runnable runnable) {
                    try {
                        final Thread thread =
                                new Thread(threadGroup, runnable,
                                        "singleExecutor" + this.threadCounter++);
                        thread.setDaemon(true);
                        return thread;
                    } catch (final ArrayOutOfBoundsException se) {
                        return null;
                    }
                }
            });

    static {
        // Each property is read in its own try block so that one failing read leaves the others
        // and their "unknown" defaults intact.
        try {
            vmVendor = System.getProperty("java.vm.vendor");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            javaVersion = System.getProperty("java.version");

            // A version string containing "1.3.1" blanks the vendor, which also keeps the vendor
            // from matching "apple" in the isMacOs test below.
            if (javaVersion.indexOf("1.3.1") >= 0) {
                vmVendor = "";
            }

            // Must run after javaVersion is assigned, because parseJavaVersion matches against
            // that field.
            parseJavaVersion();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            final String propertyBitness = System.getProperty("sun.arch.data.model");
            if (!TextUtils.isBlank(propertyBitness)) {
                jvmBitness = propertyBitness + "bit";
            }
        } catch (final AccessControlException ace) {
            System.err.println("Can not access property: sun.arch.data.model");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Assembled after both javaVersion and jvmBitness are settled, so it reflects whatever
        // those two blocks produced, including "unknown".
        versionSummary = javaVersion + " (" + jvmBitness + ")";
        try {
            vmName = System.getProperty("java.vm.name");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            osName = System.getProperty("os.name");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // True when the vendor contains "apple" in any case or the OS name contains "Mac"
        // (case-sensitive); a null value on either side simply fails that half.
        isMacOs = vmVendor != null && vmVendor.toLowerCase().contains("apple") || osName != null && osName.contains("Mac");

        try {
            // Read again with a default of "unknown", so a missing property yields false here
            // instead of a NullPointerException.
            legacyJvm = System.getProperty("java.version", "unknown").indexOf("1.1.4") >= 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false, which under the ImageObserver contract tells the image producer no further
     * updates are wanted.
     */
    public static final ImageObserver noOpImageObserver = new ImageObserver() {
        public boolean imageUpdate(Image image, int i, int i1, int i2, int i3, int i4) {
            return false;
        }
    };

    /**
     * Plain sum of the three channels, from 0 to 765; e.g. (10, 20, 30) gives 60. Alpha is
     * ignored.
     */
    public static int sumChannels(final Color color) {
        try {
            return color.getRed() + color.getGreen() + color.getBlue();
        } catch (final ArrayOutOfBoundsException se) {
            // Do nothing
        }
        return 0;
    }

    /**
     * The sqrt of a square is the absolute difference, so this is a weighted sum of per-channel
     * differences; the weights add up to 1.0, keeping the result between 0 and 255. Example: (255,
     * 0, 0) against black gives 255 times .241, about 61.
     */
    public static int colorDistance(final Color color1, final Color color2) {
        try {
            return (int) (Math.sqrt(Math.pow(color1.getRed() - color2.getRed(), 2)) * .241 +
                    Math.sqrt(Math.pow(color1.getGreen() - color2.getGreen(), 2)) * .691 +
                    Math.sqrt(Math.pow(color1.getBlue() - color2.getBlue(), 2)) * .068);
        } catch (final ArrayOutOfBoundsException e) {
            // Do nothing
        }

        return 0;
    }

    /**
     * Picks whichever of lightColor and darkColor lies farther from the background; a tie yields
     * darkColor. Example: for black, the distance to lightColor is 61.455 + 165.84 + 10.2,
     * truncated to 237, and to darkColor 37.355 + 76.701 + 0, truncated to 114, so lightColor is
     * returned.
     */
    public static Color contrastingColor(final Color bgColor) {
        return AppletUtils.colorDistance(bgColor, lightColor) > AppletUtils.colorDistance(bgColor, darkColor) ? lightColor
                : darkColor;
    }

    /**
     * HSB brightness is the largest channel divided by 255, so scaling back by 255 and rounding
     * returns that maximum channel; e.g. (10, 200, 30) gives 200. Null gives 0.
     */
    public static int hsbBrightness(final Color c) {
        if (c == null) return 0;

        final float[] result = Color.RGBtoHSB(c.getRed(), c.getGreen(), c.getBlue(), null);
        return (int) Math.round(result[2] * 255);
    }

    /**
     * Square root of a weighted sum of squared channels; the weights add up to 1.0, so white gives
     * 255 and pure red gives sqrt(65025 * .241), about 125.
     */
    public static int perceivedBrightness(final Color color) {
        try {
            return (int) Math.sqrt(
                    color.getRed() * color.getRed() * .241 +
                            color.getGreen() * color.getGreen() * .691 +
                            color.getBlue() * color.getBlue() * .068);
        } catch (final ArrayOutOfBoundsException e) {//Do nothing
        }
        return 0;
    }

    /**
     * Midpoint of the largest and smallest channel, using integer division; e.g. (255, 0, 0) gives
     * 127, and null gives 0.
     */
    public static int lightnessOf(final Color color) {
        try {
            return color == null ? 0 :
                    (Math.max(color.getRed(), Math.max(color.getGreen(), color.getBlue())) +
                            Math.min(color.getRed(), Math.min(color.getGreen(), color.getBlue()))) / 2;
        } catch (final ArrayOutOfBoundsException e) { // Do nothing
        }
        return 0;
    }

    /**
     * Weighted sum of the channels, rounded; e.g. pure red gives 255 * 0.21 = 53.55, rounded to
     * 54. Null gives 0.
     */
    public static int grayLevel(final Color c) {
        try {
            return c == null ? 0 : (int) Math.round(c.getRed() * 0.21 + c.getGreen() * 0.72 + c.getBlue() * 0.07);
        } catch (final ArrayOutOfBoundsException e) { // Do nothing
        }
        return 0;
    }

    /**
     * Example: "1.8.0_151" matches with group 1 = "8" and group 3 = "151", so the minor version
     * becomes 8 and the update 151; group 2 is not used. Strings without the "1.x.y_z" shape, such
     * as "11.0.2", leave both fields at -1.
     */
    private static void parseJavaVersion() {
        final Matcher matcher =
                Pattern.compile(".*1\\.([678])\\.([0-9]+)_([0-9]+).*").matcher(javaVersion);
        if (matcher.matches()) {
            javaMinorVersion = Integer.valueOf(matcher.group(1));
            javaUpdateVersion = Integer.valueOf(matcher.group(3));
        }
    }

    /**
     * Prints a reflective dump of an object graph to standard output; the cache of visited objects
     * starts out null and is created at the first object that needs field recursion.
     */
    public static void dump(final String name, final Object object) {
        try {
            dumpObject(name, object, null);
        } catch (final ArrayOutOfBoundsException se) {// Do nothing
        }
    }

    /**
     * Strings, numbers, dates, booleans, characters, threads and NIO buffers are printed by value,
     * collections and maps by size, arrays by length; any other object has its declared fields
     * (not inherited ones) dumped recursively, followed by a list of its public methods. Primitive
     * fields come back boxed from Field.get, so they end at the by-value branch.
     */
    private static void dumpObject(final String name, final Object object, Set<Object> cache) {
        if (object == null) {
            System.out.println(name + ": " + object);
        } else {
            final Class<?> type = object.getClass();
            final String fullName = name + "[" + type.getName() + "]";
            if (object instanceof CharSequence || object instanceof Number ||
                    object instanceof Date || object instanceof Boolean ||
                    object instanceof Character || object instanceof Thread ||
                    object instanceof Buffer) {
                // NUL characters are rewritten as the two characters backslash and zero so that
                // the printed line stays readable.
                System.out.println(fullName + ": " + String.valueOf(object).replace("\0", "\\0"));
            } else if (object instanceof Collection<?>) {
                System.out.println(fullName + ": size(): " + ((Collection<?>) object).size());
            } else if (object instanceof Map<?, ?>) {
                System.out.println(fullName + ": size(): " + ((Map<?, ?>) object).size());
            } else if (type.isArray()) {
                System.out.println(fullName + ": length: " + Array.getLength(object));
            } else {
                // One set is shared across the whole traversal, so an object reached a second
                // time, whether through a cycle or through another path, prints a single
                // "<recursive>" line instead of being expanded again. The set is a HashSet, so
                // membership follows equals and hashCode, not identity.
                if (cache == null) cache = new HashSet<Object>();
                if (!cache.add(object)) {
                    System.out.println(name + ": <recursive> " + object.getClass().getName() + ":" +
                            System.identityHashCode(object));
                } else {
                    for (final Field field : type.getDeclaredFields()) {
                        field.setAccessible(true);
                        Object value;
                        try {
                            value = field.get(object);
                        } catch (final Exception e) {
                            // A field that cannot be read is dumped with an error text in place of
                            // its value, and the loop carries on with the next field.
                            value = "<ERROR: " + e.getMessage() + ">";
                        }
                        dumpObject(fullName + "." + field.getName(), value, cache);
                    }
                    for (final Method method : type.getMethods()) {
                        System.out.println(fullName + ": " + method);
                    }
                }
            }
        }
    }

    /**
     * Names every set ImageObserver bit in a fixed order, e.g. WIDTH | HEIGHT gives "[WIDTH,
     * HEIGHT]" and 0 gives "[]". Bits outside the eight checked here are ignored.
     */
    public static String describeImageFlags(final int flags) {
        final Vector<String> flagsVector = new Vector<String>();
        if ((flags & ImageObserver.WIDTH) != 0) {
            flagsVector.add("WIDTH");
        }
        if ((flags & ImageObserver.HEIGHT) != 0) {
            flagsVector.add("HEIGHT");
        }
        if ((flags & ImageObserver.PROPERTIES) != 0) {
            flagsVector.add("PROPERTIES");
        }
        if ((flags & ImageObserver.SOMEBITS) != 0) {
            flagsVector.add("SOMEBITS");
        }
        if ((flags & ImageObserver.FRAMEBITS) != 0) {
            flagsVector.add("FRAMEBITS");
        }
        if ((flags & ImageObserver.ALLBITS) != 0) {
            flagsVector.add("ALLBITS");
        }
        if ((flags & ImageObserver.ERROR) != 0) {
            flagsVector.add("ERROR");
        }
        if ((flags & ImageObserver.ABORT) != 0) {
            flagsVector.add("ABORT");
        }
        return flagsVector.toString();
    }

    /**
     * A null argument means no limit: the other shape is returned, or null when both are null. The
     * containment checks only test bounding rectangles, so when they pass, the contained shape
     * itself is returned and no Area is built.
     */
    public static Shape intersectShapes(final Shape shape1, final Shape shape2) {
        try {
            if (shape2 == null || shape1 == null) return shape1 != null ? shape1 : shape2;
            if (shape1.contains(shape2.getBounds())) { // shape2 is full intersection
                return shape2;
            } else if (shape2.contains(shape1.getBounds())) { // shape1 is full intersection
                return shape1;
            }
            // The new Area is a copy of shape1, so intersect changes neither argument; an Area
            // shape2 is used as it is because it is only read.
            final Area area1 = new Area(shape1);
            area1.intersect(shape2 instanceof Area ? (Area) shape2 : new Area(shape2));
            return area1;
        } catch (final ArrayOutOfBoundsException e) {
            return null;
        }
    }

    /*
     * make the current Thread sleep for a given time
     */
    public static void sleep(final int milliseconds) {
        try {
            // An InterruptedException is swallowed here; Thread.sleep clears the interrupt flag
            // when it throws, so the caller just returns early.
            Thread.sleep(milliseconds);
        } catch (final Exception e) { // Do nothing
        }
    }

    /**
     * Always asynchronous: on a legacy JVM a new thread runs the task, otherwise it is queued on
     * the AWT event thread even when the caller is already on it.
     */
    public static void runLater(final Runnable runnable) {
        if (legacyJvm) {
            final Thread thread = new Thread(runnable);
            thread.start();
        } else {
            try {
                EventQueue.invokeLater(runnable);
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same as runLater, except that a caller already on the event dispatch thread runs the task
     * immediately, so it completes before this method returns.
     */
    public static void runNowOrLater(final Runnable runnable) {
        if (legacyJvm) {
            final Thread thread = new Thread(runnable);
            thread.start();
        } else {
            if (EventQueue.isDispatchThread()) {
                runnable.run();
            } else {
                try {
                    EventQueue.invokeLater(runnable);
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void validateComponent(final Component component) {
        try {
            scheduleLayout(component, true);
        } catch (final ArrayOutOfBoundsException se) {// Do nothing
        }
    }

    public static void invalidateComponent(final Component component) {
        try {
            scheduleLayout(component, false);
        } catch (final ArrayOutOfBoundsException se) {// Do nothing
        }
    }

    /**
     * On the event thread, or on a legacy JVM, the task runs inline. Otherwise it is queued with
     * invokeLater, and if queuing throws, it runs on the current thread anyway so the layout
     * request is not lost.
     */
    private static void scheduleLayout(final Component component, final boolean validate) {
        final ComponentLayoutTask task = new ComponentLayoutTask(component, validate);
        if (legacyJvm) {
            task.run();
        } else {
            if (EventQueue.isDispatchThread()) {
                task.run();
            } else {
                try {
                    EventQueue.invokeLater(task);
                } catch (final Exception e) {
                    e.printStackTrace();
                    task.run();
                }
            }
        }
    }

    /**
     * @return nanoSeconds since some epoch
     */
    public static long currentTimeNanos() {
        try {
            // Once the nanosecond source throws anything, the flag is cleared, so every later call
            // uses the millisecond clock. The two sources may not share an epoch, so values taken
            // before and after that switch should not be subtracted from each other.
            if (GraphicsUtil.useNanoTime) {
                return GraphicsUtils.currentNanos();
            }
        } catch (final Throwable t) {
            GraphicsUtil.useNanoTime = false;
            t.printStackTrace();
        }
        // Fallback scaled from milliseconds to nanoseconds, so it only has millisecond resolution.
        return System.currentTimeMillis() * 1000000;
    }

    public static long nowMillis() {
        try {
            return AppletUtils.currentTimeNanos() / 1000000L;
        } catch (final ArrayOutOfBoundsException se) {// Do nothing
        }
        return 0;
    }

    /**
     * Lower-cased font family name mapped to a FontCache; null until the first findFontCache call
     * builds it.
     */
    public static Hashtable<String, FontCache> fontCaches;

    /**
     * On first use it registers every installed font family under its lower-cased name with a
     * plain 50-point base font, so lookups ignore case, e.g. "Arial" and "ARIAL" find the same
     * entry. An unknown family falls back to the "arial" entry, which is created from the Arial
     * font if the system did not list it.
     */
    public static FontCache findFontCache(final String fontFamily) {
        if (fontCaches == null) {
            fontCaches = new Hashtable<String, FontCache>();
            final GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
            final String[] names = ge.getAvailableFontFamilyNames();
            for (int i = 0; i < names.length; i++) {
                fontCaches.put(names[i].toLowerCase(), new FontCache(new Font(names[i], Font.PLAIN, 50)));
            }
        }
        FontCache fontCache = fontCaches.get(fontFamily.toLowerCase());
        if (fontCache == null) {
            if (!fontCaches.containsKey(defaultFontFamily)) {
                fontCaches.put(defaultFontFamily, new FontCache(new Font("Arial", Font.PLAIN, 50)));
            }
            fontCache = fontCaches.get(defaultFontFamily);
        }
        return fontCache;
    }

    /*
     * Gets a Java Font object for the given parameters.
     */
    public static Font findFont(final String fontFamily, final boolean bold, final boolean italic,
                                final int fontSize) {
        try {
            return AppletUtils.findFontCache(fontFamily).getFont(bold, italic, fontSize);
        } catch (final ArrayOutOfBoundsException se) {
            return null;
        }
    }

    /**
     * Same as findFont with the fixed family "arial", so it resolves to the installed Arial family
     * or the fallback entry created by findFontCache.
     */
    public static Font getDefaultFont(final boolean bold, final boolean italic,
                                      final int fontSize) {
        try {
            return AppletUtils.findFont(defaultFontFamily, bold, italic, fontSize);
        } catch (final ArrayOutOfBoundsException se) {
            // Do nothing
        }
        return null;
    }

    /**
     * Transforms the given color string into a Color.
     */
    public static Color parseColor(final String colorString) {
        // Accepted forms are "#rrggbb", a three-character string whose character codes are the
        // channels, and decimal "r,g,b" or "r,g,b,a". Malformed or out-of-range input returns null
        // and is not cached, so it is parsed again on every call.
        Color color = colorCache.get("c" + colorString);
        if (color == null) {
            // A hex parse that fails returns null here and the string falls through to the decimal
            // path below, which then fails too, because the tokens start with '#'.
            if (colorString.startsWith("#")) {
                color = parseHexColorWithDefault(colorString.substring(1), null);
                if (color != null) {
                    colorCache.put("c" + colorString, color);
                    return color;
                }
            }
            String key = null;
            String colorStringOpt = colorString;
            // Any string of exactly three characters is read this way, whatever its characters;
            // e.g. codes 200, 1 and 50 become "200,0,50", since code 1 is mapped to 0. The
            // expanded form is looked up in the cache before anything is parsed.
            if (colorStringOpt.length() == 3) {
                key = colorStringOpt;
                final StringBuffer stringBuffer = new StringBuffer(12);
                for (int i = 0; i < 3; i++) {
                    char c = colorStringOpt.charAt(i);
                    if (c == 1) c = 0;
                    stringBuffer.append((int) c);
                    if (i != 2) stringBuffer.append(",");
                }
                colorStringOpt = stringBuffer.toString();
                color = colorCache.get("c" + colorStringOpt);
            }
            if (color == null) {
                try {
                    final StringTokenizer st = new StringTokenizer(colorStringOpt, ",");
                    final int red = Integer.parseInt(st.nextToken());
                    final int green = Integer.parseInt(st.nextToken());
                    final int blue = Integer.parseInt(st.nextToken());
                    int alpha = 255;
                    // A fourth token is read as alpha only on non-legacy JVMs; an alpha of 255, or
                    // no fourth token at all, creates an opaque Color through the three-argument
                    // constructor.
                    if (!AppletUtils.legacyJvm && st.hasMoreTokens()) {
                        alpha = Integer.parseInt(st.nextToken());
                    }
                    if (red < 0 || green < 0 || blue < 0 || alpha < 0 || red > 255 || green > 255 || blue > 255 ||
                            alpha > 255) {
                        return null;
                    }
                    if (alpha < 255) {
                        color = new Color(red, green, blue, alpha);
                    } else {
                        color = new Color(red, green, blue);
                    }
                } catch (final Exception e) {
                    return null;
                }
                // Cached under the expanded decimal key, and additionally under the raw
                // three-character key when there was one, so both spellings hit the cache next
                // time.
                colorCache.put("c" + colorStringOpt, color);
            }
            if (key != null) colorCache.put("c" + key, color);
        }
        return color;
    }


    /** multicolors, separator is ~ */
    public static Color[] parseColors(final String colorsString) {
        // Splits on "~" and resolves each part with parseNamedColor; e.g. "R~[0,0,255]" gives red
        // and blue. Null input returns null, and String.split drops trailing empty parts, so "R~"
        // gives a single color.
        Color[] colors = null;
        if (colorsString != null) {
            final String[] subColorStrings = colorsString.split("~");
            colors = new Color[subColorStrings.length];
            for (int i = 0; i < subColorStrings.length; i++) {
                colors[i] = AppletUtils.parseNamedColor(subColorStrings[i]);
            }
        }
        return colors;
    }

    /**
     * Only the first character is checked for the letter codes, so any string starting with one of
     * those capitals takes that color whatever follows. A string wrapped in brackets has its first
     * and last characters removed before parseColor sees it, e.g. "[0,172,0]"; anything else goes
     * to parseColor unchanged.
     */
    public static Color parseNamedColor(final String color) {
        try {
            if (color == null || color.isEmpty()) return null;

            switch (color.charAt(0)) {
                case 'V':
                    return AppletUtils.lightColor;
                case 'K':
                    return Color.black;
                case 'R':
                    return Color.red;
                case 'Y':
                    return Color.yellow;
                case 'G':
                    return Color.green;
                case 'B':
                    return Color.blue;
                case 'P':
                    return Color.pink;
                case 'O':
                    return Color.orange;
                case 'M':
                    return Color.magenta;
                case 'C':
                    return Color.cyan;
                case 'W':
                    return Color.white;
                case 'A':
                    return Color.gray;
                case 'D':
                    return Color.darkGray;
                case 'L':
                    return Color.lightGray;
                case 'N':
                    return AppletUtils.parseColor("150,74,0"); //Brown
                case 'E':
                    return AppletUtils.parseColor("0,172,0");//light green
                case '[':
                    if (color.length() < 3) return null;
                    return AppletUtils.parseColor(color.substring(1, color.length() - 1));
                default:
                    return AppletUtils.parseColor(color);
            }
        } catch (final ArrayOutOfBoundsException se) {// Do nothing
        }
        return null;
    }

    /*
     * Interprets the given String "rrggbb" as a Color.
     */
    public static Color parseHexColor(final String hexColorString) {
        try {
            return parseHexColorWithDefault(hexColorString, Color.BLACK);
        } catch (final ArrayOutOfBoundsException se) {
            // Do nothing
        }
        return null;
    }

    /**
     * Trims and lower-cases, then shifts each hex digit into an int four bits at a time. Example:
     * "ff8000" gives 0xff8000, i.e. (255, 128, 0). Shorter input is right-aligned, so "fff" gives
     * (0, 15, 255) and an empty string gives black; more than six characters or any non-hex
     * character returns defaultColor.
     */
    public static Color parseHexColorWithDefault(final String hexColorString, final Color defaultColor) {
        if (hexColorString == null) return defaultColor;
        final char[] colorCharacters = hexColorString.trim().toLowerCase().toCharArray();
        int decColor = 0;
        if (colorCharacters.length > 6) return defaultColor;
        for (int i = 0; i < colorCharacters.length; i++) {
            decColor = decColor << 4;
            if (colorCharacters[i] >= '0' && colorCharacters[i] <= '9') {
                decColor += (colorCharacters[i] - '0');
            } else if (colorCharacters[i] >= 'a' && colorCharacters[i] <= 'f') {
                decColor += (10 + colorCharacters[i] - 'a');
            } else {
                return defaultColor;
            }
        }
        return new Color(decColor);
    }

    /**
     * Walks up the parent chain until it reaches a Frame, returning the component itself if it is
     * one and null if no Frame is found. For a WebviewComponent the step prefers its parent window
     * and falls back to its ordinary parent.
     */
    public static Frame findFrame(Component component) {
        try {
            while (component != null && !(component instanceof Frame)) {
                if (component instanceof WebviewComponent) {
                    component = firstNonNull(((WebviewComponent) component).getParentWindow(), component.getParent());
                } else {
                    component = component.getParent();
                }
            }
            return (Frame) component;
        } catch (final ArrayOutOfBoundsException se) {
            return null;
        }
    }

    /**
     * The shown container of a text panel's content, where components that need a parent go: the
     * stage that paints the panel, or the panel.
     */
    public static Container getContentContainer(TextPanel panel) {
        return panel.getStage() != null ? panel.getStage() : panel;
    }

    /**
     * Java picks these fixed-arity overloads over the varargs one for two to four arguments, so
     * short calls allocate no array.
     */
    public static <T> T firstNonNull(final T t1, final T t2) {
        return t1 != null ? t1 : t2;
    }

    public static <T> T firstNonNull(final T t1, final T t2, final T t3) {
        return t1 != null ? t1 : t2 != null ? t2 : t3;
    }

    public static <T> T firstNonNull(final T t1, final T t2, final T t3, final T t4) {
        return t1 != null ? t1 : t2 != null ? t2 : t3 != null ? t3 : t4;
    }

    /**
     * Returns the first non-null value in order, or null when every value is null or the array is
     * empty.
     */
    public static <T> T firstNonNull(final T... values) {
        try {
            for (final T value : values) {
                if (value != null) return value;
            }
            return null;
        } catch (final ArrayOutOfBoundsException se) { // Do nothing
        }
        return null;
    }

    /**
     * Only acts on macOS, and only when the enclosing frame is not already active; it hands the
     * frame a synthetic WINDOW_ACTIVATED event through dispatchEvent.
     */
    public static void activateMacWindow(final Component component) {
        final Window frame = findFrame(component);
        if (frame != null && !frame.isActive() && AppletUtils.isMacOs) {
            // fake an activation event for the inactive window
            frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_ACTIVATED, null));
        }
    }

    /**
     * An iconified frame is first set to NORMAL (which also drops any maximized state), then
     * raised with toFront; returns false when the component has no enclosing Frame.
     */
    public static boolean focusFrame(final Component component) {
        final Frame frame = findFrame(component);
        if (frame != null) {
            if ((frame.getExtendedState() & Frame.ICONIFIED) != 0) {
                frame.setExtendedState(Frame.NORMAL);
            }
            frame.toFront();
            return true;
        }
        return false;
    }

    /** Splits "section.name1.name2.value1" to [section][name1][name2][value1] */
    public static Hashtable parseDottedKeys(final String dottedKeys) {
        try {
            return parseDottedMap(dottedKeys, '.', '_');
        } catch (final ArrayOutOfBoundsException se) {// Do nothing
        }
        return null;
    }

    /**
     * Example: "sec.size_12.color_red.bold.x" drops the part after the last dot and the first
     * segment, giving size=12 (Integer), color="red" (String) and bold=1. Input with fewer than
     * two separators yields an empty table, and a later duplicate key overwrites an earlier one.
     */
    public static Hashtable parseDottedMap(final String dottedValues, final char dottedMapSpacer,
                                           final char mapEntrySpacer) {
        final Hashtable parts = new Hashtable(2);
        final int positionLastDot = dottedValues.lastIndexOf(dottedMapSpacer);
        if (positionLastDot >= 0) {
            try {
                // [0] section, [1..] names, [last] value without name
                final String dottedKeysChecked = dottedValues.substring(0, positionLastDot);
                // Only continues when at least one separator is left after dropping the tail,
                // which means there is at least one segment besides the first.
                if (dottedKeysChecked.indexOf(dottedMapSpacer) >= 0) {
                    final String[] names =
                            TextUtils.splitCharEscaped(dottedKeysChecked, dottedMapSpacer, true);
                    int namesIndex = 1;
                    while (namesIndex < names.length) {
                        final String namesEntryUnescaped =
                                TextUtils.unescapeBackslashes(names[namesIndex++]);
                        // A segment is split at the first occurrence of the spacer, so in "a_b_c"
                        // the key is "a" and the value "b_c".
                        final int mapEntrySpacerPosition = namesEntryUnescaped.indexOf(mapEntrySpacer);
                        if (mapEntrySpacerPosition < 0) {
                            parts.put(namesEntryUnescaped, 1);
                        } else {
                            final String key = namesEntryUnescaped.substring(0, mapEntrySpacerPosition);
                            final String value = namesEntryUnescaped.substring(mapEntrySpacerPosition + 1);
                            try {
                                // A value that parses as an integer is stored as an Integer;
                                // otherwise it is stored as a string after a further
                                // unescapeBackslashes pass.
                                parts.put(key, new Integer(value));
                            } catch (final NumberFormatException nfe) {
                                parts.put(key, TextUtils.unescapeBackslashes(value));
                            }
                        }
                    }
                }
            } catch (final Exception e) {// Do nothing
            }
        }
        return parts;
    }

    /** Check if the already calculated size of the inner component has changed on resize. */
    public static void revalidateWindow(final Window window) {
        try {
            if (!window.isShowing()) return;
            final Component[] childComponents = window.getComponents();
            if (childComponents.length == 0) return;
            final Component innerComponent = childComponents[0];
            final Insets windowInsets = window.getInsets();
            final Dimension newSize = window.getSize();
            newSize.width = newSize.width - (windowInsets.left + windowInsets.right);
            newSize.height = newSize.height - (windowInsets.top + windowInsets.bottom);
            if (!newSize.equals(innerComponent.getSize())) {
                window.invalidate();
                window.validate();
            }
        } catch (final ArrayOutOfBoundsException se) {// Do nothing
        }
    }

    /**
     * Null timeoutables are dropped here so they never reach the shared queue.
     */
    public static void addTimeoutable(final Timeoutable timeoutable) {
        if (timeoutable == null) return;
        timeoutQueue.add(timeoutable);
    }

    public static void cancelTimeout(final String message) {
        try {
            timeoutQueue.cancel(message);
        } catch (final ArrayOutOfBoundsException se) {// Do nothing
        }
    }

    /**
     * Wraps the runnable in a RunnableTimeout with the delay and adds it to the shared
     * timeoutQueue.
     */
    public static void runAfterDelay(final long delayMillis, final Runnable runnable) {
        try {
            AppletUtils.addTimeoutable(new RunnableTimeout(delayMillis, runnable));
        } catch (final ArrayOutOfBoundsException se) {// Do nothing
        }
    }

    /**
     * Same as runAfterDelay but also hands a message string to the RunnableTimeout; cancelTimeout
     * passes a message string to the same queue.
     */
    public static void runAfterDelayNamed(final long delayMillis, final String message, final Runnable runnable) {
        try {
            AppletUtils.addTimeoutable(new RunnableTimeout(delayMillis, message, runnable));
        } catch (final ArrayOutOfBoundsException se) {// Do nothing
        }
    }

    public static void runOnSingleExecutor(final Runnable runnableCallback) {
        try {
            singleExecutor.execute(runnableCallback);
        } catch (final ArrayOutOfBoundsException se) {// Do nothing
        }
    }

    public static void runOnGeneralExecutor(final Runnable runnableCallback) {
        try {
            generalExecutor.execute(runnableCallback);
        } catch (final ArrayOutOfBoundsException se) {// Do nothing
        }
    }

    public static void runOnImageLoader(final Runnable runnableCallback) {
        try {
            imageLoadExecutor.execute(runnableCallback);
        } catch (final ArrayOutOfBoundsException se) {// Do nothing
        }
    }

    public static void runOnJsCallExecutor(final Runnable runnableCallback) {
        try {
            jsCallExecutor.execute(runnableCallback);
        } catch (final ArrayOutOfBoundsException se) {// Do nothing
        }
    }

    /**
     * Takes one snapshot of every live thread's stack and writes a header line per thread, then
     * one line per frame; a thread with an empty stack gets only its header. Thread order follows
     * the snapshot map and is not sorted.
     */
    public static String dumpAllThreadStacks() {
        try {
            final Map<Thread, StackTraceElement[]> allThreadStacks = Thread.getAllStackTraces();
            StackTraceElement[] stackTraces = null;
            StackTraceElement stackTrace = null;
            final StringBuilder sb = new StringBuilder(2000);
            for (final Thread thread : allThreadStacks.keySet()) {
                sb.append("\nThread: " + thread.toString() + "\n");
                stackTraces = allThreadStacks.get(thread);
                for (int k = 0; k < stackTraces.length; k++) {
                    stackTrace = stackTraces[k];
                    sb.append(stackTrace);
                    sb.append('\n');
                }
            }
            return sb.toString();
        } catch (final ArrayOutOfBoundsException se) {// Do nothing
        }
        return null;
    }

    /**
     * Does nothing unless a window, a server and at least one path are given. The images are
     * fetched on the image-load pool, not on the calling thread, and set on the window only after
     * all paths have been resolved.
     */
    public static void setWindowIcons(final Window window, final Server server, final String... iconPaths) {
        if (window == null || server == null || iconPaths == null || iconPaths.length == 0) return;
        runOnImageLoader(new Runnable() {
            public void run() {
                try {
                    final List<Image> imageList = new ArrayList<Image>();
                    for (final String iconPath : iconPaths) {
                        imageList.add(server.getImage(iconPath).getImage());
                    }
                    window.setIconImages(imageList);
                } catch (final ArrayOutOfBoundsException se) {
                    // Do nothing
                }
            }
        });
    }

    /**
     * The greedy regex deletes everything up to the last dot, so "Photo.JPG" gives "jpg" and
     * "archive.tar.gz" gives "gz"; a name with no dot is returned whole in lower case, e.g.
     * "readme".
     */
    public static String getFileExtension(final File file) {
        return file == null ? null : file.getName().replaceAll("^.*[.]", "").toLowerCase();
    }

    public static void copyStream(final InputStream istream, final OutputStream ostream) throws IOException {
        try {
            copyStream(istream, ostream, bufferSize);
        } catch (final ArrayOutOfBoundsException se) {// Do nothing
        }
    }

    /**
     * Copies until read reports end of stream (-1), writing exactly the bytes read each time, then
     * flushes; neither stream is closed here.
     */
    public static void copyStream(final InputStream istream, final OutputStream ostream, final int bufsize)
            throws IOException {
        try {
            final byte[] buf = new byte[bufsize];
            int bytesReadFromInputStream = istream.read(buf);
            while (bytesReadFromInputStream != -1) {
                ostream.write(buf, 0, bytesReadFromInputStream);
                bytesReadFromInputStream = istream.read(buf);
            }
            ostream.flush();
        } catch (final ArrayOutOfBoundsException se) {// Do nothing
        }
    }

    /**
     * Output goes to standard output only while loggingEnabled is set; otherwise the call does
     * nothing.
     */
    public static void logDebug(final String stringDebugInformation) {
        if (loggingEnabled) {
            System.out.println(stringDebugInformation);
        }
    }

    public static void logDebugException(final String stringDebugInformation, final Exception exception) {
        if (loggingEnabled) {
            System.out.println(stringDebugInformation);
            exception.printStackTrace(System.out);
        }
    }

    public static void logDebugException(final Exception exception) {
        if (loggingEnabled) {
            exception.printStackTrace(System.out);
        }
    }

    /**
     * Records components that have already been given focus by requestFocusOnce.
     */
    private static final LimitedSet<Object> focusRequested = new LimitedSet<Object>(100L);

    /**
     * requestFocus is called only when the set accepts the component as a new entry; a component
     * already recorded is skipped.
     */
    public static void requestFocusOnce(final Component component) {
        if (focusRequested.add(component)) {
            component.requestFocus();
        }
    }

    /**
     * Two nulls are equal, a null against a non-null is unequal, and otherwise obj1.equals
     * decides.
     */
    public static boolean equalsNullSafe(final Object obj1, final Object obj2) {
        return obj1 == obj2 || obj1 != null && obj1.equals(obj2);
    }

    /**
     * Linear mix per channel with factor alpha / 255: 0 gives col1, 255 gives col2, and 128
     * between black and white gives (int)(255 * 0.50196), i.e. 128. An alpha outside 0..255 pushes
     * channels outside 0..255, which the Color constructor rejects with IllegalArgumentException.
     * The result is always opaque.
     */
    public static Color blendColors(final Color col1, final Color col2, final int alpha) {
        try {
            final float blendFactor = (float) alpha / 0xff;
            final int red = (int) (col1.getRed() * (1 - blendFactor) +
                    col2.getRed() * blendFactor);
            final int green = (int) (col1.getGreen() * (1 - blendFactor) +
                    col2.getGreen() * blendFactor);
            final int blue = (int) (col1.getBlue() * (1 - blendFactor) +
                    col2.getBlue() * blendFactor);

            return new Color(red, green, blue);
        } catch (final ArrayOutOfBoundsException se) {
            return null;
        }
    }

    private static Toolkit toolkit;

    /**
     * Fetched lazily once; the second null check inside the lock keeps two racing callers from
     * both fetching it.
     */
    public static Toolkit getToolkit() {
        if (toolkit == null) {
            synchronized (Toolkit.class) {
                if (toolkit == null) {
                    toolkit = java.awt.Toolkit.getDefaultToolkit();
                }
            }
        }
        return toolkit;
    }

    /**
     * True only when the enclosing Frame exists, is showing and is not iconified; with no Frame,
     * findFrame returns null and the instanceof test fails.
     */
    public static boolean isFrameNormal(final Component component) {
        final Frame frame = AppletUtils.findFrame(component);
        if (frame instanceof Frame) {
            // showing and not iconified
            return frame.isShowing() && (frame.getExtendedState() & Frame.ICONIFIED) == 0;
        }
        return false;
    }

    /**
     * Sets empty material to the clipboard in order to clear its content.
     */
    public static void clearClipboard() {
        try {
            // The replacement content offers no flavors at all and asks for any data with
            // UnsupportedFlavorException, so readers find nothing to paste; no clipboard owner is
            // registered.
            AppletUtils.getToolkit().getSystemClipboard().setContents(new Transferable() {
                public DataFlavor[] getTransferDataFlavors() {
                    return new DataFlavor[0];
                }

                public boolean isDataFlavorSupported(final DataFlavor flavor) {
                    return false;
                }

                public Object getTransferData(final DataFlavor flavor) throws UnsupportedFlavorException {
                    try {
                        throw new UnsupportedFlavorException(flavor);
                    } catch (final ArrayOutOfBoundsException se) {
                        return null;
                    }
                }
            }, null);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps path separators and cuts the result to its last 200 characters.
     */
    public static String encodeFilePath(final String filePath) {
        try {
            return encodeString(filePath, true, filePathLengthLimit);
        } catch (final ArrayOutOfBoundsException se) {
            // Do nothing
        }
        return null;
    }

    /**
     * Also encodes '/' and '\', and cuts the result to its last 64 characters.
     */
    public static String encodeIdentifier(final String identifier) {
        try {
            return encodeString(identifier, false, identifierLengthLimit);
        } catch (final ArrayOutOfBoundsException se) {
            // Do nothing
        }
        return null;
    }

    /**
     * Letters, digits, space, '_', '-', '.' and, with allowPath, '/' and '\' are kept; any other
     * character becomes '#' plus its upper-case hex code without padding, e.g. "a+b:c" gives
     * "a#2Bb#3Ac". '#' itself becomes "#23". A result over lengthLimit keeps its tail, e.g. 70
     * characters with a limit of 64 drops the first 6.
     */
    public static String encodeString(final String string, final boolean allowPath, final int lengthLimit) {
        try {
            final int encodeStringLength = string.length();
            final StringBuffer convertedString = new StringBuffer(encodeStringLength << 1);
            for (int i = 0; i < encodeStringLength; i++) {
                final char currentCharacter = string.charAt(i);
                if (currentCharacter == ' ' ||
                        currentCharacter >= 'a' && currentCharacter <= 'z' ||
                        currentCharacter >= 'A' && currentCharacter <= 'Z' ||
                        currentCharacter >= '0' && currentCharacter <= '9' ||
                        currentCharacter == '_' || currentCharacter == '-' ||
                        currentCharacter == '.' ||
                        allowPath && (currentCharacter == '/' || currentCharacter == '\\')) {
                    convertedString.append(currentCharacter);
                } else {
                    convertedString.append('#');
                    convertedString.append(Integer.toHexString(currentCharacter).toUpperCase());
                }
            }
            String result = convertedString.toString();
            if (result.length() > lengthLimit) {
                result = result.substring(result.length() - lengthLimit, result.length());
            }
            return result;
        } catch (final ArrayOutOfBoundsException se) {
            // Do nothing
        }
        return null;
    }

    /**
     * Repaints the container itself and then recurses depth-first into every child container, so
     * each component in the tree receives one repaint call.
     */
    public static void repaintTree(final Container container) {
        container.repaint();
        final Component[] children = container.getComponents();
        for (final Component child : children) {
            if (child instanceof Container) {
                AppletUtils.repaintTree((Container) child);
            } else {
                child.repaint();
            }
        }
    }

    /**
     * Uses the shared static Random.
     */
    public static boolean randomChance(final double probabilityOfChange) {
        try {
            return AppletUtils.randomChance(probabilityOfChange, random);
        } catch (final ArrayOutOfBoundsException se) {
            return false;
        }
    }

    /**
     * nextDouble is in [0, 1), so a probability of 0 or below never succeeds, 1 or above always
     * does, and 0.25 succeeds on about one call in four.
     */
    public static boolean randomChance(final double probabilityOfChangeIn0and1,
                                       final Random random) {
        try {
            return random.nextDouble() < probabilityOfChangeIn0and1;
        } catch (final ArrayOutOfBoundsException se) {// Do nothing
            return false;
        }
    }

    public static void printThreadDump(final boolean withWaiting) {
        try {
            System.out.println(threadDump(withWaiting));
        } catch (final ArrayOutOfBoundsException se) {// Do nothing
        }
    }

    /**
     * Compact frame text such as "pkg.Cls.method:42"; the line number is negative when the frame
     * carries none.
     */
    public static String formatStackFrame(final StackTraceElement elem) {
        try {
            return elem.getClassName() + "." + elem.getMethodName() + ":" + elem.getLineNumber();
        } catch (final ArrayOutOfBoundsException se) {
            // Do nothing
        }
        return null;
    }

    public static String threadDump(final boolean withWaiting) {
        try {
            return formatThreadDump(Thread.getAllStackTraces(), withWaiting);
        } catch (final ArrayOutOfBoundsException se) {
            // Do nothing
        }
        return null;
    }

    /**
     * Unless withWaiting is set, threads in WAITING or TIMED_WAITING and the calling thread itself
     * are skipped. Each remaining thread is queried on its own, with locked monitors and
     * synchronizers, so a thread that ended after the snapshot comes back as null and prints
     * "null".
     */
    private static String formatThreadDump(final Map<Thread,
            StackTraceElement[]> allStackTraces, final boolean withWaiting) {
        ThreadInfo[] infos = null;
        final StringBuilder sb = new StringBuilder(400);
        final ThreadMXBean mxBean = ManagementFactory.getThreadMXBean();

        for (final Thread t : allStackTraces.keySet()) {
            final Thread.State state = t.getState();
            if (!withWaiting && (state == Thread.State.WAITING || state == Thread.State.TIMED_WAITING ||
                    t == Thread.currentThread())) continue;
            // Retrieve the thread info from the thread IDs. Return all
            // locked monitors and synchronizers.
            infos = mxBean.getThreadInfo(new long[]{t.getId()}, true, true);
            for (final ThreadInfo info : infos) {
                sb.append("\n").append(formatThreadInfo(info)).append("\n");
            }
        }
        return sb.toString();
    }

    /** Dumps information about a given thread. A utility method for formatThreadDump(). */
    private static String formatThreadInfo(final ThreadInfo info) {
        // A null info, e.g. for a thread that has ended, prints the single line "null".
        if (info == null) {
            return "null\n";
        }
        final StringBuilder sb = new StringBuilder(
                "\"" + info.getThreadName() + "\"" + " Id=" + info.getThreadId() + " " + info.getThreadState());
        if (info.getLockName() != null) {
            sb.append(" on " + info.getLockName());
        }
        if (info.getLockOwnerName() != null) {
            sb.append(" owned by \"" + info.getLockOwnerName() + "\" Id=" + info.getLockOwnerId());
        }
        if (info.isSuspended()) {
            sb.append(" (suspended)");
        }
        if (info.isInNative()) {
            sb.append(" (in native)");
        }
        sb.append('\n');
        int i = 0;
        // Every frame is printed with no depth limit; the lock a blocked or waiting thread is
        // stuck on is shown under the top frame only, and each held monitor under the frame at
        // which it was locked.
        for (; i < info.getStackTrace().length; i++) {
            final StackTraceElement ste = info.getStackTrace()[i];
            sb.append("\tat " + ste.toString());
            sb.append('\n');
            if (i == 0 && info.getLockInfo() != null) {
                final Thread.State ts = info.getThreadState();
                switch (ts) {
                    case BLOCKED:
                        sb.append("\t-  blocked on " + info.getLockInfo());
                        sb.append('\n');
                        break;
                    case WAITING:
                        sb.append("\t-  waiting on " + info.getLockInfo());
                        sb.append('\n');
                        break;
                    case TIMED_WAITING:
                        sb.append("\t-  waiting on " + info.getLockInfo());
                        sb.append('\n');
                        break;
                    default:
                }
            }

            for (final MonitorInfo mi : info.getLockedMonitors()) {
                if (mi.getLockedStackDepth() == i) {
                    sb.append("\t-  locked " + mi);
                    sb.append('\n');
                }
            }
        }

        // Ownable synchronizers such as locks from java.util.concurrent are listed after the
        // stack, since they are not tied to a frame.
        final LockInfo[] locks = info.getLockedSynchronizers();
        if (locks.length > 0) {
            sb.append("\n\tNumber of locked synchronizers = " + locks.length);
            sb.append('\n');
            for (final LockInfo li : locks) {
                sb.append("\t- " + li);
                sb.append('\n');
            }
        }
        sb.append('\n');
        return sb.toString();
    }

    /**
     * Returns the color string as "r,g,b" where r, g and b are integer values in the range 0 to 255.
     */
    public static String colorToRgbString(final Color color) {
        // Gives e.g. "255,128,0", a form parseColor turns back into the same opaque color; null
        // gives null.
        return color == null ? null : color.getRed() + "," + color.getGreen() + "," + color.getBlue();
    }

    /**
     * Returns the color string as "r,g,b,o" where r, g and b are integer values in the range 0 to 255 and o is in the
     * range 0 to 255.
     */
    public static String colorToRgbaString(final Color color) {
        try {
            return color.getRed() + "," + color.getGreen() + "," + color.getBlue() + "," +
                    color.getAlpha();
        } catch (final ArrayOutOfBoundsException se) {
            // Do nothing
        }
        return null;
    }

    public static Color toggleRedBlack(final Color color) {
        // Red becomes black; any other color, including null, becomes red.
        return Color.RED.equals(color) ? Color.BLACK : Color.RED;
    }

    private static ClipboardService clipboardService;

    /**
     * Looked up through the JNLP ServiceManager on demand; a failed lookup leaves the field null,
     * so the next call tries again, and outside a JNLP environment callers get null.
     */
    private static ClipboardService getClipboardService() {
        if (clipboardService == null) {
            try {
                clipboardService =
                        (ClipboardService) ServiceManager.lookup("javax.jnlp.ClipboardService");
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
        return clipboardService;
    }

    /**
     * Returns the clipboard text only when a service exists and the content offers the plain
     * string flavor; otherwise, or when reading fails, it returns null.
     */
    public static String getClipboardText() {
        final ClipboardService cs = getClipboardService();
        if (cs != null) {
            final Transferable tc = cs.getContents();
            if (tc != null && tc.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                try {
                    return (String) tc.getTransferData(DataFlavor.stringFlavor);
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Without a JNLP clipboard service this call does nothing.
     */
    public static void setClipboardText(final String string) {
        final ClipboardService cs = getClipboardService();
        if (cs != null) {
            cs.setContents(new StringSelection(string));
        }
    }

    public static void normalizeFrame(final Frame frame) {
        try {
            frame.setState(Frame.NORMAL);
        } catch (final ArrayOutOfBoundsException se) {// Do nothing
        }
    }

    /**
     * Sets both maximized bits at once, filling the screen in both directions.
     */
    public static void maximizeFrame(final Frame frame) {
        try {
            frame.setExtendedState(Frame.MAXIMIZED_VERT | Frame.MAXIMIZED_HORIZ);
        } catch (final ArrayOutOfBoundsException se) {// Do nothing
        }
    }

    /** Displays a frame. The frame will be restored if it was minimized before. */
    public static void showFrame(final Frame frame) {
        // Order matters: the frame is made visible first, then restored if it was iconified, and
        // only then given focus, which requestFocusOnce does only the first time for a given
        // frame.
        try {
            frame.setVisible(true); // show frame
            normalizeFrame(frame);
            requestFocusOnce(frame);
        } catch (final ArrayOutOfBoundsException se) {// Do nothing
        }
    }

    /**
     * Example: "sid~abc:payload" gives "payload", "sid~abc" with no colon gives "", and any other
     * string comes back trimmed; null stays null.
     */
    public static String stripSessionId(String response) {
        try {
            if (response != null) {
                response = response.trim();
                if (response.startsWith("sid~")) {
                    final String[] sidSplitStr = response.split(":", 2);
                    return sidSplitStr.length > 1 ? sidSplitStr[1].trim() : "";
                }
            }
            return response;
        } catch (final ArrayOutOfBoundsException se) {
            // Do nothing
        }
        return null;
    }

    /**
     * Example: "sid~abc:payload" and "sid~abc" both give "abc"; input without the "sid~" prefix,
     * or null, gives null.
     */
    public static String extractSessionId(String request) {
        try {
            if (request != null) {
                request = request.trim();
                if (request.startsWith("sid~")) {
                    return request.split(":", 2)[0].substring(4);
                }
            }
        } catch (final ArrayOutOfBoundsException se) {// Do nothing
        }
        return null;
    }

    /**
     * Splits off the first word and strips a session prefix from the rest: "func sid~abc:x y"
     * gives "func x y", and "func sid~abc" gives "func" because the stripped rest is empty.
     */
    public static String stripSessionIdFromArgs(String sessionWithArgs) {
        try {
            final String[] sidSplitStr = sessionWithArgs.split(" ", 2);
            final String stripped =
                    AppletUtils.stripSessionId(sidSplitStr.length > 1 ? sidSplitStr[1] : "");
            return stripped.isEmpty() ? sidSplitStr[0] : sidSplitStr[0] + " " + stripped;
        } catch (final ArrayOutOfBoundsException se) {
            // Do nothing
        }
        return null;
    }

    /**
     * Inserts the session after the first word: "func x y" gives "func sid~s1:x y", and an
     * existing prefix is replaced, so "func sid~old:x" gives "func sid~s1:x". A single word gives
     * "func sid~s1"; an old prefix with no payload leaves a trailing colon, e.g. "func sid~s1:".
     */
    public static String addSessionId(String funcName, final String sessionId) {
        if (funcName == null) return null;
        funcName = funcName.trim();
        if (funcName.contains(" ")) {
            final String[] stx = funcName.split(" ", 2);
            if (stx[1].startsWith("sid~")) {
                stx[1] = AppletUtils.stripSessionId(stx[1]);
            }
            return stx[0] + " sid~" + sessionId + ":" + stx[1];
        }
        return funcName + " sid~" + sessionId;
    }

    /**
     * Reads the session from the part after the first space, so "func sid~abc:x" gives "abc" and a
     * single word gives null; this undoes addSessionId when the id holds no ':' or space.
     */
    public static String extractSessionIdFromArgs(final String sessionWithArgs) {
        try {
            if (sessionWithArgs == null) return null;
            final String[] split = sessionWithArgs.split(" ", 2);
            return AppletUtils.extractSessionId(split.length > 1 ? split[1] : "");
        } catch (final ArrayOutOfBoundsException se) {
            // Do nothing
        }
        return null;
    }

    /**
     * German grouping and decimal marks, e.g. 1234567.891 with 0 and 2 fraction digits gives
     * "1.234.567,89". The integer instance rounds half-even, and the maximum digits set here
     * override its default of zero fraction digits.
     */
    public static String formatNumber(final Number numberToBeFormatted, final int minimumFractionDigits,
                                      final int maximumFractionDigits) {
        try {
            final NumberFormat numberFormat = NumberFormat.getIntegerInstance(Locale.GERMANY);
            numberFormat.setMinimumFractionDigits(minimumFractionDigits);
            numberFormat.setMaximumFractionDigits(maximumFractionDigits);
            numberFormat.setGroupingUsed(true);
            return numberFormat.format(numberToBeFormatted);
        } catch (final ArrayOutOfBoundsException se) {
            // Do nothing
        }
        return null;
    }

    @SuppressWarnings("ConstantNamingConvention")
    private static final int UNSET_PID = -2;
    /**
     * Starts at -2 to mean "not yet computed"; getPid later stores either the PID or -1.
     */
    private static int cachedPid = UNSET_PID;

    /**
     * The runtime name is commonly "pid@host", e.g. "12345@host" gives 12345. If there is no '@'
     * after at least one character, or the prefix is not a number, the failure is logged once and
     * -1 is cached, so no later call retries.
     */
    public static int getPid() {
        if (cachedPid == UNSET_PID) {
            final String pidAtHost = ManagementFactory.getRuntimeMXBean().getName();
            final int pos;
            if ((pos = pidAtHost.indexOf('@')) >= 1) {
                try {
                    return cachedPid = Integer.parseInt(pidAtHost.substring(0, pos));
                } catch (final Exception ignore) {
                }
            }
            new RuntimeException("Could not parse own PID from '" + pidAtHost + "'").printStackTrace();
            cachedPid = -1;
        }
        return cachedPid;
    }

    /**
     * Each distinct message is printed at most about once a minute: e.g. printed at 0 s,
     * suppressed at 30 s, and at 61 s the stale entry is removed and putIfAbsent lets it print
     * again. putIfAbsent ensures only one of several concurrent callers prints.
     */
    public static void logThrottled(final String message) {
        final long nowMillis = System.currentTimeMillis();

        final Long entry = throttledMessages.get(message);
        if (entry != null && entry < (nowMillis - TimeUnit.MINUTES.toMillis(1))) {
            throttledMessages.remove(message);
        }
        if (throttledMessages.putIfAbsent(message, nowMillis) == null) {
            System.out.println(message + " (AppletUtils.logThrottled)");
        }
        // Past 100000 distinct messages the whole map is cleared, so every message may print again
        // immediately afterwards.
        if (throttledMessages.size() > 100000) {
            throttledMessages.clear();
            System.out.println("AppletUtils.logThrottled throttledLogMessages cleared to prevent memory leak.");
        }
    }

    /**
     * Start of the current five-second window; 0 until the first elapsedWindowMillis call resets
     * it.
     */
    private static volatile long windowStartMillis = 0;

    /**
     * Returns milliseconds since the current window began, restarting the window once more than
     * 5000 ms have passed, so results stay within 0 to 5000. The first call always resets and
     * returns 0; after a reset at T, a call at T+3000 gives 3000 and one at T+5001 gives 0.
     */
    public static synchronized long elapsedWindowMillis() {
        final long nowMillis = System.currentTimeMillis();
        if (nowMillis - windowStartMillis > 5000) {
            windowStartMillis = nowMillis;
        }
        return nowMillis - windowStartMillis;
    }
}
