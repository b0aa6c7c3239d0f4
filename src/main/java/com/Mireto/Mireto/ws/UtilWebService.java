/*
 * Shared HTTP helpers for the web-service classes. ejecutarUrl and ejecutarPost run GET and POST
 * requests through one static HttpConnectionManager client and hand back the raw response with its
 * body unread. liberarConexion drains a body the caller will not read, and the remaining methods
 * prepare values for URLs or repair text. Callers must read or drain each returned body.
 */
package com.Mireto.Mireto.ws;

import android.util.Log;

import com.Mireto.Mireto.manager.HttpConnectionManager;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class UtilWebService {

	private static final String TAG = "UtilWebService";

	/**
	 * One manager, shared by every request made through this class.
	 */
	private static final HttpConnectionManager connection_manager = new HttpConnectionManager();

	public static HttpResponse ejecutarUrl(URI url,
			Map<String, String> headers, Integer con_timout, Integer so_timout)
			throws Exception {

		// Timing starts before the client is fetched, so the logged time includes that step,
		// unlike in ejecutarPost.
		long time_bef = new Date().getTime();

		HttpClient httpclient = connection_manager.obtenerClient();

		BasicHttpParams params = new BasicHttpParams();
		// Both timeouts are in seconds and must be given together: 30 and 30 give 30000 ms each.
		// If either is null, both fall back to the HttpConnectionManager defaults.
		if (con_timout != null && so_timout != null) {
			HttpConnectionParams.setConnectionTimeout(params,
					con_timout * 1000);
			HttpConnectionParams.setSoTimeout(params, so_timout * 1000);
		} else {
			HttpConnectionParams.setConnectionTimeout(params, HttpConnectionManager.TIMEOUT_CONNECT);
			HttpConnectionParams.setSoTimeout(params, HttpConnectionManager.TIMEOUT_READ);
		}

		// The query string may carry credentials, so it is left out of the log
		String log_url = url.toASCIIString();
		int query_start = log_url.indexOf('?');
		if (query_start >= 0) {
			log_url = log_url.substring(0, query_start);
		}
		Log.i(TAG, "A ejecutar URL: " + log_url);
		Log.i(TAG,
				"A ejecutar URL - timeout: "
						+ HttpConnectionParams.getConnectionTimeout(params));
		HttpGet request = new HttpGet();

		if (headers != null) {
			for (Map.Entry<String, String> entry : headers.entrySet()) {
				request.setHeader(entry.getKey(), entry.getValue());
			}
		}

		request.setParams(params);
		request.setURI(url);

		// The body is left unread; the caller owns the response and its connection.
		HttpResponse hr = httpclient.execute(request);

		if (hr.getHeaders("Content-Length") != null
				&& hr.getHeaders("Content-Length").length > 0) {
			Log.d(TAG,
					"Content-Length: "
							+ hr.getHeaders("Content-Length")[0].getValue());
		}

		long time_aft = new Date().getTime();

		Log.d(TAG, "Deomro: " + (time_aft - time_bef));

		return hr;
	}

	public static HttpResponse ejecutarPost(URI url,
			Map<String, String> headers, HttpEntity entity, Integer con_timout,
			Integer so_timout) throws Exception {

		HttpClient httpclient = connection_manager.obtenerClient();
		HttpParams params = new BasicHttpParams();

		// Same timeout rule as ejecutarUrl: seconds, both or neither.
		if (con_timout != null && so_timout != null) {
			HttpConnectionParams.setConnectionTimeout(params,
					con_timout * 1000);
			HttpConnectionParams.setSoTimeout(params, so_timout * 1000);
		} else {
			HttpConnectionParams.setConnectionTimeout(params, HttpConnectionManager.TIMEOUT_CONNECT);
			HttpConnectionParams.setSoTimeout(params, HttpConnectionManager.TIMEOUT_READ);
		}

		Log.i(TAG, "A ejecutar URL: " + url.toASCIIString());
		Log.i(TAG,
				"A ejecutar URL - timeout: "
						+ HttpConnectionParams.getConnectionTimeout(params));

		HttpPost post = new HttpPost(url);
		post.setParams(params);
		post.setEntity(entity);

		if (headers != null) {
			for (Map.Entry<String, String> entry : headers.entrySet()) {
				post.setHeader(entry.getKey(), entry.getValue());
			}
		}

		long time_bef = new Date().getTime();

		HttpResponse hr = httpclient.execute(post);

		if (hr.getHeaders("Content-Length") != null
				&& hr.getHeaders("Content-Length").length > 0) {
			Log.d(TAG,
					"Content-Length: "
							+ hr.getHeaders("Content-Length")[0].getValue());
		}

		long time_aft = new Date().getTime();

		Log.d(TAG, "Deomro: " + (time_aft - time_bef));

		return hr;
	}

	/**
	 * Lee lo que quede de la respuesta, lo que devuelve su conexion al pool. Sin esto una respuesta
	 * no leida retiene su conexion.
	 */
	public static void liberarConexion(HttpResponse response) throws Exception {
		// With no entity there is nothing to read, so nothing is done.
		if (response.getEntity() != null)
			response.getEntity().consumeContent();
	}

	public static String encodeStringUrl(String value) {
		// Null and empty input both come back as the text null. Otherwise the value is UTF-8
		// form-encoded, so a space becomes + and é becomes %C3%A9.
		if (value != null && !value.isEmpty()) {
			try {
				value = URLEncoder.encode(value, "UTF-8");
			} catch (Exception ex) {
				Log.e(TAG, "Error al tratar de encodificar " + value + " : "
						+ ex);
			}
		} else {
			value = "null";
		}
		return value;
	}

	public static String decodeNonAscii(String encoded) {
		String decode = encoded;
		try {
			// Repairs text that was decoded as ISO-8859-1 when the bytes were UTF-8. For example,
			// é arrives as Ã©, whose ISO-8859-1 bytes C3 A9 decode as UTF-8 back to é.
			decode = new String(encoded.getBytes("ISO-8859-1"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "error al decodifocar", e);
		}

		return decode;
	}

	public static Integer encodeIntUrl(Integer value) {
		// Maps null to -1; any other value is returned unchanged.
		if (value == null) {
			value = -1;
		}

		return value;
	}

	public static Double encodeDoubleUrl(Double value) {
		// Same rule for doubles: null becomes -1.0.
		if (value == null) {
			value = -1.0;
		}
		return value;
	}
}
