/*
 * Checks an exchange API key pair against a relay before the key is accepted. verify fetches a
 * challenge with a GET and signs a fixed query with the secret key. It then posts the challenge,
 * timestamp, public key and signature back, and accepts the reply only for the expected uid, with
 * identity verified and orders disabled. Both exchanges go through request, which is tied to the
 * single origin the constructor checked. Failures the code detects itself are thrown as Exceptions
 * with fixed codes such as APPROVAL_LOOKUP_FAILED.
 */
package kr.melnofen.trade.preview;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class ApprovalClient {
    private final String origin;
    /**
     * Accepts only a bare https origin with a host and no user info, query, fragment or path.
     * request appends endpoint paths to this string and also sends it as the Origin header. A
     * trailing slash gives the path "/" and is rejected.
     */
    public ApprovalClient(String relayOrigin) throws Exception {
        URI u = new URI(relayOrigin);
        if (!"https".equals(u.getScheme()) || u.getHost() == null || u.getUserInfo() != null
                || u.getQuery() != null || u.getFragment() != null || !"".equals(u.getPath()))
            throw new Exception("APPROVAL_CONFIG_INVALID");
        origin = relayOrigin;
    }
    /**
     * Sends a POST with the JSON body when body is non-null, otherwise a GET, and parses the reply
     * as one JSON object. Redirects are not followed, so a 3xx reply fails the 200 check. Connect
     * and read each time out after 8 seconds.
     */
    private JSONObject request(String path, JSONObject body) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL(origin + path).openConnection();
        c.setInstanceFollowRedirects(false); c.setConnectTimeout(8000); c.setReadTimeout(8000);
        c.setRequestProperty("Origin", origin); c.setRequestProperty("Cache-Control", "no-store");
        try {
            if (body != null) {
                c.setRequestMethod("POST"); c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                byte[] raw = body.toString().getBytes(StandardCharsets.UTF_8);
                // Content-Length is the UTF-8 byte count, not the character count, so non-ASCII
                // text in the body is sized correctly.
                c.setFixedLengthStreamingMode(raw.length);
                try (OutputStream out = c.getOutputStream()) { out.write(raw); }
            } else c.setRequestMethod("GET");
            if (c.getResponseCode() != 200) throw new Exception("APPROVAL_LOOKUP_FAILED");
            try (InputStream in = c.getInputStream();
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[2048];
                // Responses larger than 16 KiB are rejected
                for (int n; (n = in.read(chunk)) != -1;) {
                    // The check runs before each write, so a body of exactly 16384 bytes (eight
                    // full 2048-byte chunks) passes and one more byte fails.
                    if (out.size() + n > 16 * 1024) throw new Exception("APPROVAL_LOOKUP_FAILED");
                    out.write(chunk, 0, n);
                }
                return new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
            }
        } finally { c.disconnect(); }
    }
    /**
     * The challenge is rejected unless its path is the uid endpoint. The timestamp in the signed
     * query comes from the challenge, not the local clock.
     */
    public JSONObject verify(String publicKey, String secretKey, String expectedUid) throws Exception {
        JSONObject challenge = request("/mobile/challenge", null);
        long timestamp = challenge.getLong("timestamp");
        if (!"/openApi/account/v1/uid".equals(challenge.getString("path")))
            throw new Exception("APPROVAL_LOOKUP_FAILED");
        // The signature is lowercase hex HMAC-SHA256 of "recvWindow=5000&timestamp=<ts>", 64
        // characters long. Locale.ROOT keeps the hex digits ASCII.
        String query = "recvWindow=5000&timestamp=" + timestamp;
        Mac mac = Mac.getInstance("HmacSHA256");
        // The secret is used only as the HMAC key and is not placed in the request body.
        mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder signature = new StringBuilder();
        for (byte b : mac.doFinal(query.getBytes(StandardCharsets.UTF_8)))
            signature.append(String.format(Locale.ROOT, "%02x", b & 255));
        JSONObject body = new JSONObject().put("challenge", challenge.getString("challenge"))
                .put("timestamp", timestamp).put("api_key", publicKey)
                .put("signature", signature.toString());
        JSONObject result;
        // The finally removes api_key and signature from the body object whether the post succeeds
        // or throws.
        try { result = request("/mobile/verify", body); }
        finally { body.remove("api_key"); body.remove("signature"); }
        // Only read-only keys of the expected, verified account are accepted
        if (!expectedUid.equals(result.optString("uid")) || !result.optBoolean("identity_verified")
                || result.optBoolean("orders_enabled", true))
            throw new Exception("APPROVAL_UID_MISMATCH");
        // Reached only when uid matches exactly, identity_verified is true and orders_enabled is
        // present and false. A missing orders_enabled defaults to true and is rejected.
        return result;
    }
}
