/*
 * Downloads an update APK from the confirmed API host into the app's files and hands it to the
 * system installer through UpdateProvider. state() is the word the page shows: idle, downloading,
 * ready or failed.
 */
package com.torroro.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Objects;

/** The page's app update: version, download, state and install. */
final class AppUpdater {
  private final Activity activity; private volatile String apiBase, state = "idle"; private volatile boolean awaitingPermission;

  AppUpdater(Activity activity) { this.activity = activity; }

  /** The downloaded APK, which UpdateProvider serves. */
  static File apk(android.content.Context context) { return new File(context.getFilesDir(), "update.apk"); }

  String version() { try { return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName; } catch (PackageManager.NameNotFoundException e) { return ""; } }
  String state() { return state; }
  /** Called only with a confirmed base; until then nothing is downloaded. */
  void setApiBase(String base) { apiBase = base; }

  /**
   * Fetches url on a background thread, replacing an earlier download. The URL must use the API
   * base's scheme and host:port and carry no user info; ignored while a download runs.
   */
  synchronized void download(String url) {
    if ("downloading".equals(state)) return;
    Uri parsed = Uri.parse(url), base = apiBase == null ? null : Uri.parse(apiBase);
    if (base == null || !Objects.equals(parsed.getScheme(), base.getScheme()) || !Objects.equals(parsed.getAuthority(), base.getAuthority()) || parsed.getUserInfo() != null) { state = "failed"; return; }
    state = "downloading";
    new Thread(() -> {
      File target = apk(activity), part = new File(target.getPath() + ".part");
      try {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(); c.setConnectTimeout(15000); c.setReadTimeout(30000);
        try {
          if (c.getResponseCode() != 200) throw new java.io.IOException("HTTP " + c.getResponseCode());
          try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(part)) { in.transferTo(out); }
        } finally { c.disconnect(); }
        if (!part.renameTo(target)) throw new java.io.IOException("rename failed");
        state = "ready";
      } catch (Exception e) { part.delete(); state = "failed"; }
    }, "rummy-update").start();
  }

  /**
   * Only when ready. Without leave to request installs (Android 8 on), opens the unknown-apps
   * setting for this package and goes on from resumed() once it is granted.
   */
  void install() {
    if (!"ready".equals(state)) return;
    activity.runOnUiThread(() -> {
      awaitingPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls();
      Intent intent = awaitingPermission ? new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName()))
          : new Intent(Intent.ACTION_VIEW).setDataAndType(UpdateProvider.URI, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      try { activity.startActivity(intent); } catch (ActivityNotFoundException e) { awaitingPermission = false; }
    });
  }

  /** Called on every resume: an install that waited for the permission goes on once it is granted. */
  void resumed() { if (awaitingPermission && activity.getPackageManager().canRequestPackageInstalls()) install(); }
}
