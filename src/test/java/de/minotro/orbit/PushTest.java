/*
 * Checks the realtime push path: after startTracking, await waits until a websocket has joined
 * d1's topic, then Backend.push sends broadcasts that the app turns into notifications. notes
 * leaves out the tracking service's own notification, so counts include pushes only. The last test
 * builds an OrbitPush alone against an address the backend refuses and reads its private backoff
 * field by reflection to follow the reconnect delays.
 */
package de.minotro.orbit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;

import org.junit.Test;

public class PushTest extends OrbitTestBase {
  @Test public void pushesBecomeNotifications() throws Exception {
    startTracking("s1");
    // A push sent before the join would reach no socket and be lost.
    await(() -> backend.joined("d1"));
    // Visible: a plain chat shows nothing, an urgent push goes to SOS all the same.
    backend.push("d1", "chat", "Ben", "Bin gleich da", false, null, null);
    backend.push("d1", "checkin", "Ben", "Alles gut?", true, null, "sos-1");
    await(() -> notes().size() == 1);
    assertEquals("orbit_sos", notes().get(0).getChannelId());
    // Pausing marks the tracker hidden, after which the same plain chat push is expected to post a
    // notification.
    screen.pause();
    backend.push("d1", "chat", "Ben", "Bin gleich da", false, null, null);
    await(() -> notes().size() == 2);
    Notification chat = notes().stream().filter(n -> n.getChannelId().equals("orbit_chat")).findFirst().get();
    assertEquals("Ben", chat.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Bin gleich da", chat.extras.getString(Notification.EXTRA_TEXT));
  }

  @Test public void imageThatNeverComesDoesNotHoldBackThePush() throws Exception {
    startTracking("s1");
    await(() -> backend.joined("d1"));
    // A server that takes the connection and never answers.
    try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
      backend.push("d1", "checkin", "Ben", "Alles gut?", true, "https://127.0.0.1:" + silent.getLocalPort() + "/bild.png", "sos-1");
      // Waits in real time, not looper time, up to 40 s for the notification.
      long end = System.currentTimeMillis() + 40000;
      while (notes().isEmpty() && System.currentTimeMillis() < end) Thread.sleep(100);
    }
    assertEquals(1, notes().size());
  }

  // The pushes, without the tracking service's own notification.
  List<Notification> notes() {
    return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().stream()
      .filter(n -> !OrbitTracker.CHANNEL.equals(n.getChannelId())).toList();
  }

  @Test public void reconnectBacksOffToItsCap() throws Exception {
    // The backend refuses the websocket at that address, after a round trip.
    OrbitPush push = new OrbitPush(app, backend.url() + "/gone", "anon", "s1");
    Field backoff = OrbitPush.class.getDeclaredField("backoff");
    backoff.setAccessible(true);
    push.start();
    // backoff is expected to read 4000, 8000, 16000, 32000, 64000, 128000, 256000 and then 300000,
    // where the cap holds and the loop ends.
    for (long next = 4000; ; next = Math.min(next * 2, 300000)) {
      long expected = next;
      await(() -> getLong(backoff, push) == expected);
      if (expected == 300000) break;
      later(Duration.ofMillis(expected / 2));
    }
    // kick() starts again from 2 s.
    push.kick();
    await(() -> getLong(backoff, push) == 4000);
    push.stop();
  }

  static long getLong(Field f, Object o) {
    try { return f.getLong(o); } catch (IllegalAccessException e) { throw new AssertionError(e); }
  }
}
