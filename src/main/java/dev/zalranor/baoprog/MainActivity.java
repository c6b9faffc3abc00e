package dev.zalranor.baoprog;

import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.animation.AccelerateInterpolator;

import androidx.core.splashscreen.SplashScreen;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    // The WebView may need a moment to finish its first route and draw. Wait for
    // that call, but never keep the user staring at the splash screen longer than this.
    private static final long LONGEST_SPLASH_MS = 4000;
    static volatile boolean ready = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The splash screen is installed before super.onCreate, which is the order the splash
        // screen library requires.
        SplashScreen splash = SplashScreen.installSplashScreen(this);
        // A fresh launch only. On a configuration change (rotation) keep what's already true.
        if (savedInstanceState == null) ready = false;
        long shown = SystemClock.uptimeMillis();
        // The splash stays up while the first screen isn't ready and less than LONGEST_SPLASH_MS
        // has passed. If ready arrives at 1200 ms, it leaves then; if it never arrives, it leaves
        // at 4000 ms.
        splash.setKeepOnScreenCondition(() -> !ready && SystemClock.uptimeMillis() - shown < LONGEST_SPLASH_MS);
        // Fade the splash out, then remove it.
        splash.setOnExitAnimationListener(provider -> {
            Log.i("Zalranor", "Splash leaving after " + (SystemClock.uptimeMillis() - shown) + " ms"
                    + (ready ? "" : " (gave up waiting for the first screen)"));
            provider.getView().animate().alpha(0f).setInterpolator(new AccelerateInterpolator()).setDuration(300)
                    .withEndAction(provider::remove).start();
        });
        // Capacitor only picks up plugins registered before super.onCreate builds the bridge.
        registerPlugin(ZalranorPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
