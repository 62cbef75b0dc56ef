/*
 * Called with no arguments when the start or login flow is done.
 */
package com.galriren.ingameaar;

public interface ingame_cb {
    public void onComplete();
}
