/*
 * Volley request that delivers the response body, decoded as UTF-8 text, to the listener. The
 * constructor keeps the priority and form parameters. When the current user has a token, it also
 * adds an Authorization header "Basic <token>". The getters return these same objects, so changes
 * made to the passed parameter map before the request is sent are seen by Volley.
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

public class StringVolleyRequest extends Request<String> {

    private static final String TAG = "StringVolleyRequest";
    private Priority priority = Priority.NORMAL;
    private Map<String, String> m_header = new HashMap<String, String>();
    private Map<String, String> m_params = null;
    private final Response.Listener<String> listener;

    /**
     * A null priority keeps NORMAL. Null params is returned as is, which Volley treats as no body
     * parameters. The application context must be an App with a current user.
     */
    public StringVolleyRequest(String url, int req_type, Priority priority, Context context, Map<String, String> params, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(req_type, url, errorListener);

        this.listener = listener;
        m_params = params;

        if (priority != null) {
            this.priority = priority;
        }

        // Obtener Token:
        String token = ((App) context.getApplicationContext()).getCurrentUser().getToken();

        if (token != null) {
            m_header.put("Authorization", "Basic " + token);
        }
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
    protected Response<String> parseNetworkResponse(NetworkResponse response) {

        Response result = null;

        try {

            // Always decoded as UTF-8, whatever the response Content-Type says. Malformed bytes
            // are replaced rather than rejected.
            String string = new String(response.data, "UTF-8");
            result = Response.success(string, HttpHeaderParser.parseCacheHeaders(response));

        } catch (Exception ex) {
            Log.e(TAG, "Error", ex);
            result = Response.error(new ParseError(ex));
        }

        return result;
    }

    @Override
    protected void deliverResponse(String response) {
        listener.onResponse(response);
    }
}
