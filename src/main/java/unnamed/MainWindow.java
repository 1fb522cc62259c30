/*
 * Top-level chat window: both constructors place it by platform when headless, announce its
 * creation, bring it to the front and set its icons from the static GroupChat, which is read at
 * construction time. dispose also removes property listeners registered with this window as their
 * context, and getValue returns the window itself.
 */
package unnamed;

import base.GroupChat;
import base.KnuddelsFrame$IOException;

import java.beans.PropertyChangeEvent;

public class MainWindow extends OpacityFrame implements ValueProvider {

    private static final long serialVersionUID = -4520778394833562186L;
    
    private static GroupChat groupChat;
    
    /**
     * Sets the GroupChat whose icons later constructors use.
     */
    public static void setGroupChat(GroupChat gc)
    {
    	groupChat = gc;
    }

    public MainWindow(String title) {
        super(title);
        this.setLocationByPlatform(AppletUtils.headless);
        GroupChat.fireFrameCreated(this);
        FramePlacer.bringToFront(this);
        AppletUtils.setWindowIcons(this, groupChat, AppletUtils.frameIconPaths);
    }
    
    public MainWindow() {
        this.setLocationByPlatform(AppletUtils.headless);
        GroupChat.fireFrameCreated(this);
        FramePlacer.bringToFront(this);
        AppletUtils.setWindowIcons(this, groupChat, AppletUtils.frameIconPaths);
    }

    @Override
    public void dispose() {
    	try{
        super.dispose();
        // Removes the listeners tied to this window after the frame itself is disposed.
        GroupChat.removePropertyChangeListenersWithContext(this);
    	}catch(KnuddelsFrame$IOException ex) {}
    }

    @Override
    public void propertyChange(PropertyChangeEvent ev) {
    }

    @Override
    public Object getValue() {
        return this;
    }
}
