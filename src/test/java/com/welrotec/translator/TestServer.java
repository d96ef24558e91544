/*
 * Runs one loopback HTTP server shared by the Robolectric tests, points the app's preferences at
 * it, and offers helpers that launch MainActivity, pump the main looper until a condition holds,
 * and find or click views by their text. The reset method starts the server once and records each
 * request body under its path. It answers from replies, where each value is a three-digit status,
 * a space, then the body. It then rewrites the preferences with the server's URL and the given
 * token and returns them.
 */
package com.welrotec.translator;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The tests' HTTP server on 127.0.0.1 ("code body" replies and last request bodies by path), and UI helpers. */
final class TestServer {
    /**
     * Written by tests and read on the server's thread, hence concurrent; "200 {\"ok\":true}"
     * gives status 200 and body {"ok":true}.
     */
    static final Map<String, String> replies = new ConcurrentHashMap<>();
    /**
     * Holds only the latest body per path, because a later request to the same path overwrites it.
     */
    static final Map<String, String> requests = new ConcurrentHashMap<>();
    private static HttpServer server;

    static synchronized SharedPreferences reset(String token) throws IOException {
        // Created once per JVM and kept across tests; port 0 lets the system choose a free port,
        // which is read back below for the URL.
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                requests.put(path, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String reply = replies.getOrDefault(path, "404 {}");
                // Reply strings must be at least four characters long: "404 {}" gives status 404
                // and body "{}".
                byte[] body = reply.substring(4).getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(Integer.parseInt(reply.substring(0, 3)), body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
        }
        // Drops the previous test's replies, leaving only the default update check; any other
        // unset path answers 404 {}.
        replies.clear();
        replies.put("/api/app/latest", "200 {\"ok\":true}");
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("ai_model_config", 0);
        // commit writes synchronously, so the values are stored before reset returns.
        prefs.edit().clear()
                .putString("license_server_url", "http://127.0.0.1:" + server.getAddress().getPort())
                .putString("auth_token", token)
                .commit();
        return prefs;
    }

    static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Checks at most 502 times with 20 ms sleeps, about ten seconds, and idles the main looper
        // each round so posted work can run.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i > 500) throw new AssertionError("timed out");
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The text views under the root, in order. */
    static List<TextView> textViews(View root) {
        List<TextView> found = new ArrayList<>();
        // Walks depth-first, listing a parent before its children.
        if (root instanceof TextView) found.add((TextView) root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            found.addAll(textViews(((ViewGroup) root).getChildAt(i)));
        }
        return found;
    }

    static String texts(View root) {
        String texts = "";
        for (TextView view : textViews(root)) texts += view.getText() + "\n";
        return texts;
    }

    static TextView find(View root, String text) {
        // contentEquals accepts any CharSequence, so styled text matches on its characters alone;
        // the first match wins.
        for (TextView view : textViews(root)) if (text.contentEquals(view.getText())) return view;
        return null;
    }

    static void click(MainActivity activity, String text) {
        // A text that is not found makes find return null, so this throws NullPointerException.
        find(activity.getWindow().getDecorView(), text).performClick();
    }

    /** MainActivity's status line, its first text view. */
    static String status(MainActivity activity) {
        return textViews(activity.findViewById(android.R.id.content)).get(0).getText().toString();
    }
}
