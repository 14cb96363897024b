/*
 * Fetches the current Firebase Messaging token and stores it through PushSupport, then asks a
 * MainActivity caller to sync push state later; failures in the listener are swallowed.
 */
package kr.ixletia.app.dev;

import android.app.Activity;

import com.google.firebase.messaging.FirebaseMessaging;

public final class FcmHooks {
    public static void refresh(Activity activity) {
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> {
            try {
                PushSupport.token(activity, token);
                if (activity instanceof MainActivity) ((MainActivity) activity).syncPushLater();
            } catch (Exception ignored) {
            }
        });
    }

    public static void remove(Activity activity) {
        FirebaseMessaging.getInstance().deleteToken();
    }
}
