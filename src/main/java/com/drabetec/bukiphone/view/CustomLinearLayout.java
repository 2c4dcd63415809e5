/*
 * A LinearLayout whose onDraw scales its canvas about the view's centre by scaleFactor, which is
 * 1.2 by default; setScaleBoth changes the factor and requests a redraw.
 */
package com.drabetec.bukiphone.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class CustomLinearLayout extends LinearLayout {
	
	public  CustomLinearLayout(Context context) {
        super(context);
    }
	
	 public CustomLinearLayout(Context context, AttributeSet attrs)
     {
     super(context, attrs);
     }
	
	 private float scaleFactor = 1.2f;

	
	 @Override
	 protected void onDraw(Canvas canvas)
	 {
	     int pivotX = getWidth() / 2;
	     int pivotY = getHeight() / 2;
	     
	     // Scaling about the centre keeps the midpoint fixed: on a 200-pixel-wide view at 1.2, a
	     // point at x=0 moves to 100 + 1.2 × (0 − 100) = −20.
	     canvas.scale(scaleFactor, scaleFactor, pivotX, pivotY);
	     super.onDraw(canvas);
	 }

	 public void setScaleBoth(float scale)
	 {
	     this.scaleFactor = scale;
	     invalidate();
	 }

	 

}
