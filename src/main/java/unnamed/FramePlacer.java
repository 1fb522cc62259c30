package unnamed;

import base.FramePositioning$ArrayOutOfBoundsException;
import base.GroupChat;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class FramePlacer {

	/** Oldest -> Newest Frames. */
	private static Vector<Frame> frameStack = new Vector<Frame>();

	// Punkt, um den sich ein neuerdings geöffnetes Frame herum anordnen wird
	private static volatile Point lastPoint = null;

	// Ablaufzeit des Hinweises (500ms)
	private static volatile long hintExpiryMillis = 0L;

	// Spezieller Deadline für die gemerkte Position
	private static volatile long pointDeadlineMillis = 0L;

	/**
	 * Wird beidem Öffnen von Frames hinzugefügt.
	 * <p>
	 * Ermöglicht, dass Frames dort gezeigt werden können, wo man sich gerade den
	 * Frame erwartet.
	 */
	public static void bringToFront(Frame f) {
		// Removing first moves an existing frame to the end instead of adding a duplicate.
		synchronized (frameStack) {
			frameStack.remove(f);
			frameStack.add(f);
			ensureListener(f);
		}
	}

	/** Fügt einen FramePlacer-WindowListener hinzu. */
	public static void ensureListener(Frame f) {
		WindowListener[] wls = f.getWindowListeners();
		// Checks identity so the shared listener is added at most once per frame.
		for (int i = 0; i < wls.length; i++)
			if (wls[i] == WINDOW_LISTENER)
				return;
		f.addWindowListener(WINDOW_LISTENER);
	}

	/** Beim Schließen von Frames aufrufen, damit sie sich die Position merken. */
	public static void rememberClosed(Frame f) {
		try {
			// The closed frame's centre becomes the spawn hint: short expiry 500 ms for
			// activations, 2000 ms for use by the next placement.
			frameStack.remove(f);
			Point p = f.getLocation();
			long now = System.currentTimeMillis();
			hintExpiryMillis = now + 500;
			pointDeadlineMillis = now + 2000;
			lastPoint = new Point(p.x + f.getWidth() / 2, p.y + f.getHeight() / 2);
		} catch (FramePositioning$ArrayOutOfBoundsException e) {

		}
	}

	/** Wird genutzt um Plätze für neue Frames zu finden oder ihnen welche zu geben. */
	public static Point getSpawnPoint() {
		// The remembered centre is used at most once and only within its deadline; otherwise the
		// newest visible frame's centre is used.
		if (System.currentTimeMillis() < pointDeadlineMillis) {
			// Einmalig benutzen
			Point p0 = lastPoint;
			if (p0 != null) {
				lastPoint = null;
				return p0;
			}
		}
		synchronized (frameStack) {
			Iterator<Frame> it = frameStack.iterator();
			while (it.hasNext()) {
				Frame f = it.next();
				// Hidden frames are pruned here so they are never used as a reference.
				if (!f.isVisible()) it.remove();
			}
			if (frameStack.isEmpty()) return null;
			Frame f = frameStack.get(frameStack.size() - 1);
			Point p = f.getLocation();
			return new Point(p.x + f.getWidth() / 2, p.y + f.getHeight() / 2);
		}
	}

	/**
	 * Platziert Frame f um den gemerkten Punkt bzw. das zuletzt aktive Frame,
	 * sonst mittig auf dem Bildschirm.
	 * 
	 * @return {@code true}, sofern die Plattform die Position bestimmt oder ein
	 *         Bezugspunkt gefunden wurde.
	 */
	public static boolean placeFrame(Frame f) {
		try {
			// Platform-chosen locations are left alone and count as success.
			if (f.isLocationByPlatform()) return true;

			Point hintpoint = getSpawnPoint();
			if (hintpoint != null) {
				// Centres the frame on the hint, e.g. hint (500,400) with a 200x100 frame gives
				// (400,350) before clamping.
				Point lastLocation = clampToScreen(f, hintpoint.x - f.getWidth() / 2, hintpoint.y - f.getHeight() / 2);
				f.setLocation(lastLocation);
				return true;
			} else {
				Dimension dim = AppletUtils.getToolkit().getScreenSize();
				// Without a hint the frame goes to screen centre, raised 50 px.
				Point lastLocation = clampToScreen(f, dim.width / 2 - f.getWidth() / 2,
						dim.height / 2 - f.getHeight() / 2 - 50);
				f.setLocation(lastLocation);
				return false;
			}
		} catch (FramePositioning$ArrayOutOfBoundsException e) {

			return false;
		}
	}

	/**
	 * Passt die Koordinaten so an, daß das Fenster nicht
	 * aus dem sichtbaren Bereich aller Bildschirme verschwindet.
	 * 
	 * @param FrameToFit Zu verschiebendes Frame
	 * @param x Gewünschte x-Position
	 * @param y Gewünschte y-Position
	 * @return Die angepasste Position.
	 */
	public static Point clampToScreen(Frame FrameToFit, int x, int y) {
		try {
			// unplausibel große Werte zurücksetzen
			if (x >= 10000)
				x = 0;
			if (y >= 10000)
				y = 0;
			final int outOfBoundsMinVal = Integer.MIN_VALUE, outOfBoundsMaxVal = Integer.MAX_VALUE;
			int minX = outOfBoundsMaxVal, minY = outOfBoundsMaxVal;
			int maxX = outOfBoundsMinVal, maxY = outOfBoundsMinVal;
			GraphicsDevice[] screens = GraphicsEnvironment.getLocalGraphicsEnvironment()
					.getScreenDevices();
			for (GraphicsDevice screen : screens) {
				Rectangle screenBounds = screen.getDefaultConfiguration().getBounds();
				minX = Math.min(minX, screenBounds.x);
				minY = Math.min(minY, screenBounds.y);
				maxX = Math.max(maxX, screenBounds.x + screenBounds.width);
				maxY = Math.max(maxY, screenBounds.y + screenBounds.height);
			}
			// Only clamps if at least one screen was found; the bounding box of all screens is
			// used, so gaps between screens still count as visible.
			if (minX < outOfBoundsMaxVal) {
				// The bottom/right limits are applied before the top/left ones, so a frame larger
				// than the box ends at the top-left edge.
				if (y > maxY - FrameToFit.getHeight()) {
					y = maxY - FrameToFit.getHeight();
				}
				if (y < minY) {
					y = minY;
				}
				if (x > maxX - FrameToFit.getWidth()) {
					x = maxX - FrameToFit.getWidth();
				}
				if (x < minX) {
					x = minX;
				}
			}
		} catch (Exception e) {
			GroupChat.debug(e);
			// On failure only a negative y is corrected; x is returned as given.
			if (y < 0)
				y = 0;

		}

		return new Point(x, y);
	}

	/** Aufzurufen, wenn ein Frame aktiv wurde. */
	public static void onWindowActivated(Frame f) {
		// Runs on the event thread without locking frameStack, unlike bringToFront.
		frameStack.remove(f);
		frameStack.add(f);
		// Hinweis abgelaufen
		if (System.currentTimeMillis() > hintExpiryMillis) {
			lastPoint = null;
		}
	}

	/**
	 * Liefert das zuletzt aktive Frame, das nicht unter den übergebenen ist,
	 * oder {@code null}.
	 */
	@SuppressWarnings("unused")
	public static Frame findTopFrameExcluding(Frame... exclude) {
		Set<Frame> exSet = new HashSet<Frame>();
		Collections.addAll(exSet, exclude);
		synchronized (frameStack) {
			for (int i = frameStack.size() - 1; i >= 0; i--) {
				Frame f = frameStack.get(i);
				if (!exSet.contains(f)) return f;
			}
		}
		return null;
	}

	/**
	 * Liefert alle angezeigten Frames außer den übergebenen,
	 * vom ältesten zum neuesten.
	 */
	@SuppressWarnings("unused")
	public static List<Frame> listVisibleFramesExcluding(Frame... exclude) {
		Set<Frame> exSet = new HashSet<>();
		Collections.addAll(exSet, exclude);
		ArrayList<Frame> list = new ArrayList<>();
		synchronized (frameStack) {
			for (int i = 0; i < frameStack.size(); i++) {
				Frame f = frameStack.get(i);
				if (f.isShowing() && !exSet.contains(f)) list.add(f);
			}
		}
		return list;
	}

	/** Listener für WindowEvents im Main AWTEvent Thread */
	public static final WindowListener WINDOW_LISTENER = new WindowListener() {

		private void onWindowEvent(WindowEvent evt) {
			Object o = evt.getSource();
			if (o instanceof Frame) {
				onWindowActivated((Frame) o);
			}
		}

		@Override
		public void windowOpened(WindowEvent evt) {
			try {
				onWindowEvent(evt);
			} catch (FramePositioning$ArrayOutOfBoundsException e) {
			}
		}

		@Override
		public void windowClosing(WindowEvent evt) {
		}

		@Override
		public void windowClosed(WindowEvent evt) {
			// Records the position on close so the next opened frame appears where this one was.
			if (evt.getSource() instanceof Frame) rememberClosed((Frame) evt.getSource());
		}

		@Override
		public void windowIconified(WindowEvent evt) {
		}

		@Override
		public void windowDeiconified(WindowEvent evt) {
		}

		@Override
		public void windowActivated(WindowEvent evt) {
			try {
				onWindowEvent(evt);
			} catch (FramePositioning$ArrayOutOfBoundsException e) {
			}
		}

		@Override
		public void windowDeactivated(WindowEvent evt) {
		}
	};
}
