/*
 * Stand-in for the Nokia UI API's Sound, which no package registry serves. There is no speaker
 * here: it keeps the state a player would have and reports each start on System.err.
 */
package com.nokia.mid.sound;

public class Sound
{
   public static final int SOUND_PLAYING = 0;
   public static final int SOUND_STOPPED = 1;

   private byte[] data;
   private int state = SOUND_STOPPED;
   private int gain;

   public Sound(byte[] data, int type)
   {
      init(data, type);
   }

   public void init(byte[] data, int type)
   {
      this.data = data;
      state = SOUND_STOPPED;
   }

   public void play(int loops)
   {
      // Stays playing until stop or release, unlike a real player, which stops when playback ends.
      state = SOUND_PLAYING;
      System.err.println("Sound.play(" + loops + ") - " + data.length + " bytes, gain " + gain);
   }

   public void stop()
   {
      state = SOUND_STOPPED;
   }

   public void release()
   {
      stop();
      data = null;
   }

   public int getState()
   {
      return state;
   }

   public void setGain(int gain)
   {
      this.gain = gain;
   }
}
