package co.garlador.garlador;

import android.net.Uri;

import androidx.annotation.DrawableRes;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * Mutable builder for a share; each setter returns this so calls can be chained.
 */
public class ShareConfig extends ImmutableShareConfig {

    /*
        This class is a mutable form of ImmutableShareConfig. It is meant as a utility for the customer to be able to
        configure a share. The mergeWith(ShareConfig) method combines this ShareConfig with another
        ShareConfig into an ImmutableShareConfig. A configurator method returns "this" to allow
        chaining of configurator methods to a single line.

        The methods are annotated with @Keep so that they won't be stripped from the code when
        customers use Proguard.
     */

    @Keep
    public ShareConfig() {
        super();
    }

    /**
     * Fields set in defaultConfig win over fields of this config, despite the parameter name. For
     * example, this.message "a" with defaultConfig.message null gives "a", and with
     * defaultConfig.message "b" gives "b".
     */
    @NonNull
    ImmutableShareConfig mergeWith(@Nullable ShareConfig defaultConfig) {
        ImmutableShareConfig merged = new ImmutableShareConfig();

        if (this.data != null) {
            // The merged config gets its own map, so later changes to this.data do not reach it.
            // The values themselves are not copied.
            merged.data = new HashMap<>();
            merged.data.putAll(this.data);
        }

        if (defaultConfig == null) {
            // No other config given, copy the fields of this
            merged.recordingId = this.recordingId;
            // With no other config, the result holds the same values as this config.
            merged.fallbackImage = this.fallbackImage;
            merged.fallbackImageAsset = this.fallbackImageAsset;
            merged.url = this.url;
            merged.strategy = this.strategy;
            merged.message = this.message;
            merged.modalTitle = this.modalTitle;
        } else {
            // Take the fields from defaultConfig first, if null, take them from this
            merged.recordingId = defaultConfig.recordingId != null ? defaultConfig.recordingId : this.recordingId;
            merged.fallbackImage = defaultConfig.fallbackImage != null ? defaultConfig.fallbackImage : this.fallbackImage;
            merged.fallbackImageAsset = defaultConfig.fallbackImageAsset != null ? defaultConfig.fallbackImageAsset : this.fallbackImageAsset;
            merged.url = defaultConfig.url != null ? defaultConfig.url : this.url;
            merged.strategy = defaultConfig.strategy != null ? defaultConfig.strategy : this.strategy;
            merged.message = defaultConfig.message != null ? defaultConfig.message : this.message;

            // Data maps are combined instead of replaced. On a duplicate key the value from
            // defaultConfig wins because it is put last. For example, {a:1, b:2} from this and
            // {b:3} from defaultConfig give {a:1, b:3}.
            if (defaultConfig.data != null) {
                if (merged.data == null) {
                    merged.data = new HashMap<>();
                }
                merged.data.putAll(defaultConfig.data);
            }

            merged.modalTitle = defaultConfig.modalTitle != null ? defaultConfig.modalTitle : this.modalTitle;
        }

        return merged;
    }

    /**
     * Stores data for reference.
     * @param data Data to store with the share.
     * @return This config with the new data set
     */
    @Keep
    public ShareConfig data(@Nullable Map<String, Object> data) {
        // Keeps the caller's map itself, so changes the caller makes before mergeWith are still
        // seen.
        this.data = data;
        return this;
    }

    /**
     * Stores data for reference. The data will be parsed into a Map (or null) and then treated as in {@link #data(Map)}.
     * @param dataAsJson Data in JSON format
     * @return This config with the new data set
     */
    @Keep
    public ShareConfig dataAsJson(@Nullable String dataAsJson) {
        if (dataAsJson == null) {
            this.data = null;
        } else {
            // Parses with the Gson instance from Garlador, which must already be initialised.
            // Malformed JSON makes Gson throw here, and the previous data is then kept.
            this.data = Components.getInstance().gson().fromJson(dataAsJson, ShareSerializer.mapType);
        }
        return this;
    }

    /**
     * Sets the image which should be used when sharing to apps that don't have support for GIFs.
     * @param fallbackImage Image which should be used in other channels than GIF-capable apps.
     * @return This config with the new data set
     */
    @Keep
    public ShareConfig fallbackImage(@DrawableRes int fallbackImage) {
        this.fallbackImage = fallbackImage;
        return this;
    }

    /**
     * Sets the asset name of the image which should be used when sharing to apps that don't have support for GIFs.
     * @param fallbackImageAsset Image which should be used in other channels than GIF-capable apps.
     * @return This config with the new data set
     */
    @Keep
    public ShareConfig fallbackImageAsset(@Nullable String fallbackImageAsset) {
        this.fallbackImageAsset = fallbackImageAsset;
        return this;
    }

    /**
     * Sets the message that should be shared.
     * @param message Message for this specific share.
     * @return This config with the new data set
     */
    @Keep
    public ShareConfig message(@Nullable String message) {
        this.message = message;
        return this;
    }

    /**
     * Set the title of the modal that opens on share.
     * @param modalTitle Title to be used for the modal
     * @return This config with the new data set
     */
    @Keep
    public ShareConfig modalTitle(@Nullable String modalTitle) {
        this.modalTitle = modalTitle;
        return this;
    }

    /**
     * Sets the ID of the recording that should be shared.
     * @param recordingId ID of the recording that will be shared with this specific share
     * @return This config with the new data set
     */
    @Keep
    public ShareConfig recordingId(@Nullable String recordingId) {
        this.recordingId = recordingId;
        return this;
    }

    /**
     * Overrides the {@link SharingStrategy} of this share
     * @param strategy new Strategy. Must not be null.
     * @return This config with the new data set
     */
    @Keep
    public ShareConfig strategy(@NonNull SharingStrategy strategy) {
        this.strategy = strategy;
        return this;
    }

    /**
     * Sets a new url to be shared.
     * @param url new Url, or null.
     * @return This config with the new data set
     */
    @Keep
    public ShareConfig url(@Nullable Uri url) {
        this.url = url;
        return this;
    }
}
