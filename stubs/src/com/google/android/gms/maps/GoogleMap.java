/*
 * Stand-in for the Google Maps renderer's map: it draws nothing, but keeps its markers, camera and
 * listeners, and answers getMyLocation() with the device's last known location.
 */
package com.google.android.gms.maps;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {

	public static final int MAP_TYPE_NORMAL = 1;

	public interface OnMyLocationChangeListener {
		void onMyLocationChange(Location location);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public final List<Marker> markers_ = new ArrayList<Marker>();
	public CameraUpdate camera_;
	public OnMarkerClickListener onMarkerClickListener_;
	public OnMapClickListener onMapClickListener_;
	public OnMyLocationChangeListener onMyLocationChangeListener_;
	private final Context context_;
	private final UiSettings uiSettings_ = new UiSettings();

	GoogleMap(Context context) {
		context_ = context;
	}

	public void setMapType(int type) {
	}

	public void setMyLocationEnabled(boolean enabled) {
	}

	public UiSettings getUiSettings() {
		return uiSettings_;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker("m" + markers_.size(), options);
		markers_.add(marker);
		return marker;
	}

	public void moveCamera(CameraUpdate update) {
		camera_ = update;
	}

	public void clear() {
		markers_.clear();
	}

	/**
	 * Answers even when the my-location layer is off, where the library returns null, and the
	 * change listener is never called here.
	 */
	public Location getMyLocation() {
		LocationManager manager = (LocationManager) context_.getSystemService(Context.LOCATION_SERVICE);
		Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		return location != null ? location : manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	}

	public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
		onMyLocationChangeListener_ = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener_ = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		onMapClickListener_ = listener;
	}
}
