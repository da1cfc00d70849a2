// Stand-in for the Cocos engine's event bridge between the script and Java. Events that Java sends
// to the script are logged under TAG; the script side's events come in through onScriptEvent.
package com.cocos.lib;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JsbBridgeWrapper {
    public static final String TAG = "CocosScript";
    private static final JsbBridgeWrapper instance = new JsbBridgeWrapper();
    private final Map<String, List<OnScriptEventListener>> listeners = new HashMap<>();

    public interface OnScriptEventListener {
        void onScriptEvent(String arg);
    }

    public static JsbBridgeWrapper getInstance() {
        return instance;
    }

    public void addScriptEventListener(String eventName, OnScriptEventListener listener) {
        listeners.computeIfAbsent(eventName, k -> new ArrayList<>()).add(listener);
    }

    public void removeScriptEventListener(String eventName, OnScriptEventListener listener) {
        List<OnScriptEventListener> list = listeners.get(eventName);
        if (list != null) list.remove(listener);
    }

    public void dispatchEventToScript(String eventName, String arg) {
        Log.i(TAG, "dispatchEventToScript " + eventName + " " + arg);
    }

    /** The script side sends an event with its data to that name's listeners. */
    public void onScriptEvent(String eventName, String arg) {
        List<OnScriptEventListener> list = listeners.get(eventName);
        if (list == null) return;
        for (OnScriptEventListener listener : new ArrayList<>(list)) listener.onScriptEvent(arg);
    }
}
