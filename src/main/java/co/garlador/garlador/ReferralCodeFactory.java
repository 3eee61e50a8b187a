package co.garlador.garlador;

import android.content.SharedPreferences;

/**
 * Makes referral codes. The user id comes from the server (kept under "garlador-referral-link")
 * and always has USER_ID_LENGTH characters, so a combined id "userId + shareId" splits there.
 */
final class ReferralCodeFactory {
    static final int USER_ID_LENGTH = 16;

    private final SharedPreferences preferences;
    private final IdProvider idProvider;
    private volatile ReferralCode current = new ReferralCode(null, null);

    ReferralCodeFactory(SharedPreferences preferences, IdProvider idProvider) {
        this.preferences = preferences;
        this.idProvider = idProvider;
    }

    /** A new code for a share of this user; the user id is resolved from the preferences. */
    ReferralCode create() {
        current = new ReferralCode(null, idProvider.getId());
        return current;
    }

    /** The code made last. */
    ReferralCode current() {
        return current;
    }

    /** Splits a combined id, as written by ReferralCode.toString, into user and share id. */
    ReferralCode fromId(String combinedId) {
        if (combinedId == null || combinedId.length() <= USER_ID_LENGTH) {
            return new ReferralCode(combinedId, null);
        }
        return new ReferralCode(combinedId.substring(0, USER_ID_LENGTH), combinedId.substring(USER_ID_LENGTH));
    }

    /** Keeps the user id the server gave; false when it is the one already kept. */
    boolean setUserId(String userId) {
        if (userId == null || userId.equals(preferences.getString("garlador-referral-link", null))) {
            return false;
        }
        preferences.edit().putString("garlador-referral-link", userId).apply();
        return true;
    }

    /** Forgets this user's id; the server gives a new one at the next sync. */
    void reset() {
        preferences.edit().remove("garlador-referral-link").apply();
    }
}
