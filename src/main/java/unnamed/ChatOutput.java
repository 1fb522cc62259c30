/*
 * Declares the output surface the chat writes to: plain or system and hyperlinked printing,
 * clearing, scrolling every tab, pausing repaints, highlight IDs, buttons and a chat-command
 * interceptor.
 */
package unnamed;

import base.ChatCommantInterceptor;
import base.GraphicalButton;

import java.util.Map;

public interface ChatOutput {
    void clear();

    /**
     * Stop repainting until enableRepaint() is called
     */
    void disableRepaint();

    /**
     * Re-enable repainting
     */
    void enableRepaint();

    void repaint();

    void print(String msg);

    void print(String s, boolean bSystem, boolean hyperLinks);

    void scrollDownInAllTabs();

    void setScrollToBottomOnPaint(boolean b);

    void setHighlightIDs(Map<Integer, Object> highlightIds);

    void setCurrentHighlightID(int i);

    void setAutoIncrease(boolean b);

    GraphicalButton getButton(int i);

    void setChatCommandIntercept(ChatCommantInterceptor chatCommantInterceptor);
}
