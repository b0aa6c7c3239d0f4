/*
 * Shows one reward's details and lets the signed-in user redeem it at a chosen location, either
 * for themselves or as a gift. onCreate reads the Reward and an optional location id from the
 * intent extras, binds the views, and wires two mirrored spinners and two mirrored redeem buttons.
 * drawReward then fills in the content, and may start an image download that calls drawReward
 * again once the bitmap is cached. A delayed stablishScroll ties the scroll position to the
 * toolbar's opacity and to a compact header. redeemReward posts to the server, passes the redeem
 * id taken from the Location header to RedeemActivity, and logs the user out on a 401.
 */
package com.Mireto.Mireto;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.Mireto.Mireto.adapter.LocationArrayAdapter;
import com.Mireto.Mireto.interfaz.ScrollViewListener;
import com.Mireto.Mireto.util.BasicVolleyRequest;
import com.Mireto.Mireto.util.BitmapVolleyRequest;
import com.Mireto.Mireto.util.Category;
import com.Mireto.Mireto.util.Location;
import com.Mireto.Mireto.util.Reward;
import com.Mireto.Mireto.util.Util;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RewardActivity extends ActionBarActivity {
	
	private static final String TAG = "RewardActivity";
	/**
	 * Extra key for the Serializable Reward to display; without it drawReward is not called from
	 * onCreate.
	 */
	public final static String REWARD_PARAM = "reward";
	/**
	 * Extra key for an Integer location id; drawReward preselects the matching spinner entry.
	 */
	public final static String LOCATION_ID_PARAM = "location_id";
	private com.Mireto.Mireto.view.ObservableScrollView contenedor_scv;
	private ImageView reward_img;
	private View shadow_header;
	private TextView tittle_txt;
	private ImageView marker_img;
	private WebView detail_txt;
	private View url_btn;
	private WebView about_txt;
	private WebView contacto_txt;
	private WebView more_txt;
    private Spinner places_spi;
    private Reward reward;
	private Integer location_id;
	private Button validar_btn;
	private View gift_btn;
	private Category category;
	private Spinner places_header_spi;
	private Button validar_header_btn;
	private WebView identification_txt;
	private Toolbar toolbar;
	private TextView toolbar_title;
	private View info_layout_header;
	private ImageView marker_header_img;
	/**
	 * Scroll offset in pixels at which the toolbar becomes fully opaque and the compact header
	 * appears; set by stablishScroll.
	 */
	private int x_coor_alpha;
	private ProgressDialog progres_dialog;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reward);	
		
		// The whole screen is built only when App reports it is initialized; otherwise the else
		// branch restarts at LauncherActivity.
		if(((App) getApplicationContext()).isIniciated()) {
			Bundle extras = getIntent().getExtras();
			if(extras != null) {
				if(extras.containsKey(REWARD_PARAM)) {
					reward = (Reward) extras.getSerializable(REWARD_PARAM);
				}
				if(extras != null && extras.containsKey(LOCATION_ID_PARAM)) {	
					location_id = (Integer) extras.getSerializable(LOCATION_ID_PARAM);
				}
			}
			reward_img = (ImageView) findViewById(R.id.reward_img);
			tittle_txt = (TextView) findViewById(R.id.tittle_txt);
			marker_img = (ImageView) findViewById(R.id.marker_img);
			places_spi = (Spinner) findViewById(R.id.places_spi);
			detail_txt = (WebView) findViewById(R.id.detail_txt);
			url_btn = findViewById(R.id.url_btn);
			gift_btn = findViewById(R.id.gift_btn);
			about_txt = (WebView) findViewById(R.id.about_txt);
			contacto_txt = (WebView) findViewById(R.id.contacto_txt);
			identification_txt = (WebView) findViewById(R.id.identification_txt);
			more_txt = (WebView) findViewById(R.id.more_txt);
			toolbar = (Toolbar) findViewById(R.id.toolbar);
			contenedor_scv = (com.Mireto.Mireto.view.ObservableScrollView) findViewById(R.id.contenedor_scv);
			info_layout_header = findViewById(R.id.info_layout_header);
			toolbar_title = (TextView) findViewById(R.id.toolbar_title);
			marker_header_img = (ImageView) findViewById(R.id.marker_header_img);
			places_header_spi = (Spinner) findViewById(R.id.places_header_spi);
			shadow_header = findViewById(R.id.shadow_header);
			validar_btn = (Button) findViewById(R.id.validar_btn);
			validar_header_btn = (Button) findViewById(R.id.validar_header_btn);
			
			detail_txt.getSettings().setDefaultFontSize(16);
			about_txt.getSettings().setDefaultFontSize(14);
			contacto_txt.getSettings().setDefaultFontSize(14);
			identification_txt.getSettings().setDefaultFontSize(14);
			more_txt.getSettings().setDefaultFontSize(14);
			// Both redeem buttons and the gift button start disabled until a real location is
			// selected, or drawReward finds the reward has no locations.
			disableEnableButton(false);
			
			// The banner height is 0.5156 times the screen width, e.g. 1080 px gives
			// Math.round(556.848) = 557 px.
			int height = (int)Math.round(Util.getScreenWidth(this) * 0.5156);
			
			reward_img.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
			
			
			places_spi.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						// The two spinners share one adapter and mirror each other through
						// changeLocation; a zero item id is the "choose a place" entry, so it
						// keeps the buttons disabled.
						changeLocation(position, id != 0);
					}
	
					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						
					}
			});
			
			places_header_spi.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					changeLocation(position, id != 0);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					
				}

		
			});
		
	
			validar_btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Both the body button and the header button redeem for the user (regalo
					// false); only the gift dialog passes true.
					redeemReward(false);				
				}
				
			});
			
			validar_header_btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					redeemReward(false);		
				}
				
			});
			
			if(toolbar != null) {
				setSupportActionBar(toolbar);
				// The organization colour is stored without the leading '#', so it is prefixed
				// before Color.parseColor.
				String color = ((App) getApplicationContext()).getCurrentUser().getOrg_color_primary();
				if(color != null && !color.isEmpty()) {
					toolbar.setBackgroundColor(Color.parseColor("#"+color));
				}
				// The toolbar starts fully transparent over the banner; stablishScroll fades it in
				// as the user scrolls.
				toolbar.getBackground().setAlpha(0);
			}
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setDisplayShowTitleEnabled(false);	
			if(reward != null) {
				drawReward();
			}
			
			Handler h = new Handler();
			// Delayed by 200 ms because stablishScroll reads view heights, which are 0 until the
			// first layout pass. The Handler is created on the main thread, so the inner
			// runOnUiThread runs its body at once.
			h.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					runOnUiThread(new Runnable() {	
						@Override
						public void run() {
							stablishScroll();
						}
					});
				}
			}, 200);

			
			// The gift button is hidden when the gift manager rejects gifting, when the reward is
			// prepay-only, or when the server marked it as not redeemable.
			if(!((App) getApplicationContext()).getGift_manager().validate(this) || (reward.getPrepay() != null && reward.getPrepay()) ||
					(reward.getCan_validate() != null && !reward.getCan_validate())) {
				gift_btn.setVisibility(View.GONE);
			}
		} else {
			//Me regreso al launcher porque la app no fue correctamente inicializada
			Intent i = new Intent(this, LauncherActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {        	            
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);          	
            }
            startActivity(i);
		}
	}

	public void stablishScroll() {
		int tittle_height = tittle_txt.getHeight();
		// Example: banner 557 px, action bar 112 px, title 60 px give 557 - 112 + 60 = 505, so the
		// toolbar is opaque once the user has scrolled 505 px.
		x_coor_alpha  = Math.round(reward_img.getHeight() - this.getResources().getDimension(R.dimen.abc_action_bar_default_height_material) + tittle_height);
		contenedor_scv.setScrollViewListener(new ScrollViewListener() {
			@Override
			public void onScrollChanged (com.Mireto.Mireto.view.ObservableScrollView scrollView,
				      int x, int y,
				      int oldx, int oldy) {
				// Alpha grows linearly with the scroll offset, e.g. y = 250 with x_coor_alpha =
				// 505 gives 63750 / 505 = 126; y ≥ 505 reaches 255.
				int a = (y * 255) / x_coor_alpha;
				if(a < 255) {
					toolbar.getBackground().setAlpha(a);
					// The visibility checks avoid toggling the three header views on every scroll
					// event; they flip only when crossing the threshold.
					if(info_layout_header.getVisibility() != View.GONE) {
						toolbar_title.setVisibility(View.GONE);
						info_layout_header.setVisibility(View.GONE);
						shadow_header.setVisibility(View.GONE);
					}
				} else {
					toolbar.getBackground().setAlpha(255);
					if(info_layout_header.getVisibility() != View.VISIBLE) {
						toolbar_title.setVisibility(View.VISIBLE);
						info_layout_header.setVisibility(View.VISIBLE);
						shadow_header.setVisibility(View.VISIBLE);
					}
				}
			}});
	}
	
	/**
	 * May run twice: once from onCreate, and again after getRewardImage caches the banner. The
	 * spinner setup is therefore guarded by the adapter still being null, so locations are not
	 * inserted twice.
	 */
	public void drawReward() {
		if(category == null) {
			// The category is looked up once and cached; it supplies the marker image shown in
			// both the body and the header.
			category = ((App) getApplicationContext()).getCategoryById(reward.getReward_category_id());
		}
		// The bitmap cache is keyed by the reward's relative image path, the same key
		// getRewardImage stores under.
		if(((App) getApplicationContext()).getBm_manager().getBitMapByUrl(reward.getImage()) != null) {			
			reward_img.setImageBitmap(((App) getApplicationContext()).getBm_manager().getBitMapByUrl(reward.getImage()));
		} else {
			getRewardImage(reward.getImage());	
		}
		tittle_txt.setText(reward.getName());
		toolbar_title.setText(reward.getName());
		marker_img.setImageBitmap(((App) getApplicationContext()).getBm_manager()
				.getBitMapByResId(this.getResources(), category.getMarker_img()));
		marker_header_img.setImageBitmap(((App) getApplicationContext()).getBm_manager()
				.getBitMapByResId(this.getResources(), category.getMarker_img()));
		if(places_spi.getAdapter() == null) {
			
			List<Location> l_loc = reward.getLocations();
			if(l_loc == null) {
				l_loc = new ArrayList<Location>();
			}
			// With several locations, a Location(0) is put at index 0 so the user must pick one. A
			// single location is chosen automatically, and with none the pickers are hidden and
			// redeeming is enabled without a location.
			if(l_loc.size() > 1) {
				l_loc.add(0, new Location(0));
			} else if(l_loc.size() == 1) {
				location_id = l_loc.get(0).getId();
			}  else {
				findViewById(R.id.places_layout).setVisibility(View.GONE);
				findViewById(R.id.places_header_layout).setVisibility(View.GONE);
				location_id = null;
				disableEnableButton(true);
			}
			if(l_loc.size() > 0) {		
				LocationArrayAdapter dataAdapter = new LocationArrayAdapter(this, R.layout.reward_location_item, 
						new ArrayList<Location>(l_loc));
				 dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				 places_spi.setAdapter(dataAdapter);	
				 places_header_spi.setAdapter(dataAdapter);	
				// Finds the position whose id equals location_id and enables redeeming only if
				// that id is non-zero. If no entry matches, position 0 is selected with redeeming
				// disabled.
				if(location_id != null) {
					int position = 0;
					boolean validar = false;
					for(int i = 0; i < l_loc.size(); i++) {
						Location item = l_loc.get(i);
						if(item.getId().equals(location_id)) {
							if(l_loc.get(i).getId() != 0) {
								validar = true;
							}
							position = i;
							break;
						}
					}
					changeLocation(position, validar);
				}
			}
		}
		if(reward.getDetail() != null && !reward.getDetail().isEmpty()) {
			// Only the detail HTML has its <strong> tags stripped; the other sections are loaded
			// as given.
			detail_txt.loadDataWithBaseURL(null, removeBold(reward.getDetail()), "text/html", "utf-8",null);
			detail_txt.setVisibility(View.VISIBLE);
		}
		if(reward.getWebsite_url() != null && !reward.getWebsite_url().isEmpty()) {
			url_btn.setVisibility(View.VISIBLE);
			url_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						Intent i = new Intent(Intent.ACTION_VIEW);
					    i.setData(Uri.parse(reward.getWebsite_url()));
					    startActivity(i);
					} catch (Exception e) {
						Log.e(TAG, "No se pudo ir a la url del reward", e);
					}
				}
			});
		}
		gift_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "OnClick a gift");
				AlertDialog.Builder alert = new AlertDialog.Builder(RewardActivity.this);
				alert.setView(getLayoutInflater().inflate(R.layout.regalar_dialog, null));
				alert.setPositiveButton("Si", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				  redeemReward(true);
				}
				});

				alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
				  public void onClick(DialogInterface dialog, int whichButton) {}});

				alert.show();
			}});
		if(reward.getAbout() != null && !reward.getAbout().isEmpty()) {
			about_txt.loadDataWithBaseURL(null, reward.getAbout(), "text/html", "utf-8",null);
		} else {
			findViewById(R.id.about_layout).setVisibility(View.GONE);
		}
		if(reward.getTerm_contact() != null && !reward.getTerm_contact().isEmpty()) {
			contacto_txt.loadDataWithBaseURL(null, reward.getTerm_contact(), "text/html", "utf-8",null);	
		} else {
			findViewById(R.id.contact_layout).setVisibility(View.GONE);
		}
		if(reward.getTerm_identification() != null && !reward.getTerm_identification().isEmpty()) {
			// Identification text falls back from the reward's own terms to the default
			// instructions, and only when both are empty is the view hidden.
			identification_txt.loadDataWithBaseURL(null, reward.getTerm_identification(), "text/html", "utf-8",null);
		} else if(reward.getDefault_identification_instructions() != null && !reward.getDefault_identification_instructions().isEmpty()){
			identification_txt.loadDataWithBaseURL(null, reward.getDefault_identification_instructions(), "text/html", "utf-8",null);
		} else {
			findViewById(R.id.identification_txt).setVisibility(View.GONE);
		}
		if(reward.getTerm_other() != null && !reward.getTerm_other().isEmpty()) {
			more_txt.loadDataWithBaseURL(null, reward.getTerm_other(), "text/html", "utf-8",null);
		} else {
			findViewById(R.id.more_txt).setVisibility(View.GONE);
		}
		// Prepay rewards replace both redeem buttons with a fixed notice that they can only be
		// redeemed on the website.
		if(reward.getPrepay() != null && reward.getPrepay()) {
			validar_btn.setVisibility(View.GONE);
			validar_header_btn.setVisibility(View.GONE);
			findViewById(R.id.block_txt).setVisibility(View.VISIBLE);
			findViewById(R.id.block_header_txt).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.block_txt)).setText("Lo sentimos, este beneficio solo puede ser validado por la pagina web");
			findViewById(R.id.block_header_txt).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.block_header_txt)).setText("Lo sentimos, este beneficio solo puede ser validado por la pagina web");
		}
		// This runs after the prepay block, so when both apply the server's invalidation message
		// replaces the prepay notice.
		if(reward.getCan_validate() != null && !reward.getCan_validate()) {
			validar_btn.setVisibility(View.GONE);
			validar_header_btn.setVisibility(View.GONE);
			findViewById(R.id.block_txt).setVisibility(View.VISIBLE);
			findViewById(R.id.block_header_txt).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.block_txt)).setText(reward.getMen_invalidate());
			findViewById(R.id.block_header_txt).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.block_header_txt)).setText(reward.getMen_invalidate());
		}
		
		
	}
	
	@SuppressWarnings("deprecation")
	private Spanned decode(String encode) {
		return Html.fromHtml(encode);
	}
	
	private String removeBold(String encode) {
		// Removes only the exact lowercase tags <strong> and </strong>; tags with attributes or
		// other casing are kept.
		return encode.replaceAll("<strong>", "").replaceAll("</strong>", "");
	}
	
	public void getRewardImage(final String url) {
		
		// The image path is relative, so it is joined to App.HOST over plain http.
		BitmapVolleyRequest request = new BitmapVolleyRequest("http://" + App.HOST + url, Request.Method.GET, Request.Priority.NORMAL,
				this, null, null, 0, 0, new Response.Listener<Bitmap>() {
			
			@Override
			public void onResponse(Bitmap t) {
				((App) getApplicationContext()).getBm_manager().addBitMapByUrl(url, t, true);
				drawReward();
			}
			
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
           	 	// Failures are only logged, and only when a status code exists; the banner simply
           	 	// stays empty.
           	 	if(error.networkResponse != null) {
           	 		Log.d(TAG, "Error (" + error.networkResponse.statusCode + "): ", error);
           	 	}
			}
			
		});
		// 30 s timeout, up to 2 retries, Volley's default backoff multiplier.
		RetryPolicy policy = new DefaultRetryPolicy(30000, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		((App) getApplicationContext()).addToRequestQueue(request, policy);
	}
	
	public void mostrarMensajeError(String mensaje) {
		Toast.makeText(this, mensaje, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Keeps both spinners on the same position and drives the enabled state of all three action
	 * buttons from the validar flag.
	 */
	public void changeLocation(int position, boolean validar) {
		Log.d(TAG, ">>>>>>>>>>>>Cambiando locacion: " + position);
		places_spi.setSelection(position);
		places_header_spi.setSelection(position);
		if(validar) {
			disableEnableButton(true);
		} else {
			disableEnableButton(false);
		}
	}
	
	
	public void disableEnableButton(boolean enabled) {
		Log.d(TAG, "disableEnableButton - " + enabled);
		
		validar_btn.setEnabled(enabled);
		validar_header_btn.setEnabled(enabled);
		gift_btn.setEnabled(enabled);
		// Disabled buttons are dimmed to 20% opacity as well as made unclickable.
		if(enabled) {
			validar_btn.setAlpha(1f);
			validar_header_btn.setAlpha(1f);
			gift_btn.setAlpha(1f);
		} else {
			validar_btn.setAlpha(0.2f);
			validar_header_btn.setAlpha(0.2f);
			gift_btn.setAlpha(0.2f);
		}
	}
	
	
	private int getLocationSelectedId() {
		Log.d(TAG, "Selected place: " + (int)places_spi.getSelectedItemId());
		// This is the adapter's item id, sent as the location id. With no adapter the spinner
		// reports AdapterView.INVALID_ROW_ID, which is Long.MIN_VALUE, and its int cast is 0.
		return (int)places_spi.getSelectedItemId();
	}
	
	public void redeemReward(final boolean regalo) {
		((App) getApplicationContext()).cancelPendingRequests();
		// The progress dialog is indeterminate and not cancelable, so the user cannot start
		// another redeem until a response arrives.
		progres_dialog = ProgressDialog.show(this, "", this.getResources().getString(R.string.mensaje_cargando), true, false);		
		Map<String, String> m_params = new HashMap<String, String>();
		m_params.put("reward_id", "" + reward.getId());
		m_params.put("email", ((App) getApplicationContext()).getCurrentUser().getEmail());
		m_params.put("location_id", "" + getLocationSelectedId());
		BasicVolleyRequest request = new BasicVolleyRequest(
				App.SERVER_URL + "redeem_reward/?format=json", Request.Method.POST, Request.Priority.IMMEDIATE, this, m_params, new Response.Listener<NetworkResponse>() {

					@Override
					public void onResponse(NetworkResponse response) {
						try {
							// For a gift, the current time is saved with the gift manager once the
							// server accepts the redeem.
							if(regalo) {
								((App) getApplicationContext()).getGift_manager().saveDate(RewardActivity.this, new Date().getTime());
							}
							progres_dialog.dismiss();
							//El Location es en realidad el id del Redeem
							if(response.headers.containsKey("Location")) {
								Log.d(TAG, "Response: " + response.headers.get("Location"));
								// The redeem id is the last path segment of the Location header,
								// e.g. ".../redeem/42" gives 42. A non-numeric segment throws and
								// lands in the catch below.
								String[] spl = response.headers.get("Location").split("/");
								int redeem_id = Integer.parseInt(spl[spl.length - 1]);
								Intent i = new Intent(RewardActivity.this, RedeemActivity.class);
								i.putExtra(RedeemActivity.REDEEM_ID_PARAM, redeem_id);
								i.putExtra(RedeemActivity.REWARD_PARAM, reward);
								if(regalo) {
									i.putExtra(RedeemActivity.REGALO_PARAM, true);
								}
								startActivity(i);
								// This screen closes so Back from RedeemActivity does not return
								// to a reward that has already been redeemed.
								finish();
							} else {
								mostrarMensajeError(RewardActivity.this.getResources().getString(R.string.mensaje_error_default_retry));
							}
                        } catch(Exception ex) {
                        	Log.e(TAG, "Error en el redeemreward ", ex);
							mostrarMensajeError(RewardActivity.this.getResources().getString(R.string.mensaje_error_default));
                        }
					}

					}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					progres_dialog.dismiss();
					boolean show_message = true;
					if (error.networkResponse != null) {
						Log.d(TAG, "Error (code: " + error.networkResponse.statusCode + ")", error);
						// A 401 means the session is no longer accepted: the user is logged out
						// and sent to LoginActivity on a fresh task, and no toast is shown.
						if (error.networkResponse.statusCode == 401) {
							((App) getApplicationContext()).logout();
							Intent i = new Intent(RewardActivity.this, LoginActivity.class);
							i.putExtra(LoginActivity.PARAM_401, true);
							i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {        	            
			                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);          	
			                }
							startActivity(i);
							show_message = false;
						}
					} 
					if(show_message) {
						// Any other failure, including one with no network response, shows the
						// retry message.
						mostrarMensajeError(RewardActivity.this.getResources().getString(R.string.mensaje_error_no_servicio_retry));
					}
				}
			
		});
		((App) getApplicationContext()).addToRequestQueue(request, null);
				
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The dialog shown by redeemReward is dismissed so it does not outlive this activity's
		// window.
		if(progres_dialog != null) {
			progres_dialog.dismiss();
		}
	}
	
	@Override
	public void onBackPressed () {
		Log.d(TAG, "onBackPressed");
		super.onBackPressed();
		
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        // The toolbar's up arrow behaves like Back; the method returns true for every item,
	        // including ones it does not handle.
	        case android.R.id.home:
	      	    onBackPressed();
	    }
	    return true;
	} 
}
