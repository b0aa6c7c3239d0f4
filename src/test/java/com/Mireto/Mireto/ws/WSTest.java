/*
 * Robolectric tests that call the web-service classes directly against the server AppHost starts,
 * with no activity involved. They check status codes and parsed bodies, paging through the meta
 * next URL and image download. They also check what a response holds on 401, on 400 and when the
 * server is down. Calls are made as the current user once createToken has built its token; without
 * it, user_info answers 401.
 */
package com.Mireto.Mireto.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.Mireto.Mireto.App;
import com.Mireto.Mireto.AppHost;
import com.Mireto.Mireto.manager.HttpConnectionManager;
import com.Mireto.Mireto.manager.HttpConnectionManager_b;
import com.Mireto.Mireto.util.Redeem;
import com.Mireto.Mireto.util.ResponseWS;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WSTest {

    private final App app = (App) RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void server() throws Exception {
        AppHost.startServer();
    }

    /**
     * List answers are a JSONObject whose "objects" array holds the records.
     */
    private static JSONArray objects(ResponseWS res) throws Exception {
        return ((JSONObject) res.getResponse()).getJSONArray("objects");
    }

    @Test
    public void theCallsAnswerTheServersDataOnceSignedIn() throws Exception {
        assertTrue(objects(LoginWS.testLogin(AppHost.EMAIL, AppHost.PASSWORD)).getJSONObject(0).getBoolean("success"));
        // testLogin only checks the credentials. The token used by later calls is made by
        // createToken.
        app.getCurrentUser().createToken(AppHost.EMAIL, AppHost.PASSWORD);

        ResponseWS user = UserWS.userInfo();
        assertEquals(200, user.getResponse_code());
        assertEquals(AppHost.EMAIL, objects(user).getJSONObject(0).getString("email"));

        JSONArray category = objects(RewardWS.getRewards(14, null));
        assertEquals(4, category.length());
        for (int i = 0; i < category.length(); i++)
            assertEquals(14, category.getJSONObject(i).getInt("reward_category_id"));
        JSONArray named = objects(RewardWS.getRewards(null, "óptica"));
        assertEquals(1, named.length());
        assertEquals("Óptica Visión", named.getJSONObject(0).getString("name"));

        // A redeem for reward 5 at place 102 answers 201 with the new resource's URL. Its last
        // path segment is the redeem id; for example, ".../17" gives 17.
        ResponseWS posted = RedeemWS.postRedeem(AppHost.EMAIL, 5, 102);
        assertEquals(201, posted.getResponse_code());
        String location = (String) posted.getResponse();
        Redeem redeem = (Redeem) RedeemWS.getRedeem(Integer.parseInt(location.substring(location.lastIndexOf('/') + 1))).getResponse();
        assertEquals(102, (int) redeem.getLocation_id());
        assertEquals(AppHost.EMAIL, redeem.getEmail());

        // The first page's meta.next URL, fetched as is, gives the remaining 6 rewards starting at
        // id 21.
        String next = ((JSONObject) RewardWS.getRewards(null, null).getResponse()).getJSONObject("meta").getString("next");
        JSONArray page = objects(WS.executeURL(next));
        assertEquals(6, page.length());
        assertEquals(21, page.getJSONObject(0).getInt("id"));

        ResponseWS image = WS.getImage("/media/thumb_sal.png");
        assertEquals(200, image.getResponse_code());
        assertEquals(96, ((Bitmap) image.getResponse()).getWidth());
    }

    @Test
    public void moreRefusedCallsThanThePoolHoldsAreAllAnswered() throws Exception {
        // Makes one more refused call than MAX_CONNECTIONS_PER_ROUTE, so every call has to give
        // its pooled connection back or the last one could not get one.
        for (int i = 0; i <= HttpConnectionManager.MAX_CONNECTIONS_PER_ROUTE; i++)
            assertEquals(401, UserWS.userInfo().getResponse_code());
    }

    @Test
    public void theOtherConnectionManagerKeepsMoreThanTwoAnswersOpen() throws Exception {
        // Three raw executes whose bodies are never read each still get their 401.
        HttpConnectionManager_b manager = new HttpConnectionManager_b();
        for (int i = 0; i < 3; i++)
            assertEquals(401, manager.obtenerClient().execute(new HttpGet(App.SERVER_URL + "user_info/")).getStatusLine().getStatusCode());
    }

    @Test
    public void refusedOrFailedCallsAnswerTheirCodeAndNoData() throws Exception {
        assertFalse(objects(LoginWS.testLogin(AppHost.EMAIL, "wrong")).getJSONObject(0).getBoolean("success"));

        ResponseWS user = UserWS.userInfo();
        assertEquals(401, user.getResponse_code());
        assertNull(user.getResponse());

        app.getCurrentUser().createToken(AppHost.EMAIL, AppHost.PASSWORD);
        // Place 101 is rejected for reward 5 with 400 and no data, while place 102 is accepted in
        // the test above.
        ResponseWS wrongPlace = RedeemWS.postRedeem(AppHost.EMAIL, 5, 101);
        assertEquals(400, wrongPlace.getResponse_code());
        assertNull(wrongPlace.getResponse());

        // A stopped server gives response code 0 and null data rather than an exception.
        AppHost.stopServer();
        try {
            ResponseWS down = RewardWS.getRewards(null, null);
            assertEquals(0, down.getResponse_code());
            assertNull(down.getResponse());
        } finally {
            AppHost.restartServer();
        }
    }
}
