package com.Mireto.Mireto.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

import com.Mireto.Mireto.App;
import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Volley request that decodes the body as a Bitmap, through Volley's ImageRequest (GET only), with
 * the priority, parameters and Authorization header of the other requests. A max width and height
 * of 0 keep the image's own size.
 */
public class BitmapVolleyRequest extends ImageRequest {

    private static final String TAG = "BitmapVolleyRequest";
    private Priority priority = Priority.NORMAL;
    private Map<String, String> m_header = new HashMap<String, String>();
    private Map<String, String> m_params = null;

    /**
     * The application context must be an App, or construction throws ClassCastException. A null
     * priority keeps NORMAL.
     */
    public BitmapVolleyRequest(String url, int req_type, Priority priority, Context context, Map<String, String> params, Bitmap.Config decode_config, int max_width, int max_height, Response.Listener<Bitmap> listener, Response.ErrorListener errorListener) {
        super(url, listener, max_width, max_height, ImageView.ScaleType.CENTER_INSIDE, decode_config, errorListener);

        m_params = params;

        if (priority != null) {
            this.priority = priority;
        }

        // Obtener Token:
        String token = ((App) context.getApplicationContext()).getCurrentUser().getToken();

        // Without a token no Authorization header is set.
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
}
