/*
 * Password reset form. The entered email is checked to be non-empty, then sent URL-encoded in a
 * GET to SERVER_URL + "password_reset/". A modal progress dialog covers the screen while the
 * request runs. The first element of the response's "objects" array decides the outcome: success
 * opens ResetPasswordFinishActivity and finishes this screen. A failure, a malformed response or a
 * network error dismisses the dialog and shows a toast with the server's message or a default
 * text.
 */
package com.Mireto.Mireto;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.Mireto.Mireto.util.JsonVolleyRequest;
import com.Mireto.Mireto.ws.UtilWebService;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;

public class ResetPasswordActivity extends ActionBarActivity {

    private static final String TAG = "ResetPasswordActivity";

    /** Campos del formulario*/
    private EditText email_txt;

    /**
     * Created in reset and dismissed in both response callbacks and in onDestroy.
     */
    private ProgressDialog progres_dialog;


    private Toolbar toolbar;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reset_password);

        email_txt = (EditText) findViewById(R.id.email_txt);
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        // evitando auto correcion del telefono.
        email_txt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        findViewById(R.id.reset_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(validateReset()){
                    reset();
                }
            }
        });

        if(toolbar!=null){
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
    }

    /**
     * Checks only that the field is non-empty; the address format is not checked.
     */
    public boolean validateReset(){
        if(email_txt.getText().toString() == null || email_txt.getText().toString().isEmpty()){
            Toast.makeText(this,"Debe rellenar los campos!",Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }


    public void reset(){

        // Indeterminate and not cancelable, so the user cannot dismiss it until a callback runs.
        progres_dialog = ProgressDialog.show(ResetPasswordActivity.this, "", getResources().getString(R.string.mensaje_cargando), true, false);

        // The email is URL-encoded so characters such as '+' or '&' do not break the query string.
        JsonVolleyRequest request = new JsonVolleyRequest(App.SERVER_URL + "password_reset/?format=json&email="+UtilWebService.encodeStringUrl(email_txt.getText().toString()),
                Request.Method.GET,Request.Priority.IMMEDIATE,this,null,
                new Response.Listener<JSONObject>(){
                    @Override
                    public void onResponse(JSONObject result) {
                        try{
                            progres_dialog.dismiss();
                            // A missing "objects" key or an empty array throws JSONException here,
                            // which the catch below turns into the default error.
                            JSONObject jo = result.getJSONArray("objects").getJSONObject(0);
                            if (jo.getBoolean("success")){
                                // exito
                                Intent i = new Intent(ResetPasswordActivity.this,ResetPasswordFinishActivity.class);
                                startActivity(i);
                                finish();
                            }else{
                                // Error
                                if(jo.has("message") && jo.getString("message")!=null && !jo.getString("message").isEmpty()){
                                    // existe mensaje recibido por servidor.
                                    mostrarMensajeError(jo.getString("message"));
                                }else{
                                    // no existe mensaje recibido por servidor.
                                    mostrarMensajeError(getResources().getString(R.string.mensaje_error_reset_pass_default));
                                }
                            }
                        }catch(Exception ex
                                ){
                            Log.e(TAG,"Error",ex);
                            // ocurrio un error
                            mostrarMensajeError(getResources().getString(R.string.mensaje_error_default));
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a connection or HTTP failure the dialog is closed before the retry message is
                // shown.
                progres_dialog.dismiss();
                if(error.networkResponse!=null)
                    Log.d(TAG, "Error (code: " + error.networkResponse.statusCode + ")", error);
                // ocurrio un error en la conexion
                mostrarMensajeError(getResources().getString(R.string.mensaje_error_no_servicio_retry));
            }
        });

        ((App)getApplicationContext()).addToRequestQueue(request,null);


    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (progres_dialog != null)
            progres_dialog.dismiss();
    }

    public void mostrarMensajeError(String men){
        Toast.makeText(this,men,Toast.LENGTH_LONG).show();
    }

    /**
     * The toolbar's home button acts like back; true is returned for every item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return true;
    }



}
