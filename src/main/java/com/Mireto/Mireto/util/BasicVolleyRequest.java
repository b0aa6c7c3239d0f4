/*
 * Volley request that hands the raw NetworkResponse (status, headers and body bytes) to the
 * listener unchanged. The constructor reads the current user's token from the App instance and,
 * when present, adds it both as a Basic Authorization header and as a separate header named
 * "Basic". getHeaders, getParams and getPriority then return what the constructor stored. Parsing
 * only attaches cache metadata taken from the response headers.
 */
package com.Mireto.Mireto.util;

import android.content.Context;
import android.util.Log;

import com.Mireto.Mireto.App;
import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.HashMap;
import java.util.Map;

public class BasicVolleyRequest extends Request<NetworkResponse> {

    private static final String TAG = "BasicVolleyRequest";
    private Request.Priority priority = Request.Priority.NORMAL;
    private Map<String, String> m_header = new HashMap<String, String>();
    private Map<String, String> m_params = null;
    private final Response.Listener<NetworkResponse> listener;

    /**
     * A null priority keeps NORMAL. The application context must be an App whose current user is
     * non-null, or the cast or the getToken call throws here.
     */
    public BasicVolleyRequest(String url, int req_type, Priority priority, Context context, Map<String, String> params, Response.Listener<NetworkResponse> listener, Response.ErrorListener errorListener) {

        super(req_type, url, errorListener);

        this.listener = listener;
        m_params = params;

        if (priority != null) {
            this.priority = priority;
        }

        // Obtener Token:
        String token = ((App) context.getApplicationContext()).getCurrentUser().getToken();

        if (token != null) {
            Log.d(TAG, "Poniendo cabecera de logueo");
            m_header.put("Authorization", "Basic " + token);
            m_header.put("Basic", token);
        }

        Log.d(TAG, "A consultar URL: " + url);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return m_header;
    }

    @Override
    public Map<String, String> getParams() throws AuthFailureError {
        return m_params;
    }

    @Override
    public Priority getPriority() {
        return this.priority;
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {

        Response result = null;

        try {
            // The body is not decoded, so an exception can come only from cache header parsing; it
            // reaches the error listener as a ParseError.
            result = Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception ex) {
            Log.e(TAG, "Error", ex);
            result = Response.error(new ParseError(ex));
        }

        return result;
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        listener.onResponse(response);
    }
}
