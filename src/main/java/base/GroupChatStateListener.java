/*
 * Turns property-change events from a GroupChat into side effects. Join, leave and disconnect
 * events feed a debounced timer task that pushes the connected flag to every module and the
 * webview, but only when the flag actually changes. CONNECTED also requests the user's own
 * authenticity, or resets it to zero when the connection is lost. JOIN_GROUP also fetches login
 * flags through a JavaScript call and sends them. The two browser events either send a popup
 * command or dispose overlay frames.
 */
package base;

import java.awt.Frame;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Timer;
import java.util.TimerTask;

import base.module.Module;
import unnamed.AppUtil;
import unnamed.ChatFormFrame;
import unnamed.TimerPool;

public class GroupChatStateListener implements PropertyChangeListener {
	public final GroupChat owner;

	/**
	 * Holds the last state delivered to modules and starts false, so an early disconnect schedules
	 * a task that changes nothing.
	 */
	private boolean connected;
	private Timer timer;
	private TimerTask pendingTask;

	public GroupChatStateListener(GroupChat owner) {
		this.owner = owner;
		timer = TimerPool.createTimer();
	}

	@Override
	public void propertyChange(PropertyChangeEvent e) {
		final Object newValue = e.getNewValue();
		final String propertyName = e.getPropertyName();
		if("JOIN_GROUP".equals(propertyName)) {
			scheduleConnectionUpdate(true);
		} else if("LEAVE_GROUP".equals(propertyName)
				|| "CONNECTED".equals(propertyName) && !(Boolean)newValue) {
			// A leave or disconnect schedules a false update only while the owner reports no
			// active group frame.
			if(owner.getActiveGroupFrame() == null) {
				scheduleConnectionUpdate(false);
			}
		}

		// group chat connection state changed
		if("CONNECTED".equals(propertyName)) {
			if ((Boolean) e.getNewValue()) {
				// request authenticity info
				owner.requestOwnAuthenticity();
			} else {
				// group chat connection lost
				GroupChat.setOwnAuthenticity(owner, (byte) 0);
			}
		}

		if("JOIN_GROUP".equals(propertyName)) {
			AppUtil.runOnJsCallExecutor(new Runnable() {
				@Override
				public void run() {
					try {
						String info = owner.jsSupport.callFunction("retrieveLoginFlags", new String[]{});
						if (info == null || info.isEmpty()) {
							return;
						}

						GroupChat.debug("Sending loginFlags: " + info);
						owner.put("3" + GroupChat.sep + info, true);
					} catch (GroupChat$4$ArrayOutOfBoundsException ex) {
						return;
					}
				}
			});
		}

		if("BROWSER_GOT_NO_FOCUS".equals(propertyName)) {
			owner.send(owner.getSendTarget(), "/foto showBrowserPopup:" + e.getOldValue());
		}

		if("BROWSER_FOCUSED".equals(propertyName)) {
			if((Boolean) e.getNewValue()) {
				//ggf vorhandenes overlaygelöscht
				for(Frame f:ChatFormFrame.getFrames()){
					if(f instanceof ChatFormFrame) {
						ChatFormFrame cff = (ChatFormFrame) f;
						if(cff.findComponent("browserOverlayPopup") instanceof TextPanel) {
							cff.dispose();
						}
					}
				}
			}
		}
	}

	/** Schedules a delayed update of the modules' and webview's connection state, replacing any pending update. Does nothing if the state is already up to date. */
	private final synchronized void scheduleConnectionUpdate(final boolean connected) {
		// Cancelling the previous task collapses rapid join and leave bursts, so only the last
		// request made within 100 ms of the one before it runs.
		if(pendingTask != null) {
			pendingTask.cancel();
		}

		pendingTask = new TimerTask() {
			@Override
			public void run() {
				try {
					if(GroupChatStateListener.this.connected != connected) {
						GroupChatStateListener.this.connected = connected;
						// The loop walks a copied array rather than the live values collection.
						for(Module module : owner.modules.values().toArray(new Module[]{})) {
							module.setConnected(connected);
						}
						owner.getWebviewManager().castConnectionEvent(connected);
					}
				} catch(Throwable t) {
					t.printStackTrace();
				}
			}
		};
		timer.schedule(pendingTask, 100);
	}
}
