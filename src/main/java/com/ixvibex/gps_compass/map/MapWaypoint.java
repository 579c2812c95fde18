/*
 * Draws the map's waypoint marker as a bullseye of filled circles centred on the drawable's
 * origin, sized in dp so it looks the same on every screen density.
 */
package com.ixvibex.gps_compass.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import com.ixvibex.gps_compass.utils.Utils;
import com.google.android.maps.GeoPoint;

public class MapWaypoint extends Drawable {

	MapWaypoint(Context context) {
		this.context = context;
	}
	
	Context context;
	
	@Override
	public void draw(Canvas canvas) {
		// Circles are drawn from largest to smallest, each over the last. This leaves alternating
		// white and red rings 2 dp wide, with a red centre of 2 dp radius.
		Paint mPaint = new Paint();
		int cx = 0;
		int cy = 0;
		
		mPaint.setStrokeWidth(Utils.dp2px(5, context));
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(Color.TRANSPARENT);
		canvas.drawCircle(cx, cy, Utils.dp2px(10, context), mPaint);
		mPaint.setColor(Color.WHITE);
		canvas.drawCircle(cx, cy, Utils.dp2px(8, context), mPaint);
		mPaint.setColor(Color.RED);
		canvas.drawCircle(cx, cy, Utils.dp2px(6, context), mPaint);
		mPaint.setColor(Color.WHITE);
		canvas.drawCircle(cx, cy, Utils.dp2px(4, context), mPaint);
		mPaint.setColor(Color.RED);
		canvas.drawCircle(cx, cy, Utils.dp2px(2, context), mPaint);	
	}

	GeoPoint geoPoint;

	@Override
	public int getOpacity() {
		// UNKNOWN opacity is returned, and alpha and colour-filter requests are ignored, so the
		// marker cannot be faded or tinted.
		return PixelFormat.UNKNOWN;
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}

}
