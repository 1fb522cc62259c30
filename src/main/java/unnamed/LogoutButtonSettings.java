/*
 * Holds the logout button's configuration, filled one key at a time: string keys set the two
 * logout URLs and an int key sets whether the button is active. Keys that match none of these
 * leave the fields unchanged.
 */
package unnamed;

import base.LogoutButtonConfig$IOException;
import base.module.Protocol;

public class LogoutButtonSettings {
	public String logoutUrl = null;
	
	public String fotoLogoutUrl = null;
	
	public boolean active = false;
	
	public void setUrlConfig(Protocol p ,byte key, String value)
	{
		if (AppletConfig.matchesConstant(key, p, "APPLET_STRING_CONFIG_KEY", "logoutButtonLogoutURL"))
			logoutUrl = value; 
		else
		if (AppletConfig.matchesConstant(key, p, "APPLET_STRING_CONFIG_KEY", "logoutButtonFotologoutURL"))
			fotoLogoutUrl = value; 
    }
	
	public void setActiveConfig(Protocol p ,byte key, int value)
	{
		try{
		if (AppletConfig.matchesIntKey(key, p, "logoutButtonActive"))
			active = (value == 1); 
	   }catch(LogoutButtonConfig$IOException ex) {}
	}
}
