/*
 * Stand-in for the app's remote config host and its API host, for local runs only (the real hosts
 * are not reachable here). It answers /config.json with this server itself as the API base, and
 * serves the files of an optional folder under /files/, such as an update APK for downloadUpdate.
 * Listens on 127.0.0.1 only. Run: java stubs/RummyStub.java <port> [folder]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class RummyStub {
  public static void main(String[] args) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
    String base = "http://127.0.0.1:" + server.getAddress().getPort();
    Path folder = args.length > 1 ? Path.of(args[1]).toAbsolutePath().normalize() : null;
    server.createContext("/config.json", ex -> send(ex, 200, ("{\"api_base\":\"" + base + "\"}").getBytes(StandardCharsets.UTF_8)));
    server.createContext("/files/", ex -> {
      Path file = folder == null ? null : folder.resolve(ex.getRequestURI().getPath().substring("/files/".length())).normalize();
      if (file == null || !file.startsWith(folder) || !Files.isRegularFile(file)) send(ex, 404, new byte[0]);
      else send(ex, 200, Files.readAllBytes(file));
    });
    server.start();
    System.out.println("config: " + base + "/config.json" + (folder == null ? "" : ", files: " + base + "/files/ from " + folder));
  }

  private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
    ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    try (OutputStream out = ex.getResponseBody()) { out.write(body); }
  }
}
