// Stand-in for the Maps v1 library (no tiles, no network): moves the map centre, without animation.
package com.google.android.maps;

public class MapController {
	private final MapView view;
	MapController(MapView view) { this.view = view; }
	public void animateTo(GeoPoint p) { view.setCenter(p); }
}
