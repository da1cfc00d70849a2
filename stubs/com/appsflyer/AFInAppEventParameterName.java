// Part of the AppsFlyer stand-in (an ad attribution service; its served SDK cannot run here).
package com.appsflyer;

public class AFInAppEventParameterName {
    public static final String CURRENCY = "af_currency";
}
