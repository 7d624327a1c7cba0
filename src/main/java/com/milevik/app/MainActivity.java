package com.milevik.app;

import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    private static final long HOLDS_SCREEN_MS = 5 * 60 * 1000L;
    private static final long THROTTLE_MS = 1000L;
    private static final float DEAD_ZONE = 0.3f;

    // Controller axes that count as the player doing something: the sticks,
    // the hat and the triggers.
    private static final int[] STICKS = {
        MotionEvent.AXIS_X, MotionEvent.AXIS_Y,
        MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ,
        MotionEvent.AXIS_RX, MotionEvent.AXIS_RY,
        MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_HAT_Y,
        MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_RTRIGGER,
        MotionEvent.AXIS_BRAKE, MotionEvent.AXIS_GAS,
    };

    /**
     * Main looper, so letScreenSleep changes window flags on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable letScreenSleep = () -> getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    private long keptOnAt = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back is swallowed so it never leaves the game.
            }
        });

        if (bridge != null) {
            // Let the page start media without waiting for a user gesture.
            bridge.getWebView().getSettings().setMediaPlaybackRequiresUserGesture(false);
        }

        // Remote WebView debugging only in debuggable builds.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        hideSystemBars();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning to the app counts as activity; reset the throttle so it
        // is not skipped.
        keptOnAt = 0;
        keepScreenOn();
    }

    @Override
    public void onDestroy() {
        // Removes the pending sleep so it can't touch the window after the activity is gone.
        handler.removeCallbacks(letScreenSleep);
        super.onDestroy();
    }

    // Keeps the screen on while the player is active and lets it sleep once
    // HOLDS_SCREEN_MS pass without input. Runs at most once per
    // THROTTLE_MS.
    private void keepScreenOn() {
        long now = SystemClock.uptimeMillis();
        // Uptime is monotonic, so wall-clock changes can't stall the throttle. While keptOnAt is
        // 0, the first call goes through unless uptime is still under one second.
        if (now - keptOnAt < THROTTLE_MS) return;
        keptOnAt = now;

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Dropping the pending sleep before posting a new one keeps only one countdown alive. Each
        // accepted input restarts the full 300000 ms (5 × 60 × 1000) wait.
        handler.removeCallbacks(letScreenSleep);
        handler.postDelayed(letScreenSleep, HOLDS_SCREEN_MS);
    }

    // Non-joystick motion always counts. Joystick motion counts only when an
    // axis is pushed past DEAD_ZONE, so a resting controller doesn't hold the
    // screen.
    private static boolean isDeliberate(MotionEvent event) {
        // Mouse hover and scroll events arrive here and always count.
        if ((event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) == 0) return true;

        for (int axis : STICKS) {
            // Axis values run from -1 to 1 (triggers 0 to 1). A stick resting at 0.2 stays below
            // 0.3 and doesn't count.
            if (Math.abs(event.getAxisValue(axis)) > DEAD_ZONE) return true;
        }
        return false;
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        if (isDeliberate(event)) keepScreenOn();

        return super.dispatchGenericMotionEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        keepScreenOn();
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Bars may show while focus is elsewhere, so they are hidden again each time focus
        // returns.
        if (hasFocus) {
            hideSystemBars();
        }
    }

    private void hideSystemBars() {
        Window window = getWindow();
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window,
            window.getDecorView());
        // A swipe shows the bars briefly over the content, then they hide again.
        controller.setSystemBarsBehavior(
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        controller.hide(WindowInsetsCompat.Type.systemBars());
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Both key down and key up count; the throttle collapses them.
        keepScreenOn();
        // Back is consumed; gamepad B is reported as handled even when nothing
        // else took it.
        int code = event.getKeyCode();
        if (code == KeyEvent.KEYCODE_BACK) return true;

        return super.dispatchKeyEvent(event) || code == KeyEvent.KEYCODE_BUTTON_B;
    }
}
