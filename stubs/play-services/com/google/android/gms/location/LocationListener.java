// Google Play services stand-in (stubs/): the real maps need the Play services app and a renderer,
// neither of which exists here. Only the members this app calls, doing their plain work.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener
{
	void onLocationChanged(Location location);
}
