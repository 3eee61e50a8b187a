package co.garlador.garlador;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Describes when a share from this user was opened by another user.
 */
public final class SentShareOpenedEvent extends NotificationEvent implements Serializable {
    /**
     * Keep fixed so previously serialized events stay readable.
     */
    private final static long serialVersionUID = 1L;

    private final boolean isFirstSession;

    private final String receiverUserId;

    private final Share share;

    private final Date date;

    /**
     * Only share may be null. The Date is stored as given, so later changes to that instance show
     * through getCreatedAt.
     */
    SentShareOpenedEvent(boolean isFirstSession,
                         @NonNull String receiverUserId,
                         @Nullable Share share,
                         @NonNull Date date) {
        super();
        this.isFirstSession = isFirstSession;
        this.receiverUserId = receiverUserId;
        this.share = share;
        this.date = date;
    }

    /**
     * The timestamp when the event occurred.
     *
     * @return the {@code Date} of the event.
     */
    @Keep
    @NonNull
    @Override
    public Date getCreatedAt() {
        return date;
    }

    /**
     * The user id of the user who opened the share
     *
     * @return the {@code String} id of the receiver
     */
    @Keep
    @NonNull
    public String getReceiverUserId() {
        return receiverUserId;
    }

    /**
     * The share which was opened, if available.
     *
     * @return the {@link Share} which was opened, null if no share is available
     */
    @Keep
    @Nullable
    public Share getShare() {
        return share;
    }

    /**
     * If this event happened within the current session or earlier.
     *
     * @return true if the event happened within the current session, otherwise false.
     */
    @Keep
    public boolean isFirstSession() {
        return isFirstSession;
    }

    /**
     * @return String description of the event.
     */
    @NonNull
    @Override
    public String toString() {
        // A new formatter per call avoids sharing a DateFormat instance between threads.
        final DateFormat format = new IsoDateFormat();
        // Locale.ENGLISH keeps the output independent of the device locale. A missing share prints
        // as null.
        return String.format(Locale.ENGLISH,
                "SentShareOpenedEvent(isFirstSession=%s, receiverUserId=\"%s\", createdAt=%s, share=%s)",
                isFirstSession,
                receiverUserId,
                format.format(date),
                share);
    }
}
