// Stand-in for the Tapjoy offerwall SDK (not served here): the connect callback.
package com.tapjoy;

public interface TJConnectListener {

    void onConnectSuccess();

    void onConnectFailure();
}
