package stubs;

import java.math.BigDecimal;
import java.math.MathContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The generated market behind the chart, signal-list and trade-chart stand-ins: candles per symbol
 * from a trend and a swing of its own, and the indicators those servers compute from them (EMA24
 * "pink" line, 48-bar channel middle line, moving averages, RSI14, and the close crossing the
 * middle line as L/S signals). ETHUSDT rises and XRPUSDT falls steadily; the others swing.
 */
final class Market {
    static final long HOUR = 3_600_000L;
    static final String[] LISTED = {"BTCUSDT", "ETHUSDT", "XRPUSDT", "SOLUSDT", "DOGEUSDT"};
    private static final int WARMUP = 120;

    /** Candles oldest first, the last one still forming at now, and their indicators. */
    static final class Series {
        final int from, size;
        final long[] time;
        final double[] open, high, low, close, pink, middle;

        Series(int size) {
            this.size = size; from = WARMUP; time = new long[size];
            open = new double[size]; high = new double[size]; low = new double[size]; close = new double[size]; pink = new double[size]; middle = new double[size];
        }

        /** Index of the last closed candle. */
        int closed() { return size - 2; }
    }

    /** base price, log trend per hour, swing amplitude, swing period in hours */
    private static double[] profile(String ticker) {
        switch (ticker) {
            case "BTCUSDT": return new double[]{75000, 0, 0.02, 30};
            case "ETHUSDT": return new double[]{2200, 0.00032, 0, 1};
            case "XRPUSDT": return new double[]{1.2, -0.00032, 0, 1};
            case "SOLUSDT": return new double[]{150, 0.0001, 0.015, 20};
            case "DOGEUSDT": return new double[]{0.2, -0.0001, 0.01, 26};
            default: return new double[]{10 + Math.floorMod(ticker.hashCode(), 990), 0, 0.01, 24};
        }
    }

    /** The price at a time, the trend anchored at the start of now's hour. */
    static double price(String ticker, long time, long now) {
        double[] p = profile(ticker);
        double hours = (time - now / HOUR * HOUR) / (double) HOUR;
        return round(p[0] * Math.exp(p[1] * hours) * (1 + p[2] * Math.sin(2 * Math.PI * time / (double) HOUR / p[3])));
    }

    static Series series(String ticker, long step, int count, long now) {
        Series s = new Series(count + WARMUP);
        long last = now / step * step;
        for (int i = 0; i < s.size; i++) {
            long open = last - (s.size - 1 - i) * step;
            s.time[i] = open;
            s.open[i] = price(ticker, open, now);
            s.close[i] = price(ticker, Math.min(open + step, now), now);
            s.high[i] = round(Math.max(s.open[i], s.close[i]) * 1.001);
            s.low[i] = round(Math.min(s.open[i], s.close[i]) * 0.999);
            s.pink[i] = i == 0 ? s.close[0] : round(s.pink[i - 1] + (s.close[i] - s.pink[i - 1]) * 2 / 25.0);
            s.middle[i] = round(channel(s, i, 48));
        }
        return s;
    }

    /** The middle of the highest high and lowest low over `length` candles ending at index. */
    static double channel(Series s, int index, int length) {
        double highest = s.high[index], lowest = s.low[index];
        for (int j = Math.max(0, index - length + 1); j < index; j++) { highest = Math.max(highest, s.high[j]); lowest = Math.min(lowest, s.low[j]); }
        return (highest + lowest) / 2;
    }

    static double[] sma(double[] values, int length) {
        double[] out = new double[values.length];
        double sum = 0;
        for (int i = 0; i < values.length; i++) { sum += values[i] - (i >= length ? values[i - length] : 0); out[i] = round(sum / Math.min(i + 1, length)); }
        return out;
    }

    /** Wilder's RSI over 14 candles. */
    static double[] rsi(double[] close) {
        double[] out = new double[close.length];
        double gain = 0, loss = 0;
        for (int i = 1; i < close.length; i++) {
            double change = close[i] - close[i - 1];
            gain = (gain * 13 + Math.max(change, 0)) / 14;
            loss = (loss * 13 + Math.max(-change, 0)) / 14;
            out[i] = loss == 0 ? 100 : round(100 - 100 / (1 + gain / loss));
        }
        return out;
    }

    /** "L" where the close crosses above the middle line, "S" where below, else null; closed candles only. */
    static String[] crossings(Series s) {
        String[] out = new String[s.size];
        for (int i = 1; i <= s.closed(); i++) {
            boolean above = s.close[i] > s.middle[i], before = s.close[i - 1] > s.middle[i - 1];
            if (above != before) out[i] = above ? "L" : "S";
        }
        return out;
    }

    /** Hours since the side of the close against the middle line last changed. */
    static int sideHours(Series s) {
        int i = s.closed();
        boolean above = s.close[i] > s.middle[i];
        while (i > s.from && (s.close[i - 1] > s.middle[i - 1]) == above) i--;
        return s.closed() - i;
    }

    static JSONArray points(Series s, double[] values, boolean seconds) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = s.from; i < s.size; i++) out.put(new JSONObject().put("time", seconds ? s.time[i] / 1000 : s.time[i]).put("value", values[i]));
        return out;
    }

    static double round(double value) { return new BigDecimal(value).round(new MathContext(8)).doubleValue(); }
}
