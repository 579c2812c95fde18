/*
 * Each draw pass measures, through the map projection, how many metres 100 dp spans along a row 10
 * dp above the bottom edge. It rounds that down to a round length and scales the bar to it, then
 * draws the bar, its two end ticks and the distance label above it.
 */
package com.ixvibex.gps_compass.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.ixvibex.gps_compass.calc.Calc;
import com.ixvibex.gps_compass.utils.Utils;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

/**
 * Scale bar in the bottom left corner: the longest round length (1, 2 or 5 x 10^n metres) that
 * fits in 100 dp, labelled by MapDistanceFormatter.
 */
public class ScaleBarOverlay extends Overlay {

	Context context;

	public ScaleBarOverlay(Context context) {
		this.context = context;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		super.draw(canvas, mapView, shadow);
		Projection pj = mapView.getProjection();
		int x = Utils.dp2px(10, context);
		int y = mapView.getHeight() - x;
		int maxLen = Utils.dp2px(100, context);
		// metres spanned by maxLen pixels along the bar's row
		double metres = Calc.getDistanceBetweenGeoPoints(pj.fromPixels(x, y), pj.fromPixels(x + maxLen, y));
		// Takes the power of ten at or below the span, then steps up to 5x or 2x while that still
		// fits; for a span of 730 m this gives 100, then 500 because 500 <= 730. A span under 1 m
		// truncates to 0 when cast to long, so the bar collapses to nothing.
		long len = (long) Math.pow(10, Math.floor(Math.log10(metres)));
		if (len * 5 <= metres)
			len *= 5;
		else if (len * 2 <= metres)
			len *= 2;
		// Because len never exceeds metres, px never exceeds maxLen; with 730 m and 500 m the bar
		// takes about 68% of maxLen.
		int px = (int) (maxLen * len / metres);

		Paint mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setColor(Color.BLACK);
		mPaint.setStrokeWidth(Utils.dp2px(2, context));
		int tick = Utils.dp2px(5, context);
		canvas.drawLine(x, y, x + px, y, mPaint);
		canvas.drawLine(x, y, x, y - tick, mPaint);
		canvas.drawLine(x + px, y, x + px, y - tick, mPaint);
		mPaint.setTextSize(Utils.dp2px(14, context));
		canvas.drawText(MapDistanceFormatter.format(len), x, y - 2 * tick, mPaint);
	}
}
