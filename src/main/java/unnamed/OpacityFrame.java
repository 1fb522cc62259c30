/*
 * An AWT Frame that keeps its opacity in its own volatile field and does not pass it to the
 * superclass, so getOpacity returns whatever setOpacity last stored, starting at 1. Each
 * constructor asks for platform-chosen placement when AppletUtils.headless is true.
 */
package unnamed;

import base.frames.FixedAwtFrame$NullPointerException;

import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.HeadlessException;

public class OpacityFrame extends Frame {

	private static final long serialVersionUID = -4969752105409024958L;
	
	/**
	 * 1 = opaque (visible), 0 = transparent (invisible)
	 */
	private volatile float opacity = 1f;

	public OpacityFrame() throws HeadlessException {
		this.setLocationByPlatform(AppletUtils.headless);
	}

	public OpacityFrame(GraphicsConfiguration gc) {
		super(gc);
		this.setLocationByPlatform(AppletUtils.headless);
	}

	public OpacityFrame(String title, GraphicsConfiguration gc) {
		super(title, gc);
		this.setLocationByPlatform(AppletUtils.headless);
	}

	public OpacityFrame(String title) throws HeadlessException {
		super(title);
		this.setLocationByPlatform(AppletUtils.headless);
	}
	
	//-----------------------------------------------------------------------------------------------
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
		} catch (FixedAwtFrame$NullPointerException ex) {
		}
	}

}
