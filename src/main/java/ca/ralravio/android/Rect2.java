/*
 * Integer rectangle kept as a top-left corner plus a size, with the right and bottom edges
 * excluded by contains.
 */
package ca.ralravio.android;

public class Rect2 {
   public int left;
   public int top;
   public int width;
   public int height;

   /**
    * Grows on every side for positive dx: left 10 and width 20 with dx 2 become left 8 and width
    * 24.
    */
   void inset(int dx, int dy) {
      this.left -= dx;
      this.top -= dy;
      this.width += dx * 2;
      this.height += dy * 2;
   }

   public boolean contains(int x, int y) {
      return x >= this.left && x < this.left + this.width && y >= this.top && y < this.top + this.height;
   }

   public int centerX() {
      return this.left + this.width / 2;
   }

   /**
    * Checks only whether this rectangle's top-left corner lies inside r.
    */
   boolean containsCorner(Rect2 r) {
      return this.left >= r.left && this.left < r.left + r.width && this.top >= r.top && this.top < r.top + r.height;
   }

   public int centerY() {
      return this.top + this.height / 2;
   }

   public void set(int x, int y, int width, int height) {
      this.left = x;
      this.top = y;
      this.width = width;
      this.height = height;
   }
}
