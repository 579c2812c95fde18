package com.google.android.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
	public MapView(Context context, AttributeSet attrs) { super(context, attrs); }
	public MapController getController() { return new MapController(); }
	public List<Overlay> getOverlays() { return new ArrayList<Overlay>(); }
	public Projection getProjection() { return null; }
	public void setSatellite(boolean on) { }
	public void setStreetView(boolean on) { }
	public void setBuiltInZoomControls(boolean on) { }
}
