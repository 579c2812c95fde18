// Stand-in for the Maps v1 library (no tiles, no network): converts between positions and view pixels.
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {
	Point toPixels(GeoPoint in, Point out);
	GeoPoint fromPixels(int x, int y);
}
