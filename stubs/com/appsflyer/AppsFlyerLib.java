// AppsFlyer stand-in: an ad attribution service whose served SDK cannot run here. It keeps the
// listeners it is given; requests answer, as the SDK does without a network, that the attribution
// service cannot be reached. Nothing is made up as a success.
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import com.appsflyer.attribution.AppsFlyerRequestListener;
import com.appsflyer.deeplink.DeepLinkListener;

import java.util.Map;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyerLib";
    private static final int ERROR_NETWORK = 40;
    private static final AppsFlyerLib instance = new AppsFlyerLib();

    AppsFlyerConversionListener conversionListener;
    DeepLinkListener deepLinkListener;
    private String customerUserId;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener conversionListener, Context context) {
        this.conversionListener = conversionListener;
        return this;
    }

    public void subscribeForDeepLink(DeepLinkListener deepLinkListener) {
        this.deepLinkListener = deepLinkListener;
    }

    public void setCustomerUserId(String customerUserId) {
        this.customerUserId = customerUserId;
    }

    public void start(Context context, String devKey, AppsFlyerRequestListener listener) {
        Log.d(TAG, "start " + devKey);
        unreachable(listener);
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues, AppsFlyerRequestListener listener) {
        Log.d(TAG, "logEvent " + eventName + " " + eventValues + " customerUserId=" + customerUserId);
        unreachable(listener);
    }

    private static void unreachable(AppsFlyerRequestListener listener) {
        if (listener != null) listener.onError(ERROR_NETWORK, "attribution service cannot be reached");
    }
}
