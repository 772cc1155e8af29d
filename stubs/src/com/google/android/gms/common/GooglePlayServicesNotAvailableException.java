/* Stand-in for Google Play services (map renderer): thrown when the services are missing. */
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
	private static final long serialVersionUID = 1L;
}
