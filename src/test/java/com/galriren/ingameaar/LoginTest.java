/*
 * These tests cover sign-in and the smaller entry points: the singleton, FirstLogin with its saved
 * password, the login screen activity and its "AndroidNative" JavaScript bridge, the browser round
 * trip back through the app's URI scheme, the share URL, and raw API calls. The player's browser
 * is imitated by fetching a page URL directly, which is what completes a login request on the
 * server. Saved credentials are read back through getSharedPreferences to compare with the
 * server's accounts.
 */
package com.galriren.ingameaar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoginTest extends GameTest {

    /** The login screen that the last login request opened from the game. */
    ActivityController<ingame_login> loginScreen() throws InterruptedException {
        // The game only starts the login screen for result. The test then builds that activity
        // from the recorded intent itself.
        waitFor(() -> shadowOf(game).peekNextStartedActivityForResult() != null);
        Intent intent = shadowOf(game).getNextStartedActivityForResult().intent;
        assertEquals(ingame_login.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ingame_login.class, intent).setup();
    }

    static WebView web(ingame_login screen) {
        return screen.findViewById(R.id.ingame_web);
    }

    /** What the player's browser does with a page that the library opens. */
    static void browse(Uri page) throws Exception {
        // Only the request matters: fetching the page completes the login request on the server.
        try (InputStream in = new URL(page.toString()).openStream()) {
            in.readAllBytes();
        }
    }

    @Test
    public void getInstanceKeepsTheFirstCredentials() {
        // Later credentials are ignored once an instance exists.
        assertSame(ingame, ingameClass.getInstance(0));
        assertSame(ingame, ingameClass.getInstance(8, "other"));
        assertNull(ingameClass.getInstance(1));
    }

    @Test
    public void firstLoginMakesAnAccountThenLogsItInAgain() throws Exception {
        List<String> tokens = new ArrayList<>();
        // Two overlapping calls produce one token: after both finish and the looper is idle, only
        // one callback has been made.
        ingame.FirstLogin(game, tokens::add);
        ingame.FirstLogin(game, tokens::add);
        waitFor(() -> tokens.size() == 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, tokens.size());
        String password = password();
        // 36 characters, the length of the UUID text the server issues as a password.
        assertEquals(36, password.length());
        // A later FirstLogin reuses the saved password, so it gets the same account's token and
        // leaves the password unchanged.
        assertEquals(tokens.get(0), firstLogin());
        assertEquals(password, password());
    }

    @Test
    public void firstLoginGivesNullForAWrongKeyOrAnUnknownPassword() throws Exception {
        // With the wrong key the signature check fails and the token comes back null.
        startSdk("wrong-key");
        assertNull(firstLogin());
        startSdk(API_KEY);
        // The server does not know this password, so login gives null but the saved value is kept.
        ingame.setSharedPreferences(game, "password", "unknown");
        assertNull(firstLogin());
        assertEquals("unknown", password());
    }

    @Test
    public void startWithoutPasswordOpensTheLoginScreenThatGuestCloses() throws Exception {
        List<String> completed = new ArrayList<>();
        // Set before IngameStart, and the login screen shows it as its requested orientation.
        ingame.SetOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        ingame.IngameStart(game, () -> completed.add("done"));
        ActivityController<ingame_login> screen = loginScreen();
        assertEquals(HOST + "login_select.php?g=7&a=a", shadowOf(web(screen.get())).getLastLoadedUrl());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.get().getRequestedOrientation());

        ((ingame_login.LoginBridge) shadowOf(web(screen.get())).getJavascriptInterface("AndroidNative")).selectLogin("guest");
        assertTrue(screen.get().isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
        screen.pause().stop();
        assertEquals(1, completed.size());
    }

    @Test
    public void bindAgreedOnTheLoginScreenBindsTheTargetInTheBrowser() throws Exception {
        firstLogin();
        ingame.BindIngame(game);
        ActivityController<ingame_login> screen = loginScreen();
        // The bind request's URL ends with an empty a= parameter.
        assertTrue(shadowOf(web(screen.get())).getLastLoadedUrl().endsWith("&a="));
        // the page's JavaScript calls the bridge on a thread of the WebView's own
        ingame_login.LoginBridge bridge = (ingame_login.LoginBridge) shadowOf(web(screen.get())).getJavascriptInterface("AndroidNative");
        // The bridge is called from another thread, so its dialog appears only after the main
        // looper is idled.
        Thread page = new Thread(() -> bridge.selectLogin("google"));
        page.start();
        page.join();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog agree = (AlertDialog) ShadowDialog.getLatestDialog();
        agree.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.get().isFinishing());

        // The agreed login opens the browser on login_page with the request id the screen got as
        // extra "rid".
        Uri loginPage = shadowOf(screen.get()).getNextStartedActivity().getData();
        assertEquals(HOST + "login_page.php?i=" + screen.get().getIntent().getStringExtra("rid") + "&target=google", loginPage.toString());
        browse(loginPage);
        // After the browser fetch, the target leads to the account whose password the game has
        // saved, so the two are bound.
        assertEquals(password(), server.password("google"));
    }

    @Test
    public void loginInTheBrowserComesBackThroughTheScheme() throws Exception {
        ingame.login(game);
        String requestId = loginScreen().get().getIntent().getStringExtra("rid");
        // agreeing on a plain login ends the app (System.exit) once the browser has the page
        browse(Uri.parse(HOST + "login_page.php?i=" + requestId + "&target=line"));

        List<String> completed = new ArrayList<>();
        // The return link uses the app's scheme from the string resource with host "login".
        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse(game.getString(R.string.ingameUriScheme) + "://login"));
        ingame.IngameStart(startGame(back), () -> completed.add("done"));
        waitFor(() -> completed.size() == 1);
        assertEquals(server.password("line"), password());

        // the request id is read once: a second return gets no password and still completes
        ingame.IngameStart(startGame(back), () -> completed.add("done"));
        waitFor(() -> completed.size() == 2);
        assertEquals(server.password("line"), password());

        // with a saved password the start completes at once
        ingame.IngameStart(game, () -> completed.add("done"));
        assertEquals(3, completed.size());
        assertNull(shadowOf(game).peekNextStartedActivityForResult());
    }

    @Test
    public void shareOpensTheSharePageWithExtReadableByAServer() throws Exception {
        // Contains characters that need escaping in a URL, so both the Base64 and the URL encoding
        // are exercised.
        String burner = "level>3?ok";
        ingame.ig_share(game, "2", "s1", "sh9", burner);
        String page = shadowOf(game).getNextStartedActivity().getDataString();
        String prefix = HOST + "api_share.php?t=2&serverid=s1&shareid=sh9&ext=";
        assertTrue(page.startsWith(prefix));
        String ext = URLDecoder.decode(page.substring(prefix.length()), "UTF-8");
        assertEquals(burner, new String(Base64.decode(ext, Base64.NO_WRAP), "UTF-8"));
        // NO_WRAP encoding means ext carries no line breaks.
        assertFalse(ext.contains("\n"));
    }

    @Test
    public void rawCallAnswersAMapOrNullAndStoredValuesSkipEmptyOnes() throws Exception {
        List<Map<String, String>> answers = new ArrayList<>();
        Map<String, String> params = new HashMap<>();
        // An empty password asks login_anno for a new account.
        params.put("password", "");
        ingame.call_api_encrypt(game, "login_anno", answers::add, params);
        waitFor(() -> answers.size() == 1);
        assertNotNull(answers.get(0).get("token"));
        // The server answers an unknown call with 404, which the client turns into a null answer.
        ingame.call_api_encrypt(game, "no_such_call", answers::add, params);
        waitFor(() -> answers.size() == 2);
        assertNull(answers.get(1));

        ingame.setSharedPreferences(game, "k", "v");
        ingame.setSharedPreferences(game, "k", new String("")); // an empty value as a server's answer has it
        assertEquals("v", ingame.getSharedPreferences(game, "k", "", true));
        assertEquals("", ingame.getSharedPreferences(game, "k", "", true));
    }
}
