package unnamed;

/**
 * Lets painting be paused and resumed.
 */
public interface PaintPauser {
    /**
     * Asks for painting to pause for the given time.
     * 
     * @param ms
     *            the number of milliseconds to pause
     * @return whether painting may continue
     */
    public boolean pausePainting(int ms);

    /**
     * Lets painting continue.
     */
    public void resumePainting();
}
