/*
 * Exercises the RummyHost calls the page makes and Android's hand-offs around them: session
 * storage, orientation, invite links, sharing, Telegram, the admin deck, the file chooser and the
 * lifecycle events the page hears. The config answers with API as its base, so each test starts
 * with that base confirmed. Host.call invokes the bridge by reflection and then idles the main
 * looper, so that work posted by a call, including scripts sent to the page, has run before the
 * assertions look.
 */
package com.torroro.app;

import static com.torroro.app.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Jobs 5 to 9 and 12 to 14: the page's RummyHost calls and Android's hand-offs. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
  /**
   * The config sends this base with a trailing slash, and RemoteConfig drops it, so apiBase must
   * equal this string exactly.
   */
  private static final String API = "https://api.example.test";
  private Host host; private MainActivity activity;
  @Before public void setUp() throws Exception { host = new Host(); host.served = API; }
  @After public void tearDown() { host.server.stop(0); }
  private MainActivity game() { return activity = host.launchGame(null); }
  private static Intent link(String uri) { return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)); }
  /**
   * The script most recently evaluated in the current WebView, which is how events sent to the
   * page are checked.
   */
  private String lastScript() { return shadowOf(web(activity)).getLastEvaluatedJavascript(); }

  /**
   * SESSION is 64 lowercase hex characters: an uppercase copy, a 65-character value and a non-hex
   * word are each refused and leave the stored value as it was, while an empty string clears it.
   */
  @Test public void sessionKeepsOnlyEmptyOrLowercaseHex() {
    game();
    assertEquals(API, call(activity, "apiBase")); assertEquals(false, call(activity, "configPending")); assertEquals("", call(activity, "session"));
    call(activity, "saveSession", SESSION); assertEquals(SESSION, call(activity, "session"));
    for (String bad : new String[]{SESSION.toUpperCase(), SESSION + "0", "token"}) { call(activity, "saveSession", bad); assertEquals(SESSION, call(activity, "session")); }
    call(activity, "saveSession", ""); assertEquals("", call(activity, "session"));
  }

  @Test public void orientationChangesWithoutRestartingTheGame() {
    game(); WebView game = web(activity);
    // true asks for sensor landscape and false for portrait.
    call(activity, "orientation", true); assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
    Configuration landscape = new Configuration(activity.getResources().getConfiguration()); landscape.orientation = Configuration.ORIENTATION_LANDSCAPE; landscape.screenWidthDp = 800; landscape.screenHeightDp = 400;
    host.controller.configurationChange(landscape);
    // The same activity and the same WebView after the configuration change show the game was not
    // restarted.
    assertSame(activity, host.controller.get()); assertSame(game, web(activity));
    call(activity, "orientation", false); assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
  }

  @Test public void invitesAtLaunchAndWhileRunning() {
    // The paused=1 parameter of the launch link comes back as a "#paused" suffix on the code.
    activity = host.launchGame(link("torroro://invite?code=123456789&paused=1"));
    assertEquals("123456789#paused", call(activity, "invitationCode"));
    host.controller.newIntent(link("torroro://invite?code=RC0A1B2C3D4E"));
    // A link that arrives while the game runs replaces the code and is also sent to the page in an
    // rn-invite script.
    assertEquals("RC0A1B2C3D4E", call(activity, "invitationCode")); assertTrue(lastScript().contains("rn-invite"));
    // A five-digit code, an extra path segment and an https scheme are each ignored, so the
    // earlier code stays.
    for (String ignored : new String[]{"torroro://invite?code=12345", "torroro://invite/x?code=123456789", "https://invite?code=123456789"}) { host.controller.newIntent(link(ignored)); assertEquals("RC0A1B2C3D4E", call(activity, "invitationCode")); }
    call(activity, "clearInvitation"); assertEquals("", call(activity, "invitationCode"));
    call(activity, "saveSession", SESSION); host.controller.newIntent(link("torroro://invite?code=123456789"));
    // With a session saved, an invite is refused with a toast and no code is kept.
    assertEquals("", call(activity, "invitationCode")); assertEquals("Referral codes apply to new accounts only.", ShadowToast.getTextOfLatestToast());
  }

  @Test public void shareReferralOpensChooserOrReturnsMessage() {
    game(); String link = API + "/invite/?code=123456789";
    // An empty answer means the share chooser was started; a non-empty answer is the message and
    // nothing starts.
    assertEquals("", call(activity, "shareReferral", "123456789", link));
    Intent chooser = shadowOf(activity).getNextStartedActivity(); assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    String text = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
    assertTrue(text.contains(link)); assertTrue(text.contains("Referral code: 123456789"));
    // A five-digit code is refused, and so is a link on a host other than the API base.
    assertEquals("Please refresh your referral details.", call(activity, "shareReferral", "12345", link));
    assertEquals("Please refresh your referral link.", call(activity, "shareReferral", "123456789", "https://other.example.test/invite/?code=123456789"));
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test public void openTelegramViewsChatOrExplains() {
    game();
    assertEquals("", call(activity, "openTelegram", "rummy_help", "hi there"));
    // The space in the message is percent-encoded as %20 in the t.me link.
    assertEquals("https://t.me/rummy_help?text=hi%20there", shadowOf(activity).getNextStartedActivity().getDataString());
    // A name that starts with a digit is refused with a message.
    assertEquals("Telegram details are invalid.", call(activity, "openTelegram", "1abc", "hi"));
    // With activity checking on, Robolectric throws when nothing resolves the intent, so the call
    // still answers "" but explains itself in a toast.
    shadowOf(activity.getApplication()).checkActivities(true);
    assertEquals("", call(activity, "openTelegram", "rummy_help", "hi"));
    assertEquals("Install Telegram or a browser to open this chat.", ShadowToast.getTextOfLatestToast());
  }

  @Test public void adminDeckPausesGameInPortraitUntilClosed() {
    game(); WebView game = web(activity);
    call(activity, "orientation", true);
    // Each pass closes the deck another way: first with Back, then with its button.
    for (boolean byButton : new boolean[]{false, true}) {
      call(activity, "openAdminDeck");
      WebView admin = web(activity); assertNotSame(game, admin);
      assertEquals(API + "/wp-admin/admin.php?page=rn-tables", shadowOf(admin).getLastLoadedUrl());
      // While the deck shows, portrait is forced and the game WebView is paused.
      assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation()); assertTrue(shadowOf(game).wasOnPauseCalled());
      if (byButton) find(activity, Button.class).performClick(); else activity.onBackPressed();
      assertSame(game, web(activity)); assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
      // Closing restores the game WebView and the landscape asked for earlier, and tells the page
      // it is visible again.
      assertTrue(shadowOf(game).getLastEvaluatedJavascript().contains("detail:true"));
    }
    host.served = host.local(); host.launchGame(null); MainActivity plain = host.controller.get();
    call(plain, "openAdminDeck"); assertEquals(GAME_URL, shadowOf(web(plain)).getLastLoadedUrl());
  }

  @Test public void fileChooserOffersImagesAndReturnsContentOnly() {
    game(); List<Uri[]> answers = new ArrayList<>();
    WebChromeClient chrome = shadowOf(web(activity)).getWebChromeClient();
    for (String scheme : new String[]{"content", "file"}) {
      chrome.onShowFileChooser(web(activity), answers::add, params(scheme.equals("content") ? "image/webp" : "image/png"));
      Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
      assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
      // Only the content pass asks for image/webp, and the picker offers it then; the png pass's
      // picker does not list webp.
      assertEquals(scheme.equals("content"), List.of(picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)).contains("image/webp"));
      Uri picked = Uri.parse(scheme + "://pictures/1.png");
      shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
      // A content URI is handed back to the page, while a file URI is answered with null.
      assertArrayEquals(scheme.equals("content") ? new Uri[]{picked} : null, answers.get(answers.size() - 1));
    }
  }

  @Test public void pageHearsVisibilityBackAndDestroy() {
    game(); WebView game = web(activity); List<Uri[]> answers = new ArrayList<>();
    host.controller.pause(); assertTrue(lastScript().contains("rummy-native-visibility',{detail:false}"));
    host.controller.resume(); assertTrue(lastScript().contains("rummy-native-visibility',{detail:true}"));
    // Back is handed to the page as a rummy-back event and does not finish the activity.
    activity.onBackPressed(); assertTrue(lastScript().contains("rummy-back")); assertFalse(activity.isFinishing());
    shadowOf(game).getWebChromeClient().onShowFileChooser(game, answers::add, params("image/png"));
    host.controller.pause().stop().destroy();
    // The chooser opened just before was never answered, so destroying answers it exactly once
    // with null and also removes the RummyHost interface.
    assertEquals(1, answers.size()); assertNull(answers.get(0)); assertNull(shadowOf(game).getJavascriptInterface("RummyHost"));
  }

  /**
   * File chooser parameters with one accept type and single-file open mode, enough to drive
   * onShowFileChooser.
   */
  private static WebChromeClient.FileChooserParams params(String accept) {
    return new WebChromeClient.FileChooserParams() {
      @Override public int getMode() { return MODE_OPEN; }
      @Override public String[] getAcceptTypes() { return new String[]{accept}; }
      @Override public boolean isCaptureEnabled() { return false; }
      @Override public CharSequence getTitle() { return null; }
      @Override public String getFilenameHint() { return null; }
      @Override public Intent createIntent() { return null; }
    };
  }
}
