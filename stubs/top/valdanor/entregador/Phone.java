/*
 * Plays the phone for a run of the app under Robolectric, its host here: the courier's taps, the
 * system's answers to the permission requests, the device's clock and its GPS. It prints each
 * notice and the bubble whenever they change. Settings: rider.code, rider.secret, floating
 * (true or false), fixes (a file of lines "seconds,lat,lng,accuracy") and luma.server.
 */
package top.valdanor.entregador;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class Phone {
  private final Application app = RuntimeEnvironment.getApplication();
  private final long bootedAt = SystemClock.elapsedRealtime();
  private Map<Integer, String> shown = new TreeMap<>();
  private String bubbleShown = "";

  @Test public void run() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    ((EditText) activity.findViewById(R.id.code)).setText(System.getProperty("rider.code"));
    ((EditText) activity.findViewById(R.id.secret)).setText(System.getProperty("rider.secret"));
    if (Boolean.getBoolean("floating")) {
      activity.findViewById(R.id.floating).performClick();
      // The courier allows drawing over other apps on the settings screen that the switch opened.
      if (shadowOf(activity).getNextStartedActivity() != null) ShadowSettings.setCanDrawOverlays(true);
    }
    activity.findViewById(R.id.start).performClick();
    PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
    if (asked != null) {
      shadowOf(app).grantPermissions(asked.requestedPermissions);
      activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
        new int[asked.requestedPermissions.length]);
    }
    ServiceController<TrackingService> controller = Robolectric.buildService(TrackingService.class,
      shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    TrackingService service = controller.get();
    LocationManager locations = app.getSystemService(LocationManager.class);
    shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    show(service);
    pass(service, 0, () -> show(service));
    for (String line : Files.readAllLines(Paths.get(System.getProperty("fixes")))) {
      String[] field = line.split(",");
      pass(service, (long) (Double.parseDouble(field[0]) * 1000), () -> show(service));
      Location fix = new Location(LocationManager.GPS_PROVIDER);
      fix.setLatitude(Double.parseDouble(field[1]));
      fix.setLongitude(Double.parseDouble(field[2]));
      fix.setAccuracy(Float.parseFloat(field[3]));
      fix.setTime(System.currentTimeMillis());
      fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
      print("gps fix " + field[1] + "," + field[2] + " ±" + field[3] + " m");
      shadowOf(locations).simulateLocation(fix);
      settle(service);
      show(service);
    }
    Notification.Action finish = shadowOf(service).getLastForegroundNotification().actions[0];
    print("tap " + finish.title);
    finish.actionIntent.send();
    controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
    if (shadowOf(service).isStoppedBySelf()) controller.destroy();
    show(service);
    print(shown.size() + " notices left, service " + (shadowOf(service).isStoppedBySelf() ? "stopped" : "running"));
  }

  /**
   * Lets the device's clock move on, running the main looper's tasks as they fall due and waiting
   * after each for the work it queued, then calls watch.
   */
  static void pass(TrackingService service, long millis, Runnable watch) {
    long end = SystemClock.uptimeMillis() + millis;
    settle(service);
    watch.run();
    for (Duration next = shadowMainLooper().getNextScheduledTaskTime();
        !next.isZero() && next.toMillis() <= end; next = shadowMainLooper().getNextScheduledTaskTime()) {
      shadowMainLooper().runToNextTask();
      settle(service);
      watch.run();
    }
    shadowMainLooper().idleFor(Duration.ofMillis(end - SystemClock.uptimeMillis()));
  }

  /**
   * Runs what is due on the main looper until the service's queued sync and upload are done and
   * their answers handled. The clock stands still meanwhile, as it would for requests this short.
   */
  static void settle(TrackingService service) {
    try {
      do {
        shadowMainLooper().idle();
        Thread.sleep(5);
      } while (pending(service, "syncPending") || pending(service, "gpsPending"));
      shadowMainLooper().idle();
    } catch (ReflectiveOperationException | InterruptedException error) {
      throw new AssertionError(error);
    }
  }

  static boolean pending(TrackingService service, String flag) throws ReflectiveOperationException {
    Field field = TrackingService.class.getDeclaredField(flag);
    field.setAccessible(true);
    return ((AtomicBoolean) field.get(service)).get();
  }

  private void show(TrackingService service) {
    Map<Integer, String> now = new TreeMap<>();
    for (StatusBarNotification posted : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
      Notification notice = posted.getNotification();
      now.put(posted.getId(), notice.getChannelId() + " | " + notice.extras.getCharSequence(Notification.EXTRA_TITLE)
        + " | " + notice.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
    for (Map.Entry<Integer, String> notice : now.entrySet()) {
      if (!notice.getValue().equals(shown.get(notice.getKey()))) print("notice " + notice.getValue());
    }
    for (Map.Entry<Integer, String> notice : shown.entrySet()) {
      if (!now.containsKey(notice.getKey())) print("notice gone " + notice.getValue());
    }
    shown = now;
    TextView view = bubble(service);
    String bubble = view == null ? "" : view.getText().toString();
    if (!bubble.equals(bubbleShown)) print(bubble.isEmpty() ? "bubble gone" : "bubble " + bubble);
    bubbleShown = bubble;
  }

  /** The bubble, the one window that is a bare TextView (the activity's is a DecorView), or null. */
  static TextView bubble(TrackingService service) {
    for (View view : ((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(WindowManager.class))).getViews()) {
      if (view instanceof TextView) return (TextView) view;
    }
    return null;
  }

  private void print(String line) {
    System.out.printf("%7.1f s  %s%n", (SystemClock.elapsedRealtime() - bootedAt) / 1000.0, line);
  }
}
