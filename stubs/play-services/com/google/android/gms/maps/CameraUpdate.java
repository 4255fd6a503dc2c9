// Google Play services stand-in (stubs/): the real maps need the Play services app and a renderer,
// neither of which exists here. Only the members this app calls, doing their plain work.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate
{
	final CameraPosition position;

	CameraUpdate(CameraPosition position)
	{
		this.position = position;
	}
}
