package unnamed;

/**
 * AppletUtils under the name some sprites use.
 */
public class MyUtil extends AppletUtils {
}
