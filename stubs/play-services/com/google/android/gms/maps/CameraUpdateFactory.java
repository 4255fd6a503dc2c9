// Google Play services stand-in (stubs/): the real maps need the Play services app and a renderer,
// neither of which exists here. Only the members this app calls, doing their plain work.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory
{
	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom)
	{
		return new CameraUpdate(new CameraPosition(latLng, zoom));
	}
}
