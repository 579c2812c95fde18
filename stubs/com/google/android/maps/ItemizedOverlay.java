package com.google.android.maps;

import android.graphics.drawable.Drawable;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	public ItemizedOverlay(Drawable defaultMarker) { }
	protected static Drawable boundCenter(Drawable d) { return d; }
	protected final void populate() { }
	protected void setLastFocusedIndex(int i) { }
	protected abstract Item createItem(int i);
	public abstract int size();
}
