/*
 * Robolectric tests for the launcher. A plain launch should create the notification channels and
 * open the trade screen on BTC-USDT with no scope. A new push token should drive a backend sync
 * that records the registered account. A tapped notification should reopen the trade screen with
 * its symbol, its entry context and a SHA-256 scope of the stored principal. Each test first
 * brings up the stub host so the launcher's backend calls are answered.
 */
package kr.ixletia.app.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.Host;
import stubs.SignIn;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private Application app;

    @Before public void host() throws Exception {
        Host.up();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Builds the activity from the package's own launch intent. Its action is not OPEN_COIN, so
     * onCreate treats it as a plain launch, and setup drives it through create, start and resume.
     */
    private ActivityController<MainActivity> launch() {
        return Robolectric.buildActivity(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
    }

    @Test public void launchMakesChannelsAndOpensTheTradeScreenOnBitcoin() throws Exception {
        ActivityController<MainActivity> launched = launch();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel("melnofen_alerts"));
        assertNotNull(manager.getNotificationChannel("melnofen_long_v4_023_default"));
        Intent trade = shadowOf(launched.get()).getNextStartedActivity();
        assertEquals(kr.melnofen.trade.preview.MainActivity.class.getName(), trade.getComponent().getClassName());
        assertEquals("BTC-USDT", trade.getStringExtra("symbol"));
        // No principal is stored yet, so open leaves the scope out and the trade screen runs as
        // guest.
        assertFalse(trade.hasExtra("scope"));
        // FcmHooks.remove runs against the Firebase app the launch made.
        FcmHooks.remove(launched.get());
    }

    @Test public void newTokenSyncsWithTheBackend() throws Exception {
        launch();
        PushSupport.show(app, "2001", "BTCUSDT", "t", "b");
        Robolectric.buildService(MelnofenMessagingService.class).create().get().onNewToken("token-sync");
        // syncPushLater runs on a single background executor, so the test polls the registered
        // flag every 20 ms for up to 15 s instead of asserting at once.
        for (long end = System.currentTimeMillis() + 15_000; !PushSupport.status(app).getBoolean("registered") && System.currentTimeMillis() < end; ) Thread.sleep(20);
        JSONObject state = PushSupport.read(app);
        assertTrue(PushSupport.status(app).getBoolean("registered"));
        assertEquals(SignIn.MEMBER, state.getString("principal"));
        // The receipt written by show went out in the sync body, and the test expects the stored
        // list to be empty once the backend's answer is recorded.
        assertEquals(0, state.getJSONArray("receipts").length());
        assertEquals("token-sync", Host.backend().device(state.getString("device_id")).getString("token"));
    }

    @Test public void tappedNotificationOpensItsSymbolWithScopeAndContext() throws Exception {
        // Storing a token and marking it registered for SignIn.MEMBER gives the launcher a
        // principal to hash into the scope.
        PushSupport.token(app, "token-tap");
        PushSupport.registered(app, "token-tap", SignIn.MEMBER);
        ActivityController<MainActivity> launched = launch();
        // Drains the BTC-USDT screen started by the plain launch, so the next check sees only the
        // activity the tap starts.
        shadowOf(launched.get()).getNextStartedActivity();
        String context = "{\"source\":\"notification\",\"strategy\":\"shiba\",\"eventId\":\"3001\"}";
        Robolectric.buildService(MelnofenMessagingService.class).create().get().onMessageReceived(PushTest.signal("3001", "BTCUSDT", "direction", "LONG", "entry_context", context));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The saved intent behind the notification's content intent is what a tap delivers; the
        // notification is found by its tag, melnofen-event- plus the event id.
        Intent tapped = shadowOf(shadowOf(manager).getNotification("melnofen-event-3001", 0).contentIntent).getSavedIntent();
        launched.newIntent(tapped);
        shadowOf(Looper.getMainLooper()).idle();
        Intent trade = shadowOf(launched.get()).getNextStartedActivity();
        assertEquals("BTC-USDT", trade.getStringExtra("symbol"));
        assertEquals(context, trade.getStringExtra("entryContext"));
        // Recomputed with java.util.Base64 URL-safe without padding, which gives the same text as
        // android.util.Base64 with URL_SAFE, NO_WRAP and NO_PADDING in MainActivity.open.
        String scope = Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(SignIn.MEMBER.getBytes(StandardCharsets.UTF_8)));
        assertEquals(scope, trade.getStringExtra("scope"));
        // Without a symbol, the OPEN_COIN intent fails the symbol check, and onNewIntent passes
        // launch as false, so no activity starts.
        Intent bare = new Intent(tapped);
        bare.removeExtra("symbol");
        launched.newIntent(bare);
        assertNull(shadowOf(launched.get()).getNextStartedActivity());
    }
}
