/*
 * A Swing JFrame that keeps its opacity in its own volatile field and does not pass it to the
 * superclass, so getOpacity returns whatever setOpacity last stored, starting at 1. Each
 * constructor asks for platform-chosen placement when AppletUtils.headless is true.
 */
package unnamed;

import base.frames.FixedJFrame$IOException;

import java.awt.GraphicsConfiguration;
import java.awt.HeadlessException;

import javax.swing.JFrame;

public class OpacityJFrame extends JFrame {

	private static final long serialVersionUID = -2042605380264316078L;

	/**
	 * 1 = opaque (visible), 0 = transparent (invisible)
	 */
	private volatile float opacity = 1f;

	public OpacityJFrame() throws HeadlessException {
		this.setLocationByPlatform(AppletUtils.headless);
	}

	public OpacityJFrame(GraphicsConfiguration gc) {
		super(gc);
		this.setLocationByPlatform(AppletUtils.headless);
	}

	public OpacityJFrame(String title, GraphicsConfiguration gc) {
		super(title, gc);
		this.setLocationByPlatform(AppletUtils.headless);
	}

	public OpacityJFrame(String title) throws HeadlessException {
		super(title);
		this.setLocationByPlatform(AppletUtils.headless);
	}

	// -----------------------------------------------------------------------------------------------
	@Override
	public float getOpacity() {
		return this.opacity;
	}

	@Override
	public void setOpacity(float opacity) {
		try {
			// No range check is done: any float, including values outside 0 to 1, is stored as
			// given.
			this.opacity = opacity;
		} catch (FixedJFrame$IOException ex) {
		}
	}

}
