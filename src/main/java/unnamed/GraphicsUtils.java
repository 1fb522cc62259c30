package unnamed;

/**
 * The same helpers as GraphicsUtil, under the name some callers use.
 */
public class GraphicsUtils extends GraphicsUtil {
}
