// Stand-in for the Cocos engine's script bridge: there is no script engine here, so the code that
// the script would evaluate is logged under JsbBridgeWrapper.TAG, where the start prints it.
package com.cocos.lib;

import android.util.Log;

public class CocosJavascriptJavaBridge {
    public static void evalString(String code) {
        Log.i(JsbBridgeWrapper.TAG, "evalString " + code);
    }
}
