/*
 * A manual run, not a check: it starts MainActivity under Robolectric against the config address
 * given by -Dconfig, or DEFAULT_CONFIG_URL without it, and prints which screen shows, the page and
 * API base, and, when -Dupdate is given, how downloading that URL ended.
 */
package com.torroro.app;

import static com.torroro.app.Host.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app with Robolectric as its host and prints what a person would see:
 * mvn -q test -Dtest=Start -Dconfig=CONFIG_URL [-Dinvite=LINK] [-Dupdate=APK_URL]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test public void start() {
    prefs().edit().putString(RemoteConfig.CONFIG_URL, System.getProperty("config", RemoteConfig.DEFAULT_CONFIG_URL)).commit();
    String invite = System.getProperty("invite"), update = System.getProperty("update");
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, invite == null ? null : new Intent(Intent.ACTION_VIEW, Uri.parse(invite))).setup().get();
    // Stops waiting at the retry button of an offline start or at a game WebView whose base is
    // confirmed.
    await(() -> find(activity, Button.class) != null || web(activity) != null && !(Boolean) call(activity, "configPending"));
    // Runs five seconds of looper time, so delayed steps settle before the screen is read.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    // A progress bar means the cover still shows, a WebView means the game, and anything else
    // prints the message text.
    System.out.println("screen: " + (find(activity, ProgressBar.class) != null ? "cover" : web(activity) != null ? "game" : find(activity, TextView.class).getText()));
    if (web(activity) == null) return;
    System.out.println("page: " + shadowOf(web(activity)).getLastLoadedUrl() + "\napiBase: " + call(activity, "apiBase"));
    if (update == null) return;
    // The download works only when the URL shares the API base's scheme and host:port, such as a
    // file under RummyStub's /files/.
    call(activity, "downloadUpdate", update);
    await(() -> !"downloading".equals(call(activity, "updateState")));
    System.out.println("update: " + call(activity, "updateState"));
  }
}
