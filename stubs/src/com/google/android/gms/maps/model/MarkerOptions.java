/* Stand-in for the Google Maps renderer: what a marker is made from (only its position is kept). */
package com.google.android.gms.maps.model;

public class MarkerOptions {
	LatLng position_;

	public MarkerOptions position(LatLng position) {
		position_ = position;
		return this;
	}

	public MarkerOptions title(String title) {
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		return this;
	}
}
