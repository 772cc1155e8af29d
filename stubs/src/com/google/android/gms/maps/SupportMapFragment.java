/*
 * Stand-in for the Google Maps renderer's fragment: a plain view in place of the map, and one
 * GoogleMap that keeps what the app puts on it.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

	private GoogleMap map_;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new FrameLayout(getActivity());
	}

	/**
	 * Never null here, whereas the library's getMap returns null until the map view exists.
	 */
	public GoogleMap getMap() {
		if (map_ == null) {
			map_ = new GoogleMap(getActivity());
		}
		return map_;
	}
}
