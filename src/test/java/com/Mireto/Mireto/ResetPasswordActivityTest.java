/*
 * Robolectric tests of the password reset reached from the login's forgot button. A known email
 * must lead to the finish screen and close the reset screen, and the finish screen's back button
 * must close it in turn. An unknown email must show the server's message, and an empty one a
 * fill-in toast; neither may start anything.
 */
package com.Mireto.Mireto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.InputType;
import android.widget.EditText;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ResetPasswordActivityTest {

    @BeforeClass
    public static void server() throws Exception {
        AppHost.startServer();
    }

    /**
     * Walks from a fresh app start to the reset screen, checks the email field, types the given
     * email and presses reset. Each test then checks the outcome.
     */
    private static ResetPasswordActivity resetWith(String email) throws Exception {
        LoginActivity login = (LoginActivity) AppHost.startApp();
        login.findViewById(R.id.forgot_btn).performClick();
        ResetPasswordActivity reset = AppHost.next(login);
        // Masking with TYPE_MASK_CLASS keeps only the class bits, so any text variation of the
        // field still passes.
        assertEquals(InputType.TYPE_CLASS_TEXT, ((EditText) reset.findViewById(R.id.email_txt)).getInputType() & InputType.TYPE_MASK_CLASS);
        AppHost.type(reset, R.id.email_txt, email);
        reset.findViewById(R.id.reset_btn).performClick();
        return reset;
    }

    @Test
    public void aKnownEmailReachesTheFinishScreenWhoseButtonGoesBack() throws Exception {
        ResetPasswordActivity reset = resetWith(AppHost.EMAIL);

        ResetPasswordFinishActivity finish = AppHost.waitForNext(reset);
        assertTrue(reset.isFinishing());
        finish.findViewById(R.id.atras_btn).performClick();
        assertTrue(finish.isFinishing());
    }

    @Test
    public void anUnknownEmailShowsTheServersMessage() throws Exception {
        ResetPasswordActivity reset = resetWith("nadie@mireto.test");

        // The message comes from the server's answer, so the test waits for it.
        AppHost.waitUntil(() -> "No hay una cuenta con ese correo.".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(AppHost.started(reset));
    }

    @Test
    public void anEmptyEmailAsksToFillIt() throws Exception {
        ResetPasswordActivity reset = resetWith("");

        // An empty email is refused before any request, so the toast is checked without waiting.
        assertEquals("Debe rellenar los campos!", ShadowToast.getTextOfLatestToast());
        assertNull(AppHost.started(reset));
    }
}
