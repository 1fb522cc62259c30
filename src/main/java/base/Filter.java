package base;

/**
 * A predicate on arbitrary objects, used to decide whether an object belongs to a selection.
 */
public interface Filter {

    /**
     * Gibt <CODE>true</CODE> zurück, wenn das übergebene Objekt zu diesem Filter passt.
     * @param object Ein Objekt
     * @return <CODE>true</CODE> wenn das übergebene Objekt zu diesem Filter passt,
     * <CODE>false</CODE> wenn nicht.
     */
    boolean matchesFilter(Object object);

}
