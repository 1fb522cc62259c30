/*
 * Chat command interceptor that answers a challenge line by running a derived command through the
 * text panel. It returns false, leaving the input to other handling, when the input is not a
 * challenge or the command holds a placeholder.
 */
package unnamed;

import base.ChallengeResponseCommandInterceptorException;
import base.ChatCommantInterceptor;
import base.GroupChat;
import base.PrivateFrameParent;
import base.TextPanel;

import java.awt.Frame;

public class ChallengeCommandInterceptor implements ChatCommantInterceptor {
  @Override
  public boolean visitMe(
      GroupChat chat, PrivateFrameParent pfp, Frame owner, TextPanel textPanel, String errorKeyAndParam, boolean addToKeyParam, boolean submit, boolean inputPanel, boolean hasRemoteApi)
  {
	  try{
    if (!errorKeyAndParam.startsWith("/challenge"))
      return false;
    // answers "/challenge <seed> <command>" with "/<command> <response>"
    String[] split = errorKeyAndParam.split(" ");
    long seed = Long.valueOf(split[1]);
    // The response is seed times 7 times the nick's hash code, with long overflow wrapping; for
    // example, seed 3 and hash 10 give 210.
    seed *= 7L * chat.getAppSession().getUserContext().getNick().hashCode();
    String command = split[2];
    // Commands containing the $1 placeholder are refused and left unhandled.
    if (command.contains("$1"))
      return false;
    textPanel.executeLink("/" + command + " " + seed);
    return true;
	  }catch(ChallengeResponseCommandInterceptorException c)
	  {
		  return false;
	  }
  }
}
