package com.google.android.maps;

public class OverlayItem {
	protected final GeoPoint mPoint;
	protected final String mTitle, mSnippet;
	public OverlayItem(GeoPoint point, String title, String snippet) { mPoint = point; mTitle = title; mSnippet = snippet; }
	public GeoPoint getPoint() { return mPoint; }
	public String getTitle() { return mTitle; }
	public String getSnippet() { return mSnippet; }
}
