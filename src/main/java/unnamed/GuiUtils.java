package unnamed;

/** AppletUtils under the name FPSPainter and SnapInfo use. */
public class GuiUtils extends AppletUtils {
    public static String toValidFileName(String name, boolean allowPath, int lengthLimit) {
        // Same as encodeString with the same arguments.
        return encodeString(name, allowPath, lengthLimit);
    }
}
