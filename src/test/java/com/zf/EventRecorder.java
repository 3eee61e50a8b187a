/*
 * Registers itself on the locator's event bus when built and records a short label for each game
 * activity event it receives, in arrival order; a result event also records its request code, for
 * example "Result 5". Callers must close() it, or it stays on the bus and keeps recording events
 * from later tests.
 */
package com.zf;

import com.zf3.core.events.ActivityResultReceived;
import com.zf3.core.events.GameActivityOnCreateCalled;
import com.zf3.core.events.GameActivityOnDestroyCalled;
import com.zf3.core.events.GameActivityOnPauseCalled;
import com.zf3.core.events.GameActivityOnResumeCalled;
import com.zf3.core.events.GameActivityOnStartCalled;
import com.zf3.core.events.GameActivityOnStopCalled;
import com.zf3.core.events.NewIntentReceived;
import com.zf3.core.events.PermissionsResultReceived;

import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;

import services.ServiceLocator;

/** Subscribes to the game activity's events on the bus and lists their class names. */
public class EventRecorder {
    public final List<String> events = new ArrayList<>();

    public EventRecorder() { ServiceLocator.getInstance().getEventBus().register(this); }
    public void close() { ServiceLocator.getInstance().getEventBus().unregister(this); }

    @Subscribe public void on(GameActivityOnCreateCalled e) { events.add("Create"); }
    @Subscribe public void on(GameActivityOnStartCalled e) { events.add("Start"); }
    @Subscribe public void on(GameActivityOnResumeCalled e) { events.add("Resume"); }
    @Subscribe public void on(GameActivityOnPauseCalled e) { events.add("Pause"); }
    @Subscribe public void on(GameActivityOnStopCalled e) { events.add("Stop"); }
    @Subscribe public void on(GameActivityOnDestroyCalled e) { events.add("Destroy"); }
    @Subscribe public void on(NewIntentReceived e) { events.add("NewIntent"); }
    @Subscribe public void on(ActivityResultReceived e) { events.add("Result " + e.requestCode); }
    @Subscribe public void on(PermissionsResultReceived e) { events.add("Permissions"); }
}
