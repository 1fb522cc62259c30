/*
 * Defines a callback that receives input text with its channel, frame and panel context plus four
 * flags, and returns a boolean.
 */
package base;

import java.awt.Frame;

public interface ChatCommantInterceptor {
	
	public boolean visitMe (final GroupChat channel, final PrivateFrameParent channelParent, final Frame hostFrame, final TextPanel textPanel, String text, 
			final boolean onlyPasteText, final boolean pipelineToChannel, final boolean forceEOL, final boolean linebreakOnlyInput);

}
