package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;

import kr.ixletia.app.dev.MelnofenMessagingService;
import kr.ixletia.app.dev.PushSupport;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: runs the app as a device would, on Robolectric with the host side up (Host), and
 * prints what came of the launch. `mvn -q test -Dtest=Start` runs it; the test command does not.
 * The launcher activity is the one the manifest names; the push token is handed in through the
 * messaging service as FCM does on a device (no FCM server is reached from here).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void launch() throws Exception {
        Host.up();
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity main = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
        System.out.println("launched: " + main.getClass().getName());
        Intent opened = shadowOf(main).getNextStartedActivity();
        Robolectric.buildService(MelnofenMessagingService.class).create().get().onNewToken("fcm-token-" + Long.toHexString(System.nanoTime()));
        for (long end = System.currentTimeMillis() + 15_000; !PushSupport.status(app).getBoolean("registered") && System.currentTimeMillis() < end; ) Thread.sleep(20);
        JSONObject state = PushSupport.read(app);
        System.out.println("push status: " + PushSupport.status(app));
        System.out.println("backend registered device " + state.getString("device_id") + " to account " + Host.backend().device(state.getString("device_id")).optString("account", "(none)"));
        Activity trade = Robolectric.buildActivity(Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class), opened).setup().get();
        System.out.println("trade screen: " + trade.getClass().getName() + " symbol=" + opened.getStringExtra("symbol") + " scope=" + (opened.hasExtra("scope") ? opened.getStringExtra("scope") : "guest"));
        WebView web = (WebView) ((ViewGroup) ((ViewGroup) trade.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        String url = shadowOf(web).getLastLoadedUrl();
        WebResourceResponse page = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, Host.webRequest("GET", url));
        String html = new String(page.getData().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println("page loaded: " + url + " (" + page.getMimeType() + ", " + html.substring(html.indexOf("<title>"), html.indexOf("</title>") + 8) + ")");
        shadowOf(Looper.getMainLooper()).idle();
    }
}
