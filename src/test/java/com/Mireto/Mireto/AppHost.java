package com.Mireto.Mireto;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.Mireto.Mireto.util.User;
import com.android.volley.RequestQueue;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import apiserver.ApiServer;

/**
 * The host's part under Robolectric: the API stand-in that App.HOST points at, the activities the
 * app asks Android to start, the time that passes while it waits for the network, and the user's
 * typing and taps.
 */
public final class AppHost {

    public static final String EMAIL = "ana@mireto.test";
    public static final String PASSWORD = "mireto2026";

    private static final String REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";

    private static ApiServer server;
    private static final Map<Activity, ActivityController<?>> controllers = new WeakHashMap<>();

    /** Starts the API stand-in once, before App is loaded, and points App.HOST at it. */
    public static void startServer() throws Exception {
        if (server == null) {
            server = new ApiServer(0);
            System.setProperty("mireto.host", "127.0.0.1:" + server.getPort());
        }
    }

    public static void stopServer() {
        server.stop();
    }

    public static void restartServer() throws Exception {
        server.restart();
    }

    /** Lets time pass on the main thread until the condition holds (10 s at most). */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline)
                throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    /**
     * Starts an activity as Android does. On a device its first frame, which creates the toolbar's
     * menu, comes long before a network answer; the local stand-in answers faster than Robolectric
     * sets up a screen, so the app's request queue waits until the first frame is drawn.
     */
    public static <T extends Activity> T start(Class<T> activity, Intent intent) {
        RequestQueue queue = ((App) RuntimeEnvironment.getApplication()).getRequestQueue();
        queue.stop();
        try {
            ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
            controllers.put(controller.get(), controller);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return controller.get();
        } finally {
            queue.start();
        }
    }

    /** Takes a started activity away as Android does when the user leaves it: pauses, stops and destroys it. */
    public static void destroy(Activity activity) {
        controllers.get(activity).pause().stop().destroy();
    }

    /** The next intent the activity started, past the system's permission requests. */
    public static Intent started(Activity from) {
        Intent intent;
        while ((intent = shadowOf(from).peekNextStartedActivity()) != null && REQUEST_PERMISSIONS.equals(intent.getAction()))
            shadowOf(from).getNextStartedActivity();
        return intent;
    }

    /** Starts the activity that the given one asked for. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) throws Exception {
        Intent intent = started(from);
        assertNotNull("no activity started", intent);
        shadowOf(from).getNextStartedActivity();
        return start((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
    }

    public static <T extends Activity> T waitForNext(Activity from) throws Exception {
        waitUntil(() -> started(from) != null);
        return next(from);
    }

    /** Launches the app as the launcher does, and answers the screen it leads to. */
    public static Activity startApp() throws Exception {
        LauncherActivity launcher = start(LauncherActivity.class, null);
        waitUntil(() -> started(launcher) != null || launcher.findViewById(R.id.error_layout).getVisibility() == View.VISIBLE);
        return started(launcher) != null ? next(launcher) : launcher;
    }

    /** The session token that LoginActivity stores for the given password. */
    public static String token(String password) throws Exception {
        User user = new User();
        user.createToken(EMAIL, password);
        return user.getToken();
    }

    public static PortadaActivity signIn() throws Exception {
        LoginActivity login = (LoginActivity) startApp();
        type(login, R.id.email_txt, EMAIL);
        type(login, R.id.password_txt, PASSWORD);
        login.findViewById(R.id.login_btn).performClick();
        return waitForNext(login);
    }

    /** Puts the device at the given position, as its last known location. */
    public static void locate(double latitude, double longitude) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    /** A private field of the app's own, such as the markers an activity put on its map. */
    public static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The visible texts of the screen (a hint where a field is empty), one a line. */
    public static String screen(Activity activity) {
        StringBuilder sb = new StringBuilder();
        collect(activity.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null)
                sb.append(shown).append('\n');
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), sb);
    }
}
