/*
 * Covers start-up: the cover while the config loads, the offline retry screen, a start from a
 * cached base that is later confirmed or replaced, and which requests the game WebView serves
 * itself. Host's hold latch stalls the config answer so a test can look at the screen before the
 * refresh finishes, and an unset served makes the config answer 503.
 */
package com.torroro.app;

import static com.torroro.app.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 1 to 4: start-up, offline start, cached start, serving the page. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
  private Host host;
  @Before public void setUp() throws Exception { host = new Host(); }
  @After public void tearDown() { host.server.stop(0); }

  @Test public void freshStartShowsCoverThenOpensGameWithServedBase() {
    // The base carries a /wp path, and the config adds a trailing slash to it, so the kept base
    // must be local() + "/wp" exactly.
    host.served = host.local() + "/wp"; host.hold = new CountDownLatch(1);
    MainActivity activity = host.launch(null);
    // While the config answer is held, the cover shows its image and a progress bar, and no
    // WebView exists yet.
    assertNotNull(find(activity, ImageView.class).getDrawable()); assertNotNull(find(activity, ProgressBar.class)); assertNull(web(activity));
    host.hold.countDown(); await(() -> web(activity) != null);
    // The page is loaded from the fixed GAME_URL whatever the base is.
    assertEquals(GAME_URL, shadowOf(web(activity)).getLastLoadedUrl());
    assertEquals(host.local() + "/wp", call(activity, "apiBase"));
  }

  @Test public void offlineStartShowsRetryAndTryAgainReachesGame() {
    // served is unset, so the config answers 503 and no base is cached, which leaves the retry
    // screen.
    MainActivity activity = host.launch(null);
    await(() -> find(activity, Button.class) != null);
    assertEquals("Connect to the internet to start Rummy National.", find(activity, TextView.class).getText().toString());
    assertEquals("Try again", find(activity, Button.class).getText().toString());
    // Setting served before the click lets the retried refresh succeed.
    host.served = host.local(); find(activity, Button.class).performClick();
    await(() -> web(activity) != null);
    assertEquals(host.local(), call(activity, "apiBase"));
  }

  @Test public void cachedStartOpensAtOnceThenConfirmsOrRecreates() {
    String old = "https://old.example.test";
    // The prefs hold a cached base, the base the session was saved under, and a session.
    prefs().edit().putString(RemoteConfig.API_BASE, old).putString("session_api_base", old).putString("native_session", SESSION).commit();
    host.served = old; host.hold = new CountDownLatch(1);
    MainActivity activity = host.launch(null);
    // With a cached base, the game opens at once on it, with the config still pending.
    assertEquals(true, call(activity, "configPending")); assertEquals(old, call(activity, "apiBase"));
    host.hold.countDown(); await(() -> !(Boolean) call(activity, "configPending"));
    // The config confirms the same base, so the session is kept.
    assertEquals(SESSION, call(activity, "session"));

    // For the second launch, the config names a different base than the cached one.
    host.served = "https://new.example.test"; host.hold = new CountDownLatch(1);
    host.controller.pause().stop().destroy(); MainActivity first = host.launch(null);
    // Until the answer arrives, the new activity still offers the old session.
    assertEquals(SESSION, call(first, "session"));
    // Waits until the controller holds a different activity, with a WebView and a confirmed base.
    host.hold.countDown(); await(() -> host.controller.get() != first && web(host.controller.get()) != null && !(Boolean) call(host.controller.get(), "configPending"));
    assertEquals("https://new.example.test", call(host.controller.get(), "apiBase"));
    // The new activity runs on the new base, and the session saved under the old base is gone.
    assertEquals("", call(host.controller.get(), "session"));
  }

  @Test public void servesOnlyListedAssetsAndApiPaths() throws Exception {
    host.served = "https://api.example.test";
    MainActivity activity = host.launchGame(null);
    WebViewClient client = shadowOf(web(activity)).getWebViewClient();
    WebResourceResponse index = client.shouldInterceptRequest(web(activity), request(GAME_URL, true));
    assertEquals(200, index.getStatusCode()); assertEquals("text/html", index.getMimeType());
    assertTrue(new String(index.getData().readAllBytes()).contains("Rummy National"));
    // The page is served from the app with a Content-Security-Policy whose connect-src names the
    // confirmed API base.
    assertTrue(index.getResponseHeaders().get("Content-Security-Policy").contains("connect-src 'self' https://api.example.test wss:"));
    WebResourceResponse logo = client.shouldInterceptRequest(web(activity), request(GAME_URL + "assets/rummy-national-logo-placeholder.png", false));
    // Assets come with a one-year immutable cache header.
    assertEquals("image/png", logo.getMimeType()); assertEquals("public, max-age=31536000, immutable", logo.getResponseHeaders().get("Cache-Control"));
    // null lets the WebView fetch the request itself: /app/wallet as a subresource and /media with
    // a query both pass.
    assertNull(client.shouldInterceptRequest(web(activity), request("https://api.example.test/app/wallet", false)));
    assertNull(client.shouldInterceptRequest(web(activity), request("https://api.example.test/media?id=4", false)));
    // Each of these gets a 404: an unlisted API path, /app/wallet asked for as a main frame, a
    // missing asset, a file outside assets and another host.
    for (String refused : new String[]{"https://api.example.test/app/unlisted", "https://api.example.test/app/wallet", GAME_URL + "assets/missing.js", GAME_URL + "secret.txt", "https://other.example.test/"})
      assertEquals(refused, 404, client.shouldInterceptRequest(web(activity), request(refused, refused.endsWith("wallet"))).getStatusCode());
    assertFalse(client.shouldOverrideUrlLoading(web(activity), request(GAME_URL, true)));
    // false keeps GAME_URL in the WebView, while true keeps another host's page out of it.
    assertTrue(client.shouldOverrideUrlLoading(web(activity), request("https://other.example.test/", true)));
  }

  /**
   * A GET request with no headers, no redirect and no gesture, enough for the WebViewClient's
   * checks.
   */
  static WebResourceRequest request(String url, boolean mainFrame) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }
}
