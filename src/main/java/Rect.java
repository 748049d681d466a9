/**
 * Rectangle given by its edges; right and bottom lie just outside it.
 */
public class Rect
{
   public int left;
   public int top;
   public int right;
   public int bottom;

   public Rect(int left, int top, int right, int bottom)
   {
      set(left, top, right, bottom);
   }

   public void set(int left, int top, int right, int bottom)
   {
      this.left = left;
      this.top = top;
      this.right = right;
      this.bottom = bottom;
   }

   /**
    * Returns true when the two rectangles share at least one pixel
    */
   public boolean intersects(Rect rect)
   {
      // The tests are strict because right and bottom are exclusive. [0,10) and [10,20) only touch
      // and do not intersect.
      return left < rect.right && rect.left < right && top < rect.bottom && rect.top < bottom;
   }
}
