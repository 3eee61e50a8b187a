package com.zf;

import android.app.Application;

import com.zaldelix.cats.anrsupervisor.ANRSupervisor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Keeps the ANR watchdog off for tests of other jobs: on a loaded machine the game view can take
 * longer to build on the paused main looper than the watchdog allows, and it would end the JVM.
 */
@Implements(ANRSupervisor.class)
public class ShadowANRSupervisor {
    @Implementation
    protected void superviseForegroundOnly(Application application) {
    }
}
