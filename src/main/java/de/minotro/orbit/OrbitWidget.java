/*
 * Drives the home-screen drawing widget: each system update and each pin change runs refresh,
 * which reads the stored sign-in data and posts device, secret and the optional pinned id to the
 * orbit_widget RPC on a background thread. The reply is either a drawing, shown with sender and
 * relative time, or null, shown as a text placeholder. Every placed widget instance gets the same
 * views. The pin is a long stored under "pin" in this provider's own preferences file, separate
 * from the sign-in preferences.
 */
package de.minotro.orbit;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.format.DateUtils;
import android.util.Base64;
import android.view.View;
import android.widget.RemoteViews;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Scanner;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Der Orbit-Homescreen-Widget. Holt die anzuzeigende Zeichnung per RPC mit den
 * gespeicherten Anmeldedaten und zeigt Bild und Absender/Zeit an.
 * Eine Zeichnung kann fixiert werden; der Pin liegt in den Widget-Prefs.
 */
public class OrbitWidget extends AppWidgetProvider {

    /**
     * Preferences file holding only the widget pin; sign-in data is read from OrbitTracker.PREFS
     * instead.
     */
    static final String PREFS = "orbit-widget";

    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        // The passed ids are ignored because refresh looks up every instance of this provider
        // itself.
        refresh(ctx);
    }

    /** Fixiert (id != null) oder löst (id == null) eine Zeichnung. */
    static void pin(Context ctx, Long id) {
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = p.edit();
        if (id == null) e.remove("pin"); else e.putLong("pin", id);
        // apply updates the in-memory preferences at once, so the refresh started next already
        // sees the new pin.
        e.apply();
        refresh(ctx);
    }

    /** Holt die Anzeige-Daten per RPC und zeichnet neu. */
    static void refresh(Context ctx) {
        final Context app = ctx.getApplicationContext();
        final AppWidgetManager mgr = AppWidgetManager.getInstance(app);
        final int[] ids = mgr.getAppWidgetIds(new ComponentName(app, OrbitWidget.class));
        // With no widget placed, no thread is started and no request is sent.
        if (ids.length == 0) return;

        new Thread(() -> {
            // A fresh RemoteViews is built on each run and carries the click action, so it can
            // fully replace whatever the widget showed before.
            RemoteViews views = new RemoteViews(app.getPackageName(), R.layout.widget_drawing);
            Intent open = new Intent(app, MainActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            views.setOnClickPendingIntent(R.id.widget_root,
                    PendingIntent.getActivity(app, 1, open, PendingIntent.FLAG_IMMUTABLE));

            SharedPreferences st = app.getSharedPreferences(OrbitTracker.PREFS, Context.MODE_PRIVATE);
            String url = st.getString("url", null), key = st.getString("key", null);
            String device = st.getString("device", null), secret = st.getString("secret", null);

            // Without a stored secret no request is made and the widget shows a sign-in prompt
            // instead.
            if (secret == null) { empty(views, "In Orbit anmelden"); mgr.updateAppWidget(ids, views); return; }

            try {
                // The default -1 and the check below treat any value of 0 or less as no pin, so
                // p_msg is sent as JSON null.
                long pin = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong("pin", -1);
                JSONObject body = new JSONObject()
                        .put("p_device", device).put("p_secret", secret)
                        .put("p_msg", pin > 0 ? pin : JSONObject.NULL);
                HttpURLConnection c = (HttpURLConnection) new URL(url + "/rest/v1/rpc/orbit_widget").openConnection();
                c.setRequestMethod("POST"); c.setDoOutput(true);
                c.setConnectTimeout(15000); c.setReadTimeout(20000);
                c.setRequestProperty("apikey", key);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream os = c.getOutputStream()) { os.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
                // Error statuses release the connection and go to the catch block, so the widget
                // keeps its last image.
                if (c.getResponseCode() >= 400) { c.disconnect(); throw new Exception("http " + c.getResponseCode()); }
                String res;
                try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
                    // The "\\A" delimiter makes the whole body one token; an empty body becomes
                    // "null" and is handled like a missing drawing.
                    res = s.hasNext() ? s.next() : "null";
                }
                // Verschwundene Fixierung → Pin aufheben und neu zeichnen.
                if (res.trim().equals("null")) {
                    if (pin > 0) {
                        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove("pin").apply();
                        // The pin is removed first, so this second run sends p_msg as null and
                        // cannot loop on the same missing pin.
                        refresh(app);
                        return;
                    }
                    empty(views, "Noch keine Zeichnung");
                } else {
                    JSONObject o = new JSONObject(res);
                    String d = o.getString("image");
                    // Everything up to the first comma is dropped, which strips a data-URL prefix;
                    // without a comma indexOf gives -1 and the whole string is decoded.
                    byte[] png = Base64.decode(d.substring(d.indexOf(',') + 1), Base64.DEFAULT);
                    Bitmap bmp = BitmapFactory.decodeByteArray(png, 0, png.length);
                    // Breite auf höchstens 600 px herunterskalieren, Seitenverhältnis bleibt.
                    if (bmp != null && bmp.getWidth() > 600) {
                        // Example: a 1200×900 image gives nh = 900 * 600 / 1200 = 450, so it
                        // becomes 600×450.
                        int nh = bmp.getHeight() * 600 / bmp.getWidth();
                        bmp = Bitmap.createScaledBitmap(bmp, 600, nh, true);
                    }
                    views.setImageViewBitmap(R.id.widget_img, bmp);
                    views.setViewVisibility(R.id.widget_img, View.VISIBLE);
                    views.setViewVisibility(R.id.widget_empty, View.GONE);
                    // When the reply marks the drawing as the user's own, "Du" replaces the sender
                    // name.
                    String from = o.optBoolean("mine") ? "Du" : o.optString("from", "");
                    views.setTextViewText(R.id.widget_meta, from + " · " + ago(o.optString("at")));
                    views.setViewVisibility(R.id.widget_meta, View.VISIBLE);
                }
            } catch (Exception e) {
                // This also covers JSON, Base64 and timeout errors; updateAppWidget is skipped, so
                // the widget keeps its current views.
                return; /* Netzfehler: letztes Bild stehen lassen statt leeren */
            }
            mgr.updateAppWidget(ids, views);
        }).start();
    }

    /**
     * Shows only the placeholder text, hiding both the image and the sender/time line.
     */
    private static void empty(RemoteViews views, String text) {
        views.setViewVisibility(R.id.widget_img, View.GONE);
        views.setViewVisibility(R.id.widget_meta, View.GONE);
        views.setViewVisibility(R.id.widget_empty, View.VISIBLE);
        views.setTextViewText(R.id.widget_empty, text);
    }

    /** Relative Zeitangabe (z. B. „vor 3 min") zu einem ISO-Zeitstempel in UTC. */
    private static String ago(String iso) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Only the first 19 characters are parsed, dropping fractional seconds and any offset;
            // a shorter or missing stamp throws and yields "".
            long t = f.parse(iso.substring(0, 19)).getTime();
            // A resolution of 60 000 ms means the text is given in whole minutes or coarser, never
            // in seconds.
            return DateUtils.getRelativeTimeSpanString(t, System.currentTimeMillis(), 60_000).toString();
        } catch (Exception e) { return ""; }
    }
}
