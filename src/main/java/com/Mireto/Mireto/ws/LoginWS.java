/*
 * Checks an email and password against the server's test_login endpoint with a GET request. It
 * returns the status code and, on 200, the body as a JSONObject. Any exception is logged and
 * swallowed, so callers get a ResponseWS back rather than an exception.
 */
package com.Mireto.Mireto.ws;

import android.util.Log;

import com.Mireto.Mireto.App;
import com.Mireto.Mireto.util.ResponseWS;

import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class LoginWS {

	private static final String TAG = "LoginWS";

	private static String URL = App.SERVER_URL;

	public static ResponseWS testLogin(String email, String password) {
		ResponseWS res = new ResponseWS();
		try {
			// A null or empty email or password is sent as the text null, because encodeStringUrl
			// substitutes it.
			String url = URL + "test_login/?format=json&email="
					+ UtilWebService.encodeStringUrl(email) + "&password="
					+ UtilWebService.encodeStringUrl(password)+"&actionindex=20";
			HttpResponse response = UtilWebService.ejecutarUrl(new URI(url),
					null, null, null);

			res.setResponse_code(response.getStatusLine().getStatusCode());

			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity res_entity = response.getEntity();
				if (res_entity != null) {
					// EntityUtils.toString reads the whole body, so this branch has nothing left
					// to drain.
					res.setResponse(new JSONObject(EntityUtils
							.toString(res_entity)));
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
