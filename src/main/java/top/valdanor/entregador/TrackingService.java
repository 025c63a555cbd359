/*
 * Keeps a courier's location reported to a server while a delivery is in progress. Once
 * onStartCommand makes the service foreground, the periodic runnable repeats on the main looper
 * every 12 seconds: it queues a route sync on a single-thread executor and checks GPS health. The
 * sync reads the server's route and offer, then posts back to the main thread to turn location
 * listening on or off, update the ongoing notification, and raise a new-assignment alert or
 * overlay bubble. Location callbacks arrive on the main looper, filter and rate-limit fixes, then
 * upload them on the same executor. Two atomic flags let at most one sync and one upload be queued
 * at a time.
 */
package top.valdanor.entregador;

import android.Manifest;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TrackingService extends Service implements LocationListener {
  static final String ACTION_START = "top.valdanor.entregador.START";
  static final String ACTION_STOP = "top.valdanor.entregador.STOP";
  /**
   * Fixed notification ids, so each notify replaces the earlier notification of its kind instead
   * of stacking a new one.
   */
  private static final int ACTIVE_NOTICE = 7101;
  private static final int WARNING_NOTICE = 7102;
  private static final int NEW_NOTICE = 7103;
  /**
   * Channel ids. Only the assignment channel re-alerts on every post, because notice turns off
   * setOnlyAlertOnce for it alone.
   */
  private static final String ASSIGNMENT_CHANNEL = "luma_delivery_assignment";
  private static final String TRACKING_CHANNEL = "luma_delivery_running";
  private static final String WARNING_CHANNEL = "luma_delivery_warning";
  /**
   * Minimum gap between uploaded fixes. Faster fixes still refresh lastGpsAt but are not sent.
   */
  private static final long GPS_MIN_MS = 4_500L;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final ExecutorService work = Executors.newSingleThreadExecutor();
  /**
   * Set by compareAndSet before a task is queued and cleared in that task's finally block, so a
   * slow request makes later ticks or fixes skip work instead of queueing it.
   */
  private final AtomicBoolean syncPending = new AtomicBoolean(false);
  private final AtomicBoolean gpsPending = new AtomicBoolean(false);
  private LocationManager locationManager;
  private NotificationManager notifications;
  /**
   * Written on the main thread but read by upload tasks on the worker thread, hence volatile.
   */
  private volatile boolean routeActive = false;
  /**
   * Main-thread state. The times below come from elapsedRealtime, and 0 means unset.
   */
  private boolean gpsListening = false;
  private long lastGpsAt = 0;
  private long routeStartedAt = 0;
  private long lastSentAt = 0;
  /**
   * The warning text now shown; the empty string means no warning notification is up.
   */
  private String lastWarning = "";
  private TextView bubble;
  /**
   * Guards against a second startForeground or periodic loop on repeated starts, and lets queued
   * work and the loop stop after onDestroy.
   */
  private volatile boolean started = false;
  /**
   * Started only, never bound.
   */
  @Override public IBinder onBind(Intent intent) {
    return null;
  }

  @Override public void onCreate() {
    super.onCreate();
    locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
    notifications = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    NotificationChannel assignments = new NotificationChannel(ASSIGNMENT_CHANNEL,
      CourierLocale.text(this, R.string.new_route), NotificationManager.IMPORTANCE_HIGH);
    assignments.enableVibration(true);
    notifications.createNotificationChannel(assignments);
    notifications.createNotificationChannel(new NotificationChannel(TRACKING_CHANNEL,
      CourierLocale.text(this, R.string.channel_tracking), NotificationManager.IMPORTANCE_LOW));
    notifications.createNotificationChannel(new NotificationChannel(WARNING_CHANNEL,
      CourierLocale.text(this, R.string.channel_warnings), NotificationManager.IMPORTANCE_HIGH));
  }

  /**
   * Each guard stops the service. START_NOT_STICKY keeps the system from recreating it after a
   * kill, so only an explicit start resumes tracking.
   */
  @Override public int onStartCommand(Intent intent, int flags, int id) {
    if (intent != null && ACTION_STOP.equals(intent.getAction())) {
      stopSelf();
      return START_NOT_STICKY;
    }
    if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      stopSelf();
      return START_NOT_STICKY;
    }
    if (RiderCredentials.load(this) == null) {
      stopSelf();
      return START_NOT_STICKY;
    }
    // Later starts only re-run the guards; posting periodic again would run two loops at once.
    if (!started) {
      started = true;
      Notification foreground = notice(TRACKING_CHANNEL, "Luma Entregador",
        CourierLocale.text(this, R.string.waiting_routes), true);
      // From API 29 the foreground type is passed here, declaring this as location work.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        startForeground(ACTIVE_NOTICE, foreground, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
      } else {
        startForeground(ACTIVE_NOTICE, foreground);
      }
      handler.post(periodic);
    }
    return START_NOT_STICKY;
  }

  /**
   * Runs on the main looper and reschedules itself until started is false. The GPS check runs
   * every tick even when a sync is skipped.
   */
  private final Runnable periodic = new Runnable() {
    @Override public void run() {
      if (!started) return;
      if (syncPending.compareAndSet(false, true)) {
        work.execute(() -> {
          try {
            // Rechecked because the service may have been destroyed while this task waited in the
            // queue.
            if (started) syncRoute();
          } finally {
            syncPending.set(false);
          }
        });
      }
      checkGpsState();
      handler.postDelayed(this, 12_000);
    }
  };

  private Notification notice(String channel, String title, String text, boolean ongoing) {
    // Request codes 1 and 2 keep the open and stop PendingIntents distinct; FLAG_UPDATE_CURRENT
    // refreshes an existing one rather than creating another.
    PendingIntent open = PendingIntent.getActivity(this, 1,
      new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    Notification.Builder builder = new Notification.Builder(this, channel)
      .setSmallIcon(android.R.drawable.ic_menu_mylocation)
      .setContentTitle(title)
      .setContentText(text)
      .setContentIntent(open)
      .setOngoing(ongoing)
      .setOnlyAlertOnce(!ASSIGNMENT_CHANNEL.equals(channel));
    // Ongoing notices carry a finish-shift action that sends ACTION_STOP back to onStartCommand.
    if (ongoing) {
      PendingIntent stop = PendingIntent.getService(this, 2,
        new Intent(this, TrackingService.class).setAction(ACTION_STOP),
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
      builder.addAction(new Notification.Action.Builder(android.R.drawable.ic_menu_close_clear_cancel,
        CourierLocale.text(this, R.string.finish_shift), stop).build());
    }
    return builder.build();
  }

  private void showState(String text) {
    // Same id as the foreground notification, so this replaces its text in place.
    notifications.notify(ACTIVE_NOTICE, notice(TRACKING_CHANNEL, "Luma Entregador", text, true));
  }

  private void warning(String text) {
    // Checks repeat every 12 seconds, so an unchanged message is dropped rather than alerting
    // again. A different message replaces the shown one.
    if (text.equals(lastWarning)) return;
    lastWarning = text;
    notifications.notify(WARNING_NOTICE, notice(WARNING_CHANNEL, "⚠ Luma Entregador", text, false));
  }

  private void clearWarning() {
    if (lastWarning.isEmpty()) return;
    lastWarning = "";
    notifications.cancel(WARNING_NOTICE);
  }

  private boolean enabled(String provider) {
    // A provider whose state cannot be read counts as disabled.
    try {
      return locationManager.isProviderEnabled(provider);
    } catch (Exception error) {
      return false;
    }
  }

  /**
   * Reports only the first failure, in this order: permission, both providers off, no signal. The
   * no-signal timer uses the last fix, or the route start if no fix came yet. For example, a route
   * starting at 100000 ms with no fix warns at any tick after 135000. This method never clears a
   * warning.
   */
  private void checkGpsState() {
    if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      warning(CourierLocale.text(this, R.string.gps_permission_revoked));
      return;
    }
    if (!enabled(LocationManager.GPS_PROVIDER) && !enabled(LocationManager.NETWORK_PROVIDER)) {
      warning(CourierLocale.text(this, R.string.gps_off));
      return;
    }
    if (routeActive) {
      long baseline = lastGpsAt > 0 ? lastGpsAt : routeStartedAt;
      if (SystemClock.elapsedRealtime() - baseline > 35_000) {
        warning(CourierLocale.text(this, R.string.gps_no_signal));
      }
    }
  }

  private void listen(boolean active) {
    // Idempotent. Turning off resets lastGpsAt, so the next route's no-signal timer starts from
    // routeStartedAt.
    if (active == gpsListening) return;
    if (!active) {
      locationManager.removeUpdates(this);
      gpsListening = false;
      lastGpsAt = 0;
      return;
    }
    if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      warning(CourierLocale.text(this, R.string.gps_precise_required));
      return;
    }
    try {
      boolean registered = false;
      if (enabled(LocationManager.GPS_PROVIDER)) {
        // GPS asks for updates every 3.5 s or 3 m, network every 5.5 s or 10 m, both delivered on
        // the main looper.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3_500, 3, this, Looper.getMainLooper());
        registered = true;
      }
      if (enabled(LocationManager.NETWORK_PROVIDER)) {
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5_500, 10, this, Looper.getMainLooper());
        registered = true;
      }
      // Stays false when nothing registered, so the next sync's listen(true) retries.
      gpsListening = registered;
      if (!registered) {
        warning(CourierLocale.text(this, R.string.gps_settings));
      }
    } catch (SecurityException error) {
      warning(CourierLocale.text(this, R.string.location_not_allowed));
    }
  }

  private void syncRoute() {
    // Runs on the worker thread. Every change to service state is posted to the main handler.
    RiderCredentials credentials = RiderCredentials.load(this);
    if (credentials == null) {
      handler.post(() -> {
        routeActive = false;
        listen(false);
        warning(CourierLocale.text(this, R.string.link_again));
      });
      return;
    }
    try {
      Response response = request("GET", "/api/tracking/device/sync", credentials, null);
      // The credentials were rejected, so tracking stops until the courier links again.
      if (response.status == 401) {
        handler.post(() -> {
          routeActive = false;
          listen(false);
          warning(CourierLocale.text(this, R.string.code_reassigned));
        });
        return;
      }
      // Other statuses, along with JSON parse errors, land in the catch and show the internet
      // warning.
      if (response.status != 200) throw new Exception("server_unavailable");
      JSONObject body = new JSONObject(response.content);
      // Both flags must be true; otherwise the route and offer are ignored.
      boolean linked = body.optBoolean("linked", false) && body.optBoolean("enabled", false);
      JSONObject route = body.optJSONObject("route");
      boolean active = false;
      if (linked && route != null) {
        JSONArray stops = route.optJSONArray("stops");
        // The route counts as active as soon as any stop has status "active".
        if (stops != null) for (int index = 0; index < stops.length(); index++) {
          if ("active".equals(stops.optJSONObject(index).optString("status"))) {
            active = true;
            break;
          }
        }
      }
      JSONObject offer = linked ? body.optJSONObject("offer") : null;
      // active is set in the loop, so the lambda below captures this effectively final copy.
      boolean routeOn = active;
      handler.post(() -> {
        // An answer that lands after onDestroy would listen again and re-post the ongoing notice.
        if (!started) return;
        // Prefers the active route's id, then the offer's id. An empty id clears any shown alert
        // and bubble.
        String assignmentId = routeOn ? route.optString("id", "") : offer != null ? offer.optString("id", "") : "";
        assignment(assignmentId);
        // Set only on the switch from inactive to active, so syncs during a route do not restart
        // the no-signal timer.
        if (routeOn && !routeActive) routeStartedAt = SystemClock.elapsedRealtime();
        routeActive = routeOn;
        if (routeOn) {
          listen(true);
          showState(CourierLocale.text(this, R.string.delivery_active));
          checkGpsState();
        } else {
          listen(false);
          checkGpsState();
          // Leaves the providers-off warning in place when both providers are still disabled.
          if (enabled(LocationManager.GPS_PROVIDER) || enabled(LocationManager.NETWORK_PROVIDER)) clearWarning();
          showState(CourierLocale.text(this, R.string.waiting_routes));
        }
      });
    } catch (Exception error) {
      handler.post(() -> warning(CourierLocale.text(this, R.string.internet_required)));
    }
  }

  /**
   * The last alerted id is kept in the "alerts" preferences, so the same route or offer alerts
   * once, even across restarts. The bubble also needs the user's "floating" setting, overlay
   * permission and an unlocked screen.
   */
  private void assignment(String id) {
    if (!started) return;
    if (id.isEmpty()) {
      hideBubble();
      notifications.cancel(NEW_NOTICE);
      return;
    }
    SharedPreferences alerts = getSharedPreferences("alerts", MODE_PRIVATE);
    if (id.equals(alerts.getString("notified", ""))) return;
    alerts.edit().putString("notified", id).apply();
    String title = CourierLocale.text(this, R.string.new_route);
    // Before API 33 posting needs no runtime permission; from 33 on it needs POST_NOTIFICATIONS.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
        || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
      notifications.notify(NEW_NOTICE, notice(ASSIGNMENT_CHANNEL, "Luma Entregador", title, false));
    }
    if (alerts.getBoolean("floating", false) && Settings.canDrawOverlays(this)
        && !getSystemService(KeyguardManager.class).isKeyguardLocked()) {
      showBubble(title);
    }
  }

  private void showBubble(String text) {
    hideBubble();
    try {
      TextView view = new TextView(this);
      view.setText("Luma  •  " + text + "   ›");
      view.setTextColor(Color.WHITE);
      view.setTextSize(16);
      // Sixteen density-independent pixels in screen pixels. At density 2.0 that is 32 px, used
      // for padding and corner radius, with 64 px from the top.
      int pad = (int) (16 * getResources().getDisplayMetrics().density);
      view.setPadding(pad, pad, pad, pad);
      GradientDrawable background = new GradientDrawable();
      background.setColor(0xff153d35);
      background.setCornerRadius(pad);
      view.setBackground(background);
      // Not focusable and not touch-modal, so the bubble neither takes keyboard focus nor blocks
      // touches outside its bounds.
      WindowManager.LayoutParams params = new WindowManager.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
        PixelFormat.TRANSLUCENT);
      params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
      params.y = pad * 2;
      view.setOnClickListener(v -> {
        hideBubble();
        try {
          startActivity(new Intent(this, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        } catch (Exception ignored) { }
      });
      getSystemService(WindowManager.class).addView(view, params);
      bubble = view;
      // Auto-hides after 7.5 s, but only if this is still the current bubble, so a newer one is
      // not removed early.
      handler.postDelayed(() -> { if (bubble == view) hideBubble(); }, 7_500);
    } catch (Exception ignored) {
      // If adding the view failed, this resets the bubble state.
      hideBubble();
    }
  }

  private void hideBubble() {
    if (bubble == null) return;
    // Removal errors are ignored so the field is always cleared.
    try { getSystemService(WindowManager.class).removeView(bubble); } catch (Exception ignored) { }
    bubble = null;
  }

  @Override public void onLocationChanged(Location location) {
    // Ignores fixes outside a route, and fixes with no accuracy or accuracy outside 0 to 500 m.
    if (!routeActive || location == null || !location.hasAccuracy() || location.getAccuracy() < 0 || location.getAccuracy() > 500) return;
    // Set before the rate limit, so fixes that are not sent still count as signal for
    // checkGpsState.
    lastGpsAt = SystemClock.elapsedRealtime();
    clearWarning();
    // For example, a fix at 10000 ms after a send at 6000 is only 4000 ms later, below 4500, so it
    // is skipped.
    if (lastGpsAt - lastSentAt < GPS_MIN_MS) return;
    lastSentAt = lastGpsAt;
    double latitude = location.getLatitude();
    double longitude = location.getLongitude();
    float accuracy = location.getAccuracy();
    long timestamp = location.getTime();
    // Rejects bad coordinates and fixes whose time is more than a minute from the wall clock.
    if (!Double.isFinite(latitude) || !Double.isFinite(longitude) || timestamp <= 0
        || Math.abs(System.currentTimeMillis() - timestamp) > 60_000) return;
    // A fix that arrives while an upload is in flight is dropped, not queued.
    if (!gpsPending.compareAndSet(false, true)) return;
    work.execute(() -> {
      try {
        // Rechecked after the queue delay. The route may have ended or the fix grown stale.
        if (!started || !routeActive || Math.abs(System.currentTimeMillis() - timestamp) > 60_000) return;
        RiderCredentials credentials = RiderCredentials.load(this);
        if (credentials == null) return;
        try {
          JSONObject body = new JSONObject();
          body.put("lat", latitude);
          body.put("lng", longitude);
          body.put("accuracy", accuracy);
          body.put("timestamp", timestamp);
          Response response = request("POST", "/api/tracking/device/gps", credentials, body.toString());
          // 401 stops tracking with a warning; 403 and 409 stop it silently; 5xx warns. Other
          // statuses change nothing.
          if (response.status == 401) handler.post(() -> {
            routeActive = false;
            listen(false);
            warning(CourierLocale.text(this, R.string.rider_reassigned));
          });
          else if (response.status == 403 || response.status == 409) handler.post(() -> { routeActive = false; listen(false); });
          else if (response.status >= 500) handler.post(() -> warning(CourierLocale.text(this, R.string.gps_upload_unavailable)));
        } catch (Exception error) {
          handler.post(() -> warning(CourierLocale.text(this, R.string.gps_connection_unavailable)));
        }
      } finally {
        gpsPending.set(false);
      }
    });
  }

  @Override public void onProviderDisabled(String provider) {
    // listen(false) removes both providers. The next sync re-registers whichever is still enabled.
    handler.post(() -> { listen(false); if (routeActive) warning(CourierLocale.text(this, R.string.location_settings)); });
  }

  @Override public void onProviderEnabled(String provider) {
    // listen(true) returns early while already listening, so it is reset first to include the new
    // provider.
    handler.post(() -> { if (routeActive) { listen(false); listen(true); } });
  }

  @Override public void onDestroy() {
    // Cleared first so that a queued sync, a queued upload or a pending periodic tick exits
    // without acting.
    started = false;
    routeActive = false;
    handler.removeCallbacks(periodic);
    try { listen(false); } catch (Exception ignored) { }
    hideBubble();
    notifications.cancel(NEW_NOTICE);
    // Interrupts the running request and discards queued tasks.
    work.shutdownNow();
    notifications.cancel(WARNING_NOTICE);
    super.onDestroy();
  }

  private Response request(String method, String path, RiderCredentials credentials, String body) throws Exception {
    // Sends the rider code and device secret as headers. Redirects are not followed, so a 3xx
    // comes back as the status. The luma.server property points the app at another server.
    HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("luma.server", "https://courier-api.example") + path).openConnection();
    connection.setRequestMethod(method);
    connection.setConnectTimeout(8_000);
    connection.setReadTimeout(8_000);
    connection.setUseCaches(false);
    connection.setInstanceFollowRedirects(false);
    connection.setRequestProperty("Accept", "application/json");
    connection.setRequestProperty("X-Luma-Rider", credentials.code);
    connection.setRequestProperty("X-Luma-Device", credentials.secret);
    if (body != null) {
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
      try (OutputStream output = connection.getOutputStream()) {
        output.write(body.getBytes(StandardCharsets.UTF_8));
      }
    }
    try {
      int status = connection.getResponseCode();
      // The error stream may be null, in which case the content stays empty.
      InputStream input = status < 400 ? connection.getInputStream() : connection.getErrorStream();
      StringBuilder content = new StringBuilder();
      if (input != null) try (BufferedReader reader = new BufferedReader(
          new InputStreamReader(input, StandardCharsets.UTF_8))) {
        String line;
        while ((line = reader.readLine()) != null && content.length() < 8_192) content.append(line);
      }
      return new Response(status, content.toString());
    } finally {
      // Runs on success and failure alike, releasing the connection.
      connection.disconnect();
    }
  }

  /**
   * Status code plus body text, returned by request to its callers.
   */
  private static final class Response {
    final int status;
    final String content;
    Response(int status, String content) {
      this.status = status;
      this.content = content;
    }
  }
}
