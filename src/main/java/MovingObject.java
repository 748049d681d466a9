import javax.microedition.lcdui.Graphics;

public class MovingObject
{
   public static final int DIR_RIGHT = 0;
   public static final int DIR_LEFT = 1;
   public static final int DIR_UP = 2;
   public static final int DIR_DOWN = 3;
   public static final int DIR_UP_LEFT = 4;
   public static final int DIR_UP_RIGHT = 5;
   public static final int DIR_DOWN_RIGHT = 6;
   public static final int DIR_DOWN_LEFT = 7;
   public static final int SCORE_BIG = 10000;
   public static final int SCORE_MED = 1000;
   public static final int SCORE_SMALL = 5000;
   public Animation sprite;
   public int imageId;
   public int x;
   public int y;
   // Horizontal width of object
   public int width;
   public int speed;
   public int delay;
   private int tickCounter;
   public int direction;
   public boolean visible;
   public int hp;
   public boolean active;
   public int frame;
   public boolean hit;
   public boolean dead;
   public boolean exploded;
   public boolean shooting;
   public boolean landed;
   public boolean bombed;
   public boolean blinking;
   public boolean flying;
   public boolean falling;
   public boolean paused;
   public boolean collidable;
   public boolean animated;
   public boolean blocked;
   public int boundX;
   public int boundY;
   public int boundWidth;
   public int boundHeight;
   private Rect hitBox = new Rect(0, 0, 0, 0);
   private Rect bodyBox = new Rect(0, 0, 0, 0);

   public MovingObject() 
   {
      reset();
      width = 13; // default
   }

   public void reset()
   {
      sprite = null;
      visible = false;
      speed = 1;
      delay = 0;
      tickCounter = 0;
      hp = 0;
      active = false;
      frame = 0;
      hit = false;
      dead = false;
      exploded = false;
      shooting = false;
      landed = false;
      bombed = false;
      blinking = false;
      flying = false;
      falling = false;
      collidable = false;
      paused = false;
      animated = false;
      blocked = false;
   }

   public void paint(Graphics g)
   {
      // Only objects with hit set and a sprite are painted; all others draw nothing.
      if(!hit|| sprite == null)
      {
         return;
      } else
      {
         updateBounds();
         sprite.paint(g);
         return;
      }
   }

   /**
    * Set top frame to show when layers painted
    * 
    * @param frame frame to display
    */
   public void setFrame(int frame)
   {
      if(sprite != null)
         sprite.setFrame(frame);
   }

   /**
    * Stop updating the sprite
    */
   public void stopMoving()
   {
      if(sprite != null)
         sprite.stopAnimation();
   }

   /**
    * Start updating the sprite
    */
   public void startMoving()
   {
      if(sprite != null)
         sprite.startAnimation();
   }

   /**
    * Recalculates collision-detection bounds
    */
   public void updateBounds()
   {
      // The sprite is centred on x and y. The bounds are the sprite size placed around that
      // centre, so a 10-wide sprite at x=20 spans 15 to 25.
      sprite.setPosition(x, y);
      boundWidth = sprite.getWidth();
      boundHeight = sprite.getHeight();
      boundX = x - boundWidth / 2;
      boundY = y - boundHeight / 2;
   }

   /**
    * Move object to given coordinates
    * 
    * @param x horizontal position
    * @param y vertical position
    */
   public void setPosition(int x, int y)
   {
      this.x = x;
      this.y = y;
      updateBounds();
   }

   /**
    * Move object by given offsets
    */
   public void move(int dx, int dy)
   {
      x += dx;
      y += dy;
      updateBounds();
   }

   /**
    * Moves object by its speed according to its direction,
    * once every delay+1 calls
    */
   public void update()
   {
      // With delay 2 the object moves on every third call; tickCounter counts the calls that are
      // skipped.
      if(tickCounter < delay)
      {
         tickCounter++;
         return;
      }
      tickCounter = 0;
      switch(direction)
      {
         case DIR_RIGHT:
            x += speed;
            break;

         case DIR_LEFT:
            x -= speed;
            break;

         case DIR_UP:
            y -= speed;
            break;

         case DIR_DOWN:
            y += speed;
            break;

         case DIR_UP_LEFT:
            x -= speed;
            y -= speed;
            break;

         case DIR_UP_RIGHT:
            x += speed;
            y -= speed;
            break;

         case DIR_DOWN_RIGHT:
            x += speed;
            y += speed;
            break;

         case DIR_DOWN_LEFT:
            x -= speed;
            y += speed;
            break;
      }
      updateBounds();
   }

   /**
    * Collision detection
    * 
    * @param object Object to check against
    */
   boolean collidesWith(MovingObject object)
   {
      // A blinking object gets a smaller box, so it needs more overlap before a hit counts. The
      // shrink is 1 pixel a side for this object and 2 a side for the other.
      if(blinking)
         hitBox.set(boundX + 1, boundY, (boundX + boundWidth) - 2, boundY + boundHeight - 1);
      else
         hitBox.set(boundX, boundY, boundX + boundWidth, boundY + boundHeight);
      if(object.blinking)
         bodyBox.set(object.boundX + 2, object.boundY, (object.boundX + object.boundWidth) - 4, (object.boundY + object.boundHeight) - 2);
      else
         bodyBox.set(object.boundX, object.boundY, object.boundX + object.boundWidth, object.boundY + object.boundHeight);
      return hitBox.intersects(bodyBox);
   }
}
