/*
 * Base for tests that run AppActivity hosted by Host: a fresh activity before each test and a
 * destroy after it. send feeds events into JsbBridgeWrapper as the script would. dispatched and
 * game read back what reached the script: Host.script gives the log lines, and these split them by
 * prefix into per-event data or parsed game events.
 */
package com.cocos.game;

import android.content.Intent;

import com.cocos.lib.JsbBridgeWrapper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.android.controller.ActivityController;

/** AppActivity started by the host for each test and destroyed after it; the script side's view. */
abstract class HostedTest {
    /**
     * The log prefix of the evaluated script call. The rest of the line is its argument plus a
     * closing parenthesis.
     */
    private static final String GAME = "evalString lobbyEventManager.EventListenerFromJava(";
    ActivityController<AppActivity> controller;
    AppActivity activity;

    @Before
    public void start() throws Exception {
        start(null);
    }

    void start(Intent intent) throws Exception {
        controller = Host.start(intent);
        activity = controller.get();
    }

    @After
    public void stop() {
        // Some tests destroy the activity themselves, and destroying it twice would fail.
        if (!activity.isDestroyed()) controller.pause().stop().destroy();
    }

    static void send(String event, String data) {
        JsbBridgeWrapper.getInstance().onScriptEvent(event, data);
    }

    /** The data of each dispatchEventToScript of that event, in order. */
    static List<String> dispatched(String event) {
        // The trailing space keeps one event name from matching a longer one that starts with it.
        String prefix = "dispatchEventToScript " + event + " ";
        List<String> found = new ArrayList<>();
        for (String msg : Host.script()) {
            if (msg.startsWith(prefix)) found.add(msg.substring(prefix.length()));
        }
        return found;
    }

    /** The events that sendEventToJsGame evaluated, in order. */
    static List<JSONObject> game() throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (String msg : Host.script()) {
            // Drops the prefix and the final ")". It then wraps the argument in brackets so that
            // JSONArray parses it as a quoted string literal and unescapes it. getString(0) yields
            // the JSON text of the event.
            if (msg.startsWith(GAME)) found.add(new JSONObject(new JSONArray("[" + msg.substring(GAME.length(), msg.length() - 1) + "]").getString(0)));
        }
        return found;
    }

    static JSONObject lastGame() throws Exception {
        List<JSONObject> found = game();
        // null when no game event has reached the script yet.
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }
}
