/*
 * Keeps one SDK instance that talks to the ingame server through ApiClient and runs login, sharing
 * and two payment flows. For login, IngameStart, login or BindIngame call requestLogin, which gets
 * a request id from the server, saves it in the "ingame" preferences and opens ingame_login. When
 * the app is later opened through the ingame URI scheme, IngameStart trades that saved id for a
 * password. Only one ChargeOrder at a time is held in currentCharge. do_ingame_charge shows server
 * charge pages in WebView dialogs, while charge clears any owned copy of the product, runs the
 * Play Billing flow and reports the purchase to the server.
 */
package com.galriren.ingameaar;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ingameClass implements PurchasesUpdatedListener {
    /**
     * The single instance, created by the two-argument getInstance; ingame_login fetches it
     * through getInstance(0).
     */
    private static ingameClass instance = null;
    private ApiClient apiClient;

    /**
     * Pending start callback. IngameStart sets it when no password is saved; a failed login
     * request or ingame_login.onStop completes it and then clears it, and login() clears it so a
     * manual login reports nothing.
     */
    public ingame_cb mingame_cb;
    /**
     * The charge in progress; while it is non-null, new charges are refused with "30007", so each
     * charge path must set it back to null when it ends.
     */
    private ChargeOrder currentCharge;
    private BillingClient billingClient;
    /**
     * Serves two purposes: FirstLogin uses it as its busy flag, and the billing callbacks use it
     * as the Activity; both flows set it back to null when they end.
     */
    private Context context;
    /**
     * While true, dismissing the purchase confirmation dialog reports "16" and drops the order;
     * the buy button clears it so the order goes on to showChargePage.
     */
    private boolean cancelOnDismiss = true;

    /**
     * Sent to ingame_login as intent extras; the screen is locked only after SetOrientation has
     * been called.
     */
    private boolean lockOrientation = false;
    private int orientation = 0;

    private ingameClass(int app_id, String apikey) {
        apiClient = ApiClient.create(app_id, apikey);
    }

    /**
     * Returns the existing instance only for code 0 and null for any other code; it never creates
     * one.
     */
    public static ingameClass getInstance(int code) {
        if (code != 0) return null;
        return instance;
    }

    /**
     * Creates the instance on the first call with a positive app_id; later calls ignore their
     * arguments, and until a positive id arrives every call returns null.
     */
    public static ingameClass getInstance(int app_id, String apikey) {
        if (null == instance) {        // 第一次呼叫
            if (app_id > 0)
                instance = new ingameClass(app_id, apikey);
        }
        return instance;
    }

    /**
     * Starts a bind request (type 2) that carries the saved password; mingame_cb is left as it is.
     */
    public void BindIngame(Context _context) {
        requestLogin(_context, true);
    }

    /**
     * Asks the server for an anonymous login token, sending the saved password (empty when there
     * is none). A second call made while a request is pending returns without calling its
     * callback. The result handler saves any returned password, passes the token, or null on
     * error, to the callback, and releases the busy flag.
     */
    public void FirstLogin(final Context context, final ingame_login_cb callback) {
        if (this.context != null) return;
        this.context = context;
        try {
            SharedPreferences prefs = context.getSharedPreferences("ingame", Context.MODE_PRIVATE);
            final String ing_input_pw = prefs.getString("password", "");
            Map<String, String> params = new HashMap<String, String>() {{
                put("password", ing_input_pw);
            }};

            call_api_encrypt(context, "login_anno", new ingame_api_cb() {
                @Override
                public void onApiResult(Map<String, String> data) {
                    if (data != null && data.get("error") == null) {

                        setSharedPreferences(context, "password", data.get("password"));
                        callback.onGetUserID(data.get("token"));
                    } else {
                        callback.onGetUserID(null);
                    }
                    ingameClass.this.context = null;
                }
            }, params);

        } catch (Exception e) {
            Log.e("FirstLoginEx", e.getMessage());
        }
    }

    /**
     * Chooses one of three paths, and context must be an Activity. If the app was opened through
     * the ingame scheme, the saved request id is traded for a password and the callback completes
     * whatever the result. If no password is saved, the login flow opens and the callback waits in
     * mingame_cb. Otherwise the callback completes at once.
     */
    public void IngameStart(final Context context, final ingame_cb callback) {

        String prefs_pw = getSharedPreferences(context, "password", "", false);

        String scheme = null;
        Uri data = ((Activity) context).getIntent().getData();
        if (data != null) {
            scheme = data.getScheme();
        }
        if (scheme != null && scheme.equals(context.getString(R.string.ingameUriScheme))) {
            Map<String, String> params = new HashMap<String, String>();
            // Passing true removes the id as it is read, so each login request id is redeemed only
            // once.
            String loginRequestId = getSharedPreferences(context, "login_request_id", "", true);
            params.put("login_request_id", loginRequestId);
            this.call_api_encrypt(context, "login_result", new ingame_api_cb() {
                @Override
                public void onApiResult(Map<String, String> data) {
                    if (data != null && data.get("password") != null) {
                        setSharedPreferences(context, "password", data.get("password"));
                    }
                    callback.onComplete();
                }
            }, params);
        } else if (prefs_pw == null || prefs_pw.equals("")) {
            // no saved password
            mingame_cb = callback;
            // The callback completes later, from ingame_login.onStop or from requestLogin when the
            // request fails.
            requestLogin(context, false);
        } else {
            callback.onComplete();
        }
    }

    /**
     * Only stores the value for later login screens, where it goes unchanged to
     * setRequestedOrientation; the method returns true.
     */
    public boolean SetOrientation(int i) {
        lockOrientation = true;
        orientation = i;
        return true;
    }

    /**
     * A manual login with no start callback: type 1, and mingame_cb is cleared first.
     */
    public void login(Context context) {
        mingame_cb = null;
        requestLogin(context, false);
    }

    // Requests a login id, then opens the login activity (type 2 binds the saved account, type 1 logs in)
    private void requestLogin(final Context context, final boolean bind) {
        Map<String, String> params = new HashMap<String, String>();
        if (bind) {
            String ing_input_pw = getSharedPreferences(context, "password", "", false);
            params.put("type", "2");
            params.put("password", ing_input_pw);
        } else {
            params.put("type", "1");
        }
        apiClient.callApi(context, "login_request", new ingame_api_cb() {
            @Override
            public void onApiResult(Map<String, String> data) {
                // Success requires an id and no error field; anything else, including a null
                // reply, takes the failure branch below.
                if (data != null && data.get("id") != null && data.get("error") == null) {
                    String request_id = data.get("id");
                    Log.d("login_request_id", request_id);
                    // Saved so that IngameStart can redeem it with login_result when the app comes
                    // back through the URI scheme.
                    setSharedPreferences(context, "login_request_id", request_id);
                    Intent intent = new Intent(context, ingame_login.class);
                    intent.putExtra("appid", apiClient.getAppId());
                    intent.putExtra("rid", request_id);
                    intent.putExtra("tobind", bind);
                    intent.putExtra("lock_login_Orientation", lockOrientation);
                    intent.putExtra("lock_login_Orientation_value", orientation);
                    ((Activity) context).startActivityForResult(intent, 102);
                } else {
                    Log.e("login request Error", data != null ? data.get("error") + " => " + data.get("error_dsc") : "no response");
                    // Completes the pending start callback here, so a failed request does not
                    // leave IngameStart waiting.
                    if (ingameClass.this.mingame_cb != null) {
                        ingameClass.this.mingame_cb.onComplete();
                        ingameClass.this.mingame_cb = null;
                    }
                }
            }
        }, params);
    }

    public void ig_share(Context context, String type, String serverID, String shareID, String burner) {
        try {
            // One line, URL-encoded, so the server reads '+', '/' and '=' back.
            String ext = Uri.encode(Base64.encodeToString(burner.getBytes("UTF-8"), Base64.NO_WRAP));
            // Example: burner "ab" encodes to "YWI=" and is sent as "&ext=YWI%3D". The other three
            // values are appended as given, so they must already be URL-safe; any exception, such
            // as a null burner, is swallowed.
            String url = context.getString(R.string.ingame_host) + "api_share.php?t=" + type + "&serverid=" + serverID + "&shareid=" + shareID + "&ext=" + ext;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); //新增startActivity需要的Flag
            context.startActivity(intent);
        } catch (Exception e) {

        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * Shows the getitem_ingame reply as a charge_page.php WebView dialog, and a null reply counts
     * as error "999". On success it stores the order id; Buy continues to showChargePage, and any
     * other way of closing the dialog reports "16". On error, dismissing reports that code, and
     * codes "13" and "29" add a Yes button that opens a page on the ingame_hp host.
     */
    public void _new_payment(final Context context, Map<String, String> data) {
        String error = (data == null) ? "999" : data.get("error");
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        String last_url = "";
        if (data != null) {
            // Every reply pair is appended as "&key=value" without encoding and in HashMap order;
            // for example, {oid=7} on success gives "&oid=7&c=charge".
            for (Map.Entry<String, String> val : data.entrySet()) {
                String str = val.getKey() + "=" + val.getValue();
                last_url += "&" + str;
            }
        } else {
            last_url += "&error=999";
        }
        if (error == null) {
            cancelOnDismiss = true;
            last_url += "&c=charge";
            // Stored on the order, which showChargePage sends through toParams.
            currentCharge.orderId = data.get("oid");

            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Cancel, back and outside taps all end up here: the order reports "16" and
                    // the charge slot is freed. After Buy the flag is false, so the order stays
                    // alive.
                    if (cancelOnDismiss) {
                        currentCharge.callback.onError("16");
                        currentCharge = null;
                    }
                }
            });
            builder.setPositiveButton(context.getString(R.string.ig_btn_buy), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    cancelOnDismiss = false;
                    showChargePage(context);
                }
            });
            builder.setNegativeButton(context.getString(R.string.ig_btn_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            });
        } else {

            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                final String error_code = error;

                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Every error dialog ends the order when it closes, including after Yes has
                    // opened the browser.
                    currentCharge.callback.onError(error_code);
                    currentCharge = null;
                }
            });
            // error is non-null in this branch, so equals cannot throw; codes other than "13" and
            // "29" get no buttons.
            if (error.equals("13")) {
                builder.setPositiveButton(context.getString(R.string.ig_btn_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.ingame_hp) + "e/extend/ingame/incoincharge/"));
                        context.startActivity(intent);
                    }
                });
                builder.setNegativeButton(context.getString(R.string.ig_btn_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
            } else if (error.equals("29")) {
                builder.setPositiveButton(context.getString(R.string.ig_btn_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.ingame_hp) + "e/member/EditInfo/"));
                        context.startActivity(intent);
                    }
                });
                builder.setNegativeButton(context.getString(R.string.ig_btn_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
            }
        }
        final AlertDialog dialog = builder.create();

        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        View view = inflater.inflate(R.layout.ig_alert_dialog, null);
        // The dialog body is the ig_alert_dialog layout, whose WebView shows the server's charge
        // page.
        dialog.setView(view);

        WebView webView = view.findViewById(R.id.ingame_charge_web);
        // A plain WebViewClient keeps link navigation inside the dialog's WebView instead of
        // handing it to a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        // Example with app id 5 and reply {oid=7}: the page loaded is ingame_host +
        // "charge_page.php?g=5&oid=7&c=charge".
        webView.loadUrl(context.getString(R.string.ingame_host) + "charge_page.php?g=" + apiClient.getAppId() + last_url);

        dialog.show();
    }

    /**
     * Sends the current order to payment_ingame and shows the result page. The dialog has no
     * buttons, so dismissing it is the only way out: it calls onSuccess with "&c=chargesuccess"
     * added to the URL when there is no error, otherwise onError with the code ("999" for a null
     * reply), and then clears currentCharge.
     */
    private void showChargePage(final Context context) {
        call_api_encrypt(context, "payment_ingame", new ingame_api_cb() {
            @Override
            public void onApiResult(Map<String, String> data) {
                String error = (data == null) ? "999" : data.get("error");
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                DialogInterface.OnDismissListener listener;
                String last_url = "";
                if (data != null) {
                    for (Map.Entry<String, String> val : data.entrySet()) {
                        String str = val.getKey() + "=" + val.getValue();
                        last_url += "&" + str;
                    }
                } else {
                    last_url += "&error=999";
                }
                if (error != null) {
                    final String error_code = error;
                    listener = new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            currentCharge.callback.onError(error_code);
                            currentCharge = null;
                        }
                    };
                } else {
                    listener = new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            currentCharge.callback.onSuccess();
                            currentCharge = null;
                        }
                    };
                    last_url += "&c=chargesuccess";
                }

                builder.setOnDismissListener(listener);

                final AlertDialog dialog = builder.create();

                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                View view = inflater.inflate(R.layout.ig_alert_dialog, null);
                dialog.setView(view);

                WebView webView = view.findViewById(R.id.ingame_charge_web);
                webView.setWebViewClient(new WebViewClient());
                webView.getSettings().setJavaScriptEnabled(true);
                webView.loadUrl(context.getString(R.string.ingame_host) + "charge_page.php?g=" + apiClient.getAppId() + last_url);
                dialog.show();
            }
        }, currentCharge.toParams());
    }

    /**
     * Needs the Activity stored in context by charge(); its result arrives in onPurchasesUpdated.
     */
    private void launchBillingFlow(final SkuDetails skuDetails) {
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build();
        billingClient.launchBillingFlow((Activity) context, flowParams);
    }

    /**
     * Builds a new BillingClient with this class as the purchase listener. When setup returns OK
     * it goes on to querySkuDetails; any other code reports "999" and clears the charge state. A
     * disconnect is only logged and the connection is not retried.
     */
    private void startBillingConnection() {
        billingClient = BillingClient
                .newBuilder(this.context)
                .setListener(this)
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int billingResponseCode) {
                if (billingResponseCode == BillingClient.BillingResponse.OK) {
                    querySkuDetails();
                } else {
                    Log.e("billingResponseCode Exception", "" + billingResponseCode);
                    currentCharge.callback.onError("999");
                    currentCharge = null;
                    context = null;
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d("connect_to_billing", "disconnected");
            }

        });
    }

    /**
     * Queries the one INAPP product held in currentCharge.productId. An OK reply with details
     * launches the purchase flow for each detail returned and keeps the charge state for
     * onPurchasesUpdated. An empty list reports "11" and any other failure reports "999"; both
     * then clear the state.
     */
    private void querySkuDetails() {
        List<String> skuList = new ArrayList<String>();
        skuList.add(currentCharge.productId);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(int billingResponseCode,
                                                     List<SkuDetails> skuDetailsList) {
                        if (billingResponseCode == BillingClient.BillingResponse.OK && skuDetailsList != null) {
                            if (skuDetailsList.size() != 0) {
                                for (SkuDetails skuDetails : skuDetailsList) {
                                    launchBillingFlow(skuDetails);
                                }
                                // Returning here keeps currentCharge and context alive, because
                                // onPurchasesUpdated still needs them.
                                return;
                            }
                            Log.e("querySkuList Exception", "skuDetailsList empty");
                            currentCharge.callback.onError("11");
                        } else {
                            Log.e("querySkuList Exception", "" + billingResponseCode);
                            currentCharge.callback.onError("999");
                        }
                        currentCharge = null;
                        context = null;
                    }
                });
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        String error = "";
        if (responseCode == BillingClient.BillingResponse.OK) {
            if (purchases != null) {
                for (Purchase purchase : purchases) {
                    // With several purchases, each pass overwrites the previous one, so only the
                    // fields of the last purchase are consumed and reported.
                    currentCharge.packageName = purchase.getPackageName();
                    currentCharge.productId = purchase.getSku();
                    currentCharge.purchaseToken = purchase.getPurchaseToken();
                }
                billingClient.consumeAsync(currentCharge.purchaseToken, new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(int responseCode, String purchaseToken) {
                        if (responseCode == BillingClient.BillingResponse.OK) {
                            // Handle the success of the consume operation.
                            call_api_encrypt(context, "payment_google", new ingame_api_cb() {
                                @Override
                                public void onApiResult(Map<String, String> data) {
                                    context = null;
                                    if (data != null && data.get("error") == null) {
                                        currentCharge.callback.onSuccess();
                                    } else {
                                        // The server's own error code is passed through; a null
                                        // reply becomes "999".
                                        String errorCode = data != null ? data.get("error") : "999";
                                        Log.e("onPurchasesUpdated onConsumeResponse error", errorCode);
                                        currentCharge.callback.onError(errorCode);
                                    }
                                    currentCharge = null;
                                }
                            }, currentCharge.toParams());
                        } else {
                            Log.e("onPurchasesUpdated onConsumeResponse Exception", "" + responseCode);
                            currentCharge.callback.onError("999");
                            currentCharge = null;
                            context = null;
                        }
                    }
                });
                // The return means the shared failure tail below runs only for a non-OK response
                // or a null list.
                return;
            } else {
                error = "purchases null";
            }
        } else {
            error = "" + responseCode;
        }

        Log.e("onPurchasesUpdated Exception", error);
        currentCharge.callback.onError("999");
        currentCharge = null;
        context = null;
    }

    /**
     * Clears a leftover owned copy of productId so it can be bought again, and replaces
     * billingClient with a new connection. The first owned purchase that matches is reported to
     * payment_google_consume using the token and item code of currentCharge, so an order must be
     * in progress. It is then consumed locally, and success needs both steps to succeed. If
     * nothing matches, onSuccess is called at once.
     */
    public void queryOwned(final Context context, final String productId, final ingame_charge_cb callback) {
        billingClient = BillingClient
                .newBuilder(context)
                .setListener(this)
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int billingResponseCode) {

                // Runs regardless of the setup code; a non-OK query result reports "999".
                Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                // This runs whatever the setup code was.
                if (result.getResponseCode() == BillingClient.BillingResponse.OK) {
                    List<Purchase> purchases = result.getPurchasesList();
                    if (!purchases.isEmpty()) {
                        for (Purchase pch : purchases) {
                            if (productId.equals(pch.getSku())) {
                                final String purchaseToken = pch.getPurchaseToken();
                                Map<String, String> map = new HashMap<>();
                                map.put("token", currentCharge.token);
                                map.put("itemcode", currentCharge.itemCode);
                                map.put("packageName", pch.getPackageName());
                                map.put("productId", productId);
                                map.put("purchaseToken", purchaseToken);
                                ingameClass.this.call_api_encrypt(context, "payment_google_consume", new ingame_api_cb() {
                                    @Override
                                    public void onApiResult(Map<String, String> data) {
                                        // The purchase is consumed locally only after the server
                                        // accepts the report, so a rejected report leaves it owned
                                        // and reports "999".
                                        if (data != null && data.get("error") == null) {
                                            billingClient.consumeAsync(purchaseToken, new ConsumeResponseListener() {

                                                @Override
                                                public void onConsumeResponse(int responseCode, String purchaseToken) {
                                                    if (responseCode == BillingClient.BillingResponse.OK) {
                                                        // Handle the success of the consume operation.
                                                        callback.onSuccess();
                                                    } else {
                                                        Log.e("Owned consume", "onConsumeResponse error " + responseCode);
                                                        callback.onError("999");
                                                    }
                                                }
                                            });

                                        } else {
                                            callback.onError("999");
                                        }
                                    }
                                }, map);
                                // Only the first matching purchase is handled; the loop ends here.
                                return;
                            }
                        }
                    }
                    // nothing owned for this product
                    callback.onSuccess();
                } else {
                    callback.onError("999");
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d("Owned consume", "disconnected");
            }
        });
    }


    /**
     * Server-side charge flow. An empty item code fails with "19" and a charge already in progress
     * fails with "30007"; both return before any state is set. Otherwise the new order is sent to
     * getitem_ingame, and _new_payment shows the reply. Unlike charge, this flow does not set
     * context.
     */
    public void do_ingame_charge(final Context context, String itemcode, String p, String n, String token, final ingame_charge_cb cb) {
        if (itemcode == null || itemcode.equals("")) {
            cb.onError("19");
            return;
        }
        if (currentCharge != null) {
            cb.onError("30007");
            return;
        }
        currentCharge = new ChargeOrder(itemcode, n, p, token, cb);
        call_api_encrypt(context, "getitem_ingame", new ingame_api_cb() {
            @Override
            public void onApiResult(Map<String, String> map) {
                _new_payment(context, map);
            }
        }, currentCharge.toParams());
    }

    /**
     * Play Billing charge, run in this order: getitem_google returns an order id and product id,
     * queryOwned clears any owned copy, startBillingConnection and querySkuDetails launch the
     * purchase, and onPurchasesUpdated consumes it and reports payment_google. Each failure along
     * the way reports its code and frees the charge slot.
     */
    public void charge(final Context context, String itemcode, String p, String n, String token, final ingame_charge_cb cb) {
        if (itemcode == null || itemcode.equals("")) {
            cb.onError("19");
            return;
        }
        if (currentCharge != null) {
            cb.onError("30007");
            return;
        }
        // Kept for the billing callbacks, which have no context of their own; cleared wherever
        // the charge ends.
        this.context = context;
        currentCharge = new ChargeOrder(itemcode, n, p, token, cb);
        call_api_encrypt(context, "getitem_google", new ingame_api_cb() {
            @Override
            public void onApiResult(Map<String, String> data) {

                if (data != null && data.get("error") == null) {
                    currentCharge.orderId = data.get("oid");
                    currentCharge.productId = data.get("productId");
                    // The stored context is passed so queryOwned builds its BillingClient on the
                    // same Activity.
                    queryOwned(ingameClass.this.context, currentCharge.productId, new ingame_charge_cb() {
                        @Override
                        public void onSuccess() {
                            startBillingConnection();
                        }

                        @Override
                        public void onError(String error) {
                            currentCharge.callback.onError(error);
                            currentCharge = null;
                            ingameClass.this.context = null;
                        }
                    });
                } else {
                    // The server's error code is passed through, or "999" when there was no reply.
                    currentCharge.callback.onError(data != null ? data.get("error") : "999");
                    currentCharge = null;
                    ingameClass.this.context = null;
                }
            }
        }, currentCharge.toParams());
    }

    /**
     * Forwards the arguments unchanged to ApiClient.callApi, where every server request in this
     * class is made.
     */
    public void call_api_encrypt(Context context, String suffix, ingame_api_cb callback, Map<String, String> postData) {
        apiClient.callApi(context, suffix, callback, postData);
    }

    /**
     * Reads a string from the private "ingame" preferences. With clean set, the key is removed by
     * a synchronous commit after reading, so the value can be read only once. A null key returns
     * defVal without touching the preferences.
     */
    public String getSharedPreferences(Context context, String key, String defVal, boolean clean) {
        if (key != null) {
            SharedPreferences prefs = context.getSharedPreferences("ingame", Context.MODE_PRIVATE);
            String ret = prefs.getString(key, defVal);
            if (clean) {
                prefs.edit().remove(key).commit();
            }
            return ret;
        }
        return defVal;
    }

    public void setSharedPreferences(Context context, String key, String data) {
        // Null and empty values are skipped, so a previous value is kept.
        if (data != null && !data.equals("")) {
            // commit() writes synchronously, so the value is stored before this method returns.
            SharedPreferences prefs = context.getSharedPreferences("ingame", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefs_editor = prefs.edit();
            prefs_editor.putString(key, data);
            prefs_editor.commit();
        }
    }
}
