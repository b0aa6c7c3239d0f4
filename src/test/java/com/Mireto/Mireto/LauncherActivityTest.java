/*
 * Robolectric tests of the launch path, driven through AppHost. With no stored session, a start
 * must end on LoginActivity, with a push registration id saved in the "gcm" preferences and the
 * same id held by App's GCM manager. With a stored session and the API server down, the launcher
 * must stay up and show its retry message. Its reload button starts the launcher again, which then
 * reaches PortadaActivity.
 */
package com.Mireto.Mireto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.Mireto.Mireto.manager.PersistenceManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void server() throws Exception {
        AppHost.startServer();
    }

    @Test
    public void theFirstStartRegistersForPushAndShowsTheLogin() throws Exception {
        Activity screen = AppHost.startApp();

        assertEquals(LoginActivity.class, screen.getClass());
        String regid = app.getSharedPreferences("gcm", Context.MODE_PRIVATE).getString("reg_id", "");
        // The assertion message is the id itself, so a failure shows what was stored.
        assertTrue(regid, regid.startsWith("000000000000:"));
        assertEquals(regid, ((App) app).getGcm_manager().getRegid());
    }

    @Test
    public void withNoServiceTheLauncherOffersAReloadThatStartsAgain() throws Exception {
        // With a valid token stored, the launcher goes to the API rather than to the login, so the
        // unreachable server is what it meets.
        new PersistenceManager().saveAuthorization(app, AppHost.token(AppHost.PASSWORD));
        AppHost.stopServer();
        Activity screen;
        try {
            screen = AppHost.startApp();
        } finally {
            // Restarted in finally, so a failed start cannot leave the server down for later
            // tests.
            AppHost.restartServer();
        }

        assertEquals(LauncherActivity.class, screen.getClass());
        assertEquals(app.getString(R.string.mensaje_error_no_servicio_retry), AppHost.text(screen, R.id.error_txt));
        screen.findViewById(R.id.reload_error_btn).performClick();
        LauncherActivity again = AppHost.next(screen);
        assertEquals(PortadaActivity.class, AppHost.waitForNext(again).getClass());
    }
}
