/*
 * Tests the home-screen widget that OrbitWidget fills from the backend's widget RPC. place creates
 * the widget in Robolectric's AppWidgetManager, and view and text read its current views, so each
 * await sees the latest update. The tests cover the signed-out and empty texts, a pushed drawing
 * scaled down, and pinning one drawing until its id no longer exists.
 */
package de.minotro.orbit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.getcapacitor.JSObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

public class WidgetTest extends OrbitTestBase {
  int widget;

  @Test public void showsTheNewestDrawing() throws Exception {
    place();
    // Before start there are no credentials, so the widget shows the login prompt.
    await(() -> "In Orbit anmelden".equals(text(R.id.widget_empty)));
    startTracking("s1");
    await(() -> "Noch keine Zeichnung".equals(text(R.id.widget_empty)));
    await(() -> backend.joined("d1"));
    // A drawing by Ben is pushed to this device, which refreshes the widget; 1200 px scale to 600.
    backend.addDrawing("d2", png(1200, 900));
    await(() -> view(R.id.widget_img).getVisibility() == View.VISIBLE);
    assertTrue(text(R.id.widget_meta).startsWith("Ben · "));
    assertEquals(View.GONE, view(R.id.widget_empty).getVisibility());
    Bitmap shown = ((BitmapDrawable) ((ImageView) view(R.id.widget_img)).getDrawable()).getBitmap();
    // 1200 × 900 halved keeps the 4:3 ratio: 600 × 450.
    assertEquals(600, shown.getWidth());
    assertEquals(450, shown.getHeight());
  }

  @Test public void pinShowsThatDrawingUntilItIsGone() throws Exception {
    long bens = backend.addDrawing("d2", png(300, 200));
    backend.addDrawing("d1", png(300, 200));
    startTracking("s1");
    place();
    // The newest drawing is d1's own, shown as "Du".
    await(() -> text(R.id.widget_meta).startsWith("Du · "));
    call("pin", new JSObject().put("id", bens));
    await(() -> text(R.id.widget_meta).startsWith("Ben · "));
    // No drawing has id 99, so the backend answers null; the test expects the pin to leave the
    // preferences and the newest drawing to return.
    call("pin", new JSObject().put("id", 99L));
    await(() -> text(R.id.widget_meta).startsWith("Du · "));
    assertFalse(app.getSharedPreferences(OrbitWidget.PREFS, Context.MODE_PRIVATE).contains("pin"));
  }

  void place() { widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(OrbitWidget.class, R.layout.widget_drawing); }

  View view(int id) { return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget).findViewById(id); }

  String text(int id) { return ((TextView) view(id)).getText().toString(); }

  /**
   * A black PNG of that size, encoded with the JDK's ImageIO.
   */
  static byte[] png(int w, int h) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", out);
    return out.toByteArray();
  }
}
