package unnamed;

import base.module.Protocol;

/**
 * Sound settings from the applet config.
 */
public class SoundSettings {
	/**
	 * Sound allowed by the server ("soundEnabled"); SoundToggle switches all channels by it.
	 */
	public boolean enabled = true;
	/**
	 * Whether sound is on now, as the channel menu shows it; set together with enabled.
	 */
	public boolean soundOn = true;

	public void applyConfig(Protocol p, byte key, int value) {
		// Only the value 1 turns sound on. Any other value turns both flags off, and other keys
		// change nothing.
		if (AppletConfig.matchesIntKey(key, p, "soundEnabled"))
			enabled = soundOn = value == 1;
	}

	/**
	 * No sound setting comes as a string.
	 */
	public void applyConfig(Protocol p, byte key, String value) {
	}
}
