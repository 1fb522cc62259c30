package base;

/**
 * Lets text be changed before it is printed.
 */
public interface TextPanelPrintListener {

    /**
     * Called with text that is about to be printed.
     * 
     * @param text - the text about to be printed
     * @return the text to use instead
     */
    public String printingText(String text);
}
