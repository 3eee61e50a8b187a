package co.garlador.garlador;

import androidx.annotation.NonNull;

/**
 * The app's key, checked for shape only: it is passed to the server as given and never decoded.
 */
final class AppKey {
    private final String value;

    private AppKey(String value) {
        this.value = value;
    }

    /** @throws IllegalArgumentException for a key that is empty or holds other than base64 characters */
    @NonNull
    static AppKey create(String value) {
        if (value == null || !value.matches("[A-Za-z0-9+/_=-]{16,}")) {
            throw new IllegalArgumentException("Invalid app key: " + value);
        }
        return new AppKey(value);
    }

    @NonNull
    String getValue() {
        return value;
    }
}
