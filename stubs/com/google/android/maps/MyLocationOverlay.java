// Stand-in for the Maps v1 library (no tiles, no network): while enabled it follows the GPS
// provider's fixes, draws the last one as a dot and runs the first-fix Runnable once; disabled,
// it forgets the fix and draws nothing.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

public class MyLocationOverlay extends Overlay {
	private final LocationManager manager;
	private final MapView mapView;
	private GeoPoint fix;
	private Runnable firstFix;

	private final LocationListener listener = new LocationListener() {
		public void onLocationChanged(Location l) {
			fix = new GeoPoint((int) (l.getLatitude() * 1E6), (int) (l.getLongitude() * 1E6));
			if (firstFix != null) {
				Runnable r = firstFix;
				firstFix = null;
				r.run();
			}
			mapView.postInvalidate();
		}
	};

	public MyLocationOverlay(Context context, MapView mapView) {
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.mapView = mapView;
	}

	// no compass is drawn
	public boolean enableCompass() { return false; }

	public void disableCompass() { }

	public boolean enableMyLocation() {
		manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, listener);
		return true;
	}

	public void disableMyLocation() {
		manager.removeUpdates(listener);
		fix = null;
	}

	public boolean runOnFirstFix(Runnable r) {
		if (fix == null) {
			firstFix = r;
			return false;
		}
		r.run();
		return true;
	}

	public GeoPoint getMyLocation() { return fix; }

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (fix == null)
			return;
		Point p = mapView.getProjection().toPixels(fix, new Point());
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(0xFF1E88E5);
		canvas.drawCircle(p.x, p.y, 8 * mapView.getResources().getDisplayMetrics().density, paint);
	}
}
