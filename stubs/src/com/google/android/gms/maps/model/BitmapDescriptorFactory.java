/* Stand-in for the Google Maps renderer: makes marker images. */
package com.google.android.gms.maps.model;

public class BitmapDescriptorFactory {
	/**
	 * Ignores the id, whereas the library loads that image.
	 */
	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor();
	}
}
