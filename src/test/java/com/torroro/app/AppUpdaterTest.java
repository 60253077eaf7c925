/*
 * Checks through the page's bridge calls that the app reports its version and time since launch,
 * downloads an update only from the confirmed API host, and hands the file to the installer once
 * installs from unknown apps are allowed. Each test starts a Host server whose config names that
 * same server as the API base, so a URL on host.local() passes AppUpdater's scheme and host:port
 * check.
 */
package com.torroro.app;

import static com.torroro.app.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/** Jobs 10 and 11: version, launch time and the app update. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdaterTest {
  private Host host;
  @Before public void setUp() throws Exception { host = new Host(); }
  @After public void tearDown() { host.server.stop(0); }

  @Test public void versionAndLaunchElapsed() {
    host.served = host.local();
    MainActivity activity = host.launchGame(null);
    assertEquals("1.0.0", call(activity, "appVersion"));
    // Robolectric's clock moves only when told to, so advancing it by 3 seconds must raise the
    // elapsed time by exactly 3000 ms.
    long before = (Long) call(activity, "launchElapsed"); ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
    assertEquals(before + 3000, (long) (Long) call(activity, "launchElapsed"));
  }

  @Test public void downloadsFromApiHostThenInstallsAfterPermission() throws Exception {
    host.served = host.local();
    MainActivity activity = host.launchGame(null);
    assertEquals("idle", call(activity, "updateState"));
    call(activity, "downloadUpdate", host.local() + "/update.apk");
    // The download runs on its own thread, so this polls, idling the main looper, until the state
    // leaves "downloading" for either "ready" or "failed".
    await(() -> !"downloading".equals(call(activity, "updateState")));
    assertEquals("ready", call(activity, "updateState"));
    // The ".part" file was renamed into place, and it holds exactly the bytes the server sent.
    assertArrayEquals(host.apk, Files.readAllBytes(AppUpdater.apk(activity).toPath()));

    // Without leave to install, install() opens the unknown-apps setting for this package instead
    // of the installer.
    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
    call(activity, "installUpdate");
    Intent settings = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction()); assertEquals("package:com.torroro.app", settings.getDataString());
    // A resume while leave is still denied starts nothing, since resumed() checks
    // canRequestPackageInstalls() before it calls install() again.
    host.controller.pause().resume(); assertNull(shadowOf(activity).getNextStartedActivity());
    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
    // Once leave is granted, the resume calls install(), and idling the main looper lets the
    // intent it starts on the UI thread go out.
    host.controller.pause().resume(); shadowOf(android.os.Looper.getMainLooper()).idle();
    Intent install = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, install.getAction()); assertEquals("application/vnd.android.package-archive", install.getType());
    assertEquals("content", install.getData().getScheme()); assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    // Reading the content URI goes through UpdateProvider, which opens only that URI and only for
    // reading, and it yields the downloaded bytes.
    assertArrayEquals(host.apk, activity.getContentResolver().openInputStream(install.getData()).readAllBytes());
  }

  @Test public void refusesOtherHostsAndUnconfirmedBase() {
    host.served = host.local();
    MainActivity activity = host.launchGame(null);
    call(activity, "downloadUpdate", "http://localhost:" + host.server.getAddress().getPort() + "/update.apk");
    assertEquals("failed", call(activity, "updateState"));
    // install() does nothing unless the state is "ready".
    call(activity, "installUpdate"); assertNull(shadowOf(activity).getNextStartedActivity());

    // A saved session and a held config answer leave the next launch's base unconfirmed, and
    // launch() does not wait for it.
    prefs().edit().putString("native_session", SESSION).commit(); host.hold = new CountDownLatch(1);
    host.controller.pause().stop().destroy(); MainActivity pending = host.launch(null);
    call(pending, "downloadUpdate", host.local() + "/update.apk");
    // With no confirmed base, the updater has no API base, so the URL that worked before is now
    // refused.
    assertEquals("failed", call(pending, "updateState"));
    // Releasing the latch lets the held config request finish; no fetches of update.apk show that
    // neither refused call reached the server.
    host.hold.countDown(); assertEquals(0, host.apkFetches.get());
  }
}
