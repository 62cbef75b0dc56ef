/*
 * Receives a server reply as a key-value map; handlers also accept null.
 */
package com.galriren.ingameaar;

import java.util.Map;

public interface ingame_api_cb {
    public void onApiResult(Map<String, String> data);
}
