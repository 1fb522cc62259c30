package ani.handler;

import java.awt.AWTEvent;

/**
 * Takes events from an EventDelegator before they reach the component behind it.
 */
public interface EventInterceptor {

	/**
	 * True takes the event from all other interceptors and the component.
	 */
	boolean shouldDispatchEvent(AWTEvent event);

	void dispatchEvent(AWTEvent event);
}
