/*
 * Builds the trade activity under Robolectric from an intent, finds its WebView and the bridge
 * object registered on it as "TradeNative", and lets tests call that bridge as the page would. Two
 * shadows record what the Robolectric defaults drop: every evaluated script and the name of every
 * print job. request() tags each call with a per-screen id, then polls the recorded scripts for
 * the matching window.nativeResult call, idling the main looper between looks.
 */
package kr.melnofen.trade.preview;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Test helper: the trade screen built by Robolectric from an intent and driven through its bridge. */
final class Screen {
    /** Keeps every script the screen evaluates (ShadowWebView keeps only the last); set in robolectric.properties. */
    @Implements(WebView.class)
    public static class Recorder extends ShadowWebView {
        /**
         * Static and shared by every screen in the JVM, so the Screen constructor clears it before
         * each activity is built.
         */
        static final List<String> scripts = new CopyOnWriteArrayList<>();

        @Implementation @Override protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            // Still delegates, so the stock shadow's record of the last script stays correct for
            // other assertions.
            super.evaluateJavascript(script, callback);
        }
    }

    /** Keeps the names of the print jobs started (Robolectric has no print service); set in robolectric.properties. */
    @Implements(PrintManager.class)
    public static class Printer {
        static final List<String> jobs = new CopyOnWriteArrayList<>();

        @Implementation protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            jobs.add(name);
            // Callers get null instead of a PrintJob, so nothing can query the job's state.
            return null;
        }
    }

    /**
     * Default scope for Screen(); tests that need another stored scope, or the empty one, build
     * their own intent.
     */
    static final String SCOPE = "abcdefghijABCDEFGHIJ0123456789_-abcdefghijk";
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebView web;
    final MainActivity.Bridge bridge;
    private int count;

    static Intent intent(String symbol, String scope) {
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("symbol", symbol).putExtra("longColor", "#22AA55").putExtra("shortColor", "#DD3344").putExtra("scope", scope);
    }

    Screen(Intent intent) {
        Recorder.scripts.clear();
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The WebView is taken as the first child of the first child of the content view. When
        // setup finishes the activity, as it does for bad extras, web and bridge stay null and
        // only activity is usable.
        web = activity.isFinishing() ? null : (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        bridge = web == null ? null : (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("TradeNative");
    }

    Screen() { this(intent("BTC-USDT", SCOPE)); }

    /** Sends one bridge request and waits for the answer the page would get. */
    JSONObject request(String path, Object body) throws Exception {
        // Ids restart at q1 on each Screen; the clear in the constructor keeps an earlier screen's
        // q1 answer from matching.
        String id = "q" + ++count;
        String prefix = "window.nativeResult(" + JSONObject.quote(id) + ",";
        bridge.request(id, path, body.toString());
        // Polls for at most 30 seconds. Each pass runs posted main-looper work, which may include
        // the answer's evaluateJavascript, then sleeps 5 ms.
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            // An answer looks like window.nativeResult("q3",{...}); so the JSON is what lies
            // between the prefix and the last two characters.
            for (String script : Recorder.scripts) if (script.startsWith(prefix)) return new JSONObject(script.substring(prefix.length(), script.length() - 2));
        }
        throw new AssertionError("no answer to " + path);
    }

    /**
     * Runs the activity back down through pause, stop and destroy, in that order.
     */
    void close() { controller.pause().stop().destroy(); }
}
