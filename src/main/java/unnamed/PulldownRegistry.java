/*
 * Tracks open pulldowns by id and closes them either at once or after a delay through a
 * TimeoutQueue. openPulldown builds a PulldownPanel, or a PulldownWebview when an app URL is set,
 * and stores it under the overlay id. When a pulldown is replaced or closed, its listeners are
 * notified. The same id serves as the timeout id, so scheduleClose, cancelClose and keepOld all
 * act on the same entry.
 */
package unnamed;

import base.GroupChat;
import base.PulldownManager$NullPointerException;
import base.TextPanel;
import base.TimeoutQueue;
import base.Timeoutable;

import java.awt.Frame;
import java.awt.Rectangle;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PulldownRegistry {
	
	
	private Map<String, PulldownBase> pulldowns = new ConcurrentHashMap<String, PulldownBase>();
	private final TimeoutQueue timeoutQueue = new TimeoutQueue();
	
	public void scheduleClose(ConfigSection configSection) {
		try {
			scheduleClose(configSection.getId(), configSection.getDelay());
		} catch (PulldownManager$NullPointerException e) {
		}
	}
	
	public void scheduleClose(String id, int delay) {
		try {
			// A close that is already scheduled for this id wins, so a second request does not
			// move its deadline.
			if(timeoutQueue.contains(id)) {
				return;
			}
			long sysTime = AppletUtils.currentTimeNanos();
			// The delay is clamped at 0 and multiplied by 1,000,000: a delay of 250 adds
			// 250,000,000 to the current time value.
			Timeoutable timeable = new Timeoutable(sysTime + Math.max(delay,0)*1000000L, id) {
				
				@Override
				public void timeIsUpImpl() {
					try {
						closePulldown(id);
					} catch (PulldownManager$NullPointerException e) {
					}
				}
			};
			timeoutQueue.add(timeable);
		} catch (PulldownManager$NullPointerException e) {
		}
	}
	
	public void closePulldown(final String id) {
		PulldownBase popup = pulldowns.get(id);
		if(popup != null) {
			popup.notifyListeners();
		}
		pulldowns.remove(id);
	}
	
	public boolean openPulldown(GroupChat groupChat, Frame frame, final TextPanel iw, String key, final OverlayConfig ov, final Rectangle r) {
		final String id = ov.getId();
		// With keepOld, an existing pulldown stays open and any pending close for it is cancelled.
		if(ov.isKeepOld()) {
			if(pulldowns.get(id) != null) {
				timeoutQueue.cancel(id);
				return false;
			}
		}
		if(iw.getOverlappingTarget() != null && iw.inhalt != null) {
		
			// This is the only path that returns true: a target and content exist but no rectangle
			// was given. Every other path returns false.
			if(r == null) {
				return true;
			}
			
		
			final PulldownBase closable;
			if(ov.getAppUrl().isEmpty()) {
				closable = new PulldownPanel(groupChat, frame, iw, key, ov, r, this);
				
			} else {
				closable = new PulldownWebview(groupChat, frame, iw, key, ov, r, this);
			}
			PulldownBase old = pulldowns.put(id, closable);
			if(old != null) {
				old.notifyListeners();
			}
		}
		return false;
	}

	public void cancelClose(String id) {
		try {
			timeoutQueue.cancel(id);
		} catch (PulldownManager$NullPointerException e) {
		}
	}

	public void checkPulldown(String key) {
		try {
			PulldownBase closable = findByKey(key);
			if(closable != null) {
			}
		} catch (PulldownManager$NullPointerException e) {
		}
	}
	
	private final PulldownBase findByKey(String key) {
		try {
			for(Map.Entry<String, PulldownBase> e : pulldowns.entrySet()) {
				PulldownBase cpd = e.getValue();
				if(cpd.getKey().equals(key)) {
					return cpd;
				}
			}
			return null;
		} catch (PulldownManager$NullPointerException e) {
			return null;
		}
	}
	
}
