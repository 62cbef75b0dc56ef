/*
 * Reports how a charge ended: success, or an error code string such as "999".
 */
package com.galriren.ingameaar;

public interface ingame_charge_cb {
    public void onSuccess();

    public void onError(String error);
}
