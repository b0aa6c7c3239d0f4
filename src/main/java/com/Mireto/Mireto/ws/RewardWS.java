/*
 * Fetches the reward list, optionally filtered by category and by a name fragment, with 30-second
 * connect and read timeouts. It returns the status code and, on 200, the body as a JSONObject.
 * Exceptions are logged and swallowed.
 */
package com.Mireto.Mireto.ws;

import android.util.Log;

import com.Mireto.Mireto.App;
import com.Mireto.Mireto.util.ResponseWS;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.json.JSONObject;

public class RewardWS {

	private static final String TAG = "RewardWS";

	private static String URL = App.SERVER_URL;

	public static ResponseWS getRewards(Integer category, String query) {
		ResponseWS res = new ResponseWS();
		try {
			String url = URL + "reward/?format=json";

			// Example: category 3 and query café give
			// reward/?format=json&reward_category=3&name__icontains=caf%C3%A9. A null argument
			// leaves its filter out, while an empty query is sent as the text null.
			if (category != null) {
				url += "&reward_category=" + category;
			}

			if (query != null) {
				url += "&name__icontains="
						+ UtilWebService.encodeStringUrl(query);
			}

			Map<String, String> mapa_headers = new HashMap<String, String>();
			mapa_headers.put("Authorization",
					"Basic "
							+ ((App) App.getContext().getApplicationContext())
									.getCurrentUser().getToken());

			HttpResponse response = UtilWebService.ejecutarUrl(new URI(url),
					mapa_headers, 30, 30);

			// The Date values are milliseconds, used to time each step in the log.
			Log.d(TAG, "ya retorno de la consulta - " + new Date().getTime());
			res.setResponse_code(response.getStatusLine().getStatusCode());

			if (response.getStatusLine().getStatusCode() == 200) {
				Log.d(TAG, "obteniendo response - " + new Date().getTime());
				HttpEntity res_entity = response.getEntity();
				if (res_entity != null) {
					Log.d(TAG, "seteando response - " + new Date().getTime());

					// Uses the platform default charset. readLine drops line breaks, which JSON
					// parsing does not need.
					BufferedReader r = new BufferedReader(
							new InputStreamReader(res_entity.getContent()));

					Log.d(TAG, "seteando response 2- " + new Date().getTime());

					StringBuilder total = new StringBuilder();
					String line;
					while ((line = r.readLine()) != null) {
						total.append(line);
					}

					res.setResponse(new JSONObject(total.toString()));

					Log.d(TAG, "termino seteado - " + new Date().getTime());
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
