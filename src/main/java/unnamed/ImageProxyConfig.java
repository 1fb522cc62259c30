/*
 * Keeps image-proxy settings that are filled from configuration keys, and chooses one proxy at
 * random on each request.
 */
package unnamed;

import base.ResourceLoadingConfig$ArrayOutOfBoundsException;
import base.module.Protocol;

public class ImageProxyConfig {
	
	
	public String[] imgProxies = null;
	public String serverId = "";
	private int index = -1;
	
	public void applyConfig(Protocol protocol, byte conf, String string) {
		if(AppletConfig.matchesStringKey(conf, protocol, "imgProxyList")) {
			// Null or blank input clears the list, instead of leaving an array that holds one
			// empty entry.
			if(string != null && string.trim().length() > 0) {
				imgProxies = string.split(",");
			} else {
				imgProxies = null;
			}
		}
		if(AppletConfig.matchesStringKey(conf, protocol, "serverId")) {
			serverId = string;
		}
	}
	
	public void applyIntConfig(Protocol protocol, byte conf, int value) {
		
	}
	
	public String pickImgProxy() {
		try {
			if(hasImgProxies()) {
				// Uniform pick: Math.random() lies in [0,1), so with 3 proxies the floor of 3*r is
				// 0, 1 or 2 and stays in range.
				return imgProxies[(int)Math.floor(imgProxies.length * Math.random())];
			}
			return null;
		} catch (ResourceLoadingConfig$ArrayOutOfBoundsException e) {
			return null;
		}
	}
	
	public boolean hasImgProxies() {
		try {
			if(imgProxies == null || imgProxies.length <= 0) {
				return false;
			}
			return true;
		} catch (ResourceLoadingConfig$ArrayOutOfBoundsException e) {
			return false;
		}
	}
}
