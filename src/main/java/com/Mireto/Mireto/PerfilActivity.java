/*
 * Shows the signed-in user's name, email and organisation, read from App's current user, and
 * offers a logout. The logout button calls App.logout and then starts LoginActivity in a new,
 * cleared task.
 */
package com.Mireto.Mireto;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.Mireto.Mireto.util.User;

public class PerfilActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.perfil);

        // The screen assumes a signed-in user. A null current user would throw on getName.
        User user = ((App) getApplicationContext()).getCurrentUser();
        ((TextView) findViewById(R.id.nombre_txt)).setText(user.getName());
        ((TextView) findViewById(R.id.email_txt)).setText(user.getEmail());
        ((TextView) findViewById(R.id.organizacion_txt)).setText(user.getOrg_name());

        findViewById(R.id.logout_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((App) getApplicationContext()).logout();
                Intent i = new Intent(PerfilActivity.this, LoginActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // FLAG_ACTIVITY_CLEAR_TASK acts only together with NEW_TASK. With both set, every
                // activity of the old task is removed, this profile included. LoginActivity then
                // starts alone, so Back cannot return to a signed-out screen.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
            }
        });
    }
}
