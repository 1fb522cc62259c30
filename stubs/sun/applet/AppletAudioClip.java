// Stand-in for sun.applet.AppletAudioClip (applet viewer internals, gone since JDK 9): a clip over java.applet.Applet.newAudioClip.
package sun.applet;

import java.applet.Applet;
import java.applet.AudioClip;
import java.net.URL;

public class AppletAudioClip implements AudioClip {

	private final AudioClip clip;

	public AppletAudioClip(URL url) {
		clip = Applet.newAudioClip(url);
	}

	@Override
	public void play() {
		clip.play();
	}

	@Override
	public void loop() {
		clip.loop();
	}

	@Override
	public void stop() {
		clip.stop();
	}
}
