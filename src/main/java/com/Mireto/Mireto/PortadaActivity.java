/*
 * Home screen shown once the app is initialised. If App reports it is not, it restarts
 * LauncherActivity on a cleared back stack. Otherwise it fills the toolbar with the organisation's
 * name, colour and logo, builds a column of category tiles sized to the available height, and
 * connects a location client. Tiles, the search box and the shortcut buttons each open
 * RewardsActivity with different extras: query text, category id, new/top flags, or the last
 * location plus a map flag. The logo is read from the app's bitmap cache by URL. If it is missing,
 * it is downloaded, cached under that URL, and paintToolbar runs again to swap the title for the
 * image. On Android 6 and later it requests the location and storage permissions together.
 */
package com.Mireto.Mireto;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Mireto.Mireto.util.BitmapVolleyRequest;
import com.Mireto.Mireto.util.Category;
import com.Mireto.Mireto.util.LatLon;
import com.Mireto.Mireto.util.Util;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;

import java.util.ArrayList;
import java.util.List;

public class PortadaActivity extends ActionBarActivity implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener {


    /** Codigos de solicitud de permisos*/
    private static final int REQUEST_PERMISSIONS = 2;
    private static final String TAG = "PortadaActivity";
    /** Altura minima de un elemento de categoria en dp*/
    private static final int MIN_CAT_HEIGHT_DP = 72;
    /** Espacio entre categorias en dp*/
    private static final int SAPCE_CAT_HEIGHT_DP = 4;

    /**
     * Categories held by App, read once in onCreate and rendered by fillCategories in list order.
     */
    private List<Category> l_categories;

    /** Elementos de searchview*/
    private EditText buscar_txt;

    /**
     * Receives the inflated tiles and spacers, while categorias_layout is only measured to size
     * them.
     */
    private LinearLayout contenedor_cat_layout;
    private View categorias_layout;
    /**
     * Set true at the end of the fade-in and false at the end of the fade-out; onBackPressed reads
     * it to decide whether back closes the panel or leaves the screen.
     */
    private boolean search_open = false;
    private View search_view;

    /** Elementos del toolbar*/
    private Toolbar toolbar;
    private TextView toolbar_title;
    private ImageView toolbar_img;

    /** Cliente de ubicacion*/
    private LocationClient location_client;

    private Menu menu;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.portada);

        // When App is not initiated, none of the views or the location client are set up and the
        // launcher is started instead, so those fields stay null in that case.
        if(((App)getApplicationContext()).isIniciated()){
            l_categories= ((App)getApplicationContext()).getCategories();

            buscar_txt = (EditText) findViewById(R.id.buscar_txt);

            toolbar = (Toolbar) findViewById(R.id.toolbar);
            search_view = findViewById(R.id.search_view);
            toolbar_title = (TextView)findViewById(R.id.toolbar_title);
            toolbar_img =  (ImageView) findViewById(R.id.toolbar_img);
            toolbar_title.setText(((App)getApplicationContext()).getCurrentUser().getOrg_name());
            buscar_txt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                    boolean consumed = false;

                    // Only the keyboard's search action runs a search; other editor actions do
                    // nothing here.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        search();
                    }


                    return consumed;
                }
            });

            if(toolbar!=null){
                setSupportActionBar(toolbar);
                paintToolbar();
                // The logo is fetched only when the user has a non-empty thumbnail path;
                // getThumbnail prepends the host to it.
                if(((App)getApplicationContext()).getCurrentUser().getOrg_thumbnail()!=null && !((App)getApplicationContext()).getCurrentUser().getOrg_thumbnail().isEmpty())
                    getThumbnail(((App)getApplicationContext()).getCurrentUser().getOrg_thumbnail());
            }

            categorias_layout = findViewById(R.id.categorias_layout);
            contenedor_cat_layout = (LinearLayout)findViewById(R.id.contenedor_cat_layout);

            // fillCategories runs 200 ms later rather than directly because it reads the measured
            // height and width of categorias_layout, which are zero before the first layout pass.
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    fillCategories();
                }
            },200);

            // This activity serves as both connection and failure callback. The client is
            // disconnected in onDestroy, and especialSearch reads its last location.
            location_client = new LocationClient(this,this,this);
            location_client.connect();
        }else{
            Intent i = new Intent(this, LauncherActivity.class);
            // CLEAR_TOP with NEW_TASK makes the launcher the root of a new task; CLEAR_TASK, which
            // also wipes the old task, exists only from Honeycomb on.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Android muestra una sola solicitud a la vez, asi que los permisos se piden juntos.
            List<String> permisos = new ArrayList<>();
            // A permission is added only if it is not granted and the system is not asking for a
            // rationale, so one the user has already turned down is not requested again here.
            if(checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && !shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                permisos.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }

            if(checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED && !shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                permisos.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }

            if(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && !shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                permisos.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            // No dialog is shown when nothing needs asking.
            if(!permisos.isEmpty())
                requestPermissions(permisos.toArray(new String[0]), REQUEST_PERMISSIONS);
        }
    }

    /**
     * Called from onCreate and again after the logo download. The colour is stored without '#', so
     * "FF5722" becomes "#FF5722"; Color.parseColor throws IllegalArgumentException on a malformed
     * value. A cached logo replaces the title; otherwise the title is shown and the image hidden.
     */
    public void paintToolbar(){
        if(toolbar!=null){
            String color = ((App)getApplicationContext()).getCurrentUser().getOrg_color_primary();
            if(color!=null && !color.isEmpty())
                toolbar.setBackgroundColor(Color.parseColor("#"+color));
            // usando la imagen guardada si ya existe.
            if(((App)getApplicationContext()).getBm_manager().getBitMapByUrl(((App)getApplicationContext()).getCurrentUser().getOrg_thumbnail())!=null){
                Log.d(TAG,"Si hay bitmap!!");
                toolbar_img.setImageBitmap(((App)getApplicationContext()).getBm_manager().getBitMapByUrl(((App)getApplicationContext()).getCurrentUser().getOrg_thumbnail()));
                toolbar_img.setVisibility(View.VISIBLE);
                toolbar_title.setVisibility(View.GONE);
            }else{
                Log.d(TAG,"No hay bitmap!!");
                toolbar_img.setVisibility(View.GONE);
                toolbar_title.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Splits the container height evenly among tiles after taking out the gaps, using integer
     * division. If Util.dpToPx gives 8 px for 4 dp and 144 px for 72 dp, then 5 tiles in 1000 px
     * get (1000-32)/5 = 193 px each. 10 tiles would get (1000-72)/10 = 92 px, which is raised to
     * 144.
     */
    public void fillCategories(){
        /** Calculando los tamaños*/
        int espacio_tot = Util.dpToPx(SAPCE_CAT_HEIGHT_DP)*(l_categories.size()-1);
        int height = (categorias_layout.getHeight()-espacio_tot)/l_categories.size();
        if(height< Util.dpToPx(MIN_CAT_HEIGHT_DP))
            height = Util.dpToPx(MIN_CAT_HEIGHT_DP);

        /** Agregando las categorias*/
        for(int i=0;i<l_categories.size();i++){
            Category category = l_categories.get(i);

            Log.d(TAG, "Agregando categoria: " + category);
            // Inflated without a parent, so its layout params are set explicitly further down
            // before adding it.
            View cat = getLayoutInflater().inflate(R.layout.category_item,null);
            // guardando el id de la categoria
            cat.setTag(category.getId());
            // colocando el nombre de la categoria
            ((TextView)cat.findViewById(R.id.titulo_txt)).setText(category.getName());
            // colocando el color sobre la imagen.
            cat.findViewById(R.id.diseno_view).setBackgroundColor(Color.argb(127, Color.red(category.getColor()), Color.green(category.getColor()), Color.blue(category.getColor())));
            // colocando la imagen de la categoria
            ((ImageView)cat.findViewById(R.id.category_img)).setImageBitmap(((App)getApplicationContext()).getBm_manager().getBitMapByResId(getResources(),category.getImage()));
            // colocandolo icono de la categoria
            ((ImageView)cat.findViewById(R.id.category_icon)).setImageBitmap(((App)getApplicationContext()).getBm_manager().getBitMapByResId(getResources(),category.getIcon()));
            // ajustar el grosor de la zona de informacion
            int width_info = (int)Math.round(categorias_layout.getWidth()*0.4);
            cat.findViewById(R.id.info_layout).setLayoutParams(new RelativeLayout.LayoutParams(width_info, RelativeLayout.LayoutParams.MATCH_PARENT));
            // ajustar el tamaño del elemento de categoria.
            cat.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,height));
            // Agregando la categoria
            contenedor_cat_layout.addView(cat);

            // Agrego el espacio despues, excepto que sea el ultimo
            if(i!=(l_categories.size()-1)){
                Log.d(TAG,"Agregando Espacio: "+i);
                View sep = new View(this);
                sep.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Util.dpToPx(SAPCE_CAT_HEIGHT_DP)));
                contenedor_cat_layout.addView(sep);
            }
        }

    }

    /**
     * An empty query only shows a toast; otherwise the raw text is passed to RewardsActivity as
     * QUERY_PARAM.
     */
    public void search(){
        // validando el query
        if(buscar_txt.getText().toString()==null || buscar_txt.getText().toString().isEmpty()){
            Toast.makeText(this, "Busqueda no valida", Toast.LENGTH_LONG).show();
        }else{
            // preparar la busqueda
            Intent i = new Intent(this, RewardsActivity.class);
            i.putExtra(RewardsActivity.QUERY_PARAM, buscar_txt.getText().toString());
            startActivity(i);
        }
    }

    /**
     * The view must carry the Integer category id set by fillCategories, or the cast fails.
     */
    public void searchCategory(View view){
        int cat_id = (Integer)view.getTag();
        // preparar la busqueda
        Intent i = new Intent(this, RewardsActivity.class);
        i.putExtra(RewardsActivity.CATEGORY_PARAM,cat_id);
        startActivity(i);
    }

    /**
     * Chooses extras by the id of the pressed button. all_btn, and any other id, opens
     * RewardsActivity with no filter extras. The near search needs a connected client with a known
     * last location; otherwise it shows a toast and returns without starting anything.
     */
    public void especialSearch(View v){
        // preparar la busqueda
        Intent i = new Intent(this, RewardsActivity.class);

        if(v.getId()==R.id.search_new_btn){
            Log.d(TAG,"New param: new");
            i.putExtra(RewardsActivity.NEW_PARAM,true);
        }else if(v.getId()==R.id.search_top_btn){
            Log.d(TAG,"New param: top");
            i.putExtra(RewardsActivity.TOP_PARAM,true);
        }else if(v.getId()==R.id.all_btn){
            Log.d(TAG,"New param: all");
        }else if(v.getId()==R.id.search_near_btn){
            if(location_client.isConnected() && location_client.getLastLocation()!=null){
                Log.d(TAG,"New param: near");
                i.putExtra(RewardsActivity.LOCATION_PARAM,new LatLon(location_client.getLastLocation().getLatitude(),location_client.getLastLocation().getLongitude()));
                i.putExtra(RewardsActivity.MAP_VISIBLE_PARAM,true);
           }else{
                Toast.makeText(this,"No se pudo obtenber su ubicacion. \n Verifique que el gps este encendido.",Toast.LENGTH_LONG).show();
                return;
            }

        }
        startActivity(i);
    }

    /**
     * Fades the panel in over 200 ms. It is made visible when the animation starts so the fade can
     * be seen. search_open and the keyboard are set only when it ends.
     */
    public void showSearch(){

        AlphaAnimation anim = new AlphaAnimation(0, 1);

        anim.setDuration(200);
        anim.setFillAfter(false);
        anim.setAnimationListener(new Animation.AnimationListener()
        {
            public void onAnimationStart(Animation animation) {
                search_view.setVisibility(View.VISIBLE);
                buscar_txt.requestFocus();
            }

            public void onAnimationEnd(Animation animation)
            {
                buscar_txt.requestFocus();
                Util.openKeyboard(PortadaActivity.this, buscar_txt);
                search_open = true;

            }

            public void onAnimationRepeat(Animation animation) {}
        });
        search_view.startAnimation(anim);

    }

    /**
     * Mirror of showSearch: the keyboard closes as the fade starts, and the panel is hidden and
     * search_open cleared when it ends. v is not read, so onBackPressed can pass null.
     */
    public void closeSearch(View v){
        AlphaAnimation anim = new AlphaAnimation(1, 0);

        anim.setDuration(200);
        anim.setFillAfter(false);
        anim.setAnimationListener(new Animation.AnimationListener()
        {
            public void onAnimationStart(Animation animation) {
              Util.closeKeyboard(PortadaActivity.this,buscar_txt);
            }

            public void onAnimationEnd(Animation animation)
            {
                search_view.setVisibility(View.GONE);
                search_open = false;

            }

            public void onAnimationRepeat(Animation animation) {}
        });

        search_view.startAnimation(anim);
    }

    public void getThumbnail(final String url){

        Log.d(TAG,"obteniendo thumbnail");

        // obteniendo imagen.
        BitmapVolleyRequest request = new BitmapVolleyRequest("http://" + App.HOST + url,
                Request.Method.GET,
                Request.Priority.LOW,
                this,
        null,
            null,
            0,
            0,
        new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap t) {
                Log.d(TAG,"Obtuvo imagen!!");
                // guardando en la lista.
                ((App)getApplicationContext()).getBm_manager().addBitMapByUrl(url,t,true);
                paintToolbar();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(error.networkResponse!=null)
                    Log.d(TAG, "Error (" + error.networkResponse.statusCode + "): ", error);
            }
        });

        // Volley's DefaultRetryPolicy with a 20 000 ms initial timeout, up to 2 retries and the
        // default backoff multiplier.
        RetryPolicy policy = new DefaultRetryPolicy(20000,2,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        ((App) getApplicationContext()).addToRequestQueue(request, policy);

    }


    @Override
    public void onBackPressed() {
        // An open search panel is closed first, so one back press hides it and the next leaves the
        // screen.
        if(search_open){
            closeSearch(null);
        }else{
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.portada, menu);
        this.menu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Returns true for every item, handled or not. The home button goes through onBackPressed, so
     * it also closes an open search panel first.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.search_benefit:
            // mostrando el panel de busqueda
                showSearch();
                break;
            case R.id.action_perfil:
                Intent i = new Intent(this,PerfilActivity.class);
                startActivity(i);
                // Slide transition for opening the profile screen.
                overridePendingTransition(R.anim.right_to_left_in,R.anim.right_to_left_out);
                break;
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when onCreate took the not-initiated path.
        if (location_client != null)
            location_client.disconnect();
    }

    /**
     * The connection callbacks only log; especialSearch checks isConnected itself before using the
     * location.
     */
    @Override
    public void onConnected(Bundle bundle) {
        Log.i(TAG, "LocationListener - conectado");
    }

    @Override
    public void onDisconnected() {
        Log.e(TAG, "LocationListener - desconectado");
    }

    @Override
    public void onConnectionFailed(ConnectionResult cr) {
        Log.e(TAG,"LocationListener - la conexion fallo");
    }

    /**
     * An empty result array, which happens when the request is cancelled, counts as a denial, as
     * does any entry that is not granted. The toast appears only for REQUEST_PERMISSIONS.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Un resultado vacio es una solicitud cancelada.
        boolean denegado = grantResults.length == 0;
        for (int resultado : grantResults)
            if (resultado != PackageManager.PERMISSION_GRANTED)
                denegado = true;
        if (requestCode == REQUEST_PERMISSIONS && denegado)
            Toast.makeText(this,"Permiso denegado, esto puede afectar a algunas funciones de la aplicaci\u00f3n.",Toast.LENGTH_LONG).show();
    }
}
