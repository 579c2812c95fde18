/*
 * Map overlay for a start line: it draws a blue segment between two marks when both exist, then a
 * red disc at the first mark and a green disc at the second, each 10 dp in radius.
 */
package com.ixvibex.gps_compass.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import com.ixvibex.gps_compass.utils.Utils;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

public class StartLine extends Overlay {
	Context context;
	public GeoPoint geo_point1;
	public GeoPoint geo_point2;
	/**
	 * Reused on each draw to hold the screen positions of the marks.
	 */
	Point map_point1 = new Point(0,0);
	Point map_point2 = new Point(0,0);

	StartLine(Context c) {
		super();
		context = c;
	}

	@Override
	public void draw(Canvas canvas, 
			MapView mapView, 
			boolean shadow) {

		super.draw(canvas, mapView, shadow);                   

		Projection pj = mapView.getProjection();
		Paint mPaint = new Paint();
		
		// **** segment line
		if(geo_point1 != null)
			pj.toPixels(geo_point1, map_point1);
		if(geo_point2 != null)
			pj.toPixels(geo_point2, map_point2);
		
		// The segment needs both ends; a lone mark still gets its disc below.
		if(geo_point1 != null && geo_point2 != null) {
            mPaint.setStrokeWidth(2);
	        mPaint.setStyle(Paint.Style.STROKE);
	        mPaint.setColor(Color.BLUE);
	        mPaint.setAntiAlias(true);

			canvas.drawLine(
					(float) map_point1.x,
					(float) map_point1.y,
					(float) map_point2.x,
					(float) map_point2.y,
					mPaint);
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(Color.BLUE);
		}
		
		// **** mark points
        mPaint.setStrokeWidth(5);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(Color.RED);
		
		if(geo_point1 != null)
			canvas.drawCircle(map_point1.x, map_point1.y, Utils.dp2px(10, context), mPaint); // radius 10 dp

		mPaint.setColor(Color.GREEN);
		if(geo_point2 != null)
			canvas.drawCircle(map_point2.x, map_point2.y, Utils.dp2px(10, context), mPaint); // radius 10 dp

	}
	
}
