/*
 * Holds four feature flags with defaults, which onIntValue sets from matching int settings. A
 * value of exactly 1 turns a flag on and any other value turns it off. String settings are
 * ignored.
 */
package unnamed;

import base.module.Protocol;

public class ClientSettings
{
	public boolean publicMsgInPPEnabled = true;
	public boolean soundInPPEnabled = false;
	public boolean standAloneSBoxEnabled = false;
	public boolean globalSoundEnabled = true;
	
	public void onStringValue(Protocol protocol, byte command, String value)
	{
		
	}
	
	public void onIntValue(Protocol protocol, byte command, int value)
	{
		// Keys are tested in order, so at most one flag changes per call; a command matching none
		// of them leaves every flag as it was.
		if (AppletConfig.matchesIntKey(command, protocol, "publicMsgInPP"))
		{
			publicMsgInPPEnabled = value == 1;
		}
		else if (AppletConfig.matchesIntKey(command, protocol, "soundInPP"))
		{
			soundInPPEnabled = value == 1;
		}
		else if (AppletConfig.matchesIntKey(command, protocol, "standAloneSBox"))
		{
			standAloneSBoxEnabled = value == 1;
		}
		else if (AppletConfig.matchesIntKey(command, protocol, "globalSound"))
		{
			globalSoundEnabled = value == 1;
		}
		
	}

}
