/*
 * Turns a list of endpoint response records (each with a "path", optional "data" and optional
 * "error") into one JSON verdict on what an API key may do. evaluate first settles five permission
 * flags from the permissions and restrictions responses, falling back to a numeric permission list
 * and recording each value seen as evidence. It then grades the futures balance response with
 * validBalance, derives read access from the reading flag or a valid balance, and combines the
 * results into readiness booleans. Each response also gets a status entry whose Korean message
 * comes from errorKo, and orders are always reported as disabled.
 */
package kr.melnofen.trade.preview;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PermissionChecks {
    /**
     * Responses are matched to these sources only by exact equality of their "path" string.
     */
    public static final String PERM = "/openApi/v1/account/apiPermissions";
    public static final String RESTRICT = "/openApi/v1/account/apiRestrictions";
    public static final String BALANCE = "/openApi/swap/v3/user/balance";
    public static final String UID = "/openApi/account/v1/uid";
    // Accepts booleans, 0/1 integers and "true"/"false" strings; anything else is unknown (null).
    public static Boolean flag(Object v) {
        if (v instanceof Boolean) return (Boolean) v;
        // Only 0 and 1 convert, so an Integer 2 gives null rather than true.
        if (v instanceof Integer && ((Integer) v == 0 || (Integer) v == 1)) return (Integer) v == 1;
        if (v instanceof String) {
            if ("true".equalsIgnoreCase((String) v)) return true;
            if ("false".equalsIgnoreCase((String) v)) return false;
        }
        return null;
    }
    private static JSONObject check(String state, String reason, JSONArray evidence) throws JSONException { return new JSONObject().put("state", state).put("reason", reason).put("evidence", evidence); }
    /**
     * getJSONObject throws if the key is absent, so callers read only checks that evaluate has
     * already put.
     */
    private static String state(JSONObject root, String k) throws JSONException { return root.getJSONObject(k).getString("state"); }
    /**
     * Returns true once any entry with a string "asset" has finite numeric "balance", "equity" and
     * "availableMargin" values; data may be one such object, a wrapper holding it or an array
     * under "balance", or an array.
     */
    public static boolean validBalance(Object d) {
        // An object without a string "asset" is treated as a wrapper and replaced by its "balance"
        // member.
        if (d instanceof JSONObject && !(((JSONObject) d).opt("asset") instanceof String)) d = ((JSONObject) d).opt("balance");
        if (d instanceof JSONObject) d = new JSONArray().put(d);
        if (!(d instanceof JSONArray)) return false;
        for (int i = 0; i < ((JSONArray) d).length(); i++) {
            JSONObject b = ((JSONArray) d).optJSONObject(i);
            if (b == null || !(b.opt("asset") instanceof String)) continue;
            boolean ok = true;
            // A missing field makes get throw, and JSON null, booleans, text such as "abc", NaN or
            // Infinity also reject the entry; numeric strings like "12.5" pass.
            for (String f : new String[]{"balance", "equity", "availableMargin"}) { try { Object v = b.get(f); if (v instanceof Boolean || v == JSONObject.NULL || !Double.isFinite(Double.parseDouble(v.toString()))) ok = false; } catch (Exception ignored) { ok = false; } }
            // One good entry is enough; malformed entries are skipped rather than failing the
            // whole list.
            if (ok) return true;
        }
        return false;
    }
    // Falls back to the numeric "permissions" list; slot selects the code that grants the permission.
    private static Boolean permission(JSONObject data, int slot) throws JSONException {
        // Null data or a missing or empty list leaves the flag unknown.
        JSONArray a = data == null ? null : data.optJSONArray("permissions");
        if (a == null || a.length() == 0) return null;
        // Codes are indexed by the slot evaluate passes, its flag index: reading 2, futures
        // trading 3, withdrawals 5, internal transfer 7, universal transfer 4; code 1 is accepted
        // but grants none of them.
        int[] codes = {2, 3, 5, 7, 4}; boolean hit = false;
        for (int i = 0; i < a.length(); i++) {
            Object v = a.get(i);
            if (!(v instanceof Integer)) return null;
            int c = (Integer) v;
            // One unrecognised code voids the whole list: [2, 6] gives null even for slot 0, while
            // [1, 3] gives true for slot 1 and false for slot 0.
            if (c != 1 && c != 2 && c != 3 && c != 4 && c != 5 && c != 7) return null;
            if (c == codes[slot]) hit = true;
        }
        return hit;
    }
    public static JSONObject evaluate(JSONArray responses) throws JSONException {
        JSONObject checks = new JSONObject(), permissions = new JSONObject();
        // names and fields are parallel arrays; the same index picks the permission-list slot, and
        // indexes 2 to 4 are the risk permissions.
        String[] names = {"reading", "futures_trading", "withdrawals", "internal_transfer", "universal_transfer"};
        String[] fields = {"enableReading", "enableFutures", "enableWithdrawals", "enableInternalTransfer", "permitsUniversalTransfer"};
        boolean permissionsVerified = true;
        for (int i = 0; i < names.length; i++) {
            JSONArray ev = new JSONArray(); Boolean value = null; boolean conflict = false, anyTrue = false;
            for (int j = 0; j < responses.length(); j++) {
                JSONObject r = responses.getJSONObject(j);
                if (!PERM.equals(r.optString("path")) && !RESTRICT.equals(r.optString("path"))) continue;
                JSONObject d = r.optJSONObject("data");
                // An explicit field takes priority; the numeric list is consulted only for the
                // permissions endpoint, never for restrictions.
                Boolean parsed = d == null ? null : flag(d.opt(fields[i]));
                if (parsed == null && PERM.equals(r.optString("path"))) parsed = permission(d, i);
                // Responses without a usable value add no evidence and cannot cause a conflict.
                if (parsed == null) continue;
                ev.put(new JSONObject().put("path", r.getString("path")).put("field", fields[i]).put("value", parsed));
                // value keeps the first parsed flag and any later differing one sets conflict; for
                // example true from permissions and false from restrictions gives conflict with
                // anyTrue set.
                anyTrue |= parsed; if (value != null && !value.equals(parsed)) conflict = true; if (value == null) value = parsed;
            }
            // Because the anyTrue rule is checked first, a true/false conflict makes a risk
            // permission ALLOWED, while the same conflict on reading or futures trading yields
            // UNKNOWN with CONFLICTING_FLAGS.
            String state, reason;
            // For risk permissions any explicit true counts as allowed.
            if (i >= 2 && anyTrue) { state = "ALLOWED"; reason = "EXPLICIT_TRUE"; }
            else if (value == null || conflict) { state = "UNKNOWN"; reason = conflict ? "CONFLICTING_FLAGS" : "FIELD_ABSENT_OR_QUERY_FAILED"; permissionsVerified = false; }
            else { state = value ? "ALLOWED" : "DENIED"; reason = "EXPLICIT_FLAG"; }
            // The permissions map stores JSON null for UNKNOWN and a boolean otherwise.
            checks.put(names[i], check(state, reason, ev)); permissions.put(fields[i], state.equals("UNKNOWN") ? JSONObject.NULL : state.equals("ALLOWED"));
        }
        JSONObject balance = null;
        // If several balance responses are present, the last one wins.
        for (int i = 0; i < responses.length(); i++) if (BALANCE.equals(responses.getJSONObject(i).optString("path"))) balance = responses.getJSONObject(i);
        // DENIED is given only for the BINGX_100004 error; any other error, or data failing
        // validBalance, gives UNKNOWN.
        String bs = balance != null && !balance.has("error") && validBalance(balance.opt("data")) ? "VERIFIED" : balance != null && "BINGX_100004".equals(balance.optString("error")) ? "DENIED" : "UNKNOWN";
        // When an invalid balance response carries no error, optString supplies
        // BALANCE_RESPONSE_INVALID as the reason.
        checks.put("futures_account", check(bs, bs.equals("VERIFIED") ? "AUTHENTICATED_BALANCE_GET" : balance == null ? "NOT_QUERIED" : balance.optString("error", "BALANCE_RESPONSE_INVALID"), new JSONArray()));
        // An explicit reading flag wins; a verified balance stands in only when reading is unknown
        // through absence, not through conflicting flags.
        String readState, readReason; String reading = state(checks, "reading");
        if (reading.equals("ALLOWED")) { readState = "VERIFIED"; readReason = "EXPLICIT_READ_FLAG"; }
        else if (reading.equals("DENIED")) { readState = "DENIED"; readReason = "EXPLICIT_READ_DENIED"; }
        else if (!checks.getJSONObject("reading").getString("reason").equals("CONFLICTING_FLAGS") && bs.equals("VERIFIED")) { readState = "VERIFIED"; readReason = "FUTURES_BALANCE_READ_ONLY"; }
        else { readState = "UNKNOWN"; readReason = "READ_ACCESS_NOT_VERIFIED"; }
        checks.put("read_access", check(readState, readReason, new JSONArray()));
        // Risk is clear only when all three risk permissions are DENIED; an UNKNOWN one counts as
        // not clear.
        boolean risk = true; for (String n : new String[]{"withdrawals", "internal_transfer", "universal_transfer"}) risk &= state(checks, n).equals("DENIED");
        // One entry per response in input order, with error set to JSON null when absent and a
        // fixed message when no error key exists.
        JSONArray endpoints = new JSONArray(); for (int i = 0; i < responses.length(); i++) { JSONObject r = responses.getJSONObject(i); endpoints.put(new JSONObject().put("path", r.getString("path")).put("status", r.has("error") ? "ERROR" : "RESPONSE_RECEIVED").put("error", r.opt("error") == null ? JSONObject.NULL : r.opt("error")).put("message_ko", r.has("error") ? errorKo(r.optString("error")) : "응답 확인")); }
        // safe_for_test needs verified read access and clear risk; preflight readiness also needs
        // a verified balance and futures trading ALLOWED.
        return new JSONObject().put("checks", checks).put("permissions", permissions).put("permissions_verified", permissionsVerified).put("safe_for_test", readState.equals("VERIFIED") && risk).put("risk_permissions_clear", risk).put("preflight_permissions_ready", readState.equals("VERIFIED") && bs.equals("VERIFIED") && state(checks, "futures_trading").equals("ALLOWED") && risk).put("endpoint_results", endpoints).put("orders_enabled", false).put("live_state", "LOCKED_BY_TASK_POLICY");
    }

    /**
     * Both BINGX_100410 and HTTP_429 map to the rate-limit message, and unlisted codes get a
     * generic message with the code appended; a null code would throw NullPointerException from
     * the String switch.
     */
    public static String errorKo(String code) {
        switch (code) {
            case "KEY_FORMAT_INVALID": return "API Key와 Secret의 입력 형식을 확인해 주세요.";
            case "BINGX_100413": return "API Key가 올바르지 않거나 누락됐습니다.";
            case "BINGX_100001": return "서명 검증 실패: Secret과 기기 시각을 확인해 주세요.";
            case "BINGX_100419": return "API의 IP 허용 목록과 현재 접속 IP가 다릅니다.";
            case "BINGX_100410":
            case "HTTP_429": return "요청 한도 초과입니다. 잠시 후 재시도해 주세요.";
            case "BINGX_100500": return "BingX 서버가 혼잡합니다.";
            case "BINGX_100004": return "이 API를 조회할 권한이 없습니다.";
            case "BINGX_100421": return "기기와 BingX의 시각 차이가 큽니다.";
            case "ALARM_MEDIA_VOLUME_ZERO": return "휴대폰 미디어 음량이 0입니다.";
            case "PLEASE_WAIT": return "앞선 조회가 끝난 후 다시 시도해 주세요.";
            case "UID_RESPONSE_INVALID": return "실제 UID를 응답에서 확인하지 못했습니다.";
            case "ORDER_PERMISSION_UNVERIFIED": return "API 연결은 확인됐지만 선물 거래·출금·이체 권한 검증이 완료되지 않았습니다.";
            case "HTTP_403": return "BingX 접근이 거절됐습니다. IP·지역·권한을 확인해 주세요.";
            case "HTTP_404": return "이 API 경로를 사용할 수 없습니다.";
            default: return "네트워크 연결 또는 응답 형식을 확인할 수 없습니다. (" + code + ")";
        }
    }
}
