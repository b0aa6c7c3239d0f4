/*
 * Limits gifts to one per local calendar day. The last gift time, in epoch milliseconds, is stored
 * under "last_gift" in a JSON string that App's per_manager keeps as an extra, and it is cached in
 * last_gift after the first read. validate returns false when that time falls on today's date;
 * saveDate merges the new time into the stored JSON.
 */
package com.Mireto.Mireto.manager;

import android.content.Context;
import android.util.Log;

import com.Mireto.Mireto.App;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class GiftManager {
	private static final String LAST_GIFT_PARAM = "last_gift";
	private static final int GIFT_PER_DAY= 1; 
	
	private static final String TAG= "GiftManager"; 
	
	private Long last_gift= null; 

	public boolean validate(Context context)
	{
		boolean res=true; 
		JSONObject j_ext= null; 
		
		// Storage is read only while the cache is empty; saveDate keeps the cache current after
		// that.
		if (last_gift== null) {
			String ext= ((App) context.getApplicationContext()).getPer_manager().getExtra(context);
			if (ext!=null) {
				try{
					j_ext= new JSONObject(ext); 
					if ( j_ext.has( LAST_GIFT_PARAM ) )
						last_gift= j_ext.getLong( LAST_GIFT_PARAM ); 
				}catch(Exception ex){ Log.e(TAG, "Error al obtener fecha del ultimo regalo", ex );}
			}
		}
		
		if (last_gift!= null) {
			Calendar cal1 = Calendar.getInstance();
			Calendar cal2 = Calendar.getInstance();
	
			cal1.setTime( new Date( last_gift) );
			cal2.setTime( new Date() );
			
			 // Both year and day-of-year must match, so a gift at 23:50 followed by a check at
			 // 00:10 the next day returns true.
			 if (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
	                 && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR))
	             res=false;
			
		}
		return res; 
	}
	
	public void saveDate(Context context, long date)
	{
		JSONObject j_ext= null; 
		
		String ext= ((App) context.getApplicationContext()).getPer_manager().getExtra(context);
		if (ext!=null) {
			try{
				// If the stored text is not valid JSON, j_ext stays null, so nothing is persisted,
				// but the in-memory date is still updated below.
				j_ext= new JSONObject(ext); 
				j_ext.put( LAST_GIFT_PARAM, date ); 
			}catch(Exception ex){ Log.e(TAG, "Error al obtener fecha del ultimo regalo", ex );}
		} else {
			try{
				j_ext=new JSONObject();
				j_ext.put( LAST_GIFT_PARAM, date ); 
			}catch(Exception ex){ Log.e(TAG, "Error al obtener fecha del ultimo regalo", ex );}
		}
		
		last_gift= date; 
		
		if ( j_ext != null ) ((App) context.getApplicationContext()).getPer_manager().saveExtra(context, j_ext.toString());
		
	}
}
