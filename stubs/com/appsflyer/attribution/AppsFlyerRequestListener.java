// Part of the AppsFlyer stand-in (an ad attribution service; its served SDK cannot run here).
package com.appsflyer.attribution;

public interface AppsFlyerRequestListener {
    void onSuccess();
    void onError(int errorCode, String errorDesc);
}
