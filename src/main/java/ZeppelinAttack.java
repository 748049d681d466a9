/*
 * MIDlet that creates the shared static state: sound player, game canvas and splash image. It also
 * supplies static helpers for the canvases: level-based tuning values, image-index lookups, random
 * numbers, and text drawing with a bitmap font that clips a strip image to one glyph at a time.
 * startApp gives the canvas to the display both as a serial callback and as the current screen.
 * The text and message-box helpers read the static images field, so they need it loaded first.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class ZeppelinAttack extends MIDlet
{
   /**
    * Set in the constructor and cleared in quitApp after notifyDestroyed; other classes use it to
    * reach the Display.
    */
   static ZeppelinAttack instance; // Singleton
   /**
    * A character's position here is its glyph index: index t lies in glyphWidths row t/13, column
    * t%13, so 'n' (13) is row 1, column 0. Space and uppercase letters are absent and become
    * 3-pixel gaps.
    */
   static final String fontChars = "abcdefghijklmnopqrstuvwxyz!\"$%+,-./:;<=>?*0123456789"; // Characters available in the bitmap font
   static final String digitChars = "0123456789";  // Characters available in the digit font
   static final String keyA = "A"; // Mnemonic constants
   static final String keyB = "B";
   static final String keyC = "C";
   static final int maxHeight = 40;
   static final int tileSize = 36;
   static final int stateIntro = 3;
   static final int frameCount = 17;
   static final int stateMenu = 0;             // Game state
   static final int statePlaying = 1;
   static final int statePaused = 2;
   static final int stateGameOver = 3;
   static final int stateScores = 4;
   static final int stateSettings = 3;
   static final String APP_NAME = "ZeppelinAttack";
   static GameImages images;
   static final Random random = new Random();  // Shared random generator
   static int loadProgress = 0;
   /**
    * GameImages overwrites both values at the start of each load.
    */
   static int loadTotal = 1;
   static Image splash;
   static ZeppelinCanvas canvas;
   static ZeppelinCanvas game;
   static SoundPlayer sounds;
   static boolean canContinue;
   static boolean soundOn;
   static int livesLeft;
   static int score;
   static int level;
   private int lives; 
   static final String appTitle = "ZeppelinAttack";
   static final String localeCode = "en";
   static final String msgWait = "wait please...";
   static final String cmdContinue = "continue";
   static final String cmdNewGame = "new game";
   static final String cmdSettings = "settings";
   static final String cmdInstructions = "instructions";
   static final String cmdExit = "exit";
   static final String cmdTopScore = "top score";
   static final String msgSuccess = "success!";
   static final String msgOutOfAmmo = "out of ammo!";
   static final String msgLifeLost = "life lost!";
   static final String msgGameOver = "game over!";
   static final String msgTimeOut = "time out!";
   static final String msgPaused = "paused";
   static final String msgPressAnyKey = "press any key";
   static final String msgPressFire = "press fire key";
   static final String labelVibration = "vibration";
   static final String labelMusic = "music";
   static final String labelMusicVol = "music vol.";
   static final String labelSounds = "sounds";
   static final String labelSoundsVol = "sounds vol.";
   static final String cmdSave = "save";
   static final String labelOn = "on";
   static final String labelOff = "off";
   static final String msgEnterName = "Enter name";
   static final String storyText = "you are zeppelin pilot and you must land in next few minutes. but there are several obstacles in your way. destroy them all in time! you must also take care of enemies shooting on you from ground or planes. you can make your life easier by picking bonus items that will improve your shooting ability, increase level time or lifes. hurry up! time is ticking away...NNcontrols:Nleft,4/right,6-slow down/speed upNfire,5-drop bombNNred bar on top of screen shows remaining level time. overheating of your engines is showed by cyan bar. numeric value on left is your actual score. it is followed by number of lives and actual level. number of bombs you can drop at one time is showed with bomb icons. last number shows remaining bombs onboard.";
   static final int floorRows = 12;
   static final int floorCols = 3;
   // Glyph widths of the bitmap font, 13 glyphs per row
   static final int[][] glyphWidths = {{8,8,8,8,8,8,8,8,5,8,8,8,12},{8,8,8,8,8,8,8,8,8,12,8,8,8},{5,7,8,13,7,4,7,4,9,4,4,6,7},{6,8,7,8,6,8,8,8,8,8,8,8,8}};
   static final String deviceKey = "nokia";

// Screen constants
   static final int SCREEN_H = 65;
   static final int SCREEN_W = 96;

   public ZeppelinAttack() throws Exception 
   {
      super();
      
      // This must precede the SoundPlayer construction, because SoundPlayer's constructor reads
      // ZeppelinAttack.instance.
      instance = this;
      try
      {
         splash = Image.createImage("/x.png");
      }
      catch(Exception exc)
      {
         // A missing or unreadable splash leaves it null, so any code drawing it must check for
         // null.
         splash = null;
      }
      // Load resources
      sounds = new SoundPlayer();
      sounds.playMenuMusic();
      // Init variables
      canContinue = false;
      game = new ZeppelinCanvas();
      ZeppelinCanvas.loadSettings();
   }

   /**
    * Returns image index that matches code from background
    * area.
    * 
    * @param code background code
    */
   public int getFloorImage(int code)
   {
      // Codes are two digits, tens 1 to 4 and units 1 to 3, and map to consecutive indexes 5 +
      // (tens-1)*3 + (units-1). For example, 32 gives 5+6+1 = 12. Any other code falls back to 5,
      // the same as 11.
      switch(code)
      {
         case 11: return 5;
         case 12: return 6;
         case 13: return 7;
         case 21: return 8;
         case 22: return 9;
         case 23: return 10;
         case 31: return 11;
         case 32: return 12;
         case 33: return 13;
         case 41: return 14;
         case 42: return 15;
         case 43: return 16;
         default: return 5;
      }
   }

   /**
    * Returns image index for shot type
    * 
    * @param type shot type
    */
   public int getShotImage(int type)
   {
      // Types 0 and 3, and any value not listed, share index 21.
      switch(type)
      {
         case 1: return 19;
         case 2: return 20;
         case 0:
         case 3: return 21;
      }
      return 21;
   }

   /**
    * Puts game flow to next level, wrapping back to 1 after 15
    */
   void nextLevel()
   {
      // Level 15 wraps to 1, and a level of 0 or below simply increments.
      if (level < 15)
         level++;
      else
         level = 1;
   }

   /**
    * Returns level time limit
    */
   int getTimeLimit() 
   {
      return 90000;
   }

   /**
    * Returns time taken off enemy countdowns per frame
    */
   int getTimeStep()
   {
      return 40;
   }

   /**
    * Returns max in-level score
    */
   int getMaxScore()
   {
      return 45;
   }

   /**
    * Returns spawn rate for current level
    */
   int getSpawnRate()
   {
      // Levels up to 5 give 2, 6 to 10 give 3 and above give 4; 0 or below also gives 2.
      if (level <= 5)
         return 2;
      else if (level <= 10)
         return 3;
      else
         return 4;
   }

   /**
    * Returns bomb count for current level
    */
   int getBombCount()
   {
      // This uses strict comparisons, so level 5 already gives 3 bombs while getSpawnRate still
      // returns 2 for it.
      if (level < 5)
         return 2;
      else if (level < 10)
         return 3;
      else
         return 4;
   }

   /**
    * Returns relative speed coefficient for current level
    */
   int getEnemySpeed()
   {
      // The value falls as the level rises: 15 up to level 5, 10 up to level 10, then 5.
      if (level <= 5)
         return 15;
      else if (level <= 10)
         return 10;
      else
         return 5;
   }

   /**
    * Reduces the amount by a level-dependent step, never
    * returning less than zero
    */
   int applyDrag(int amount)
   {
      // Level remainder 0 subtracts 4, remainder 1 subtracts 2, and remainder 2 keeps the amount;
      // each case clamps at 0. At level 4, applyDrag(3) gives 1; at level 6 it gives 0. A negative
      // level has a negative remainder and takes the default branch.
      switch (level % 3)
      {
         case 0: return (amount - 4) >= 0 ? (amount - 4) : 0;
         case 1: return (amount - 2) >= 0 ? (amount - 2) : 0;
         case 2: return amount >= 0 ? amount : 0; // Fixed value remaining
         default: return amount >= 0 ? amount : 0; // Fixed value remaining
      }
   }

   public void startApp()
   {
      // callSerially runs the canvas's run method after pending repaints, so ZeppelinCanvas must
      // be Runnable; setCurrent then shows it.
      Display.getDisplay(instance).callSerially(game);
      Display.getDisplay(instance).setCurrent(game);
   }

   public void pauseApp()
   {
   }

   public void destroyApp(boolean unconditional)
   {
      System.err.println("X.destroyApp() - in");
      // Sounds are stopped before the reference is dropped, so no player keeps playing once the
      // MIDlet is gone.
      sounds.stopAll();
      sounds = null;
      // Before shutdown the game is saved through gameCanvas, but only if one exists.
      if (gameCanvas != null)
         gameCanvas.saveGame(true);
      game = null;
      gameCanvas = null;
      System.gc();
      System.err.println("X.destroyApp() - out");
   }

   static GameCanvas gameCanvas;
   /**
    * Reused by every fillRectPoly call, so no arrays are allocated per fill.
    */
   private static int []polyX = new int[4]; // Helper arrays for direct-polygon fill
   private static int []polyY = new int[4];

   public static void quitApp()
   {
      System.err.println("X.quitApp() - in");
      // destroyApp is called through instance, so instance is cleared only after notifyDestroyed.
      instance.destroyApp(true);
      instance.notifyDestroyed();
      instance = null;
      System.err.println("X.quitApp() - out");
   }

   /**
    * Saves the clip, clips to the target rectangle and fills it as a four-corner polygon through
    * DirectGraphics, then restores the clip. DirectGraphics takes an ARGB colour, so the top byte
    * can make the fill translucent, as drawMessageBox does with 0x55333333.
    */
   static void fillRectPoly(Graphics graphics, int x, int y, int width, int height, int color)
   {
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      // setClip replaces, and does not intersect, the caller's clip, so the fill covers the whole
      // rectangle whatever clip was set before.
      graphics.setClip(x, y, width, height);
      polyX[0] = x;
      polyX[1] = x + width;
      polyX[2] = x + width;
      polyX[3] = x;
      polyY[0] = y;
      polyY[1] = y;
      polyY[2] = y + height;
      polyY[3] = y + height;
      DirectUtils.getDirectGraphics(graphics).fillPolygon(polyX, 0, polyY, 0, 4, color);
      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   static final int randomUpTo(int limit)                 // Returns random number between -limit and limit
   {
      // Java's % keeps the sign of the dividend, so the result lies between -limit and limit. A
      // limit of 0 always gives 0, and a limit of -1 divides by zero.
      return (random.nextInt() % (limit+1));
   }

   static final byte randomByte(int limit)      // Returns non-negative random number up to limit
   {
      // The byte cast wraps values above 127, for example 200 becomes -56, so the result stays
      // non-negative only for limits up to 127.
      return (byte) Math.abs(randomUpTo(limit));
   }

   static Image loadImage(String path)
   {
      Image image = null;
      try
      {
         image = Image.createImage(path);
      }
      catch(IOException exc)
      {
         System.out.println(exc.getMessage());
      }
      return image;
   }

   static void drawMessageBox(Graphics g, String text, boolean active, int screenWidth, int screenHeight, int x, int y)
   {
      int boxW = textWidth(text); // Add margins
      boxW += 10;
      // The box is boxW+25 wide and 25 high, centred in the given area offset by x and y. For text
      // 40 pixels wide, boxW is 50 and the box is 75 wide; on a 96-wide screen with x 0, boxX is
      // (96-75)/2 = 10.
      int boxX = x + ((screenWidth - (boxW + 25)) / 2);
      int boxY = y + ((screenHeight - 25) / 2);

      // The shadow is drawn first, offset by 4 pixels, so the opaque box then covers all of it
      // except a 4-pixel strip on the right and bottom.
      fillRectPoly(g, boxX + 4, boxY + 4, boxW + 25, 25, 0x55333333);
      g.setColor(0x00303030);             // Dark gray for contrast
      g.fillRect(boxX, boxY, boxW + 25, 25);
      g.setColor(0x00ffffff);
      // The active flag chooses one of two bitmaps drawn at the box's top-left corner, and the
      // text starts 31 pixels to its right.
      g.drawImage(active ? images.getBitmap(31) : images.getBitmap(32), boxX, boxY, Graphics.TOP | Graphics.LEFT);
      g.setColor(0);
      g.drawRect(boxX, boxY, boxW + 25, 25);
      drawText(text, boxX + 31, boxY + 7, g);
      System.gc();
   }

   static final int textWidth(String text)  // Get actual width of string using the glyph width table
   {
      int width = 0;                         // Pixel width to allow for horizontal centering etc
      for(int i=0; i < text.length(); i++)
      {
         int t = fontChars.indexOf(text.charAt(i));
         if (t < 0)
            width += 3;     // Space size is fixed
         else
         {
            // Each glyph adds its width minus 1 because drawText overlaps neighbouring glyphs by
            // one pixel, so this width matches what drawText draws.
            width += glyphWidths[t/13][t%13] - 1;
         }
      }
      return width;
   }

   static final void drawTextCentered(String text, int y, Graphics g, Canvas canvas)    // Horizontal align in middle of screen
   {
      // Odd leftover space is rounded down, placing the text one pixel further left.
      drawText(text, (canvas.getWidth() - textWidth(text)) / 2, y, g);
   }

   static final void drawTextLeft(String text, int y, Graphics g, Canvas canvas)
   {
      drawText(text, 3, y, g);
   }

   static final void drawTextRight(String text, int y, Graphics g, Canvas canvas)
   {
      // The 3-pixel right margin mirrors drawTextLeft's left margin of 3.
      drawText(text, canvas.getWidth() - textWidth(text) - 3, y, g);
   }

   static final void drawText(String text, int x, int y, Graphics g)
   {
      // The font bitmap holds four rows of glyphs, each tileSize/3 = 12 pixels tall. A glyph's x
      // offset within its row is the sum of the widths before it. For 'c' (index 2), the offset is
      // 8+8 = 16, the clip is 8 wide, and the image is drawn at x-16.
      Image image = images.getBitmap(23);
      int offsettile;
      int t;
      for(int i=0; i < text.length(); i++)
      {
         t = fontChars.indexOf(text.charAt(i));
         if (t < 0)
            x += 3;         // Space tile width
         else
         {
            int row = (t / 13);
            t %= 13;
            // The Graphics clip is left set to the last glyph after the loop, so callers drawing
            // afterwards must reset the clip themselves.
            g.setClip(x, y, glyphWidths[row][t], tileSize/3);
            offsettile = 0;
            for (int tt = 0; tt < t; tt++)
               offsettile += glyphWidths[row][tt];
            g.drawImage(image, x-offsettile, y-row*(tileSize/3), Graphics.TOP | Graphics.LEFT);
            x += glyphWidths[row][t]-1;
         }
      }
   }

   static final void drawDigits(String text, int x, int y, Graphics g)   // Draws digits using the digit font
   {
      // The digit bitmap holds digits at a fixed 6-pixel pitch, 7 pixels tall, so '3' is drawn
      // from offset 18. Any non-digit just advances 3 pixels.
      Image image = images.getBitmap(26);
      int t;
      for(int i=0; i < text.length(); i++)
      {
         t = digitChars.indexOf(text.charAt(i));
         if (t < 0)
            x += 3;   // Skip '-' etc
         else
         {
            g.setClip(x, y, 6, 7);
            g.drawImage(image, x-(t*6), y, Graphics.TOP | Graphics.LEFT);  // Draw image shifted by 6 pixels per digit
            x += 6;
         }
      }
   }
}
