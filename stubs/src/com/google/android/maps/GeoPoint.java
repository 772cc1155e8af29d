/* Stand-in for the old Google Maps v1 library: a type the app only declares. */
package com.google.android.maps;

public class GeoPoint {
}
