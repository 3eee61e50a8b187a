package co.garlador.garlador;

import android.net.Uri;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A share with its referral code, url, state and custom data.
 */
public class Share implements Comparable<Share>, Serializable {

    /**
     * JSON names come from SerializedName, so the referral code travels under "id".
     */
    @SerializedName("id")
    @NonNull
    private ReferralCode referralCode;

    @SerializedName("createdAt")
    private Date createdAt;

    @SerializedName("updatedAt")
    private Date updatedAt;

    @SerializedName("state")
    private ShareState state;
    @SerializedName("data")
    private Map<String, Object> data;
    @SerializedName("url")
    private transient Uri url;
    @SerializedName("baseUrl")
    private String baseUrl;

    @SerializedName("isSubmitted")
    private boolean isSubmitted = false;

    /**
     * Keep fixed so previously serialized shares stay readable.
     */
    private final static long serialVersionUID = 1L;

    /**
     * Used to mark if the share went the fallback path.
     */
    @SerializedName("gifState")
    private String gifState;

    @SerializedName("mediaId")
    private String mediaId;

    /**
     * The Share constructor
     *
     * @param url          the url directed to when clicking a link
     * @param data         a custom set of properties.
     * @param referralCode the user and share ids associated with the share
     */
    Share(@Nullable Uri url, @Nullable Map<String, Object> data, @NonNull ReferralCode referralCode) {

        // New shares start as SENT with createdAt equal to updatedAt. A given data map is stored
        // without copying, and null becomes an empty map.
        this.referralCode = referralCode;
        this.state = ShareState.SENT;
        this.createdAt = ThreadUtils.now();
        this.updatedAt = this.createdAt;
        this.data = data == null ? new HashMap<String, Object>() : data;

        this.normalizeUrl(url);
    }

    /**
     * Drops scheme and authority. Path /a, query x=1 and fragment f become /a?x=1#f. Null input or
     * any failure stores "/".
     */
    private void normalizeUrl(@Nullable Uri url) {
        if (url == null) {
            this.url = Uri.parse("/");
            return;
        }

        try {
            // Keep only path, query and fragment
            Uri.Builder builder = new Uri.Builder();
            builder.encodedPath(url.getEncodedPath());
            builder.encodedQuery(url.getEncodedQuery())
                    .fragment(url.getFragment());

            this.url = builder.build();
        } catch (RuntimeException e) {
            Tracer.reportError(e);
            this.url = Uri.parse("/");
        }
    }

    /**
     * Uri is not Serializable, so the url is written as its string form and parsed back on read.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.defaultWriteObject();
        oos.writeObject(this.url.toString());
    }

    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        ois.defaultReadObject();
        this.url = Uri.parse((String) ois.readObject());
    }

    @Override
    public int compareTo(@NonNull Share other) {
        // Arguments are reversed, so sorting puts the newest share first.
        return other.createdAt.compareTo(createdAt);
    }

    /**
     * Generates a corresponding link in a particular domain for this associated share
     *
     * @param host The host to base the url on
     * @param path The path to base the url on, "/" if null or empty
     * @return parsed deep link url
     */
    @NonNull
    Uri buildUrl(@NonNull String host, @Nullable String path) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https");
        builder.authority(host);
        builder.encodedPath(path == null || path.isEmpty() ? "/" : path);
        // The leading slash is stripped so appendEncodedPath does not produce a double slash.
        String urlPath = this.url.getEncodedPath().equals("/") ? "" : this.url.getEncodedPath();
        if (urlPath.startsWith("/")) {
            urlPath = urlPath.substring(1);
        }
        if(!urlPath.isEmpty()) {
            builder.appendEncodedPath(urlPath);
        }
        // The share's own query is set before _m, so _m is appended after it.
        if (this.url.getEncodedQuery() != null) {
            builder.encodedQuery(this.url.getEncodedQuery());
        }
        // _m is added only when a user id resolves, directly or from preferences.
        if (referralCode.hasUserId()) {
            builder.appendQueryParameter("_m", referralCode.toString());
        }
        builder.fragment(this.url.getFragment());

        return builder.build();
    }

    String getBaseUrl() {
        return this.baseUrl;
    }

    void setBaseUrlFromUri(@NonNull Uri baseUrl) {
        // Stored as host followed by path, without a scheme.
        this.baseUrl = baseUrl.getHost() + baseUrl.getPath();
    }

    void setState(ShareState state) {
        this.state = state;
    }

    void setBaseUrl(@NonNull String baseUrl) {
        this.baseUrl = baseUrl;
    }

    void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    void setSubmitted(boolean submitted) {
        isSubmitted = submitted;
    }

    @Nullable
    String getMediaId() {
        return this.mediaId;
    }

    void setMediaId(@Nullable String mediaId) {
        this.mediaId = mediaId;
    }

    void setUpdatedAt(Date date) {
        this.updatedAt = date;
    }

    @NonNull
    String getShareId() {
        return referralCode.getShareId();
    }

    boolean isSubmitted() {
        return isSubmitted;
    }

    /**
     * Get the date and time associated with when the share was created.
     *
     * @return date and time of the share's creation
     */
    @Keep
    @NonNull
    public Date getCreatedAt() {
        return createdAt;
    }

    /**
     * Get the data associated with the share.
     *
     * @return map of custom data of the share
     */
    @Keep
    @NonNull
    public Map<String, Object> getData() {
        return this.data;
    }

    /**
     * Get the data associated with the share in JSON format.
     *
     * @return String of JSON-formatted data
     */
    @Keep
    @NonNull
    public String getDataAsJson() {
        // Uses the shared Gson instance, so its registered adapters apply to the data values.
        return Components.getInstance().gson().toJson(data);
    }

    /**
     * Get the referral code of the share.
     *
     * @return the shareId and userId associated with the share
     */
    @Keep
    @NonNull
    public ReferralCode getReferralCode() {
        return referralCode;
    }

    /**
     * Get the current state of the share.
     *
     * @return current ShareState, default is {@link ShareState#SENT}.
     */
    @Keep
    @NonNull
    public ShareState getState() {
        return state;
    }

    /**
     * Get the date and time when the share state was last updated.
     *
     * @return last update of the share's state
     */
    @Keep
    @NonNull
    public Date getUpdatedAt() {
        return updatedAt;
    }

    /**
     * Get the url associated with the share.
     *
     * @return url associated with this share
     */
    @Keep
    @NonNull
    public Uri getUrl() {
        return url;
    }

    /**
     * Mark this share as taking the fallback path.
     */
    void markFallback() {
        // The fallback mark lives in gifState as the literal "fallback".
        this.gifState = "fallback";
    }

    /**
     * If this share took the fallback path.
     *
     * @return true if this share was marked as a fallback share, otherwise false.
     */
    boolean isFallback() {
        // Null-safe, so an unset gifState reads as not fallback.
        return "fallback".equals(this.gifState);
    }

    /**
     * @return String description of the share.
     */
    @NonNull
    @Override
    public String toString() {
        // A new formatter per call avoids sharing a DateFormat instance between threads.
        final DateFormat format = new IsoDateFormat();
        return String.format(Locale.ENGLISH,
                "Share(state=%s, referralCode=%s, url=\"%s\", data=%s, createdAt=%s, updatedAt=%s)",
                state, referralCode.toString(true), url, data,
                format.format(createdAt), format.format(updatedAt));
    }

}
