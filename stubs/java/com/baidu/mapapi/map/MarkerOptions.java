// Stand-in for the Baidu map's marker options (fluent setters).
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MarkerOptions extends OverlayOptions {
	LatLng position;
	String title;
	BitmapDescriptor icon;
	int zIndex;
	/**
	 * The flag is not passed to Marker, so markers here never become draggable as Baidu markers
	 * built with draggable(true) do.
	 */
	boolean draggable;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	public MarkerOptions zIndex(int zIndex) {
		this.zIndex = zIndex;
		return this;
	}

	public MarkerOptions draggable(boolean draggable) {
		this.draggable = draggable;
		return this;
	}

	@Override
	Overlay build() {
		return new Marker(this);
	}
}
