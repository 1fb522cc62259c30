package unnamed;

import java.awt.EventQueue;

/**
 * The place of the page's video area in a window's layout: an empty cell whose height the video
 * decides.
 */
public class VideoSpace extends LayoutSpacer {

	/**
	 * Takes the size the video needs as preferred size and lays the window out again afterwards,
	 * outside the layout pass that may be calling.
	 */
	protected void applyVideoSize(int width, int height) {
		setPreferredSize(width, height);
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				// Runs on the event thread after the events already queued, so after the current
				// layout pass.
				relayout();
			}
		});
	}
}
