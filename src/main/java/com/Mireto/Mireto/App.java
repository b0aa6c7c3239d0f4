/*
 * Holds process-wide state: one lazily created Volley request queue, the manager objects, the
 * current user and a fixed list of categories built in onCreate. Activities reach it by casting
 * getApplicationContext() to App. They queue requests through addToRequestQueue, record a
 * validated session with login and clear it with logout. The static context is set at the start of
 * onCreate, so getContext and getRequestQueue depend on onCreate having run. The iniciated flag is
 * true only between a login call and the next logout.
 */
package com.Mireto.Mireto;

import android.app.Application;
import android.content.Context;
import android.os.Environment;

import com.Mireto.Mireto.gcm.GCMManager;
import com.Mireto.Mireto.manager.BitMapManager;
import com.Mireto.Mireto.manager.GiftManager;
import com.Mireto.Mireto.manager.PersistenceManager;
import com.Mireto.Mireto.util.Category;
import com.Mireto.Mireto.util.User;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class App extends Application{
    public static final String TAG = App.class.getSimpleName();
    /**
     * Built once at class load from the external storage root plus a "Mireto" folder.
     */
    public static final String DIRECTORY_PATH = Environment.getExternalStorageDirectory() + File.separator + "Mireto";
    private RequestQueue mRequestQueue;
    /**
     * Read once at class load from the "mireto.host" system property, with a fallback when it is
     * unset. SERVER_URL ends in "/api/v1/", so callers append only the endpoint, as in SERVER_URL
     * + "user_info/...".
     */
    public static final String HOST = System.getProperty("mireto.host", "203.0.113.10");
    public static final String SERVER_URL = "http://" + HOST + "/api/v1/";
    /**
     * With 15000 ms and 0 retries, a request that gets no answer within 15 s fails to its error
     * listener without being resent.
     */
    private static final int DEFAULT_TIMEOUT_MS = 15000;
    private static final int DEFAULT_MAX_RETRIES = 0;

    private BitMapManager bm_manager = new BitMapManager();
    private PersistenceManager per_manager = new PersistenceManager();
    private GiftManager gift_manager = new GiftManager();
    private GCMManager gcm_manager = new GCMManager();
    private static Context context;
    private User user =  new User();
    /**
     * Replaced in onCreate; getCategories hands out this same list, not a copy.
     */
    private List<Category> l_categories = new ArrayList<>();
    private boolean iniciated = false;

    /**
     * Se ejecuta cuando se inicia la app.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Must come before getRequestQueue, which builds the queue from this static context.
        context = getApplicationContext();

        //Se incia la request queue de volley.
        mRequestQueue = getRequestQueue();

        //Se inician las categorias.
        l_categories = new ArrayList<>();

        // Ids are not in list order (2, 14, 5, 7, 6, 15), so callers find a category by id through
        // getCategoryById rather than by position.
        l_categories.add(new Category(
                2,
                "Bienestar",
                R.drawable.spa2_mobile_image,
                R.drawable.ic_cat_bys,
                R.drawable.ic_cat_bys_gray,
                getResources().getColor(R.color.cat_bys),
                R.drawable.marker_bys
        ));

        l_categories.add(new Category(
                14,
                "Salud",
                R.drawable.doctor_salud_mobile_image,
                R.drawable.ic_cat_sal,
                R.drawable.ic_cat_bys_gray,
                getResources().getColor(R.color.cat_sal),
                R.drawable.marker_sal
        ));

        l_categories.add(new Category(
                5,
                "Comida & Bebida",
                R.drawable.restaurant_friends_mobile_image,
                R.drawable.ic_cat_cyb,
                R.drawable.ic_cat_cyb_gray,
                getResources().getColor(R.color.cat_cyb),
                R.drawable.marker_cyb
        ));

        l_categories.add(new Category(
                7,
                "Entretenimiento",
                R.drawable.cine_mobile_image,
                R.drawable.ic_cat_ent,
                R.drawable.ic_cat_oya_gray,
                getResources().getColor(R.color.cat_ent),
                R.drawable.marker_ent
        ));

        l_categories.add(new Category(
                6,
                "Esenciales",
                R.drawable.shopping_2_mobile_image,
                R.drawable.ic_cat_esc,
                R.drawable.ic_cat_esc_gray,
                getResources().getColor(R.color.cat_esc),
                R.drawable.marker_esc
        ));

        l_categories.add(new Category(
                15,
                "Aprendizaje",
                R.drawable.libreria_mobile_image,
                R.drawable.ic_cat_apr,
                R.drawable.ic_cat_esc_gray,
                getResources().getColor(R.color.cat_apr),
                R.drawable.marker_apr
        ));
    }

    /**
     * Se obtiene la instancia del RequestQueue de Volley.
     */
    public RequestQueue getRequestQueue() {
        // The first call creates the queue and later calls return the same instance, so every
        // request shares one queue.
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }

        return mRequestQueue;
    }

    /**
     * Se agrega un request a la queue.
     * @param req Request a agregar.
     * @param retry_police Politica de reintentos. Si es nula se utiliza la predeterminada.
     */
    public <T> void addToRequestQueue(Request<T> req, RetryPolicy retry_police) {
        // A null policy gets the default 15 s timeout with no retries and Volley's standard
        // backoff multiplier.
        if(retry_police != null)
            req.setRetryPolicy(retry_police);
        else
            req.setRetryPolicy(new DefaultRetryPolicy (DEFAULT_TIMEOUT_MS, DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        getRequestQueue().add(req);
    }

    public void cancelPendingRequests() {
        if (mRequestQueue != null) {
            // The filter returns true for every request, so all queued and in-flight requests are
            // cancelled whatever their tag.
            mRequestQueue.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    return true;
                }
            });
        }
    }

    public static Context getContext(){
        return context;
    }

    public User getCurrentUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public BitMapManager getBm_manager(){
        return bm_manager;
    }

    /**
     * Linear scan returning the first match, or null for an unknown id; for example, id 3 is not
     * in the list and gives null.
     */
    public Category getCategoryById(int catid){
        for (Category category:l_categories) {
            if(category.getId() == catid)
                return category;
        }
        return null;
    }

    public List<Category> getCategories(){
        return l_categories;
    }

    public PersistenceManager getPer_manager() {
        return per_manager;
    }

    /**
     * Login (metadata del usuario)
     * @param u Usuario del login
     */
    public void login(User u){
        // Copies fields into the existing user object instead of replacing it, so a token set
        // earlier on that object (by LauncherActivity or by createToken in LoginActivity)
        // survives.
        user.setEmail(u.getEmail());
        user.setName(u.getName());
        user.setOrg_name(u.getOrg_name());
        user.setOrg_thumbnail(u.getOrg_thumbnail());
        user.setOrg_color_primary(u.getOrg_color_primary());
        user.setOrg_color_secundary(u.getOrg_color_secundary());
        user.setOrg_color_tertiary(u.getOrg_color_tertiary());

        iniciated = true;
    }

    public void logout(){
        // The stored authorization is deleted first; then the blank User drops the in-memory
        // token, so neither survives.
        per_manager.deleteAuthorization(context);
        user = new User();
        iniciated = false;
    }

    public boolean isIniciated() {
        return iniciated;
    }

    public GiftManager getGift_manager() {
        return gift_manager;
    }

    public GCMManager getGcm_manager() {
        return gcm_manager;
    }
}
