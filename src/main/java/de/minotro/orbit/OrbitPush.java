package de.minotro.orbit;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;

/**
 * Native push listener: a Supabase Realtime (phoenix over websocket) subscription to the broadcast
 * topic n-<sha256 of the push secret>. Incoming broadcasts are turned into notifications here.
 */
class OrbitPush extends WebSocketListener {
  private final Context ctx;
  /**
   * A read timeout of 0 turns off OkHttp's read timeout, so an idle socket is not dropped between
   * broadcasts. The 30 s heartbeat keeps the connection alive instead.
   */
  private final OkHttpClient client = new OkHttpClient.Builder().readTimeout(0, TimeUnit.MILLISECONDS).build();
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * One worker thread, so notifications are built one at a time, including the blocking image
   * download, and never on the socket thread.
   */
  private final ExecutorService io = Executors.newSingleThreadExecutor();
  private final String wsUrl, topic;
  private WebSocket ws;
  private boolean open, closed;
  private int ref = 1;
  /**
   * The reconnect delay in ms doubles after each failed attempt: 2, 4, 8 … 256 s, then it stays at
   * the 300 s cap. A successful open or kick() resets it to 2 s.
   */
  private long backoff = 2000L;

  OrbitPush(Context c, String baseUrl, String key, String secret) {
    ctx = c.getApplicationContext();
    // Replacing only the leading "http" maps http to ws and https to wss.
    wsUrl = baseUrl.replaceFirst("^http", "ws") + "/realtime/v1/websocket?apikey=" + key + "&vsn=1.0.0";
    // Only the hex hash of the secret goes on the wire, never the secret itself.
    topic = "realtime:n-" + sha256(secret);
    channels(ctx);
  }

  /**
   * Removing the heartbeat first means repeated start() calls never stack a second heartbeat loop.
   */
  void start() { closed = false; connect(); main.removeCallbacks(beat); main.postDelayed(beat, 30000); }
  void stop() {
    closed = true;
    main.removeCallbacksAndMessages(null);
    // closed is already set here, so the onClosed that follows reaches retry() and schedules
    // nothing.
    if (ws != null) ws.close(1000, null);
    // The executor cannot be restarted. After stop() this instance is finished, and a new
    // OrbitPush is needed.
    io.shutdown();
  }

  // A network callback saying "we're back" beats waiting out the backoff timer.
  synchronized void kick() {
    // Dropping the pending reconnect first keeps only one connect attempt in flight.
    if (!open && !closed) { main.removeCallbacks(connect); backoff = 2000L; connect(); }
  }

  private final Runnable connect = this::connect;
  private final Runnable beat = new Runnable() {
    @Override public void run() {
      if (ws != null && open)
        ws.send("{\"topic\":\"phoenix\",\"event\":\"heartbeat\",\"payload\":{},\"ref\":\"" + (ref++) + "\"}");
      main.postDelayed(this, 30000);
    }
  };

  // connect(), retry(), kick() and onOpen() share the lock, so a failure that comes before
  // newWebSocket returns waits until ws holds its socket, and open and backoff are read and set by
  // one thread at a time.
  private synchronized void connect() {
    if (closed) return;
    // By the time the cancelled socket's failure callback fires, ws already holds the new socket,
    // so retry() ignores it.
    if (ws != null) ws.cancel();
    ws = client.newWebSocket(new Request.Builder().url(wsUrl).build(), this);
  }

  @Override public synchronized void onOpen(WebSocket w, Response r) {
    open = true; backoff = 2000L;
    // Broadcast-only join: no "postgres_changes", the notification is built from the broadcast payload.
    w.send("{\"topic\":\"" + topic + "\",\"event\":\"phx_join\",\"payload\":{\"config\":{\"broadcast\":{\"ack\":false,\"self\":false},\"presence\":{\"key\":\"\"},\"postgres_changes\":[],\"private\":false}},\"ref\":\"" + (ref++) + "\",\"join_ref\":\"1\"}");
  }

  @Override public void onMessage(WebSocket w, String text) {
    try {
      JSONObject m = new JSONObject(text);
      if (!"broadcast".equals(m.optString("event"))) return;
      JSONObject pl = m.optJSONObject("payload");
      // The outer payload is the broadcast envelope. The inner payload carries the notification
      // fields.
      if (pl == null || pl.optJSONObject("payload") == null) return;
      // Malformed frames are dropped silently.
      show(pl.getJSONObject("payload"));
    } catch (Exception ignored) {}
  }

  // Only reconnect if nobody cancelled this socket first: cancellation itself fires onFailure, and
  // without this check every kick() would leave a second, orphaned retry timer running.
  @Override public void onClosed(WebSocket w, int code, String reason) { retry(w); }
  @Override public void onFailure(WebSocket w, Throwable t, Response r) { retry(w); }

  private synchronized void retry(WebSocket w) {
    if (w != ws) return;
    open = false;
    if (closed) return;
    main.removeCallbacks(connect);
    main.postDelayed(connect, backoff);
    backoff = Math.min(backoff * 2, 300000L);
  }

  static void channels(Context c) {
    if (Build.VERSION.SDK_INT < 26) return;
    NotificationManager nm = c.getSystemService(NotificationManager.class);
    // If orbit_chat exists, all three channels are taken to exist. Changes to the settings below
    // only reach devices that have no channels yet.
    if (nm.getNotificationChannel("orbit_chat") != null) return;
    nm.createNotificationChannel(new NotificationChannel("orbit_chat", "Nachrichten", NotificationManager.IMPORTANCE_HIGH));
    nm.createNotificationChannel(new NotificationChannel("orbit_events", "Orte, Fahrten und Akku", NotificationManager.IMPORTANCE_DEFAULT));
    NotificationChannel sos = new NotificationChannel("orbit_sos", "SOS", NotificationManager.IMPORTANCE_HIGH);
    sos.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM),
      new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
    sos.enableVibration(true);
    // No delay, then three 400 ms buzzes separated by 150 ms pauses.
    sos.setVibrationPattern(new long[] { 0, 400, 150, 400, 150, 400 });
    sos.setBypassDnd(true);
    nm.createNotificationChannel(sos);
  }

  private void show(JSONObject p) {
    io.execute(() -> {
      String kind = p.optString("kind");
      boolean urgent = p.optBoolean("urgent");
      // The widget refresh runs even when no notification follows.
      if ("drawing".equals(kind)) OrbitWidget.refresh(ctx);
      // While the app is visible, non-urgent pushes get no notification. The widget refresh above
      // still ran.
      if (!urgent && OrbitTracker.isVisible()) return;
      if (Build.VERSION.SDK_INT >= 33
        && ctx.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return;
      // urgent overrides kind: every urgent push goes to the SOS channel.
      String channel = urgent ? "orbit_sos" : ("chat".equals(kind) || "drawing".equals(kind) || "checkin_request".equals(kind) ? "orbit_chat" : "orbit_events");
      // NEW_TASK is needed because this starts an activity from a non-activity context.
      Intent open = new Intent(ctx, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
      NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, channel)
        .setSmallIcon(R.drawable.ic_stat_orbit).setColor(0xFFA8BCCF)
        .setContentTitle(p.optString("title", "Orbit")).setContentText(p.optString("body"))
        .setStyle(new NotificationCompat.BigTextStyle().bigText(p.optString("body")))
        .setAutoCancel(true).setWhen(System.currentTimeMillis()).setShowWhen(true)
        .setCategory(urgent ? NotificationCompat.CATEGORY_ALARM : NotificationCompat.CATEGORY_MESSAGE)
        .setPriority(urgent ? NotificationCompat.PRIORITY_MAX : NotificationCompat.PRIORITY_HIGH)
        .setContentIntent(PendingIntent.getActivity(ctx, 0, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
      String image = p.optString("image", "");
      // Only https images are loaded. If the download or decode fails or times out, the text style
      // stays.
      if (image.startsWith("https://")) {
        try {
          URLConnection uc = new URL(image).openConnection();
          // A server that never answers would otherwise hold the one worker thread, and every later
          // push with it.
          uc.setConnectTimeout(15000); uc.setReadTimeout(15000);
          try (InputStream s = uc.getInputStream()) {
            Bitmap bmp = BitmapFactory.decodeStream(s);
            // A null big large icon hides the thumbnail when expanded, so the picture is not shown
            // twice.
            if (bmp != null) b.setLargeIcon(bmp).setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bmp).bigLargeIcon((Bitmap) null));
          }
        } catch (Exception ignored) {}
      }
      String tag = p.optString("tag", "");
      // Chat and drawings never replace each other; other kinds replace by tag.
      int id = ("chat".equals(kind) || "drawing".equals(kind)) ? (int) (System.currentTimeMillis() % Integer.MAX_VALUE) : tag.hashCode();
      // The permission can be revoked between the check above and this call.
      try { NotificationManagerCompat.from(ctx).notify(id, b.build()); } catch (SecurityException ignored) {}
    });
  }

  static String sha256(String s) {
    try {
      StringBuilder out = new StringBuilder();
      // This always produces 64 lowercase hex characters.
      for (byte by : MessageDigest.getInstance("SHA-256").digest(s.getBytes("UTF-8"))) out.append(String.format("%02x", by));
      return out.toString();
    } catch (Exception e) { throw new RuntimeException(e); }
  }
}
