package ani.handler;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.event.InputEvent;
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
	/** the interceptor that took the last mouse event, which the pointer is over */
	private EventInterceptor under;
	/** the interceptor that took the press that is held, which takes its release */
	private EventInterceptor pressed;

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

	/**
	 * When the pointer goes from one interceptor to another or off them (the component's own exit
	 * included), the one it left gets an exit and the one it reached an entry; the component gets
	 * an exit when the pointer is found over an interceptor while none was under it (it went onto
	 * one, or off the component with an exit that one takes). A drag that no interceptor takes leaves the
	 * one the pointer is over as it is while that one took the press; the release of a press that an
	 * interceptor took goes to it, as AWT gives a release to the component that got the press, and
	 * makes it no entry. While that press is held it gets no exit (a webview takes an exit with a
	 * button for a drag of its page); when the pointer is no longer over it at the release, its exit
	 * comes after the release, without a button.
	 */
	@Override
	protected void processEvent(AWTEvent e) {
		// A copy, so an interceptor may add or remove interceptors while an event is handled.
		EventInterceptor[] all = interceptors.toArray(new EventInterceptor[0]);
		EventInterceptor taker = null;
		// The last added is asked first; the first to accept takes the event and the rest are not
		// asked.
		for (int i = all.length - 1; i >= 0 && taker == null; i--)
			if (all[i].shouldDispatchEvent(e)) taker = all[i];
		EventInterceptor over = taker, released = null;
		if (e.getID() == MouseEvent.MOUSE_PRESSED) pressed = taker;
		else if (e.getID() == MouseEvent.MOUSE_RELEASED && pressed != null) {
			// Released over the interceptor that took the press: the pointer has not left it, so
			// nothing enters or exits.
			if (taker == pressed) over = under;
			taker = released = pressed;
			pressed = null;
		}
		if (e instanceof MouseEvent) {
			// The component's own exit leaves every interceptor.
			EventInterceptor reached = e.getID() == MouseEvent.MOUSE_EXITED ? null : over;
			if (under == null && over != null) target.dispatchEvent(copy((MouseEvent) e, MouseEvent.MOUSE_EXITED));
			// An untaken drag while the pointer was over the pressed interceptor changes nothing.
			if (reached != under && (taker != null || e.getID() != MouseEvent.MOUSE_DRAGGED || under != pressed)) {
				if (under != null && under != pressed && under != released && (under != taker || e.getID() != MouseEvent.MOUSE_EXITED)) under.dispatchEvent(copy((MouseEvent) e, MouseEvent.MOUSE_EXITED));
				// An entry the interceptor takes reaches it as the event itself, so no copy is
				// made.
				if (reached != null && e.getID() != MouseEvent.MOUSE_ENTERED) reached.dispatchEvent(copy((MouseEvent) e, MouseEvent.MOUSE_ENTERED));
				under = reached;
				((Component) e.getSource()).repaint();
			}
		}
		if (taker != null) {
			// made before the release, which a sprite may move to its own place
			MouseEvent exit = released != null && over != released ? copy((MouseEvent) e, MouseEvent.MOUSE_EXITED) : null;
			// The interceptor holding a press gets no exit while the press is held.
			if (taker != pressed || e.getID() != MouseEvent.MOUSE_EXITED) taker.dispatchEvent(e);
			if (exit != null) taker.dispatchEvent(exit);
			return;
		}
		if (e instanceof MouseEvent || e instanceof KeyEvent) {
			// The component sees itself as the source.
			e.setSource(target);
			target.dispatchEvent(e);
		}
	}

	/**
	 * The event as a webview's page takes it: the release of a press in the page, outside the page, with no button, none held,
	 * so the page takes it as the end of the press and the exit that comes with it as no drag; any other event as it is.
	 */
	public static AWTEvent forPage(AWTEvent e, Component page) {
		// The cast is reached only for a release; a release inside the page comes back unchanged.
		if (e.getID() != MouseEvent.MOUSE_RELEASED || page.contains(((MouseEvent) e).getPoint())) return e;
		MouseEvent m = (MouseEvent) e;
		int buttons = InputEvent.BUTTON1_DOWN_MASK | InputEvent.BUTTON2_DOWN_MASK | InputEvent.BUTTON3_DOWN_MASK;
		// Button masks, button and popup flag are cleared; place, time and click count are kept.
		return new MouseEvent((Component) m.getSource(), m.getID(), m.getWhen(), m.getModifiersEx() & ~buttons, m.getX(), m.getY(),
				m.getXOnScreen(), m.getYOnScreen(), m.getClickCount(), false, MouseEvent.NOBUTTON);
	}

	private static MouseEvent copy(MouseEvent e, int id) {
		// An entry made from a release keeps the released button as held: a button 1 release gives
		// an entry with BUTTON1_DOWN_MASK.
		int held = e.getID() == MouseEvent.MOUSE_RELEASED && id == MouseEvent.MOUSE_ENTERED ? MouseEvent.getMaskForButton(e.getButton()) : 0;
		// The copy has click count 0, no popup trigger and no button; place, time and modifiers
		// are kept.
		return new MouseEvent((Component) e.getSource(), id, e.getWhen(), e.getModifiersEx() | held, e.getX(), e.getY(), 0, false);
	}
}
