package com.ixvibex.gps_compass.map;

import android.content.Context;

import com.google.android.maps.Overlay;

public class ScaleBarOverlay extends Overlay {

	Context context;

	public ScaleBarOverlay(Context context) {
		this.context = context;
	}
}
