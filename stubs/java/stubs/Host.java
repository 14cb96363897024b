package stubs;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.webkit.WebResourceRequest;

import java.util.Collections;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host side of every run here, the tests' setup and the start: what a device and the network
 * would give the app. Installs the device keystore stand-in, starts the outside servers' stand-ins
 * (once per JVM) with fresh state and the default account signed in, turns the media volume up as
 * on a phone in use, and gives Robolectric's MediaPlayer the media info a device's decoder would
 * find in the app's short tones.
 */
public final class Host {
    public static void up() throws Exception {
        AndroidKeyStoreStandIn.install();
        StandInServer.start();
        StandInServer.reset();
        SignIn.principal = SignIn.MEMBER;
        ((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
    }

    /** A request as the device's WebView engine would put it to a page's WebViewClient. */
    public static WebResourceRequest webRequest(String method, String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** The exchange stand-in now serving. */
    public static Exchange exchange() { return StandInServer.site("open-api.bingx.com", Exchange.class); }

    /** The backend stand-in now serving. */
    public static Backend backend() { return StandInServer.site("api.service.example", Backend.class); }

    private Host() {
    }
}
