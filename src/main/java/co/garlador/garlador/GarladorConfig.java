package co.garlador.garlador;

import android.net.Uri;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Configuration wrapper for {@link Garlador#start}.
 *
 * Each setter returns the config itself, so you can chain them together as
 * follows:
 *
 * <pre>{@code
 * GarladorConfig config = new GarladorConfig()
 *     .wrapper("Example wrapper", "1.0.0")
 *     .eventListener(this::garladorEventHandler);
 * } </pre>
 */
public final class GarladorConfig {

    /**
     * All fields stay null until their setter is called, and the getters pass null through to
     * start unchanged.
     */
    private String wrapperName;
    private String wrapperVersion;
    private BaseEventListener baseEventListener;
    /**
     * When null, start derives the base URI from the app key.
     */
    private Uri baseUri;

    /**
     * The setting "garlador.baseUrl", when given, is the base URL: runs and tests point the SDK at
     * the stand-in server with it (stubs/garlador/server).
     */
    @Keep
    public GarladorConfig() {
        String baseUrl = System.getProperty("garlador.baseUrl");
        if (baseUrl != null) {
            baseUri = Uri.parse(baseUrl);
        }
    }

    @Nullable
    Uri getBaseUri() {
        return baseUri;
    }

    @Nullable
    BaseEventListener getBaseEventListener() {
        return baseEventListener;
    }

    /**
     * A base listener you can implement in order to get notifications about Garlador events.
     *
     * @param baseEventListener The listener you wish to get Garlador event notifications on
     * @return The original config you initialized this method on.
     */
    @Keep
    public GarladorConfig baseEventListener(@NonNull BaseEventListener baseEventListener) {
        this.baseEventListener = baseEventListener;
        return this;
    }
    /**
     * Overrides the base URL that would otherwise be derived from the app key.
     *
     * @param baseUri The base URL to use
     * @return The original config you initialized this method on
     */
    @Keep
    public GarladorConfig baseUrl(@NonNull Uri baseUri) {
        this.baseUri = baseUri;
        return this;
    }

    /**
     * Use this if you want Garlador event notifications.
     * @param eventListener The event listener to register
     * @return The original config you initialized this method on
     */
    @Keep
    public GarladorConfig eventListener(@NonNull EventListener eventListener) {
        // There is a single listener slot, so this replaces any listener set with
        // baseEventListener, and the reverse.
        return baseEventListener(eventListener);
    }

    /**
     * @return The wrapper name set with {@link #wrapper}, if any
     */
    @Nullable
    String getWrapperName() {
        return wrapperName;
    }

    /**
     * @return The wrapper version set with {@link #wrapper}, if any
     */
    @Nullable
    String getWrapperVersion() {
        return wrapperVersion;
    }

    /**
     * Sets the name and version of the wrapper around the SDK.
     * @param name The name of the wrapper
     * @param version The version of the wrapper
     * @return The config you originally initialized the method on
     */
    @Keep
    public GarladorConfig wrapper(@NonNull String name, @NonNull String version) {
        // Name and version are always set together, and both reach the API client when start
        // builds it.
        this.wrapperName = name;
        this.wrapperVersion = version;
        return this;
    }

}
