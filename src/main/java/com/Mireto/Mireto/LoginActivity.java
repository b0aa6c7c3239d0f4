/*
 * Login screen: checks that both fields are filled, sends email and password to the test_login
 * endpoint and, on success, builds a token in the current user and saves it through
 * PersistenceManager, then fetches user_info. A user_info reply with a non-empty email calls
 * App.login, opens PortadaActivity and finishes this screen. Every failure path ends in a long
 * Toast. A progress dialog covers each request; each listener dismisses it, and onDestroy
 * dismisses it again. On start it shows a 401 notice when launched with PARAM_401 and, on Android
 * 6 and later, requests READ_PHONE_STATE when it is not granted.
 */
package com.Mireto.Mireto;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.Mireto.Mireto.util.JsonVolleyRequest;
import com.Mireto.Mireto.util.User;
import com.Mireto.Mireto.ws.UtilWebService;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;

public class LoginActivity extends Activity {
    /**
     * Extra key set by LauncherActivity after a 401 reply.
     */
    public static final String PARAM_401 = "401";

    private EditText email_txt;
    private EditText password_txt;

    private ProgressDialog progres_dialog;
    /**
     * Matched in onRequestPermissionsResult to recognise this permission request.
     */
    private static final int REQUEST_READ_PHONE_STATE = 1;
    private boolean param_401 = false;
    private static final String TAG = "LoginActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        Bundle extras = getIntent().getExtras();
        // Read only when the key is present; a missing or non-boolean value leaves false.
        if(extras != null && extras.containsKey(PARAM_401)){
            param_401 = extras.getBoolean(PARAM_401,false);
        }

        email_txt = (EditText)findViewById(R.id.email_txt);
        // Plain text with suggestions off, so the keyboard does not offer corrections for the
        // address.
        email_txt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        password_txt = (EditText)findViewById(R.id.password_txt);

        findViewById(R.id.login_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(validateLogin())
                    login();
            }
        });

        findViewById(R.id.forgot_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(LoginActivity.this,ResetPasswordActivity.class);
                startActivity(i);
            }
        });

        if(param_401)
            Toast.makeText(LoginActivity.this, getResources().getString(R.string.mensaje_error_401), Toast.LENGTH_LONG).show();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The request is skipped when the system says a rationale should be shown, and this
            // screen shows none, so the permission is not asked in that case.
            if (checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
                    && !shouldShowRequestPermissionRationale(android.Manifest.permission.READ_PHONE_STATE)) {
                requestPermissions(new String[]{android.Manifest.permission.READ_PHONE_STATE}, REQUEST_READ_PHONE_STATE);
            }
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_READ_PHONE_STATE) {
            // An empty result array, as when the dialog is dismissed, is treated like a denial.
            if(grantResults.length != 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Permiso denegado, esto puede afectar a algunas funciones de la aplicación.", Toast.LENGTH_LONG).show();
            }
        }
    }

    public boolean validateLogin(){
        boolean ret = true;

        // Only emptiness is tested, so a field containing just spaces counts as filled.
        if(email_txt.getText().toString() == null || email_txt.getText().toString().isEmpty() || password_txt.getText().toString() == null || password_txt.getText().toString().isEmpty()) {
            ret = false;
            Toast.makeText(this, "Debe rellenar los campos!", Toast.LENGTH_LONG).show();
        }

        return ret;
    }

    public void login(){
        // Indeterminate and not cancelable, so the user cannot dismiss it while the request is
        // pending.
        progres_dialog = ProgressDialog.show(this, "",getResources().getString(R.string.mensaje_cargando), true, false);
        // Both fields are URL-encoded with UtilWebService.encodeStringUrl before being placed in
        // the query string.
        JsonVolleyRequest request = new JsonVolleyRequest(
                App.SERVER_URL + "test_login/?format=json&email=" + UtilWebService.encodeStringUrl(email_txt.getText().toString()) + "&password=" + UtilWebService.encodeStringUrl(password_txt.getText().toString()) + "&actionindex=20",
                Request.Method.GET,
                Request.Priority.IMMEDIATE,
                this,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Dismissed before parsing so the dialog closes even if parsing
                            // throws.
                            progres_dialog.dismiss();

                            JSONObject jo = response.getJSONArray("objects").getJSONObject(0);
                            // getBoolean throws when "success" is missing, which ends in the
                            // generic error message.
                            if (jo.getBoolean("success")) {
                                ((App) getApplicationContext()).getCurrentUser().createToken(email_txt.getText().toString(), password_txt.getText().toString());
                                // Continues only when the token was stored, so LauncherActivity
                                // finds it on the next start; a failed save shows the generic
                                // error.
                                if (((App) getApplicationContext()).getPer_manager().saveAuthorization(LoginActivity.this, ((App) getApplicationContext()).getCurrentUser().getToken())) {
                                    getUserData(UtilWebService.encodeStringUrl(email_txt.getText().toString()));
                                } else
                                    mostrarMensajeError(getResources().getString(R.string.mensaje_error_default));
                            } else {
                                // An empty or missing server message falls back to the default
                                // login error text.
                                if (jo.has("message") && jo.getString("message") != null && !jo.getString("message").isEmpty())
                                    mostrarMensajeError(jo.getString("message"));
                                else
                                    mostrarMensajeError(getResources().getString(R.string.mensaje_error_login_default));
                            }
                        } catch (Exception ex) {
                            Log.e(TAG, "Error", ex);
                            mostrarMensajeError(getResources().getString(R.string.mensaje_error_default));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progres_dialog.dismiss();
                        if (error.networkResponse != null) {
                            Log.d(TAG, "Error (code: " + error.networkResponse.statusCode + ")", error);
                        }
                        // Every network or HTTP failure shows the same message; the status code is
                        // only logged.
                        mostrarMensajeError(getResources().getString(R.string.mensaje_error_no_servicio));
                    }
                });

        ((App) getApplicationContext()).addToRequestQueue(request, null);
    }

    public void getUserData(String usr){
        // A new dialog replaces the reference; the one from login() was already dismissed in its
        // listener.
        progres_dialog = ProgressDialog.show(this, "", getResources().getString(R.string.mensaje_cargando), true,false);
        JsonVolleyRequest request = new JsonVolleyRequest(
                App.SERVER_URL + "user_info/?format=json&push_id=" + ((App) getApplicationContext()).getGcm_manager().getRegid() + "&push_type=GCM",
                Request.Method.GET,
                Request.Priority.IMMEDIATE,
                this,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            progres_dialog.dismiss();
                            JSONObject jo = response.getJSONArray("objects").getJSONObject(0);
                            // Same success test as in LauncherActivity, but with the non-retry
                            // default message as fallback.
                            if (jo.has("email") && !jo.getString("email").isEmpty()) {
                                User u = new User();

                                u.setEmail(jo.getString("email"));
                                u.setName(jo.getString("name"));
                                u.setOrg_name(jo.getString("org_name"));
                                u.setOrg_thumbnail(jo.getString("org_thumbnail"));
                                u.setOrg_color_primary(jo.getString("org_color_primary"));
                                u.setOrg_color_secundary(jo.getString("org_color_secundary"));
                                u.setOrg_color_tertiary(jo.getString("org_color_tertiary"));

                                ((App) getApplicationContext()).login(u);
                                Intent i = new Intent(LoginActivity.this,PortadaActivity.class);
                                startActivity(i);
                                // Finished so Back from the main screen does not return to the
                                // login form.
                                LoginActivity.this.finish();
                            } else {
                                Log.e(TAG, "Se trajo email nulo");
                                if (jo.has("message") && jo.getString("message") != null) {
                                    mostrarMensajeError(jo.getString("message"));
                                } else
                                    mostrarMensajeError(getResources().getString(R.string.mensaje_error_default));
                            }
                        } catch (Exception ex) {
                            Log.e(TAG, "Error", ex);
                            mostrarMensajeError(getResources().getString(R.string.mensaje_error_default));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progres_dialog.dismiss();
                        if (error.networkResponse != null) {
                            Log.d(TAG, "Error (code: " + error.networkResponse.statusCode + ")", error);
                        }
                        mostrarMensajeError(getResources().getString(R.string.mensaje_error_no_servicio));
                    }
                });

        ((App) getApplicationContext()).addToRequestQueue(request, null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes any dialog still open if the activity is destroyed while a request is pending.
        if (progres_dialog != null)
            progres_dialog.dismiss();
    }

    /**
     * Every error on this screen is shown as a long Toast.
     */
    public void mostrarMensajeError(String men){
        Toast.makeText(LoginActivity.this, men, Toast.LENGTH_LONG).show();
    }
}
