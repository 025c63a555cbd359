/*
 * Each test writes one rider to a temporary JSON file, and CourierServer reads that file again at
 * every request, so serve can change the server's answers halfway through a test. The tests move
 * the looper clock with Phone.pass and wait for answers with Phone.settle, passing 12 seconds
 * whenever a later sync must have run. Assertions look at the notices of one channel, at whether
 * the service is among the LocationManager's listeners, and at the fixes the server recorded.
 * setUp links R-1001, grants fine location and notifications, and turns on the GPS provider, so
 * every test starts from a linked rider with an active route.
 */
package top.valdanor.entregador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

/** Jobs 3 to 6: route sync, new-assignment alert, GPS upload and GPS health, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TrackingServiceTest {
  /**
   * These are JSON member fragments that serve joins after the secret. ACTIVE_ROUTE has one done
   * stop and one active stop, and a single active stop is enough for the server's gps call to
   * accept fixes.
   */
  private static final String LINKED = "\"linked\": true, \"enabled\": true";
  private static final String ACTIVE_ROUTE =
    ", \"route\": {\"id\": \"route-77\", \"stops\": [{\"status\": \"done\"}, {\"status\": \"active\"}]}";
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  private final Application app = RuntimeEnvironment.getApplication();
  private final LocationManager locations = app.getSystemService(LocationManager.class);
  private Path data;
  private CourierServer server;
  private TrackingService service;

  @Before public void linkAndServe() throws Exception {
    data = folder.newFile("courier.json").toPath();
    serve(LINKED + ACTIVE_ROUTE);
    server = new CourierServer(data, 0);
    System.setProperty("luma.server", server.address());
    // Granted directly, bypassing MainActivity, so start() can launch the service with no
    // permission request.
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
    shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    // These match the rider written by serve, so syncs answer 200 until a test changes either
    // side.
    RiderCredentials.save(app, "R-1001", "s3cr3t");
  }

  @After public void stop() {
    server.stop();
  }

  /** Rider R-1001 with secret s3cr3t and the given JSON members. */
  private void serve(String members) throws Exception {
    // For example, serve(LINKED) writes {"R-1001": {"secret": "s3cr3t", "linked": true, "enabled":
    // true}}.
    Files.writeString(data, "{\"R-1001\": {\"secret\": \"s3cr3t\", " + members + "}}");
  }

  /** Starts the shift and lets its first sync answer. */
  private void start() {
    service = Robolectric.buildService(TrackingService.class,
      new Intent(app, TrackingService.class).setAction(TrackingService.ACTION_START)).create().startCommand(0, 1).get();
    // pass(0) runs only the tasks already due and waits until the first sync's answer is handled.
    pass(0);
  }

  private void pass(long millis) {
    // The watch does nothing; these tests check the state themselves after each pass.
    Phone.pass(service, millis, () -> { });
  }

  /**
   * Longitude is fixed at -46.6333, the value that fixesDuringARouteReachTheServer expects in the
   * server's line.
   */
  private Location location(double lat, float accuracy, long time) {
    Location location = new Location(LocationManager.GPS_PROVIDER);
    location.setLatitude(lat);
    location.setLongitude(-46.6333);
    location.setAccuracy(accuracy);
    location.setTime(time);
    return location;
  }

  /** Hands the fix to the GPS provider, which passes it on to its listeners. */
  private void fix(double lat) {
    // The fix is timestamped with the current wall clock, so it reaches the service as fresh.
    shadowOf(locations).simulateLocation(location(lat, 8, System.currentTimeMillis()));
    Phone.settle(service);
  }

  /**
   * Hands the fix to the service as a listener callback, with no provider's own interval between
   * fixes, as when the GPS and network providers both deliver.
   */
  private void deliver(double lat, float accuracy, long time) {
    // The service itself is the LocationListener, so calling it directly tests its own filtering
    // of fixes.
    service.onLocationChanged(location(lat, accuracy, time));
    Phone.settle(service);
  }

  /** The texts of the notices shown now, of the given channel. */
  private List<String> notices(String channel) {
    List<String> texts = new ArrayList<>();
    for (StatusBarNotification posted : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
      Notification notice = posted.getNotification();
      // Notices are told apart by channel id, so the running notice, the warnings and the
      // assignment alert are checked separately.
      if (notice.getChannelId().equals(channel)) texts.add(notice.extras.getString(Notification.EXTRA_TEXT));
    }
    return texts;
  }

  private List<String> warnings() {
    return notices("luma_delivery_warning");
  }

  private List<String> texts(int... ids) {
    List<String> texts = new ArrayList<>();
    for (int id : ids) texts.add(app.getString(id));
    return texts;
  }

  private boolean listening() {
    return shadowOf(locations).getLocationUpdateListeners().contains(service);
  }

  @Test public void anActiveRouteTurnsListeningOnAndItsEndTurnsItOff() throws Exception {
    start();
    assertTrue(listening());
    assertEquals(texts(R.string.delivery_active), notices("luma_delivery_running"));
    // Only a done stop is left, so the route no longer counts as active.
    serve(LINKED + ", \"route\": {\"id\": \"route-77\", \"stops\": [{\"status\": \"done\"}]}");
    pass(12_000);
    assertFalse(listening());
    assertEquals(texts(R.string.waiting_routes), notices("luma_delivery_running"));
    // An active route of a rider that is not enabled is ignored.
    serve("\"linked\": true, \"enabled\": false" + ACTIVE_ROUTE);
    pass(12_000);
    assertFalse(listening());
  }

  @Test public void eachFailedSyncShowsItsWarning() throws Exception {
    start();
    // The server answers 401 to a secret that does not match, and the expected warning is
    // code_reassigned, with listening turned off.
    RiderCredentials.save(app, "R-1001", "wrong");
    pass(12_000);
    assertEquals(texts(R.string.code_reassigned), warnings());
    assertFalse(listening());
    // Empty values make load return null, and link_again is expected.
    RiderCredentials.save(app, "", "");
    pass(12_000);
    assertEquals(texts(R.string.link_again), warnings());
    RiderCredentials.save(app, "R-1001", "s3cr3t");
    // With the server stopped, the request cannot connect, and internet_required is expected.
    server.stop();
    pass(12_000);
    assertEquals(texts(R.string.internet_required), warnings());
  }

  @Test public void anOfferAlertsOnceAndItsBubbleOpensTheApp() throws Exception {
    serve(LINKED + ", \"offer\": {\"id\": \"offer-5\"}");
    // The courier turns the bubble on, and allows it on the overlay screen that this opens.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // The click turns the switch on, which saves floating as true and opens the overlay settings
    // screen, because drawing over other apps is not yet allowed.
    activity.findViewById(R.id.floating).performClick();
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());
    ShadowSettings.setCanDrawOverlays(true);
    start();
    assertEquals(texts(R.string.new_route), notices("luma_delivery_assignment"));
    // Tapping the bubble is expected to open MainActivity and remove the bubble, as the next two
    // assertions check.
    Phone.bubble(service).performClick();
    assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    assertNull(Phone.bubble(service));
    // Dismissed by the courier, the same offer does not alert again.
    app.getSystemService(NotificationManager.class).cancelAll();
    // The next sync still returns offer-5, but the assignment notice must not come back.
    pass(12_000);
    assertEquals(texts(), notices("luma_delivery_assignment"));
  }

  @Test public void fixesDuringARouteReachTheServer() {
    start();
    pass(5_000);
    fix(-23.5505);
    assertEquals(1, server.fixes.size());
    // The check uses startsWith because the line ends with the fix's timestamp. Accuracy 8 prints
    // as 8.0 because the server reads it with optDouble.
    assertTrue(server.fixes.get(0).startsWith("R-1001 route-77 -23.5505 -46.6333 8.0"));
  }

  @Test public void tooSoonInaccurateOrStaleFixesAreNotSent() {
    start();
    pass(5_000);
    // Only this first fix is sent. The one 3 s later comes too soon, the one 2 s after that has an
    // accuracy of 600 m, and the last is timed 120 s in the past, so exactly one fix reaches the
    // server.
    deliver(-23.5505, 8, System.currentTimeMillis());
    pass(3_000);
    deliver(-23.5506, 8, System.currentTimeMillis());
    pass(2_000);
    deliver(-23.5507, 600, System.currentTimeMillis());
    deliver(-23.5508, 8, System.currentTimeMillis() - 120_000);
    assertEquals(1, server.fixes.size());
  }

  @Test public void aConflictTurnsListeningOffWithoutAWarning() throws Exception {
    start();
    // With the route gone, the server answers the gps call with 409, and the service stops
    // listening without a warning.
    serve(LINKED);
    pass(5_000);
    fix(-23.5505);
    assertFalse(listening());
    assertEquals(texts(), warnings());
  }

  @Test public void noFixFor35SecondsOfARouteWarnsOfNoSignal() {
    start();
    // 36 s without a fix is past the 35 s named in the test, so the no-signal warning is expected.
    pass(36_000);
    assertEquals(texts(R.string.gps_no_signal), warnings());
  }

  @Test public void providerAndPermissionChangesWarnAndReRegister() {
    start();
    shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    // Turning off only the GPS provider is expected to remove the listener and show
    // location_settings.
    pass(0);
    assertFalse(listening());
    assertEquals(texts(R.string.location_settings), warnings());
    shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    pass(12_000);
    // With network off too, the warning becomes gps_off.
    assertEquals(texts(R.string.gps_off), warnings());
    shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    pass(12_000);
    // Turning GPS back on is expected to register the listener again after the next pass.
    assertTrue(listening());
    shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    pass(12_000);
    // Revoking fine location while on a route is expected to show gps_permission_revoked.
    assertEquals(texts(R.string.gps_permission_revoked), warnings());
  }
}
