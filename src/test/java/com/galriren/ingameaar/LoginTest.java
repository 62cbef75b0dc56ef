package com.galriren.ingameaar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    static final int APP_ID = 7;
    static final String API_KEY = "test-key";
    static PlatformServer server;

    ingameClass ingame;
    Activity game;

    @Before
    public void setUp() throws Exception {
        if (server == null) {
            int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.ingame_host)).getPort();
            server = PlatformServer.start(port, APP_ID, API_KEY).item("gem", 60, "gem_60").item("pack", 10, "pack_1").item("ghost", 5, "ghost_1");
        }
        // the singleton outlives a test in Robolectric's sandbox: each test starts the game anew
        Field instance = ingameClass.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ingame = ingameClass.getInstance(APP_ID, API_KEY);
        game = startGame(new Intent());
    }

    static Activity startGame(Intent intent) {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class, intent);
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
        return controller.setup().get();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    String firstLogin() throws InterruptedException {
        AtomicReference<String> token = new AtomicReference<>();
        ingame.FirstLogin(game, token::set);
        waitFor(() -> token.get() != null);
        return token.get();
    }

    String password() {
        return ingame.getSharedPreferences(game, "password", "", false);
    }

    @Test
    public void getInstanceKeepsTheFirstCredentials() {
        assertSame(ingame, ingameClass.getInstance(0));
        assertSame(ingame, ingameClass.getInstance(8, "other"));
        assertNull(ingameClass.getInstance(1));
    }

    @Test
    public void firstLoginMakesAnAccountAndLogsItInAgain() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        AtomicReference<String> token = new AtomicReference<>();
        ingame.FirstLogin(game, t -> { calls.incrementAndGet(); token.set(t); });
        ingame.FirstLogin(game, t -> calls.incrementAndGet());
        waitFor(() -> token.get() != null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, calls.get());
        String password = password();
        assertEquals(36, password.length());
        assertEquals(token.get(), firstLogin());
        assertEquals(password, password());
    }
}
