// Google Play services stand-in (stubs/): the real maps need the Play services app and a renderer,
// neither of which exists here. Only the members this app calls, doing their plain work.
// The map keeps its markers and its camera; it draws nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap
{
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
	public final List<Marker> markers = new ArrayList<>();

	public Marker addMarker(MarkerOptions options)
	{
		Marker marker = new Marker(this, options);
		markers.add(marker);
		return marker;
	}

	public void moveCamera(CameraUpdate update)
	{
		camera = update.position;
	}

	public void animateCamera(CameraUpdate update)
	{
		camera = update.position;
	}

	public CameraPosition getCameraPosition()
	{
		return camera;
	}
}
