/*
 * Manages the Google Cloud Messaging registration id. start must run first: it reads the project
 * number from the manifest meta-data, gets the GoogleCloudMessaging instance and loads the cached
 * id from the "gcm" preferences. register replaces regid with a fresh id from the service, and
 * storeRegistrationId saves it along with the versionCode and the current time. A cached id counts
 * as usable only while it is non-empty, was saved under the same versionCode, and is at most one
 * day old; otherwise regid becomes "".
 */
package com.Mireto.Mireto.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.Date;

public class GCMManager {
	private static final String PROPERTY_REG_DATE = "reg_date";
	private static final String PROPERTY_REG_ID = "reg_id";
	private static final String PROPERTY_APP_VERSION = "app_version";
	private static final String PREFERENCE_NAME = "gcm";
	
	private static final String TAG= "GCMManager";
	
	private String api_project_number;
	private GoogleCloudMessaging gcm;
	private String regid;
	private boolean regid_changed=false;
	
	public void start(Context context)
	{
		api_project_number= getApiProjectNumber(context);
		
		// getApiProjectNumber returns "" on any failure, so a missing or unreadable meta-data
		// entry stops start here.
		if (api_project_number.isEmpty()) throw new UnsupportedOperationException("No hay api_project_number"); 
			
		gcm = GoogleCloudMessaging.getInstance( context );
		regid = getRegistrationId(context);
	}
	 
	
	/**
	 * The checks run in order (missing id, changed app version, age over a day), and the first
	 * failure returns "".
	 */
	private String getRegistrationId(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
	    String registrationId= prefs.getString(PROPERTY_REG_ID, "");
	    if (registrationId.isEmpty()) {
	        Log.e(TAG, "No se encontro Registration Id");
	        registrationId= "";
	    }else{
	    	// A missing version reads as 0, which never matches a real versionCode, so such an id
	    	// is discarded.
	    	int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, 0);
		    	int currentVersion = getAppVersion(context);
		    if (registeredVersion != currentVersion) {
		        Log.e(TAG, "La version registrada cambio");
		        registrationId= "";
		    }else{
		    	Long now= (new Date()).getTime(); 
		    	Long reg_date= prefs.getLong(PROPERTY_REG_DATE, 0); 
		    	
		    	Log.i( TAG, "Ha pasado " + (now - reg_date) + " milisec desde la ultima registrada" );
		    	
		    	
		    	// DAY_IN_MILLIS is 86,400,000. An id saved 25 hours ago gives 90,000,000, which
		    	// exceeds it, so the id is dropped; a missing reg_date reads as 0 and always
		    	// expires.
		    	if ( (now - reg_date) > DateUtils.DAY_IN_MILLIS ){
		    		Log.e(TAG, "Ha pasado mas de 24 horas desde la ultima registrada");
		    		registrationId= "";
		    		
		    	}
		    } 		    	
  
	    }
	    return registrationId;
	}
	
	private int getAppVersion(Context context) {
	    try {
	        PackageInfo packageInfo = context.getPackageManager()
	                .getPackageInfo(context.getPackageName(), 0);
	        return packageInfo.versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
	        // A NameNotFoundException for the app's own package is rethrown unchecked, so callers
	        // need no catch.
	        throw new RuntimeException("Could not get package name: " + e);
	    }
	}
	    
	
	private String getApiProjectNumber(Context context) {
		Log.i(TAG, "getApiProjectNumber()"); 
		String res="";
		
		try {
	        ApplicationInfo ai;
	        ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
	        Bundle aBundle = ai.metaData;
	        // Reads "api_project_number" from the manifest meta-data. A missing key, or one that is
	        // not a string, gives "", as does any exception.
	        res = aBundle.getString("api_project_number", ""); 
	        Log.i(TAG, "api_projet_number: "+res); 
	    	
	    } catch (Exception ex) {
	        Log.e("registerInBackground", "Failed to load meta-data, NameNotFound: " + ex.getMessage());
	    }
	        
		return res; 
	}
	
	
	/**
	 * GoogleCloudMessaging.register blocks on the network, so this must run off the main thread
	 * and after start, which sets gcm and api_project_number; on failure the exception propagates
	 * and regid is left unchanged.
	 */
	public void register() throws Exception
	{
		Log.i(TAG, "register()"); 
		regid= gcm.register(api_project_number);
	}


	


	public GoogleCloudMessaging getGcm() {
		return gcm;
	}

	public void setGcm(GoogleCloudMessaging gcm) {
		this.gcm = gcm;
	}

	public String getRegid() {
		return regid;
	}

	public void setRegid(String regid) {
		this.regid = regid;
	}


	/**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     */
    public void storeRegistrationId(Context context) {
    	Log.i(TAG, "storeRegistrationId("+context+")"); 
        final SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        int appVersion = getAppVersion(context);
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regid);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // This timestamp is the one getRegistrationId measures the one-day age against on the next
        // start.
        editor.putLong(PROPERTY_REG_DATE, (new Date()).getTime() );

        // commit writes synchronously before returning.
        editor.commit();
    }

}
