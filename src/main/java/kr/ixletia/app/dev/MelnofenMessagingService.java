/*
 * Receives Firebase Messaging callbacks: a new token is stored and, if a main activity is
 * registered, a later push sync is requested; a message is filtered and turned into a local
 * notification through PushSupport. Any exception in either callback is swallowed, so a bad
 * message is dropped silently.
 */
package kr.ixletia.app.dev;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public final class MelnofenMessagingService
    extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        try {
            PushSupport.token(this, token);
            MainActivity active = MainActivity.pushActivity.get();
            if (active != null) {
                active.syncPushLater();
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        try {
            String tradeStrategy = message.getData().getOrDefault("trade_strategy", "");
            // Only rise and trend are gated by TradePositionAlarm; any other value, including a
            // missing one, goes straight on.
            if ((tradeStrategy.equals("rise") || tradeStrategy.equals("trend"))
                && !TradePositionAlarm.allow(
                this,
                message.getData().getOrDefault("symbol", ""),
                message.getData().getOrDefault("event_at", "")
            )) {
                return;
            }
            RemoteMessage.Notification notice = message.getNotification();
            // Falls back through direction, signal_direction and kind, ending at neutral.
            String direction = message.getData().getOrDefault("direction", message.getData().getOrDefault("signal_direction", message.getData().getOrDefault("kind", "neutral")));
            String title = notice == null ? message.getData().getOrDefault("title", "MELNOFEN 알림") : notice.getTitle();
            String body = notice == null ? message.getData().getOrDefault("body", "새 알림을 확인해 주세요.") : notice.getBody();
            // An alarm_tone outside 1 to 6 becomes 0, meaning the direction channel.
            PushSupport.show(this, message.getData().getOrDefault("event_id", ""), message.getData().getOrDefault("symbol", ""), title, body, direction, PushSupport.toneNumber(message.getData().getOrDefault("alarm_tone", "0")), message.getData().getOrDefault("entry_context", ""));
        } catch (Exception ignored) {
        }
    }
}
