/*
 * Reads from preferences, once, whether this is the first session. It is then called for link
 * clicks (track) and by ApiClient after syncs and fetches (onNotifications, onUserId). The host
 * listener may be null; clicks are still reported to the server in that case.
 */
package co.garlador.garlador;

import android.content.SharedPreferences;

import java.util.List;

/**
 * Passes link clicks and the server's notifications to the host app's listener, reports link
 * clicks to the server, and keeps the user id the server gives.
 */
final class EventTracker {
    private final ReferralCodeFactory referralCodeFactory;
    private final BaseEventListener listener;
    /** True in the first run of the app with the SDK. */
    private final boolean firstSession;
    private volatile Garlador.OnUserIdReceivedListener userIdListener;

    EventTracker(ReferralCodeFactory referralCodeFactory, SharedPreferences preferences, BaseEventListener listener) {
        this.referralCodeFactory = referralCodeFactory;
        this.listener = listener;
        // The flag is read before it is written. The first tracker ever built sees false and sets
        // firstSession to true; every later one, in this or a later process, sees true.
        this.firstSession = !preferences.getBoolean("garlador-started", false);
        preferences.edit().putBoolean("garlador-started", true).apply();
    }

    void track(LinkClickedEvent event) {
        Components components = Components.getInstance();
        ReferralCode code = event.getReferralCode();
        // A click without a referral code is still reported, with a null share id and a null
        // referrer.
        ShareEvents clicked = new ShareEvents("link-clicked", components.idProvider().getId(),
                code == null ? null : code.getShareId());
        clicked.data.put("referrer", code == null ? null : code.toString());
        clicked.data.put("url", event.getUrl().toString());
        clicked.data.put("firstSession", firstSession);
        components.eventSender().send(clicked);
        if (listener != null) {
            listener.linkClicked(event);
        }
    }

    void onNotifications(List<NotificationEvent> events) {
        if (listener == null) {
            return;
        }
        // Only the two known notification subclasses reach the listener; any other
        // NotificationEvent is skipped.
        for (NotificationEvent event : events) {
            if (event instanceof SentShareOpenedEvent) {
                listener.sentShareOpened((SentShareOpenedEvent) event);
            } else if (event instanceof ReceivedShareOpenedEvent) {
                listener.receivedShareOpened((ReceivedShareOpenedEvent) event);
            }
        }
    }

    void onUserId(String userId) {
        // The user-id listener is told only when setUserId returns true; otherwise nothing more
        // happens.
        if (!referralCodeFactory.setUserId(userId)) {
            return;
        }
        // A local copy of the volatile field, so the null check and the call see the same
        // listener.
        Garlador.OnUserIdReceivedListener userIdListener = this.userIdListener;
        if (userIdListener != null) {
            userIdListener.onUserIdReceived(userId);
        }
    }

    void setUserIdListener(Garlador.OnUserIdReceivedListener userIdListener) {
        this.userIdListener = userIdListener;
    }
}
