/*
 * Simulates an exchange in memory. call dispatches on the path to canned account, market and
 * contract data. It also keeps orders, positions, protective orders and fills, so that opening,
 * looking up and closing orders stay consistent across calls. Prices are fixed per symbol: 75000
 * for BTC-USDT, 1.2 for XRP-USDT and 2200 for any other symbol. Public fields let a caller drop
 * one order response, hide protective orders, change the reported uid and count order writes.
 */
package kr.melnofen.trade.preview;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DemoTradeGateway implements TradeGateway {
    /**
     * Orders are keyed by clientOrderId. A second POST with the same clientOrderId is counted in
     * orderWrites and then refused with the duplicate-order error.
     */
    private final Map<String, JSONObject> orders = new LinkedHashMap<>();
    private JSONArray positions = new JSONArray(), protections = new JSONArray(), fills = new JSONArray();
    /**
     * seq starts at 100, so the first order id is 101. A single leverage value serves every symbol
     * and side.
     */
    private int seq = 100, leverage = 10;
    /**
     * loseResponse makes the next order POST record all its effects and then throw TIMEOUT,
     * resetting itself after one use. missingProtection makes open-order lookups return an empty
     * array.
     */
    public boolean loseResponse = false, missingProtection = false;
    public int orderWrites = 0;
    public String actualUid = "900000000011";
    @Override public Object call(String method, String path, JSONObject params) throws Exception {
        if (path.equals("/openApi/account/v1/uid")) return new JSONObject().put("uid", actualUid);
        if (path.equals("/openApi/swap/v3/user/balance")) return new JSONArray(
                "[{\"asset\":\"USDT\",\"balance\":\"1000\",\"equity\":\"1000\",\"availableMargin\":\"1000\"}]");
        // Positions are returned as a freshly parsed copy, so callers cannot change the stored
        // array.
        if (path.endsWith("/user/positions")) return new JSONArray(positions.toString());
        // Every path handled from here on reads params, so params must be non-null for them.
        String symbol = params.optString("symbol", "ETH-USDT");
        BigDecimal basePrice = new BigDecimal(symbol.equals("BTC-USDT") ? "75000" : (symbol.equals("XRP-USDT") ? "1.2" : "2200"));
        // The middle line is 98% of the base price, for example 2156.00 for 2200. It is stamped
        // with the start of the previous whole hour.
        if (path.equals("/dreamtrade/market/middle-line"))
            return new JSONObject().put("symbol", symbol)
                    .put("value", basePrice.multiply(new BigDecimal("0.98")).toPlainString())
                    .put("timeframeSeconds", 3600)
                    .put("barTime", (System.currentTimeMillis() / 3600000L) * 3600000L - 3600000L)
                    .put("observedAt", System.currentTimeMillis())
                    .put("source", "SMART_CHANNEL_MIDDLE_LINE_DEMO");
        if (path.endsWith("/quote/contracts")) return new JSONArray().put(new JSONObject().put("symbol", symbol)
                .put("status", 1).put("apiStateOpen", "true").put("apiStateClose", "true")
                .put("quantityPrecision", 3).put("pricePrecision", 3)
                .put("tradeMinQuantity", "0.001").put("tradeMinUSDT", "2")
                .put("maxLongLeverage", 100).put("maxShortLeverage", 100));
        if (path.endsWith("/quote/price")) return new JSONObject().put("symbol", symbol)
                .put("price", basePrice.toPlainString()).put("time", System.currentTimeMillis());
        if (path.endsWith("/positionSide/dual")) return new JSONObject().put("dualSidePosition", true);
        if (path.endsWith("/trade/leverage")) {
            if (method.equals("POST")) leverage = params.getInt("leverage");
            return new JSONObject().put("longLeverage", leverage).put("shortLeverage", leverage);
        }
        if (path.endsWith("/quote/klines")) {
            JSONArray bars = new JSONArray(); long hour = (System.currentTimeMillis() / 3600000L) * 3600000L;
            // Builds 60 hourly bars, oldest first, with the last bar at the start of the current
            // hour.
            for (int i = 0; i < 60; i++) {
                // Each center swings by up to 0.5% of the base price along a sine wave, rounded to
                // 3 decimals. For 2200 at i=0 the center is 2200.000; high and low are center plus
                // and minus 1, and close is center plus 0.4.
                BigDecimal center = basePrice.add(new BigDecimal(Math.sin(i * 0.3) * basePrice.doubleValue() * 0.005).setScale(3, RoundingMode.HALF_UP));
                bars.put(new JSONObject().put("time", hour - (59 - i) * 3600000).put("open", center.toPlainString()).put("high", center.add(BigDecimal.ONE).toPlainString()).put("low", center.subtract(BigDecimal.ONE).toPlainString()).put("close", center.add(new BigDecimal("0.4")).toPlainString()));
            }
            return bars;
        }
        if (path.endsWith("/trade/openOrders")) return missingProtection ? new JSONArray() : new JSONArray(protections.toString());
        if (path.endsWith("/trade/allFillOrders")) {
            JSONArray filtered = new JSONArray();
            // Without an orderId every fill is returned; with one, only fills whose orderId
            // matches.
            for (int i = 0; i < fills.length(); i++) if (!params.has("orderId") || params.optString("orderId").equals(fills.getJSONObject(i).optString("orderId"))) filtered.put(fills.getJSONObject(i));
            return filtered;
        }
        if (path.endsWith("/user/income")) return new JSONArray();
        // Only the order endpoint remains; any other unmatched path is refused.
        if (!path.endsWith("/trade/order")) throw new Exception("ENDPOINT_DENIED");
        String cid = params.getString("clientOrderId");
        if (method.equals("GET")) {
            // A lookup of an unknown clientOrderId throws the not-found error code.
            if (!orders.containsKey(cid)) throw new Exception("BINGX_109421");
            return new JSONObject(orders.get(cid).toString());
        }
        if (!method.equals("POST")) throw new Exception("ENDPOINT_DENIED");
        orderWrites++;
        if (orders.containsKey(cid)) throw new Exception("BINGX_101481");
        String orderId = Integer.toString(++seq);
        BigDecimal qty = new BigDecimal(params.getString("quantity"));
        // An order carrying stopLoss opens a position. Any other POST is treated as a close
        // against the positionId in params.
        boolean open = params.has("stopLoss");
        // A close books a realized profit of twice the quantity; an open books zero. Every fill
        // pays a negative fee of 0.05% of quantity times price, for example -0.55000 for 0.5 at
        // 2200.
        BigDecimal realized = open ? BigDecimal.ZERO : qty.multiply(new BigDecimal("2"));
        JSONObject order = new JSONObject(params.toString()).put("orderId", orderId).put("status", "FILLED").put("executedQty", qty.toPlainString()).put("avgPrice", basePrice.toPlainString());
        orders.put(cid, order);
        fills.put(new JSONObject().put("orderId", orderId).put("tradeId", "f" + orderId).put("symbol", symbol).put("side", params.getString("side")).put("price", basePrice.toPlainString()).put("qty", qty.toPlainString()).put("realizedPnl", realized.toPlainString()).put("fee", qty.multiply(basePrice).multiply(new BigDecimal("-0.0005")).toPlainString()).put("time", System.currentTimeMillis()));
        if (open) {
            String positionId = "pos-" + orderId;
            positions.put(new JSONObject().put("positionId", positionId).put("symbol", symbol).put("positionSide", params.getString("positionSide")).put("positionAmt", qty.toPlainString()).put("availableAmt", qty.toPlainString()).put("avgPrice", basePrice.toPlainString()).put("leverage", leverage).put("unrealizedProfit", "0"));
            for (String field : new String[]{"stopLoss", "takeProfit"}) {
                // stopLoss and takeProfit must each be a JSON object string. Both become resting
                // orders on the side opposite the opening order.
                JSONObject protection = new JSONObject(params.getString(field));
                protection.put("symbol", symbol).put("positionSide", params.getString("positionSide")).put("side", params.getString("side").equals("BUY") ? "SELL" : "BUY");
                protections.put(protection);
            }
        } else {
            JSONArray remaining = new JSONArray();
            for (int i = 0; i < positions.length(); i++) {
                JSONObject position = positions.getJSONObject(i);
                // A close needs positionId. A position whose amount falls to zero or below is
                // dropped; otherwise its amount and available amount shrink by the quantity.
                if (position.getString("positionId").equals(params.getString("positionId"))) {
                    BigDecimal next = new BigDecimal(position.getString("positionAmt")).subtract(qty);
                    if (next.signum() > 0) remaining.put(new JSONObject(position.toString()).put("positionAmt", next.toPlainString()).put("availableAmt", next.toPlainString()));
                } else remaining.put(position);
            }
            positions = remaining;
            // Protective orders are cleared only when no position of any symbol is left.
            if (remaining.length() == 0) protections = new JSONArray();
        }
        // Simulates an order that was placed but whose response got lost
        if (loseResponse) { loseResponse = false; throw new Exception("TIMEOUT"); }
        // When loseResponse was set, the order, fill and position were already recorded before the
        // throw, so a GET by clientOrderId still finds the order.
        return new JSONObject().put("order", order);
    }
}
