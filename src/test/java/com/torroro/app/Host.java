/*
 * Test helper: an in-process config and API server on 127.0.0.1, and MainActivity started under
 * Robolectric the way the app starts it, with the page's RummyHost calls made by reflection as the
 * WebView makes them.
 */
package com.torroro.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

final class Host {
  static final String GAME_URL = "http://localhost:10023/rummy/", SESSION = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
  /** The api_base the config answers with; null answers 503. */
  volatile String served; volatile CountDownLatch hold; final byte[] apk = "fake apk bytes".getBytes(StandardCharsets.UTF_8); final AtomicInteger apkFetches = new AtomicInteger();
  final HttpServer server;
  ActivityController<MainActivity> controller;

  Host() throws Exception {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/config.json", ex -> {
      try { if (hold != null) hold.await(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
      byte[] body = served == null ? new byte[0] : ("{\"api_base\":\"" + served + "/\"}").getBytes(StandardCharsets.UTF_8);
      ex.sendResponseHeaders(served == null ? 503 : 200, body.length == 0 ? -1 : body.length); ex.getResponseBody().write(body); ex.close();
    });
    server.createContext("/update.apk", ex -> { apkFetches.incrementAndGet(); ex.sendResponseHeaders(200, apk.length); ex.getResponseBody().write(apk); ex.close(); });
    server.start();
    prefs().edit().putString(RemoteConfig.CONFIG_URL, local() + "/config.json").commit();
  }

  String local() { return "http://127.0.0.1:" + server.getAddress().getPort(); }
  static SharedPreferences prefs() { return RuntimeEnvironment.getApplication().getSharedPreferences("rummy_national", 0); }

  /** Launches as the launcher (or a link) does; the background refresh may still be running. */
  MainActivity launch(Intent intent) { controller = Robolectric.buildActivity(MainActivity.class, intent).setup(); return controller.get(); }
  /** Launches and waits until the game WebView is up with a confirmed base. */
  MainActivity launchGame(Intent intent) { launch(intent); await(() -> web(controller.get()) != null && !(Boolean) call(controller.get(), "configPending")); return controller.get(); }

  /** Runs the main looper until condition holds, for at most 25 seconds. */
  static void await(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 25000;
    while (true) { shadowOf(Looper.getMainLooper()).idle(); if (condition.getAsBoolean()) return; assertTrue("timed out", System.currentTimeMillis() < end); try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); } }
  }

  /** The first view of type in the activity's content, or null. */
  static <T extends View> T find(MainActivity activity, Class<T> type) { return find(activity.getWindow().getDecorView(), type); }
  private static <T extends View> T find(View view, Class<T> type) {
    if (type.isInstance(view)) return type.cast(view);
    if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) { T found = find(group.getChildAt(i), type); if (found != null) return found; }
    return null;
  }
  static WebView web(MainActivity activity) { return find(activity, WebView.class); }

  /** Calls a RummyHost method the way the page does. */
  static Object call(MainActivity activity, String name, Object... args) {
    Object bridge = shadowOf(web(activity)).getJavascriptInterface("RummyHost");
    for (Method m : bridge.getClass().getDeclaredMethods()) if (m.getName().equals(name) && m.getParameterCount() == args.length) {
      try { m.setAccessible(true); Object result = m.invoke(bridge, args); shadowOf(Looper.getMainLooper()).idle(); return result; } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }
    throw new AssertionError("no bridge method " + name);
  }
}
