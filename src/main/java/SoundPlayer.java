import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

public class SoundPlayer
{
   private Sound gameSound;
   private Sound menuSound;
   private ZeppelinAttack app;
   private volatile int currentPriority;

   /**
    * Tone data for sound A
    */
   private static final byte[] soundDataA =
   {
      2, 74, 58, -128, 64, 0, -13, 72, 34, -61, 
      76, 53, 2, -84, 34, -64, 0
   };

   /**
    * Tone data for sound B
    */
   private static final byte[] soundDataB = 
   {
      2, 74, 58, -128, 64, 1, 82, 72, 45, 2, 
      113, 73, 24, 32, -44, 18, 114, 0, 0
   };

   /**
    * Tone data for sound C
    */
   private static final byte[] soundDataC = 
   {
      2, 74, 58, -128, 64, 0, -46, -56, 49, 3,
      -112, 35, 18, -80, 0
   };

   /**
    * Tone data for sound D
    */
   private static final byte[] soundDataD = 
   {
      2, 74, 58, 64, 4, 0, -125, 28, -125, 72,
      73, 86, 32, -46, 18, 85, 8, 52, -61, 72,
      73, 86, 28, 65, 84, 21, 98, 12, 33, 36,
      -40, -125, 8, 73, 52, 32, -61, 12, 33, 36,
      -40, 105, 4, -48, 77, -120, 52, -124, -107, 98,
      13, 33, 37, 80, -125, 76, 52, -124, -107, 97,
      -60, 21, 65, 86, 32, -78, 18, 69, -120, 44,
      -124, -111, 66, 11, 48, -78, 18, 69, -122, 16,
      69, 4, 88, 0
   };

   /**
    * Tone data for sound E
    */
   private static final byte[] soundDataE = 
   {
      2, 74, 58, 64, 4, 0, 29, 28, -125, 76, 
      73, 86, 28, 98, -120, -79, 39, 24, 97, -123, 
      88, -125, 76, 0
   };

   SoundPlayer()
   {
      currentPriority = 0;
      app = ZeppelinAttack.instance;
   }

   /**
    * Plays game sound with given priority
    * 
    * @param priority sound priority
    * @param soundData sound data to init play
    */
   private void playGameSound(int priority, byte[] soundData)
   {
      if(!ZeppelinCanvas.soundsEnabled)
         return;
      try
      {
         // State 0 is taken as playing. A stopped or absent sound is rebuilt and plays at once
         // whatever its priority; a sound still playing is only replaced by a higher priority one.
         if(gameSound == null || gameSound.getState() != 0)
         {
            gameSound = new Sound(soundData, 1);
            // Integer division turns volume into steps of 10, so volumes 0–9 give gain 0 and
            // volume 55 gives 60.
            gameSound.setGain((ZeppelinCanvas.soundVolume / 10) * 12);
            gameSound.play(1);
            currentPriority = priority;
         } else
         if(priority > currentPriority)
         {
            gameSound.stop();
            gameSound.init(soundData, 1);
            gameSound.setGain((ZeppelinCanvas.soundVolume / 10) * 12);
            gameSound.play(1);
            currentPriority = priority;
         }
      }
      catch(Exception exc)
      {
         // If playback fails the priority resets, so the next sound of any priority can start.
         currentPriority = 0;
      }
   }

   /**
    * Plays menu player with given sound
    * 
    * @param soundData sound data to init play
    */
   private void playMenuSound(byte[] soundData)
   {
      if(!ZeppelinCanvas.musicEnabled)
         return;
      try
      {
         if(menuSound == null || menuSound.getState() != 0)
         {
            if(menuSound != null)
               menuSound.release();
            menuSound = new Sound(soundData, 1);
            menuSound.setGain((ZeppelinCanvas.musicVolume / 10) * 12);
            // The menu sound is started with play(0) while effects use play(1), and it is only
            // started when nothing is already playing.
            menuSound.play(0);
         }
      }
      catch(Exception exc)
      {
         currentPriority = 0;
      }
   }

   /**
    * Sets new gain from the music volume setting for sound
    * currently played by menuSound
    * 
    * @param volume new volume to apply
    */
   public void setVolume(int volume)
   {
      // The volume argument is ignored; the gain is always taken from ZeppelinCanvas.musicVolume.
      if(menuSound != null)
         menuSound.setGain((ZeppelinCanvas.musicVolume / 10) * 12);
   }

   /**
    * Activates vibration for 300 ms
    */
   void vibrate()
   {
      if(ZeppelinCanvas.vibrationEnabled)
         try
         {
            DeviceControl.startVibra(100, 300L);
         }
         catch(Exception exc) {}
   }

   /**
    * Stops all sounds
    */
   void restart()
   {
      stopAll();
   }

   /**
    * Does nothing
    */
   void noop()
   {
   }

   /**
    * Stop all sounds immediately
    */
   void stopAll()
   {
      if(gameSound != null)
         gameSound.stop();
      try
      {
         if(menuSound != null)
         {
            menuSound.stop();
            // The menu sound is released after stopping so the next playMenuSound builds a new one.
            menuSound.release();
            menuSound = null;
         }
      }
      catch(Exception exc) {}
   }

   /**
    * Releases the game sound
    */
   void releaseGame()
   {
      try
      {
         if(gameSound != null)
         {
            gameSound.stop();
            gameSound.release();
            gameSound = null;
         }
      }
      catch(Exception exc) { }
   }

   /**
    * Stops all sounds and plays sound A
    */
   void playBlockSound()
   {
      // Stopping and releasing first leaves gameSound null, so the priority check never applies
      // and this sound always starts.
      stopAll();
      releaseGame();
      playGameSound(1, soundDataA);
   }

   /**
    * Stops all sounds and plays sound B
    */
   void playGameOverSound()
   {
      stopAll();
      releaseGame();
      playGameSound(1, soundDataB);
   }

   /**
    * Stops all sounds and plays sound A
    */
   void playCrashSound()
   {
      stopAll();
      releaseGame();
      playGameSound(1, soundDataA);
   }

   /**
    * Stops all sounds and plays sound C
    */
   void playBonusSound()
   {
      stopAll();
      releaseGame();
      playGameSound(1, soundDataC);
   }

   /**
    * Plays sound D on the menu player
    */
   void playMenuMusic()
   {
      playMenuSound(soundDataD);
   }

   /**
    * Plays sound E on the menu player
    */
   void loadSoundB()
   {
      playMenuSound(soundDataE);
   }
}
