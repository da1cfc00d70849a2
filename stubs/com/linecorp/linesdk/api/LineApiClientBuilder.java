// Part of the LINE SDK stand-in (LINE login is a sign-in service, not served here).
package com.linecorp.linesdk.api;

import android.content.Context;

import q0.a_2;

public class LineApiClientBuilder {
    private final Context context;
    private final String channelId;

    public LineApiClientBuilder(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    public a_2 build() {
        return new a_2(context, channelId);
    }
}
