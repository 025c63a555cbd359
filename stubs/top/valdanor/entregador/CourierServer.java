/*
 * Stand-in for the courier server, which can't be had here. It answers only the two calls that
 * TrackingService makes, from a JSON data file of riders keyed by rider code, each with its device
 * secret, "linked", "enabled" and optionally a "route" (an "id" and "stops" with a "status") and
 * an "offer" (an "id"). The file is read again at every request, so edits take effect while it
 * runs. Run on its own: CourierServer <data file> <port>.
 */
package top.valdanor.entregador;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CourierServer {
  private final Path data;
  private final HttpServer server;
  /**
   * Each fix received, as the line printed for it: rider code, route id, lat, lng, accuracy and
   * timestamp.
   */
  final List<String> fixes = new CopyOnWriteArrayList<>();

  /** Port 0 takes a free port. */
  CourierServer(Path data, int port) throws IOException {
    this.data = data;
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/api/tracking/device/sync", exchange -> answer(exchange, false));
    server.createContext("/api/tracking/device/gps", exchange -> answer(exchange, true));
    server.start();
  }

  /** The address to give the app as its luma.server property. */
  String address() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  void stop() {
    server.stop(0);
  }

  public static void main(String[] args) throws IOException {
    CourierServer courier = new CourierServer(Paths.get(args[0]), Integer.parseInt(args[1]));
    System.out.println("courier server at " + courier.address() + ", riders from " + args[0]);
  }

  private void answer(HttpExchange exchange, boolean gps) throws IOException {
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    JSONObject reply = new JSONObject();
    int status;
    try {
      JSONObject riders = new JSONObject(Files.readString(data));
      String code = exchange.getRequestHeaders().getFirst("X-Luma-Rider");
      JSONObject rider = code == null ? null : riders.optJSONObject(code);
      if (rider == null || !rider.optString("secret").equals(exchange.getRequestHeaders().getFirst("X-Luma-Device"))) {
        status = 401;
      } else if (!gps) {
        status = 200;
        reply.put("linked", rider.optBoolean("linked")).put("enabled", rider.optBoolean("enabled"))
          .putOpt("route", rider.opt("route")).putOpt("offer", rider.opt("offer"));
      } else {
        status = fix(code, rider, body);
      }
    } catch (IOException | JSONException error) {
      // The data file could not be read or parsed.
      status = 500;
    }
    byte[] content = reply.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    exchange.sendResponseHeaders(status, content.length);
    try (OutputStream output = exchange.getResponseBody()) {
      output.write(content);
    }
  }

  private int fix(String code, JSONObject rider, String body) {
    if (!rider.optBoolean("linked") || !rider.optBoolean("enabled")) return 403;
    JSONObject route = rider.optJSONObject("route");
    JSONArray stops = route == null ? null : route.optJSONArray("stops");
    boolean active = false;
    for (int index = 0; stops != null && index < stops.length(); index++) {
      active |= "active".equals(stops.optJSONObject(index).optString("status"));
    }
    if (!active) return 409;
    JSONObject fix;
    try {
      fix = new JSONObject(body);
    } catch (JSONException error) {
      return 400;
    }
    double lat = fix.optDouble("lat");
    double lng = fix.optDouble("lng");
    if (!Double.isFinite(lat) || !Double.isFinite(lng)) return 400;
    String line = code + " " + route.optString("id") + " " + lat + " " + lng + " "
      + fix.optDouble("accuracy") + " " + fix.optLong("timestamp");
    fixes.add(line);
    System.out.println("fix " + line);
    return 200;
  }
}
