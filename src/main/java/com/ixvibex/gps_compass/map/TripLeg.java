/*
 * Map overlay for one trip leg. It draws a black line between the two points, a blue wind line of
 * 60 dp from each end, and text along the leg. The text above the leg shows distance and course;
 * the text below shows the signed angle between wind and course, green when positive and red
 * otherwise. Course and distance are set by the creator, and the wind direction is updated later
 * through setWindDirection.
 */
package com.ixvibex.gps_compass.map;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.ixvibex.gps_compass.CompassApplication;
import com.ixvibex.gps_compass.calc.Calc;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

public class TripLeg extends Overlay {

	public GeoPoint geo_point1;
	public GeoPoint geo_point2;
	Point map_point1 = new Point(0,0);
	Point map_point2 = new Point(0,0);
	/**
	 * Given in dp and multiplied by the screen density, e.g. density 2 gives 120 px.
	 */
	static final int WIND_L = 60; // length of the wind lines
	static final int TEXT_H = 20; // box height for text path
	
	double course;
	long distance;
	double windDirection = 0;
	
	void setWindDirection(double val){
		windDirection = val;
	}
	
	@Override
	public void draw(Canvas canvas, 
			MapView mapView, 
			boolean shadow) {

		float d = CompassApplication.getInstance().getResources().getDisplayMetrics().density;

		super.draw(canvas, mapView, shadow);                   

		Projection pj = mapView.getProjection();
		Paint mPaint = new Paint();
		

		if(geo_point1 != null)
			pj.toPixels(geo_point1, map_point1);
		if(geo_point2 != null)
			pj.toPixels(geo_point2, map_point2);
		
		if(geo_point1 != null && geo_point2 != null) {
			mPaint.setStrokeWidth(2);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setColor(Color.BLACK);
			mPaint.setAntiAlias(true);

			// The path runs from point1 to point2, so both text lines read in that direction.
			Path p = new Path();
			
			p.moveTo( map_point1.x, map_point1.y);
			p.lineTo( map_point2.x, map_point2.y);
			

			canvas.drawPath(p, mPaint);
			
			// wind lines at both ends of the leg
			int l = (int) (WIND_L * d);
			mPaint.setColor(Color.BLUE);
					    	canvas.drawLine( map_point1.x,
					                map_point1.y,
					                (float)(map_point1.x - l
						                * Math.sin((float) Math.toRadians(windDirection))),
						            (float) (map_point1.y + l
						                * Math.cos((float) Math.toRadians(windDirection))),
						                		mPaint);
						            canvas.drawLine( map_point2.x,
							                map_point2.y ,
							                (float)(map_point2.x - l
								                * Math.sin((float) Math.toRadians(windDirection))),
							            (float) (map_point2.y + l
								                * Math.cos((float) Math.toRadians(windDirection))),
							                		mPaint);
			mPaint.setTextAlign(Paint.Align.CENTER);
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(Color.BLACK);

			mPaint.setTextSize(20 * d);
			// The text is lifted 5 dp above the path; the wind text below sits TEXT_H dp under it.
			canvas.drawTextOnPath(MapDistanceFormatter.format(distance) + " " +
					Math.round(course) + "°", p, 0, -1 * 5 * d, mPaint);
			
			// Positive values paint green and all others, including zero, paint red.
			float x = Calc.signed_acute_angle((float) windDirection, (float) course);
			if(x > 0) mPaint.setColor(Color.rgb(0, 150, 0));
			else mPaint.setColor(Color.RED);
			canvas.drawTextOnPath("wind " +Math.round(x) + "°", p, 0, TEXT_H * d, mPaint);
		}
	}

}
