// Stand-in for Orbit's hosted backend, which can't be had here: its RPCs (POST /rest/v1/rpc/…) and
// its realtime websocket (a Phoenix channel protocol), served on one port of 127.0.0.1 by OkHttp's
// MockWebServer, from this class's own in-memory state. Its public methods stand in for the rest of
// the backend, which other users' apps call, and read what the app sent.
package backend;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class Backend extends Dispatcher {
  private static class Device {
    final String id, secret, name;
    volatile boolean paused, live;
    Device(String id, String secret, String name) { this.id = id; this.secret = secret; this.name = name; }
  }

  private static class Drawing {
    final long id, at;
    final Device from;
    final String png;
    Drawing(long id, Device from, String png, long at) { this.id = id; this.from = from; this.png = png; this.at = at; }
  }

  private final MockWebServer server = new MockWebServer();
  private final Map<String, Device> devices = new ConcurrentHashMap<>();
  private final List<Drawing> drawings = new CopyOnWriteArrayList<>();
  /** Each open realtime socket with the topics it joined. */
  private final Map<WebSocket, Set<String>> sockets = new ConcurrentHashMap<>();
  /** What the app sent: the parameters of each ping and each device event, with "at", when it came. */
  public final List<JSONObject> pings = new CopyOnWriteArrayList<>(), events = new CopyOnWriteArrayList<>();

  public Backend() throws IOException {
    server.setDispatcher(this);
    server.start(InetAddress.getByName("127.0.0.1"), 0);
  }

  public String url() { return "http://127.0.0.1:" + server.getPort(); }

  public void stop() throws IOException { server.shutdown(); }

  public void addDevice(String id, String secret, String name) { devices.put(id, new Device(id, secret, name)); }

  public void setFlags(String id, boolean paused, boolean live) {
    Device d = devices.get(id);
    d.paused = paused; d.live = live;
  }

  /** A drawing by that device; every other device gets a "drawing" push. Returns its id. */
  public long addDrawing(String from, byte[] png) throws JSONException {
    Device d = devices.get(from);
    Drawing w = new Drawing(drawings.size() + 1, d, Base64.getEncoder().encodeToString(png), System.currentTimeMillis());
    drawings.add(w);
    for (Device o : devices.values()) if (o != d) push(o.id, "drawing", d.name, "hat etwas gezeichnet", false, null, "drawing-" + w.id);
    return w.id;
  }

  public void push(String device, String kind, String title, String body, boolean urgent, String image, String tag) throws JSONException {
    String topic = topic(devices.get(device).secret);
    JSONObject note = new JSONObject().put("kind", kind).put("title", title).put("body", body)
      .put("urgent", urgent).put("image", image).put("tag", tag);
    String msg = new JSONObject().put("topic", topic).put("event", "broadcast").put("ref", JSONObject.NULL)
      .put("payload", new JSONObject().put("type", "broadcast").put("event", "push").put("payload", note)).toString();
    sockets.forEach((ws, topics) -> { if (topics.contains(topic)) ws.send(msg); });
  }

  /** Whether a realtime socket has joined the device's push topic. */
  public boolean joined(String device) {
    String topic = topic(devices.get(device).secret);
    return sockets.values().stream().anyMatch(t -> t.contains(topic));
  }

  private static String topic(String secret) {
    try {
      byte[] h = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
      return "realtime:n-" + String.format("%064x", new BigInteger(1, h));
    } catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
  }

  @Override public MockResponse dispatch(RecordedRequest r) {
    if (r.getPath().startsWith("/realtime/v1/websocket")) return new MockResponse().withWebSocketUpgrade(realtime);
    try {
      JSONObject p = new JSONObject(r.getBody().readUtf8());
      Device d = devices.get(p.optString("p_device"));
      if (d == null || !d.secret.equals(p.optString("p_secret")))
        return json(403, new JSONObject().put("code", "28000").put("message", "invalid device or secret").toString());
      p.put("at", System.currentTimeMillis());
      switch (r.getPath()) {
        case "/rest/v1/rpc/orbit_ping":
          pings.add(p);
          return json(200, new JSONObject().put("paused", d.paused).put("live", d.live).toString());
        case "/rest/v1/rpc/orbit_device_event":
          events.add(p);
          return new MockResponse().setResponseCode(204);
        case "/rest/v1/rpc/orbit_widget":
          return json(200, widget(d, p));
        default:
          return json(404, new JSONObject().put("message", "no function " + r.getPath()).toString());
      }
    } catch (JSONException e) {
      return json(400, JSONObject.quote(e.getMessage()));
    }
  }

  // p_msg null: the newest drawing; an id: that drawing. JSON null when there is none.
  private String widget(Device d, JSONObject p) throws JSONException {
    Drawing w = null;
    for (Drawing x : drawings) if (p.isNull("p_msg") || x.id == p.getLong("p_msg")) w = x;
    if (w == null) return "null";
    return new JSONObject().put("image", "data:image/png;base64," + w.png).put("from", w.from.name)
      .put("mine", w.from == d).put("at", Instant.ofEpochMilli(w.at).toString()).toString();
  }

  private static MockResponse json(int code, String body) {
    return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body);
  }

  private final WebSocketListener realtime = new WebSocketListener() {
    @Override public void onMessage(WebSocket ws, String text) {
      try {
        JSONObject m = new JSONObject(text);
        String topic = m.getString("topic"), event = m.getString("event");
        if (event.equals("phx_join")) sockets.computeIfAbsent(ws, k -> ConcurrentHashMap.newKeySet()).add(topic);
        else if (!event.equals("heartbeat") || !topic.equals("phoenix")) return;
        ws.send(new JSONObject().put("topic", topic).put("event", "phx_reply").put("ref", m.opt("ref"))
          .put("payload", new JSONObject().put("status", "ok").put("response", new JSONObject())).toString());
      } catch (JSONException ignored) {}
    }

    @Override public void onClosing(WebSocket ws, int code, String reason) { sockets.remove(ws); ws.close(1000, null); }

    @Override public void onFailure(WebSocket ws, Throwable t, Response r) { sockets.remove(ws); }
  };
}
