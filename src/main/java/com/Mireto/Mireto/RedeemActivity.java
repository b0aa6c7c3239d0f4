/*
 * Shows one redeemed reward either as a detail screen with a map or as a gift card that is
 * captured as a JPEG and offered to an email app. onCreate picks the layout from the intent
 * extras, then getRedeem fetches the redeem by id; its success callback stores it and calls
 * drawRedeem, which in gift mode hands off to drawRedeemGift and sendGift. In normal mode
 * drawRedeem fills the views and waits for a delayed pass that sizes the detail panel and map
 * overlay from measured heights, then calls drawMap. showMap with showResHeader, and hideMap with
 * showResFloat, swap a floating summary for a compact header while map_visible records which one
 * is showing. The reward, redeem and category fields are shared by all of these, and drawRedeem
 * needs reward and redeem to be non-null.
 */
package com.Mireto.Mireto;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.Mireto.Mireto.util.BitmapVolleyRequest;
import com.Mireto.Mireto.util.Category;
import com.Mireto.Mireto.util.GsonVolleyRequest;
import com.Mireto.Mireto.util.Redeem;
import com.Mireto.Mireto.util.Reward;
import com.Mireto.Mireto.util.Util;
import com.Mireto.Mireto.view.TouchableWrapper;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.Iterator;

/**
 * Only the normal layout builds a map and location client; onMapTouch is empty and the Play
 * Services callbacks only log, so the buttons check the client's connection themselves.
 */
public class RedeemActivity extends ActionBarActivity implements TouchableWrapper.MapTouchInterface,
        GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener {
	private static final String TAG = "RedeemActivity";

	/**
	 * Key of the Serializable Reward extra; drawRedeem, getLocationById and the route button read
	 * reward without a null check, so the reward must arrive with the intent.
	 */
	public static final String REWARD_PARAM = "reward";
	/**
	 * Key of the int redeem id; when it is present, onCreate fetches the redeem from the server.
	 */
	public static final String REDEEM_ID_PARAM = "redeem_id";
	/**
	 * Key of the boolean that selects the gift layout instead of the map layout.
	 */
	public static final String REGALO_PARAM = "regalo";

	/**
	 * Set only in the normal layout and stays null in gift mode.
	 */
	private GoogleMap map;
	/**
	 * Last marker added by drawMap, removed before a new one is added so repeated draws leave a
	 * single marker.
	 */
	private Marker marker_location;

	private Reward reward;
	private Redeem redeem;
	/**
	 * Resolved once in drawRedeem from the reward's category id; it supplies the marker bitmap for
	 * the labels and the map.
	 */
	private Category category;
	/**
	 * Boxed so that null means no id extra was sent.
	 */
	private Integer redeem_id;

	/**
	 * Created by getRedeem and dismissed by its callbacks or, if still open, in onDestroy.
	 */
	private ProgressDialog progres_dialog;
	private TextView nombre_valida_txt;
	private TextView email_valida_txt;
	private TextView fecha_valida_txt;
	private TextView hora_valida_txt;
	private TextView toolbar_title;
	/**
	 * Renders the reward detail as HTML after removeBold strips its strong tags.
	 */
	private WebView about_txt;
	private View url_btn;
	private TextView code_txt;
	private TextView tittle_txt;
	private ImageView marker_img;
	private TextView place_txt;

	private TextView code_header_txt;
	private ImageView marker_header_img;
	private TextView place_header_txt;

	private ImageView reward_img;

	/**
	 * Summary panel over the map; showMap slides it away and showResFloat brings it back.
	 */
	private RelativeLayout floating_res_layout;
	/**
	 * Compact header shown while the map is expanded; it is visible only between showResHeader and
	 * the end of hideMap's animation.
	 */
	private RelativeLayout header_res_layout;

	/**
	 * Scrollable detail whose height is computed after layout and whose visibility expandDetail
	 * toggles.
	 */
	private ScrollView detalle_contenedor;

	// Elementos de regalo
	private TextView cod_val_txt;
	/**
	 * Gift-layout views, assigned only when regalo is true and null otherwise.
	 */
	private TextView tittle_gift_txt;
	private ImageView marker_gift_img;
	private TextView place_gift_txt;
	private TextView detail_gift_txt;
	private TextView nombre_gift_txt;
	private TextView fecha_txt;

	// Parametro del envio de regalo
	private boolean regalo = false;

	// Para control de la visibilidad del mapa
	private boolean map_visible = false;

	// Para indicar si está disponible la sucursal
	private boolean il_location = true;

	/**
	 * Connected in the normal layout only and disconnected in onDestroy; connect is asynchronous,
	 * so getLastLocation is used only while isConnected is true.
	 */
	private LocationClient location_client;

	/**
	 * Both layouts may provide it; onCreate checks it for null before making it the action bar.
	 */
	private Toolbar toolbar;

	/**
	 * Sobrecarga del onCreate
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The screen builds only when App reports it is initiated; otherwise it sends the user to
		// LauncherActivity and sets up nothing else.
		super.onCreate(savedInstanceState);

		// Checando si tenemos iniciada la app
		if (((App) this.getApplicationContext()).isIniciated()) {

			// Obtenemos los extras
			Bundle extras = getIntent().getExtras();

			// Obtenemos el reward en caso de haber sido enviado
			if (extras != null && extras.containsKey(REWARD_PARAM)) {
				// The Reward comes in as a whole serialized object, so its locations are available
				// without another request.
				reward = (Reward) extras.getSerializable(REWARD_PARAM);
			}

			// obtenemos el id del canje enviado
			if (extras != null && extras.containsKey(REDEEM_ID_PARAM)) {
				// getInt returns a primitive, autoboxed here, so redeem_id is non-null only when
				// the extra exists.
				redeem_id = extras.getInt(REDEEM_ID_PARAM);
			}

			// Obtenemos el parametro de regalo, para checar si cargamos el
			// diseno de regalo
			if (extras != null && extras.containsKey(REGALO_PARAM)) {
				// Defaults to false, so a missing extra shows the normal layout.
				regalo = extras.getBoolean(REGALO_PARAM);
			}

			// Dependiendo del parametro de regalo, seleccionamos el diseno
			if (regalo) {
				// The gift layout has no map, so map, location_client and the normal-layout views
				// stay null on this path.
				setContentView(R.layout.redeem_gift);

				// Seteamos las vistas del diseno de regalo
				cod_val_txt = (TextView) findViewById(R.id.cod_val_txt);
				tittle_gift_txt = (TextView) findViewById(R.id.tittle_gift_txt);
				marker_gift_img = (ImageView) findViewById(R.id.marker_gift_img);
				place_gift_txt = (TextView) findViewById(R.id.place_gift_txt);
				detail_gift_txt = (TextView) findViewById(R.id.detail_gift_txt);
				nombre_gift_txt = (TextView) findViewById(R.id.nombre_gift_txt);
				fecha_txt = (TextView) findViewById(R.id.fecha_txt);
			} else {
				// Besides wiring views, this branch sets reward_img and code_txt to the screen
				// width times 0.5156 tall, e.g. 1080 px wide gives round(556.85) = 557 px, so the
				// code label covers the image exactly.
				setContentView(R.layout.redeem);

				// Seteamos las vistas del diseno de canje normal

				reward_img = (ImageView) findViewById(R.id.reward_img);
				code_txt = (TextView) findViewById(R.id.code_txt);
				tittle_txt = (TextView) findViewById(R.id.tittle_txt);
				marker_img = (ImageView) findViewById(R.id.marker_img);
				place_txt = (TextView) findViewById(R.id.place_txt);
				nombre_valida_txt = (TextView) findViewById(R.id.nombre_valida_txt);
				email_valida_txt = (TextView) findViewById(R.id.email_valida_txt);
				fecha_valida_txt = (TextView) findViewById(R.id.fecha_valida_txt);
				hora_valida_txt = (TextView) findViewById(R.id.hora_valida_txt);
				toolbar_title = (TextView) findViewById(R.id.toolbar_title);
				about_txt = (WebView) findViewById(R.id.about_txt);
				url_btn = findViewById(R.id.url_btn);

				detalle_contenedor = (ScrollView) findViewById(R.id.detalle_contenedor);
				floating_res_layout = (RelativeLayout) findViewById(R.id.floating_res_layout);

				// Header
				header_res_layout = (RelativeLayout) findViewById(R.id.header_res_layout);
				code_header_txt = (TextView) findViewById(R.id.code_header_txt);
				marker_header_img = (ImageView) findViewById(R.id.marker_header_img);
				place_header_txt = (TextView) findViewById(R.id.place_header_txt);

				// Sets the WebView's default text size to 16 for the detail HTML.
				about_txt.getSettings().setDefaultFontSize(16);

				// Iniciando el mapa
				map = ((SupportMapFragment) getSupportFragmentManager()
						.findFragmentById(R.id.map)).getMap();
				// Zoom stays available by gesture, while the zoom buttons, compass and built-in
				// my-location button are hidden; location_btn takes the last one's place.
				map.getUiSettings().setZoomGesturesEnabled(true);
				map.getUiSettings().setZoomControlsEnabled(false);
				map.getUiSettings().setCompassEnabled(false);
				map.getUiSettings().setMyLocationButtonEnabled(false);
				// Draws the device position dot on the map; it is separate from the LocationClient
				// used by the buttons.
				map.setMyLocationEnabled(true);

				// The activity serves as both connection and failure callback; until onConnected
				// arrives, the location and route buttons do nothing.
				location_client = new LocationClient(this, this, this);
				location_client.connect();

				findViewById(R.id.location_btn).setOnClickListener(
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// Obtenemos la ultima ubicacion conocida
								Location loc = location_client.isConnected() ? location_client
										.getLastLocation() : null;

								// A null location, from a client that is not yet connected or has
								// no fix, makes the tap do nothing.
								if (loc != null) {
									// Movemos la camara a la ubicacion
									// conocida
									map.animateCamera(CameraUpdateFactory
											.newLatLng(new LatLng(loc
													.getLatitude(), loc
													.getLongitude())));
								}
							}
						});

				findViewById(R.id.ruta_btn).setOnClickListener(
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// The route needs both a current fix and the redeem's branch; the
								// branch coordinates come from reward's locations matched by the
								// redeem's location_id.
								Location loc = location_client.isConnected() ? location_client
										.getLastLocation() : null;

								if (loc != null) {
									// Builds a Google Maps directions URL of the form
									// saddr=lat,lng&daddr=lat,lng; ACTION_VIEW lets the maps app
									// or a browser open it.
									String url_nav = "http://maps.google.com/maps?saddr="
											+ loc.getLatitude()
											+ ","
											+ loc.getLongitude()
											+ "&daddr="
											+ reward.getLocationById(
													redeem.getLocation_id())
													.getLatitude()
											+ ","
											+ reward.getLocationById(
													redeem.getLocation_id())
													.getLongitude();
									Intent intent = new Intent(
											android.content.Intent.ACTION_VIEW,
											Uri.parse(url_nav));
									startActivity(intent);
								}
							}
						});

				// Obteniendo el alto de acuerdo a la relacion de aspecto de la
				// imagen
				int height = (int) Math.round(Util
						.getScreenWidth(RedeemActivity.this) * .5156);

				// Colcando el alto de la imagen de acuerdo al tamano original
				// de
				// las imagenes
				reward_img.setLayoutParams(new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, height));
				// Colocando el alto del fondo del codigo de acuerdo al tamano
				// original de la imagen
				code_txt.setLayoutParams(new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, height));

			}

			// Colocamos el toolbar como actionbar
			toolbar = (Toolbar) findViewById(R.id.toolbar);
			// toolbar_title exists only in the normal layout; there the toolbar background and
			// title start fully transparent, and showMap fades them in.
			if (toolbar != null) {
				setSupportActionBar(toolbar);
				if (toolbar_title != null) {
					toolbar.getBackground().setAlpha(0);
					toolbar_title.setAlpha(0f);
				}
				// Shows the up arrow; onOptionsItemSelected sends it to onBackPressed, so it
				// collapses the map first if it is expanded.
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				getSupportActionBar().setHomeButtonEnabled(true);
				getSupportActionBar().setDisplayShowTitleEnabled(false);
			}

			// Si el canje ya fue leido, lo mostramos directamente sino,
			// entonces pedimos la informacion completa
			if (redeem != null)
				drawRedeem();
			else if (redeem_id != null) {
				// With only an id, the content is drawn later from getRedeem's response callback,
				// not here.
				getRedeem();
			} else
				mostrarMensajeError("No hay beneficio a mostrar", false);

		} else {
			// CLEAR_TOP plus NEW_TASK restart the launcher; on API 11 and up CLEAR_TASK also
			// empties the current task, this activity included.
			Intent i = new Intent(this, LauncherActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			this.startActivity(i);
		}
	}

	/**
	 * Funcion que se encarga de obtener el canje por medio del id, que se
	 * recibio en los extras
	 */
	public void getRedeem() {
		// Dibujamos el progress dialog
		progres_dialog = ProgressDialog.show(RedeemActivity.this, "",
				getResources().getString(R.string.mensaje_cargando), true,
				false);

		// Creando el request para pedir los datos
		GsonVolleyRequest request = new GsonVolleyRequest<Redeem>(
				App.SERVER_URL + "redeem_reward/" + redeem_id
						+ "/?format=json", Request.Method.GET,
				Request.Priority.IMMEDIATE, RedeemActivity.this, Redeem.class, null,
				new Response.Listener<Redeem>() {

					// Runs on the main thread; it hides the error layout in case this response
					// follows a retry tap, then draws.
					@Override
					public void onResponse(Redeem response) {
						// Cerramos el progress dialog
						progres_dialog.dismiss();

						// Asignando el canje recibido
						redeem = response;
						// Oculta la vista de error.
						findViewById(R.id.error_layout).setVisibility(View.GONE);

						// Dibujamos el reding
						drawRedeem();
					}
				}, new Response.ErrorListener() {

					// Every failure closes the dialog first, so a retry can open a new one.
					@Override
					public void onErrorResponse(VolleyError error) {
						// Mensaje de error

						progres_dialog.dismiss();
						boolean show_message = true;

						// networkResponse is null for failures with no HTTP reply, such as
						// timeouts or no connectivity; those go straight to the retry message.
						if (error.networkResponse != null) {
							Log.d(TAG, "Error (code: "
									+ error.networkResponse.statusCode + ")",
									error);
							// A 401 logs the user out and opens LoginActivity with PARAM_401 in a
							// cleared task; no error message is shown because this screen is
							// leaving.
							if (error.networkResponse.statusCode == 401) {
								((App) getApplicationContext()).logout();
								Intent i = new Intent(RedeemActivity.this,
										LoginActivity.class);
								i.putExtra(LoginActivity.PARAM_401, true);
								i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
									i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
								RedeemActivity.this.startActivity(i);
								show_message = false;
							}
						}

						// Any other failure shows a retryable message; tapping the error layout
						// calls getRedeem again with the same id.
						if (show_message)
							mostrarMensajeError(
									getResources()
											.getString(
													R.string.mensaje_error_no_servicio_retry_press),
									true);
					}
				});

		// Agregando el request a la cola
		((App) this.getApplicationContext()).addToRequestQueue(request, null);

	}

	/**
	 * Se encarga de mostrar el reding ya sea que se trate de canje nomral o
	 * regalo
	 */
	public void drawRedeem() {
		// Obteniendo el elemento de locacion
		com.Mireto.Mireto.util.Location l_ele = getLocationById(redeem.getLocation_id());

		// Colocamos la variable si tiene sucursal asignada
		if (getLocationById(redeem.getLocation_id()) == null)
			il_location = false;

		// drawRedeem runs again when the reward image finishes downloading, so the category is
		// looked up only on the first call; il_location is only ever switched from true to false
		// above.
		if (category == null) {
			category = ((App) this.getApplicationContext())
					.getCategoryById(reward.getReward_category_id());

		}

		// Si es un regalo usamos el metodo, sino es normal usamos el metodo
		// normal
		if (regalo)
			drawRedeemGift();
		else {

			// Obteniendo la imagen
			if (((App) getApplicationContext()).getBm_manager()
					.getBitMapByUrl(reward.getImage()) != null)
				reward_img.setImageBitmap(((App) getApplicationContext())
						.getBm_manager().getBitMapByUrl(reward.getImage()));
			else
				getRewardImage(reward.getImage());

			// Asignando datos a las vistas
			code_txt.setText("CODE " + String.format("%06d", redeem.getId()));
			// %06d pads the id to six digits, e.g. 42 becomes CODE 000042; ids above 999999 print
			// all their digits.
			code_header_txt.setText("CODE " + String.format("%06d", redeem.getId()));

			tittle_txt.setText(reward.getName());
			toolbar_title.setText(reward.getName());
			// The marker bitmap comes from the category's resource id through the app's bitmap
			// manager, which the header label also uses.
			marker_img.setImageBitmap(((App) getApplicationContext())
					.getBm_manager().getBitMapByResId(getResources(),
							category.getMarker_img()));

			marker_header_img.setImageBitmap(((App) getApplicationContext())
					.getBm_manager().getBitMapByResId(getResources(),
							category.getMarker_img()));

			// Without a branch matching the redeem's location_id, a fixed text replaces the
			// address.
			place_txt
					.setText(il_location ? l_ele.getAddress1() : "Dirección no especificada");
			place_header_txt.setText(il_location ? l_ele.getAddress1() : "Dirección no especificada");

			// Colocamos el detalle
			if (reward.getDetail() != null && !reward.getDetail().isEmpty())
				about_txt.loadDataWithBaseURL(null, removeBold(reward.getDetail()),
                        "text/html", "utf-8", null);

			// Seteamos la URL
			if (reward.getWebsite_url() != null
					&& !reward.getWebsite_url().isEmpty()) {
				// The button is made visible only when the reward has a non-empty website;
				// otherwise it keeps the visibility the layout gives it.
				url_btn.setVisibility(View.VISIBLE);
				url_btn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Any failure to open the URL, such as a malformed address or no app for
						// ACTION_VIEW, is logged and the tap does nothing else.
						try {
							Intent i = new Intent(Intent.ACTION_VIEW);
							i.setData(Uri.parse(reward.getWebsite_url()));
							startActivity(i);
						} catch (Exception ex) {
							Log.e(TAG, "No se pudo ir a la url del reward");
						}
					}
				});
			}

			// Obteniendo datos de validacion del canje
			nombre_valida_txt.setText(((App) getApplicationContext())
					.getCurrentUser().getName());
			// The name shown comes from the logged-in user, but the email comes from the redeem
			// record.
			email_valida_txt.setText(redeem.getEmail());
			// created must contain a T: the date is the part before it, and the time is the part
			// after it up to the first dot, e.g. 12:34:56.789 becomes 12:34:56.
			fecha_valida_txt.setText(redeem.getCreated().split("T")[0]);
			hora_valida_txt.setText(redeem.getCreated().split("T")[1]
					.split("\\.")[0]);

			// The map tools stay hidden until showMap shows them.
			findViewById(R.id.map_options).setVisibility(View.GONE);

			// Programamos una tarea para ajustar el alto del detalle x el
			// resumen, para que sea de acuerdo al tamano de pantalla
			Handler h = new Handler();
			// Views report height 0 until laid out; the 300 ms delay lets the layout measure them
			// before their heights are read.
			h.postDelayed(new Runnable() {

				@Override
				public void run() {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// This earlier way of computing the height is only logged.
							int height_past = Util
									.getScreenHeight(RedeemActivity.this)
									- floating_res_layout.getHeight();
							Log.d(TAG, "Image height: " + reward_img.getHeight());
							int height = reward_img.getHeight();
							Log.d(TAG, "boton height: "
									+ findViewById(R.id.validar_layout)
											.getHeight());
							height += findViewById(R.id.validar_layout)
									.getHeight();
							Log.d(TAG,
									"info height: "
											+ findViewById(R.id.info_layout)
													.getHeight());
							height += findViewById(R.id.info_layout)
									.getHeight();
							Log.d(TAG, "resumen height: "
									+ findViewById(R.id.resumen_contenedor)
											.getHeight());
							height += findViewById(R.id.resumen_contenedor)
									.getHeight();
							// Whatever the image, validation, info and summary blocks leave of the
							// screen goes to the detail; e.g. 1920 − (557 + 150 + 200 + 300) = 713
							// px.
							height = Util.getScreenHeight(RedeemActivity.this)
									- height;
							Log.d(TAG, "Height ant: " + height_past
									+ " - height act: " + height);
							// Colocando propiedades para que se pueda mostrar
							// todo el detalle
							RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
									RelativeLayout.LayoutParams.MATCH_PARENT, height);
							// The detail sits below the title container and the overlay is pinned
							// to the bottom, both with that same leftover height.
							RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
									RelativeLayout.LayoutParams.MATCH_PARENT, height);
							lp2.addRule(RelativeLayout.BELOW,
									R.id.titulo_contenedor);
							detalle_contenedor.setLayoutParams(lp2);
							lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,
									RelativeLayout.TRUE);
							findViewById(R.id.over_map_layout)
									.setLayoutParams(lp);

							// Colocando el elemento de localizacion en el mapa,
							// si es que tiene

							drawMap();

							// Mostramos el indicador de ubicacion
							if (il_location) {
								// Top padding equal to the summary plus toolbar height keeps the
								// zoom-14 camera centred on the branch in the visible strip below
								// them; without a branch the overlay is disabled instead.
								com.Mireto.Mireto.util.Location l = getLocationById(redeem
										.getLocation_id());
								map.setPadding(
										0,
										floating_res_layout.getHeight()
												+ toolbar.getHeight(), 0, 0);
								map.animateCamera(
										CameraUpdateFactory.newLatLngZoom(
												new LatLng(Double.parseDouble(l
														.getLatitude()), Double
														.parseDouble(l
																.getLongitude())),
												14f), 500, null);
							} else
								findViewById(R.id.over_map_layout).setEnabled(
										false);

						}
					});
				}
			}, 300);
		}
	}

	/**
	 * Muestra el canje con el diseno de regalo y lo envia
	 */
	private void drawRedeemGift() {
		// Fills the gift layout with the same data as the normal view, with a six-digit
		// zero-padded code such as CÓDIGO: 000042.
		cod_val_txt.setText("CÓDIGO: "
				+ String.format("%06d", redeem.getId()));
		tittle_gift_txt.setText(reward.getName());
		marker_gift_img
				.setImageBitmap(((App) getApplicationContext())
						.getBm_manager().getBitMapByResId(getResources(),
								category.getMarker_img()));
		// getLocationById is called only when il_location is true, so the address lookup never
		// gets a null location.
		place_gift_txt
				.setText(il_location ? getLocationById(redeem.getLocation_id())
						.getAddress1() : "Dirección no especificada");
		// The gift card shows the reward's first summary rendered through decode.
		detail_gift_txt.setText(decode(reward.getSummary_1()));
		nombre_gift_txt.setText(((App) getApplicationContext()).getCurrentUser()
				.getName());
		// Date and time come from the same T split as the normal view, joined by three spaces.
		fecha_txt.setText(redeem.getCreated().split("T")[0] + "   "
				+ redeem.getCreated().split("T")[1].split("\\.")[0]);
		// The try-again button repeats the capture and share without redrawing.
		findViewById(R.id.try_again_btn).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						sendGift();
					}
				});

		// Sharing starts at once; sendGift's own delay lets the new text render before the layout
		// is captured.
		sendGift();
	}

	/**
	 * Coloca el marcador de la sucursal en el mapa
	 */
	private void drawMap() {
		// Clears the previous marker so each call leaves at most one.
		if (marker_location != null)
			marker_location.remove();

		com.Mireto.Mireto.util.Location l = getLocationById(redeem.getLocation_id());

		// A reward with no matching branch gets no marker.
		if (l != null) {
			// Construyendo nuestro Marker
			MarkerOptions mo = new MarkerOptions()
					.position(
							new LatLng(Double.parseDouble(l.getLatitude()),
									Double.parseDouble(l.getLongitude())))
					.icon(BitmapDescriptorFactory
							.fromBitmap((((App) getApplicationContext())
									.getBm_manager().getBitMapByResId(
											getResources(), category.getMarker_img()))));

			marker_location = map.addMarker(mo);
		}
	}

	/**
	 * Método que se encarga de enviar la captura como regalo
	 */
	public void sendGift() {

		Handler h = new Handler();
		// The 200 ms delay gives the gift views time to draw before the capture.
		h.postDelayed(new Runnable() {

			@Override
			public void run() {
				try {
					// Creando directorio
					File directory = new File(App.DIRECTORY_PATH);
					// mkdir creates only the last directory of the path, and its result is
					// ignored, so an existing directory is fine.
					directory.mkdir();

					// Generando imagen
					View v = findViewById(R.id.container_layout);
					// With the drawing cache enabled, getDrawingCache returns a bitmap of the
					// whole gift container as currently drawn.
					v.setDrawingCacheEnabled(true);

					Bitmap b = v.getDrawingCache();

					Date f = new Date();
					// Named with the current time in milliseconds, e.g. gift_1234567890123.jpg, so
					// each share writes a new file.
					File file = new File(App.DIRECTORY_PATH, "gift_"
							+ f.getTime() + ".jpg");

					FileOutputStream out = new FileOutputStream(file);
					// Writes the capture as JPEG at quality 95 before the stream is closed and the
					// file attached.
					b.compress(Bitmap.CompressFormat.JPEG, 95, out);
					out.close();

					Intent intent = new Intent(android.content.Intent.ACTION_SEND);
					// The message/rfc822 type limits the chooser to email apps.
					intent.setType("message/rfc822");
					intent.putExtra(
							android.content.Intent.EXTRA_SUBJECT,
							getResources().getString(
									R.string.email_subject_gift));

					// Attaches the image by its file URI.
					intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));

					// The body template has {no_descue} and {no_tienda} placeholders, filled with
					// the reward's first summary and its name.
					intent.putExtra(
							Intent.EXTRA_TEXT,
							getResources()
									.getString(R.string.email_body_gift)
									.replace("{no_descue}",
                                            reward.getSummary_1())
                                    .replace("{no_tienda}", reward.getName()));

					startActivity(Intent.createChooser(intent,
							"Elige un correo"));

				} catch (Exception ex) {
					// Any failure here, whether in the file, the bitmap or starting the chooser,
					// is only logged; the try-again button is the way to repeat it.
					Log.e(TAG, "Error al enviar como regalo", ex);
				}
			}
		}, 200);

	}

	/**
	 * Funcion que se llama al mostrar el mapa
	 */
	public void showMap(View v) {

		// Mostrando el map
		TranslateAnimation float_anim = new TranslateAnimation(0, 0, 0,
				-floating_res_layout.getBottom());
		// Slides the summary up by its bottom coordinate, moving it fully off the top; because
		// fill-after is false, it snaps back but is hidden when the animation ends.
		float_anim.setDuration(500);
		float_anim.setFillAfter(false);
		float_anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				// The overlay and shadow vanish as soon as the slide starts, so the map can take
				// touches during the animation.
				findViewById(R.id.over_map_layout).setVisibility(View.GONE);
				findViewById(R.id.shdow_below_float).setVisibility(View.GONE);
				header_res_layout.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Chains the header's slide-in after the summary is gone, so the two panels never
				// show together.
				floating_res_layout.setVisibility(View.INVISIBLE);
				showResHeader();

			}
		});

		// Obteniendo la animacion del toolbar para que se muestre
		ValueAnimator toolbar_anim = ValueAnimator.ofInt(0, 255);
		// Fades the toolbar background from 0 to 255 over 500 ms; the title alpha is the value
		// divided by 255, e.g. 128 gives about 0.5.
		toolbar_anim.setDuration(500);
		toolbar_anim
				.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

					@Override
					public void onAnimationUpdate(ValueAnimator animator) {
						Log.d(TAG,
								"AnimationUpdate: "
										+ (Integer) animator.getAnimatedValue());
						toolbar.getBackground().setAlpha(
								(Integer) animator.getAnimatedValue());
						toolbar_title.setAlpha((Integer) animator
								.getAnimatedValue() / 255f);
					}
				});

		// Colocando el listener para que se coloque el alpha definitivo
		toolbar_anim.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				Log.d(TAG, "AnimationEnd: ");
				// Forces the fully opaque end state; a cancelled animator also reaches
				// onAnimationEnd.
				toolbar.getBackground().setAlpha(255);
				toolbar_title.setAlpha(1f);
			}
		});

		com.Mireto.Mireto.util.Location l = getLocationById(redeem.getLocation_id());

		// Colocando el padding para que el indicador de ubicacion quede donde
		// debe estar
		map.setPadding(0, header_res_layout.getHeight() + toolbar.getHeight(),
				0, 0);
		// Padding switches to the header height, which is set before the camera move so the branch
		// centres in the space below the header.
		findViewById(R.id.map_options).setVisibility(View.VISIBLE);

        // Se mueve el mapa para que se centre quien va en medio de los headers
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double
                .parseDouble(l.getLatitude()), Double.parseDouble(l
                .getLongitude())), 14f), 500, null);

        // The fade and the slide start together, and the header follows only when the slide ends.
        toolbar_anim.start();
        floating_res_layout.startAnimation(float_anim);

    }

	/**
	 * Metodo para mostrar el header
	 */
	private void showResHeader() {
		// Starts the header shifted up by its bottom minus the toolbar height, e.g. 400 − 168
		// gives −232, so it slides down from behind the toolbar.
		TranslateAnimation header_anim = new TranslateAnimation(0, 0,
				-header_res_layout.getBottom() + toolbar.getHeight(), 0);
		header_anim.setDuration(500);
		header_anim.setFillAfter(false);
		header_res_layout.setVisibility(View.VISIBLE);
		header_res_layout.startAnimation(header_anim);
		// map_visible turns true when the header starts sliding in, so a back press from then on
		// collapses the map.
		map_visible = true;
	}

	/**
	 * Oculta el mapa, escondiendo el header y mostrando el resumen flotante
	 */
	public void hideMap(View v) {
		// Ocultar header
		TranslateAnimation header_anim = new TranslateAnimation(0, 0, 0, toolbar.getHeight() - header_res_layout.getBottom());
		// Mirrors showResHeader, sliding the header back up behind the toolbar over 500 ms.
		header_anim.setDuration(500);
		header_anim.setFillAfter(false);
		header_anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Only after the header is hidden does the summary come back, keeping the two
				// panels apart.
				header_res_layout.setVisibility(View.INVISIBLE);
                showResFloat();
            }

        });
        header_res_layout.startAnimation(header_anim);
    }


	/**
	 * Muestra el resumen flotante sobre el mapa
	 */
	private void showResFloat() {
		// Slides the summary down from fully above the top to its place.
		TranslateAnimation float_anim = new TranslateAnimation(0, 0, -floating_res_layout.getBottom(), 0);
		float_anim.setDuration(500);
		float_anim.setFillAfter(false);
		float_anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				// Made visible at the start because showMap left it INVISIBLE.
				floating_res_layout.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Restoring the overlay and shadow and clearing map_visible marks the return to
				// the summary view.
				findViewById(R.id.over_map_layout).setVisibility(View.VISIBLE);
				findViewById(R.id.shdow_below_float).setVisibility(View.VISIBLE);
				map_visible = false;

			}

		});

		// Obteniendo la animacion del toolbar para que se oculte
		ValueAnimator toolbar_anim = ValueAnimator.ofInt(255, 0);
		// Reverse fade from 255 to 0, leaving the toolbar transparent over the summary.
		toolbar_anim.setDuration(500);
		toolbar_anim
				.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

					@Override
					public void onAnimationUpdate(ValueAnimator animator) {
						Log.d(TAG,
								"AnimationUpdate: "
										+ (Integer) animator.getAnimatedValue());
						toolbar.getBackground().setAlpha(
								(Integer) animator.getAnimatedValue());
						toolbar_title.setAlpha((Integer) animator
								.getAnimatedValue() / 255f);
					}
				});

		// Colocando el listener para que se coloque el alpha definitivo
		toolbar_anim.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				Log.d(TAG, "AnimationEnd: ");
				// Forces the fully transparent end state even when the animator is cancelled.
				toolbar.getBackground().setAlpha(0);
				toolbar_title.setAlpha(0f);
			}
		});

		com.Mireto.Mireto.util.Location l = getLocationById(redeem.getLocation_id());
		// Padding goes back to the summary plus toolbar height, matching the first layout pass.
		map.setPadding(0, floating_res_layout.getHeight() + toolbar.getHeight(), 0, 0);
		findViewById(R.id.map_options).setVisibility(View.GONE);

        map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double
                .parseDouble(l.getLatitude()), Double.parseDouble(l
                .getLongitude())), 14f), 500, null);

        toolbar_anim.start();
        floating_res_layout.startAnimation(float_anim);
    }

	/**
	 * Quita saltos de linea y tabuladores e interpreta el texto como HTML
	 */
	private Spanned decode(String encode) {
		// Strips carriage returns, line feeds and tabs, then parses HTML, e.g. "a\r\n<b>b</b>"
		// becomes "a" followed by a bold "b".
		String res = encode.replaceAll("\r", "");
		res = res.replaceAll("\n", "");
		res = res.replaceAll("\t", "");
		return Html.fromHtml(res);
	}

	private String removeBold(String encode){
		// Removes only the exact lowercase <strong> and </strong> tags; other bold markup such as
		// <b> or <strong class=...> stays.
		String res = encode.replaceAll("<strong>","");
		res = res.replaceAll("</strong>", "");
		return res;
	}

	/**
	 * Busca la sucursal del reward con el id indicado
	 */
	private com.Mireto.Mireto.util.Location getLocationById(Integer loc_id) {
		// Linear search over the reward's locations that returns the first one whose id matches; a
		// null id or no match gives null.
		com.Mireto.Mireto.util.Location result = null;

		if (loc_id != null) {
			Iterator<com.Mireto.Mireto.util.Location> it = reward
					.getLocations().iterator();

			while (it.hasNext()) {
				com.Mireto.Mireto.util.Location l = it.next();
				// equals compares the boxed ids by value, so equal ids above the Integer cache
				// range still match.
				if (l.getId().equals(loc_id)) {
					result = l;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Descarga la imagen del reward
	 */
	public void getRewardImage(final String url) {
		BitmapVolleyRequest request = new BitmapVolleyRequest("http://" + App.HOST + url, Request.Method.GET,
				Request.Priority.NORMAL, RedeemActivity.this, null, null, 0, 0,
				new Response.Listener<Bitmap>() {

					// Caches the bitmap under the same relative url that drawRedeem looks up, then
					// redraws everything, so the second pass finds the image and repeats the
					// delayed layout pass.
					@Override
					public void onResponse(Bitmap response) {
						// Agregando el bitmap al manager
						((App) getApplicationContext()).getBm_manager()
								.addBitMapByUrl(url, response, true);
						// Mostrando el reding
						drawRedeem();
					}
				}, new Response.ErrorListener() {

					// Failures are only logged, after a 30 s timeout with 2 retries and default
					// backoff, and the image area stays empty.
					@Override
					public void onErrorResponse(VolleyError error) {
						// Imprimiendo error
						if (error.networkResponse != null)
							Log.d(TAG, "Error ("
									+ error.networkResponse.statusCode + "): ",
									error);

					}
				});

		// Seteando un policy para evitar mensajes de error
		RetryPolicy policy = new DefaultRetryPolicy(30 * 1000, 2,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

		// Agregarndo el request a la cola de peticiones
		((App) getApplicationContext()).addToRequestQueue(request, policy);
	}

	/**
	 * Muestra mensaje de error con retry
	 * 
	 * @param mensaje
	 */
	public void mostrarMensajeError(String mensaje, boolean retry) {
		// Shows the error layout with the given text; a retry message makes the whole layout a
		// button that calls getRedeem again.
		findViewById(R.id.error_layout).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.error_txt)).setText(mensaje);
		// Without retry, the listener is cleared so an earlier retry click handler cannot fire.
		if (retry) {
			findViewById(R.id.retry_error_img).setVisibility(View.VISIBLE);
			findViewById(R.id.error_layout).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							getRedeem();
						}
					});
		} else {
			findViewById(R.id.retry_error_img).setVisibility(View.GONE);
			findViewById(R.id.error_layout).setOnClickListener(null);
		}
	}

	/**
	 * Funcion que permite colapsar o expandir la información de el redeem
	 * 
	 * @param v
	 */
	public void expandDetail(View v) {
		// Shows either the detail or the map overlay, never both, and swaps the hide and show icon
		// to match.
		if (detalle_contenedor.getVisibility() == View.GONE) {
			detalle_contenedor.setVisibility(View.VISIBLE);
			findViewById(R.id.over_map_layout).setVisibility(View.GONE);
			((ImageView) findViewById(R.id.show_hide_img)).setImageBitmap(((App) RedeemActivity.this
					.getApplicationContext()).getBm_manager()
					.getBitMapByResId(RedeemActivity.this.getResources(),
							R.drawable.ic_hide));
		} else {
			detalle_contenedor.setVisibility(View.GONE);
			findViewById(R.id.over_map_layout).setVisibility(View.VISIBLE);
			((ImageView) findViewById(R.id.show_hide_img)).setImageBitmap(((App) RedeemActivity.this
					.getApplicationContext()).getBm_manager()
					.getBitMapByResId(RedeemActivity.this.getResources(),
							R.drawable.ic_show));
		}

	}

	/**
	 * Map touches are accepted but ignored.
	 */
	@Override
	public void onMapTouch(MotionEvent ev) {
	}

	@Override
	public void onBackPressed() {
		// While the map is expanded, back collapses it instead of leaving the screen.
		if (!map_visible)
			super.onBackPressed();
		else
			hideMap(null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every item, so no menu selection is passed on to other handlers.
		switch (item.getItemId()) {
		case android.R.id.home: {
			onBackPressed();
			break;
		}
		default:
			break;
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		// Dismisses a still-open dialog so it is not leaked with the window, and disconnects the
		// location client if one was created.
		super.onDestroy();
		if (progres_dialog != null)
			progres_dialog.dismiss();
		if (location_client != null)
			location_client.disconnect();
	}

	@Override
	public void onConnected(Bundle bundle) {
		// Only logs; the buttons read isConnected when tapped, so nothing waits on this call.
		Log.i(TAG, "LocationListener - conectado");
	}

	@Override
	public void onDisconnected() {
		// Only logs; after a disconnect, isConnected is false and the buttons stop acting.
		Log.e(TAG, "LocationListener - desconectado");
	}

	@Override
	public void onConnectionFailed(ConnectionResult cr) {
		// Only logs; with no connection, the location and route buttons stay inactive.
		Log.e(TAG, "LocationListener - la conexion fallo");
	}

}
