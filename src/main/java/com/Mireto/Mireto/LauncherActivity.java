/*
 * Splash screen that picks the next screen by joining three asynchronous steps: a fixed delay,
 * getting a GCM registration id and checking a saved authorization against the server. Each step
 * has a Boolean flag: null means not started, false means running and true means done. endValidate
 * is called as a step ends and acts only once the delay is done and every started step has
 * finished. Control runs startValidateGcm, then obtenerGCMID if no id is stored, then
 * startValidateUser, then getUserData, whose success calls App.login. A 401 logs out and opens
 * LoginActivity; other failures show an error panel with a reload button.
 */
package com.Mireto.Mireto;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.Mireto.Mireto.util.JsonVolleyRequest;
import com.Mireto.Mireto.util.User;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONObject;

public class LauncherActivity extends Activity {
    private static final String TAG = "LauncherActivity";
    /**
     * In seconds; multiplied by 1000 for postDelayed.
     */
    private final int delay_time = 3; //Tiempo para mostrar el intro | segundos
    private Boolean finish_delay = null;
    private Boolean finish_request = null;
    private Boolean finish_get_gcm = null;
    /**
     * Keeps the posted delay callback so it can be removed on a 401 and in onDestroy.
     */
    private Handler h;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launcher);

        // Set before any step starts, because endValidate unboxes finish_delay and can already run
        // from startValidateUser when no authorization is saved.
        finish_delay = false;

        // The GCM step is started before the delay is posted, so it overlaps the 3-second intro.
        startValidateGcm();

        h = new Handler();
        // When the delay ends, endValidate runs again; this is the call that navigates if the
        // other steps finished first.
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish_delay = true;
                endValidate();
            }
        }, delay_time * 1000);
    }

    private void startValidateUser(){
        String auth = ((App) getApplicationContext()).getPer_manager().getAuthorization(this);
        // With a saved authorization, the token goes into the current user and the server check
        // starts; without one, only the delay is left to wait for.
        if(auth != null && !auth.isEmpty()){
            ((App) getApplicationContext()).getCurrentUser().setToken(auth);
            //Se validara el usuario.
            finish_request = false;
            // Setting false before the request makes endValidate wait for the server reply.
            getUserData();
        }
        else{
            //Se dio 3 seg de bienvenida y se ira al login.
            endValidate();
        }
    }

    private void startValidateGcm(){
        ((App) getApplicationContext()).getGcm_manager().start(this);
        // An empty id means none is stored: a new one is fetched in the background and user
        // validation waits for it. Otherwise validation starts at once.
        if(((App) getApplicationContext()).getGcm_manager().getRegid().isEmpty()){
            Log.i(TAG, "No hay GCMID");
            finish_get_gcm = false;
            obtenerGCMID();
        }
        else{
            startValidateUser();
        }
    }

    private void endValidate(){
        Log.d(TAG, "EndValidate: " + finish_delay + " - " + finish_request);
        // Nothing happens until the delay is done. For example, if the user reply arrives after 1
        // s, this call does nothing and the delay callback at 3 s does the navigation.
        if(finish_delay) {
            Log.d(TAG, "Finish delay: " + finish_delay);
            // A null flag means that step never started and so does not block.
            if((finish_request == null || finish_request) &&
                    (finish_get_gcm == null || finish_get_gcm) &&
                    (finish_get_gcm == null || finish_get_gcm)){
                // A successful getUserData has already called App.login, so this opens the main
                // screen.
                if (((App) getApplicationContext()).isIniciated()) {
                    Intent i = new Intent(this, PortadaActivity.class);
                    startActivity(i);
                    Log.d(TAG, "Se ira a la portada");
                } else {
                    String auth = ((App) getApplicationContext()).getPer_manager().getAuthorization(this);

                    // With no saved authorization, open the login screen. With one but no login,
                    // nothing opens here; getUserData's error panel and reload button are then the
                    // way on.
                    if (auth == null || auth.isEmpty()) {
                        Intent i = new Intent(this, LoginActivity.class);
                        startActivity(i);
                        Log.d(TAG, "Se ira al login");
                    }
                }
            }
        }
    }


    /**
     * Se obtiene un nuevo GCMID.
     */
    public void obtenerGCMID(){
        Log.i(TAG, "Se obtendra un nuevo GCMID");
        new AsyncTask<Object,Object,Boolean>() {
            @Override
            protected void onPostExecute(Boolean res) {
                // Runs on the main thread after the background work. The step counts as done
                // whatever res holds, so a failed registration still goes on to user validation.
                finish_get_gcm = true;
                startValidateUser();
            }

            @Override
            protected Boolean doInBackground(Object... params) {
                boolean res = false;
                try {
                    Log.i(TAG, "Comenzando... | GCM: "+((App) getApplicationContext()).getGcm_manager().getGcm());
                    // The GoogleCloudMessaging instance is created only if the manager has none
                    // and is kept there for later calls.
                    if(((App) getApplicationContext()).getGcm_manager().getGcm() == null)
                        ((App) getApplicationContext()).getGcm_manager().setGcm(GoogleCloudMessaging.getInstance(LauncherActivity.this));

                    Log.i(TAG, "Ya hay GCM - "+((App) getApplicationContext()).getGcm_manager().getGcm());

                    ((App) getApplicationContext()).getGcm_manager().register();
                    ((App) getApplicationContext()).getGcm_manager().storeRegistrationId(LauncherActivity.this);

                    if(((App) getApplicationContext()).getGcm_manager().getRegid() != null && !((App) getApplicationContext()).getGcm_manager().getRegid().isEmpty()) {
                        Log.i(TAG, "Termino el registro exitosamente - GCMID: "+((App) getApplicationContext()).getGcm_manager().getRegid());
                        res = true;
                    }
                    else{
                        Log.e(TAG, "Termino el registro pero sin GCMID");
                    }
                }
                catch(Exception ex){
                    Log.e(TAG, "Error obteniendo GCMID: "+ex);
                    ex.printStackTrace();
                }
                return res;
            }
        }.execute();
    }

    public void getUserData(){
        // The current registration id and push_type=GCM are sent as query parameters with the user
        // info request.
        JsonVolleyRequest request = new JsonVolleyRequest(
                App.SERVER_URL + "user_info/?format=json&push_id=" + ((App) getApplicationContext()).getGcm_manager().getRegid() + "&push_type=GCM",
                Request.Method.GET,
                Request.Priority.IMMEDIATE,
                this,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Marked done first so the endValidate below sees the request as finished.
                        finish_request = true;
                        try {
                            // Only the first element of "objects" is read. A missing or empty
                            // array throws and ends in the generic error message.
                            JSONObject jo = response.getJSONArray("objects").getJSONObject(0);
                            // A non-empty email is the success test; otherwise the server's
                            // "message" is shown, or the default retry text.
                            if (jo.has("email") && !jo.getString("email").isEmpty()) {
                                User u = new User();
                                Log.d(TAG, "JSON usu: " + jo);

                                u.setEmail(jo.getString("email"));
                                u.setName(jo.getString("name"));
                                u.setOrg_name(jo.getString("org_name"));
                                u.setOrg_thumbnail(jo.getString("org_thumbnail"));
                                u.setOrg_color_primary(jo.getString("org_color_primary"));
                                u.setOrg_color_secundary(jo.getString("org_color_secundary"));
                                u.setOrg_color_tertiary(jo.getString("org_color_tertiary"));

                                ((App)getApplicationContext()).login(u);
                                Log.d(TAG, "Usuario: " + u.getOrg_color_primary());
                                endValidate();
                            } else {
                                Log.e(TAG, "Se trajo email nulo");
                                if (jo.has("message") && jo.getString("message") != null) {
                                    mostrarMensajeError(jo.getString("message"));
                                } else
                                    mostrarMensajeError(getResources().getString(R.string.mensaje_error_default_retry));
                            }
                        } catch (Exception ex) {
                            Log.e(TAG, "Error en el login: ", ex);
                            mostrarMensajeError(getResources().getString(R.string.mensaje_error_default));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Marked done even on failure, but endValidate is not called here; the
                        // error panel or the 401 redirect takes over.
                        finish_request = true;
                        boolean show_message = true;
                        if (error.networkResponse != null) {
                            Log.d(TAG, "Error (code: " + error.networkResponse.statusCode + ")", error);
                            if(error.networkResponse.statusCode == 401){
                                //Debe cerrar la sesion. El fin del intro ya no debe abrir otro login.
                                h.removeCallbacksAndMessages(null);
                                ((App) getApplicationContext()).logout();
                                Intent i = new Intent(LauncherActivity.this,LoginActivity.class);
                                // This extra makes LoginActivity show its 401 notice.
                                i.putExtra(LoginActivity.PARAM_401,true);
                                // These flags clear the back stack so Back cannot return to the
                                // splash; CLEAR_TASK exists only from API 11.
                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(i);
                                show_message = false;
                            }
                        }
                        if(show_message)
                            mostrarMensajeError(getResources().getString(R.string.mensaje_error_no_servicio_retry));
                    }
                });

        ((App) getApplicationContext()).addToRequestQueue(request, null);
    }

    /**
     * Shows the error panel with the message. Its reload button restarts this activity as a fresh
     * task, rerunning the whole sequence including the 3-second delay.
     */
    public void mostrarMensajeError(String mensaje){
        findViewById(R.id.error_layout).setVisibility(View.VISIBLE);
        ((TextView)findViewById(R.id.error_txt)).setText(mensaje);
        findViewById(R.id.reload_error_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Vuelve a ejecutar LauncherActivity.
                Intent i = new Intent(LauncherActivity.this,LauncherActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //Si se cierra antes de terminar el intro, no se abre ninguna pantalla.
        h.removeCallbacksAndMessages(null);
    }
}
