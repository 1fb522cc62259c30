/*
 * Timeout entry that repaints one component when its end time arrives; if no id is given, it uses
 * "RepaintEvent" as the id.
 */
package unnamed;

import base.RepaintEvent$ParseException;
import base.Timeoutable;

import java.awt.Component;

public class RepaintTimeout extends Timeoutable {
	private final Component component;
	
	public RepaintTimeout(long timeEnd, Component component, String pOldId) {
		super(timeEnd, pOldId);
		this.component = component;
	}
	
	public RepaintTimeout(long timeEnd, Component component) {
		this(timeEnd, component, "RepaintEvent");
	}

	public void timeIsUpImpl() {
		try {
			component.repaint();
		} catch (RepaintEvent$ParseException e) {}
	}
}
