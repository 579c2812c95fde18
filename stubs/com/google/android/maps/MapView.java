// Stand-in for the Maps v1 library (no tiles, no network): a plain background (one tint for the
// map, another for satellite), a Web Mercator projection at a fixed zoom around the centre, the
// overlays drawn in list order and given touches and taps from the top down; a drag pans.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MapView extends View {
	private static final double WORLD = 256 << 15; // world width in pixels at zoom level 15
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private double cx = WORLD / 2, cy = WORLD / 2; // centre in world pixels
	private boolean satellite, dragged;
	private float downX, downY, lastX, lastY;

	public MapView(Context context, AttributeSet attrs) { super(context, attrs); }
	public MapController getController() { return controller; }
	public List<Overlay> getOverlays() { return overlays; }
	public Projection getProjection() { return projection; }
	public void setSatellite(boolean on) { satellite = on; invalidate(); }
	// the plain background is the street view
	public void setStreetView(boolean on) { }
	// the zoom level is fixed
	public void setBuiltInZoomControls(boolean on) { }

	void setCenter(GeoPoint p) { cx = worldX(p); cy = worldY(p); invalidate(); }

	private static double worldX(GeoPoint p) { return (p.getLongitudeE6() / 1E6 + 180) / 360 * WORLD; }
	private static double worldY(GeoPoint p) {
		double lat = Math.toRadians(p.getLatitudeE6() / 1E6);
		return (1 - Math.log(Math.tan(Math.PI / 4 + lat / 2)) / Math.PI) / 2 * WORLD;
	}

	private final Projection projection = new Projection() {
		public Point toPixels(GeoPoint in, Point out) {
			out.set((int) Math.round(worldX(in) - cx + getWidth() / 2), (int) Math.round(worldY(in) - cy + getHeight() / 2));
			return out;
		}
		public GeoPoint fromPixels(int x, int y) {
			double wx = cx + x - getWidth() / 2, wy = cy + y - getHeight() / 2;
			double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / WORLD))));
			return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round((wx / WORLD * 360 - 180) * 1E6));
		}
	};

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(satellite ? 0xFF2E4A3A : 0xFFE4ECF0);
		for (Overlay o : overlays)
			o.draw(canvas, this, false);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		List<Overlay> top = new ArrayList<Overlay>(overlays);
		Collections.reverse(top);
		for (Overlay o : top)
			if (o.onTouchEvent(e, this))
				return true;
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = e.getX();
			downY = lastY = e.getY();
			dragged = false;
			break;
		case MotionEvent.ACTION_MOVE:
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			dragged |= Math.abs(e.getX() - downX) > slop || Math.abs(e.getY() - downY) > slop;
			if (dragged) {
				cx -= e.getX() - lastX;
				cy -= e.getY() - lastY;
				lastX = e.getX();
				lastY = e.getY();
				invalidate();
			}
			break;
		case MotionEvent.ACTION_UP:
			if (!dragged) {
				GeoPoint p = projection.fromPixels((int) e.getX(), (int) e.getY());
				for (Overlay o : top)
					if (o.onTap(p, this))
						break;
			}
			break;
		}
		return true;
	}
}
