/*
 * Checks chart indicator settings, rejecting the whole input at the first unknown field or bad
 * value. Each accepted entry is rebuilt with exactly show, color, width and lineStyle.
 */
package kr.melnofen.trade.preview;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

public final class VisualSettings {
  public static JSONObject sanitize(JSONObject raw) throws Exception {
    Set<String> allowed = new HashSet<>(Arrays.asList("ma1", "ma2", "ma3", "goya", "middle", "smart", "dtSignals", "smartSignals", "rsi"));
    JSONObject safe = new JSONObject(); Iterator<String> fields = raw.keys(); while (fields.hasNext()) {
      String field = fields.next(); if (!allowed.contains(field)) throw new Exception("SETTINGS_FIELD_INVALID");
      // The key count plus the checks below allow only show, color and width with an optional
      // lineStyle, so any extra key fails.
      JSONObject value = raw.getJSONObject(field); boolean styled = value.length() == 4;
      if ((value.length() != 3 && value.length() != 4) || (styled && !value.has("lineStyle")) || !(value.opt("show") instanceof Boolean)
          || !value.optString("color").matches("#[0-9a-fA-F]{6}") || !(value.opt("width") instanceof Number)) throw new Exception("SETTINGS_VALUE_INVALID");
      // Width must be finite and between 0.5 and 4 inclusive.
      double width = value.getDouble("width"); if (!Double.isFinite(width) || width < .5 || width > 4) throw new Exception("SETTINGS_VALUE_INVALID");
      // A missing lineStyle defaults to solid; only solid, dash or dot pass the full-string match.
      String lineStyle = value.optString("lineStyle", "solid");
      if (!lineStyle.matches("solid|dash|dot")) throw new Exception("SETTINGS_VALUE_INVALID");
      safe.put(field, new JSONObject().put("show", value.getBoolean("show")).put("color", value.getString("color")).put("width", width).put("lineStyle", lineStyle));
    } return safe;
  }
}
