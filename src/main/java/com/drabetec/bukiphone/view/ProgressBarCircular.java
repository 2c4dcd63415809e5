/*
 * Draws an animated circular progress indicator in the colour given by android:background, while
 * the view's own background stays transparent. Each frame first grows a translucent disc by one
 * pixel, then hollows it from the centre into a ring. Once the ring is reached, loopCount rises
 * and a rotating arc spinner is drawn over it. onDraw calls invalidate every time, so a new frame
 * is requested after each one is drawn.
 */
package com.drabetec.bukiphone.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.RelativeLayout;

public class ProgressBarCircular extends RelativeLayout {

	/**
	 * The drawing colour, set by the overridden setBackgroundColor rather than used as the real
	 * background.
	 */
	int color = Color.parseColor("#1E88E5");
	float circleRadius = 0;
	float innerRadius = 0;
	int loopCount = 0;
	boolean expansionFinished = false;
	int sweepAngle = 1;
	int startAngle = 0;
	float rotation = 0;
	int baseAngle = 0;

	public ProgressBarCircular(Context context, AttributeSet attrs) {
		super(context, attrs);
		setAttributes(attrs);
	}

	private void drawSpinner(Canvas canvas) {
		// The arc grows 6° per frame from 1° until its sweep reaches 290°, then its start advances
		// 6° while the sweep shrinks 6°. After 49 such steps the start has moved 294° and the
		// sweep is back to 1°, so the cycle restarts from the new base.
		if(startAngle == baseAngle) {
			sweepAngle += 6;
		}
		if(sweepAngle >= 290 || startAngle > baseAngle) {
			startAngle += 6;
			sweepAngle -= 6;
		} 
		if(startAngle > (baseAngle + 290)) {
			baseAngle = startAngle;
			startAngle = baseAngle;
			sweepAngle = 1;
		}
		
		// Spins the whole arc 4° more each frame, on top of the arc's own movement.
		rotation += 4;
		
		canvas.rotate(rotation, getWidth()/2, getHeight()/2);
		
		// Draws into an offscreen bitmap so the CLEAR circle erases only the arc's inner part,
		// leaving a band 4 dp wide.
		Bitmap bitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas2 = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(color);
		canvas2.drawArc(new RectF(0,0,getWidth(),getHeight()), startAngle, sweepAngle, true, paint);
		
		Paint paint2 = new Paint();
		paint2.setAntiAlias(true);
		paint2.setColor(getResources().getColor(android.R.color.transparent));
		paint2.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		canvas2.drawCircle(getWidth()/2, getHeight()/2, (getWidth()/2) - dpToPx(4, getResources()), paint2);
		
		Paint paint3 = new Paint();
		canvas.drawBitmap(bitmap, 0, 0, paint3);
	}

	/**
	 * Truncates toward zero: 4 dp at density 1.5 gives 6 px.
	 */
	public int dpToPx(float dp, Resources resources) {
	    float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
	    return (int) px;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if(!expansionFinished) {
			drawExpandingCircle(canvas);
		}

		// Only true once the inner radius has reached the ring size, so the spinner appears after
		// the ring has formed.
		if(loopCount > 0) {
			drawSpinner(canvas);
		}
		
		invalidate();
	}

	protected void setAttributes(AttributeSet attrs) {
		int minSizeDp = 32;
		
		setMinimumHeight(dpToPx(minSizeDp, this.getResources()));
		setMinimumWidth(dpToPx(minSizeDp, this.getResources()));
		
		// Tries android:background as a resource reference first (−1 means it is none), then as a
		// literal colour string, and falls back to the default blue.
		int colorRef = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "background", -1);
		if(colorRef != -1) {
			setBackgroundColor(getResources().getColor(colorRef));
		} else { 
			String colorCodeString = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "background");
			if(colorCodeString != null) {
				setBackgroundColor(Color.parseColor(colorCodeString));
			} else {
				setBackgroundColor(Color.parseColor("#1E88E5") );
			}
		}
		// The minimum height ends at 3 dp, replacing the 32 dp set above; the minimum width stays
		// at 32 dp.
		setMinimumHeight(dpToPx(3, this.getResources()));
		
	}
		
	@Override
	public void setBackgroundColor(int color) {
		// Keeps the view's real background transparent and keeps the colour only for the circles
		// and arcs.
		super.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		this.color = color;
	}
	
	protected int getTranslucentColor() {
		// Drops the original alpha and uses 128: 0x1E88E5 becomes argb(128, 30, 136, 229).
		int mRed = this.color >> 16 & 0xff;
        int mGreen = this.color >> 8 & 0xff;
        int mBlue = this.color >> 0 & 0xff;
        return Color.argb(128, mRed, mGreen, mBlue);
	}

	private void drawExpandingCircle(Canvas canvas) {
		// The first phase grows a solid disc by 1 px per frame, so a view 100 px wide needs 50
		// frames.
		if (circleRadius < getWidth() / 2) {
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setColor(getTranslucentColor());

			circleRadius = (circleRadius >= getWidth() / 2) ? getWidth() / 2f
					: (circleRadius + 1f);
			canvas.drawCircle(getWidth() / 2, getHeight() / 2, circleRadius,
					paint);

		} else {
			Bitmap bitmap = Bitmap.createBitmap(canvas.getWidth(),
					canvas.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas2 = new Canvas(bitmap);

			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setColor(getTranslucentColor());
			canvas2.drawCircle(getWidth() / 2, getHeight() / 2,
					getHeight() / 2, paint);

			Paint paint2 = new Paint();
			paint2.setAntiAlias(true);
			paint2.setColor(getResources().getColor(
					android.R.color.transparent));
			paint2.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

			// Until 50 frames have been counted, the hole stops 4 dp short of the edge and leaves
			// a ring. After that it widens to the full half-width, erases the disc and ends this
			// phase.
			if(loopCount >= 50) {
				innerRadius = (innerRadius >= getWidth() / 2) ? getWidth() / 2f : (innerRadius + 1f);
			} else {
				innerRadius = (innerRadius >= (getWidth() / 2) - dpToPx(4, getResources())) ? (getWidth() / 2f) - dpToPx(4, getResources()) : (innerRadius + 1f);
			}
			

			canvas2.drawCircle(getWidth() / 2, getHeight() / 2, innerRadius,
					paint2);

			Paint paint3 = new Paint();
			canvas.drawBitmap(bitmap, 0, 0, paint3);
			
			// Counts every frame in which the hole is at or beyond the ring size, including the
			// frames of the final widening.
			if(innerRadius >= (getWidth() / 2) - dpToPx(4, getResources())) {
				loopCount++;
			}

			if (innerRadius >= getWidth() / 2) {
				expansionFinished = true;
			}
		}
	}
}
