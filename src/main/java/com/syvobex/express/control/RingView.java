/*
 * A decorative view that draws three concentric circles: a thin translucent inner circle, a thick
 * pale band, and a thin translucent outer circle. Sizes are given in dp and converted to pixels on
 * every draw. One Paint is reused, and its colour and stroke width are reset before each circle.
 */
package com.syvobex.express.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class RingView extends View{
	private final Context context;
	private final Paint ringPaint;

	public RingView(Context context, AttributeSet attrs){
		super(context, attrs);
		this.context = context;
		
		ringPaint = new Paint();
		ringPaint.setAntiAlias(true);   
		ringPaint.setStyle(Paint.Style.STROKE);
	}
	
	@Override
	protected void onDraw(Canvas canvas){
		// The width-derived centre is used for both x and y.
		int center = getWidth() / 2;
		int radius = dip2px(context, 83);
		int ringWidth = dip2px(context, 5);
		
		//绘制内环
		ringPaint.setARGB(155, 167, 190, 206);
		ringPaint.setStrokeWidth(2);
		canvas.drawCircle(center, center, radius, ringPaint);
		
		//绘制圆环
		ringPaint.setARGB(255, 212, 225, 233);
		ringPaint.setStrokeWidth(ringWidth);
		// The stroke is centred on the path, so the band's inner edge falls at radius + 1, just
		// outside the inner circle; at density 2 the radius is 166, the width is 10, and the band
		// spans 167 to 177.
		canvas.drawCircle(center
				, center
				, radius + 1 + ringWidth/2, ringPaint);
				
		//绘制外环
		ringPaint.setARGB(155, 167, 190, 206);
		ringPaint.setStrokeWidth(2);
		canvas.drawCircle(center, center, radius + ringWidth, ringPaint);
		
		super.onDraw(canvas);
	}
	
	/**
	 * Adding 0.5 before the int cast rounds to the nearest pixel; for example, 83 dp at density
	 * 1.5 gives 124.5 + 0.5, which is 125.
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
}
