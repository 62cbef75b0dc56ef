/*
 * All tests in the JVM share one server, started on the port of ingame_host with the same app id
 * and key the SDK is given. Each test gets a fresh SDK singleton and a fresh Activity. API
 * callbacks come from background threads through the main looper, so waitFor polls a condition
 * while idling that looper.
 */
package com.galriren.ingameaar;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import platform.PlatformServer;

/** The game's part, as the README's example plays it, against the platform server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {
    /**
     * Must match the values the server is started with, or every call fails the appid and
     * signature check.
     */
    static final int APP_ID = 7;
    static final String API_KEY = "test-key";
    static final String HOST = RuntimeEnvironment.getApplication().getString(R.string.ingame_host);
    static PlatformServer server;

    ingameClass ingame;
    Activity game;

    @Before
    public void setUp() throws Exception {
        // Started once and reused, since a second server cannot bind the same port; accounts and
        // orders therefore accumulate across tests.
        if (server == null) {
            server = PlatformServer.start(Uri.parse(HOST).getPort(), APP_ID, API_KEY)
                    .item("gem", 60, "gem_60").item("pack", 10, "pack_1").item("ghost", 5, "ghost_1");
        }
        startSdk(API_KEY);
        game = startGame(new Intent());
    }

    /** The singleton outlives a test in Robolectric's sandbox: each test starts it anew. */
    void startSdk(String apiKey) throws Exception {
        Field instance = ingameClass.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ingame = ingameClass.getInstance(APP_ID, apiKey);
    }

    static Activity startGame(Intent intent) {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class, intent);
        // An AppCompat theme is set before setup because androidx AlertDialog requires one.
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
        return controller.setup().get();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 10 ms, about 5 s, before the assertion fails.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    String firstLogin() throws InterruptedException {
        List<String> tokens = new ArrayList<>();
        ingame.FirstLogin(game, tokens::add);
        waitFor(() -> tokens.size() == 1);
        // The token can be null when the login was refused; some tests expect exactly that.
        return tokens.get(0);
    }

    String password() {
        return ingame.getSharedPreferences(game, "password", "", false);
    }
}
