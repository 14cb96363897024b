package kr.ixletia.app.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;

import com.google.firebase.messaging.RemoteMessage;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;

import kr.melnofen.trade.preview.DeviceCredentials;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Exchange;
import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private Application app;
    private MelnofenMessagingService service;

    @Before public void host() throws Exception {
        Host.up();
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(MelnofenMessagingService.class).create().get();
    }

    private List<Notification> shown() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    public static RemoteMessage signal(String eventId, String symbol, String... more) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("event_id", eventId).addData("symbol", symbol).addData("title", "BTC").addData("body", "signal");
        for (int i = 0; i < more.length; i += 2) builder.addData(more[i], more[i + 1]);
        return builder.build();
    }

    @Test public void newTokenIsStoredEncryptedAndAChangeResetsRegistered() throws Exception {
        service.onNewToken("token-one");
        assertEquals("token-one", PushSupport.read(app).getString("token"));
        assertFalse(app.getSharedPreferences("push_installation", Context.MODE_PRIVATE).getString("cipher", "").isEmpty());
        assertFalse(app.getSharedPreferences("push_installation", Context.MODE_PRIVATE).getAll().toString().contains("token-one"));
        PushSupport.registered(app, "token-one", "member");
        service.onNewToken("token-one");
        assertTrue(PushSupport.read(app).getBoolean("registered"));
        service.onNewToken("token-two");
        assertFalse(PushSupport.read(app).getBoolean("registered"));
    }

    @Test public void signalIsShownOnceOnItsDirectionChannel() {
        service.onMessageReceived(signal("1001", "BTCUSDT", "direction", "LONG"));
        assertEquals(1, shown().size());
        assertEquals("melnofen_long_v4_023_default", shown().get(0).getChannelId());
        service.onMessageReceived(signal("1001", "BTCUSDT", "direction", "LONG"));
        service.onMessageReceived(signal("10x1", "BTCUSDT", "direction", "LONG"));
        service.onMessageReceived(signal("1002", "ETHUSDT", "trade_strategy", "rise", "event_at", Long.toString(System.currentTimeMillis() / 1000)));
        assertEquals(1, shown().size());
        service.onMessageReceived(signal("1003", "ETHUSDT", "signal_direction", "SS", "alarm_tone", "4"));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("melnofen_custom_tone_4_v1_023", shadowOf(manager).getNotification("melnofen-event-1003", 0).getChannelId());
        service.onMessageReceived(signal("1004", "BTCUSDT", "direction", "SELL"));
        assertEquals("melnofen_short_v4_023_default", shadowOf(manager).getNotification("melnofen-event-1004", 0).getChannelId());
    }

    @Test public void soundModesPreviewsAndStatus() throws Exception {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        PushSupport.setSoundMode(app, "dedicated");
        assertEquals("dedicated", PushSupport.soundMode(app));
        assertEquals(Uri.parse("android.resource://kr.ixletia.app.dev/" + R.raw.melnofen_short), manager.getNotificationChannel("melnofen_short_v4_023_dedicated").getSound());
        assertThrows(IllegalArgumentException.class, () -> PushSupport.setSoundMode(app, "loud"));
        JSONObject played = PushSupport.preview(app, "GOLDEN_CROSS");
        assertTrue(played.getBoolean("played"));
        assertEquals("long", played.getString("kind"));
        assertEquals(3, PushSupport.previewTone(app, PushSupport.toneNumber("3")).getInt("tone"));
        assertThrows(IllegalArgumentException.class, () -> PushSupport.previewTone(app, 7));
        PushSupport.setSoundMode(app, "silent");
        assertNull(manager.getNotificationChannel("melnofen_neutral_v4_023_silent").getSound());
        assertThrows(IllegalStateException.class, () -> PushSupport.preview(app, "SHORT"));
        JSONObject status = PushSupport.status(app);
        assertEquals("silent", status.getString("sound_mode"));
        assertEquals(7, status.getInt("media_volume"));
        assertTrue(status.getBoolean("configured"));
        assertFalse(status.getBoolean("registered"));
    }

    @Test public void showKeepsEveryReceiptAndTheLast200EventIds() throws Exception {
        for (int id = 1; id <= 205; id++) PushSupport.show(app, Integer.toString(id), "BTCUSDT", "t", "b");
        PushSupport.show(app, "206", "BTC", "t", "b");
        JSONObject state = PushSupport.read(app);
        JSONArray seen = state.getJSONArray("seen");
        assertEquals(200, seen.length());
        assertEquals("6", seen.getString(0));
        assertEquals(205, state.getJSONArray("receipts").length());
        PushSupport.show(app, "3", "", "t", "b");
        assertEquals(206, PushSupport.read(app).getJSONArray("receipts").length());
    }

    @Test public void entryContextKeepsOnlyCleanFields() throws Exception {
        assertEquals("manual", EntryContext.clean("{\"symbol\":\"ETHUSDT\",\"strategy\":\"shiba\",\"source\":\"notification\"}", "BTCUSDT").getString("strategy"));
        assertEquals("manual", EntryContext.clean("{\"strategy\":\"moon\",\"source\":\"notification\"}", "BTCUSDT").getString("strategy"));
        JSONObject clean = EntryContext.clean("{\"strategy\":\"six\",\"source\":\"candidate\",\"eventId\":\"12a\",\"direction\":\"long\",\"signal\":\"L4\",\"reason\":\"cross\\u0007ed\"}", "BTCUSDT");
        assertEquals("six", clean.getString("strategy"));
        assertFalse(clean.has("eventId"));
        assertFalse(clean.has("signal"));
        assertEquals("LONG", clean.getString("direction"));
        assertEquals("crossed", clean.getString("reason"));
        StringBuilder reason = new StringBuilder();
        for (int i = 0; i < 121; i++) reason.append('r');
        assertFalse(EntryContext.clean("{\"strategy\":\"six\",\"source\":\"candidate\",\"reason\":\"" + reason + "\"}", "BTCUSDT").has("reason"));
    }

    @Test public void aReleasedSymbolRefusesSignalsOlderThanItsRelease() throws Exception {
        PushSupport.registered(app, "token", "member-resume");
        String hash = Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest("member-resume".getBytes(StandardCharsets.UTF_8)));
        new DeviceCredentials(app, hash).save(Exchange.TRADING.key, Exchange.TRADING.secret, Exchange.TRADING.uid);
        TradePositionAlarm.track(app, hash, new JSONArray().put(new JSONObject().put("symbol", "ETH-USDT").put("positionAmt", "1")));
        long now = System.currentTimeMillis() / 1000;
        assertFalse(TradePositionAlarm.allow(app, "ETH-USDT", Long.toString(now - 60)));
        assertTrue(new JSONObject(app.getSharedPreferences("trade-alarm-positions-" + hash, Context.MODE_PRIVATE).getString("resumed", "{}")).has("ETHUSDT"));
        assertTrue(TradePositionAlarm.allow(app, "ETH-USDT", Long.toString(now + 5)));
        assertFalse(TradePositionAlarm.allow(app, "ETH-USDT", Long.toString(now + 60)));
    }
}
