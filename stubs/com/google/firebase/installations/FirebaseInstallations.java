// Stand-in for Firebase Installations. The real client registers each installation id with
// Firebase's server, which can't be had here (and would be reached on every getId). This one makes
// the id (FID) and its auth token itself, keeps them for the process's life and answers with Tasks.
package com.google.firebase.installations;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;

public class FirebaseInstallations {
    private static final long TOKEN_LIFETIME_MS = 60 * 60 * 1000;
    private static FirebaseInstallations instance;

    private final SecureRandom random = new SecureRandom();
    private String id;
    private String token;
    private long tokenExpiry;

    public static synchronized FirebaseInstallations getInstance() {
        if (instance == null)
            instance = new FirebaseInstallations();
        return instance;
    }

    public synchronized Task<String> getId() {
        if (id == null) {
            byte[] bytes = randomBytes(16);
            // A FID is 22 url-safe base64 characters whose first four bits are 0111.
            bytes[0] = (byte) (0x70 | (bytes[0] & 0x0f));
            id = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        }
        return Tasks.forResult(id);
    }

    /** The cached token unless it has expired or a refresh is forced. */
    public synchronized Task<InstallationTokenResult> getToken(boolean forceRefresh) {
        getId();
        if (forceRefresh || token == null || System.currentTimeMillis() >= tokenExpiry) {
            token = Base64.encodeToString(randomBytes(48), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            tokenExpiry = System.currentTimeMillis() + TOKEN_LIFETIME_MS;
        }
        return Tasks.forResult(new InstallationTokenResult(token));
    }

    /** Forgets the id and its token; the next getId makes a new one. */
    public synchronized Task<Void> delete() {
        id = null;
        token = null;
        return Tasks.forResult(null);
    }

    private byte[] randomBytes(int count) {
        byte[] bytes = new byte[count];
        random.nextBytes(bytes);
        return bytes;
    }
}
