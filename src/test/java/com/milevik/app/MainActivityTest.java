package com.milevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void deviceHasWebView() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "124.0.6367.82";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    @Test
    public void startsAndServesThePage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Game", activity.getString(R.string.app_name));
        // A device's WebView shows it as https://localhost/.
        assertEquals("https://localhost", activity.getBridge().getWebView().getUrl());

        // The request a WebView makes for https://localhost/: only its URL, method and headers are read.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> switch (method.getName()) {
                case "getUrl" -> Uri.parse("https://localhost/");
                case "getMethod" -> "GET";
                default -> Map.of();
            });
        WebResourceResponse page = activity.getBridge().getLocalServer().shouldInterceptRequest(request);
        assertEquals(200, page.getStatusCode());
        assertTrue(new Scanner(page.getData()).useDelimiter("\\A").next().contains("Game</body>"));
    }
}
