package co.garlador.garlador;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Describes when a share from another user was used to open the app.
 */
public final class ReceivedShareOpenedEvent extends NotificationEvent implements Serializable {
    /**
     * Keep fixed so previously serialized events stay readable.
     */
    private final static long serialVersionUID = 1L;

    private final boolean isFirstSession;

    private final String senderUserId;

    private final Share share;

    private final Date date;

    /**
     * Only share may be null. The Date is stored as given, so later changes to that instance show
     * through getCreatedAt.
     */
    ReceivedShareOpenedEvent(boolean isFirstSession,
                             @NonNull String senderUserId,
                             @Nullable Share share,
                             @NonNull Date date) {
        super();
        this.isFirstSession = isFirstSession;
        this.senderUserId = senderUserId;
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
     * The user id of the user share sender
     *
     * @return the {@code String} id of the sender
     */
    @Keep
    @NonNull
    public String getSenderUserId() {
        return senderUserId;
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
                "ReceivedShareOpenedEvent(isFirstSession=%s, senderUserId=\"%s\", createdAt=%s, share=%s)",
                isFirstSession,
                senderUserId,
                format.format(date),
                share);
    }
}
