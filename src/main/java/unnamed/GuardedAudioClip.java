/*
 * AudioClip wrapper that forwards play, loop and stop to a clip that may be null, gating play and
 * loop on the chat's sound settings. stop is not gated by those settings, so a looping clip can
 * still be stopped after sound is turned off.
 */
package unnamed;

import base.AudioClipWrapperException;
import base.GroupChat;

import java.applet.AudioClip;

public class GuardedAudioClip implements AudioClip{
    private final GroupChat chat;
    private final AudioClip clip;
    private final String fileName;
    public GuardedAudioClip(GroupChat chat, AudioClip clip, String fileName) {
      this.chat = chat;
      this.clip = clip;
      this.fileName = fileName;
    }
    
    @Override
    public void play()
    {
      if(clip!=null && isPlayable())clip.play();
    }
    
    // the "ding.au" sound is played even when other sounds are off
    private final boolean isPlayable()
    {
      return chat.appletConfig.soundSettings.enabled || fileName.equals("ding.au");
    }
    
    @Override
    public void loop()
    {
      if(clip!=null && isPlayable())clip.loop();
    }
    
    @Override
    public void stop()
    {try{
      if(clip!=null)clip.stop();
    }catch(AudioClipWrapperException a)
    {}
    }
  }
