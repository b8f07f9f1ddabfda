/*
 * Runs the whole app once as a scripted session and prints what each side saw. It adds a drawing
 * by d2, starts tracking as d1 with secret s1, places a widget, then feeds thirteen fixes ten
 * seconds apart on the main looper's clock. Afterwards it lists the pings the backend stored, the
 * location events the plugin sent, the notifications posted and the widget's text.
 */
package de.minotro.orbit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The start, not a test (`mvn -B -q test -Dtest=OrbitStart`): the app run as a user does, under
 * Robolectric as its host, against the backend stand-in. It prints what came back.
 */
public class OrbitStart extends OrbitTestBase {
  @Test public void run() throws Exception {
    backend.addDrawing("d2", WidgetTest.png(320, 240));
    System.out.println("Backend stand-in at " + backend.url() + "; Anna (d1) logs in, Ben (d2) has drawn");
    startTracking("s1");
    AppWidgetManager widgets = AppWidgetManager.getInstance(app);
    int widget = shadowOf(widgets).createWidget(OrbitWidget.class, R.layout.widget_drawing);
    // A two-minute walk north at 5 km/h, a fix every 10 s.
    for (int i = 0; i <= 12; i++) {
      // 0.000125° of latitude is about 14 m, the distance covered in 10 s at 5 km/h.
      fix(52.52 + i * 0.000125, 13.40, 5);
      // With an always-true condition, await just runs the looper and gives the app's network
      // threads 100 ms.
      await(() -> true);
      later(Duration.ofSeconds(10));
    }
    System.out.println("Pings at the backend:");
    for (JSONObject p : backend.pings)
      System.out.printf("  %.6f, %.6f  ±%d m  %d km/h%n", p.getDouble("p_lat"), p.getDouble("p_lon"), p.getInt("p_acc"), p.getInt("p_kmh"));
    // locations must not be empty here, or get(size - 1) throws.
    System.out.println("\"location\" events to the web front end: " + locations.size() + ", the last: " + locations.get(locations.size() - 1));
    System.out.println("Notifications:");
    for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications())
      System.out.println("  [" + n.getChannelId() + "] " + n.extras.getString(Notification.EXTRA_TITLE) + ": " + n.extras.getString(Notification.EXTRA_TEXT));
    View w = shadowOf(widgets).getViewFor(widget);
    System.out.println("Widget: " + ((TextView) w.findViewById(R.id.widget_meta)).getText()
      + (w.findViewById(R.id.widget_img).getVisibility() == View.VISIBLE ? ", with the drawing" : ", " + ((TextView) w.findViewById(R.id.widget_empty)).getText()));
  }
}
