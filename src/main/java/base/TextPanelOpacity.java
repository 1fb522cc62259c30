/*
 * Holds one public opacity value, -1 until a caller assigns one.
 */
package base;

public class TextPanelOpacity {
    public float opacity = -1;

    public TextPanelOpacity() {
        super();
    }
}
