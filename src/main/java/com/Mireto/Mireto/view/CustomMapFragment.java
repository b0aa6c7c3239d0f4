/*
 * Map fragment that wraps its map view in a TouchableWrapper, so the hosting activity hears each
 * touch on the map, and moves the camera to a starting point and zoom read from string resources
 * when the view is created. The other lifecycle overrides only log and then defer to the base
 * class.
 */
package com.Mireto.Mireto.view;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.Mireto.Mireto.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

public class CustomMapFragment extends SupportMapFragment{
	
	private static final String TAG = "CustomMapFragment";
	private View view;
	/**
	 * Public so other code can reach the wrapper; a new one is made on each onCreateView.
	 */
	public TouchableWrapper mTouchView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	Log.i(TAG, "oncreateview()");
        view = super.onCreateView(inflater, container, savedInstanceState);

        mTouchView = new TouchableWrapper(this.getActivity());
        mTouchView.addView(view);
        
        // These resources must hold plain decimal text, or parseDouble and parseFloat throw
        // NumberFormatException.
        double latitude = Double.parseDouble(getResources().getString(R.string.latitud_inicio));
        double longitude = Double.parseDouble(getResources().getString(R.string.longitud_inicio));
        
        LatLng ll = new LatLng(latitude, longitude);
        this.getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(ll, Float.parseFloat(getResources().getString(R.string.zoom_inicio))));

        // The wrapper, not the map view, becomes the fragment's root view.
        return mTouchView;
    }
	
    @Override
    public void onDestroyView()
    {
    	Log.i(TAG, "onDestroyView()");
        super.onDestroyView();
    }
	
	@Override
	public void onStart() {
		Log.i(TAG, "OnStart()");
		super.onStart();
	}
	
	@Override
	public void onStop() {
		Log.i(TAG, "OnStop()");
		super.onStop();
	}

}
