package kr.ixletia.app.dev;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The launcher. Sets up push (Firebase, channels, token, backend sync) and opens the trade screen,
 * on BTC-USDT for a plain launch or on the symbol of a tapped notification.
 */
public final class MainActivity extends Activity {
    private static final String OPEN_COIN = "kr.ixletia.app.dev.OPEN_COIN";
    private static final String LONG_COLOR = "#22AA55", SHORT_COLOR = "#DD3344";
    /**
     * The running launcher, so a new push token can queue a sync.
     */
    public static WeakReference<MainActivity> pushActivity = new WeakReference<>(null);
    private static final ExecutorService sync = Executors.newSingleThreadExecutor();

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        pushActivity = new WeakReference<>(this);
        // The default app is built from the app's own google-services strings when none exists.
        if (FirebaseApp.getApps(this).isEmpty()) FirebaseApp.initializeApp(this, new FirebaseOptions.Builder().setApplicationId(getString(R.string.google_app_id)).setApiKey(getString(R.string.google_api_key)).setGcmSenderId(getString(R.string.gcm_defaultSenderId)).setProjectId(getString(R.string.project_id)).setStorageBucket(getString(R.string.google_storage_bucket)).build());
        PushSupport.channel(this);
        FcmHooks.refresh(this);
        syncPushLater();
        open(getIntent(), !OPEN_COIN.equals(getIntent().getAction()));
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        open(intent, false);
    }

    /**
     * OPEN_COIN opens its symbol ("BTCUSDT" becomes "BTC-USDT") with the notification's entry
     * context; a plain launch opens BTC-USDT; anything else opens nothing. The scope is derived from
     * the stored principal as TradePositionAlarm derives it, and left out (guest) while there is none.
     */
    private void open(Intent intent, boolean launch) {
        String symbol = intent.getStringExtra("symbol");
        boolean coin = OPEN_COIN.equals(intent.getAction()) && symbol != null && symbol.matches("[A-Z0-9]{1,20}USDT");
        if (!coin && !launch) return;
        Intent trade = new Intent(this, kr.melnofen.trade.preview.MainActivity.class)
            .putExtra("symbol", coin ? symbol.substring(0, symbol.length() - 4) + "-USDT" : "BTC-USDT")
            .putExtra("longColor", LONG_COLOR).putExtra("shortColor", SHORT_COLOR);
        if (coin) trade.putExtra("entryContext", intent.getStringExtra("trade_context"));
        try {
            String principal = PushSupport.identity(this).optString("principal");
            if (!principal.isEmpty()) trade.putExtra("scope", Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(principal.getBytes(StandardCharsets.UTF_8)), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));
        } catch (Exception ignored) {
        }
        startActivity(trade);
    }

    /**
     * Sends the push state to the backend off the main thread and records its answer: the account
     * the device is registered to and the receipts it acknowledged. Nothing is sent before a token
     * exists, and a failed sync leaves the state as it was.
     */
    public void syncPushLater() {
        Context context = getApplicationContext();
        sync.execute(() -> {
            try {
                JSONObject value = PushSupport.identity(context);
                String token = value.optString("token");
                if (token.isEmpty()) return;
                JSONArray receipts = value.optJSONArray("receipts");
                JSONObject body = new JSONObject().put("device_id", value.getString("device_id")).put("device_secret", value.getString("device_secret")).put("token", token).put("allowed", PushSupport.allowed(context)).put("receipts", receipts == null ? new JSONArray() : receipts);
                JSONObject answer = request("POST", AppEndpoint.BASE + "/mobile/push/register", body.toString());
                if (answer.getInt("status") != 200) return;
                JSONObject data = answer.getJSONObject("data");
                PushSupport.registered(context, token, data.getString("account"));
                Set<String> received = new HashSet<>();
                JSONArray ids = data.optJSONArray("received");
                if (ids != null) for (int index = 0; index < ids.length(); index++) received.add(ids.getString(index));
                PushSupport.acknowledged(context, received);
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * The trade screen's strategy documents, kept by the backend per scope and path. Answers
     * {"status", "data"}, data being the backend's JSON body, its error included.
     */
    public static JSONObject tradeFeature(String scope, String method, String path, String body) throws Exception {
        if (!method.matches("GET|POST") || !path.matches("(/[a-z0-9_-]{1,40}){1,4}")) throw new Exception("STRATEGY_REQUEST_INVALID");
        return request(method, AppEndpoint.BASE + "/mobile/strategy" + path + "?scope=" + (scope.isEmpty() ? "guest" : scope), "POST".equals(method) ? body : null);
    }

    /**
     * One JSON request to the backend. Redirects are not followed, both timeouts are 8 s and
     * bodies over 256 KiB are refused; an error status still returns its body.
     */
    private static JSONObject request(String method, String url, String body) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false); c.setConnectTimeout(8000); c.setReadTimeout(8000); c.setRequestMethod(method);
        try {
            if (body != null) {
                byte[] raw = body.getBytes(StandardCharsets.UTF_8);
                c.setDoOutput(true); c.setRequestProperty("Content-Type", "application/json"); c.setFixedLengthStreamingMode(raw.length);
                try (OutputStream out = c.getOutputStream()) { out.write(raw); }
            }
            int status = c.getResponseCode();
            try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[4096];
                for (int n; in != null && (n = in.read(chunk)) != -1; ) { if (out.size() + n > 262144) throw new Exception("RESPONSE_TOO_LARGE"); out.write(chunk, 0, n); }
                return new JSONObject().put("status", status).put("data", out.size() == 0 ? new JSONObject() : new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8)));
            }
        } finally { c.disconnect(); }
    }
}
