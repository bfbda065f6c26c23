/*
 * A view that fills its whole area with one solid, anti-aliased colour. It starts as LIGHT_COLOR,
 * and setColor swaps the paint's colour. No other state is kept.
 */
package ca.ralravio.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public final class ColorSwatchView extends View {
   public static final int LIGHT_COLOR;
   public static final int DARK_COLOR;
   private Paint paint;

   public ColorSwatchView(Context context) {
      super(context);
      this.paint = new Paint();
      this.paint.setAntiAlias(true);
      this.paint.setColor(LIGHT_COLOR);
   }

   /**
    * Only the paint changes here, so the new colour shows the next time the view is drawn.
    */
   public final void setColor(int color) {
      Paint paint = this.paint;
      if(paint != null) {
         paint.setColor(color);
      }

   }

   @Override
   protected final void onDraw(Canvas canvas) {
      // Drawing from (0,0) to the current width and height covers every pixel of the view.
      canvas.drawRect(0.0F, 0.0F, this.getWidth(), this.getHeight(), this.paint);
   }

   static {
      // An alpha of 255 makes both colours fully opaque.
      LIGHT_COLOR = Color.argb(255, 235, 235, 235);
      DARK_COLOR = Color.argb(255, 21, 21, 21);
   }
}
