// Part of the AppsFlyer stand-in (an ad attribution service; its served SDK cannot run here): the
// click event behind a deep link.
package com.appsflyer.deeplink;

import org.json.JSONObject;

public class DeepLink {
    private final JSONObject clickEvent;

    public DeepLink(JSONObject clickEvent) {
        this.clickEvent = clickEvent;
    }

    public String getDeepLinkValue() {
        return getStringValue("deep_link_value");
    }

    public JSONObject getClickEvent() {
        return clickEvent;
    }

    public String getStringValue(String key) {
        return clickEvent.optString(key, null);
    }

    @Override
    public String toString() {
        return clickEvent.toString();
    }
}
