/* Stand-in for the Google Maps renderer: a marker image. */
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
}
