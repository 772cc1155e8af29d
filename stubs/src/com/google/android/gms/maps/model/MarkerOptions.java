/* Stand-in for the Google Maps renderer: what a marker is made from. */
package com.google.android.gms.maps.model;

public class MarkerOptions {
	LatLng position_;
	String title_;
	String snippet_;

	public MarkerOptions position(LatLng position) {
		position_ = position;
		return this;
	}

	public MarkerOptions title(String title) {
		title_ = title;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		snippet_ = snippet;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		return this;
	}
}
