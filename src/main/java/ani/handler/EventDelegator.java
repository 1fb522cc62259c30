package ani.handler;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Vector;

/**
 * An event sink in front of a component: it offers each event to its interceptors, the last
 * added first, and passes it on to the component if none takes it.
 */
public class EventDelegator extends Component {

	private final Component target;
	private final Vector<EventInterceptor> interceptors = new Vector<EventInterceptor>();

	public EventDelegator(Component target) {
		this.target = target;
		enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK | AWTEvent.MOUSE_WHEEL_EVENT_MASK
				| AWTEvent.KEY_EVENT_MASK);
	}

	public void addEventInterceptor(EventInterceptor interceptor) {
		interceptors.add(interceptor);
	}

	public void removeEventInterceptor(EventInterceptor interceptor) {
		interceptors.remove(interceptor);
	}

	@Override
	protected void processEvent(AWTEvent e) {
		EventInterceptor[] all = interceptors.toArray(new EventInterceptor[0]);
		for (int i = all.length - 1; i >= 0; i--)
			if (all[i].shouldDispatchEvent(e)) {
				all[i].dispatchEvent(e);
				return;
			}
		if (e instanceof MouseEvent || e instanceof KeyEvent) {
			e.setSource(target);
			target.dispatchEvent(e);
		}
	}
}
