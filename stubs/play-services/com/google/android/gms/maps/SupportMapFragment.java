// Google Play services stand-in (stubs/): the real maps need the Play services app and a renderer,
// neither of which exists here. Only the members this app calls, doing their plain work.
// The map's view is a plain coloured placeholder; onMapReady is called once the view exists.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment
{
	private GoogleMap map;
	private final List<OnMapReadyCallback> waiting = new ArrayList<>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = new View(getContext());
		view.setBackgroundColor(0xffc8e6c9);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		map = new GoogleMap();
		for (OnMapReadyCallback callback : waiting) { callback.onMapReady(map); }
		waiting.clear();
	}

	public void getMapAsync(OnMapReadyCallback callback)
	{
		if (map != null) { callback.onMapReady(map); }
		else { waiting.add(callback); }
	}
}
