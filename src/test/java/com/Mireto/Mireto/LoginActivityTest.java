/*
 * Robolectric tests of signing in. A correct sign-in must reach PortadaActivity and store the
 * token so that the raw file contains neither the token nor the email. A stored valid token must
 * skip the login. A token the server refuses must return to the login with the 401 message and be
 * deleted. A wrong password or an empty field must stay on the login with a toast, start nothing
 * and store nothing.
 */
package com.Mireto.Mireto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Context;

import com.Mireto.Mireto.manager.PersistenceManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void server() throws Exception {
        AppHost.startServer();
    }

    @Test
    public void signInReachesHomeAndStoresTheSessionEncrypted() throws Exception {
        PortadaActivity home = AppHost.signIn();

        assertEquals("Sindicato Mireto", AppHost.text(home, R.id.toolbar_title));
        // AppHost.token builds the token from EMAIL and the password through User.createToken, so
        // it can be compared with what PersistenceManager reads back.
        String token = AppHost.token(AppHost.PASSWORD);
        assertEquals(token, new PersistenceManager().getAuthorization(app));
        // Reading the file as ISO-8859-1 maps each byte to one char. The contains checks therefore
        // search the raw stored bytes.
        String stored = new String(Files.readAllBytes(new File(app.getFilesDir(), "cre.data").toPath()), StandardCharsets.ISO_8859_1);
        assertFalse(stored.contains(token));
        assertFalse(stored.contains(AppHost.EMAIL));
    }

    @Test
    public void aStoredSessionSkipsTheLogin() throws Exception {
        new PersistenceManager().saveAuthorization(app, AppHost.token(AppHost.PASSWORD));

        Activity screen = AppHost.startApp();

        assertEquals(PortadaActivity.class, screen.getClass());
        assertEquals("Sindicato Mireto", AppHost.text(screen, R.id.toolbar_title));
    }

    @Test
    public void aRefusedSessionReturnsToTheLoginAndIsForgotten() throws Exception {
        // The token is built from a password the server does not accept, so the stored session is
        // refused at start.
        new PersistenceManager().saveAuthorization(app, AppHost.token("old password"));

        Activity screen = AppHost.startApp();

        assertEquals(LoginActivity.class, screen.getClass());
        assertEquals(app.getString(R.string.mensaje_error_401), ShadowToast.getTextOfLatestToast());
        assertNull(new PersistenceManager().getAuthorization(app));
    }

    @Test
    public void aWrongPasswordShowsTheServersMessage() throws Exception {
        LoginActivity login = (LoginActivity) AppHost.startApp();
        AppHost.type(login, R.id.email_txt, AppHost.EMAIL);
        AppHost.type(login, R.id.password_txt, "wrong");
        login.findViewById(R.id.login_btn).performClick();

        // The toast text comes from the server's answer, so the test waits for it instead of
        // checking at once.
        AppHost.waitUntil(() -> "El correo o la contraseña no son válidos.".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(AppHost.started(login));
        assertNull(new PersistenceManager().getAuthorization(app));
    }

    @Test
    public void anEmptyFieldAsksToFillThem() throws Exception {
        LoginActivity login = (LoginActivity) AppHost.startApp();
        AppHost.type(login, R.id.email_txt, AppHost.EMAIL);
        // The password is left empty. The check is made before any request, so the toast is there
        // as soon as the click returns.
        login.findViewById(R.id.login_btn).performClick();

        assertEquals("Debe rellenar los campos!", ShadowToast.getTextOfLatestToast());
        assertNull(AppHost.started(login));
    }
}
