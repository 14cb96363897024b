/*
 * Sends GET reads and a small set of POST writes to the exchange's HTTPS API. Before any network
 * use, each request must pass an endpoint allowlist, a write switch fixed at construction and
 * input format checks. Non-public paths get recvWindow and a timestamp shifted by clockOffsetMs,
 * which synchronizeClock sets from server time, and are then sorted into a canonical string and
 * HMAC-SHA256 signed. History reads are paced through the static readSlots map, and a middle-line
 * GET is answered from the snapshot stored by setMiddleLine.
 */
package kr.melnofen.trade.preview;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import org.json.JSONObject;

public final class TradeHttp implements TradeGateway {
  /**
   * Maps each paced history path to the earliest monotonic millisecond its next request may start;
   * being static, the spacing is shared by every instance in the process.
   */
  private static final Map<String, Long> readSlots = new HashMap<>();
  /**
   * Server time minus local time in milliseconds, added to every signed timestamp; it is zero
   * until synchronizeClock succeeds.
   */
  private long clockOffsetMs = 0L;
  private char[] key, secret;

  public TradeHttp(String key, String secret) { this(key, secret, true); }

  /**
   * Estimates server time at the midpoint of the round trip: with before 1000, after 1200 and
   * serverTime 1500, the offset becomes 1500 - 1100 = 400. On any failure the old offset is kept
   * and false is returned.
   */
  public boolean synchronizeClock() {
    try { long before = System.currentTimeMillis(); JSONObject r = (JSONObject) call("GET", "/openApi/swap/v2/server/time", new JSONObject()); long after = System.currentTimeMillis(); clockOffsetMs = r.getLong("serverTime") - (before + (after - before) / 2L); return true; }
    catch (Exception e) { return false; }
  }

  /**
   * Overwrites both credential arrays with NUL characters in place; their lengths do not change.
   */
  public void clear() { Arrays.fill(key, '\0'); Arrays.fill(secret, '\0'); }

  /**
   * Public paths are sent unsigned and without the API key header.
   */
  public static boolean isPublic(String p) { return Arrays.asList("/openApi/swap/v2/server/time", "/openApi/swap/v2/quote/contracts", "/openApi/swap/v2/quote/price", "/openApi/swap/v2/quote/premiumIndex", "/openApi/swap/v3/quote/klines").contains(p); }
  /**
   * The GET allowlist is the public market paths plus these account and trade read paths; call
   * rejects any other GET path.
   */
  public static boolean readAllowed(String p) { return isPublic(p) || Arrays.asList("/openApi/account/v1/uid", "/openApi/v1/account/apiPermissions", "/openApi/v1/account/apiRestrictions", "/openApi/swap/v3/user/balance", "/openApi/swap/v2/user/positions", "/openApi/swap/v1/positionSide/dual", "/openApi/swap/v2/trade/leverage", "/openApi/swap/v2/trade/order", "/openApi/swap/v2/trade/openOrders", "/openApi/swap/v2/trade/allFillOrders", "/openApi/swap/v2/trade/fillHistory", "/openApi/swap/v2/trade/allOrders", "/openApi/swap/v2/user/income").contains(p); }

  /**
   * Sorts keys with a TreeMap and joins raw key=value pairs with '&', without encoding, so {b:2,
   * a:1} gives a=1&b=2; the signature is computed over this form.
   */
  public static String canonical(JSONObject params) throws Exception {
    TreeMap<String, String> map = new TreeMap<>(); Iterator<String> it = params.keys(); while (it.hasNext()) { String k = it.next(); map.put(k, params.get(k).toString()); }
    StringBuilder b = new StringBuilder(); for (Map.Entry<String, String> e : map.entrySet()) { if (b.length() > 0) b.append('&'); b.append(e.getKey()).append('=').append(e.getValue()); } return b.toString();
  }

  /**
   * Returns the lowercase hex HMAC-SHA256 of the canonical string, keyed with the secret's UTF-8
   * bytes; two digits per byte gives 64 characters.
   */
  public static String signature(String canonical, char[] secret) throws Exception { Mac mac = Mac.getInstance("HmacSHA256"); mac.init(new SecretKeySpec(new String(secret).getBytes(StandardCharsets.UTF_8), "HmacSHA256")); StringBuilder b = new StringBuilder(); for (byte x : mac.doFinal(canonical.getBytes(StandardCharsets.UTF_8))) b.append(String.format(Locale.ROOT, "%02x", x & 255)); return b.toString(); }

  // History endpoints are spaced 300 ms apart per path; the slot is reserved under the lock, the wait happens outside it.
  private static void paceHistory(String path) throws InterruptedException {
    if (!path.endsWith("/allFillOrders") && !path.endsWith("/allOrders") && !path.endsWith("/fillHistory")) return;
    long wait;
    synchronized (readSlots) {
      // Two calls at t=1000 on an idle path get slots 1000 and 1300, so the second sleeps 300 ms
      // and the next slot becomes 1600; nanoTime keeps wall-clock changes out of the spacing.
      long nowMs = System.nanoTime() / 1_000_000L, slot = Math.max(nowMs, readSlots.getOrDefault(path, 0L)); readSlots.put(path, slot + 300L); wait = slot - nowMs;
    }
    if (wait > 0L) Thread.sleep(wait);
  }

  public static Object decodeResponse(String path, JSONObject response) throws Exception {
    // A numeric code of 0 returns data, and any other number throws with that code appended;
    // responses without a numeric code are accepted only for the two account paths below, and
    // every other shape throws RESPONSE_INVALID.
    Object rawCode = response.opt("code"); if (rawCode instanceof Number) { Number code = (Number) rawCode; if (code.longValue() != 0L) throw new Exception("BINGX_" + code.longValue()); return response.get("data"); }
    if ("/openApi/v1/account/apiPermissions".equals(path) && response.optJSONArray("permissions") != null) return new JSONObject().put("permissions", response.getJSONArray("permissions"));
    // Needs a non-null PermissionChecks.flag result for enableReading, then copies only those of
    // the five listed fields that are present.
    if ("/openApi/v1/account/apiRestrictions".equals(path) && PermissionChecks.flag(response.opt("enableReading")) != null) { JSONObject safe = new JSONObject(); for (String field : new String[] { "enableReading", "enableFutures", "enableWithdrawals", "enableInternalTransfer", "permitsUniversalTransfer" }) if (response.has(field)) safe.put(field, response.get(field)); return safe; }
    throw new Exception("RESPONSE_INVALID");
  }

  @Override
  public Object call(String method, String path, JSONObject params) throws Exception {
    if ("GET".equals(method) && "/dreamtrade/market/middle-line".equals(path)) {
      // The requested symbol must equal the snapshot's, and a copy is returned so callers cannot
      // alter the stored snapshot.
      if (middleLine == null || !params.optString("symbol").equals(middleLine.optString("symbol"))) throw new Exception("MIDDLE_LINE_UNAVAILABLE");
      return new JSONObject(middleLine.toString());
    }
    boolean read = "GET".equals(method);
    // A GET must be on the read allowlist; the only other method accepted is POST to the order or
    // leverage path.
    if (read ? !readAllowed(path) : !("POST".equals(method) && Arrays.asList("/openApi/swap/v2/trade/order", "/openApi/swap/v2/trade/leverage").contains(path))) throw new Exception("ENDPOINT_DENIED");
    // Writes are refused before any input checks when writesEnabled is false.
    if (!read && !writesEnabled) throw new Exception("LIVE_LOCKED");
    if (!read) {
      // The symbol must be one to twenty uppercase letters or digits followed by -USDT, as in
      // BTC-USDT.
      if (!params.optString("symbol").matches("[A-Z0-9]{1,20}-USDT")) throw new Exception("SYMBOL_INVALID");
      if (path.endsWith("/order")) {
        // Orders must be MARKET, with a dt- client id of 16 to 37 lowercase letters or digits, and
        // a known side and position side.
        if (!(params.optString("clientOrderId").matches("dt-[a-z0-9]{16,37}") && "MARKET".equals(params.optString("type")) && Arrays.asList("BUY", "SELL").contains(params.optString("side")) && Arrays.asList("LONG", "SHORT", "BOTH").contains(params.optString("positionSide")))) throw new Exception("ORDER_INPUT_INVALID");
        ManualTrade.positive(params.get("quantity"));
      } else if (!(Arrays.asList("LONG", "SHORT", "BOTH").contains(params.optString("side")) && params.getInt("leverage") > 0)) throw new Exception("LEVERAGE_INPUT_INVALID");
    }
    // Pacing runs after validation, so rejected requests never reserve a slot.
    if (read) paceHistory(path);
    // The copy keeps recvWindow and timestamp out of the caller's params; a signed call needs a
    // key and a secret of at least 8 characters each.
    JSONObject signed = new JSONObject(params.toString()); boolean marketData = isPublic(path); if (!marketData) { if (key.length < 8 || secret.length < 8) throw new Exception("IDENTITY_REQUIRED"); signed.put("recvWindow", 5000).put("timestamp", System.currentTimeMillis() + clockOffsetMs); }
    // Splitting on the first '=' keeps any later '=' inside the value, and each value is
    // URL-encoded with spaces sent as %20.
    String canonical = canonical(signed), signature = marketData ? null : signature(canonical, secret); StringBuilder query = new StringBuilder(); for (String part : canonical.split("&")) if (!part.isEmpty()) { int split = part.indexOf('='); if (query.length() > 0) query.append('&'); query.append(part, 0, split).append('=').append(URLEncoder.encode(part.substring(split + 1), "UTF-8").replace("+", "%20")); } if (signature != null) query.append("&signature=").append(signature);
    // Redirects are not followed, connect and read each time out after 8 seconds, and only signed
    // calls send the API key header.
    HttpsURLConnection c = (HttpsURLConnection) new URL("https://open-api.bingx.com" + path + "?" + query).openConnection(); c.setRequestMethod(method); c.setInstanceFollowRedirects(false); c.setConnectTimeout(8000); c.setReadTimeout(8000); c.setRequestProperty("X-SOURCE-KEY", "BX-AI-SKILL"); if (!marketData) c.setRequestProperty("X-BX-APIKEY", new String(key));
    // A status other than 200 throws HTTP_ plus the status; the body is read in 4 KB chunks and
    // the read stops once it would pass 2,097,152 bytes.
    try { int s = c.getResponseCode(); if (s != 200) throw new Exception("HTTP_" + s); try (InputStream in = c.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) { byte[] b = new byte[4096]; for (int n; (n = in.read(b)) != -1; ) { if (out.size() + n > 2_097_152) throw new Exception("RESPONSE_TOO_LARGE"); out.write(b, 0, n); } JSONObject env = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8)); return decodeResponse(path, env); } }
    catch (SocketTimeoutException e) { throw new Exception("NETWORK_TIMEOUT"); }
    catch (UnknownHostException e) { throw new Exception("DNS_UNAVAILABLE"); }
    catch (SSLException e) { throw new Exception("TLS_CONNECTION_FAILED"); }
    catch (IOException e) { throw new Exception("NETWORK_UNAVAILABLE"); }
    finally { c.disconnect(); }
  }

  /**
   * Fixed at construction; when false, every POST is refused with LIVE_LOCKED.
   */
  private final boolean writesEnabled;
  public TradeHttp(String key, String secret, boolean writesEnabled) { this.writesEnabled = writesEnabled; this.key = key.toCharArray(); this.secret = secret.toCharArray(); }
  /**
   * Snapshot for the middle-line path; it is null until setMiddleLine is called.
   */
  private JSONObject middleLine;
  /**
   * Stores a copy made through JSON text, so later changes to the argument do not reach it.
   */
  public void setMiddleLine(JSONObject line) throws Exception { middleLine = new JSONObject(line.toString()); }
}
