package unnamed;

import base.ChatInputHandler$ArrayOutOfBoundsException;
import base.IGroupChat;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.List;

/**
 * Key handling for the chat input: Enter sends, Shift+Enter inserts a newline, Up/Down walk the
 * sent-message history, Tab and Escape complete nicknames.
 */
public class ChatInputKeyListener implements KeyListener{

    /**
     * A text field for inputting chat messages
     */
    private final PlaceholderTextArea inputField;

    /**
     * For sending messages and looking up nicknames
     */
    private final ChatView chatCommands;

    /**
     * caret position after the last up/down key was released
     */
    private int lastCaretPosition;

    /**
     * Index of the last "complete from history" opertion
     */
    private int historyIndex = -1;

    /**
     * Index of the conversation nick last inserted by tab completion, -1 for none
     */
    private int nickCycleIndex = -1;

    /**
     * Maximal number of history entries saved
     */
    private final int MAX_HISTORY = 20;

    /**
     * A list containing the chat history. First entry is the last message sent etc.
     */
    private List<String> history = new ArrayList<String>();

    /**
     * for event logging (stats)
     */
    private final IGroupChat groupChat;

    public ChatInputKeyListener(PlaceholderTextArea inputField, ChatView chatCommands, IGroupChat chat){
        this.inputField = inputField;
        this.chatCommands = chatCommands;
        this.groupChat = chat;
    }

    public void keyTyped(KeyEvent e) {
        // Enter and Tab are only swallowed without Shift, but Up and Down are swallowed even with
        // Shift.
        if ((!e.isShiftDown() && (e.getKeyCode() == KeyEvent.VK_ENTER || e.getKeyCode() == KeyEvent.VK_TAB)) || e.getKeyCode() == KeyEvent.VK_UP || e.getKeyCode() == KeyEvent.VK_DOWN) { //prevent enter from showing up on the textarea / tab from focusing the next one / up/down to move the caret
            e.consume();
        }
    }

    public void keyReleased(KeyEvent e) {
        if (!e.isShiftDown() && (e.getKeyCode() == KeyEvent.VK_ENTER || e.getKeyCode() == KeyEvent.VK_TAB)) { //prevent enter from showing up on the textarea / tab from focusing the next one
            e.consume();
        }
        // History only moves when the caret did not change since the last release, so Up/Down
        // first move inside multi-line text and only then recall history.
        if (!e.isShiftDown() && (e.getKeyCode() == KeyEvent.VK_UP || e.getKeyCode() == KeyEvent.VK_DOWN)){
            int newCaretPosition = inputField.getCaretPosition();
            if (lastCaretPosition == newCaretPosition){ //caret was not moved thats why... else handle history
                e.consume();
                // handleHistoryKey runs on release here, after the text area has handled the
                // press, which is why the caret comparison works.
                boolean hasMoved = handleHistoryKey(e);
                if (hasMoved){
                    if (e.getKeyCode() == KeyEvent.VK_UP){
                        // After stepping back the caret goes to the start, so a further Up hits
                        // the unchanged-caret check at once instead of moving through the recalled
                        // text.
                        inputField.setCaretPosition(0);
                    } else {
                        inputField.setCaretPosition(inputField.getText().length());
                    }
                }
            }
            // Always stored, including after a history step, so the next release compares against
            // the position that step left.
            lastCaretPosition = inputField.getCaretPosition();
        }
    }

    /**
     * Returns true whenever Up or Down was handled with a non-empty history, even when the index
     * was already at an end and the text did not change.
     */
    public boolean handleHistoryKey(KeyEvent e){
        if (e.getKeyCode() == KeyEvent.VK_UP && !history.isEmpty() && (e.isControlDown() || !e.isShiftDown())) {
            e.consume();

            // Stops at the oldest entry; more Up presses leave historyIndex at size-1.
            if (historyIndex < history.size()-1){
                historyIndex++;

                inputField.setText(history.get(historyIndex));
            }

            return true;

        } else if (e.getKeyCode() == KeyEvent.VK_DOWN && !history.isEmpty() && (e.isControlDown() || !e.isShiftDown())) {
            e.consume();

            if (historyIndex > 0){
                historyIndex--;

                inputField.setText(history.get(historyIndex));
            } else {
                historyIndex = -1;
                inputField.setText("");
            }

            return true;

        }

        return false;
    }

    public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ENTER && inputField.isEditable()) {
            e.consume();

            // Case: Enter, Non Shift Enter
            if (!e.isShiftDown()){
                // Any send starts history browsing again from the newest entry.
                historyIndex = -1; //reset history

                String text = inputField.getText();
                if (text.length() != 0) {
                    // remove the last character if it is a "\n" char (user pressed enter)
                    int pos = inputField.getCaretPosition() - 1;
                    if (pos >= 0 && text.charAt(pos) == '\n') {
                        text = text.substring(0, pos) + text.substring(pos + 1, text.length());
                    }
                    // Trimming happens after the check for empty text, so all-whitespace input is
                    // still sent and stored as an empty string.
                    text = text.trim();
                    // The field is cleared before sending, so anything sendMsg puts into the field
                    // is not wiped afterwards.
                    inputField.setText("");

                    chatCommands.sendMsg(text, "textField");

                    addToHistory(text);
                }

            // Case: Shift Enter
            }else{
                inputField.insert("\n", inputField.getCaretPosition());
            }
        }
        // Tab is consumed in every case so focus never moves out of the input.
        if (e.getKeyCode() == KeyEvent.VK_TAB) {
            e.consume();
        }

        // TODO check if this may destroy our dual character on some other keyboard layout (german?)
        completeNick(e);
        // Only keys no earlier step consumed reach the function-key handling, so Enter and Tab
        // never do.
        if (!e.isConsumed()) { //if not eaten, send to chat player identify
            chatCommands.handleFunctionKeys(e);
        }
    }

    private final void addToHistory(String text){
        // Newest message at index 0, matching the Up direction in handleHistoryKey.
        history.add(0, text);
        if (history.size() > MAX_HISTORY){
            // Trimmed to MAX_HISTORY - 1: adding the 21st entry leaves 19.
            history = new ArrayList<String>(history.subList(0, MAX_HISTORY - 1));
        }
    }

    public void completeNick(KeyEvent e){
        // Shift+Tab and Escape complete the word before the caret from getNicknames; plain or Ctrl
        // Tab cycles through the conversation nicks.
        if (e.getKeyCode() == KeyEvent.VK_TAB || e.getKeyCode() == KeyEvent.VK_ESCAPE) {
            if (e.isShiftDown() || e.getKeyCode() != KeyEvent.VK_TAB) {
                int pos = inputField.getCaretPosition();
                String before = inputField.getText();
                String after = before.substring(pos);
                before = before.substring(0, pos);
                if (before.length() > 0) {
                    int p = -1;
                    String tmp = "";
                    String[] data = chatCommands.getNicknames();
                    // look for a nick before the cursor
                    for (int i = 0; i < 2; i++) {
                        p = before.length();
                        do {
                            if (i == 0) {
                                p = before.lastIndexOf(' ', p - 1);
                            } else {
                                p = findWordStart(before, p - 1);
                            }
                            if (p < 0) {
                                p = -1;
                            }
                            tmp = commonPrefix(before.substring(p + 1), data);
                        } while (p > 0 && tmp.length() == before.length() - p - 1);
                        if (p >= 0) {
                            break;
                        }
                    }
                    // Keeps the text up to and including the delimiter and replaces the rest with
                    // the completion; text after the caret is kept.
                    before = (p < 0 ? "" : before.substring(0, p + 1)) + tmp;
                }
                inputField.setText(before + after);
                inputField.setCaretPosition(before.length());
                groupChat.logStat("Shortcut", "NickComplete", 1);
                // This branch is only reached for Shift+Tab or Escape, so any Tab here was
                // Shift+Tab.
                groupChat.logStat("Shortcut", "NickComplete." + (e.getKeyCode() == KeyEvent.VK_TAB ? "ShiftTab" : "Esc"), 1);
            } else {
                String sR, text = this.inputField.getText().toLowerCase();
                String[] nicks = chatCommands.getConversationNicks();
                // cycle through the conversation nicks, skipping too short ones
                do {
                    // which way do we tab?
                    if (e.isControlDown()) {
                        --nickCycleIndex;
                        // Going backwards, -1 is kept as a step, so the cycle is last, ..., 0, -1,
                        // last.
                        if (nickCycleIndex < -1)
                        {
                            nickCycleIndex = nicks.length - 1;
                        }
                    } else {
                        ++nickCycleIndex;
                        if (nickCycleIndex >= nicks.length) {
                            nickCycleIndex = -1;
                        }
                    }
                    sR = (nickCycleIndex >= 0 ? nicks[nickCycleIndex] : "");
                } while (sR.length() < 3 && nickCycleIndex >= 0); //TODO 3! think about that

                // Tests the lower-cased text, so "/P" and "/M" also count as commands.
                if (text.toLowerCase().startsWith("/p") || text.toLowerCase().startsWith("/m") || text.toLowerCase().startsWith(">")) {
                    // check for the end of the commands
                    int ndx = text.indexOf(":");
                    if (ndx != -1) {
                        // replace a nick already in front of the ":"
                        if (StringArrays.contains(nicks, this.inputField.getText().substring(0, ndx + 1))) {
                            this.inputField.setText(
                                sR + this.inputField.getText().substring(ndx + 1, text.length()));
                        } else {
                            this.inputField.setText(sR + this.inputField.getText());
                        }
                    } else {
                        this.inputField.setText(sR);

                    }
                } else {
                    this.inputField.setText(sR + this.inputField.getText());
                }
                // Removes tab characters from the resulting text.
                this.inputField.setText(this.inputField.getText().replace("\t", ""));
                this.inputField.setCaretPosition(this.inputField.getText().length());
                this.groupChat.getQuests().sendCheckExternal("usedTabCompletion");
                this.groupChat.logStat("Shortcut", "AnswerPrivMsg", 1);
            }
        }
    }

    /**
     * returns the longest common prefix (case-insensitive) of the strings in <code>words[]</code> starting with <code>text</code>;
     * a single match is returned whole with a trailing space
     * <br/>return <code>text</code> if it is empty or no word starts with it
     */
    private final String commonPrefix(String text, String[] words){
        try{
            if (text.length()<=0) {
                return text;
            }
            boolean first = true;
            String lc, common = text, prefix = text.toLowerCase();
            for (int i = 0; i < words.length; i++){
                if (words[i].toLowerCase().startsWith(prefix)){
                    lc = words[i];
                    if (first){
                        first = false;
                        common = lc + ' '; // put a space at the end, as we completed a whole word
                    } else {
                        common = common.toLowerCase();
                        lc = lc.toLowerCase();
                        // shortest of both
                        int com = common.length(), tmp = lc.length();
                        if (com > tmp){
                            common = common.substring(0, tmp);
                            com = tmp;
                        } else {
                            lc = lc.substring(0, com);
                        }
                        // see how far we can go
                        for (; !lc.equals(common); com--, lc = lc.substring(0, com), common = common.substring(0, com)){}
                    }
                }
            }
            return common;
        }
        catch(ChatInputHandler$ArrayOutOfBoundsException oo){
        }
        return null;
    }

    /**
     * Walks left from start over letters and digits and returns the index of the first other
     * character, -1 if it reaches the start.
     */
    private final int findWordStart(String text, int start){
        try{
            if (start >= text.length()){
                return -1;
            }
            while (start >= 0){
                int cp = text.charAt(start);
                if (!Character.isLetter(cp) && !Character.isDigit(cp)){
                    break;
                }
                start--;
            }
            return start;
        }catch(ChatInputHandler$ArrayOutOfBoundsException aa){
        }
        return 0;
    }
}
