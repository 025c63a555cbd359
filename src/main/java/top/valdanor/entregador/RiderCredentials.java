package top.valdanor.entregador;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The courier's link to the server: the rider code and the device secret, kept in the app's
 * private preferences. MainActivity saves them; TrackingService sends them with every request.
 */
final class RiderCredentials {
  private static final String PREFERENCES = "rider";
  final String code;
  final String secret;

  private RiderCredentials(String code, String secret) {
    this.code = code;
    this.secret = secret;
  }

  /**
   * Null unless both values are saved and not empty, which is what stops the service's guard and
   * sync.
   */
  static RiderCredentials load(Context context) {
    SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    String code = preferences.getString("code", "");
    String secret = preferences.getString("secret", "");
    if (code.isEmpty() || secret.isEmpty()) return null;
    return new RiderCredentials(code, secret);
  }

  static void save(Context context, String code, String secret) {
    context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
      .putString("code", code).putString("secret", secret).apply();
  }
}
