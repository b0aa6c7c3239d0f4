/*
 * Volley request that decodes the response body as UTF-8, logs it at debug level, parses it as one
 * JSON object and delivers that JSONObject to the listener. The constructor sets the priority and
 * parameters and logs the target URL. When the current user has a token, it also adds an
 * Authorization header of the form "Basic <token>".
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

import org.json.JSONObject;

public class JsonVolleyRequest extends Request<JSONObject> {

    private static final String TAG = "JsonVolleyRequest";
    private Priority priority = Priority.NORMAL;
    private Map<String, String> m_header = new HashMap<String, String>();
    private Map<String, String> m_params = null;
    private final Response.Listener<JSONObject> listener;

    /**
     * A null priority keeps NORMAL. The application context must be an App with a non-null current
     * user, or the cast or getToken call throws before the request exists.
     */
    public JsonVolleyRequest(String url, int req_type, Priority priority, Context context, Map<String, String> params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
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
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {

        Response result = null;

        try {

            String string = new String(response.data, "UTF-8");
            Log.d(TAG, "Retorno: " + string);

            // Only a top-level object is accepted. A body that is a JSON array, a bare value or
            // empty throws JSONException, which the error listener receives as a ParseError.
            JSONObject jObject = new JSONObject(string);

            result = Response.success(jObject, HttpHeaderParser.parseCacheHeaders(response));

        } catch (Exception ex) {
            Log.e(TAG, "Error", ex);
            result = Response.error(new ParseError(ex));
        }

        return result;
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        listener.onResponse(response);
    }
}
