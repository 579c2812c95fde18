/*
 * Map overlay that draws a straight bearing line from a geographic point, with a position dot on
 * top. On each draw, the point is projected to screen pixels. The line length is set so it runs
 * past the screen edge, then it is drawn along bearing degrees clockwise from screen-up.
 */
package com.ixvibex.gps_compass.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.FloatMath;

import com.ixvibex.gps_compass.utils.Utils;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

public class MapBearing extends Overlay {

	/**
	 * Degrees per radian; bearing/degPerRad converts degrees to radians, e.g. 90/57.294 ≈ 1.571.
	 */
	float degPerRad=57.294003f;
	float bearing;// bearing degrees
	int vect_len;// vector lenght in pixels
	
	GeoPoint geo_point;	
	Point map_point=new Point(0,0);
	Context context;
	
	MapBearing(Context context) {
		this.context=context;
	}
	
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow)
	{
		super.draw(canvas, mapView, shadow);
		Projection projection = mapView.getProjection();		
		// Writes the pixel position into the reused map_point instead of allocating a new point.
		projection.toPixels(geo_point, map_point);
		
		// vector length, long enough to reach out of the screen
		int w = mapView.getWidth();
		int h = mapView.getHeight();
		int x=map_point.x, y=map_point.y;
		// Distance of the point from the top-left corner plus the screen diagonal. For a point at
		// (300, 400) on a 600x800 map, this gives 500 + 1000 = 1500 px.
		vect_len=(int) Math.sqrt((x*x+y*y))+(int) Math.sqrt((w*w+h*h));
	
		Paint mPaint = new Paint();
		mPaint.setStrokeWidth(Utils.dp2px(2, context));
		
		// bearing line
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(0xFF0000FF);
		mPaint.setAntiAlias(true);
		// Sine gives the x offset and minus cosine the y offset, since screen y grows downward: a
		// bearing of 0 points up, and 90 points right.
		canvas.drawLine(map_point.x, map_point.y, map_point.x+vect_len*FloatMath.sin(bearing/degPerRad), map_point.y-vect_len*FloatMath.cos(bearing/degPerRad), mPaint);

		mPaint.setStyle(Paint.Style.FILL);
		
		// position
		mPaint.setColor(0xFF0000FF);
		// A 10 dp blue disc with a 5 dp white disc on top draws the position as a ring.
		canvas.drawCircle(map_point.x, map_point.y, Utils.dp2px(10, context), mPaint);
		mPaint.setColor(0xFFFFFFFF);
		canvas.drawCircle(map_point.x, map_point.y, Utils.dp2px(5, context), mPaint);
		
	}
}
