/*
 * Prepares, sends, tracks and accounts for market orders on USDT-margined perpetual swap symbols,
 * keeping every step as a JSON record in a TradeStore. prepare checks a request against a fresh
 * account and market snapshot and stores a PREPARED record holding the exact order parameters and
 * the stop-loss and take-profit prices. cancel discards that record; submit rechecks it within 60
 * seconds, sets leverage, posts the order and hands off to reconcile, which queries the exchange
 * and moves the record through states such as ACKNOWLEDGED, FILLED or PROTECTION_UNVERIFIED.
 * journal reconciles pending records, pulls fill and funding history in bounded windows, links
 * closes made by protection orders or outside these records, and stores a running summary that the
 * next call reuses. Public methods are synchronized on the instance, and the configured uid is
 * checked against the account endpoint before account data is read.
 */
package kr.melnofen.trade.preview;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All mutable state lives in the store, so the final fields are the only instance state;
 * synchronized methods keep one instance's prepare, submit, reconcile and journal from
 * interleaving reads and writes of the same records.
 */
public final class ManualTrade {
    /**
     * Every exchange request and the middle-line lookup go through call(method, path, params); its
     * exceptions carry the codes that submit and safeReadError inspect.
     */
    private final TradeGateway gateway;
    /**
     * Holds order records under their id, plus "journal:<uid>", "fill-history-meta:<uid>" and
     * "journal-order:<uid>:<orderId>" entries; prepare and journal scan store.all() and skip
     * entries whose uid or id does not fit.
     */
    private final TradeStore store;
    private final String uid;
    /**
     * Gates only submit; prepare still builds records and copies this flag into them as
     * orders_enabled.
     */
    private final boolean enabled;
    private final boolean demo;
    /**
     * No argument is checked here; the uid is validated lazily by verifyUid on the first call that
     * reads account data.
     */
    public ManualTrade(TradeGateway gateway, TradeStore store, String uid, boolean enabled, boolean demo) { this.gateway = gateway; this.store = store; this.uid = uid; this.enabled = enabled; this.demo = demo; }
    /**
     * Any failure, including a value whose toString is not a decimal or a null value, is rethrown
     * as NUMBER_INVALID; magnitudes above 1E30 are refused, so "12.5" passes and "2E31" fails.
     */
    static BigDecimal toNumber(Object value) throws Exception { try { BigDecimal n = new BigDecimal(value.toString()); if (n.abs().compareTo(new BigDecimal("1E30")) > 0) throw new Exception(); return n; } catch (Exception e) { throw new Exception("NUMBER_INVALID"); } }
    /**
     * Zero counts as invalid: "0" and "-1" both end in POSITIVE_REQUIRED, while an unparsable
     * value still fails earlier as NUMBER_INVALID.
     */
    static BigDecimal positive(Object value) throws Exception { BigDecimal n = toNumber(value); if (n.signum() <= 0) throw new Exception("POSITIVE_REQUIRED"); return n; }
    /**
     * Accepts 1 to 20 uppercase letters or digits followed by "-USDT", so "BTC-USDT" passes and
     * "btc-USDT" or "BTC-USDC" fail; the value is returned unchanged.
     */
    static String symbol(String symbol) throws Exception { if (!symbol.matches("[A-Z0-9]{1,20}-USDT")) throw new Exception("SYMBOL_INVALID"); return symbol; }
    private Object get(String path, JSONObject query) throws Exception { return gateway.call("GET", path, query); }
    /**
     * A JSONArray, a string or null all become RESPONSE_INVALID, so callers can read fields
     * without further type checks.
     */
    private JSONObject asObject(Object value) throws Exception { if (!(value instanceof JSONObject)) throw new Exception("RESPONSE_INVALID"); return (JSONObject) value; }
    /**
     * Keys are tried in this order and the first array wins. A single balance entry (one with a
     * string asset) or a lone balance object becomes a one-element array.
     */
    static JSONArray rows(Object value) throws Exception { if (value instanceof JSONArray) return (JSONArray) value; if (value instanceof JSONObject) { if (((JSONObject) value).opt("asset") instanceof String) return new JSONArray().put(value); for (String key : new String[]{"balance","positions","orders","fills","fill_orders","fill_history_orders","data"}) { if (((JSONObject) value).opt(key) instanceof JSONArray) return ((JSONObject) value).getJSONArray(key); } if (((JSONObject) value).opt("balance") instanceof JSONObject) return new JSONArray().put(((JSONObject) value).getJSONObject("balance")); } throw new Exception("RESPONSE_INVALID"); }
    /**
     * The format test runs first and short-circuits, so a null or non-numeric uid fails without a
     * network call; a missing uid in the response reads as "" and also fails.
     */
    private void verifyUid() throws Exception { if (uid == null || !uid.matches("[0-9]{1,30}") || !uid.equals(asObject(get("/openApi/account/v1/uid", new JSONObject())).optString("uid"))) throw new Exception("UID_MISMATCH"); }
    /**
     * Returns the first matching row; a row missing the field compares as "", and an empty array
     * or no match throws RECORD_NOT_FOUND.
     */
    private JSONObject find(JSONArray rows, String field, String value) throws Exception { for (int i = 0; i < rows.length(); i++) if (value.equals(rows.getJSONObject(i).optString(field))) return rows.getJSONObject(i); throw new Exception("RECORD_NOT_FOUND"); }
    /**
     * Only a JSON boolean or the exact strings "true" and "false" are accepted; "TRUE", a number
     * or null throw POSITION_MODE_UNKNOWN.
     */
    static boolean positionMode(Object value) throws Exception { if (value instanceof Boolean) return (Boolean) value; if (value instanceof String) { if ("true".equals(value)) return true; if ("false".equals(value)) return false; } throw new Exception("POSITION_MODE_UNKNOWN"); }
    /**
     * Builds the view that prepare and submit validate against; any failure before the candle
     * request aborts the whole snapshot, while candles and the middle line degrade to a status
     * flag.
     */
    public synchronized JSONObject snapshot(String symbol) throws Exception {
        // The symbol is checked before any request and the uid before any account data is read; q
        // carries the symbol for each per-symbol query below.
        symbol(symbol); verifyUid(); JSONObject q = new JSONObject().put("symbol", symbol);
        // rows accepts a bare array, an array under a known key or a lone balance object, so
        // differing response shapes all yield an array.
        JSONArray balances = rows(get("/openApi/swap/v3/user/balance", new JSONObject()));
        JSONArray positions = rows(get("/openApi/swap/v2/user/positions", q));
        // A missing USDT balance row or a missing contract row for this symbol throws
        // RECORD_NOT_FOUND and ends the snapshot.
        JSONObject b = find(balances, "asset", "USDT"); JSONObject contract = find(rows(get("/openApi/swap/v2/quote/contracts", q)), "symbol", symbol);
        // The price endpoint may return a list of symbols or a single object; the positive check
        // rejects a zero, negative or missing price before it is stored.
        Object priceValue = get("/openApi/swap/v2/quote/price", q); JSONObject price = priceValue instanceof JSONArray ? find((JSONArray) priceValue, "symbol", symbol) : asObject(priceValue); positive(price.get("price"));
        // dualSidePosition selects HEDGE or ONE_WAY; the leverage object is kept because prepare
        // falls back to its max leverage fields when the contract lacks them.
        boolean hedge = positionMode(asObject(get("/openApi/swap/v1/positionSide/dual", new JSONObject())).opt("dualSidePosition")); JSONObject leverage = asObject(get("/openApi/swap/v2/trade/leverage", q));
        // Only the candle query is allowed to fail: it yields an empty array and QUERY_FAILED, so
        // a chart outage does not block ordering.
        Object chart; String chartStatus = "VERIFIED"; try { chart = get("/openApi/swap/v3/quote/klines", new JSONObject().put("symbol", symbol).put("interval","1h").put("limit",80)); } catch (Exception e) { chart = new JSONArray(); chartStatus = "QUERY_FAILED"; }
        // at records when the snapshot was taken; the middle line added next needs
        // timeframeSeconds 3600, observedAt at most 120000 ms old and barTime at most 7200000 ms
        // old, so a value observed 130 s ago is marked UNAVAILABLE, as is any missing field.
        JSONObject s = new JSONObject().put("uid", uid).put("symbol", symbol).put("demo", demo).put("at", System.currentTimeMillis()).put("balance", b).put("positions", positions).put("price", price.get("price")).put("priceTime", price.opt("time")).put("contract", contract).put("mode", hedge ? "HEDGE" : "ONE_WAY").put("leverage", leverage).put("candles", chart).put("chartStatus", chartStatus).put("orders_enabled", enabled);
        // The middle line is only used when it is hourly and freshly observed; otherwise it is reported as unavailable.
        try { JSONObject ml = asObject(get("/dreamtrade/market/middle-line", q)); long now = System.currentTimeMillis(); if (ml.getInt("timeframeSeconds") != 3600 || now - ml.getLong("observedAt") > 120_000 || now - ml.getLong("barTime") > 7_200_000) throw new Exception("MIDDLE_LINE_STALE_OR_INVALID"); s.put("middleLine", ml).put("middleLineStatus", "VERIFIED"); } catch (Exception ignored) { s.put("middleLineStatus", "UNAVAILABLE"); }
        return s;
    }
    /**
     * These states mean an order may be live or its outcome is unconfirmed; prepare refuses new
     * orders on the same symbol while one exists, and journal reconciles records in them.
     */
    private boolean unresolved(JSONObject r) { return Arrays.asList("SENDING","UNKNOWN","ACKNOWLEDGED","PARTIALLY_FILLED","RECONCILE_REQUIRED","PROTECTION_UNVERIFIED").contains(r.optString("state")); }
    /**
     * Validates one request against a fresh snapshot and stores a PREPARED record; nothing is sent
     * to the exchange here, and replaying the same requestId returns the stored record.
     */
    public synchronized JSONObject prepare(JSONObject request) throws Exception {
        // The id is "dt-" plus the requestId without hyphens and must stay within 40 characters: a
        // 36-character UUID with four hyphens gives 35, a 40-character hyphenless id gives 43 and
        // fails. An existing record is returned unchanged only for the same uid and the same
        // request fingerprint, without re-running checks.
        String fingerprint = TradeHttp.canonical(request); String requestId = request.getString("requestId"); if (!requestId.matches("[a-z0-9-]{16,64}")) throw new Exception("REQUEST_ID_INVALID"); String id = "dt-"+requestId.replace("-","") ; if (id.length() > 40) throw new Exception("REQUEST_ID_INVALID"); JSONObject existing = store.get(id); if (existing != null) { if (!uid.equals(existing.optString("uid"))) throw new Exception("UID_MISMATCH"); if (!existing.getString("requestFingerprint").equals(fingerprint)) throw new Exception("IDEMPOTENCY_CONFLICT"); return existing; }
        String symbol = symbol(request.getString("symbol")); String action = request.getString("action"); String direction = request.getString("direction"); if (!Arrays.asList("OPEN","CLOSE").contains(action) || !Arrays.asList("LONG","SHORT").contains(direction)) throw new Exception("ACTION_INVALID");
        // Any unresolved record for this uid and symbol blocks both directions; the one exception
        // lets a CLOSE through when the record is a FILLED open whose protection could not be
        // verified, so that position can still be closed.
        JSONArray all=store.all(); for(int i=0;i<all.length();i++){ JSONObject r=all.getJSONObject(i); boolean protectionClose=action.equals("CLOSE") && r.optString("state").equals("PROTECTION_UNVERIFIED") && r.optString("exchangeStatus").equals("FILLED"); if(uid.equals(r.optString("uid")) && symbol.equals(r.optString("symbol")) && unresolved(r) && !protectionClose) throw new Exception("UNRESOLVED_ORDER_EXISTS"); }
        // Precisions outside 0 to 12 are refused before they drive setScale and divide. Defaults
        // of quantity 1, leverage 1 and null stop-loss and take-profit are replaced by the branch
        // below; positionSide is the direction in hedge mode and BOTH otherwise, and side starts
        // as BUY for LONG and SELL for SHORT.
        JSONObject snap=snapshot(symbol); JSONObject contract=snap.getJSONObject("contract"); int amountPrecision=contract.getInt("quantityPrecision"); int pricePrecision=contract.getInt("pricePrecision"); if(amountPrecision<0||amountPrecision>12||pricePrecision<0||pricePrecision>12) throw new Exception("PRECISION_UNKNOWN"); BigDecimal price=positive(snap.get("price")); BigDecimal quantity=BigDecimal.ONE; JSONObject params=new JSONObject().put("symbol",symbol).put("type","MARKET").put("clientOrderId",id); boolean hedge=snap.getString("mode").equals("HEDGE"); params.put("positionSide", hedge ? direction : "BOTH"); String side=direction.equals("LONG")?"BUY":"SELL"; BigDecimal leverage=BigDecimal.ONE; BigDecimal stopLoss=null; BigDecimal takeProfit=null;
        // Quantity is margin times leverage over price, rounded down: margin 100, leverage 10,
        // price 65000 and precision 4 give 0.0153, notional 994.5, both checked against the
        // exchange minimums. AUTO_MIDDLE_LINE accepts only the last completed hourly bar (at 10:25
        // the bar must start at 09:00) observed within 120 s. ROE_PERCENT moves the price by
        // slValue/(leverage*100): price 100, leverage 10, slValue 20 gives a long stop of 98. A
        // long needs stop < price < take-profit, a short the reverse.
        if(action.equals("OPEN")){ if(!"1".equals(contract.optString("status")) || !"true".equalsIgnoreCase(contract.optString("apiStateOpen"))) throw new Exception("CONTRACT_NOT_OPEN"); BigDecimal margin=positive(request.get("margin")); leverage=positive(request.get("leverage")); if(leverage.stripTrailingZeros().scale()>0) throw new Exception("LEVERAGE_INTEGER_REQUIRED"); String maxField=direction.equals("LONG")?"maxLongLeverage":"maxShortLeverage"; int max=contract.has(maxField)?contract.getInt(maxField):snap.getJSONObject("leverage").getInt(maxField); if(leverage.compareTo(BigDecimal.valueOf(max))>0) throw new Exception("EXCHANGE_LEVERAGE_LIMIT"); if(margin.compareTo(toNumber(snap.getJSONObject("balance").get("availableMargin")))>0) throw new Exception("INSUFFICIENT_MARGIN"); for(int i=0;i<snap.getJSONArray("positions").length();i++) if(toNumber(snap.getJSONArray("positions").getJSONObject(i).get("positionAmt")).signum()!=0) throw new Exception("EXISTING_POSITION_REVIEW_REQUIRED"); quantity=margin.multiply(leverage).divide(price,amountPrecision,RoundingMode.DOWN); if(quantity.compareTo(positive(contract.get("tradeMinQuantity")))<0 || quantity.multiply(price).compareTo(positive(contract.get("tradeMinUSDT")))<0) throw new Exception("BELOW_EXCHANGE_MINIMUM"); String slMode=request.getString("slMode"); if(slMode.equals("AUTO_MIDDLE_LINE")){ JSONObject ml=asObject(get("/dreamtrade/market/middle-line",new JSONObject().put("symbol",symbol))); long now=System.currentTimeMillis(); long obs=ml.getLong("observedAt"), bar=ml.getLong("barTime"); if(!symbol.equals(ml.optString("symbol")) || ml.getInt("timeframeSeconds")!=3600 || bar%3600000!=0 || bar+3600000>now || bar<(now/3600000)*3600000-3600000 || obs>now+5000 || now-obs>120000) throw new Exception("MIDDLE_LINE_STALE_OR_INVALID"); stopLoss=positive(ml.get("value")).setScale(pricePrecision,RoundingMode.HALF_UP); request=new JSONObject(request.toString()).put("slEvidence", ml); } else { stopLoss=slMode.equals("ROE_PERCENT") ? positive(price.multiply(direction.equals("LONG")?BigDecimal.ONE.subtract(positive(request.get("slValue")).divide(leverage.multiply(new BigDecimal("100")),20,RoundingMode.HALF_UP)):BigDecimal.ONE.add(positive(request.get("slValue")).divide(leverage.multiply(new BigDecimal("100")),20,RoundingMode.HALF_UP)))).setScale(pricePrecision,RoundingMode.HALF_UP) : slMode.equals("CONFIRMED_PRICE") ? positive(request.get("slPrice")).setScale(pricePrecision,RoundingMode.HALF_UP) : null; if(stopLoss==null) throw new Exception("SL_MODE_INVALID"); } String tpMode=request.getString("tpMode"); takeProfit=tpMode.equals("percent")?price.multiply(direction.equals("LONG")?BigDecimal.ONE.add(positive(request.get("tpValue")).divide(leverage.multiply(new BigDecimal("100")),20,RoundingMode.HALF_UP)):BigDecimal.ONE.subtract(positive(request.get("tpValue")).divide(leverage.multiply(new BigDecimal("100")),20,RoundingMode.HALF_UP))).setScale(pricePrecision,RoundingMode.HALF_UP):tpMode.equals("price")?positive(request.get("tpValue")).setScale(pricePrecision,RoundingMode.HALF_UP):null; if(takeProfit==null) throw new Exception("TP_MODE_INVALID"); if(direction.equals("LONG")?stopLoss.compareTo(price)>=0||takeProfit.compareTo(price)<=0:stopLoss.compareTo(price)<=0||takeProfit.compareTo(price)>=0) throw new Exception("TP_SL_DIRECTION_INVALID"); params.put("stopLoss", new JSONObject().put("type","STOP_MARKET").put("stopPrice",stopLoss).put("workingType","MARK_PRICE").toString()).put("takeProfit", new JSONObject().put("type","TAKE_PROFIT_MARKET").put("stopPrice",takeProfit).put("workingType","MARK_PRICE").toString()); }
        else { JSONObject p=find(snap.getJSONArray("positions"),"positionId",request.getString("positionId")); boolean longPosition=p.getString("positionSide").equals("LONG") || (p.getString("positionSide").equals("BOTH") && toNumber(p.get("positionAmt")).signum()>0); if(longPosition!=direction.equals("LONG")) throw new Exception("POSITION_DIRECTION_MISMATCH"); leverage=positive(p.get("leverage")); BigDecimal available=positive(toNumber(p.get("availableAmt")).abs()); String closeMode=request.getString("closeMode"); BigDecimal requested=closeMode.equals("ALL")?available:closeMode.equals("PARTIAL")?positive(request.get("quantity")):BigDecimal.ZERO; try{ quantity=requested.setScale(amountPrecision,RoundingMode.UNNECESSARY);}catch(ArithmeticException e){throw new Exception("QUANTITY_PRECISION_INVALID");} if(quantity.signum()<=0||quantity.compareTo(available)>0) throw new Exception("CLOSE_QUANTITY_INVALID"); side=longPosition?"SELL":"BUY"; if(!hedge) params.put("reduceOnly","true"); params.put("positionId",p.getString("positionId")); }
        // For CLOSE the branch above finds the position by positionId, treats BOTH as long when
        // positionAmt > 0, takes leverage from the position and uses the absolute availableAmt for
        // ALL or the request quantity for PARTIAL, which must already fit amountPrecision (1.2345
        // at precision 3 fails) and not exceed availableAmt. side becomes the opposite of the
        // position, and one-way mode adds reduceOnly.
        params.put("side",side).put("quantity",quantity.toPlainString()); JSONObject record=new JSONObject().put("id",id).put("uid",uid).put("symbol",symbol).put("action",action).put("direction",direction).put("state","PREPARED").put("createdAt",System.currentTimeMillis()).put("requestFingerprint",fingerprint).put("input",new JSONObject(request.toString())).put("slMode", request.optString("slMode")).put("slEvidence", request.opt("slEvidence")).put("params",params).put("referencePrice",price.toPlainString()).put("leverage",leverage.toPlainString()).put("mode",snap.getString("mode")).put("positionSnapshot",snap.getJSONArray("positions")).put("demo",demo).put("orders_enabled",enabled).put("tpPrice",takeProfit==null?JSONObject.NULL:takeProfit.toPlainString()).put("fixedSl",stopLoss==null?JSONObject.NULL:stopLoss.toPlainString());
        // The record keeps the fingerprint for idempotent replays, the input (with slEvidence when
        // the middle line set the stop), the exact params submit posts, and tpPrice and fixedSl,
        // which are JSON null for a CLOSE.
        store.put(id,record); return record;
    }
    /**
     * Only a PREPARED record can move to CANCELLED_PREVIEW; once submit has marked it SENDING or
     * later, cancellation here is refused because the order may exist on the exchange.
     */
    public synchronized JSONObject cancel(String id) throws Exception { JSONObject r=owned(id); if(!r.optString("state").equals("PREPARED")) throw new Exception("CANNOT_CANCEL_SENT_ORDER"); r.put("state","CANCELLED_PREVIEW"); store.put(id,r); return r; }
    /**
     * A missing record and one owned by another uid give the same ORDER_NOT_OWNED error.
     */
    private JSONObject owned(String id) throws Exception { JSONObject r=store.get(id); if(r==null||!uid.equals(r.optString("uid"))) throw new Exception("ORDER_NOT_OWNED"); return r; }
    /**
     * A record past PREPARED is only reconciled, so a repeated submit queries status and never
     * sends twice. The preview expires 60000 ms after createdAt. The fresh snapshot must show the
     * same position mode; an open still needs flat positions and enough available margin, and a
     * close needs the position to exist with availableAmt at least the prepared quantity.
     */
    public synchronized JSONObject submit(String id) throws Exception { JSONObject r=owned(id); if(!enabled) throw new Exception("LIVE_LOCKED"); verifyUid(); if(!r.getString("state").equals("PREPARED")) return reconcile(id); if(System.currentTimeMillis()-r.getLong("createdAt")>60_000) throw new Exception("PREVIEW_EXPIRED"); JSONObject current=snapshot(r.getString("symbol")); if(!current.getString("mode").equals(r.getString("mode"))) throw new Exception("POSITION_MODE_CHANGED"); JSONArray p=current.getJSONArray("positions"); boolean open=r.getString("action").equals("OPEN"); if(open){ for(int i=0;i<p.length();i++) if(toNumber(p.getJSONObject(i).get("positionAmt")).signum()!=0) throw new Exception("POSITION_CHANGED_REVIEW_AGAIN"); if(positive(r.getJSONObject("input").get("margin")).compareTo(toNumber(current.getJSONObject("balance").get("availableMargin")))>0) throw new Exception("INSUFFICIENT_MARGIN"); } else { JSONObject pos=find(p,"positionId",r.getJSONObject("params").getString("positionId")); if(positive(r.getJSONObject("params").get("quantity")).compareTo(positive(toNumber(pos.get("availableAmt")).abs()))>0) throw new Exception("POSITION_CHANGED_REVIEW_AGAIN"); }
        // Rechecks an open against the live price: stop and take-profit must still sit on the
        // right sides, and quantity times price over leverage, rounded up, must fit available
        // margin; 0.0153 at 66000 with leverage 10 needs 100.98, so margin of 100 fails even
        // though prepare accepted it.
        if(r.getString("action").equals("OPEN")){ JSONObject contract=current.getJSONObject("contract"); if(!"1".equals(contract.optString("status")) || !"true".equalsIgnoreCase(contract.optString("apiStateOpen"))) throw new Exception("CONTRACT_NOT_OPEN"); BigDecimal liveMark=positive(current.get("price")); BigDecimal tp=positive(r.get("tpPrice")); BigDecimal sl=positive(r.get("fixedSl")); boolean long_=r.getString("direction").equals("LONG"); if(long_?(sl.compareTo(liveMark)>=0||tp.compareTo(liveMark)<=0):(sl.compareTo(liveMark)<=0||tp.compareTo(liveMark)>=0)) throw new Exception("TP_SL_DIRECTION_INVALID"); if(positive(r.getJSONObject("params").get("quantity")).multiply(liveMark).divide(positive(r.get("leverage")),20,RoundingMode.UP).compareTo(toNumber(current.getJSONObject("balance").get("availableMargin")))>0) throw new Exception("INSUFFICIENT_MARGIN"); }
        // SENDING is stored before any request, so an interruption leaves an unresolved record
        // that blocks new prepares and is reconciled later. For an open, leverage is posted and
        // read back, compared numerically (10 equals 10.0). Failures before accepted give
        // PRECHECK_FAILED; after it, a message in the exchange error-code form other than the
        // listed code gives REJECTED and anything else UNKNOWN. The exchange order id is kept only
        // when numeric and echoed with this client id or none.
        r.put("state","SENDING"); store.put(id,r); boolean accepted=false; try { if(r.getString("action").equals("OPEN")){ String positionSide=r.getString("mode").equals("HEDGE")?r.getString("direction"):"BOTH"; gateway.call("POST", "/openApi/swap/v2/trade/leverage", new JSONObject().put("symbol", r.getString("symbol")).put("side", positionSide).put("leverage", r.getString("leverage"))); JSONObject verifiedLeverage=asObject(get("/openApi/swap/v2/trade/leverage", new JSONObject().put("symbol", r.getString("symbol")))); if(toNumber(verifiedLeverage.get(r.getString("direction").equals("LONG")?"longLeverage":"shortLeverage")).compareTo(toNumber(r.getString("leverage")))!=0) throw new Exception("LEVERAGE_NOT_CONFIRMED"); verifyUid(); } accepted=true; Object result=gateway.call("POST","/openApi/swap/v2/trade/order",r.getJSONObject("params")); r.put("state","ACKNOWLEDGED"); if(result instanceof JSONObject){ JSONObject orderValue=(JSONObject)result; if(orderValue.opt("order") instanceof JSONObject) orderValue=orderValue.getJSONObject("order"); if(orderValue.has("orderId")&&!orderValue.isNull("orderId")){ String exchangeId=orderValue.get("orderId").toString(); if(exchangeId.matches("[0-9]{1,30}")&&(!orderValue.has("clientOrderId")||id.equals(orderValue.optString("clientOrderId")))) r.put("exchangeOrderId",exchangeId); } } store.put(id,r); } catch(Exception e){ String code=e.getMessage(); boolean rejected=code!=null&&code.matches("BINGX_[0-9]{1,9}")&&!"BINGX_101481".equals(code); r.put("state",accepted?rejected?"REJECTED":"UNKNOWN":"PRECHECK_FAILED").put("reason", code==null||!code.matches("[A-Z0-9_]{1,60}")?"EXCHANGE_RESULT_REQUIRES_RECONCILIATION":code); store.put(id,r); return r; } return reconcile(id); }
    /**
     * Terminal and unsent states are returned as stored; the uid check stays outside the try so a
     * mismatch propagates. The order is found by client id and must match symbol, side and
     * positionSide; executedQty may not exceed the ordered quantity and must equal it when FILLED.
     * NEW or PENDING map to ACKNOWLEDGED. A filled open then needs open STOP_MARKET and
     * TAKE_PROFIT_MARKET orders on the closing side at exactly fixedSl and tpPrice, else
     * PROTECTION_UNVERIFIED. Any failure inside becomes RECONCILE_REQUIRED.
     */
    public synchronized JSONObject reconcile(String id) throws Exception { JSONObject r=owned(id); verifyUid(); if(Arrays.asList("PREPARED","CANCELLED_PREVIEW","PRECHECK_FAILED","REJECTED").contains(r.optString("state"))) return r; try { JSONObject q=new JSONObject().put("symbol",r.getString("symbol")).put("clientOrderId",id); JSONObject raw=asObject(get("/openApi/swap/v2/trade/order",q)); JSONObject o=raw.opt("order") instanceof JSONObject ? raw.getJSONObject("order") : raw; String returnedClientId=o.optString("clientOrderId", o.optString("clientOrderID")); if(!id.equals(returnedClientId) || !r.getString("symbol").equals(o.optString("symbol")) || !r.getJSONObject("params").getString("side").equals(o.optString("side")) || !r.getJSONObject("params").getString("positionSide").equals(o.optString("positionSide"))) throw new Exception("ORDER_RESPONSE_MISMATCH"); String status=o.getString("status"); if(!Arrays.asList("NEW","PENDING","PARTIALLY_FILLED","FILLED","CANCELED","CANCELLED","REJECTED","EXPIRED").contains(status)) throw new Exception("ORDER_STATUS_UNKNOWN"); BigDecimal executed=toNumber(o.optString("executedQty","0")); if(executed.signum()<0 || executed.compareTo(positive(r.getJSONObject("params").get("quantity")))>0 || (status.equals("FILLED") && executed.compareTo(positive(r.getJSONObject("params").get("quantity")))!=0)) throw new Exception("FILL_QUANTITY_MISMATCH"); if(o.has("positionID") && !o.isNull("positionID")) r.put("positionId", o.get("positionID").toString()); r.put("exchangeOrderId",o.get("orderId").toString()).put("exchangeStatus",status).put("executedQty",o.optString("executedQty","0")).put("averagePrice",o.optString("avgPrice","0")); r.put("state",status.equals("FILLED")?"FILLED":status.equals("PARTIALLY_FILLED")?"PARTIALLY_FILLED":Arrays.asList("CANCELED","CANCELLED","REJECTED","EXPIRED").contains(status)?status:"ACKNOWLEDGED"); r.put("positionsAfter",rows(get("/openApi/swap/v2/user/positions",new JSONObject().put("symbol",r.getString("symbol"))))).put("reconciledAt",System.currentTimeMillis()); if(r.getString("action").equals("OPEN") && Arrays.asList("FILLED","PARTIALLY_FILLED").contains(r.getString("state"))){ JSONArray orders=rows(get("/openApi/swap/v2/trade/openOrders", new JSONObject().put("symbol", r.getString("symbol")))); JSONArray activeProtectionRefs=new JSONArray(); boolean hasStop=false,hasTp=false; for(int i=0;i<orders.length();i++){ JSONObject oo=orders.getJSONObject(i); if(!r.getString("symbol").equals(oo.optString("symbol")) || !r.getJSONObject("params").getString("positionSide").equals(oo.optString("positionSide")) || !(r.getString("direction").equals("LONG")?"SELL":"BUY").equals(oo.optString("side"))) continue; if(oo.has("orderId") && !oo.isNull("orderId")){ String t=oo.optString("type"), sp=t.equals("STOP_MARKET")&&toNumber(oo.opt("stopPrice")).compareTo(toNumber(r.get("fixedSl")))==0?"SL":"", tp=t.equals("TAKE_PROFIT_MARKET")&&toNumber(oo.opt("stopPrice")).compareTo(toNumber(r.get("tpPrice")))==0?"TP":""; if(!sp.isEmpty()||!tp.isEmpty()) activeProtectionRefs.put(new JSONObject().put("orderId",oo.get("orderId").toString()).put("kind",!tp.isEmpty()?"TP":"SL")); } if(oo.optString("type").equals("STOP_MARKET") && toNumber(oo.opt("stopPrice")).compareTo(toNumber(r.get("fixedSl")))==0) hasStop=true; if(oo.optString("type").equals("TAKE_PROFIT_MARKET") && toNumber(oo.opt("stopPrice")).compareTo(toNumber(r.get("tpPrice")))==0) hasTp=true; } if(activeProtectionRefs.length()>0) r.put("protectionOrders",activeProtectionRefs); r.put("protectionVerified", hasStop&&hasTp); if(!hasStop||!hasTp) r.put("state","PROTECTION_UNVERIFIED"); } } catch(Exception e){ r.put("state","RECONCILE_REQUIRED").put("reason","ORDER_OR_POSITION_NOT_VERIFIED"); } store.put(id,r); return r; }
    /**
     * Used by journal when reconcile could not attach an exchange order id: searches order history
     * for this record's client order id.
     */
    private JSONObject recoverExchangeId(JSONObject record) throws Exception {
        long created=record.getLong("createdAt");
        // The window starts 60000 ms before createdAt and ends six days after it or now, whichever
        // is earlier; a record created at time T is searched over T-60000 to T+518400000.
        JSONObject q=new JSONObject().put("symbol",record.getString("symbol")).put("startTime",Math.max(0,created-60_000)).put("endTime",Math.min(System.currentTimeMillis(),created+6*24*3_600_000L)).put("limit",1000);
        JSONArray rows=rows(gateway.call("GET","/openApi/swap/v2/trade/allOrders",q));
        for(int i=0;i<rows.length();i++){
            // Either spelling of the client order id field is read, the second only when the first
            // is absent.
            JSONObject o=rows.getJSONObject(i); String found=o.optString("clientOrderId", o.optString("clientOrderID"));
            if(record.getString("id").equals(found) && record.getString("symbol").equals(o.optString("symbol"))) {
                // The first row matching id and symbol decides: a non-numeric order id throws
                // instead of moving on to later rows.
                String exchangeId=o.get("orderId").toString(); if(!exchangeId.matches("[0-9]{1,30}")) throw new Exception("ORDER_ID_INVALID");
                // The recovered id is persisted with a marker so later journals see it directly
                // and skip this search.
                record.put("exchangeOrderId",exchangeId).put("journalRecovery","MATCHED_CLIENT_ORDER_ID"); store.put(record.getString("id"),record); return record; }
        }
        // With no match the record is returned unchanged; journal then reports ORDER_ID_UNRESOLVED
        // for it.
        return record;
    }
    /**
     * Returns the fill rows fetched for [firstOrderTime, endTime], or the already collected byId
     * values when the cache applies; it writes truncated, cached and retryAfterMs into meta for
     * journal.
     */
    private JSONArray fillHistory(long firstOrderTime,long endTime,String stateFingerprint,Map<String,JSONObject> byId,JSONObject meta,Set<String> symbols,boolean fullRescan) throws Exception {
        // retryUntil is written by the catch block when the exchange reports a rate limit or HTTP
        // 429: attempts rises to at most 5 and the wait is min(300000, 2^(attempts-1)*30000) ms
        // plus up to 500 ms, so a third limit in a row waits about 120000 ms; a successful fetch
        // resets attempts to 0.
        JSONObject status=store.get("fill-history-meta:"+uid); if(status!=null&&status.optLong("retryUntil")>endTime){ meta.put("retryAfterMs",status.getLong("retryUntil")-endTime); throw new Exception("JOURNAL_RATE_LIMIT_WAIT"); }
        // The cache is reused only for an incremental scan within 5000 ms of the last fetch with
        // an unchanged order-state fingerprint; any change in an order id, state or executed
        // quantity forces a refetch.
        if(!fullRescan&&status!=null&&stateFingerprint.equals(status.optString("fingerprint"))&&endTime-status.optLong("fetchedAt")<5_000){ meta.put("cached",true).put("truncated",status.optBoolean("truncated")); return new JSONArray(byId.values()); }
        JSONArray fills=new JSONArray();
        try {
        // Windows are six days long and at most eight are read, so history is capped at 48 days
        // before endTime; a first order 60 days back starts the scan 48 days back and marks the
        // result truncated.
        long start=Math.max(0,firstOrderTime-60_000); long windowLimit=6L*24*3_600_000; long windowBegin=Math.max(start,endTime-8*windowLimit); if(windowBegin>start) meta.put("truncated",true); int windows=0;
        // A window is usable as is when every row has tradeId, realizedPnl and time (an empty
        // window qualifies); otherwise each tracked symbol is paged, up to 10 pages of 1000,
        // stopping on an empty page, when the running count reaches total, or on a short page
        // without total; reaching page 10 without stopping marks truncated.
        while(windowBegin<endTime && windows<8){ long windowEnd=Math.min(endTime,windowBegin+windowLimit); JSONArray rows=rows(gateway.call("GET","/openApi/swap/v2/trade/allFillOrders",new JSONObject().put("tradingUnit","COIN").put("startTs",windowBegin).put("endTs",windowEnd).put("currency","USDT"))); boolean compatible=true; for(int i=0;i<rows.length();i++){ JSONObject row=rows.getJSONObject(i); if(!row.has("tradeId") || !row.has("realizedPnl") || !row.has("time")){ compatible=false; break; } }
            // Rows without trade id, PnL or time are read again per symbol from the paged fill history.
            if(!compatible){ Map<String,String> orderTriggers=new HashMap<>(); for(int i=0;i<rows.length();i++) orderTriggers.put(rows.getJSONObject(i).optString("orderId"), rows.getJSONObject(i).optString("triggerOrderId")); for(String symbol:symbols){ int total=0,limit=1_000; for(int page=1;page<=10;page++){ JSONObject response=asObject(gateway.call("GET","/openApi/swap/v2/trade/fillHistory",new JSONObject().put("symbol",symbol).put("currency","USDT").put("startTs",windowBegin).put("endTs",windowEnd).put("pageIndex",page).put("pageSize",limit))); JSONArray pageRows=rows(response); for(int i=0;i<pageRows.length();i++){ JSONObject clean=normalizeFill(pageRows.getJSONObject(i)); String trigger=orderTriggers.get(clean.optString("orderId")); if(trigger!=null && !trigger.isEmpty()) clean.put("triggerOrderId",trigger); fills.put(clean); } total+=pageRows.length(); if(pageRows.length()==0||(response.has("total")&&total>=response.optInt("total"))||(!response.has("total")&&pageRows.length()<limit)) break; if(page==10) meta.put("truncated",true); } } }
            else { if(rows.length()>=1000) meta.put("truncated",true); for(int i=0;i<rows.length();i++) fills.put(normalizeFill(rows.getJSONObject(i))); }
            // The meta entry stores the fetch time and fingerprint that the cache test above
            // compares, and resets attempts so the next rate limit starts from a 30000 ms wait.
            windowBegin=windowEnd; windows++; } if(windowBegin<endTime) meta.put("truncated",true); store.put("fill-history-meta:"+uid,new JSONObject().put("fetchedAt",endTime).put("fingerprint",stateFingerprint).put("attempts",0).put("truncated",meta.optBoolean("truncated"))); return fills;
        } catch(Exception e) { String error=safeReadError(e); if("BINGX_100410".equals(error)||"HTTP_429".equals(error)){ int previous=status==null?0:status.optInt("attempts"); int attempts=Math.min(5,previous+1); long retryMs=Math.min(300_000,(1L<<(attempts-1))*30_000)+new Random().nextInt(501); store.put("fill-history-meta:"+uid,new JSONObject().put("retryUntil",endTime+retryMs).put("attempts",attempts)); meta.put("retryAfterMs",retryMs); } throw e; }
    }
    /**
     * Works on a copy and maps alternate names onto realizedPnl, fee and time; filledTime may be
     * epoch milliseconds or an offset date-time string. orderId must be 1 to 30 digits and tradeId
     * 1 to 80 safe characters, and both are stored as strings so numeric ids match string keys; a
     * fee asset other than USDT, a non-positive qty, price or time fails the fill.
     */
    static JSONObject normalizeFill(JSONObject source) throws Exception { JSONObject fill=new JSONObject(source.toString()); if(!fill.has("realizedPnl") && fill.has("realisedPNL")) fill.put("realizedPnl",fill.get("realisedPNL")); if(!fill.has("fee") && fill.has("commission")) fill.put("fee",fill.get("commission")); if(!fill.has("time") && fill.has("filledTime")){ String raw=fill.get("filledTime").toString(); long ts; try{ts=Long.parseLong(raw);}catch(NumberFormatException e){ try{ts=OffsetDateTime.parse(raw).toInstant().toEpochMilli();}catch(Exception ex){throw new Exception("FILL_TIME_INVALID");} } fill.put("time",ts); } String orderId=fill.get("orderId").toString(), tradeId=fill.get("tradeId").toString(); if(!orderId.matches("[0-9]{1,30}")||!tradeId.matches("[A-Za-z0-9_-]{1,80}")) throw new Exception("FILL_ID_INVALID"); if(fill.has("commissionAsset") && !"USDT".equals(fill.optString("commissionAsset"))) throw new Exception("FEE_CURRENCY_UNVERIFIED"); positive(fill.get("qty")); positive(fill.get("price")); toNumber(fill.get("realizedPnl")); toNumber(fill.get("fee")); if(fill.getLong("time")<=0) throw new Exception("FILL_TIME_INVALID"); return fill.put("orderId",orderId).put("tradeId",tradeId); }
    /**
     * A stored positionId wins; otherwise positionsAfter must hold exactly one position on the
     * symbol with the record's direction or BOTH. Zero or two such positions give "", which
     * callers treat as unlinkable.
     */
    private String entryPositionId(JSONObject record) throws Exception { if(!record.optString("positionId").isEmpty()) return record.getString("positionId"); JSONArray positions=record.optJSONArray("positionsAfter"); if(positions==null) return ""; String found=""; for(int i=0;i<positions.length();i++){ JSONObject p=positions.getJSONObject(i); if(record.optString("symbol").equals(p.optString("symbol")) && (record.optString("direction").equals(p.optString("positionSide")) || "BOTH".equals(p.optString("positionSide")))){ if(!found.isEmpty()) return ""; found=p.optString("positionId"); } } return found; }
    /**
     * Attaches fills of orders absent from the records, such as closes placed directly on the
     * exchange, to the open record whose position they closed, adding a synthetic CLOSE record;
     * returns false when any lookup failed.
     */
    private boolean collectPositionCloses(JSONArray orders,Map<String,JSONObject> byId,JSONArray errors,JSONArray fills) throws Exception {
        // known starts with every record's exchange order id; a record without one adds "", which
        // no fill order id equals.
        Set<String> known=new HashSet<>(); for(int i=0,n=orders.length();i<n;i++) known.add(orders.getJSONObject(i).optString("exchangeOrderId")); boolean complete=true;
        // Candidates are opens on the fill's symbol, created no later than the fill, whose closing
        // side matches the fill side and whose entry position id is known.
        for(int i=0;i<fills.length();i++){ JSONObject fill=fills.getJSONObject(i); String orderId=fill.getString("orderId"); if(known.contains(orderId)) continue; List<JSONObject> candidates=new ArrayList<>(); for(int j=0,n=orders.length();j<n;j++){ JSONObject r=orders.getJSONObject(j); if("OPEN".equals(r.optString("action")) && r.getString("symbol").equals(fill.optString("symbol")) && fill.getLong("time")>=r.getLong("createdAt") && ("LONG".equals(r.getString("direction"))?"SELL":"BUY").equals(fill.optString("side")) && !entryPositionId(r).isEmpty()) candidates.add(r); }
            // A FILLED order response is cached under the journal-order key so later journals skip
            // the request. The fill links to the latest candidate on the same position id, and a
            // fill with no such candidate is skipped without error. Adding its order id to known
            // makes the remaining fills of that order skip this lookup; the close reason is a
            // fixed text.
            if(candidates.isEmpty()) continue; try { JSONObject q=new JSONObject().put("symbol",fill.getString("symbol")).put("orderId",orderId); String key="journal-order:"+uid+":"+orderId; JSONObject raw=store.get(key); if(raw==null){ raw=asObject(get("/openApi/swap/v2/trade/order",q)); if(raw.opt("order") instanceof JSONObject) raw=raw.getJSONObject("order"); } if(!orderId.equals(raw.optString("orderId")) || !fill.getString("symbol").equals(raw.optString("symbol")) || !fill.optString("side").equals(raw.optString("side"))) throw new Exception("ORDER_RESPONSE_MISMATCH"); String positionId=raw.optString("positionID", raw.optString("positionId")); JSONObject match=null; for(JSONObject c:candidates) if(positionId.equals(entryPositionId(c)) && (match==null||c.getLong("createdAt")>match.getLong("createdAt"))) match=c; if(match==null) continue; if("FILLED".equals(raw.optString("status"))) store.put(key,raw); JSONObject close=new JSONObject().put("id","linked-close-"+orderId).put("uid",uid).put("exchangeOrderId",orderId).put("action","CLOSE").put("symbol",fill.getString("symbol")).put("direction",match.getString("direction")).put("createdAt",fill.getLong("time")).put("input",new JSONObject().put("positionId",positionId).put("closeMode","EXCHANGE").put("closeReason","거래소 청산")); orders.put(close); known.add(orderId); } catch(Exception e){ errors.put(new JSONObject().put("stage","CLOSE_LINK").put("error",safeReadError(e))); complete=false; } }
        // Keep the fills of every order that is linked to a journal record.
        for(int i=0;i<fills.length();i++){ JSONObject fill=fills.getJSONObject(i); if(known.contains(fill.getString("orderId"))) byId.put(fill.getString("orderId")+":"+fill.getString("tradeId"),fill); }
        // Also false when only some closes could be linked; the fills already kept in byId stay.
        return complete;
    }
    private boolean collectProtectionHistory(JSONArray orders, Map<String,JSONObject> byId, JSONArray errors, long now, JSONArray fillRows) throws Exception {
        // count is taken once, so protection records appended below are not revisited. linked
        // makes each protection order count once across records, and present keeps a close
        // carried over from an earlier journal from being appended again.
        int count=orders.length(); boolean complete=true; Set<String> linked=new HashSet<>(), present=new HashSet<>(); for(int i=0;i<count;i++) present.add(orders.getJSONObject(i).optString("id"));
        // Loops over only the records present on entry, using count from above.
        for(int i=0;i<count;i++){
            // Only opens that reconcile found protection orders for are considered.
            JSONObject r=orders.getJSONObject(i); if(!"OPEN".equals(r.optString("action")))continue; JSONArray refs=r.optJSONArray("protectionOrders"); JSONArray after=r.optJSONArray("positionsAfter"); if(refs==null)continue;
            // Unlike entryPositionId, a stored positionId is ignored here: exactly one matching
            // position in positionsAfter is required, and zero or several record
            // POSITION_LINK_UNVERIFIED and skip the record.
            String positionId=""; if(after!=null)for(int j=0;j<after.length();j++){JSONObject p=after.getJSONObject(j); if(r.getString("symbol").equals(p.optString("symbol"))&&(r.getString("direction").equals(p.optString("positionSide"))||"BOTH".equals(p.optString("positionSide")))){if(!positionId.isEmpty()){positionId="";break;}positionId=p.optString("positionId");}}if(positionId.isEmpty()){errors.put(new JSONObject().put("stage","PROTECTION_LINK").put("symbol",r.optString("symbol")).put("error","POSITION_LINK_UNVERIFIED"));complete=false;continue;}
            for(int j=0;j<refs.length();j++){
                // Non-numeric ids and protection orders already handled for an earlier record are
                // skipped.
                JSONObject ref=refs.getJSONObject(j); String orderId=ref.getString("orderId"); if(!orderId.matches("[0-9]{1,30}")||!linked.add(orderId))continue; try{
                    // Every fill of the protection order on the symbol and closing side is
                    // validated and stored under "orderId:tradeId", so a later pass replaces
                    // rather than duplicates it.
                    for(int k=0;k<fillRows.length();k++){JSONObject fr=fillRows.getJSONObject(k); String side=r.getString("direction").equals("LONG")?"SELL":"BUY"; if(orderId.equals(fr.optString("orderId"))&&r.getString("symbol").equals(fr.optString("symbol"))&&side.equals(fr.optString("side"))){positive(fr.get("qty"));positive(fr.get("price"));toNumber(fr.get("realizedPnl"));toNumber(fr.get("fee"));fr.getLong("time");JSONObject item=new JSONObject(fr.toString()).put("orderId",orderId).put("tradeId",fr.get("tradeId").toString());byId.put(orderId+":"+item.getString("tradeId"),item);}}
                }catch(Exception e){errors.put(new JSONObject().put("stage","PROTECTION_FILLS").put("symbol",r.optString("symbol")).put("error",safeReadError(e)));complete=false;}
                // The close time is the earliest fill of that order among all collected fills,
                // including ones carried from the previous journal; without any fill no close
                // record is added yet.
                long closeTime=Long.MAX_VALUE;for(JSONObject fill:byId.values())if(orderId.equals(fill.optString("orderId")))closeTime=Math.min(closeTime,fill.getLong("time"));if(closeTime!=Long.MAX_VALUE&&present.add("protection-"+orderId))orders.put(new JSONObject().put("id","protection-"+orderId).put("uid",uid).put("exchangeOrderId",orderId).put("action","CLOSE").put("symbol",r.getString("symbol")).put("direction",r.getString("direction")).put("createdAt",closeTime).put("input",new JSONObject().put("positionId",positionId).put("closeMode","PROTECTION").put("closeReason",ref.getString("kind"))));
            }
        }
        // False when any record could not be linked or any fill failed validation.
        return complete;
    }
    /**
     * The default is an incremental journal; a full rescan also happens automatically per the rule
     * in journal(boolean).
     */
    public synchronized JSONObject journal() throws Exception { return journal(false); }
    /**
     * The previous journal for this uid seeds fillsById with its fills keyed "orderId:tradeId", so
     * fills outside the new scan window are kept; LinkedHashMap keeps their insertion order in the
     * output.
     */
    public synchronized JSONObject journal(boolean fullRescan) throws Exception { verifyUid(); JSONArray records=store.all(), orders=new JSONArray(), fills=new JSONArray(), funding=new JSONArray(), errors=new JSONArray(); Set<String> seen=new HashSet<>(); BigDecimal pnl=BigDecimal.ZERO, fees=BigDecimal.ZERO, fundingTotal=BigDecimal.ZERO; long now=System.currentTimeMillis(), first=now; Set<String> trackedSymbols=new HashSet<>(); JSONObject previous=store.get("journal:"+uid); if(previous!=null&&!uid.equals(previous.optString("uid")))previous=null; Map<String,JSONObject> fillsById=new LinkedHashMap<>(); boolean complete=false; if(previous!=null&&uid.equals(previous.optString("uid"))){JSONArray old=previous.optJSONArray("fills"); if(old!=null)for(int i=0;i<old.length();i++){JSONObject f=old.getJSONObject(i);fillsById.put(f.optString("orderId")+":"+f.optString("tradeId"),f);}} boolean ok=true;
        // Unsent and cancelled records are skipped. Records lacking an exchange id or still
        // unresolved are reconciled first, then searched in order history if the id is still
        // missing; a failure is logged and the record kept as it was. Position ids in
        // positionsAfter are converted to strings so the string comparisons that follow match.
        for(int i=0;i<records.length();i++){JSONObject r=records.getJSONObject(i); if(!r.has("id")||!uid.equals(r.optString("uid")))continue; String state=r.optString("state"); if(Arrays.asList("PREPARED","CANCELLED_PREVIEW","PRECHECK_FAILED","REJECTED").contains(state))continue; if(!r.has("exchangeOrderId")||unresolved(r))try{r=reconcile(r.getString("id"));}catch(Exception e){errors.put(new JSONObject().put("stage","ORDER_RECOVERY").put("symbol",r.optString("symbol")).put("error",safeReadError(e)));ok=false;} if(!r.has("exchangeOrderId"))try{r=recoverExchangeId(r);}catch(Exception e){errors.put(new JSONObject().put("stage","ORDER_HISTORY_RECOVERY").put("symbol",r.optString("symbol")).put("error",safeReadError(e)));ok=false;} JSONArray postPositions=r.optJSONArray("positionsAfter");if(postPositions!=null)for(int j=0;j<postPositions.length();j++){JSONObject p=postPositions.getJSONObject(j);if(p.has("positionId"))p.put("positionId",p.get("positionId").toString());}
  // An open with no derivable entry position gets positionID from its order response when id,
  // symbol and side match, and the record is persisted.
  if("OPEN".equals(r.optString("action"))&&entryPositionId(r).isEmpty()&&r.has("exchangeOrderId"))try{JSONObject q=new JSONObject().put("symbol",r.getString("symbol")).put("orderId",r.getString("exchangeOrderId"));JSONObject raw=asObject(get("/openApi/swap/v2/trade/order",q));if(raw.opt("order") instanceof JSONObject)raw=raw.getJSONObject("order");if(r.getString("exchangeOrderId").equals(raw.optString("orderId"))&&r.getString("symbol").equals(raw.optString("symbol"))&&r.getJSONObject("params").getString("side").equals(raw.optString("side"))&&raw.has("positionID")){r.put("positionId",raw.get("positionID").toString());store.put(r.getString("id"),r);}}catch(Exception e){errors.put(new JSONObject().put("stage","POSITION_LINK").put("error",safeReadError(e)));ok=false;}
  // Synthetic CLOSE records from the previous journal are carried over, as they are not in the
  // store. A deep scan runs when requested, with no previous journal, or an hour after the last
  // one. The order-state string joins id, exchange id, state and executed quantity per order and
  // keys the fill cache; no order means no fill request.
  orders.put(r);first=Math.min(first,r.optLong("createdAt",now));trackedSymbols.add(r.optString("symbol"));if(r.optString("exchangeOrderId","").isEmpty()){errors.put(new JSONObject().put("stage","ORDER_RECOVERY").put("symbol",r.optString("symbol")).put("error","ORDER_ID_UNRESOLVED"));ok=false;}} if(previous!=null&&uid.equals(previous.optString("uid"))){Set<String> present=new HashSet<>();for(int i=0;i<orders.length();i++)present.add(orders.getJSONObject(i).optString("id"));JSONArray oldOrders=previous.optJSONArray("orders");if(oldOrders!=null)for(int i=0;i<oldOrders.length();i++){JSONObject r=oldOrders.getJSONObject(i);if("CLOSE".equals(r.optString("action"))&&uid.equals(r.optString("uid"))&&!r.optString("exchangeOrderId").isEmpty()&&!present.contains(r.optString("id"))){orders.put(r);present.add(r.optString("id"));trackedSymbols.add(r.getString("symbol"));}}} boolean deepScan=fullRescan||previous==null||now-previous.optLong("lastFullScanAt",0)>=3_600_000; long from=JournalWindow.start(first, now, previous, orders, fillsById, deepScan); JSONObject fillMeta=new JSONObject(); JSONArray fillRows=new JSONArray(); StringBuilder orderState=new StringBuilder(); for(int i=0;i<orders.length();i++) orderState.append(orders.getJSONObject(i).optString("id")).append(':').append(orders.getJSONObject(i).optString("exchangeOrderId")).append(':').append(orders.getJSONObject(i).optString("state")).append(':').append(orders.getJSONObject(i).optString("executedQty")).append('|'); boolean historyComplete=false; if(orders.length()>0)try{fillRows=fillHistory(from,now,orderState.toString(),fillsById,fillMeta,trackedSymbols,deepScan);if(fillMeta.optBoolean("truncated")){errors.put(new JSONObject().put("stage","FILL_HISTORY").put("error","HISTORY_WINDOW_OR_PAGE_INCOMPLETE"));ok=false;}historyComplete=true;}catch(Exception e){errors.put(new JSONObject().put("stage","FILL_HISTORY").put("error",safeReadError(e)));ok=false;}
  // A filled order with neither fresh nor cached fills marks the journal incomplete, since its
  // fills may not be published yet; that message is added only when no other error was logged.
  for(int i=0;i<orders.length();i++){JSONObject r=orders.getJSONObject(i);String id=r.optString("exchangeOrderId");if(id.isEmpty())continue;boolean found=false;try{for(int j=0;j<fillRows.length();j++){JSONObject f=fillRows.getJSONObject(j);if(id.equals(f.optString("orderId"))&&r.getString("symbol").equals(f.optString("symbol"))){toNumber(f.get("realizedPnl"));toNumber(f.get("fee"));positive(f.get("qty"));positive(f.get("price"));f.getLong("time");JSONObject item=new JSONObject(f.toString()).put("orderId",id);item.put("tradeId",f.get("tradeId").toString());fillsById.put(id+":"+item.getString("tradeId"),item);found=true;}}boolean cached=false;for(JSONObject f:fillsById.values())if(id.equals(f.optString("orderId")))cached=true;if(!found&&!cached&&("FILLED".equals(r.optString("exchangeStatus"))||"FILLED".equals(r.optString("state")))){if(errors.length()==0)errors.put(new JSONObject().put("stage","FILL_HISTORY").put("error","FILLS_NOT_YET_AVAILABLE"));ok=false;}}catch(Exception e){errors.put(new JSONObject().put("stage","FILL_HISTORY").put("symbol",r.optString("symbol")).put("error",safeReadError(e)));ok=false;}}
  // Protection closes are linked before outside closes, so protection order ids are already known
  // when outside fills are examined. Only fills of listed orders count, once each. Funding is read
  // from at most seven days back, filtered to tracked symbols, USDT funding rows and unique
  // tranId; a full page of 1000 rows or a funding error leaves complete false.
  if(!collectProtectionHistory(orders,fillsById,errors,now,fillRows))ok=false;if(!collectPositionCloses(orders,fillsById,errors,fillRows))ok=false;Set<String> tracked=new HashSet<>();for(int i=0;i<orders.length();i++)tracked.add(orders.getJSONObject(i).optString("exchangeOrderId"));for(JSONObject fill:fillsById.values()){if(!tracked.contains(fill.optString("orderId"))||!seen.add(fill.optString("orderId")+":"+fill.optString("tradeId")))continue;pnl=pnl.add(toNumber(fill.get("realizedPnl")));fees=fees.add(toNumber(fill.get("fee")));JSONObject copy=new JSONObject(fill.toString()).put("orderId",fill.get("orderId").toString()).put("tradeId",fill.get("tradeId").toString());fills.put(copy);} Map<String,JSONObject> fundingById=new LinkedHashMap<>(); if(previous!=null&&uid.equals(previous.optString("uid"))){JSONArray old=previous.optJSONArray("fundingRecords");if(old!=null)for(int i=0;i<old.length();i++){JSONObject row=old.getJSONObject(i);fundingById.put(row.get("tranId").toString(),row);}} if(!trackedSymbols.isEmpty())try{ JSONArray rows=rows(get("/openApi/swap/v2/user/income",new JSONObject().put("startTime",Math.max(deepScan?first:from,now-7*24*3_600_000L)).put("endTime",now).put("incomeType","FUNDING_FEE").put("limit",1000))) ; Set<String> fundingIds=new HashSet<>(); for(int i=0;i<rows.length();i++){JSONObject row=rows.getJSONObject(i); if(!trackedSymbols.contains(row.optString("symbol"))||!"FUNDING_FEE".equals(row.optString("incomeType"))||!"USDT".equals(row.optString("asset"))||!fundingIds.add(row.get("tranId").toString()))continue; fundingById.put(row.get("tranId").toString(),row);} if(rows.length()<1000)complete=ok;}catch(Exception e){errors.put(new JSONObject().put("stage","FUNDING").put("error",safeReadError(e)));} else complete=ok;
  // Funding stays outside trade P&L, and tradeNetExcludingFunding adds fees to P&L with their
  // signs as reported. historyThrough advances to now only after an untruncated fill fetch,
  // otherwise it keeps the previous value; the result is stored as the next call's previous
  // journal.
  for(JSONObject row:fundingById.values()){fundingTotal=fundingTotal.add(toNumber(row.get("income")));funding.put(row);} long historyThrough=historyComplete&&!fillMeta.optBoolean("truncated")?now:previous==null?0:previous.optLong("historyThrough",previous.optLong("at"));JSONObject out=new JSONObject().put("historyThrough",historyThrough).put("lastFullScanAt",deepScan?now:previous.optLong("lastFullScanAt")).put("scanFrom",from).put("fullReconciliation",deepScan).put("lastSuccessfulAt",complete?now:previous==null?0:previous.optLong("lastSuccessfulAt",previous.optBoolean("complete")?previous.optLong("at"):0)).put("uid",uid).put("demo",demo).put("orders",orders).put("fills",fills).put("fundingRecords",funding).put("realizedPnl",pnl.toPlainString()).put("fees",fees.toPlainString()).put("tradeNetExcludingFunding",pnl.add(fees).toPlainString()).put("accountFundingUnallocated",fundingTotal.toPlainString()).put("complete",complete).put("errors",errors).put("at",now).put("fillHistoryCached",fillMeta.optBoolean("cached")).put("retryAfterMs",fillMeta.optLong("retryAfterMs")); store.put("journal:"+uid,out); return out; }
    /**
     * Only messages of 1 to 60 uppercase letters, digits or underscores pass through, so null or
     * "Connection reset" becomes RESPONSE_INVALID.
     */
    private static String safeReadError(Exception e) { String code=e.getMessage(); return code==null||!code.matches("[A-Z0-9_]{1,60}")?"RESPONSE_INVALID":code; }
}
