/*
 * Robolectric tests that drive the single-reward screen against the server that AppHost starts.
 * Each test signs in, opens the list of all rewards and clicks one row to open RewardActivity.
 * From there it follows validation or gifting into RedeemActivity. Results are checked through
 * views, through started intents and, once, against RedeemWS directly. Tests that stop the server
 * restart it in a finally block, so a failed wait never leaves it down for the tests after them.
 */
package com.Mireto.Mireto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.Mireto.Mireto.util.Redeem;
import com.Mireto.Mireto.ws.RedeemWS;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RewardActivityTest {

    /**
     * Runs once before all tests of the class, so every test talks to the same server.
     */
    @BeforeClass
    public static void server() throws Exception {
        AppHost.startServer();
    }

    /** The list of all rewards, which holds ids 1 to 20 in order. */
    private static RewardsActivity allRewards() throws Exception {
        PortadaActivity home = AppHost.signIn();
        home.findViewById(R.id.all_btn).performClick();
        RewardsActivity rewards = AppHost.next(home);
        ListView list = (ListView) rewards.findViewById(R.id.rewars_lv);
        // Waits for exactly 20 rows, the first page. A non-null adapter alone could still be
        // empty, and open() would then click a row that does not exist yet.
        AppHost.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 20);
        return rewards;
    }

    /**
     * Opens a reward by clicking row id - 1, which holds only because allRewards lists ids 1 to 20
     * in order. For example, id 9 clicks position 8. The returned screen is the activity that the
     * list click starts.
     */
    private static RewardActivity open(RewardsActivity rewards, int id) throws Exception {
        shadowOf((ListView) rewards.findViewById(R.id.rewars_lv)).performItemClick(id - 1);
        return AppHost.next(rewards);
    }

    /**
     * Reward 1 has places to choose from. The spinner holds a prompt row plus two places, and the
     * validate button stays disabled until a real place is picked.
     */
    @Test
    public void validatingAChosenPlaceShowsTheCodeTheServerStored() throws Exception {
        RewardActivity reward = open(allRewards(), 1);
        Spinner places = (Spinner) reward.findViewById(R.id.places_spi);

        assertEquals("Spa Aurora", AppHost.text(reward, R.id.tittle_txt));
        assertEquals(3, places.getCount());
        assertEquals("Selecciona un lugar", ((TextView) places.getAdapter().getView(0, null, places)).getText().toString());
        assertFalse(reward.findViewById(R.id.validar_btn).isEnabled());
        // Position 0 is the prompt, so position 1 is the first actual place.
        places.setSelection(1);
        // The button is enabled by the screen after the selection, not by setSelection itself, so
        // the test waits instead of asserting at once.
        AppHost.waitUntil(() -> reward.findViewById(R.id.validar_btn).isEnabled());
        reward.findViewById(R.id.validar_btn).performClick();

        // RedeemActivity receives only the redeem id in its intent and loads the redeem itself. So
        // its code appears only after a second request, and the test waits for code_txt to fill.
        RedeemActivity redeem = AppHost.waitForNext(reward);
        AppHost.waitUntil(() -> !AppHost.text(redeem, R.id.code_txt).isEmpty());
        int id = redeem.getIntent().getIntExtra(RedeemActivity.REDEEM_ID_PARAM, 0);
        // Reads the same redeem from RedeemWS, so the date and time checks compare against what
        // the server stored rather than a fixed clock.
        Redeem stored = (Redeem) RedeemWS.getRedeem(id).getResponse();
        // The code is "CODE " plus the id padded to six digits. For example, id 42 gives "CODE
        // 000042".
        assertEquals(String.format("CODE %06d", id), AppHost.text(redeem, R.id.code_txt));
        assertEquals("Álvaro Obregón 130, Roma Norte", AppHost.text(redeem, R.id.place_txt));
        assertEquals("Ana Pérez", AppHost.text(redeem, R.id.nombre_valida_txt));
        assertEquals(AppHost.EMAIL, AppHost.text(redeem, R.id.email_valida_txt));
        // created is taken as a timestamp shaped like yyyy-MM-ddTHH:mm:ss. Characters 0 to 9 are
        // shown as the date and characters 11 to 18 as the time.
        assertEquals(stored.getCreated().substring(0, 10), AppHost.text(redeem, R.id.fecha_valida_txt));
        assertEquals(stored.getCreated().substring(11, 19), AppHost.text(redeem, R.id.hora_valida_txt));

        // AppHost.field reads the activity's marker_location field. Waiting for it keeps the map
        // clicks below from running before the map has its marker.
        AppHost.waitUntil(() -> AppHost.field(redeem, "marker_location") != null);
        redeem.findViewById(R.id.validar_layout).performClick();
        assertEquals(View.VISIBLE, redeem.findViewById(R.id.detalle_contenedor).getVisibility());
        // Tapping over the map brings up the header and the map options, which the route button
        // belongs to.
        redeem.findViewById(R.id.over_map_layout).performClick();
        AppHost.waitUntil(() -> redeem.findViewById(R.id.header_res_layout).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, redeem.findViewById(R.id.map_options).getVisibility());

        // The located point becomes the saddr of the route link. The daddr is the chosen place,
        // 19.4170,-99.1620 here.
        AppHost.locate(19.43, -99.13);
        redeem.findViewById(R.id.ruta_btn).performClick();
        assertEquals(Uri.parse("http://maps.google.com/maps?saddr=19.43,-99.13&daddr=19.4170,-99.1620"), AppHost.started(redeem).getData());

        // With the map options open, back first closes them and leaves the activity running.
        redeem.onBackPressed();
        AppHost.waitUntil(() -> redeem.findViewById(R.id.map_options).getVisibility() == View.GONE);
        assertFalse(redeem.isFinishing());
    }

    /**
     * For reward 4 the validate button becomes enabled without any place being selected, and the
     * redeem screen still shows an address.
     */
    @Test
    public void aRewardWithoutDetailIsShownAndItsCodeToo() throws Exception {
        RewardActivity reward = open(allRewards(), 4);
        assertEquals("Gimnasio Titán", AppHost.text(reward, R.id.tittle_txt));
        AppHost.waitUntil(() -> reward.findViewById(R.id.validar_btn).isEnabled());
        reward.findViewById(R.id.validar_btn).performClick();

        RedeemActivity redeem = AppHost.waitForNext(reward);
        AppHost.waitUntil(() -> !AppHost.text(redeem, R.id.code_txt).isEmpty());
        assertEquals("Francisco Sosa 20, Coyoacán", AppHost.text(redeem, R.id.place_txt));
    }

    /**
     * Rewards 9 and 16 are both blocked. Both hide validate and gift and show block_txt, but their
     * messages differ: one is web-only, the other was already used this month.
     */
    @Test
    public void prepayAndRefusedRewardsCannotBeValidated() throws Exception {
        RewardsActivity rewards = allRewards();

        for (RewardActivity reward : new RewardActivity[]{open(rewards, 9), open(rewards, 16)}) {
            assertEquals(View.GONE, reward.findViewById(R.id.validar_btn).getVisibility());
            assertEquals(View.GONE, reward.findViewById(R.id.gift_btn).getVisibility());
            assertEquals(View.VISIBLE, reward.findViewById(R.id.block_txt).getVisibility());
        }
        RewardActivity prepay = open(rewards, 9);
        assertEquals("Lo sentimos, este beneficio solo puede ser validado por la pagina web", AppHost.text(prepay, R.id.block_txt));
        // The toolbar background starts fully transparent and gains alpha as the content scrolls.
        Drawable toolbar = prepay.findViewById(R.id.toolbar).getBackground();
        assertEquals(0, toolbar.getAlpha());
        // Waits until the scroll view has content to scroll, then lets 200 ms of posted
        // main-thread work run before scrolling by 100 pixels.
        AppHost.waitUntil(() -> prepay.findViewById(R.id.contenedor_scv).canScrollVertically(1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        prepay.findViewById(R.id.contenedor_scv).scrollBy(0, 100);
        assertTrue(toolbar.getAlpha() > 0);
        assertEquals("Ya usaste este beneficio este mes.", AppHost.text(open(rewards, 16), R.id.block_txt));
    }

    /**
     * With the server stopped, tapping validate shows the retry toast and starts no activity.
     */
    @Test
    public void validatingWithoutServiceSaysSo() throws Exception {
        RewardActivity reward = open(allRewards(), 2);
        AppHost.waitUntil(() -> reward.findViewById(R.id.validar_btn).isEnabled());
        AppHost.stopServer();
        try {
            reward.findViewById(R.id.validar_btn).performClick();
            AppHost.waitUntil(() -> reward.getString(R.string.mensaje_error_no_servicio_retry).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            AppHost.restartServer();
        }
        // Checked after the restart: the failed call must not have opened RedeemActivity.
        assertNull(AppHost.started(reward));
    }

    /**
     * Here validation succeeds and RedeemActivity is started, then the server goes down before
     * that screen loads its redeem. The screen shows its error panel, and tapping the panel after
     * the restart loads the code and hides the panel.
     */
    @Test
    public void theCodeScreenRetriesWithoutServiceAndThenShowsTheCode() throws Exception {
        RewardActivity reward = open(allRewards(), 3);
        AppHost.waitUntil(() -> reward.findViewById(R.id.validar_btn).isEnabled());
        reward.findViewById(R.id.validar_btn).performClick();
        // Waiting for the start before stopping the server makes only the request that
        // RedeemActivity makes fail, not the validation call.
        AppHost.waitUntil(() -> AppHost.started(reward) != null);
        RedeemActivity redeem;
        AppHost.stopServer();
        try {
            redeem = AppHost.next(reward);
            AppHost.waitUntil(() -> redeem.findViewById(R.id.error_layout).getVisibility() == View.VISIBLE);
            assertEquals(redeem.getString(R.string.mensaje_error_no_servicio_retry_press), AppHost.text(redeem, R.id.error_txt));
        } finally {
            AppHost.restartServer();
        }
        redeem.findViewById(R.id.error_layout).performClick();
        AppHost.waitUntil(() -> !AppHost.text(redeem, R.id.code_txt).isEmpty());
        int id = redeem.getIntent().getIntExtra(RedeemActivity.REDEEM_ID_PARAM, 0);
        assertEquals(String.format("CODE %06d", id), AppHost.text(redeem, R.id.code_txt));
        assertEquals(View.GONE, redeem.findViewById(R.id.error_layout).getVisibility());
    }

    /**
     * Reward 2 offers a gift. Confirming the dialog creates a redeem flagged with REGALO_PARAM,
     * and the gift screen shares a JPEG of the code by email. The gift button is gone when the
     * reward is opened again.
     */
    @Test
    public void aGiftIsRedeemedSentByEmailAndAllowedOncePerDay() throws Exception {
        RewardsActivity rewards = allRewards();
        RewardActivity reward = open(rewards, 2);
        AppHost.waitUntil(() -> reward.findViewById(R.id.gift_btn).isEnabled());
        assertEquals(View.VISIBLE, reward.findViewById(R.id.gift_btn).getVisibility());

        reward.findViewById(R.id.gift_btn).performClick();
        // The gift button only opens a confirmation dialog. Its positive button is what makes the
        // redeem.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RedeemActivity gift = AppHost.waitForNext(reward);
        int id = gift.getIntent().getIntExtra(RedeemActivity.REDEEM_ID_PARAM, 0);
        assertTrue(gift.getIntent().getBooleanExtra(RedeemActivity.REGALO_PARAM, false));

        // The gift screen starts the share chooser on its own, without a further tap.
        AppHost.waitUntil(() -> AppHost.started(gift) != null);
        // Gift codes use "CÓDIGO: " and six padded digits, unlike the "CODE " form on the redeem
        // screen.
        assertEquals(String.format("CÓDIGO: %06d", id), AppHost.text(gift, R.id.cod_val_txt));
        Intent chooser = AppHost.started(gift);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals(gift.getString(R.string.email_subject_gift), email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).startsWith("Te regalo 2x1 en clases en Yoga Centro."));
        // The attachment must be a non-empty .jpg written directly into App.DIRECTORY_PATH.
        File jpeg = new File(((Uri) email.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(new File(App.DIRECTORY_PATH), jpeg.getParentFile());
        assertTrue(jpeg.getName().endsWith(".jpg") && jpeg.length() > 0);

        // A second open of reward 2 from the same list hides the gift button, so a gift cannot be
        // repeated right away.
        assertEquals(View.GONE, open(rewards, 2).findViewById(R.id.gift_btn).getVisibility());
    }
}
