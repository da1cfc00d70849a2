/*
 * main runs the single test through JUnitCore so Robolectric builds the environment, printing
 * failure traces and exiting 0 only on success. The session ends when standard input closes. A
 * failing command prints an error line and the loop goes on.
 */
package com.cocos.game;

import com.cocos.lib.JsbBridgeWrapper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (not a test): hosts AppActivity in Robolectric, then plays the script side from
 * standard input. "<event> [data]" sends a script event; "call <method> [args]" makes a static call
 * on AppActivity as the engine's reflection does (the last argument takes the rest of the line).
 * Whatever reaches the script is printed as it arrives.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Counts script messages already echoed, so each print shows only new ones.
     */
    private int printed;

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Host.start(null);
        print();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            // The line is split into the command and the rest of the line, and blank lines are
            // skipped.
            String[] words = line.trim().split("\\s+", 2);
            if (words[0].isEmpty()) continue;
            try {
                if (words[0].equals("call")) call(words.length > 1 ? words[1] : "");
                else JsbBridgeWrapper.getInstance().onScriptEvent(words[0], words.length > 1 ? words[1] : "");
            } catch (Exception e) {
                // invoke wraps the method's own exception, so its cause is printed when present.
                System.out.println("error " + (e.getCause() != null ? e.getCause() : e));
            }
            print();
        }
    }

    private static void call(String text) throws Exception {
        String[] words = text.split("\\s+", 2);
        for (Method method : AppActivity.class.getDeclaredMethods()) {
            int count = method.getParameterCount();
            // The rest is split into at most count words so the last parameter keeps its spaces:
            // "call saveToDeviceStorage save.json {"coins": 1}" gives "save.json" and "{"coins":
            // 1}". The first declared method matching both name and count wins, and a boolean is
            // true only for "true".
            String[] given = count == 0 ? new String[0] : words.length > 1 ? words[1].split("\\s+", count) : new String[0];
            if (!method.getName().equals(words[0]) || given.length != count) continue;
            Object[] args = new Object[count];
            for (int i = 0; i < count; i++) {
                Class<?> type = method.getParameterTypes()[i];
                args[i] = type == int.class ? Integer.valueOf(given[i]) : type == long.class ? Long.valueOf(given[i])
                        : type == boolean.class ? Boolean.valueOf(given[i]) : given[i];
            }
            method.setAccessible(true);
            // A null target means only static methods can be called.
            Object result = method.invoke(null, args);
            if (method.getReturnType() != void.class) System.out.println("returned " + result);
            return;
        }
        System.out.println("no static method " + text);
    }

    private void print() throws InterruptedException {
        // Five reads 40 ms apart catch messages delivered shortly after a command.
        for (int i = 0; i < 5; i++) {
            List<String> reached = Host.script();
            for (; printed < reached.size(); printed++) System.out.println("script <- " + reached.get(printed));
            Thread.sleep(40);
        }
    }
}
