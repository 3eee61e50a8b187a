package co.garlador.garlador;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The install's identity towards the server: an id made on first use and kept until cleared.
 */
final class LocalData {
    private final SharedPreferences preferences;

    LocalData(Context context) {
        preferences = context.getSharedPreferences("garlador-local-data", Context.MODE_PRIVATE);
    }

    synchronized String getInstallId() {
        String id = preferences.getString("install-id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString("install-id", id).apply();
        }
        return id;
    }

    synchronized void clear() {
        preferences.edit().clear().apply();
    }
}
