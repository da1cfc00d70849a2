// Part of the AppsFlyer stand-in (an ad attribution service; its served SDK cannot run here).
package com.appsflyer.deeplink;

public interface DeepLinkListener {
    void onDeepLinking(DeepLinkResult deepLinkResult);
}
