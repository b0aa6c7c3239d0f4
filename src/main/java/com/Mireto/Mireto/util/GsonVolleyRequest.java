/*
 * Volley request that decodes the response body as UTF-8 JSON into an instance of the given class
 * with Gson and delivers that object to the listener. The constructor captures the priority and
 * the form parameters. When the current user has a token, it also adds an Authorization header
 * "Basic <token>". getHeaders, getParams and getPriority return those stored values unchanged.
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
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class GsonVolleyRequest<T> extends Request<T> {

    private static final String TAG = "GsonVolleyRequest";
    private Class<T> clazz;
    private Priority priority = Priority.NORMAL;
    private Map<String, String> m_header = new HashMap<String, String>();
    private Map<String, String> m_params = null;
    private final Response.Listener<T> listener;

    /**
     * clazz is the Gson target type, whose fields are filled from matching JSON keys. A null
     * priority keeps NORMAL, and the application context must be an App with a current user or
     * this constructor throws.
     */
    public GsonVolleyRequest(String url, int req_type, Priority priority, Context context, Class<T> clazz, Map<String, String> params, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(req_type, url, errorListener);

        this.listener = listener;
        m_params = params;
        this.clazz = clazz;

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
    protected Response<T> parseNetworkResponse(NetworkResponse response) {

        Response result = null;

        try {

            // A JSON syntax or type mismatch error lands in the catch and reaches the error
            // listener as a ParseError. An empty body makes Gson return null, which is passed on
            // as a successful null result.
            String string = new String(response.data, "UTF-8");
            Gson gson = new Gson();
            result = Response.success(gson.fromJson(string, clazz), HttpHeaderParser.parseCacheHeaders(response));

        } catch (Exception ex) {
            Log.e(TAG, "Error", ex);
            result = Response.error(new ParseError(ex));
        }

        return result;
    }

    @Override
    protected void deliverResponse(T response) {
        listener.onResponse(response);
    }
}
