/*
 * Supplies rows for a list or spinner of Location objects kept in an untyped list. getView and
 * getDropDownView both delegate to getCustomView, which inflates the given layout and fills its
 * location_txt text view, while getItemId reports each Location's own id. Every element must be a
 * Location, since each read casts it.
 */
package com.Mireto.Mireto.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.Mireto.Mireto.R;
import com.Mireto.Mireto.util.Location;

import java.util.ArrayList;

public class LocationArrayAdapter extends ArrayAdapter<String>{
	private static final String TAG= "LocationArrayAdapter";
    Context mContext;
	int layoutResourceId; 
    ArrayList data=null;
    LayoutInflater inflater;
    
    public LocationArrayAdapter(Context context, int resource, ArrayList objects) {
        super(context, resource, objects);   
        this.layoutResourceId= resource; 
    	this.mContext=context; 
    	this.data=objects; 
    	// The context must be an Activity, otherwise this cast throws ClassCastException while the
    	// adapter is being built.
    	inflater = ((Activity)context).getLayoutInflater(); 
    }
    
    @Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
    	return getCustomView(position, convertView, parent); 
    }
    
    @Override
    public View getView(int position, View v, ViewGroup parent) {
    	return getCustomView(position, v, parent); 
    }
    
    @Override
    public long getItemId(int i) {
        // The id comes from the Location itself, not from its position, so selection callbacks
        // receive the stored id.
        return ((Location)data.get(i)).getId() ;
    }
    
	public View getCustomView(int position, View convertView, ViewGroup parent) 
	{ 
		// A fresh row is inflated on every call and convertView is not reused.
		View row = inflater.inflate(layoutResourceId, parent, false);
		final Location loc= (Location)data.get(position); 

		
		// An id equal to 0 marks the placeholder entry, which shows a fixed prompt instead of an
		// address; other entries show address1, or blank text when it is empty.
		if ( loc.getId().equals(0) ) {
            ((TextView)row.findViewById(R.id.location_txt)).setText("Selecciona un lugar"); 
        }else{
            if ( !loc.getAddress1().isEmpty() ) {
                ((TextView)row.findViewById(R.id.location_txt)).setText(loc.getAddress1());
            }else{
                ((TextView)row.findViewById(R.id.location_txt)).setText("");
            }
        }
        	
        
        return row;   
	} 
}
