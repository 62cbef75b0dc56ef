/*
 * Receives FirstLogin's token, or null when that login fails.
 */
package com.galriren.ingameaar;

public interface ingame_login_cb {
    public void onGetUserID(String token);
}
