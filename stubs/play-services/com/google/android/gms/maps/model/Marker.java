// Google Play services stand-in (stubs/): the real maps need the Play services app and a renderer,
// neither of which exists here. Only the members this app calls, doing their plain work.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker
{
	private final GoogleMap map;
	private LatLng position;
	private final String title;

	public Marker(GoogleMap map, MarkerOptions options)
	{
		this.map = map;
		position = options.position;
		title = options.title;
	}

	public LatLng getPosition()
	{
		return position;
	}

	public void setPosition(LatLng position)
	{
		this.position = position;
	}

	public String getTitle()
	{
		return title;
	}

	public void showInfoWindow()
	{
	}

	public void remove()
	{
		map.markers.remove(this);
	}
}
