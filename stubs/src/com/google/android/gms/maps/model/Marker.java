/* Stand-in for the Google Maps renderer: a marker on the map. */
package com.google.android.gms.maps.model;

public class Marker {
	private final String id_;
	private final MarkerOptions options_;

	public Marker(String id, MarkerOptions options) {
		id_ = id;
		options_ = options;
	}

	public String getId() {
		return id_;
	}

	public LatLng getPosition() {
		return options_.position_;
	}

	/**
	 * There is no info window here to hide.
	 */
	public void hideInfoWindow() {
	}
}
