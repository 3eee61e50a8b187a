package com.zf;

import android.app.Application;

import com.zaldelix.cats.anrsupervisor.ANRSupervisor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * Keeps the ANR watchdog off for tests of other jobs: on a loaded machine the game view can take
 * longer to build on the paused main looper than the watchdog allows, and it would end the JVM.
 * The supervisor is made anew under this shadow, as the singleton may come from an earlier test.
 */
@Implements(ANRSupervisor.class)
public class ShadowANRSupervisor {
    @Implementation
    protected static ANRSupervisor getInstance() {
        return ReflectionHelpers.callConstructor(ANRSupervisor.class);
    }

    @Implementation
    protected void superviseForegroundOnly(Application application) {
    }
}
