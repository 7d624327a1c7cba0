/*
 * Robolectric tests that drive MainActivity through its lifecycle and check its behaviour: it
 * serves its start page from a local server, it consumes back and gamepad B, it keeps the screen
 * on for five minutes after accepted input, it restores immersive system bars, and it sets up its
 * WebView. Each test gets a fresh activity from the controller field, and start() sets it up. The
 * tests advance time with idle(), which runs the main looper's pending tasks, and they read the
 * window's keep-screen-on flag through screenOn().
 */
package com.milevik.app;

import static android.view.InputDevice.*;
import static android.view.KeyEvent.*;
import static androidx.core.view.WindowInsetsControllerCompat.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.*;
import android.net.Uri;
import android.os.Looper;
import android.view.*;
import android.webkit.*;
import androidx.core.view.*;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Map;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final long FIVE_MINUTES_MS = 5 * 60 * 1000L;

    /**
     * JUnit makes a new test instance per method, so every test builds its own controller and
     * activity.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
    private final MainActivity activity = controller.get();

    @Before
    public void start() {
        // The WebView package is registered before setup() because setup() runs the activity's
        // create, start and resume steps.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "124.0.6367.82";
        ShadowWebView.setCurrentWebViewPackage(webView);
        controller.setup();
    }

    private boolean screenOn() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    private static void idle(long ms) {
        // Moves the paused main looper's clock forward by ms and runs every task that falls due,
        // which is how the screen-on timeout gets to fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void touch() {
        activity.dispatchTouchEvent(motion(SOURCE_TOUCHSCREEN, 0));
    }

    private static MotionEvent motion(int source, float x) {
        // Builds a move event at (x, 0) with zero times. Only the source and the x value vary
        // between callers.
        MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, 0, 0);
        event.setSource(source);
        return event;
    }

    @Implements(WebView.class)
    public static class DebuggingShadow extends ShadowWebView {
        /**
         * A Boolean, so null means the method was never called. It is static, so it keeps the last
         * value across activities within a test.
         */
        static Boolean enabled;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean on) {
            enabled = on;
        }
    }

    @Test
    public void startsAndServesThePage() {
        assertEquals("Game", activity.getString(R.string.app_name));
        assertEquals("https://localhost", activity.getBridge().getWebView().getUrl());

        // A dynamic proxy stands in for the request interface. Any method other than getUrl and
        // getMethod, such as getRequestHeaders, gets an empty map.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> switch (method.getName()) {
                case "getUrl" -> Uri.parse("https://localhost/");
                case "getMethod" -> "GET";
                default -> Map.of();
            });
        assertEquals(200, activity.getBridge().getLocalServer().shouldInterceptRequest(request).getStatusCode());
    }

    @Test
    public void backNeverLeavesTheGame() {
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(ACTION_DOWN, KEYCODE_BACK)));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(ACTION_UP, KEYCODE_BACK)));
        // Even a back press through the dispatcher must leave the activity running.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void gamepadBIsHandledWhenNothingTakesIt() {
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(ACTION_DOWN, KEYCODE_BUTTON_B)));
        // A is not consumed (false), so it goes on to other handlers.
        assertFalse(activity.dispatchKeyEvent(new KeyEvent(ACTION_DOWN, KEYCODE_BUTTON_A)));
    }

    @Test
    public void inputKeepsTheScreenOnForFiveMinutesUntilTheActivityEnds() {
        idle(1000); // keepScreenOn() skips the first second of uptime
        touch();
        assertTrue(screenOn());
        idle(FIVE_MINUTES_MS);
        assertFalse(screenOn());

        activity.dispatchKeyEvent(new KeyEvent(ACTION_UP, KEYCODE_BUTTON_A));
        assertTrue(screenOn());
        idle(FIVE_MINUTES_MS);
        activity.dispatchGenericMotionEvent(motion(SOURCE_MOUSE, 0));
        assertTrue(screenOn());
        idle(FIVE_MINUTES_MS);
        // With the flag already cleared, a 0.2 stick reading does not count as input, while a -0.4
        // reading does, so the test checks magnitude and not sign.
        activity.dispatchGenericMotionEvent(motion(SOURCE_JOYSTICK, 0.2f));
        assertFalse(screenOn());
        activity.dispatchGenericMotionEvent(motion(SOURCE_JOYSTICK, -0.4f));
        assertTrue(screenOn());

        // Input within a second of the last accepted one doesn't restart the countdown; a return does.
        idle(FIVE_MINUTES_MS);
        // The second touch at +500 ms is ignored, so the flag still clears five minutes after the
        // first touch.
        touch();
        idle(500);
        touch();
        idle(FIVE_MINUTES_MS - 500);
        assertFalse(screenOn());

        touch();
        idle(500);
        // Resuming at +500 ms restarts the countdown, so at five minutes after the touch the flag
        // is still set.
        controller.pause().resume();
        idle(FIVE_MINUTES_MS - 500);
        assertTrue(screenOn());

        controller.destroy();
        // Once the activity is destroyed no pending clear runs, so the flag keeps its last value.
        idle(FIVE_MINUTES_MS);
        assertTrue(screenOn());
    }

    @Test
    public void systemBarsHideAgainWhenFocusReturns() {
        var bars = WindowCompat.getInsetsController(activity.getWindow(),
            activity.getWindow().getDecorView());
        assertEquals(BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, bars.getSystemBarsBehavior());
        bars.setSystemBarsBehavior(BEHAVIOR_SHOW_BARS_BY_SWIPE);
        // Getting focus back must restore transient bars even after something else changed the
        // behaviour.
        activity.onWindowFocusChanged(true);
        assertEquals(BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, bars.getSystemBarsBehavior());
    }

    @Test
    @Config(shadows = DebuggingShadow.class)
    public void webViewPlaysMediaUnpromptedAndIsDebuggableOnlyInDebugBuilds() {
        assertFalse(activity.getBridge().getWebView().getSettings().getMediaPlaybackRequiresUserGesture());
        assertEquals(false, DebuggingShadow.enabled);

        // Marking the app debuggable only takes effect for a newly built activity. That activity
        // overwrites the shadow's recorded false with true.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(true, DebuggingShadow.enabled);
    }
}
