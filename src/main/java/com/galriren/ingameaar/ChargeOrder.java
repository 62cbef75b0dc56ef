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

    /**
     * Only what the game passes is set here. The other four fields stay null and are left out of
     * calls until they are set.
     */
    public ChargeOrder(String itemcode, String n, String p, String token, ingame_charge_cb cb) {
        this.itemCode = itemcode;
        this.n = n;
        this.p = p;
        this.token = token;
        this.callback = cb;
    }

    /** The fields as the server's calls take them; callApi leaves out those that are not set. */
    public Map<String, String> toParams() {
        Map<String, String> params = new HashMap<String, String>();
        // Keys are the server's names: orderId goes as "oid", itemCode as "itemcode".
        params.put("token", token);
        params.put("itemcode", itemCode);
        params.put("oid", orderId);
        params.put("p", p);
        params.put("n", n);
        params.put("productId", productId);
        params.put("packageName", packageName);
        params.put("purchaseToken", purchaseToken);
        return params;
    }
}
