package com.galvatix.wowme;

import android.content.res.Configuration;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * Main Capacitor activity.
 *
 * registerPlugin() is called before super.onCreate() so the plugins are known
 * while the bridge is being built.
 */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins compiled into this app.
        registerPlugin(QuietPlugin.class);
        registerPlugin(OnDeviceAiPlugin.class);
        registerPlugin(WidgetPlugin.class);
        registerPlugin(NowPlayingPlugin.class);
        registerPlugin(VoicePlugin.class);
        registerPlugin(BarsPlugin.class);
        registerPlugin(FirebasePlugin.class);
        registerPlugin(StorePlugin.class);
        registerPlugin(WordojoAuthPlugin.class);
        FlavorPlugins.register(this);
        super.onCreate(savedInstanceState);

        // Swap in the ad-blocking client so ad requests are refused before they
        // load (see AdBlockClient).
        if (bridge != null) {
            // This must come after super.onCreate(), which builds the bridge. The null check skips
            // the swap if no bridge exists.
            bridge.setWebViewClient(new AdBlockClient(bridge));
        }
    }

    /** On leaving the app, enter Picture-in-Picture if it is wanted. */
    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Entering PiP is skipped when the activity is already in PiP mode.
        if (NowPlayingPlugin.pipWanted && !isInPictureInPictureMode()) {
            try {
                // Any exception, for example when PiP is unsupported, is ignored so leaving the
                // app goes on normally.
                enterPictureInPictureMode(NowPlayingPlugin.pipParams());
            } catch (Exception ignored) {}
        }
    }

    /** Report PiP enter/exit to NowPlayingPlugin. */
    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode,
                                              Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        // Called on both entering and exiting PiP.
        NowPlayingPlugin.pipChanged(isInPictureInPictureMode);
    }
}
