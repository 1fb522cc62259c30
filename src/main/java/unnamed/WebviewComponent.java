package unnamed;

import java.awt.Frame;

/**
 * A browser component that may be shown outside its AWT parent; it names the window it belongs
 * to.
 */
public interface WebviewComponent {
	Frame getParentWindow();
}
