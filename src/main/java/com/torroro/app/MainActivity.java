/*
 * Hosts a bundled web game in a WebView, serving its pages from the app's assets under a fixed
 * local origin and letting only listed API calls reach a remotely configured server. Startup shows
 * a cover screen, takes the API base from RemoteConfig, refreshes it on a background thread, then
 * opens the WebView or a retry screen. The page calls back through the RummyHost bridge for
 * orientation, session storage, invitations, sharing, updates and an admin view. The admin view
 * swaps in a second WebView and pauses the game view until it closes. Shared preferences hold the
 * session token and the API base saved with it.
 */
package com.torroro.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/** Native host for the bundled web app backed by a WordPress API. */
public final class MainActivity extends Activity {
  /**
   * The page is loaded from this origin, but shouldInterceptRequest answers requests under ORIGIN
   * + ROOT from the APK assets, and ORIGIN + ROOT is the only URL shouldOverrideUrlLoading lets
   * the main frame navigate to.
   */
  private static final String ORIGIN = "http://localhost:10023", ROOT = "/rummy/";
  /**
   * Bridge methods run on a WebView thread rather than the UI thread and read configPending and
   * invitation, which are volatile. configPending is true while the game runs on a cached base the
   * background refresh has not yet confirmed. beforeAdminOrientation holds the orientation to
   * restore when the admin view closes.
   */
  private WebView web, adminWeb; private ValueCallback<Uri[]> fileCallback; private View startupCover, gameRoot; private SharedPreferences prefs; private String wordpressApiBase; private volatile boolean configPending; private RemoteConfig remoteConfig; private AppUpdater updater; private int beforeAdminOrientation; private volatile String invitation = ""; private final long launchStarted = SystemClock.elapsedRealtime(); private static final int PICK_IMAGE = 41;

  /**
   * Exposed to page JavaScript as RummyHost. Methods that change orientation, open the admin view
   * or start an activity post their work to the UI thread with runOnUiThread.
   */
  private final class SessionBridge {
    @JavascriptInterface public void orientation(boolean landscape) { runOnUiThread(() -> setRequestedOrientation(landscape ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)); }
    @JavascriptInterface public void openAdminDeck() { runOnUiThread(MainActivity.this::showAdminDeck); }
    @JavascriptInterface public String appVersion() { return updater.version(); }
    @JavascriptInterface public long launchElapsed() { return SystemClock.elapsedRealtime() - launchStarted; }
    @JavascriptInterface public String updateState() { return updater.state(); }
    /**
     * A null URL, or one of 10000 characters or more, is dropped without any reply to the page.
     */
    @JavascriptInterface public void downloadUpdate(String url) { if (url != null && url.length() < 10000) updater.download(url); }
    @JavascriptInterface public void installUpdate() { updater.install(); }
    /**
     * Holds the code from an invite link, with #paused appended when the link carried paused=1, or
     * an empty string when there is none.
     */
    @JavascriptInterface public String invitationCode() { return invitation; }
    @JavascriptInterface public void clearInvitation() { invitation = ""; }
    @JavascriptInterface public String shareReferral(String number, String link) {
      // The number must be nine digits, or RC followed by ten uppercase hex characters such as
      // RC0A1B2C3D4E. A non-empty return is a message for the page, and an empty return means
      // sharing was started.
      if (number == null || !number.matches("(?:[0-9]{9}|RC[A-F0-9]{10})") || link == null || link.length() > 2048) return "Please refresh your referral details.";
      Uri parsed = Uri.parse(link), base = Uri.parse(wordpressApiBase);
      // The link must use the same scheme and host:port as the API base, carry no user info, and
      // have the path exactly /invite/. Its raw query must be exactly code= plus the number, so
      // for 123456789 only code=123456789 passes.
      if (!Objects.equals(parsed.getScheme(), base.getScheme()) || !Objects.equals(parsed.getAuthority(), base.getAuthority()) || parsed.getUserInfo() != null || !parsed.isHierarchical() || !"/invite/".equals(parsed.getPath()) || !("code=" + number).equals(parsed.getEncodedQuery())) return "Please refresh your referral link.";
      // The activity may finish between the call and the posted task, so the chooser only starts
      // while it is alive. The method returns before the share sheet opens.
      runOnUiThread(() -> { if (isFinishing() || isDestroyed()) return; try {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Join me on Rummy National!\n" + link + "\nReferral code: " + number);
        startActivity(Intent.createChooser(send, "Share referral link"));
      } catch (Exception ignored) { Toast.makeText(MainActivity.this, "Unable to open sharing. Copy your referral number and try again.", Toast.LENGTH_LONG).show(); } });
      return "";
    }
    @JavascriptInterface public String openTelegram(String username, String text) {
      // The username must start with a letter and be 5 to 32 letters, digits or underscores. The
      // text is capped at 1000 characters.
      if (username == null || !username.matches("[A-Za-z][A-Za-z0-9_]{4,31}") || text == null || text.length() > 1000) return "Telegram details are invalid.";
      // Uri.Builder encodes the username as one path segment and the text as the text query
      // parameter, so neither can change the host.
      Uri uri = new Uri.Builder().scheme("https").authority("t.me").appendPath(username).appendQueryParameter("text", text).build();
      // With no app able to open the t.me link, a toast is shown instead. The empty string
      // returned to the page does not wait for this outcome.
      runOnUiThread(() -> { try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); } catch (ActivityNotFoundException ignored) { Toast.makeText(MainActivity.this, "Install Telegram or a browser to open this chat.", Toast.LENGTH_LONG).show(); } });
      return "";
    }
    /**
     * Lets the page see that the API base it got may still be replaced once the startup refresh
     * finishes.
     */
    @JavascriptInterface public boolean configPending() { return configPending; }
    @JavascriptInterface public String apiBase() { return wordpressApiBase; }
    @JavascriptInterface public String session() { return prefs.getString("native_session", ""); }
    /**
     * Only an empty string, which clears the value, or exactly 64 lowercase hex characters are
     * stored. Anything else is ignored without a reply.
     */
    @JavascriptInterface public void saveSession(String value) { if (value != null && (value.isEmpty() || value.matches("[a-f0-9]{64}"))) prefs.edit().putString("native_session", value).apply(); }
  }

  /**
   * Takes an invite code from a view intent and hands it to the page through invitation and an
   * rn-invite event.
   */
  private void readInvite(Intent intent) {
    if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) return;
    Uri data = intent.getData();
    // The scheme must be torroro and the authority invite, with no path and no fragment. The
    // query must be exactly code=<number> or code=<number>&paused=1, with the number in the same
    // two forms shareReferral accepts.
    if (data == null || !"torroro".equals(data.getScheme()) || !"invite".equals(data.getEncodedAuthority()) || !"".equals(data.getPath()) || data.getFragment() != null || data.getEncodedQuery() == null || !data.getEncodedQuery().matches("code=(?:[0-9]{9}|RC[A-F0-9]{10})(?:&paused=1)?")) return;
    // With a stored session the code is not kept, and a toast says referral codes apply to new
    // accounts.
    if (!prefs.getString("native_session", "").isEmpty()) { Toast.makeText(this, "Referral codes apply to new accounts only.", Toast.LENGTH_LONG).show(); return; }
    // For example, code=123456789&paused=1 yields 123456789#paused.
    invitation = data.getQueryParameter("code") + (data.getQueryParameter("paused") != null ? "#paused" : "");
    // At cold start web is still null, so no event is sent and the value waits in invitation.
    if (web != null) web.evaluateJavascript("window.dispatchEvent(new Event('rn-invite'))", null);
  }
  /**
   * Invites that arrive while the activity is already running come through here instead of
   * onCreate.
   */
  @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); readInvite(intent); }

  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved); getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // Only a fresh launch reads the launching intent, so a recreate with saved state does not
    // apply the same invite a second time.
    prefs = getSharedPreferences("rummy_national", MODE_PRIVATE); if (saved == null) readInvite(getIntent());
    // prefs must be set before RemoteConfig is built and before startConnection reads the stored
    // session.
    remoteConfig = new RemoteConfig(prefs); updater = new AppUpdater(this); startConnection();
  }

  private void startConnection() {
    // A null result is treated as no known base.
    showStartup(); String cached = remoteConfig.api(null);
    // Fast path: with both a cached base and a stored session, the game opens at once, and
    // configPending marks the base as provisional.
    if (cached != null && !prefs.getString("native_session", "").isEmpty()) { wordpressApiBase = cached; configPending = true; openApp(); }
    // Open with the cached API base right away, refresh the config in the background, and recreate if the base changed.
    new Thread(() -> { remoteConfig.refresh(); runOnUiThread(() -> {
      // The activity may have been closed while the refresh ran.
      if (isFinishing() || isDestroyed()) return;
      String next = remoteConfig.api(null);
      // Without the fast path, a null base shows the retry screen. Otherwise the updater gets the
      // base and the game opens.
      if (configPending) {
        // A changed base restarts the activity through onCreate. A matching base is confirmed and
        // handed to the updater, which the fast path skipped.
        if (!Objects.equals(wordpressApiBase, next)) recreate();
        else { updater.setApiBase(next); configPending = false; }
      } else { wordpressApiBase = next; if (next == null) showConnectionRetry(); else { updater.setApiBase(next); openApp(); } }
    }); }, "rummy-remote-startup").start();
  }

  /**
   * Reached both after the first frame that follows page load and from a 5 second fallback, so it
   * returns early once the cover is gone.
   */
  private void hideStartupCover() {
    if (startupCover == null) return;
    if (startupCover.getParent() instanceof ViewGroup parent) parent.removeView(startupCover); startupCover = null;
  }

  private void showStartup() {
    // The logo is 78% of screen width capped at 360dp, with a height of 0.79 times that width. For
    // example, 1080 px at density 3 gives min(842, 1080) = 842 px wide and 665 px high.
    LinearLayout v = new LinearLayout(this); v.setOrientation(LinearLayout.VERTICAL); v.setGravity(Gravity.CENTER); v.setBackgroundColor(Color.rgb(22,12,36)); float d = getResources().getDisplayMetrics().density; int width = Math.min((int)(getResources().getDisplayMetrics().widthPixels * 0.78), (int)(360 * d)); ImageView logo = new ImageView(this); logo.setAdjustViewBounds(true);
    // Uses the first asset in assets/ whose name starts with rummy-national-logo- and ends in
    // .png. Only an IOException falls back to the launcher icon, so with no matching file the
    // image stays empty.
    try { for (String name : getAssets().list("assets")) if (name.startsWith("rummy-national-logo-") && name.endsWith(".png")) { try (InputStream input = getAssets().open("assets/" + name)) { logo.setImageDrawable(Drawable.createFromStream(input, null)); } break; } } catch (IOException e) { logo.setImageResource(R.mipmap.launcher_icon); }
    v.addView(logo, new LinearLayout.LayoutParams(width, (int)(width * 0.79)));
    ProgressBar loader = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); loader.setIndeterminate(true); loader.setIndeterminateTintList(ColorStateList.valueOf(Color.rgb(255,215,112)));
    // The bar is 60% of screen width capped at 268dp, 8dp tall, and placed 17dp below the logo.
    LinearLayout.LayoutParams loaderParams = new LinearLayout.LayoutParams(Math.min((int)(getResources().getDisplayMetrics().widthPixels * 0.6), (int)(268 * d)), (int)(8 * d)); loaderParams.topMargin = (int)(17 * d);
    v.addView(loader, loaderParams);
    // startupCover is kept so that openApp can move this same view on top of the WebView.
    startupCover = v; setContentView(v); immersive();
  }

  private void openApp() {
    // The previous base comes from session_api_base, falling back to api_base. That key is then
    // removed together with connection_v2.
    String oldBase = prefs.getString("session_api_base", prefs.getString("api_base", ""));
    SharedPreferences.Editor editor = prefs.edit().putString("session_api_base", wordpressApiBase).remove("api_base").remove("connection_v2");
    // A stored session is dropped whenever the base being opened differs from the one saved with
    // it, including when none was saved.
    if (!wordpressApiBase.equals(oldBase)) editor.remove("native_session");
    editor.apply();
    // Remote debugging follows the APK's debuggable flag. File and content access are off, mixed
    // content is refused, and text zoom is fixed at 100.
    web = new WebView(this); web.setBackgroundColor(Color.rgb(22,12,36)); web.setOverScrollMode(View.OVER_SCROLL_NEVER); WebSettings s = web.getSettings(); s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true); s.setAllowFileAccess(false); s.setAllowContentAccess(false); s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); s.setSupportZoom(false); s.setTextZoom(100); WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0); web.addJavascriptInterface(new SessionBridge(), "RummyHost");
    web.setWebViewClient(new WebViewClient(){
      // postVisualStateCallback fires once the loaded page has been drawn, so the cover comes off
      // only when there is content beneath it.
      @Override public void onPageFinished(WebView view, String url) { if (startupCover == null) return; view.postVisualStateCallback(1, new WebView.VisualStateCallback() { @Override public void onComplete(long requestId) { hideStartupCover(); } }); }
      // Returning true cancels the navigation, so the main frame can only go to exactly ORIGIN +
      // ROOT, and other links are dropped rather than opened elsewhere.
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest r){ return !r.getUrl().toString().equals(ORIGIN + ROOT); }
      @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest r){
        // Subresource requests to the API for /app-update, /media? and paths ending in a listed
        // /app/ endpoint return null and go to the network. Everything else outside ORIGIN + ROOT
        // gets a 404. Under ROOT, only a fixed set of paths maps to assets: the root, index.html,
        // favicon.svg, app-config.json, and assets/ files with a js, css, svg, png or woff2
        // extension. For example, /rummy/assets/main-4f2a.js becomes assets/main-4f2a.js.
        Uri u=r.getUrl(); String api=wordpressApiBase; if (!r.isForMainFrame() && u.toString().equals(api + "/app-update")) return null; if (!r.isForMainFrame() && u.toString().startsWith(api + "/app/") && u.getPath().matches(".*/app/(state|rummy|login|signup|otp-send|otp-verify|email-change-send|email-change-verify|logout|wallet|wallet-request|profile|password|withdrawal-accounts|verification|recover|config|game-session|transfer-state|transfer-lookup|transfer-quote|transfer-send|deck-unlock|deck-status|deck-cards|deck-draw|referral-state|referral-logs|support-state|support-send|support-read|deposit-chat-list|deposit-chat-state|deposit-chat-start|deposit-chat-send|deposit-chat-paid|deposit-chat-cancel)")) return null; if (!r.isForMainFrame() && u.toString().startsWith(api + "/media?")) return null; if(!u.toString().startsWith(ORIGIN + ROOT)) return blocked(); String p=u.getPath(); if(p==null) return blocked(); final String file; if(p.equals(ROOT)||p.equals(ROOT+"index.html")) file="index.html"; else if(p.equals(ROOT+"favicon.svg")) file="favicon.svg"; else if(p.equals(ROOT+"app-config.json")) file="app-config.json"; else if(p.matches("/rummy/assets/[A-Za-z0-9_-]+(?:\\.[A-Za-z0-9_-]+)*\\.(js|css|svg|png|woff2)")) file=p.substring(ROOT.length()); else return blocked();
        try { String type=file.endsWith(".json")?"application/json":file.endsWith(".js")?"application/javascript":file.endsWith(".css")?"text/css":file.endsWith(".svg")?"image/svg+xml":file.endsWith(".png")?"image/png":file.endsWith(".woff2")?"font/woff2":"text/html"; Map<String,String> headers = new HashMap<>(); headers.put("Cache-Control", file.endsWith(".html")||file.endsWith(".json") ? "no-store" : "public, max-age=31536000, immutable"); headers.put("X-Content-Type-Options", "nosniff"); headers.put("Content-Security-Policy", "default-src 'none'; script-src 'self'; worker-src 'self'; style-src 'self' 'unsafe-inline'; connect-src 'self' " + Uri.parse(api).getScheme() + "://" + Uri.parse(api).getAuthority() + " wss:; img-src 'self' data: blob: " + Uri.parse(api).getScheme() + "://" + Uri.parse(api).getAuthority() + "; font-src 'self'; frame-src 'none'; object-src 'none'; base-uri 'none'; form-action 'none'"); return new WebResourceResponse(type,"UTF-8",200,"OK",headers,getAssets().open(file)); }catch(IOException e){ return blocked(); }
      }
    });
    // Only the top-level page may open the picker. A still-pending earlier callback is answered
    // with null first, since each WebView file callback needs an answer. webp is offered only when
    // the page's accept types mention it.
    web.setWebChromeClient(new WebChromeClient(){ @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params){ if (!Objects.equals(view.getUrl(), ORIGIN + ROOT)) { callback.onReceiveValue(null); return true; } if (fileCallback != null) fileCallback.onReceiveValue(null); fileCallback=callback; Intent i=new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*").putExtra(Intent.EXTRA_MIME_TYPES, String.join(",", params.getAcceptTypes()).contains("webp") ? new String[]{"image/jpeg","image/png","image/webp"} : new String[]{"image/jpeg","image/png"}).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); try { startActivityForResult(i, PICK_IMAGE); } catch (ActivityNotFoundException e) { fileCallback.onReceiveValue(null); fileCallback=null; } return true; }});
    // The cover moves from the content view onto the new root, above the WebView. A 5 second timer
    // removes it even if onPageFinished never fires.
    FrameLayout root = new FrameLayout(this); if (startupCover.getParent() instanceof ViewGroup parent) parent.removeView(startupCover); root.addView(web); root.addView(startupCover); gameRoot = root; setContentView(root); web.postDelayed(this::hideStartupCover, 5000); immersive(); web.loadUrl(ORIGIN + ROOT);
  }
  private void showAdminDeck() {
    // Opens only when the game view exists, no admin view is up and the API base is https. The URL
    // keeps the API's scheme and authority and replaces the path and query with the admin page and
    // page=rn-tables.
    if (adminWeb != null || wordpressApiBase == null || gameRoot == null) return; Uri api = Uri.parse(wordpressApiBase); final String host = api.getHost(); if (host == null || !"https".equals(api.getScheme())) return; String url = api.buildUpon().path("/wp-admin/admin.php").clearQuery().appendQueryParameter("page", "rn-tables").build().toString(); beforeAdminOrientation = getRequestedOrientation();
    // The game page is told it is hidden before its WebView is paused, in the same order as
    // onPause.
    web.evaluateJavascript("window.dispatchEvent(new CustomEvent('rummy-native-visibility',{detail:false}));", null);
    // The admin view may follow links only to https URLs on the API host, compared
    // case-insensitively. It gets no RummyHost bridge.
    web.onPause(); adminWeb = new WebView(this); adminWeb.getSettings().setJavaScriptEnabled(true); adminWeb.getSettings().setDomStorageEnabled(true); adminWeb.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); adminWeb.getSettings().setAllowFileAccess(false); adminWeb.setWebViewClient(new WebViewClient(){ @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request){ Uri u = request.getUrl(); return !"https".equals(u.getScheme()) || !host.equalsIgnoreCase(u.getHost()); }});
    // The close button sits above the admin WebView, which takes the remaining height through
    // weight 1. The screen is forced to portrait.
    LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); Button close = new Button(this); close.setText("← Return to game"); close.setOnClickListener(v -> closeAdminDeck()); root.addView(close, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)); root.addView(adminWeb, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1)); setContentView(root); setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); adminWeb.loadUrl(url);
  }
  private void closeAdminDeck() {
    // Undoes showAdminDeck: destroys the admin view, puts gameRoot back, restores the saved
    // orientation, then resumes the game page and sends it a visible event.
    if (adminWeb == null) return; adminWeb.stopLoading(); adminWeb.destroy(); adminWeb = null; setContentView(gameRoot); setRequestedOrientation(beforeAdminOrientation); immersive(); web.onResume(); web.evaluateJavascript("window.dispatchEvent(new CustomEvent('rummy-native-visibility',{detail:true}));", null);
  }
  @Override protected void onActivityResult(int request, int result, Intent intent){ super.onActivityResult(request,result,intent); if(request==PICK_IMAGE&&fileCallback!=null){ Uri uri=result==RESULT_OK&&intent!=null?intent.getData():null; fileCallback.onReceiveValue(uri!=null&&"content".equals(uri.getScheme())?new Uri[]{uri}:null); fileCallback=null; }}

  /**
   * The retry button disables itself so one tap starts one attempt, and startConnection then
   * replaces this screen with the startup cover.
   */
  private void showConnectionRetry() { LinearLayout v = new LinearLayout(this); v.setOrientation(LinearLayout.VERTICAL); v.setGravity(Gravity.CENTER); v.setPadding(48,48,48,48); v.setBackgroundColor(Color.rgb(22,12,36)); TextView text = new TextView(this); text.setText("Connect to the internet to start Rummy National."); text.setTextColor(Color.rgb(255,227,161)); text.setTextSize(18); text.setGravity(Gravity.CENTER); v.addView(text); Button retry = new Button(this); retry.setText("Try again"); retry.setOnClickListener(view -> { retry.setEnabled(false); startConnection(); }); v.addView(retry); setContentView(v); immersive(); }
  /**
   * Empty 404 returned for every request the interceptor refuses.
   */
  private static WebResourceResponse blocked(){return new WebResourceResponse("text/plain","UTF-8",404,"Not Found",Collections.emptyMap(),new ByteArrayInputStream(new byte[0]));}
  /**
   * Sticky immersive mode hides the navigation bar. It is reapplied after each content change and
   * whenever focus returns.
   */
  private void immersive(){getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);}
  @Override public void onWindowFocusChanged(boolean focus){super.onWindowFocusChanged(focus);if(focus)immersive();}
  /**
   * The updater hears of every resume, but the game page is resumed and told it is visible only
   * while the admin view is closed.
   */
  @Override protected void onResume(){super.onResume(); if (updater != null) updater.resumed(); if (adminWeb != null) adminWeb.onResume(); if (web != null && adminWeb == null) { web.onResume(); web.evaluateJavascript("window.dispatchEvent(new CustomEvent('rummy-native-visibility',{detail:true}));", null); }}
  /**
   * The hidden event is sent before the game WebView is paused, so the page can still run its
   * handler.
   */
  @Override protected void onPause(){ if (adminWeb != null) adminWeb.onPause(); if (web != null && adminWeb == null) { web.evaluateJavascript("window.dispatchEvent(new CustomEvent('rummy-native-visibility',{detail:false}));", null); web.onPause(); } super.onPause(); }
  /**
   * Back first walks the admin history, then closes the admin view. In the game, back is handed to
   * the page as rummy-back and does not finish the activity here.
   */
  @Override public void onBackPressed(){ if (adminWeb != null) { if (adminWeb.canGoBack()) adminWeb.goBack(); else closeAdminDeck(); return; } if(web!=null) web.evaluateJavascript("window.dispatchEvent(new Event('rummy-back'))",null); }
  /**
   * A pending file chooser is answered with null so the page is not left waiting, and the bridge
   * is removed before the game WebView is destroyed.
   */
  @Override protected void onDestroy(){ if (fileCallback != null) { fileCallback.onReceiveValue(null); fileCallback = null; } if (adminWeb != null) { adminWeb.destroy(); adminWeb = null; } if (web != null) { web.removeJavascriptInterface("RummyHost"); web.destroy(); } super.onDestroy(); }
}
