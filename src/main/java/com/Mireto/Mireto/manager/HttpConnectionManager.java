/*
 * Hands out Apache HttpClient instances that all share one lazily created, thread-safe pooled
 * connection manager. The pool serves http on port 80 and https on port 443, with
 * browser-compatible hostname checking. Each call builds a new DefaultHttpClient over that pool
 * with new timeout and limit params, so clients are cheap and their connections are reused across
 * threads.
 */
package com.Mireto.Mireto.manager;

import android.util.Log;

import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpConnectionManager {
	private Object mLock = new Object();
	private CookieStore mCookie=null;
	private ThreadSafeClientConnManager conman= null; 
	
	private static final String TAG="HttpConnectionManager";
	public static final int TIMEOUT_CONNECT= 15000; 
	public static final int TIMEOUT_READ= 15000;
	public static final int MAX_TOTAL_CONNECTIONS= 20;
	public static final int MAX_CONNECTIONS_PER_ROUTE= 20;
	
	   
    public HttpClient obtenerClient() {
    	
    	Log.d(TAG, "Creando nuevo HttpClient");
    	
	    // Each client gets new params: 15 s connect timeout, 15 s read timeout, and limits of 20
	    // connections in total and 20 per route, which the pool reads from the params it is built with.
	    final HttpParams connManagerParams = new BasicHttpParams();
	    
	    ConnManagerParams.setMaxTotalConnections(connManagerParams, MAX_TOTAL_CONNECTIONS);
	    ConnManagerParams.setMaxConnectionsPerRoute(connManagerParams, new ConnPerRouteBean (MAX_CONNECTIONS_PER_ROUTE));
	    HttpConnectionParams.setConnectionTimeout(connManagerParams, TIMEOUT_CONNECT);
	    HttpConnectionParams.setSoTimeout(connManagerParams, TIMEOUT_READ);
    	
    	// The pool is created once, under the lock, even when two threads ask for their first client.
    	synchronized (mLock) {
	    	// Only the first call builds the pool, so it keeps that call's params; later calls
	    	// pass their params only to the client they create.
	    	if (conman== null) {
	    		Log.d(TAG, "Creando nuevo ConnectionManager");
	    		SchemeRegistry schemeRegistry = new SchemeRegistry();
	    		schemeRegistry.register(
	    		        new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	    		SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
	    		sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
	    		schemeRegistry.register(
	    		        new Scheme("https", sslSocketFactory, 443));  
	    		conman = new ThreadSafeClientConnManager(connManagerParams, schemeRegistry);       
    		
	    	}
    	}
    	
    	
    	
	    
	    // Every client returned shares conman, so its connections come from and return to the same
	    // pool.
	    DefaultHttpClient hc = new DefaultHttpClient(conman, connManagerParams);
	    // Logs how many connections the shared pool currently holds.
	    Log.d(TAG, "CON EN CONMAN: "+conman.getConnectionsInPool());
        return hc;
    }
 
}
