package ani;

/**
 * Marks a GraphicalButton as a checkbox; the button only keeps a reference to it.
 */
public class GraphicalCheckboxButtonExtender {
}
