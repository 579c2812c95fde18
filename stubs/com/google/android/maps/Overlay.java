// Stand-in for the Maps v1 library (no tiles, no network): a layer a MapView draws and hands touches and taps to.
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

public abstract class Overlay {
	public void draw(Canvas canvas, MapView mapView, boolean shadow) { }
	public boolean onTouchEvent(MotionEvent e, MapView mapView) { return false; }
	public boolean onTap(GeoPoint p, MapView mapView) { return false; }
}
