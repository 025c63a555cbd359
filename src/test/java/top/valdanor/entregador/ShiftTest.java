/*
 * Drives MainActivity and TrackingService together under Robolectric against a CourierServer that
 * reads stubs/courier.json, with its address put into the luma.server system property before each
 * test and the server stopped after it. startShift plays the courier's taps and the permission
 * grant and hands back the started service's controller. The tests then assert on the foreground
 * notice, on whether the service stopped itself, and on the active notices and location listeners
 * left behind. Phone.settle and Phone.pending wait on the service's syncPending flag, so an
 * assertion only runs once an answer has arrived.
 */
package top.valdanor.entregador;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.EditText;

import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Jobs 1 and 2: linking and starting a shift from MainActivity, and finishing it. */
@RunWith(RobolectricTestRunner.class)
public class ShiftTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
  private CourierServer server;

  /** The stand-in serves the sample riders, so the shift's syncs get real answers. */
  @Before public void serve() throws Exception {
    // Port 0 lets the server take any free port, so it never needs a fixed one.
    server = new CourierServer(Paths.get("stubs/courier.json"), 0);
    System.setProperty("luma.server", server.address());
  }

  @After public void stop() {
    server.stop();
  }

  /** Types the code and secret, presses start and answers the permission request with a grant. */
  private ServiceController<TrackingService> startShift(String code, String secret) {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    ((EditText) activity.findViewById(R.id.code)).setText(code);
    ((EditText) activity.findViewById(R.id.secret)).setText(secret);
    activity.findViewById(R.id.start).performClick();
    String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
    // POST_NOTIFICATIONS is in the list only when the SDK is TIRAMISU or later, so this expects
    // the test to run at API 33 or above. Nothing is granted yet, so all three of startShift's
    // permissions are asked, in its order.
    assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION,
      Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS}, asked);
    // While a permission is missing, startShift only requests and never calls track, so no service
    // can have started yet.
    assertNull(shadowOf(app).peekNextStartedService());
    shadowOf(app).grantPermissions(asked);
    // track ignores the results array and checks the permission again itself, which is why the
    // grant on the line before has to come first.
    activity.onRequestPermissionsResult(1, asked, new int[] {0, 0, 0});
    Intent start = shadowOf(app).getNextStartedService();
    assertEquals(TrackingService.ACTION_START, start.getAction());
    // Start id 1 is used here; the finish intent is later delivered as start id 2.
    return Robolectric.buildService(TrackingService.class, start).create().startCommand(0, 1);
  }

  @Test public void startingAShiftGoesForegroundWaitingForRoutes() {
    TrackingService service = startShift("R-1001", "s3cr3t").get();
    Notification waiting = shadowOf(service).getLastForegroundNotification();
    assertEquals(app.getString(R.string.waiting_routes), waiting.extras.getString(Notification.EXTRA_TEXT));
    assertEquals(app.getString(R.string.finish_shift), waiting.actions[0].title.toString());
    assertTrue((waiting.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    // Opened again, the screen shows the saved link, and start needs no more permissions.
    Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.start).performClick();
    assertEquals(TrackingService.ACTION_START, shadowOf(app).getNextStartedService().getAction());
    assertEquals("R-1001", RiderCredentials.load(app).code);
  }

  @Test public void withoutARiderCodeTheServiceStopsAndPostsNothing() {
    // An empty code makes RiderCredentials.load return null, and the service is expected to stop
    // itself without posting any notice, not even the foreground one.
    TrackingService service = startShift("", "s3cr3t").get();
    assertTrue(shadowOf(service).isStoppedBySelf());
    assertEquals(0, notifications.getActiveNotifications().length);
  }

  @Test public void finishShiftStopsTheServiceAndLeavesNoNotice() throws Exception {
    ServiceController<TrackingService> controller = startShift("R-1001", "s3cr3t");
    // Lets the first sync answer before the finish action is used.
    Phone.settle(controller.get());
    // Robolectric records the PendingIntent's service start, and the next line takes it from the
    // queue.
    shadowOf(controller.get()).getLastForegroundNotification().actions[0].actionIntent.send();
    controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
    assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    // Destroying the service as well checks that onDestroy leaves no notice behind.
    controller.destroy();
    assertEquals(0, notifications.getActiveNotifications().length);
  }

  @Test public void finishingWhileASyncIsAnsweredLeavesNoNoticeOrListener() throws Exception {
    ServiceController<TrackingService> controller = startShift("R-1001", "s3cr3t");
    TrackingService service = controller.get();
    // The answer comes back without the main looper running, so its callback is still queued
    // when the service is destroyed, as when the courier taps during the request.
    while (Phone.pending(service, "syncPending")) Thread.sleep(5);
    shadowOf(service).getLastForegroundNotification().actions[0].actionIntent.send();
    // onStartCommand is called directly, not through the controller, and the main looper is not
    // run, so the queued sync callback is still waiting.
    service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
    controller.destroy();
    assertEquals(0, notifications.getActiveNotifications().length);
    // An empty listener list shows that finishing removed the service's location registration.
    assertTrue(shadowOf(app.getSystemService(LocationManager.class)).getLocationUpdateListeners().isEmpty());
  }
}
