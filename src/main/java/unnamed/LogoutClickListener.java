/*
 * Passes a logout button click to the shared logout handler, ignoring clicks that come too soon
 * after the last accepted one.
 */
package unnamed;

import base.GroupChat;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class LogoutClickListener implements ActionListener {

    public long lastClickTime = 0;

    private final static int CLICK_INTERVAL_MS = 1000;

    public void actionPerformed(ActionEvent e) {
        
        // Requires more than 2000 ms since the last accepted click: with the last click at 10000,
        // a click at 11500 is dropped and one at 12001 is accepted. The first click always passes,
        // because the time starts at 0.
        if ((lastClickTime + 2*CLICK_INTERVAL_MS) < System.currentTimeMillis())
        {
            GroupChat.logoutButtonHandler.handleLogoutClick();
            lastClickTime = System.currentTimeMillis();
        }
    }

}
