/*
 * Shows a list of rewards loaded from the server, filtered by intent extras (category, name query,
 * newest, top, location), and mirrors them as markers on a Google map. onCreate reads the extras,
 * wires the views and calls getRewards. Its response handler resets l_rewards, picks map or list
 * mode and hands the JSON to validateWsResponse, which stores meta.next in next_url, appends the
 * page to l_rewards and then runs drawList, drawMap and checkImages. Scrolling to the list's end
 * calls getNextRewards with next_url while getting_next blocks overlapping pages. The search box
 * only filters rewards already held in l_rewards, and the menu field must be set by
 * onCreateOptionsMenu before any response toggles its items.
 */
package com.Mireto.Mireto;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.Mireto.Mireto.adapter.RewardArrayAdapter;
import com.Mireto.Mireto.util.BitmapVolleyRequest;
import com.Mireto.Mireto.util.Category;
import com.Mireto.Mireto.util.JsonVolleyRequest;
import com.Mireto.Mireto.util.LatLon;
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
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives map touches through TouchableWrapper's interface and connection events from the Play
 * services location client; onMapTouch does nothing and the connection callbacks only log.
 */
public class RewardsActivity extends ActionBarActivity implements
        TouchableWrapper.MapTouchInterface,
       	GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener {

	private static final String TAG = "RewardsActivity";
	
	/**
	 * Intent extra keys read in onCreate. Each one is optional; a missing extra leaves its field
	 * null, and getRewards then adds no filter for it.
	 */
	public static final String CATEGORY_PARAM = "category";
	public static final String NEW_PARAM = "new";
	public static final String TOP_PARAM = "top";
	public static final String QUERY_PARAM = "query";
	public static final String LOCATION_PARAM = "location";
	public static final String MAP_VISIBLE_PARAM = "map_visible";
	
	/**
	 * Action code passed to mostrarMensajeError, so that a tap on the error view knows to run
	 * getRewards again.
	 */
	public static final int ACTION_GET_REWARDS = 1000;
	
	/**
	 * Search radius in kilometres. It is sent as the radius query parameter, and drawMap
	 * multiplies it by 1000 to get a cutoff in metres, so 5 becomes 5000 m.
	 */
	private static final int RADIUS_KM = 5;
	
	// LocationClient.
	private LocationClient location_client;
	
    private GoogleMap map;
    
    private Toolbar toolbar;
    
    private TextView toolbar_title;
    
    /**
     * Boxed types so that null can mean the extra was not supplied, as opposed to 0 or false.
     */
    private Integer category_param;
    private String query_param;
    private Boolean top_param, new_param, map_visible_param;
    private LatLon location_param;
    
    /**
     * Markers keyed by location id, not reward id; drawMap builds a new map on each call.
     */
    private Map<Integer, Marker> m_reward_markers;
    
    private ListView rewars_lv;
    
    private ListView rewars_search_lv;
    
    private View search_view;
    
    private EditText buscar_txt;

    /**
     * Every reward loaded so far across all pages. It stays null until the first response, which
     * replaces it with an empty list, and validateWsResponse then appends each page. search and
     * drawList check it for null.
     */
    private List<Reward> l_rewards;
    
    /**
     * Thumbnail URLs queued by the latest checkImages call; each call replaces this list.
     */
    private List<String> urls_imagen_downloads;
    
    /**
     * adapter backs the main list and is created once in drawList; search_adapter is rebuilt on
     * every search.
     */
    private RewardArrayAdapter adapter;
    private RewardArrayAdapter search_adapter;
    
    // menu
    private Menu menu;
    
    /**
     * Loading dialog for the first page only; pages fetched later show toolbar_loading_view
     * instead.
     */
    private ProgressDialog progres_dialog;
    
    // Scroll
    private boolean getting_next = false;
    /**
     * Relative path of the next page taken from meta.next, or null when the server reports none.
     * onScroll loads more only while this is non-null and getting_next is false.
     */
    private String next_url = null;
    
    /**
     * Becomes true only once the fade-in ends, and false once the fade-out ends; onBackPressed
     * reads it.
     */
    private boolean search_open = false;
    
    /*###################################################################################
     * 								CICLO DE VIDA
     ####################################################################################*/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rewards_result);
        
        // Runs the setup only once the App reports it is initiated; otherwise the else branch
        // starts LauncherActivity in a cleared task.
        if(((App) getApplicationContext()).isIniciated()) {
        
	        Bundle b = getIntent().getExtras();
	        
	        // Obtengo los parametros.
	        if(b != null && b.containsKey(QUERY_PARAM))
	        	query_param = b.getString(QUERY_PARAM);
	        if(b != null && b.containsKey(CATEGORY_PARAM))
	        	category_param = b.getInt(CATEGORY_PARAM);
	        if(b != null && b.containsKey(TOP_PARAM))
	        	top_param = b.getBoolean(TOP_PARAM);
	        if(b != null && b.containsKey(NEW_PARAM))
	        	new_param = b.getBoolean(NEW_PARAM);
	        if(b != null && b.containsKey(LOCATION_PARAM))
	        	location_param = (LatLon) b.getSerializable(LOCATION_PARAM);
	        if(b != null && b.containsKey(MAP_VISIBLE_PARAM))
	        	map_visible_param = b.getBoolean(MAP_VISIBLE_PARAM);
	        
	        // Connect the location client.
	        location_client = new LocationClient(this, this, this);
	               
	        // connect is asynchronous, so the location button checks isConnected before it asks
	        // for the last location.
	        location_client.connect();
	                
	        buscar_txt = (EditText) findViewById(R.id.buscar_txt);
	        search_view = findViewById(R.id.search_view);
	        
	        toolbar = (Toolbar) findViewById(R.id.toolbar);
	        toolbar_title = (TextView) findViewById(R.id.toolbar_title);
	        
			//google map.
	        SupportMapFragment frag =
	            (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map);
	        // The map fragment comes from the layout, and every later marker and camera call goes
	        // through this map.
	        map = frag.getMap();
	       	map.getUiSettings().setZoomGesturesEnabled(true);
	       	map.getUiSettings().setZoomControlsEnabled(false);
	      	map.getUiSettings().setCompassEnabled(false);
	       	map.getUiSettings().setMyLocationButtonEnabled(false);
	        // Shows the user's position while the built-in location button stays hidden;
	        // location_btn below does the recentring instead.
	        map.setMyLocationEnabled(true);
	        map.setInfoWindowAdapter(new RewardInfoWindowAdapter());
	        
	        // Tapping an info window opens that reward at the tapped location.
	        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
				@Override
				public void onInfoWindowClick(Marker marker) {
					// drawMap stores the reward id in the marker title and the location id in the
					// snippet as strings, so both are parsed back to int here.
					goToReward(getRewardById(Integer.parseInt(marker.getTitle())), Integer.parseInt(marker.getSnippet()));
				}	      
	        });
	        
	        // Configuro el toolbar.
	        if (toolbar != null) {
				setSupportActionBar(toolbar);
				// 255 makes the toolbar background fully opaque.
				toolbar.getBackground().setAlpha(255);
				
				// The organisation colour is stored without a leading '#', so a value such as
				// "336699" is parsed as "#336699". A null or empty value keeps the layout's
				// colour.
				String color = ((App) getApplicationContext()).getCurrentUser().getOrg_color_primary();
				if(color != null && !color.isEmpty())
					toolbar.setBackgroundColor(Color.parseColor("#"+color));
			}
	        
	        // Muestro la lista de items 
	        rewars_lv = (ListView) findViewById(R.id.rewars_lv);
	        rewars_search_lv = (ListView) findViewById(R.id.rewars_search_lv);
	        // Defino el tipo de paginado, scrollabble.
	        rewars_lv.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {}
	
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// Fires once the last row is visible. For example, with first 10, visible 5
					// and total 15, 10+5 equals 15. totalItemCount != 0 stops it firing on an
					// empty list, and getting_next stops a second request while one is in flight.
					if(firstVisibleItem+visibleItemCount == totalItemCount && totalItemCount!=0 && !getting_next && next_url != null) {
						getNextRewards();
					}
				}
			});
	        
	        
	        // Cuando se ingrese texto en el campo de busqueda.
	        buscar_txt.addTextChangedListener(new TextWatcher() {
	
				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {}
	
				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {}
	
				@Override
				public void afterTextChanged(Editable s) {
					// Every edit triggers a search, including the setText("") in closeSearch,
					// which leads to the empty-query message.
					Log.d(TAG, "El texto cambio a: " +s.toString());
					
					search(s.toString());
				}
				
			});
	        
	       
	        // Boton de uso de location.
	        findViewById(R.id.location_btn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// getLastLocation may give null when there is no fix yet; in that case the
					// camera stays where it is.
					Location loc = location_client.isConnected() ? location_client.getLastLocation() : null;
					if(loc != null) {
						map.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(loc.getLatitude(), loc.getLongitude())));
					}
				}
			});
	        
	        // The category bar appears only when the screen is filtered by a category.
	        if(category_param != null) {
	        	
	        	// Muestro el layout de categorias.
	        	findViewById(R.id.cat_layout).setVisibility(View.VISIBLE);
	        	
	        	// Al tocar la categoria actual muestro u oculto las demas categorias.
	        	findViewById(R.id.actual_cat_btn).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						View cat_lyo = findViewById(R.id.cat_extra_layout);
						if(cat_lyo.getVisibility() == View.VISIBLE) {
							cat_lyo.setVisibility(View.GONE);
						}
						// Muestro las sugerencias.
						else {
							cat_lyo.setVisibility(View.VISIBLE);
						}
					}
				});
	        	
	        	// Cargo el icono y la categoria.
	        	Category c = ((App)getApplicationContext()).getCategoryById(category_param);
	        	((ImageView) findViewById(R.id.actual_cat_btn)).setImageBitmap(
	        			((App) getApplicationContext()).getBm_manager().getBitMapByResId(getResources(), c.getIcon()));
	        	
	        	// pos counts the categories other than the current one and fills at most three
	        	// slots, cat_1 to cat_3. For example, with categories 1 to 5 and current 2: 1 goes
	        	// to slot 1, 3 to slot 2, 4 to slot 3, and 5 reaches pos 4 and gets no view.
	        	int pos = 1;
	        	// Muestro las categorias restantes.
	        	for(Category cat: ((App)getApplicationContext()).getCategories()) {
	        		if(cat.getId() != c.getId()) {
	        			int view_id = 0;
	        			if(pos == 1)
	        				view_id = R.id.cat_1_btn;
	        			else if(pos == 2)
	        				view_id = R.id.cat_2_btn;
	        			else if(pos == 3)
	        				view_id = R.id.cat_3_btn;
	        			if(view_id > 0) {
		        			// Imagen.
		        			((ImageView) findViewById(view_id)).setImageBitmap(
				        			((App) getApplicationContext()).getBm_manager().getBitMapByResId(getResources(), cat.getIcon_gray()));
		        			// Onclick.
		        			final int c_id = cat.getId();
		        			findViewById(view_id).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Opens a new instance of this screen filtered by the tapped
									// category with the map shown. finish removes the current one,
									// so back does not return to the old filter.
									Intent i = new Intent(RewardsActivity.this, RewardsActivity.class);
									i.putExtra(RewardsActivity.CATEGORY_PARAM, c_id);
									i.putExtra(RewardsActivity.MAP_VISIBLE_PARAM, true);
									startActivity(i);
									finish();
								}
							});
	        			}
	        			pos++;
	        		}
	        	}
	        }
	        
	        // Obtengo los beneficios.
	        getRewards();
	        
	        // With the home button enabled, its tap reaches onOptionsItemSelected as
	        // android.R.id.home, which runs onBackPressed.
	        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	        getSupportActionBar().setHomeButtonEnabled(true);
	        
	        // The title prefers the query text, then the category name; otherwise the layout's
	        // text stays.
	        if(query_param != null && !query_param.isEmpty())
	        	toolbar_title.setText(query_param);
	        else if(category_param != null)
	        	toolbar_title.setText(((App)getApplicationContext()).getCategoryById(category_param).getName());
        }
        else {
			Intent i = new Intent(this, LauncherActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// FLAG_ACTIVITY_CLEAR_TASK is only added on API 11 and above.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(i);
		}
    }
    
    /*###################################################################################
     * 								COMUNICACION
     ####################################################################################*/
    public void getRewards() {
    	// Cancelo los request pendientes.
    	((App) getApplicationContext()).cancelPendingRequests();
    	
    	// Muestro progressdialog
    	progres_dialog = ProgressDialog.show(RewardsActivity.this, "", getResources().getString(R.string.mensaje_cargando), true, false);
        
    	// Creo el request.
        JsonVolleyRequest request = new JsonVolleyRequest(
        		App.SERVER_URL + "reward/?format=json"
        			+(category_param != null ? "&reward_category="+category_param : "")
        			+(query_param != null ? "&name__icontains="+Uri.encode(query_param) : "")
        			+(new_param != null && new_param ? "&order_by=-created" : "")
        			+(location_param != null ? "&location="+location_param.getLatitud()+","+location_param.getLongitud()+"&radius="+RADIUS_KM : "")
        			+(top_param != null ? "&top="+top_param : ""),
        		Request.Method.GET,
        		Request.Priority.IMMEDIATE,
        		this,
        		null,
    			new Response.Listener<JSONObject>() {
    		        @Override
    		        public void onResponse(JSONObject response) {
    		        	try {
    		        		 // l_rewards is replaced with an empty list before parsing, so a
    		        		 // retried first page starts with no earlier results.
    		        		 progres_dialog.dismiss();
    		        		 l_rewards = new ArrayList<Reward>();
    		        		 
    		        		 // Muestro la lista o el mapa.
    		        		 if(map_visible_param != null && map_visible_param)
    		        			 showMap();
    		        		 else
    		        			 showList();
    		        		 
    		        		 // Verifico la respuesta del web service.
    		        		 validateWsResponse(response);
    	        		}catch(Exception ex) {
    	        			Log.e(TAG, "Error ", ex);
    	        			// Error text from the resources, shown with retry enabled.
    	        			mostrarMensajeError(getResources().getString(R.string.mensaje_error_default_retry_press), true, ACTION_GET_REWARDS);
    	        		}
    		        }
    		    }, 
    			new Response.ErrorListener() {
    		        @Override
    		        public void onErrorResponse(VolleyError error) {
    		        	// A 401 logs out and sends the user to LoginActivity with PARAM_401 in a
    		        	// cleared task. Any other error, including one without a networkResponse,
    		        	// shows the no-service message with retry.
    		        	progres_dialog.dismiss();
    		        	
    		        	// Muestro el mensaje de error.
    		        	boolean show_message = true;
    		        	
    		        	// Valido el error.
    		        	if(error.networkResponse != null) {
    		        		Log.d(TAG, "Error (code: "+error.networkResponse.statusCode+")", error);
    		        		
    		        		// Si es un error de autorizacion.
    		        		if(error.networkResponse.statusCode == 401) {
    		        			((App)getApplicationContext()).logout();
    							Intent i = new Intent(RewardsActivity.this, LoginActivity.class);
    							i.putExtra(LoginActivity.PARAM_401, true);
    							i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    							i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
    								i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
    							startActivity(i);
    							// Skips the retry message because the login screen replaces this
    							// one.
    							show_message = false;
    		        		}
    		        	}
    		        	
    		        	if(show_message)
    		        		mostrarMensajeError(getResources().getString(R.string.mensaje_error_no_servicio_retry_press), true, ACTION_GET_REWARDS);
    		        }
    		    }
        	);
        ((App) getApplicationContext()).addToRequestQueue(request, null);
    }

    public void getNextRewards() {
    	// Set before the request is queued so that further scroll events do not start a second
    	// page.
    	getting_next = true;
    	findViewById(R.id.toolbar_loading_view).setVisibility(View.VISIBLE);
    	
    	JsonVolleyRequest request = new JsonVolleyRequest(
        		"http://" + App.HOST + next_url,
        		Request.Method.GET,
        		Request.Priority.IMMEDIATE,
        		this,
        		null,
    			new Response.Listener<JSONObject>() {
    		        @Override
    		        public void onResponse(JSONObject response) {
    		        	try {
    		        		 // The small toolbar indicator replaces the blocking dialog used for
    		        		 // the first page.
    		        		 findViewById(R.id.toolbar_loading_view).setVisibility(View.GONE);
    		        		 // Verifico la respuesta del web service.
    		        		 validateWsResponse(response);
    	        		}catch(Exception ex) {
    	        			Log.e(TAG, "Error ", ex);
		    		        // A parsing failure on a later page only shows a toast and keeps the
		    		        // rewards already listed.
		    		        Toast.makeText(RewardsActivity.this, getResources().getString(R.string.mensaje_error_default), Toast.LENGTH_LONG).show();
    	        		}
    		        	// Cleared whether parsing succeeded or not, so scrolling can try again.
    		        	getting_next = false;
    		        }
    		    }, 
    			new Response.ErrorListener() {
    		        @Override
    		        public void onErrorResponse(VolleyError error) {
    		        	findViewById(R.id.toolbar_loading_view).setVisibility(View.GONE);
    		        	
    		            // Muestro el mensaje de error.
    		        	boolean show_message = true;
    		        	
    		        	// Valido el error.
    		        	if(error.networkResponse != null) {
    		        		// Same 401 handling as getRewards. getting_next is only cleared when
    		        		// the toast is shown, so after a 401 no further page is requested from
    		        		// this screen.
    		        		Log.d(TAG, "Error (code: "+error.networkResponse.statusCode+")", error);
    		        		
    		        		// Si es un error de autorizacion.
    		        		if(error.networkResponse.statusCode == 401) {
    		        			((App)getApplicationContext()).logout();
    							Intent i = new Intent(RewardsActivity.this, LoginActivity.class);
    							i.putExtra(LoginActivity.PARAM_401, true);
    							i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    							i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
    								i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
    							startActivity(i);
    							show_message = false;
    		        		}
    		        	}
    		        	
    		        	if(show_message) {
    		        		Toast.makeText(RewardsActivity.this, getResources().getString(R.string.mensaje_error_no_servicio), Toast.LENGTH_LONG).show();
    		        		getting_next = false;
    		        	}
    		        }
    		    }
        	);
        ((App)getApplicationContext()).addToRequestQueue(request, null);
	}
    
    /**
     * Expects an object with meta.next and an objects array. getJSONObject and getJSONArray throw
     * when a key is missing, and both callers catch that.
     */
    private void validateWsResponse(JSONObject res) throws Exception {
    	JSONObject j_meta = res.getJSONObject("meta");
        // org.json's getString turns a JSON null into the text "null", hence the string comparison
        // before next_url is kept.
        if(j_meta.has("next") && j_meta.getString("next") != null && !j_meta.getString("next").equals("null"))
        	next_url = j_meta.getString("next");
        else
        	next_url = null;
        
        JSONArray j_array = res.getJSONArray("objects");
        if(j_array.length()>0) {
	        	Gson g = new Gson();
	        	// A TypeToken keeps the List<Reward> element type, which erasure would otherwise
	        	// lose, so that Gson builds Reward objects.
	        	Type listType = new TypeToken<List<Reward>>() {}.getType();
	        	List<Reward> l = g.fromJson(j_array.toString(), listType);
	        	
	    		// The page is appended to l_rewards. drawList then adds only the new rows, while
	    		// drawMap redraws markers for every loaded reward.
	    		l_rewards.addAll(l);
	    		// Dibujo la lista.
	    		drawList();
	    		// Dibujo el mapa.
	    		drawMap();
	    		
	    		// Only this page's rewards are checked for missing thumbnails.
	    		checkImages(l); 
        }  
        // Si llego vacio.
        else {
        	// An empty page counts as "no results" only when nothing was loaded before. It then
        	// shows the message without retry and hides the search item. An empty later page
        	// changes nothing.
        	if(l_rewards.isEmpty()) {
    			mostrarMensajeError(getResources().getString(R.string.mensaje_error_busqueda), false, 0);
    			// Oculto la lupa.
    			menu.findItem(R.id.search_benefit).setVisible(false);
        	}
        }
    }
    
    /*##########################################################################
     * IMAGENES
    #############################################################################*/
    
    public void checkImages(List<Reward> l) {
    	// Collects each thumbnail URL that is non-empty, not yet held by the bitmap manager and
    	// not already queued. Two rewards that share an image therefore cause one download.
    	urls_imagen_downloads = new ArrayList<String>();
		// Obtengo las urls de las imagenes que aun no fueron descargadas.
		for(Reward r: l) {
			if(r.getThumbnail_image() != null && !r.getThumbnail_image().isEmpty()
					&& ((App) getApplicationContext()).getBm_manager().getBitMapByUrl(r.getThumbnail_image()) == null
					&& !urls_imagen_downloads.contains(r.getThumbnail_image()))
				urls_imagen_downloads.add(r.getThumbnail_image());
		}
		
		// Descargo las imagenes.
		if(urls_imagen_downloads.size() > 0)
		{
			Log.d(TAG, "Comenzara la descarga de "+urls_imagen_downloads.size()+ " imagenes.");
			
			for(String s: urls_imagen_downloads) {
				getThumbnail(s);
			}
		}
    }
    
    /*###################################################################################
     * 		DIBUJAR LISTA
     ####################################################################################*/
    public void drawList() {
    	// Does nothing while no rewards are loaded, so the error view stays as it is.
    	if(l_rewards != null && !l_rewards.isEmpty()) {
			// Oculta la vista de error.
			findViewById(R.id.error_layout).setVisibility(View.GONE);
    		// Muestro los items en la lista.
    		if(adapter == null) {
    			// The adapter receives a copy of l_rewards, so later pages must be pushed with
    			// adapter.add in the else branch.
    			adapter = new RewardArrayAdapter(this, R.layout.reward_item, new ArrayList<Reward>(l_rewards));
				rewars_lv.setAdapter(adapter);
	        	
	        	rewars_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						Log.d(TAG, "onItemClick - "+position);
						
						// Abro el reward seleccionado.
						Reward r = adapter.getItem(position);
						
						goToReward(r, null);
					}
				});
    		}
    		// Si el adaptar ya esta creado solo le agrego los nuevos items.
    		else {
    			Log.d(TAG, "Adapter: "+adapter.getCount()+" - list: "+l_rewards.size());
    			// Adds only the tail the adapter lacks. For example, with an adapter count of 20
    			// and 40 loaded rewards, items 20 to 39 are added.
    			if(l_rewards.size() > adapter.getCount()) {
    				int start = adapter.getCount();
    				for(int i=start; i<l_rewards.size(); i++) {
    					adapter.add(l_rewards.get(i));
    				}
					adapter.notifyDataSetChanged();
    			}
    		}
		}
    }
    
    public void drawMap() {
    	if(l_rewards != null && !l_rewards.isEmpty()) {
    		
    		// clear removes every marker, and the loop then adds markers again for all loaded
    		// rewards, so repeated calls do not duplicate them.
    		map.clear();
    		
    		m_reward_markers = new HashMap<Integer, Marker>();
    		
    		// Agrego los markers.
			for(Reward r: l_rewards) {
				// The reward's category supplies the marker icon.
				Category c = ((App)getApplicationContext()).getCategoryById(r.getReward_category_id());
				
				for(com.Mireto.Mireto.util.Location l: r.getLocations()) {
					
					boolean show = true;
					// Valido que la distancia sea menos a 5km.
					if(location_param != null) {
						// Location objects are built only to use distanceTo, which returns metres;
						// coordinates arrive as strings and are parsed to doubles.
						Location l_rew = new Location("reward");
						l_rew.setLatitude(Double.parseDouble(l.getLatitude()));
						l_rew.setLongitude(Double.parseDouble(l.getLongitude()));
						
						Location l_act = new Location("actual");
						l_act.setLatitude(location_param.getLatitud());
						l_act.setLongitude(location_param.getLongitud());
						
						Log.d(TAG, "Validando distandia: "+l_rew.distanceTo(l_act));
						
						// With a location filter, markers farther than RADIUS_KM*1000 metres are
						// skipped; for example, 5200 m > 5000 hides that marker.
						if(l_rew.distanceTo(l_act) > RADIUS_KM*1000)
							show = false;
					}
					
					if(show) {
						// Title and snippet carry the reward and location ids as strings; the info
						// window adapter and the click listener in onCreate read them back.
						MarkerOptions mo = new MarkerOptions().position(new LatLng(Double.parseDouble(l.getLatitude()), Double.parseDouble(l.getLongitude())))
								.icon(BitmapDescriptorFactory.fromBitmap(((App) getApplicationContext()).getBm_manager().getBitMapByResId(getResources(), c.getMarker_img())))
								.title(r.getId()+"")
								.snippet(l.getId()+"");
						m_reward_markers.put(l.getId(), map.addMarker(mo));
					}
				}
			}
    	}
    }
    
    public void showMap() {
    	// Map mode hides container_layout, swaps the map item for the list item and hides the
    	// search item. showList does the reverse.
    	findViewById(R.id.container_layout).setVisibility(View.GONE);
    	// Actualizo el header.
		menu.findItem(R.id.action_mapa).setVisible(false);
		menu.findItem(R.id.action_list).setVisible(true);
		// Oculto la lupa.
		menu.findItem(R.id.search_benefit).setVisible(false);
    }
    
    public void showList() {
    	findViewById(R.id.container_layout).setVisibility(View.VISIBLE);
		// Actualizo el header.
		menu.findItem(R.id.action_mapa).setVisible(true);
		menu.findItem(R.id.action_list).setVisible(false);
		// Muestro la lupa.
		menu.findItem(R.id.search_benefit).setVisible(true);
    }
    
    // Descargo el thumbnail y lo guardo en el mapa por al url.
    public void getThumbnail(final String url) {
    	// Fetches a server-relative thumbnail at low priority. On success it caches the bitmap
    	// under its URL and refreshes the main list so rows can show it; errors are only logged.
    	BitmapVolleyRequest request = new BitmapVolleyRequest(
        		"http://" + App.HOST + url,
        		Request.Method.GET,
        		Request.Priority.LOW,
        		this,
        		null, null, 0, 0,
    			new Response.Listener<Bitmap>() {
    		        @Override
    		        public void onResponse(Bitmap t) {
    		        	((App)getApplicationContext()).getBm_manager().addBitMapByUrl(url, t, true);
    		        	// adapter exists here because checkImages only runs after drawList has
    		        	// handled a non-empty page.
    		        	adapter.notifyDataSetChanged();
    		        }
    		    }, 
    			new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if(error.networkResponse != null)
							Log.d(TAG, "Error ("+error.networkResponse.statusCode+"): ", error); 
					}
				}
		    );
        
    	// Waits 20000 ms per attempt and retries twice with the default backoff multiplier.
    	RetryPolicy policy = new DefaultRetryPolicy(20000, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
    	
        ((App) getApplicationContext()).addToRequestQueue(request, policy);
    }
    
    // Muestro el error.
    public void mostrarMensajeError(String mensaje, boolean retry, final int action) {
    	// With retry, the whole error_layout becomes the tap target for the given action. Without
    	// it, the listener is removed so that an earlier retry tap does nothing.
    	findViewById(R.id.error_layout).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.error_txt)).setText(mensaje);
		// Agrego el escuchador
		if(retry) {	
			findViewById(R.id.retry_error_img).setVisibility(View.VISIBLE);
			findViewById(R.id.error_layout).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Si es obtener beneficios.
					if(action == ACTION_GET_REWARDS)
						getRewards();
				}
			});
		}
		// Si no es retry.
		else {
			findViewById(R.id.retry_error_img).setVisibility(View.GONE);
			findViewById(R.id.error_layout).setOnClickListener(null);
		}
    }

    
    /*###################################################################################
     * 								CALLBACKS - NAVEGACION
     ####################################################################################*/
    @Override
    public void onMapTouch(MotionEvent ev) {
    }
    
    /*###################################################################################
     * 								NAVEGACION
     ####################################################################################*/
    
    // Obtengo el beneficio.
    public Reward getRewardById(int id) {
    	// Linear search over loaded rewards; returns null when the id is not among them.
    	for(Reward r: l_rewards)
    		if(r.getId() == id)
    			return r;
    	
    	return null;
    }
    
    //Obtengo la ubicacion del beneficio seleccionado.
    public com.Mireto.Mireto.util.Location getRewardLocationById(Reward r, int location_id) {
    	// Linear search over one reward's locations; returns null when no id matches.
    	for(com.Mireto.Mireto.util.Location l: r.getLocations())
    		if(l.getId() == location_id)
    			return l;
    	
    	return null;
    }
    
    /**
     * Opens the detail screen with the reward as an extra. A location id is passed only from map
     * clicks; list taps pass null.
     */
    public void goToReward(Reward r, Integer location_id) {
    	Log.d(TAG, "Click on reward: "+r+" - "+location_id);
    	
    	// Abro el RewardActivity.
		Intent i = new Intent(this, RewardActivity.class);
		i.putExtra(RewardActivity.REWARD_PARAM, r);
		if(location_id != null)
			i.putExtra(RewardActivity.LOCATION_ID_PARAM, location_id);
		startActivity(i);
    }
    
    /*###################################################################################
     * 								BUSQUEDA
     ####################################################################################*/
    public void showSearch() {
    	// Muestro la vista de busqueda con un fade in.
    	AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
    	// 200 ms fade with no fill-after. The view is made visible when the animation starts, so
    	// it stays visible after the animation ends.
    	anim.setDuration(200);
    	anim.setFillAfter(false);
    	
    	// Listener.
    	anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				search_view.setVisibility(View.VISIBLE);
				buscar_txt.requestFocus();
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				buscar_txt.requestFocus();
				Util.openKeyboard(RewardsActivity.this, buscar_txt);
				// Set only when the fade-in finishes, so a back press during the animation goes to
				// the default handler.
				search_open = true;
			}
		});
    	
    	search_view.startAnimation(anim);
    }
    
    public void closeSearch(View v) {
    	// Oculto la vista de busqueda con un fade out.
    	AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
    	anim.setDuration(200);
    	anim.setFillAfter(false);

    	// Listener.
    	anim.setAnimationListener(new Animation.AnimationListener() {
    		
			@Override
			public void onAnimationStart(Animation animation) {
				Util.closeKeyboard(RewardsActivity.this, buscar_txt);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				search_view.setVisibility(View.GONE);
				search_open = false;
				
				rewars_search_lv.setAdapter(null);
				// Clearing the text fires afterTextChanged, which runs search("") and sets the
				// prompt message.
				buscar_txt.setText("");
			}
		});
    	
    	search_view. startAnimation(anim);
    }
    
    /**
     * Matches loaded rewards only, by case-insensitive substring on the name, without asking the
     * server. An empty query, or no rewards loaded, shows the prompt message instead.
     */
    public void search(String query) {
    	rewars_search_lv.setAdapter(null);
    	((TextView) findViewById(R.id.mensaje_search_txt)).setText("");
    	
    	if(!query.isEmpty() && l_rewards != null && !l_rewards.isEmpty()) {
    		List<Reward> l_search = new ArrayList<Reward>();
    		
    		for(Reward r: l_rewards) {
    			if(r.getName().toLowerCase().contains(query.toLowerCase()))
    				l_search.add(r);
    		}
    		
    		// Si se encontro alguna coincidencia, lleno la lista.
    		if(l_search.size() > 0) {
    			// A new adapter per keystroke, holding a copy of the matches.
    			search_adapter = new RewardArrayAdapter(this, R.layout.reward_item, new ArrayList<Reward>(l_search));
    			rewars_search_lv.setAdapter(search_adapter);
    			
    			rewars_search_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						Log.d(TAG, "onItemClick - "+position);
						
						// Abro el reward seleccionado.
						Reward r = search_adapter.getItem(position);
						
						goToReward(r, null);
					}
				});
    		} else {
    			((TextView) findViewById(R.id.mensaje_search_txt)).setText(R.string.mensaje_error_busqueda);
    		}
    	} else {
    		((TextView) findViewById(R.id.mensaje_search_txt)).setText(R.string.mensaje_ingresar_busqueda);
    	}
    }
    
    /*###################################################################################
     * 		VIEW ADAPTER - INFO WINDOW
     ####################################################################################*/
    class RewardInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

		/**
		 * One inflated view is reused for every marker and rewritten on each call.
		 */
		private final View info_view = getLayoutInflater().inflate(R.layout.reward_infowindow, null);
		
		public RewardInfoWindowAdapter() {}
		
		@Override
		public View getInfoContents(Marker marker) {
			// Uses the ids that drawMap stored in the marker title and snippet to find the reward
			// and its location.
			Reward r = getRewardById(Integer.parseInt(marker.getTitle()));
			com.Mireto.Mireto.util.Location l = getRewardLocationById(r, Integer.parseInt(marker.getSnippet()));
			
			((TextView) info_view.findViewById(R.id.title_txt)).setText(r.getName());
			((TextView) info_view.findViewById(R.id.address_txt)).setText(l.getAddress1());
			
			return info_view;
		}

		@Override
		public View getInfoWindow(Marker marker) {
			// Returning null here makes the map keep its default frame and use getInfoContents for
			// the inside.
			return null;
		}
    	
    }
    
    
    @Override
    protected void onDestroy() {
    	// Dismisses a dialog left by a pending request and disconnects the location client that
    	// onCreate connected.
    	super.onDestroy();
    	// Cierro el dialogo de un request pendiente y libero el cliente de ubicacion.
    	if(progres_dialog != null)
    		progres_dialog.dismiss();
    	if(location_client != null)
    		location_client.disconnect();
    }
    
    /* ########################################################################################
     * 								LOCATION LISTENER
    ######################################################################################### */
    @Override
	public void onConnected(Bundle dataBundle) {
		Log.i(TAG, "LocationListener - conectado");
	}

	@Override
	public void onDisconnected() {
		Log.e(TAG, "LocationListener - desconectado");
	}
	@Override
	public void onConnectionFailed(ConnectionResult cr) {
		Log.e(TAG, "LocationListener - la conexion fallo");
	}
    
    /*###################################################################################
     * 		ACTIONBAR - BACK BUTTON
     ####################################################################################*/
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.reward_result, menu);
        
        // Kept for showMap, showList and validateWsResponse, which toggle items after responses
        // arrive.
        this.menu = menu;
        
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
    	switch (item.getItemId()) {
    	
			case android.R.id.home: {
				onBackPressed();
		        break;
			 }
			
			// Lupa.
			case R.id.search_benefit: {
				showSearch();
				
		        break;
			 }
			
			// Mapa.
			case R.id.action_mapa: {
				showMap();
				
		        break;
			 }
			
			// Lista.
			case R.id.action_list: {
				showList();
				
		        break;
		     }
		}
    	
        // Reports every item as handled, including ids not listed in the switch.
        return true;
    }
    
    @Override
	public void onBackPressed() {
		// Back first closes an open search and only leaves the screen when no search is open.
		if(search_open) {
			closeSearch(null);
		}
		else
			super.onBackPressed();
	}
}
