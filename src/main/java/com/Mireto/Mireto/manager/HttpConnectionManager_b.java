/*
 * Creates Apache HttpClient instances backed by a single shared ThreadSafeClientConnManager that
 * is created the first time it is needed. The pool registers plain sockets for http on port 80 and
 * an SSL factory with browser-compatible hostname checking for https on port 443. Each call
 * returns a new DefaultHttpClient with new params over that pool. Its log tag is the string
 * "HttpConnectionManager".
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

public class HttpConnectionManager_b {
	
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
    	
    	// Each client gets new params: 15 s connect and read timeouts, and limits of 20
    	// connections in total and 20 per route, which the pool reads from the params it is built with.
    	final HttpParams connManagerParams = new BasicHttpParams();
	    
	    ConnManagerParams.setMaxTotalConnections(connManagerParams, MAX_TOTAL_CONNECTIONS);
	    ConnManagerParams.setMaxConnectionsPerRoute(connManagerParams, new ConnPerRouteBean(MAX_CONNECTIONS_PER_ROUTE));
	    HttpConnectionParams.setConnectionTimeout(connManagerParams, TIMEOUT_CONNECT);
	    HttpConnectionParams.setSoTimeout(connManagerParams, TIMEOUT_READ);
	    
    	// The pool is created lazily on the first call, once under the lock, and reused for every later client.
    	synchronized (mLock) {
	    	// The first caller's params are the ones the pool is built with; params from later
	    	// calls reach only their own client.
	    	if (this.conman== null) {
	    		Log.d(TAG, "Creando nuevo ConnectionManager");
	    		SchemeRegistry schemeRegistry = new SchemeRegistry();
	    		schemeRegistry.register(
	    		        new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	    		SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
	    		sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
	    		schemeRegistry.register(
	    		        new Scheme("https", sslSocketFactory, 443));  
	    		this.conman = new ThreadSafeClientConnManager(connManagerParams, schemeRegistry);       
    		
	    	}
    	}
    	
	    // The returned client draws on the shared pool, and its timeouts come from the params
	    // built on this call.
	    DefaultHttpClient hc = new DefaultHttpClient(this.conman, connManagerParams);
	    // Reports the number of connections currently held by the shared pool.
	    Log.d(TAG, "CON EN CONMAN: "+this.conman.getConnectionsInPool());
        return hc;
    }
    

	
	
}
