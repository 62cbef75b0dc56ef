/*
 * These tests exercise both charge routes after a FirstLogin has given a token. do_ingame_charge
 * opens confirm and result WebView dialogs and pays with server coins. charge goes through the
 * billing client's store and reports the purchase to the server. Every callback outcome lands in
 * results, "ok" for success and the error code otherwise, so each test checks the exact sequence
 * of outcomes and what the server recorded as bought. Dialog steps only advance when the main
 * looper is idled, so the helpers wait and idle between steps.
 */
package com.galriren.ingameaar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ChargeTest extends GameTest {
    /**
     * Shared by the callback below; one entry is added per finished charge, in arrival order.
     */
    final List<String> results = new ArrayList<>();
    final ingame_charge_cb callback = new ingame_charge_cb() {
        @Override
        public void onSuccess() {
            results.add("ok");
        }

        @Override
        public void onError(String error) {
            results.add(error);
        }
    };

    /**
     * Waits for a dialog other than shown. Passing null accepts the first dialog that appears.
     */
    static AlertDialog nextDialog(Dialog shown) throws InterruptedException {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != shown);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String page(AlertDialog dialog) {
        return shadowOf((WebView) dialog.findViewById(R.id.ingame_charge_web)).getLastLoadedUrl();
    }

    /** Buys on the confirm page and closes the result page; answers the result page's URL. */
    static String buy(AlertDialog confirm) throws InterruptedException {
        // The confirm page carries g=7, the test APP_ID, and ends in c=charge.
        assertTrue(page(confirm).startsWith(HOST + "charge_page.php?g=7&"));
        assertTrue(page(confirm).endsWith("&c=charge"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog result = nextDialog(confirm);
        result.dismiss();
        // results are asserted only after the result dialog is dismissed and the looper has run
        // what that queued.
        shadowOf(Looper.getMainLooper()).idle();
        return page(result);
    }

    @Test
    public void coinChargeBuysUntilTheCoinsRunOut() throws Exception {
        String token = firstLogin();
        // gem costs 60 (set in setUp), so 100 coins pay the first buy and leave 40. That is too
        // few for the second buy, which reports error 13 and leaves bought unchanged.
        server.addCoins(token, 100);
        ingame.do_ingame_charge(game, "gem", "p1", "n1", token, callback);
        assertTrue(buy(nextDialog(null)).endsWith("&c=chargesuccess"));
        assertEquals(Arrays.asList("ok"), results);
        assertEquals(Arrays.asList("gem"), server.bought(token));

        ingame.do_ingame_charge(game, "gem", "p1", "n1", token, callback);
        // The previous result dialog is passed so it is not mistaken for the new confirm dialog.
        assertTrue(buy(nextDialog(ShadowDialog.getLatestDialog())).contains("error=13"));
        assertEquals(Arrays.asList("ok", "13"), results);
        assertEquals(Arrays.asList("gem"), server.bought(token));
    }

    @Test
    public void coinChargeErrors() throws Exception {
        String token = firstLogin();
        // Empty item code gives 19. The next call opens a confirm dialog, the call after it gets
        // 30007 while that dialog is open, and cancelling the dialog gives 16, so the order is 19,
        // 30007, 16.
        ingame.do_ingame_charge(game, "", "p1", "n1", token, callback);
        ingame.do_ingame_charge(game, "gem", "p1", "n1", token, callback);
        ingame.do_ingame_charge(game, "gem", "p1", "n1", token, callback);
        AlertDialog confirm = nextDialog(null);
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("19", "30007", "16"), results);

        // The server does not sell "unknown", so an error page with error=5 is shown, and the
        // callback gets 5 only after that dialog is dismissed.
        ingame.do_ingame_charge(game, "unknown", "p1", "n1", token, callback);
        AlertDialog error = nextDialog(confirm);
        assertTrue(page(error).contains("&error=5"));
        error.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("19", "30007", "16", "5"), results);
    }

    @Test
    public void googlePlayChargeIsPaidConsumedAndReported() throws Exception {
        String token = firstLogin();
        // gem_60 is the product id the server ties to "gem", and payNextFlow makes the next
        // purchase flow paid.
        BillingClient.addProduct("gem_60");
        BillingClient.payNextFlow();
        ingame.charge(game, "gem", "p1", "n1", token, callback);
        waitFor(() -> results.size() == 1);
        assertEquals(Arrays.asList("ok"), results);
        assertEquals(Arrays.asList("gem"), server.bought(token));
    }

    @Test
    public void googlePlayChargeErrors() throws Exception {
        String token = firstLogin();
        BillingClient.addProduct("gem_60");
        // Empty code gives 19 and the overlapping second gem call gives 30007. The first gem flow
        // is left unpaid, giving 999.
        ingame.charge(game, "", "p1", "n1", token, callback);
        ingame.charge(game, "gem", "p1", "n1", token, callback);
        ingame.charge(game, "gem", "p1", "n1", token, callback);
        waitFor(() -> results.size() == 3);
        ingame.charge(game, "ghost", "p1", "n1", token, callback);
        waitFor(() -> results.size() == 4);
        ingame.charge(game, "unknown", "p1", "n1", token, callback);
        waitFor(() -> results.size() == 5);
        // unpaid flow "999", product unknown to the store "11", item unknown to the server "5"
        assertEquals(Arrays.asList("19", "30007", "999", "11", "5"), results);
        assertTrue(server.bought(token).isEmpty());
        // a charge that ended in an error leaves FirstLogin free
        assertEquals(token, firstLogin());
    }

    @Test
    public void anOwnedPurchaseIsReportedAndConsumedBeforeTheCharge() throws Exception {
        String token = firstLogin();
        BillingClient.addProduct("pack_1");
        // An unconsumed pack_1 is already owned. The charge reports it before paying its own flow,
        // so the server records "pack" twice while the callback reports one "ok".
        BillingClient.own(game.getPackageName(), "pack_1", "owned-1");
        BillingClient.payNextFlow();
        ingame.charge(game, "pack", "p1", "n1", token, callback);
        waitFor(() -> results.size() == 1);
        assertEquals(Arrays.asList("pack", "pack"), server.bought(token));

        // the same purchase token again: the server refuses it, and the charge ends there
        BillingClient.own(game.getPackageName(), "pack_1", "owned-1");
        ingame.charge(game, "pack", "p1", "n1", token, callback);
        waitFor(() -> results.size() == 2);
        assertEquals(Arrays.asList("ok", "999"), results);
        assertEquals(Arrays.asList("pack", "pack"), server.bought(token));
    }
}
