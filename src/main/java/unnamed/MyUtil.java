package unnamed;

/** AppletUtils under the name PaparazziSprite uses. */
public class MyUtil extends AppletUtils {}
