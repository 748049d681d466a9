import javax.microedition.lcdui.Graphics;

public class MovingObject
{
   public static final int DIR_LEFT = 0;
   public static final int DIR_RIGHT = 1;
   public static final int DIR_UP = 2;
   public static final int DIR_DOWN = 3;
   public static final int DIR_UP_LEFT = 4;
   public static final int DIR_UP_RIGHT = 5;
   public static final int DIR_DOWN_LEFT = 6;
   public static final int DIR_DOWN_RIGHT = 7;
   public static final int SCORE_BIG = 10000;
   public static final int SCORE_MED = 1000;
   public static final int SCORE_SMALL = 5000;
   public Animation sprite;
   public int x;
   public int y;
   public int z;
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
      // Here y is the horizontal and z the vertical coordinate, and the sprite is centred on them.
      // The bounds are the sprite size placed around that centre, so a 10-wide sprite at y=20
      // spans 15 to 25.
      sprite.setPosition(y, z);
      boundWidth = sprite.getWidth();
      boundHeight = sprite.getHeight();
      boundX = y - boundWidth / 2;
      boundY = z - boundHeight / 2;
   }

   /**
    * Move object to given coordinates
    * 
    * @param y horizontal position
    * @param z vertical position
    */
   public void setPosition(int y, int z)
   {
      this.y = y;
      this.z = z;
      updateBounds();
   }

   /**
    * Move object by given offsets
    */
   public void move(int dy, int dz)
   {
      y += dy;
      z += dz;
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
         // DIR_LEFT adds to y and DIR_RIGHT subtracts from it; the diagonal cases follow the same
         // sign rule.
         case DIR_LEFT:
            y += speed;
            break;

         case DIR_RIGHT:
            y -= speed;
            break;

         case DIR_UP:
            z -= speed;
            break;

         case DIR_DOWN:
            z += speed;
            break;

         case DIR_UP_LEFT:
            y -= speed;
            z -= speed;
            break;

         case DIR_UP_RIGHT:
            y += speed;
            z -= speed;
            break;

         case DIR_DOWN_LEFT:
            y += speed;
            z += speed;
            break;

         case DIR_DOWN_RIGHT:
            y -= speed;
            z += speed;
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
