/*
 * Robolectric tests for the rewards list screen and the ways into it from home: category tiles,
 * the all, new, top and near buttons, and search. Each test signs in, opens RewardsActivity from
 * PortadaActivity and waits until the list adapter holds an exact row count. It then checks rows,
 * menu toggles, paging, map markers, the location client, a refused session or the retry panel.
 * Tests that stop the server restart it in a finally block.
 */
package com.Mireto.Mireto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.Mireto.Mireto.manager.PersistenceManager;
import com.Mireto.Mireto.util.Reward;
import com.google.android.gms.location.LocationClient;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class RewardsActivityTest {

    /**
     * Runs once before all tests of the class, so every test talks to the same server.
     */
    @BeforeClass
    public static void server() throws Exception {
        AppHost.startServer();
    }

    /**
     * Clicks a home button and returns the activity that the click starts.
     */
    private static RewardsActivity open(PortadaActivity home, int button) throws Exception {
        home.findViewById(button).performClick();
        return AppHost.next(home);
    }

    /**
     * Matching an exact count lets callers wait for a specific page, for example 20 rows, then 26
     * after paging.
     */
    private static ListView list(RewardsActivity rewards, int count) throws Exception {
        ListView list = (ListView) rewards.findViewById(R.id.rewars_lv);
        AppHost.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        return list;
    }

    /**
     * Opens the search menu item on home, types the query and sends the IME search action, which
     * starts RewardsActivity with the results.
     */
    private static RewardsActivity search(String query) throws Exception {
        PortadaActivity home = AppHost.signIn();
        shadowOf(home).clickMenuItem(R.id.search_benefit);
        ((EditText) home.findViewById(R.id.buscar_txt)).setText(query);
        ((EditText) home.findViewById(R.id.buscar_txt)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        return AppHost.next(home);
    }

    @Test
    public void aCategoryListsItsRewardsWithSummariesAndItsBarSwitchesCategory() throws Exception {
        PortadaActivity home = AppHost.signIn();
        LinearLayout tiles = (LinearLayout) home.findViewById(R.id.contenedor_cat_layout);
        AppHost.waitUntil(() -> tiles.getChildCount() > 0);
        // getChildAt(4) is the fifth tile. The checks below expect it to be category 5, "Comida &
        // Bebida", with six rewards.
        tiles.getChildAt(4).performClick();
        RewardsActivity rewards = AppHost.next(home);

        ListView list = list(rewards, 6);
        assertEquals("Comida & Bebida", AppHost.text(rewards, R.id.toolbar_title));
        for (int i = 0; i < 6; i++)
            assertEquals(5, (int) ((Reward) list.getAdapter().getItem(i)).getReward_category_id());
        View row = list.getAdapter().getView(0, null, list);
        // A row shows the reward name in titulo_txt and its summary in direccion_txt.
        assertEquals("Café Tacuba", ((android.widget.TextView) row.findViewById(R.id.titulo_txt)).getText().toString());
        assertEquals("Postre de cortesía", ((android.widget.TextView) row.findViewById(R.id.direccion_txt)).getText().toString());

        // The map menu item hides the list container, and the list menu item shows it again.
        shadowOf(rewards).clickMenuItem(R.id.action_mapa);
        assertEquals(View.GONE, rewards.findViewById(R.id.container_layout).getVisibility());
        shadowOf(rewards).clickMenuItem(R.id.action_list);
        assertEquals(View.VISIBLE, rewards.findViewById(R.id.container_layout).getVisibility());

        // Row 1 starts RewardActivity with the Reward object as a serializable extra.
        shadowOf(list).performItemClick(1);
        Intent detail = AppHost.started(rewards);
        assertEquals(RewardActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("Pizzería Napoli", ((Reward) detail.getSerializableExtra(RewardActivity.REWARD_PARAM)).getName());
        // Consumes the detail intent, so the next check sees the intent started from the category
        // bar.
        shadowOf(rewards).getNextStartedActivity();

        // The current-category button opens the extra category panel. cat_1_btn restarts the
        // screen for category 2 with the map flag set and finishes this one.
        rewards.findViewById(R.id.actual_cat_btn).performClick();
        assertEquals(View.VISIBLE, rewards.findViewById(R.id.cat_extra_layout).getVisibility());
        rewards.findViewById(R.id.cat_1_btn).performClick();
        Intent other = AppHost.started(rewards);
        assertEquals(2, other.getIntExtra(RewardsActivity.CATEGORY_PARAM, 0));
        assertTrue(other.getBooleanExtra(RewardsActivity.MAP_VISIBLE_PARAM, false));
        assertTrue(rewards.isFinishing());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() throws Exception {
        RewardsActivity rewards = open(AppHost.signIn(), R.id.all_btn);
        ListView list = list(rewards, 20);

        // Selecting row 19, the last of the first 20, makes the screen load the next page, which
        // adds 6 rows for 26 in all.
        list.setSelection(19);
        list(rewards, 26);
        assertEquals("Escuela de Música Do", ((Reward) list.getAdapter().getItem(25)).getName());
    }

    /**
     * New and top come from separate home buttons and order the rewards differently. The reward
     * that comes first under new is the one at index 25 of the default order.
     */
    @Test
    public void newAndTopOrderTheRewards() throws Exception {
        PortadaActivity home = AppHost.signIn();

        ListView newest = list(open(home, R.id.search_new_btn), 20);
        assertEquals("Escuela de Música Do", ((Reward) newest.getAdapter().getItem(0)).getName());
        ListView top = list(open(home, R.id.search_top_btn), 20);
        assertEquals("Sushi Kyo", ((Reward) top.getAdapter().getItem(0)).getName());
    }

    @Test
    public void aQueryListsOnlyTheMatchingNames() throws Exception {
        // Matching ignores case: "PIZZ" finds only "Pizzería Napoli".
        ListView list = list(search("PIZZ"), 1);

        assertEquals("Pizzería Napoli", ((Reward) list.getAdapter().getItem(0)).getName());
    }

    /**
     * An empty result shows the search message without the retry icon, unlike a failed connection,
     * which shows it.
     */
    @Test
    public void aSearchWithNoResultSaysSo() throws Exception {
        RewardsActivity rewards = search("zzz");

        AppHost.waitUntil(() -> rewards.findViewById(R.id.error_layout).getVisibility() == View.VISIBLE);
        assertEquals(rewards.getString(R.string.mensaje_error_busqueda), AppHost.text(rewards, R.id.error_txt));
        assertEquals(View.GONE, rewards.findViewById(R.id.retry_error_img).getVisibility());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void nearMeMarksOnlyThePlacesWithin5Km() throws Exception {
        PortadaActivity home = AppHost.signIn();
        // From this point, only places within 5 km get a marker. The screen opens in map mode, and
        // m_reward_markers must hold exactly keys 101 to 105, 109 and 112.
        AppHost.locate(19.4326, -99.1332);
        RewardsActivity rewards = open(home, R.id.search_near_btn);

        AppHost.waitUntil(() -> AppHost.field(rewards, "m_reward_markers") != null);
        Map<Integer, ?> markers = (Map<Integer, ?>) AppHost.field(rewards, "m_reward_markers");
        // Copying both sides into TreeSets compares the keys regardless of order and of the Set
        // type the map returns.
        assertEquals(new TreeSet<>(Set.of(101, 102, 103, 104, 105, 109, 112)), new TreeSet<>(markers.keySet()));
        assertEquals(View.GONE, rewards.findViewById(R.id.container_layout).getVisibility());
    }

    /**
     * The search panel filters the 20 loaded rewards as text is set, with no wait between setText
     * and the checks. A query with no match leaves the adapter null and shows the search message.
     */
    @Test
    public void theSearchPanelNarrowsTheLoadedRewards() throws Exception {
        RewardsActivity rewards = open(AppHost.signIn(), R.id.all_btn);
        list(rewards, 20);
        shadowOf(rewards).clickMenuItem(R.id.search_benefit);
        EditText box = (EditText) rewards.findViewById(R.id.buscar_txt);
        ListView found = (ListView) rewards.findViewById(R.id.rewars_search_lv);

        box.setText("TACO");
        assertEquals(1, found.getAdapter().getCount());
        assertEquals("Tacos El Güero", ((Reward) found.getAdapter().getItem(0)).getName());

        box.setText("zzz");
        assertNull(found.getAdapter());
        assertEquals(rewards.getString(R.string.mensaje_error_busqueda), AppHost.text(rewards, R.id.mensaje_search_txt));
    }

    /**
     * The screen's LocationClient is connected once the list is open and is disconnected when the
     * screen is destroyed.
     */
    @Test
    public void theLocationButtonWaitsForTheLocationServiceWhichTheScreenReleases() throws Exception {
        RewardsActivity rewards = open(AppHost.signIn(), R.id.all_btn);
        LocationClient client = (LocationClient) AppHost.field(rewards, "location_client");
        assertTrue(client.isConnected());
        AppHost.destroy(rewards);
        assertFalse(client.isConnected());

        AppHost.locate(19.4326, -99.1332);
        // Built directly, with no intent from home, this screen has its location button tapped
        // before the client connects, and the tap does not make it connect.
        RewardsActivity early = Robolectric.buildActivity(RewardsActivity.class).create().start().resume().get();
        early.findViewById(R.id.location_btn).performClick();
        assertFalse(((LocationClient) AppHost.field(early, "location_client")).isConnected());
    }

    @Test
    public void aRefusedSessionReturnsToTheLogin() throws Exception {
        // Gives the user a token the server refuses, so the list request gets 401.
        PortadaActivity home = AppHost.signIn();
        ((App) home.getApplication()).getCurrentUser().setToken("bm9ib2R5Om5vdGhpbmc=");
        RewardsActivity rewards = open(home, R.id.all_btn);

        // A 401 sends the app back to LoginActivity with PARAM_401 set and removes the stored
        // authorization.
        Intent login = AppHost.waitForNext(rewards).getIntent();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra(LoginActivity.PARAM_401, false));
        assertNull(new PersistenceManager().getAuthorization(home));
    }

    /**
     * With the server down, the list shows the error panel with the retry-press message and icon.
     * After the restart, tapping the panel loads the first 20 rows and hides the panel.
     */
    @Test
    public void aStoppedServerShowsTheRetryPanelWhoseTapRetries() throws Exception {
        PortadaActivity home = AppHost.signIn();
        AppHost.stopServer();
        RewardsActivity rewards;
        try {
            rewards = open(home, R.id.all_btn);
            AppHost.waitUntil(() -> rewards.findViewById(R.id.error_layout).getVisibility() == View.VISIBLE);
        } finally {
            AppHost.restartServer();
        }
        assertEquals(rewards.getString(R.string.mensaje_error_no_servicio_retry_press), AppHost.text(rewards, R.id.error_txt));
        assertEquals(View.VISIBLE, rewards.findViewById(R.id.retry_error_img).getVisibility());

        rewards.findViewById(R.id.error_layout).performClick();
        list(rewards, 20);
        assertEquals(View.GONE, rewards.findViewById(R.id.error_layout).getVisibility());
    }
}
