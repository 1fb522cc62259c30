package unnamed;

import ani.layout.MultiLayout;

import base.GroupFrameStage;
import base.TextPanel;

/**
 * The outermost layout of a channel window: the sidebar and the rest, registered on the stage. It
 * can leave a margin of one pixel on each side, where the stage's background shows as a line.
 */
public class SideBarLayout extends MultiLayout {
	private final GroupFrameStage frame;
	/**
	 * Each is 0 or 1: the margin in pixels on that side.
	 */
	private int top, left, bottom, right;

	public SideBarLayout(String name, GroupFrameStage frame) {
		super(name);
		this.frame = frame;
	}

	public void setMargins(boolean top, boolean left, boolean bottom, boolean right) {
		this.top = top ? 1 : 0;
		this.left = left ? 1 : 0;
		this.bottom = bottom ? 1 : 0;
		this.right = right ? 1 : 0;
		revalidate();
	}

	@Override
	public boolean setBounds(int x, int y, int width, int height) {
		// Shrinks the given bounds by the margins. With all four set, 0,0,100,50 becomes
		// 1,1,98,48.
		return super.setBounds(x + left, y + top, width - left - right, height - top - bottom);
	}

	/**
	 * A panel shown in this window opens its pulldowns and dialogs over the window.
	 */
	public void applyToPanel(TextPanel panel) {
		panel.setParentWindow(frame);
	}
}
