/*
 * Keeps a per-installation push record (device id, secret, token, registration flags, seen event
 * ids, receipts) as JSON encrypted with an AES-GCM key held in the Android Keystore, and turns
 * incoming events into notifications. Record changes go through identity, which creates the id and
 * secret on first use, then save, which re-encrypts the whole object under a new IV. The record
 * methods and show are static synchronized, so their read-modify-save cycles do not interleave
 * within the process. Sound follows a mode kept in separate plain preferences, with one channel
 * per kind and mode plus one per custom tone, created on demand.
 */
package kr.ixletia.app.dev;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PushSupport {
    /**
     * Keystore alias of the record key; under a new alias key() would make a fresh key and read
     * would fail on records saved before.
     */
    private static final String ALIAS = "melnofen-push-installation-v1";
    /**
     * Id of a general channel that channel() creates if absent.
     */
    private static final String LEGACY = "melnofen_alerts";
    /**
     * Plain preferences file holding only the sound mode, apart from the encrypted record.
     */
    private static final String PREFS = "notification_sound";

    /**
     * Returns the record key, generating an AES key for GCM without padding the first time the
     * alias is missing; only a Keystore handle is returned.
     */
    private static SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // The Android Keystore must be loaded with null before any lookup.
        store.load(null);
        if (!store.containsAlias(ALIAS)) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
            generator.generateKey();
        }
        return (SecretKey) store.getKey(ALIAS, null);
    }

    /**
     * Decrypts the stored record, or returns an empty object when no ciphertext is saved. Tampered
     * data, another key or another API base throws instead of returning partial data.
     */
    public static synchronized JSONObject read(Context context) throws Exception {
        SharedPreferences storage = context.getSharedPreferences("push_installation", Context.MODE_PRIVATE);
        String encrypted = storage.getString("cipher", "");
        if (encrypted.isEmpty()) return new JSONObject();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(storage.getString("iv", ""), Base64.NO_WRAP)));
        // The API base is bound as associated data, so a record saved under another base fails the
        // GCM tag check.
        cipher.updateAAD(AppEndpoint.BASE.getBytes(StandardCharsets.UTF_8));
        return new JSONObject(new String(cipher.doFinal(Base64.decode(encrypted, Base64.NO_WRAP)), StandardCharsets.UTF_8));
    }

    /**
     * Encrypts the whole record and writes IV and ciphertext in one synchronous commit so they
     * stay paired; a failed commit throws IOException and the change is lost.
     */
    public static synchronized void save(Context context, JSONObject value) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key());
        cipher.updateAAD(AppEndpoint.BASE.getBytes(StandardCharsets.UTF_8));
        // The IV is read after init because the Keystore provider generates it, and decryption
        // needs it later.
        String iv = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP);
        byte[] encrypted = cipher.doFinal(value.toString().getBytes(StandardCharsets.UTF_8));
        boolean persisted = context.getSharedPreferences("push_installation", Context.MODE_PRIVATE).edit()
            .putString("iv", iv)
            .putString("cipher", Base64.encodeToString(encrypted, Base64.NO_WRAP))
            .commit();
        if (!persisted) throw new IOException();
    }

    /**
     * Returns the record, first adding a 32-hex-character device id and a 32-byte secret if no
     * device id exists, then saving once; 32 bytes encode to 43 URL-safe Base64 characters without
     * padding.
     */
    public static synchronized JSONObject identity(Context context) throws Exception {
        JSONObject value = read(context);
        if (!value.has("device_id")) {
            byte[] secret = new byte[32];
            new SecureRandom().nextBytes(secret);
            value.put("device_id", UUID.randomUUID().toString().replace("-", ""))
                .put("device_secret", Base64.encodeToString(secret, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));
            save(context, value);
        }
        return value;
    }

    /**
     * A token differing from the stored one resets registered to false; the same token leaves the
     * flag as it was.
     */
    public static synchronized void token(Context context, String token) throws Exception {
        JSONObject value = identity(context);
        if (!token.equals(value.optString("token"))) value.put("registered", false);
        value.put("token", token);
        save(context, value);
    }

    /**
     * Marks registered only if the token passed equals the stored one, so completing registration
     * for an older token records false; the account and current notification permission are stored
     * too.
     */
    public static synchronized void registered(Context context, String token, String account) throws Exception {
        JSONObject value = identity(context);
        value.put("registered", token.equals(value.optString("token"))).put("principal", account).put("registered_permission", allowed(context));
        save(context, value);
    }

    /**
     * Removes every id in the set from receipts, keeping the rest in order; for example receipts
     * "5", "7", "9" with received {"7"} leave "5", "9".
     */
    public static synchronized void acknowledged(Context context, Set<String> received) throws Exception {
        JSONObject value = identity(context);
        JSONArray previous = value.optJSONArray("receipts"), retained = new JSONArray();
        if (previous != null) for (int index = 0; index < previous.length(); index++) if (!received.contains(previous.getString(index))) retained.put(previous.getString(index));
        value.put("receipts", retained);
        save(context, value);
    }

    /**
     * True when FcmHooks loads by name; a ClassNotFoundException gives false.
     */
    public static boolean configured() {
        try {
            Class.forName("kr.ixletia.app.dev.FcmHooks");
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Returns default when no mode was saved.
     */
    public static String soundMode(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("mode", "default");
    }

    /**
     * Rejects anything but the three modes; apply writes asynchronously, while the new mode's
     * channels are created at once.
     */
    public static void setSoundMode(Context context, String mode) {
        if (!mode.matches("default|dedicated|silent")) throw new IllegalArgumentException("sound mode");
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("mode", mode).apply();
        ensureChannels(context, mode);
    }

    private static String kind(String direction) {
        // Null or unmatched text becomes neutral. Matching is by substring, but LL only as a word
        // of its own, so "SELL" is short. Long is tested first, so "GOLDEN_CROSS" is long.
        String value = direction == null ? "" : direction.toUpperCase(Locale.ROOT);
        if (value.matches(".*(LONG|(?<![A-Z])LL(?![A-Z])|GOLDEN).*")) return "long";
        if (value.matches(".*(SHORT|SELL|SS|DEAD).*")) return "short";
        return "neutral";
    }

    /**
     * Any kind other than long or short, including neutral, gets the neutral sound.
     */
    private static int raw(String kind) {
        return "long".equals(kind) ? R.raw.melnofen_long : "short".equals(kind) ? R.raw.melnofen_short : R.raw.melnofen_neutral;
    }

    /**
     * A channel's sound cannot change after creation, so each kind and mode gets its own id, e.g.
     * melnofen_short_v4_023_silent.
     */
    private static String channelId(String kind, String mode) {
        return "melnofen_" + kind + "_v4_023_" + mode;
    }

    /**
     * Builds the visible Korean channel name; unknown kinds or modes fall to the last label of
     * each choice.
     */
    private static String channelName(String kind, String mode) {
        String label = "long".equals(kind) ? "롱" : "short".equals(kind) ? "숏" : "조건검색";
        String sound = "dedicated".equals(mode) ? "전용음" : "silent".equals(mode) ? "무음" : "기본음";
        return "MELNOFEN " + label + " 알림 · " + sound;
    }

    /**
     * Creates the three channels of a mode when missing and leaves existing ids untouched. Silent
     * channels get no sound, dedicated ones the bundled sound for their kind, default ones the
     * system notification sound.
     */
    private static void ensureChannels(Context context, String mode) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        AudioAttributes attributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
        for (String kind : new String[]{"long", "short", "neutral"}) {
            String id = channelId(kind, mode);
            if (manager.getNotificationChannel(id) != null) continue;
            NotificationChannel channel = new NotificationChannel(id, channelName(kind, mode), NotificationManager.IMPORTANCE_DEFAULT);
            if ("silent".equals(mode)) channel.setSound(null, null);
            else channel.setSound("dedicated".equals(mode)
                ? Uri.parse("android.resource://" + context.getPackageName() + "/" + raw(kind))
                : Settings.System.DEFAULT_NOTIFICATION_URI, attributes);
            manager.createNotificationChannel(channel);
        }
    }

    /**
     * Makes sure the general channel and the saved mode's channels exist; calling again creates
     * nothing new.
     */
    public static void channel(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager.getNotificationChannel(LEGACY) == null) manager.createNotificationChannel(new NotificationChannel(LEGACY, "MELNOFEN 코인 알림", NotificationManager.IMPORTANCE_DEFAULT));
        ensureChannels(context, soundMode(context));
    }

    /**
     * Reflects the app-level notification switch, not per-channel settings.
     */
    public static boolean allowed(Context context) {
        return ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).areNotificationsEnabled();
    }

    /**
     * Summarizes push state; registered is true only when the record says so and opted_out is
     * unset. It may create the identity as a side effect.
     */
    public static JSONObject status(Context context) throws Exception {
        JSONObject value = identity(context);
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return new JSONObject().put("configured", configured()).put("allowed", allowed(context)).put("registered", value.optBoolean("registered") && !value.optBoolean("opted_out")).put("sound_mode", soundMode(context)).put("media_volume", audio.getStreamVolume(AudioManager.STREAM_MUSIC)).put("notification_volume", audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION)).put("ringer_mode", audio.getRingerMode());
    }

    /**
     * Plays the bundled sound for a direction's kind once, even in default mode, and returns while
     * playback runs. Silent mode or zero media volume throws with a user-facing message instead.
     */
    public static JSONObject preview(Context context, String direction) throws Exception {
        String mode = soundMode(context), kind = kind(direction);
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if ("silent".equals(mode)) {
            throw new IllegalStateException("알림음이 무음으로 선택되어 있습니다.");
        }
        // The media stream is checked because the player below uses media usage.
        if (audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
            throw new IllegalStateException("휴대폰 미디어 음량이 0입니다.");
        }
        AssetFileDescriptor descriptor = context.getResources().openRawResourceFd(raw(kind));
        if (descriptor == null) throw new IOException("알림음 파일을 열 수 없습니다.");
        // Once started, the player is released by its completion or error listener, and here if
        // setup throws; otherwise it outlives this call.
        MediaPlayer player = new MediaPlayer();
        try {
            player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            player.setVolume(1f, 1f);
            player.prepare();
            player.setOnCompletionListener(completed -> completed.release());
            // Returning true marks the error handled, so the completion listener does not fire too
            // and release happens once.
            player.setOnErrorListener((failed, ignored, extra) -> {
                failed.release();
                return true;
            });
            player.start();
        } catch (Exception error) {
            player.release();
            throw error;
        } finally {
            // The descriptor may be closed once setDataSource has returned, so it is closed on
            // every path.
            descriptor.close();
        }
        return new JSONObject().put("played", true).put("kind", kind).put("mode", mode).put("media_volume", audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    /**
     * Anything not an integer from 1 to 6, such as "7", "" or null, becomes 0, which show treats
     * as no custom tone.
     */
    public static int toneNumber(String value) {
        try {
            int number = Integer.parseInt(value);
            return number >= 1 && number <= 6 ? number : 0;
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Any number outside 1 to 6 throws, so previewTone refuses values that toneNumber would turn
     * into 0.
     */
    private static int toneRaw(int number) {
        switch (number) {
            case 1: return R.raw.melnofen_tone_1;
            case 2: return R.raw.melnofen_tone_2;
            case 3: return R.raw.melnofen_tone_3;
            case 4: return R.raw.melnofen_tone_4;
            case 5: return R.raw.melnofen_tone_5;
            case 6: return R.raw.melnofen_tone_6;
            default: throw new IllegalArgumentException("alarm tone");
        }
    }

    /**
     * Returns the channel for a custom tone, created on first use with that tone as its sound; the
     * id holds the number, so each tone has its own channel, independent of sound mode.
     */
    private static String toneChannel(Context context, int number) {
        String id = "melnofen_custom_tone_" + number + "_v1_023";
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager.getNotificationChannel(id) == null) {
            NotificationChannel channel = new NotificationChannel(id, "MELNOFEN 조건 알림음 " + number, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/melnofen_tone_" + number),
                new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            manager.createNotificationChannel(channel);
        }
        return id;
    }

    /**
     * Like preview but for a numbered tone: only zero media volume is refused, sound mode is not
     * consulted, and a bad number throws before a player exists.
     */
    public static JSONObject previewTone(Context context, int number) throws Exception {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) throw new IllegalStateException("ALARM_MEDIA_VOLUME_ZERO");
        AssetFileDescriptor descriptor = context.getResources().openRawResourceFd(toneRaw(number));
        MediaPlayer player = new MediaPlayer();
        try {
            player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            player.setVolume(1f, 1f);
            player.prepare();
            player.setOnCompletionListener(completed -> completed.release());
            player.setOnErrorListener((failed, ignored, extra) -> { failed.release(); return true; });
            player.start();
        } catch (Exception error) {
            player.release();
            throw error;
        } finally {
            descriptor.close();
        }
        return new JSONObject().put("played", true).put("tone", number);
    }

    /**
     * Uses tone 0, so the direction channel carries the sound.
     */
    public static synchronized void show(Context context, String eventId, String symbol, String title, String body, String direction) throws Exception {
        show(context, eventId, symbol, title, body, direction, 0);
    }

    /**
     * Passes an empty entry context to the notification's intent.
     */
    public static synchronized void show(Context context, String eventId, String symbol, String title, String body, String direction, int tone) throws Exception {
        show(context, eventId, symbol, title, body, direction, tone, "");
    }

    /**
     * Posts one notification per event id and records it. Nothing is shown when the id is not 1 to
     * 18 digits, the symbol is neither empty nor a USDT pair, the user opted out, app
     * notifications are off, or the id is already in seen.
     */
    public static synchronized void show(Context context, String eventId, String symbol, String title, String body, String direction, int tone, String entryContext) throws Exception {
        // For example "BTCUSDT" passes, while "btcusdt" or "USDT" alone fail because 1 to 30
        // uppercase letters or digits must precede USDT.
        if (!eventId.matches("[0-9]{1,18}") || !(symbol.isEmpty() || symbol.matches("[A-Z0-9]{1,30}USDT"))) return;
        JSONObject value = identity(context);
        if (value.optBoolean("opted_out") || !allowed(context)) return;
        JSONArray seen = value.optJSONArray("seen");
        if (seen == null) seen = new JSONArray();
        for (int index = 0; index < seen.length(); index++) {
            if (eventId.equals(seen.optString(index))) return;
        }
        String mode = soundMode(context);
        String channel = channelId(kind(direction), mode);
        // The mode's channels are created before posting, since a notification on a missing
        // channel is not shown.
        ensureChannels(context, mode);
        // A custom tone replaces the direction channel unless the mode is silent, so silent mode
        // keeps every notification soundless.
        String soundChannel = tone >= 1 && tone <= 6 && !"silent".equals(mode) ? toneChannel(context, tone) : channel;
        Intent intent = new Intent(context, MainActivity.class).setAction("kr.ixletia.app.dev.OPEN_COIN").putExtra("symbol", symbol).putExtra("event_id", eventId).putExtra("trade_context", entryContext).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The request code is the event id's hash, so different events usually get separate
        // PendingIntents; FLAG_UPDATE_CURRENT replaces extras when one is reused.
        PendingIntent open = PendingIntent.getActivity(context, eventId.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Tagging by event id makes a repeat of the same id replace, not stack, its notification.
        Notification notification = new Notification.Builder(context, soundChannel).setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle(title).setContentText(body).setStyle(new Notification.BigTextStyle().bigText(body)).setContentIntent(open).setAutoCancel(true).build();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify("melnofen-event-" + eventId, 0, notification);
        // Keep only the most recent 200 event ids for de-duplication.
        JSONArray updated = new JSONArray();
        // With 250 stored ids the copy starts at index 51, keeping 199 old ids before the new one
        // is appended.
        for (int index = Math.max(0, seen.length() - 199); index < seen.length(); index++) updated.put(seen.get(index));
        updated.put(eventId);
        value.put("seen", updated);
        // Each shown id also waits in receipts until acknowledged removes it.
        JSONArray receipts = value.optJSONArray("receipts");
        if (receipts == null) receipts = new JSONArray();
        receipts.put(eventId);
        value.put("receipts", receipts);
        // Saving follows notify, so if it throws the notification is already shown but the id is
        // not recorded as seen.
        save(context, value);
    }

    /**
     * Without a direction, the current mode's neutral channel is used.
     */
    public static synchronized void show(Context context, String eventId, String symbol, String title, String body) throws Exception {
        show(context, eventId, symbol, title, body, "neutral");
    }
}
