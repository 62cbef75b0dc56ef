package com.galriren.ingameaar;

import java.util.HashMap;
import java.util.Map;

/**
 * The one charge in progress: what the game asked for, the order the server opened for it and,
 * for Google Play, the purchase that pays it.
 */
public class ChargeOrder {
    public String itemCode;
    public String n;
    public String p;
    /** The player's token from FirstLogin. */
    public String token;
    public String orderId;
    public String productId;
    public String packageName;
    public String purchaseToken;
    public ingame_charge_cb callback;

    public ChargeOrder(String itemcode, String n, String p, String u, ingame_charge_cb cb) {
        this.itemCode = itemcode;
        this.n = n;
        this.p = p;
        this.token = u;
        this.callback = cb;
    }

    /** The fields that are set, as the server's calls take them. */
    public Map<String, String> toParams() {
        Map<String, String> params = new HashMap<String, String>();
        put(params, "token", token);
        put(params, "itemcode", itemCode);
        put(params, "oid", orderId);
        put(params, "p", p);
        put(params, "n", n);
        put(params, "productId", productId);
        put(params, "packageName", packageName);
        put(params, "purchaseToken", purchaseToken);
        return params;
    }

    private static void put(Map<String, String> params, String key, String value) {
        if (value != null) params.put(key, value);
    }
}
