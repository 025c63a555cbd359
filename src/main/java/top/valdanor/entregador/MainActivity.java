package top.valdanor.entregador;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start, and what the notices and the bubble open: links the courier and starts the
 * shift. There is no stop button, because the ongoing notice carries finish-shift.
 */
public final class MainActivity extends Activity {
  private EditText code;
  private EditText secret;

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    setContentView(R.layout.main);
    code = findViewById(R.id.code);
    secret = findViewById(R.id.secret);
    code.setHint(CourierLocale.text(this, R.string.rider_code));
    secret.setHint(CourierLocale.text(this, R.string.device_secret));
    RiderCredentials saved = RiderCredentials.load(this);
    if (saved != null) {
      code.setText(saved.code);
      secret.setText(saved.secret);
    }
    // TrackingService reads this switch from the same "alerts" preferences before showing a bubble.
    SharedPreferences alerts = getSharedPreferences("alerts", MODE_PRIVATE);
    Switch floating = findViewById(R.id.floating);
    floating.setText(CourierLocale.text(this, R.string.floating));
    floating.setChecked(alerts.getBoolean("floating", false));
    floating.setOnCheckedChangeListener((view, on) -> {
      alerts.edit().putBoolean("floating", on).apply();
      // Only the system's settings screen can grant drawing over other apps.
      if (on && !Settings.canDrawOverlays(this)) {
        startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
          Uri.parse("package:" + getPackageName())));
      }
    });
    Button start = findViewById(R.id.start);
    start.setText(CourierLocale.text(this, R.string.start_shift));
    start.setOnClickListener(view -> startShift());
  }

  private void startShift() {
    RiderCredentials.save(this, code.getText().toString(), secret.getText().toString());
    // Fine location is asked with coarse, as Android 12 and later require. Posting notices needs
    // its own permission from API 33.
    String[] wanted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
      ? new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
          Manifest.permission.POST_NOTIFICATIONS}
      : new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    List<String> missing = new ArrayList<>();
    for (String permission : wanted) {
      if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) missing.add(permission);
    }
    if (missing.isEmpty()) track();
    else requestPermissions(missing.toArray(new String[0]), 1);
  }

  @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
    track();
  }

  private void track() {
    // Location is all the service needs to start; its own guards decide the rest.
    if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
      startForegroundService(new Intent(this, TrackingService.class).setAction(TrackingService.ACTION_START));
    }
  }
}
