/*
 * Shows, hides and runs the logout button across the chat's channel frames. The constructor
 * registers for logout config changes, and each change shows or hides the button panel in every
 * channel frame according to the active flag in the session settings. A click checks for other
 * open windows with content: if there are any, it posts a help command warning about them,
 * otherwise it performs the logout through the configured URLs. disposeAllWindows closes every
 * kind of chat frame and then announces that all windows are closed.
 */
package unnamed;

import base.GroupChat;
import base.GroupFrame;
import base.LogoutButtonHandler$Exception;
import base.PrivateFrame;
import base.whois2.Whois2Edit;

import java.awt.TextArea;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JTextArea;

public class LogoutButtonUpdater implements PropertyChangeListener {
    public final GroupChat chat;

    public LogoutButtonUpdater(GroupChat chat) {
        this.chat = chat;
        // Registers on the shared static property support, so each instance constructed adds
        // another listener.
        GroupChat.propertySupport.addPropertyChangeListener("APPLETCONFIG_CHANGE_LOGOUT", this);
    }

    public void showLogoutButtons() {
        try {
			Enumeration e = chat.getAllChannels();
			while (e.hasMoreElements()) {
			    final GroupFrame frame = (GroupFrame) e.nextElement();
			    // The button is invalidated right away, while the panel change is deferred through
			    // runLater.
			    AppletUtils.invalidateComponent(frame.logoutBtn);
			
			    // Making frame final lets the runnable capture this iteration's frame.
			    AppletUtils.runLater(new Runnable() {
			        public void run() {
			            try {
							// Adds the panel to the North slot, then invalidates and validates the
							// frame so its layout is recomputed.
							frame.innerListPanel.add("North", frame.buttonsAboveNicklistPanel);
							AppletUtils.invalidateComponent(frame);
							AppletUtils.validateComponent(frame);
						}catch(LogoutButtonHandler$Exception ex) {}
			        }
			    });
			}
		}catch(LogoutButtonHandler$Exception ex) {}
    }
    
    /**
     * Mirrors showLogoutButtons, but removes the panel instead of adding it.
     */
    public void hideLogoutButtons() {
        Enumeration e = chat.getAllChannels();
        while (e.hasMoreElements()) {
            final GroupFrame frame = (GroupFrame) e.nextElement();
            AppletUtils.invalidateComponent(frame.logoutBtn);

            AppletUtils.runLater(new Runnable() {
                public void run() {
                    try {
						frame.innerListPanel.remove(frame.buttonsAboveNicklistPanel);
						AppletUtils.invalidateComponent(frame);
						AppletUtils.validateComponent(frame);
					}catch(LogoutButtonHandler$Exception ex) {}
                }
            });

        }
    }

    public void propertyChange(PropertyChangeEvent evt) {
    	try{
        // The event's contents are ignored; only the current active flag decides.
        if (chat.appletConfig.sessionSettings.active)
            showLogoutButtons();
        else
            hideLogoutButtons();
    	}catch(LogoutButtonHandler$Exception ex) {}
    }

    public void handleLogoutClick() {
    	try{
       if (hasOtherWindows(chat)) {
            warnMultipleFrames();
        } else {
            performLogout();
        }
   	}catch(LogoutButtonHandler$Exception ex) {}
    }

    /**
     * Returns true when more than one channel or private frame is open in total, the whois2 edit
     * window or the search window exists, or any open form frame contains a text area. Any
     * exception is printed and the result found so far is returned.
     */
    public static boolean hasOtherWindows(GroupChat chat) {

        boolean otherWindowsWithContent = false;
        
        try {
			int openChannels = chat.getAllChannelsSize();
			Vector openPrivateChannels = PrivateFrame.getInstances();
			Whois2Edit whoisEditInstance = chat.whois2EditWindow == null ? null
			        : chat.whois2EditWindow.getFrameInstance();
			Vector chatFormFrames = ChatFormFrame.openFrames;
			
			// The sum includes the current channel: one channel and no private chats gives 1,
			// which does not count, while one channel plus one private chat gives 2, which does.
			if (openChannels + openPrivateChannels.size() > /** plus channel itself */
			1 || whoisEditInstance != null || chat.searchFrame != null)
			    otherWindowsWithContent = true;
			else if (chatFormFrames != null) {
			    Iterator it = chatFormFrames.iterator();
			    while (it.hasNext()) {
			        ChatFormFrame frame = (ChatFormFrame) it.next();
			        Vector components = frame.getComponentList();
			        if (components != null) {
			            Iterator cit = components.iterator();
			            while (cit.hasNext()) {
			                Object comp = cit.next();
			                if (comp instanceof TextArea || comp instanceof JTextArea) {
			                    otherWindowsWithContent = true;
			                    // The break leaves only the component loop; the remaining form
			                    // frames are still scanned, but the result is already true.
			                    break;
			                }
			            }
			        }
			    }
			}
			
		}catch(Exception ex) {
			ex.printStackTrace();
		}
        return otherWindowsWithContent;
    }

    private final void warnMultipleFrames() {
        Enumeration e = chat.getAllChannels();
        // The warning goes through the first channel frame only; with no channels, nothing is
        // sent.
        if (e.hasMoreElements())
          ((GroupFrame) e.nextElement())
            .sendMsg("/h logoutmultiframe", false, false);
    }

    public void performLogout() {
        try{
            // Standalone mode logs out even when the button is inactive, but it skips both URL
            // steps.
            if (GroupChat.STANDALONE || chat.appletConfig.sessionSettings.active) {
                String fotoLogoutUrl = chat.appletConfig.sessionSettings.fotoLogoutUrl;
                String logoutUrl = chat.appletConfig.sessionSettings.logoutUrl;
    
                // The photo logout URL is touched before the page is sent to the logout URL in the
                // same window.
                if (!GroupChat.STANDALONE)
                    chat.touchURL(fotoLogoutUrl, null);
    
                if (!GroupChat.STANDALONE)
                    chat.showURLinternDirect(logoutUrl, "_self");
    
                // The internal logout runs last, after both URL steps.
                chat.logoutIntern();
            }
        }catch(LogoutButtonHandler$Exception e) {}
    }

    /**
     * Each group of frames and each single dispose has its own try block, so one failure does not
     * stop the rest, and the CLOSE_ALL_WINDOWS event fires at the end.
     */
    public static void disposeAllWindows(GroupChat chat) {
        try {
            Enumeration e = chat.getAllChannels();
            while (e.hasMoreElements()) {
                GroupFrame frame = (GroupFrame) e.nextElement();
                try {
					frame.dispose();
				}catch(Exception ex) {
					ex.printStackTrace();
				}
            }
        }catch(Exception e) {
        		e.printStackTrace();
        }
        
        try {
            Enumeration e = chat.getOpenButOverFrames();
            while (e.hasMoreElements()) {
                GroupFrame frame = (GroupFrame) e.nextElement();
                try {
					frame.dispose();
				}catch(Exception ex) {
					ex.printStackTrace();
				}
            }
        }catch(Exception e) {
        		e.printStackTrace();
        }
        
        try {
            Enumeration e = PrivateFrame.getInstances().elements();
            while (e.hasMoreElements()) {
                PrivateFrame frame = (PrivateFrame) e.nextElement();
                try {
					frame.dispose();
				}catch(Exception ex) {
					ex.printStackTrace();
				}
            }
        }catch(Exception e) {
        		e.printStackTrace();
        }
        
        try {
            // Iterates over a copy, so changes to openFrames during dispose do not affect the
            // loop.
            Vector frames = new Vector(ChatFormFrame.openFrames);
            Iterator it = frames.iterator();
            while (it.hasNext()) {
                ChatFormFrame frame = (ChatFormFrame) it.next();
                try {
					frame.dispose();
				}catch(Exception ex) {
					ex.printStackTrace();
				}
            }
        }catch(Exception e) {
        		e.printStackTrace();
        }
        
        GroupChat.propertySupport.firePropertyChange("CLOSE_ALL_WINDOWS", false, true);
    }
}
