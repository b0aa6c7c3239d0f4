/*
 * Confirmation screen shown after a successful reset request. Its back button acts like the system
 * back key, and since the reset form finished itself, back skips the form.
 */
package com.Mireto.Mireto;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class ResetPasswordFinishActivity extends Activity {

    private static final String TAG = "ResetPasswordFinishActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reset_password_finish);

        findViewById(R.id.atras_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

    }
}
