/*
 * Replaces ZRenderer's natives with recorders that append to one static list, which tests read and
 * clear. Calls made on a thread whose name starts with "GLThread" are tagged "@GL".
 * nativeBackPressed returns backTaken, so a test decides whether the engine takes a back press.
 * Saving puts level 3 into the bundle and restoring records the level it reads back, which shows
 * the bundle's round trip.
 */
package com.zf;

import android.os.Bundle;

import com.zaldelix.cats.CatsRenderer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Records the engine's renderer natives, with "@GL" when called on the GL thread. */
@Implements(ZRenderer.class)
public class ShadowZRenderer {
    /**
     * Synchronized, because natives append from the GL thread while tests read from their own.
     */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    /**
     * Volatile, because the test thread sets it and the GL thread reads it.
     */
    public static volatile boolean backTaken;

    static void record(String call) {
        calls.add(call + (Thread.currentThread().getName().startsWith("GLThread") ? "@GL" : ""));
    }

    @Implementation protected boolean nativeBackPressed() { record("back"); return backTaken; }
    @Implementation protected void nativeMenuPressed() { record("menu"); }
    @Implementation protected void nativeOnPause() { record("pause"); }
    @Implementation protected void nativeOnResume() { record("resume"); }
    @Implementation protected void nativeOnDestroy() { record("destroy"); }
    @Implementation protected void nativeOnTouch(int action, int pointerId, float x, float y) { record("touch " + action + " " + x + "," + y); }
    /**
     * Recorded in the order the native receives them: top, bottom, left, right.
     */
    @Implementation protected void nativeSurfaceViewDisplayCutoutApplied(int top, int bottom, int left, int right) {
        record("cutout " + top + "," + bottom + "," + left + "," + right);
    }
    @Implementation protected void nativeSaveState(Bundle outState) { record("save"); outState.putInt("level", 3); }
    @Implementation protected void nativeRestoreState(Bundle state) { record("restore " + state.getInt("level")); }

    /** Listed beside ShadowZRenderer: without it, Robolectric may keep an earlier test's shadowless CatsRenderer. */
    @Implements(CatsRenderer.class)
    public static class OfCatsRenderer extends ShadowZRenderer {
    }
}
