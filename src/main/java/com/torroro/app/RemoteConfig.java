/*
 * Keeps the API base that the remote config names. refresh() fetches the config JSON from the
 * address stored under CONFIG_URL (DEFAULT_CONFIG_URL until it is set) and keeps its api_base
 * under API_BASE; api() reads what the last good refresh kept.
 */
package com.torroro.app;

import android.content.SharedPreferences;
import android.net.Uri;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The remotely configured API base, cached in the app's prefs. */
final class RemoteConfig {
  /** The production config host is not known here: the README says to set CONFIG_URL. */
  static final String CONFIG_URL = "remote_config_url", API_BASE = "remote_api_base", DEFAULT_CONFIG_URL = "https://config.invalid/rummy.json";
  private final SharedPreferences prefs;

  RemoteConfig(SharedPreferences prefs) { this.prefs = prefs; }

  /** The base kept from the last good refresh, else fallback. */
  String api(String fallback) { return prefs.getString(API_BASE, fallback); }

  /**
   * Blocking. Any failure (network, status, JSON, a base that is not an http or https URL) keeps
   * what was there.
   */
  void refresh() {
    try {
      HttpURLConnection c = (HttpURLConnection) new URL(prefs.getString(CONFIG_URL, DEFAULT_CONFIG_URL)).openConnection();
      c.setConnectTimeout(10000); c.setReadTimeout(10000);
      try {
        if (c.getResponseCode() != 200) return;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) { in.transferTo(body); }
        // MainActivity appends /app/... to the base, so a trailing slash is dropped.
        String base = new JSONObject(body.toString(StandardCharsets.UTF_8.name())).getString("api_base").replaceAll("/+$", "");
        Uri parsed = Uri.parse(base);
        if ((!"https".equals(parsed.getScheme()) && !"http".equals(parsed.getScheme())) || parsed.getHost() == null) return;
        prefs.edit().putString(API_BASE, base).commit();
      } finally { c.disconnect(); }
    } catch (Exception ignored) {
      // Offline or a bad answer: the cached base, if any, stays.
    }
  }
}
