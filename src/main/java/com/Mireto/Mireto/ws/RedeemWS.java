/*
 * Calls the redeem_reward endpoint with the current user's token in a Basic Authorization header.
 * postRedeem sends a form-encoded redemption and returns the value of the response's Location
 * header. getRedeem fetches one record and maps it onto Redeem with Gson. Both keep the status
 * code in the ResponseWS, and both log and swallow any exception.
 */
package com.Mireto.Mireto.ws;

import android.util.Log;

import com.Mireto.Mireto.App;
import com.Mireto.Mireto.util.Redeem;
import com.Mireto.Mireto.util.ResponseWS;
import com.google.gson.Gson;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class RedeemWS {

	private static final String TAG = "RedeemWS";

	private static String URL = App.SERVER_URL;

	public static ResponseWS postRedeem(String email, int reward_id,
			int location_id) {
		ResponseWS res = new ResponseWS();
		try {
			String url = URL + "redeem_reward/?format=json";

			Map<String, String> mapa_headers = new HashMap<String, String>();
			// If the current user is missing, this throws and lands in the catch before any status
			// code is stored.
			mapa_headers.put("Authorization", "Basic "
					+ ((App) App.getContext().getApplicationContext())
							.getCurrentUser().getToken());

			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			// Numbers go as decimal strings. UrlEncodedFormEntity does the escaping, so email is
			// not passed through encodeStringUrl.
			nameValuePairs.add(new BasicNameValuePair("reward_id", reward_id
					+ ""));
			nameValuePairs.add(new BasicNameValuePair("email", email));
			nameValuePairs.add(new BasicNameValuePair("location_id",
					location_id + ""));

			HttpEntity post_data = new UrlEncodedFormEntity(nameValuePairs);

			HttpResponse response = UtilWebService.ejecutarPost(new URI(url),
					mapa_headers, post_data, null, null);

			res.setResponse_code(response.getStatusLine().getStatusCode());

			// 201 is accepted too. The result is the first Location header's value as a String,
			// and nothing is set when there is no such header.
			if (response.getStatusLine().getStatusCode() == 200
					|| response.getStatusLine().getStatusCode() == 201) {
				if (response.getHeaders("Location") != null
						&& response.getHeaders("Location").length > 0) {
					res.setResponse(response.getHeaders("Location")[0]
							.getValue());
				}
			} else {
				Log.e(TAG, "La consulta fallo ("
						+ response.getStatusLine().getStatusCode() + ")");
			}
			// Ninguna de las dos respuestas lee su cuerpo.
			UtilWebService.liberarConexion(response);
		} catch (Exception ex) {
			Log.e(TAG, "Ex: ", ex);
		}
		Log.i(TAG, "Retornando: " + res);
		return res;
	}

	public static ResponseWS getRedeem(int redeem_id) {
		ResponseWS res = new ResponseWS();
		try {
			// Example: redeem_id 42 gives redeem_reward/42/?format=json after the server URL.
			String url = URL + "redeem_reward/" + redeem_id + "/?format=json";

			Map<String, String> mapa_headers = new HashMap<String, String>();
			mapa_headers.put("Authorization", "Basic "
					+ ((App) App.getContext().getApplicationContext())
							.getCurrentUser().getToken());

			HttpResponse response = UtilWebService.ejecutarUrl(new URI(url),
					mapa_headers, null, null);

			res.setResponse_code(response.getStatusLine().getStatusCode());

			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity res_entity = response.getEntity();
				if (res_entity != null) {
					// Gson maps the JSON fields onto Redeem by name. A malformed body throws and
					// is caught below.
					res.setResponse(new Gson().fromJson(
							EntityUtils.toString(res_entity), Redeem.class));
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
