package unnamed;

/** TimerRegistry under the name GroupChatStateListener uses. */
public class TimerPool extends TimerRegistry {}
