/*
 * Sends requests to the plain http host in App.HOST, using a path relative to it. getImage
 * downloads and decodes a bitmap without credentials. executeURL runs an authorised GET and parses
 * the body as JSON after repairing its character encoding. Both log and swallow failures and
 * return a ResponseWS.
 */
package com.Mireto.Mireto.ws;

import android.graphics.BitmapFactory;
import android.util.Log;

import com.Mireto.Mireto.App;
import com.Mireto.Mireto.util.ResponseWS;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class WS {

	private static final String TAG = "WS";

	private static String URL = "http://" + App.HOST;

	
	public static ResponseWS getImage(String relative_url) {
		String url = URL + relative_url;

		ResponseWS res = new ResponseWS();
		HttpURLConnection urlConnection = null;
		InputStream iStream = null;

		try {
			urlConnection = (HttpURLConnection) new URL(url).openConnection();

			Log.d(TAG, "Llamando URL: " + url);

			// connect to the url
			urlConnection.connect();

			res.setResponse_code(urlConnection.getResponseCode());

			// HttpURLConnection throws here for error statuses, after the status code has been
			// stored. BitmapFactory returns null for data it cannot decode.
			iStream = urlConnection.getInputStream();

			// decode the response stream to image (bitmap)
			res.setResponse(BitmapFactory.decodeStream(iStream));

		} catch (Exception ex) {
			Log.e(TAG, "Error en getImage", ex);
		} finally {
			// Both close steps run even after a failure. The null checks cover a failure that
			// happened before the stream or connection existed.
			try {
				if (iStream != null) {
					iStream.close();
				}

				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			} catch (Exception ex) {
				Log.e(TAG, "Error cerrando conexion", ex);
			}
		}

		return res;
	}

	public static ResponseWS executeURL(String relative_url) {
		ResponseWS res = new ResponseWS();
		try {
			String url = URL + relative_url;

			Map<String, String> mapa_headers = new HashMap<String, String>();
			mapa_headers.put("Authorization",
					"Basic "
							+ ((App) App.getContext().getApplicationContext())
									.getCurrentUser().getToken());

			HttpResponse response = UtilWebService.ejecutarUrl(new URI(url),
					mapa_headers, null, null);

			res.setResponse_code(response.getStatusLine().getStatusCode());

			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity res_entity = response.getEntity();
				if (res_entity != null) {
					// decodeNonAscii turns UTF-8 text that was read as ISO-8859-1 back into the
					// right characters before parsing.
					res.setResponse(new JSONObject(UtilWebService
							.decodeNonAscii(EntityUtils.toString(res_entity))));
				}
			} else {
				Log.e(TAG, "La consulta fallo ("
						+ response.getStatusLine().getStatusCode() + ")");
				UtilWebService.liberarConexion(response);
			}
		} catch (Exception ex) {
			Log.e(TAG, "Ex: ", ex);
		}
		Log.i(TAG, "Retornando: " + res);
		return res;
	}
}
