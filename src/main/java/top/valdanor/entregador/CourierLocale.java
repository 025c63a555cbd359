package top.valdanor.entregador;

import android.content.Context;

/**
 * The one way the app reads its texts. They ship in Brazilian Portuguese as the default
 * resources, the courier's language whatever the phone's locale is.
 */
final class CourierLocale {
  static String text(Context context, int id) {
    return context.getString(id);
  }
}
