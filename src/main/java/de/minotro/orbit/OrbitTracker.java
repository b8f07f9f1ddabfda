package de.minotro.orbit;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Native location tracking.
 *
 * A Foreground Service with the location type. Adaptive: high-accuracy GPS only while moving, while
 * the app is visible or in live mode.
 *
 * Points are sent rarely; roughly every four minutes a keep-alive ping goes out even without movement.
 *
 * No retry queue: if a send fails, the point is simply lost and the next ping may go out sooner.
 */
public class OrbitTracker extends Service {
  /**
   * The prefs hold url, key, device and secret. stop() clears them all.
   */
  static final String PREFS = "orbit-tracker", CHANNEL = "orbit_tracking";
  /**
   * mode -1 means no location request is registered yet.
   */
  static final int STILL = 0, MOVING = 1, LIVE = 2;

  // UI visibility for adaptive tracking, below. A volatile boolean is enough: the service reads it
  // on the main thread when deciding which tracking mode to run in, so a stale read by one fix is
  // harmless.
  private static volatile boolean visible = false;
  private static volatile OrbitTracker instance;

  static void setVisible(boolean v) {
    visible = v;
    OrbitTracker t = instance;
    // Only switch the tracking mode, not the live one (it expires on its own).
    if (t != null) t.main.post(() -> { if (t.mode != LIVE) t.setMode(v ? MOVING : STILL); });
  }
  static boolean isVisible() { return visible; }

  // The crash detection, null while tracking is off.
  static OrbitCrash crash() { OrbitTracker t = instance; return t == null ? null : t.crash; }

  // Sends one device event, fire and forget.
  void deviceEvent(String kind, Location at, String dataJson) {
    // This shares the single net thread with pings, so events and pings go out in submission
    // order.
    net.execute(() -> {
      try {
        JSONObject b = new JSONObject()
          .put("p_device", device).put("p_secret", secret).put("p_kind", kind)
          .put("p_lat", at == null ? JSONObject.NULL : at.getLatitude())
          .put("p_lon", at == null ? JSONObject.NULL : at.getLongitude())
          .put("p_data", new JSONObject(dataJson));
        HttpURLConnection c = (HttpURLConnection) new URL(url + "/rest/v1/rpc/orbit_device_event").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setConnectTimeout(15000); c.setReadTimeout(15000);
        c.setRequestProperty("apikey", key);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream o = c.getOutputStream()) { o.write(b.toString().getBytes(StandardCharsets.UTF_8)); }
        // Reading the response code completes the request. The body is ignored, and the connection
        // is released.
        c.getResponseCode();
        c.disconnect();
      } catch (Exception e) {
        // Ignore: a failed event is dropped.
      }
    });
  }

  // Whether tracking is configured, i.e. a secret is stored.
  static boolean configured(Context ctx) {
    return ctx.getSharedPreferences(PREFS, MODE_PRIVATE).getString("secret", null) != null;
  }

  private final ExecutorService net = Executors.newSingleThreadExecutor();
  private final Handler main = new Handler(Looper.getMainLooper());
  private FusedLocationProviderClient fused;
  private String url, key, device, secret;

  static void start(Context ctx, String url, String key, String device, String secret) {
    ctx.getSharedPreferences(PREFS, MODE_PRIVATE).edit()
      .putString("url", url).putString("key", key).putString("device", device).putString("secret", secret).apply();
    Intent i = new Intent(ctx, OrbitTracker.class);
    // From API 26 on, startForegroundService requires startForeground soon after. onStartCommand
    // calls it before any early return.
    if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(i); else ctx.startService(i);
  }

  /**
   * With the prefs cleared, configured() is false and a sticky restart stops at the secret check.
   */
  static void stop(Context ctx) { ctx.getSharedPreferences(PREFS, MODE_PRIVATE).edit().clear().apply(); ctx.stopService(new Intent(ctx, OrbitTracker.class)); }

  @Override public void onCreate() {
    super.onCreate();
    fused = LocationServices.getFusedLocationProviderClient(this);
    NotificationManager nm = getSystemService(NotificationManager.class);
    if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(CHANNEL) == null) {
      NotificationChannel ch = new NotificationChannel(CHANNEL, "Standort teilen", NotificationManager.IMPORTANCE_MIN);
      ch.setDescription("Zeigt an, dass Orbit deinen Standort mit deinen Kreisen teilt");
      ch.setShowBadge(false);
      nm.createNotificationChannel(ch);
    }
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // Settings from the preferences, not the intent: a sticky restart comes in with a null intent.
    SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
    url = sp.getString("url", null); key = sp.getString("key", null);
    device = sp.getString("device", null); secret = sp.getString("secret", null);
    Intent open = new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    Notification note = new NotificationCompat.Builder(this, CHANNEL)
      .setSmallIcon(R.drawable.ic_stat_orbit).setColor(0xFFA8BCCF)
      .setContentTitle("Orbit teilt deinen Standort").setContentText("Spart Akku: GPS nur bei Bewegung")
      .setOngoing(true).setSilent(true).setPriority(NotificationCompat.PRIORITY_MIN)
      .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE))
      .build();
    // Starting a location foreground service can be refused, e.g. without location permission.
    // The service stops instead of crashing.
    try {
      ServiceCompat.startForeground(this, 1, note,
        Build.VERSION.SDK_INT >= 29 ? ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION : 0);
    } catch (Exception e) { stopSelf(); return START_NOT_STICKY; }
    // This check comes after startForeground, so that requirement is met even when the service
    // stops here.
    if (secret == null || url == null) { stopSelf(); return START_NOT_STICKY; }
    instance = this;
    if (crash == null) crash = new OrbitCrash(this);
    // mode -1 forces setMode to register the location request even when the mode has not changed.
    paused = false; sentAt = 0; mode = -1;
    setMode(visible ? MOVING : STILL);
    // Deliver a position right away instead of waiting for the first fresh fix.
    fused.getLastLocation().addOnSuccessListener(l -> {
      if (l == null) return;
      // Once fixes have arrived, the newest one is only re-emitted to the web app with speed 0. It
      // is not sent again.
      if (last == null) onLocation(l); else OrbitNativePlugin.emitLocation(last, 0);
    });
    main.removeCallbacks(beat);
    // The keep-alive check runs every minute.
    main.postDelayed(beat, 60000);
    // Own push connection. With an unchanged secret the existing one only reconnects if needed,
    // otherwise it is replaced.
    if (push != null && secret.equals(pushSecret)) {
      push.kick();
    } else {
      if (push != null) push.stop();
      push = new OrbitPush(this, url, key, secret);
      pushSecret = secret;
      push.start();
    }
    // Registered once per service instance and unregistered in onDestroy.
    if (netCb == null) {
      netCb = new ConnectivityManager.NetworkCallback() {
        @Override public void onAvailable(Network n) { if (push != null) push.kick(); }
      };
      getSystemService(ConnectivityManager.class).registerDefaultNetworkCallback(netCb);
    }
    OrbitWidget.refresh(this);
    return START_STICKY;
  }

  private final Runnable beat = new Runnable() {
    @Override public void run() {
      // Keep alive: resend the last position once four minutes passed without a ping.
      if (last != null && System.currentTimeMillis() - sentAt > 240000) send(last, 0);
      main.postDelayed(this, 60000);
    }
  };

  private int mode = -1;
  /**
   * sending, paused and sentAt are written from the net thread and read on the main thread.
   */
  private volatile boolean sending, paused;
  private volatile long sentAt;
  private Location last, sent;
  /**
   * Epoch ms. 0 means never, which already counts as expired or idle.
   */
  private long liveUntil, movedAt;
  private OrbitPush push;
  private String pushSecret;
  private ConnectivityManager.NetworkCallback netCb;
  private OrbitCrash crash;

  // Re-registers the location updates for the given tracking mode; nothing happens if it is unchanged.
  private void setMode(int m) {
    if (m == mode) return;
    mode = m;
    // Crash detection is disarmed when falling back to the still mode.
    if (m == STILL && crash != null) crash.disarm();
    try {
      LocationRequest r = m == STILL
        ? new LocationRequest.Builder(Priority.PRIORITY_BALANCED_POWER_ACCURACY, 120000).setMinUpdateIntervalMillis(60000).build()
        : new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, m == LIVE ? 2500 : 5000).setMinUpdateIntervalMillis(2000).build();
      // Removing first leaves exactly one registration for cb.
      fused.removeLocationUpdates(cb);
      fused.requestLocationUpdates(r, cb, Looper.getMainLooper());
    } catch (SecurityException ignored) {
      // Permission revoked mid-flight. Stop cleanly instead of crashing.
      stopSelf();
    }
  }

  private final LocationCallback cb = new LocationCallback() {
    @Override public void onLocationResult(LocationResult result) { for (Location l : result.getLocations()) onLocation(l); }
  };

  private void onLocation(Location l) {
    long now = System.currentTimeMillis();
    // Speed: from the fix if it carries one, otherwise derived from the distance difference.
    float kmh = 0;
    // m/s to km/h: 2 m/s gives 7.2 km/h.
    if (l.hasSpeed()) kmh = l.getSpeed() * 3.6f;
    else if (last != null && l.getTime() > last.getTime() && l.distanceTo(last) > l.getAccuracy())
      kmh = (l.distanceTo(last) / ((l.getTime() - last.getTime()) / 1000f)) * 3.6f;
    // Moving counts only genuine movement, not the position drift of a stationary phone.
    if (kmh > 7) movedAt = now;
    else if (last != null && l.distanceTo(last) > Math.max(80, l.getAccuracy() * 2)) movedAt = now;
    // last is updated before the paused check, so speed derivation and the keep-alive still use
    // the newest fix while paused.
    last = l;
    // Every fix goes to the web app.
    OrbitNativePlugin.emitLocation(l, kmh);
    // Crash detection gets the same fix.
    if (crash != null) crash.onLocation(l, kmh);
    if (paused) return; // While the server reports paused: no mode changes and no pings.
    // LIVE for 90 s after a live answer. MOVING while visible or within 3 min of the last
    // movement.
    setMode(now < liveUntil ? LIVE : (visible || now - movedAt < 180000 ? MOVING : STILL));
    long age = now - sentAt;
    // With no earlier ping, the distance counts as unlimited, and with sentAt 0 so does the age,
    // so the first fix sends.
    float dist = sent == null ? Float.MAX_VALUE : l.distanceTo(sent);
    boolean doSend = mode == LIVE
      ? (age > 2500 && dist > 5) || age > 10000
      : mode == MOVING
        ? (age > 10000 && dist > 50) || age > 30000
        // Still mode: send after a clear move of more than 40 m, otherwise every four minutes.
        : (dist > 40 && age > 10000) || age > 240000;
    if (doSend) send(l, kmh);
  }

  private void send(Location l, float kmh) {
    // At most one ping in flight. A fix arriving meanwhile is skipped, not queued.
    if (sending) return;
    sending = true;
    // Set before the result so the throttle applies at once. Failures reset it to 0, so the next
    // fix may send.
    sentAt = System.currentTimeMillis();
    sent = l;
    // A null receiver reads the sticky battery broadcast without registering anything.
    Intent bat = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    // Percent: level 45 of scale 50 gives 90. Math.max guards against a scale of 0.
    int level = bat == null ? -1 : bat.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) * 100 / Math.max(1, bat.getIntExtra(BatteryManager.EXTRA_SCALE, 100));
    int plugged = bat == null ? 0 : bat.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
    net.execute(() -> {
      try {
        JSONObject b = new JSONObject()
          .put("p_device", device).put("p_secret", secret)
          .put("p_lat", l.getLatitude()).put("p_lon", l.getLongitude())
          .put("p_acc", Math.round(l.getAccuracy())).put("p_kmh", Math.round(kmh))
          .put("p_heading", l.hasBearing() ? l.getBearing() : JSONObject.NULL)
          .put("p_battery", level < 0 ? JSONObject.NULL : level)
          .put("p_charging", plugged != 0);
        HttpURLConnection c = (HttpURLConnection) new URL(url + "/rest/v1/rpc/orbit_ping").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setConnectTimeout(15000); c.setReadTimeout(15000);
        c.setRequestProperty("apikey", key);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream o = c.getOutputStream()) { o.write(b.toString().getBytes(StandardCharsets.UTF_8)); }
        int code = c.getResponseCode();
        String body = "";
        // Error bodies are read too: the error code in them decides below.
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        // The "\\A" delimiter reads the whole stream as one token. An empty stream leaves body
        // empty.
        // Closing the scanner closes the stream, which frees the connection.
        if (in != null) try (Scanner sc = new Scanner(in, "UTF-8").useDelimiter("\\A")) { if (sc.hasNext()) body = sc.next(); }
        if (code < 400) {
          // The answer carries the paused and live flags.
          JSONObject rsp = new JSONObject(body.isEmpty() ? "{}" : body);
          // Posted to main, where onLocation reads paused and liveUntil.
          main.post(() -> {
            paused = rsp.optBoolean("paused");
            // Each live answer extends the window to 90 s from now. Without one, it simply
            // expires.
            if (rsp.optBoolean("live")) liveUntil = System.currentTimeMillis() + 90000;
          });
        } else if (body.contains("28000")) {
          // The server rejected this device's credentials: stop tracking for good.
          main.post(() -> stop(this));
        } else {
          // Any other error: allow a retry with the next fix.
          sentAt = 0;
        }
      } catch (Exception e) {
        sentAt = 0;
      } finally { sending = false; }
    });
  }

  @Override public void onDestroy() {
    // Only clear the instance if it still points to this service.
    if (instance == this) instance = null;
    if (push != null) push.stop();
    if (crash != null) crash.disarm();
    if (netCb != null) { try { getSystemService(ConnectivityManager.class).unregisterNetworkCallback(netCb); } catch (Exception e) {} }
    fused.removeLocationUpdates(cb);
    main.removeCallbacksAndMessages(null);
    net.shutdown();
    super.onDestroy();
  }

  @Override public IBinder onBind(Intent i) { return null; }
}
