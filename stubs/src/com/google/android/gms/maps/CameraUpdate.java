/* Stand-in for the Google Maps renderer: a camera move to a point and zoom. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public class CameraUpdate {
	/**
	 * Readable here, whereas the library's CameraUpdate exposes neither value.
	 */
	public final LatLng target_;
	public final float zoom_;

	CameraUpdate(LatLng target, float zoom) {
		target_ = target;
		zoom_ = zoom;
	}
}
