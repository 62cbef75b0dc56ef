/*
 * Activity that shows the login selection page in a WebView and turns the page's choice into a
 * login or a bind. ingameClass.requestLogin starts it with the app id, a login request id, a bind
 * flag and an optional orientation lock. The page reports its choice through selectLogin on the
 * AndroidNative JavaScript bridge: "guest" closes the screen, and any other choice asks for
 * agreement and then opens login_page.php in a browser. When the activity finishes, onStop
 * completes ingameClass's pending start callback.
 */
package com.galriren.ingameaar;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

public class ingame_login extends AppCompatActivity {
    /**
     * The shared SDK instance, used here only for its pending start callback; getInstance(0)
     * returns null if the SDK was never created.
     */
    ingameClass ingameClient;
    /**
     * Login request id issued by the server; it goes into the login page URL and is later redeemed
     * by IngameStart.
     */
    String requestId;
    String loginTarget;
    boolean toBind;
    boolean agreed;
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ingame_login);

        ingameClient = ingameClass.getInstance(0);

        Intent intent = getIntent();
        String appId = intent.getStringExtra("appid");
        requestId = intent.getStringExtra("rid");
        toBind = intent.getBooleanExtra("tobind", false);
        loginTarget = "";
        boolean lockOrientation = intent.getBooleanExtra("lock_login_Orientation", false);
        if (lockOrientation) {
            // Unspecified orientation is the fallback when the value extra is missing.
            int orientation = intent.getIntExtra("lock_login_Orientation_value", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            setRequestedOrientation(orientation);
        }
        SharedPreferences prefs = getSharedPreferences("ingame", Context.MODE_PRIVATE);
        String ing_input_pw = prefs.getString("password", "");
        // "a" is sent when no password is saved and an empty value otherwise; with app id 5 on a
        // fresh install the page is login_select.php?g=5&a=a.
        String anno = "";
        if (ing_input_pw == null || ing_input_pw.equals("")) {
            anno = "a";
        }

        webView = findViewById(R.id.ingame_web);
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        // Page JavaScript sees the bridge as AndroidNative and can call only its
        // @JavascriptInterface methods.
        webView.addJavascriptInterface(new LoginBridge(this), "AndroidNative");
        webView.loadUrl(getString(R.string.ingame_host) + "login_select.php?g=" + appId + "&a=" + anno);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen for good, including by the guest choice or the bind redirect,
        // completes the pending start callback once; a visit to another app does not.
        if (isFinishing() && ingameClient.mingame_cb != null) {
            ingameClient.mingame_cb.onComplete();
            ingameClient.mingame_cb = null;
        }
    }

    public class LoginBridge {
        public LoginBridge(Context c) {
        }

        @JavascriptInterface
        public void selectLogin(final String target) {

            // Called from page JavaScript, not the UI thread, so the body runs on the UI thread;
            // "guest" closes the screen without opening the login page.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loginTarget = target;
                    if (!loginTarget.equals("guest")) {
                        showLoginDialog();
                    } else {
                        finish();
                    }
                }
            });
        }
    }

    /**
     * Asks for agreement before opening the browser login page for the chosen target. In bind mode
     * Agree closes only this screen. In login mode it closes the task's activities and ends the
     * process, so a later launch through the ingame URI scheme starts fresh in IngameStart, which
     * redeems the saved request id. Cancel leaves the selection page open so another target can be
     * chosen.
     */
    private void showLoginDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(toBind ? R.string.ig_alert_bind_tit : R.string.ig_alert_login_tit));
        builder.setMessage(getString(R.string.ig_alert_login_msg));
        final ingame_login activity = this;
        builder.setPositiveButton(getString(R.string.ig_btn_agree), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                agreed = true;
                // Example: request id "r1" with target "t" gives login_page.php?i=r1&target=t;
                // neither value is URL-encoded.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.ingame_host) + "login_page.php?i=" + requestId + "&target=" + loginTarget));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); //新增startActivity需要的Flag
                activity.startActivity(intent);
                if (toBind) {
                    finish();
                } else {
                    finishAffinity();
                    System.exit(0);
                }
            }
        });
        builder.setNegativeButton(getString(R.string.ig_btn_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
