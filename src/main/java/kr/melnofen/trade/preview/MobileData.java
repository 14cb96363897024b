/*
 * Fetches market data from remote HTTPS JSON sources and reshapes it into compact JSONObject
 * responses for a mobile client. Every network read goes through text, which refuses redirects,
 * non-200 replies and bodies over 2 MiB, and get adds an allowlist of paths and a ticker check on
 * top of it. Public methods validate symbols first, then fetch, then copy only selected fields.
 * Signal lists come from one scraped page that is cached in static fields for 15 seconds and
 * shared by symbolSignals and signals. account instead queries an authenticated TradeGateway and
 * checks the account uid before reading balances.
 */
package kr.melnofen.trade.preview;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MobileData {
    public static JSONObject tradeChart(JSONObject request) throws Exception {
        // revision is optional and may be up to 24 lowercase hex characters. All three values are
        // checked against fixed patterns before they are joined into the query string, so nothing
        // unescaped reaches the URL.
        String symbol = request.getString("symbol"), interval = request.getString("interval"), revision = request.optString("revision","");
        if (!symbol.matches("[A-Z0-9]{1,20}-USDT") || !Arrays.asList("15m","30m","1h").contains(interval) || !revision.matches("[a-f0-9]{0,24}")) throw new Exception("CHART_INPUT_INVALID");
        return new JSONObject(text("https://api.tradepreview.example/api/v1/trade-chart?symbol="+symbol+"&interval="+interval+"&revision="+revision));
    }

    public static JSONObject trendCandidates() throws Exception {
        return new JSONObject(text("https://api.tradepreview.example/api/v1/trade-chart?view=trend"));
    }
    public static JSONObject marketContext() throws Exception {
        JSONObject response = new JSONObject(text("https://api.tradepreview.example/api/v1/trade-chart?view=market"));
        // The three keys are only checked for presence; their contents are passed through
        // unchanged.
        if (!response.has("generatedAt") || !response.has("sources") || !response.has("title")) throw new Exception("MARKET_CONTEXT_INVALID");
        return response;
    }

    /**
     * Returns whatever sits under "result", which may be an object or an array, so each caller
     * casts to the shape it expects. The ticker here has no dash, for example BTCUSDT rather than
     * BTC-USDT.
     */
    private static Object get(String path, String ticker) throws Exception {
        if (!Arrays.asList("/candle/candle","/candle/smart-line","/candle/candle-ma","/candle/rsi","/candle/senkoua-line","/analysis/ut-signal2","/analysis/signal","/analysis/rsi").contains(path) || !ticker.matches("[A-Z0-9]{1,20}USDT")) throw new Exception("ENDPOINT_DENIED");
        return new JSONObject(text("https://chart-api.blocksquare.tech"+path+"?ticker="+ticker+"&limit=300")).get("result");
    }
    private static String text(String url) throws Exception {
        // Redirects are not followed, so only the exact host in the URL is ever contacted, and
        // both timeouts are 8 seconds.
        HttpsURLConnection c=(HttpsURLConnection) new URL(url).openConnection(); c.setInstanceFollowRedirects(false); c.setConnectTimeout(8000); c.setReadTimeout(8000); c.setRequestMethod("GET");
        try { if (c.getResponseCode()!=200) throw new Exception("SOURCE_HTTP_"+c.getResponseCode());
            // The size check runs before each write, so the buffer never exceeds 2_097_152 bytes
            // (2 × 1024 × 1024). A larger body throws instead of being cut short.
            try(InputStream i=c.getInputStream(); ByteArrayOutputStream b=new ByteArrayOutputStream()) { byte[] q=new byte[8192]; for(int n;(n=i.read(q))!=-1;){ if(b.size()+n>2_097_152) throw new Exception("SOURCE_TOO_LARGE"); b.write(q,0,n);} return new String(b.toByteArray(), StandardCharsets.UTF_8); }
        } finally { c.disconnect(); }
    }

    public static JSONObject indicators(String symbol) throws Exception {
        String ticker=symbol.replace("-",""); if(!symbol.matches("[A-Z0-9]{1,20}-USDT")) throw new Exception("SYMBOL_INVALID");
        JSONObject result=new JSONObject().put("symbol",symbol).put("receivedAt",System.currentTimeMillis());
        String[] keys={"goya","middle","ma","rsi","smart"}, paths={"/candle/candle","/candle/smart-line","/candle/candle-ma","/candle/rsi","/candle/senkoua-line"};
        // Each source fails on its own: a failed key gets a "<key>Error" entry in place of its
        // data, and the remaining sources are still fetched.
        for(int i=0;i<keys.length;i++) { try{ result.put(keys[i],get(paths[i],ticker)); } catch(Exception e){ result.put(keys[i]+"Error","SOURCE_UNAVAILABLE"); } }
        // Keeps only L/S events whose time (in seconds, converted to ms) is an exact hour and at
        // least one hour old. For example, 1699999200 s becomes 1699999200000 ms, which is
        // divisible by 3600000, so it is kept once now ≥ 1700002800000. L and S are renamed LL and
        // SS.
        try { JSONObject source=(JSONObject)get("/analysis/ut-signal2",ticker); JSONArray o=source.getJSONArray("none"), n=new JSONArray(); for(int i=0;i<o.length();i++){JSONObject e=o.getJSONObject(i); String s=e.optString("signal"); long t=(long)(e.getDouble("time")*1000); if(!Arrays.asList("L","S").contains(s)||t%3600000L!=0||t+3600000L>System.currentTimeMillis())continue; n.put(new JSONObject().put("time",t).put("signal",s.equals("L")?"LL":"SS").put("source","GOYA_SMART_ut-signal2"));} result.put("signalEvents",n);} catch(Exception ignored){result.put("signalHistoryError","SOURCE_UNAVAILABLE");}
        // Unlike the signal history, RSI events do not need an exact-hour time; they are only
        // required to be at least one hour old.
        try { JSONArray o=(JSONArray)get("/analysis/rsi",ticker), n=new JSONArray(); for(int i=0;i<o.length();i++){JSONObject e=o.getJSONObject(i); String s=e.optString("signal"); long t=(long)(e.getDouble("time")*1000); if(Arrays.asList("L","S").contains(s)&&t+3600000L<=System.currentTimeMillis())n.put(new JSONObject().put("time",t).put("signal",s));} result.put("rsiEvents",n);} catch(Exception ignored){result.put("rsiHistoryError","SOURCE_UNAVAILABLE");}
        return result;
    }

    /**
     * Shared cache state, read and written only inside the synchronized signalSource.
     */
    private static JSONArray signalSnapshot; private static long signalSnapshotAt;
    /**
     * Calls within 15 seconds of the last successful fetch return the same array instance. A
     * failed fetch or parse throws and leaves the previous snapshot as it was.
     */
    private static synchronized JSONArray signalSource() throws Exception {
        if (System.currentTimeMillis()-signalSnapshotAt<15_000&&signalSnapshot!=null) return signalSnapshot;
        // 22 is the length of the "let market_sum_list = " marker
        String source=text("https://tryex.xyz/goya_list.php"); int i=source.indexOf("let market_sum_list = "); int end=i<0?-1:source.indexOf(';',i);
        // If the marker is missing, i is -1, so end is also -1 and this throws. An empty array is
        // rejected too.
        if(end<0) throw new Exception("SIGNAL_SCHEMA_INVALID"); JSONArray value=new JSONArray(source.substring(i+22,end).trim()); if(value.length()==0) throw new Exception("SIGNAL_SCHEMA_INVALID");
        signalSnapshot=value; signalSnapshotAt=System.currentTimeMillis(); return value;
    }
    static JSONObject signalDetails(JSONObject source) throws Exception {
        // Each row holds the output key, the signal field and the duration field. A pair is left
        // out when its signal is not 1–12 uppercase letters or digits. A duration is added only
        // when it is finite and non-negative, because optDouble gives NaN when the field is
        // missing or not a number.
        JSONObject out=new JSONObject(); String[][] pairs={{"premium","final_signal","final_hours"},{"smart","llss_signal","llss_time_diff"},{"smartPro","ls_signal","ls_time_diff"},{"cross","gd_signal","gd_time_diff"}};
        for(String[] p:pairs){ String signal=source.optString(p[1],"").trim(); if(!signal.matches("[A-Z0-9]{1,12}")) continue; JSONObject item=new JSONObject().put("signal",signal); double h=source.optDouble(p[2],Double.NaN); if(Double.isFinite(h)&&h>=0)item.put("durationHours",h); out.put(p[0],item); }
        return out;
    }
    /**
     * Rows keyed by the same market overwrite each other, so the last one wins; receivedAt is the
     * cache time, not the request time.
     */
    public static JSONObject symbolSignals() throws Exception { JSONArray source=signalSource(); JSONObject by=new JSONObject(); for(int i=0;i<source.length();i++){JSONObject r=source.getJSONObject(i); String s=r.optString("market"); if(s.matches("[A-Z0-9]{1,20}USDT"))by.put(s,signalDetails(r));} return new JSONObject().put("symbols",by).put("receivedAt",signalSnapshotAt); }
    public static JSONObject signals() throws Exception {
        JSONArray source=signalSource(); JSONArray rows=new JSONArray();
        // Only LL/SS llss_signal rows are listed, and durationHours is copied only when it is
        // already a JSON number.
        for(int i=0;i<source.length();i++){ JSONObject r=source.getJSONObject(i); String sym=r.optString("market"), signal=r.optString("llss_signal"); if(!sym.matches("[A-Z0-9]{1,20}USDT")||!Arrays.asList("LL","SS").contains(signal)) continue; JSONObject row=new JSONObject().put("symbol",sym).put("signal",signal); if(r.opt("llss_time_diff") instanceof Number) row.put("durationHours",r.get("llss_time_diff")); if(r.has("current_time")) row.put("sourceTime",r.get("current_time")); rows.put(row); }
        return new JSONObject().put("rows",rows).put("receivedAt",signalSnapshotAt).put("historyVerified",false);
    }
    public static JSONObject middleForSearch(String symbol) throws Exception {
        if(!symbol.matches("[A-Z0-9]{1,20}-USDT")) throw new Exception("SYMBOL_INVALID");
        // Picks the entry with the largest time, not the last one in the array.
        JSONArray arr=((JSONObject)get("/candle/smart-line",symbol.replace("-",""))).getJSONArray("middle_line"); JSONObject best=null; for(int i=0;i<arr.length();i++){JSONObject r=arr.getJSONObject(i); if(best==null||r.getDouble("time")>best.getDouble("time"))best=r;}
        // Accepts the current or the previous hour bucket. At 10:25 the current hour is 10:00, so
        // a latest bar at 10:00 or 09:00 passes and anything older throws MIDDLE_LINE_STALE.
        long currentHour=System.currentTimeMillis()/3600000L*3600000L; if(best==null)throw new Exception("MIDDLE_LINE_UNAVAILABLE"); long time=(long)(best.getDouble("time")*1000); if(time!=currentHour&&time!=currentHour-3600000L)throw new Exception("MIDDLE_LINE_STALE"); return best;
    }

    public static JSONObject latestMiddleLine(String symbol) throws Exception {
        if (!symbol.matches("[A-Z0-9]{1,20}-USDT")) throw new Exception("SYMBOL_INVALID");
        JSONArray arr=((JSONObject)get("/candle/smart-line",symbol.replace("-",""))).getJSONArray("middle_line");
        // completedBar is the start of the previous hour: at 10:25 it is 09:00.
        long now=System.currentTimeMillis(), completedBar=now/3600000L*3600000L-3600000L; JSONObject selected=null;
        // Only the last completed hourly bar is accepted
        for(int i=0;i<arr.length();i++){JSONObject r=arr.getJSONObject(i); if((long)(r.getDouble("time")*1000)==completedBar)selected=r;}
        // If several entries carry that time, the last one scanned is used.
        if(selected==null) throw new Exception("MIDDLE_LINE_STALE_OR_INVALID");
        return new JSONObject().put("symbol",symbol).put("value",ManualTrade.positive(selected.get("value")).toPlainString()).put("barTime",completedBar).put("observedAt",now).put("timeframeSeconds",3600).put("source","SMART_CHANNEL_MIDDLE_LINE_1H");
    }

    public static JSONObject account(TradeGateway gateway, String expected) throws Exception {
        // The uid is checked before any balance or position request is made, so a mismatched
        // gateway returns no account data.
        long now=System.currentTimeMillis(); Object uid=gateway.call("GET","/openApi/account/v1/uid",new JSONObject());
        if(!(uid instanceof JSONObject)||!expected.equals(((JSONObject)uid).optString("uid"))) throw new Exception("UID_MISMATCH");
        JSONArray balances=ManualTrade.rows(gateway.call("GET","/openApi/swap/v3/user/balance",new JSONObject())), positions=ManualTrade.rows(gateway.call("GET","/openApi/swap/v2/user/positions",new JSONObject()));
        // If several USDT rows exist, the last one wins.
        JSONObject usdt=null; for(int i=0;i<balances.length();i++) if("USDT".equals(balances.getJSONObject(i).optString("asset"))) usdt=balances.getJSONObject(i);
        if(usdt==null) throw new Exception("BALANCE_UNAVAILABLE"); JSONObject safeBalance=new JSONObject();
        // Only these three fields are returned, each rewritten as a plain decimal string; if any
        // one of them is missing, the whole call fails.
        for(String key:new String[]{"equity","availableMargin","unrealizedProfit"}){ if(!usdt.has(key)) throw new Exception("BALANCE_FIELD_MISSING"); safeBalance.put(key,ManualTrade.toNumber(usdt.get(key)).toPlainString()); }
        JSONArray activePositions=new JSONArray();
        // Positions are skipped when the symbol does not end in -USDT or the amount's signum is
        // zero. Only the listed keys that are present are copied, and positionId is turned into a
        // string so the client always gets the same type.
        for(int i=0;i<positions.length();i++){ JSONObject p=positions.getJSONObject(i); if(!p.optString("symbol").endsWith("-USDT")||ManualTrade.toNumber(p.get("positionAmt")).signum()==0)continue; JSONObject item=new JSONObject(); for(String key:new String[]{"symbol","positionId","positionSide","positionAmt","unrealizedProfit","initialMargin","leverage","avgPrice","availableAmt"}) if(p.has(key)) item.put(key,p.get(key)); if(item.has("positionId"))item.put("positionId",item.get("positionId").toString()); activePositions.put(item); }
        return new JSONObject().put("uid",expected).put("balance",safeBalance).put("positions",activePositions).put("receivedAt",now);
    }
}
