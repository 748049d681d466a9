import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite over a strip of equally sized frames placed side by side in one image.
 */
public class Animation
{
   private Image image;
   private int frameWidth;
   private int frameHeight;
   private int frameCount;
   private int frame;
   private boolean stopped;
   // Top-left corner of the frame on screen
   private int left;
   private int top;

   public Animation(Image image, int frameWidth, int frameHeight)
   {
      this.image = image;
      this.frameWidth = frameWidth;
      this.frameHeight = frameHeight;
      // Integer division drops leftover columns: a 50-pixel strip of 16-pixel frames gives 3
      // frames, and its last 2 columns are never shown.
      frameCount = image.getWidth() / frameWidth;
   }

   public void setFrame(int frame)
   {
      // The index is stored unchecked. The next advance brings any non-negative value back into
      // 0..frameCount-1 through the modulo.
      this.frame = frame;
   }

   /**
    * Steps to the next frame, back to 0 after the last, unless stopped
    */
   public void advance()
   {
      if (!stopped)
         frame = (frame + 1) % frameCount;
   }

   public void stopAnimation()
   {
      stopped = true;
   }

   public void startAnimation()
   {
      stopped = false;
   }

   /**
    * Places the centre of the frame at the given point
    */
   public void setPosition(int x, int y)
   {
      // Halves round down, so for an odd width of 7 at x 20 the left edge is 17 and column 20 is
      // the frame's middle one.
      left = x - frameWidth / 2;
      top = y - frameHeight / 2;
   }

   public int getWidth()
   {
      return frameWidth;
   }

   public int getHeight()
   {
      return frameHeight;
   }

   /**
    * Returns the index of the current frame; explosions and sparks count their run by it.
    */
   public int framesLeft()
   {
      return frame;
   }

   /**
    * Draws the current frame only. The clip is set to the frame, whatever the caller left, and the
    * caller's clip is put back afterwards.
    */
   public void paint(Graphics g)
   {
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      // Without this clip the neighbouring frames of the strip would be drawn beside the current
      // one.
      g.setClip(left, top, frameWidth, frameHeight);
      // The whole strip is shifted left so the current frame lands on the clip: frame 2 of width
      // 16 at left 40 draws the strip at 8, putting columns 32..47 at 40..55.
      g.drawImage(image, left - frame * frameWidth, top, Graphics.TOP | Graphics.LEFT);
      // This must come after the draw, or the frame would be cut to the caller's clip instead.
      g.setClip(clipX, clipY, clipWidth, clipHeight);
   }
}
