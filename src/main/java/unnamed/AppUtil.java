package unnamed;

/** AppletUtils under the name most callers use. */
public class AppUtil extends AppletUtils {}
