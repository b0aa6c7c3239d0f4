/*
 * Fetches the logged-in user's details from user_info with a GET that carries the current user's
 * token. It returns the status code and, on 200, the body as a JSONObject. Any exception is logged
 * and swallowed, so the caller gets a ResponseWS whatever happens.
 */
package com.Mireto.Mireto.ws;

import android.util.Log;

import com.Mireto.Mireto.App;
import com.Mireto.Mireto.util.ResponseWS;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class UserWS {

	private static final String TAG = "UserWS";

	private static String URL = App.SERVER_URL;

	public static ResponseWS userInfo() {
		ResponseWS res = new ResponseWS();
		try {
			String url = URL + "user_info/?format=json&actionindex=31";


			Map<String, String> mapa_headers = new HashMap<String, String>();
			// If getCurrentUser returns null, getToken throws; the catch below takes it before any
			// status code is stored.
			mapa_headers.put("Authorization",
					"Basic "
							+ ((App) App.getContext().getApplicationContext())
									.getCurrentUser().getToken());

			HttpResponse response = UtilWebService.ejecutarUrl(new URI(url),
					mapa_headers,null,null);

			res.setResponse_code(response.getStatusLine().getStatusCode());

			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity res_entity = response.getEntity();
				if (res_entity != null) {
					res.setResponse(new JSONObject(EntityUtils
							.toString(res_entity)));
				}
			} else {
				Log.e(TAG, "La consulta fallo ("
						+ response.getStatusLine().getStatusCode() + ")");
				// Drains any error body so its connection is not held.
				UtilWebService.liberarConexion(response);
			}
		} catch (Exception ex) {
			Log.e(TAG, "Ex: ", ex);
		}
		Log.i(TAG, "Retornando: " + res);
		return res;
	}

}
