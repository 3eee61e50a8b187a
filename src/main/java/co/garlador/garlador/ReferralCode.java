package co.garlador.garlador;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;
import java.util.Locale;

/**
 * The referral code of a share
 */
public class ReferralCode implements Serializable {
    private final static long serialVersionUID = 1L;

    private final String userId;
    private final String shareId;

    ReferralCode(@Nullable String userId, @Nullable String shareId) {
        // User ids shorter than 8 characters are discarded, so the stored referral link preference
        // is used instead.
        this.userId = userId == null || userId.length() < 8 ? null : userId;
        this.shareId = shareId;
    }

    @Nullable
    private String resolveUserId() {
        if (userId != null) {
            return userId;
        }

        // Fall back to the stored referral link
        return Components.getInstance().preferences().getString("garlador-referral-link", null);
    }

    boolean hasUserId() {
        return resolveUserId() != null;
    }

    /**
     * Equality compares the combined string, including any fallback user id read from preferences.
     */
    @Override
    public boolean equals(@Nullable Object other) {
        if (this == other) return true;
        if (other == null || ReferralCode.class != other.getClass())
            return false;
        return toString().equals(other.toString());
    }

    /**
     * Get the id of this share
     *
     * @return the share's unique id
     */
    @Keep
    @NonNull
    public String getShareId() {
        return shareId == null ? "" : shareId;
    }

    /**
     * Get the id of the user that was the origin of the share
     *
     * @return the user's unique id
     */
    @Keep
    @NonNull
    public String getUserId() {
        // Never throws. A failure reading preferences yields an empty id.
        try {
            String userId = resolveUserId();
            return userId != null ? userId : "";
        } catch (RuntimeException e) {
            Tracer.reportError(e);
            return "";
        }
    }

    @Override
    public int hashCode() {
        // The same combined string as equals, so equal codes hash alike.
        return toString().hashCode();
    }

    /**
     * @return String representation of the ReferralCode instance.
     */
    @NonNull
    @Override
    public String toString() {
        return toString(false);
    }

    /**
     * @return Verbose string representation of the ReferralCode instance.
     */
    @Keep
    @NonNull
    public String toString(boolean verbose) {
        if (!verbose) {
            // Plain concatenation with no separator, e.g. user "abcdefgh" and share "x1" give
            // "abcdefghx1". This string is the _m link parameter.
            return getUserId() + getShareId();
        } else {
            return String.format(Locale.ENGLISH, "ReferralCode(userId=\"%s\", shareId=\"%s\")",
                    getUserId(), getShareId());
        }
    }

}
