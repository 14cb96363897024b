package stubs;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the app's backend (AppEndpoint.BASE, api.service.example): push registration of a
 * device to the signed-in account (SignIn) with its receipts acknowledged, the trade screen's
 * strategy documents kept per scope and path, and the approval relay that checks a signed uid
 * query against the exchange stand-in's keys.
 */
public final class Backend implements StandInServer.Site {
    private final Map<String, JSONObject> devices = new LinkedHashMap<>();
    private final Map<String, String> documents = new HashMap<>();
    private final Map<String, Long> challenges = new HashMap<>();

    /** The registration of a device id (account, token, allowed, receipts), or null. */
    public synchronized JSONObject device(String deviceId) { return devices.get(deviceId); }

    @Override public synchronized StandInServer.Reply handle(StandInServer.Request request) throws Exception {
        if (request.path.equals("/mobile/push/register") && request.method.equals("POST")) return register(new JSONObject(request.body));
        if (request.path.startsWith("/mobile/strategy/")) {
            String key = request.param("scope") + " " + request.path;
            if (request.method.equals("POST")) {
                documents.put(key, new JSONObject(request.body).toString());
                return StandInServer.Reply.json(200, new JSONObject().put("saved", true));
            }
            return documents.containsKey(key) ? StandInServer.Reply.json(200, new JSONObject(documents.get(key))) : StandInServer.Reply.error(404, "STRATEGY_NOT_FOUND");
        }
        if (request.path.equals("/mobile/challenge") && request.method.equals("GET")) {
            String challenge = UUID.randomUUID().toString();
            long timestamp = System.currentTimeMillis();
            challenges.put(challenge, timestamp);
            return StandInServer.Reply.json(200, new JSONObject().put("challenge", challenge).put("timestamp", timestamp).put("path", "/openApi/account/v1/uid"));
        }
        if (request.path.equals("/mobile/verify") && request.method.equals("POST")) return verify(new JSONObject(request.body));
        return StandInServer.Reply.error(404, "NOT_FOUND");
    }

    /** A device keeps the secret it first registered with; its token and receipts are updated. */
    private StandInServer.Reply register(JSONObject body) throws Exception {
        String deviceId = body.getString("device_id"), account = SignIn.principal;
        if (!deviceId.matches("[0-9a-f]{32}") || body.getString("token").isEmpty()) return StandInServer.Reply.error(400, "DEVICE_INVALID");
        if (account == null) return StandInServer.Reply.error(401, "SIGN_IN_REQUIRED");
        JSONObject known = devices.get(deviceId);
        if (known != null && !known.getString("device_secret").equals(body.getString("device_secret"))) return StandInServer.Reply.error(403, "DEVICE_SECRET_MISMATCH");
        JSONArray receipts = body.getJSONArray("receipts");
        devices.put(deviceId, new JSONObject().put("device_secret", body.getString("device_secret")).put("token", body.getString("token")).put("allowed", body.getBoolean("allowed")).put("account", account).put("receipts", receipts));
        return StandInServer.Reply.json(200, new JSONObject().put("account", account).put("registered", true).put("received", receipts));
    }

    /** A challenge is good once; the signature must be the key's own over the challenge's uid query. */
    private StandInServer.Reply verify(JSONObject body) throws Exception {
        Long issued = challenges.remove(body.getString("challenge"));
        Exchange.Account account = Exchange.account(body.getString("api_key"));
        if (issued == null || issued != body.getLong("timestamp") || System.currentTimeMillis() - issued > 60_000) return StandInServer.Reply.error(403, "CHALLENGE_INVALID");
        if (account == null || !Exchange.sign(account.secret, "recvWindow=5000&timestamp=" + issued).equals(body.getString("signature"))) return StandInServer.Reply.error(403, "SIGNATURE_INVALID");
        return StandInServer.Reply.json(200, new JSONObject().put("uid", account.uid).put("identity_verified", true).put("orders_enabled", account.futures));
    }
}
