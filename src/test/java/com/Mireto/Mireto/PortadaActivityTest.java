/*
 * Robolectric tests of the home screen after a sign-in. The toolbar must show the organisation's
 * name and colour until its logo loads. The category tiles must open RewardsActivity with their
 * category id. The buttons and the search panel must pass their filters as extras. The permissions
 * must be asked for in one request. Near-me must need a known location. The profile's logout must
 * lead back to the login and delete the session.
 */
package com.Mireto.Mireto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Mireto.Mireto.manager.PersistenceManager;
import com.Mireto.Mireto.util.LatLon;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PortadaActivityTest {

    @BeforeClass
    public static void server() throws Exception {
        AppHost.startServer();
    }

    /**
     * Clicks the button and returns the intent it started, past permission requests, or null if
     * none. It then takes that intent off the started queue, so the next tap is read on its own.
     */
    private static Intent tap(PortadaActivity home, int button) {
        home.findViewById(button).performClick();
        Intent started = AppHost.started(home);
        shadowOf(home).getNextStartedActivity();
        return started;
    }

    @Test
    public void homeShowsTheOrganisationThenItsLogoAndTheSixCategories() throws Exception {
        PortadaActivity home = AppHost.signIn();

        assertEquals("Sindicato Mireto", AppHost.text(home, R.id.toolbar_title));
        assertEquals(0xFF1F6FB2, ((ColorDrawable) home.findViewById(R.id.toolbar).getBackground()).getColor());
        // The logo arrives over the network, so the test waits for it to show. Once it does, the
        // title text must be hidden.
        AppHost.waitUntil(() -> home.findViewById(R.id.toolbar_img).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, home.findViewById(R.id.toolbar_title).getVisibility());
        assertNotNull(((App) home.getApplication()).getBm_manager().getBitMapByUrl("/media/org_logo.png"));

        LinearLayout tiles = (LinearLayout) home.findViewById(R.id.contenedor_cat_layout);
        AppHost.waitUntil(() -> tiles.getChildCount() > 0);
        StringBuilder names = new StringBuilder();
        // Only the children at even positions are read for a title. Those in between are skipped.
        for (int i = 0; i < tiles.getChildCount(); i += 2)
            names.append(((TextView) tiles.getChildAt(i).findViewById(R.id.titulo_txt)).getText()).append(';');
        assertEquals("Bienestar;Salud;Comida & Bebida;Entretenimiento;Esenciales;Aprendizaje;", names.toString());

        // Child 4 is the third tile read above, "Comida & Bebida", and it must open the rewards
        // with category 5.
        tiles.getChildAt(4).performClick();
        Intent rewards = AppHost.started(home);
        assertEquals(RewardsActivity.class.getName(), rewards.getComponent().getClassName());
        assertEquals(5, rewards.getIntExtra(RewardsActivity.CATEGORY_PARAM, 0));
    }

    @Test
    public void theButtonsOpenTheRewardsWithTheirFilters() throws Exception {
        PortadaActivity home = AppHost.signIn();

        assertTrue(tap(home, R.id.search_new_btn).getBooleanExtra(RewardsActivity.NEW_PARAM, false));
        assertTrue(tap(home, R.id.search_top_btn).getBooleanExtra(RewardsActivity.TOP_PARAM, false));
        // Show-all starts the rewards with no extras at all.
        assertNull(tap(home, R.id.all_btn).getExtras());

        // With no last known location, near-me starts nothing and shows the GPS toast. After
        // locate, it passes the position and asks for the map.
        assertNull(tap(home, R.id.search_near_btn));
        assertEquals("No se pudo obtenber su ubicacion. \n Verifique que el gps este encendido.", ShadowToast.getTextOfLatestToast());

        AppHost.locate(19.4326, -99.1332);
        Intent near = tap(home, R.id.search_near_btn);
        LatLon location = (LatLon) near.getSerializableExtra(RewardsActivity.LOCATION_PARAM);
        assertEquals(19.4326, location.getLatitud(), 0);
        assertEquals(-99.1332, location.getLongitud(), 0);
        assertTrue(near.getBooleanExtra(RewardsActivity.MAP_VISIBLE_PARAM, false));
    }

    @Test
    public void homeAsksForItsPermissionsInOneRequest() throws Exception {
        PortadaActivity home = AppHost.signIn();

        // All three permissions must come in one request, and no toast may be shown for it.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(home).getLastRequestedPermission().requestedPermissions);
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void nearMeBeforeTheLocationServiceAnswersSaysSoAndStays() throws Exception {
        AppHost.signIn();
        AppHost.locate(19.4326, -99.1332);
        // This second home screen is built directly, with none of AppHost.start's idle time. Its
        // location service has therefore not answered yet, and near-me refuses even though a
        // position is set.
        PortadaActivity home = Robolectric.buildActivity(PortadaActivity.class).create().start().resume().get();

        assertNull(tap(home, R.id.search_near_btn));
        assertEquals("No se pudo obtenber su ubicacion. \n Verifique que el gps este encendido.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theSearchPanelSearchesItsTextAndRefusesAnEmptyOne() throws Exception {
        PortadaActivity home = AppHost.signIn();
        shadowOf(home).clickMenuItem(R.id.search_benefit);
        AppHost.waitUntil(() -> home.findViewById(R.id.search_view).getVisibility() == View.VISIBLE);
        EditText box = (EditText) home.findViewById(R.id.buscar_txt);

        // IME_ACTION_SEARCH is what the keyboard's search key sends. An empty box is refused
        // before anything starts.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("Busqueda no valida", ShadowToast.getTextOfLatestToast());
        assertNull(AppHost.started(home));

        box.setText("sushi");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The query must reach the rewards screen exactly as typed.
        assertEquals("sushi", AppHost.started(home).getStringExtra(RewardsActivity.QUERY_PARAM));
    }

    @Test
    public void theProfileShowsTheUserAndItsLogOutLeadsToTheLogin() throws Exception {
        PortadaActivity home = AppHost.signIn();
        shadowOf(home).clickMenuItem(R.id.action_perfil);
        PerfilActivity profile = AppHost.next(home);

        assertEquals("Ana Pérez", AppHost.text(profile, R.id.nombre_txt));
        assertEquals(AppHost.EMAIL, AppHost.text(profile, R.id.email_txt));
        assertEquals("Sindicato Mireto", AppHost.text(profile, R.id.organizacion_txt));

        profile.findViewById(R.id.logout_btn).performClick();
        // Besides the login screen and the deleted authorization, a fresh launch afterwards must
        // also land on the login.
        assertEquals(LoginActivity.class, AppHost.next(profile).getClass());
        assertNull(new PersistenceManager().getAuthorization(RuntimeEnvironment.getApplication()));
        assertEquals(LoginActivity.class, AppHost.startApp().getClass());
    }
}
