package unnamed;

/** TimerRegistry under the name GroupChatClosure4 uses. */
public class TimerPool extends TimerRegistry {}
