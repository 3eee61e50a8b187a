/*
 * Connects Android audio focus to a native object, reporting every state change to it by ordinal
 * through onStateChanged on the game thread. Callers start requests with keepRequestFocus, tune
 * retries with setRequestingPeriod, and stop with abandonFocus or cleanup. Requests run as
 * TimerTask objects on a lazily created Timer, and system focus callbacks arrive through
 * focusListener. Every read and write of focusState, requestTask and focusTimer happens while
 * holding lock, including timer runs and system callbacks, so the state machine changes one step
 * at a time.
 */
package com.zf.audiofocus.android;

import services.ServiceLocator;

import android.content.Context;
import android.media.AudioManager;

import com.zf3.core.ZLog;
import com.zf3.core.events.GameActivityOnDestroyCalled;
import com.zf3.threads.IThreadManager;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.Subscribe;

public class AudioFocusManager {
    private static final String TAG = "AudioFocusManager";

    /**
     * Says why scheduleRequest was called; each reason is accepted only from certain focus states,
     * and MANUAL is the only one whose first attempt runs without delay.
     */
    enum FocusRequestReason {
        MANUAL,
        AFTER_LOSS,
        AFTER_INTERVAL_CHANGING
    }

    /**
     * The ordinal of each constant is what getStateOrdinal returns and what setFocusState passes
     * to native code, so reordering the constants changes those numbers.
     */
    public enum FocusState {
        NO_FOCUS,
        REQUESTING_FOCUS,
        HAS_FOCUS,
        NO_FOCUS_TRANSIENT,
        NO_FOCUS_TRANSIENT_CAN_DUCK
    }

    /**
     * Called on the game thread with the handle held at run time and the ordinal of the state just
     * entered.
     */
    private native void onStateChanged(long nativeHandle, int stateOrdinal);

    private long nativeHandle;

    private final Object lock = new Object();
    private AudioFocusManager.FocusState focusState;
    private AudioManager audioManager;
    /**
     * Retry interval in milliseconds; while it is 0 or negative, each schedule is a single attempt
     * with no repeat.
     */
    private int requestPeriod;
    private AudioManager.OnAudioFocusChangeListener focusListener;
    private Timer focusTimer;
    /**
     * The pending or repeating request task; it is cancelled and cleared once focus is granted or
     * focus is abandoned while requesting.
     */
    private TimerTask requestTask;

    /**
     * The initial NO_FOCUS is assigned directly rather than through setFocusState, so native code
     * gets no report for it. The listener takes the lock before handing the change to
     * onFocusChange.
     */
    public AudioFocusManager(long nativeHandle) {
        this.nativeHandle = nativeHandle; // Save raw handle to native object
        ServiceLocator.getInstance().getEventBus().register(this); // Start listening to activity's events
        this.audioManager = (AudioManager)ServiceLocator.getInstance().getContext().getSystemService(Context.AUDIO_SERVICE);
        this.focusListener = new AudioManager.OnAudioFocusChangeListener() {
            public void onAudioFocusChange(int focusChange) {
                synchronized (AudioFocusManager.this.lock) {
                    AudioFocusManager.this.onFocusChange(focusChange);
                }
            }
        };
        this.focusState = FocusState.NO_FOCUS;

        this.requestPeriod = 0;
    }

    public void cleanup() {
        // The handle is zeroed before abandonFocus, and the queued report reads the field when it
        // runs on the game thread, so a report caused by this call carries 0.
        this.nativeHandle = 0;
        // Ends the periodic requests and gives held focus back, so no timer requests focus later,
        // and ends the timer's thread.
        this.abandonFocus();
        synchronized (this.lock) {
            if (this.focusTimer != null) {
                this.focusTimer.cancel();
            }
            this.focusTimer = null;
        }
        ServiceLocator.getInstance().getEventBus().unregister(this);
    }

    public AudioFocusManager.FocusState getState() {
        synchronized(this.lock) {
            return this.focusState;
        }
    }


    public int getStateOrdinal() {
        return this.getState().ordinal();
    }

    // Starts periodic focus requests if focus is not held. A request only succeeds
    // once no other music is playing.
    public void keepRequestFocus() {
        // Only NO_FOCUS starts requests here; from HAS_FOCUS, REQUESTING_FOCUS or a transient
        // loss, scheduleRequest returns without doing anything.
        synchronized (this.lock) {
            this.scheduleRequest(FocusRequestReason.MANUAL);
        }
    }

    public void abandonFocus() {
        synchronized (this.lock) {
        // While requesting, focus was never granted, so only the task is cancelled. Focus is given
        // back to the AudioManager only in the states where it was granted.
        switch(this.focusState) {
            case REQUESTING_FOCUS:
                if (this.requestTask != null) {
                    this.requestTask.cancel();
                }
                this.requestTask = null;
                break;

            case HAS_FOCUS:
            case NO_FOCUS_TRANSIENT:
            case NO_FOCUS_TRANSIENT_CAN_DUCK:
                this.audioManager.abandonAudioFocus(this.focusListener);
                break;
            }
            this.setFocusState(FocusState.NO_FOCUS);
        }
    }

    /**
     * While requests are running, the old task is cancelled and a new one is scheduled with the
     * new period. For example, after a one-shot attempt failed at period 0, setting 1000 restarts
     * attempts every second.
     */
    public void setRequestingPeriod(int periodMs) {
        synchronized (this.lock) {
            this.requestPeriod = periodMs;

            if (this.focusState == FocusState.REQUESTING_FOCUS) {
                if (this.requestTask != null) {
                    this.requestTask.cancel();
                }                
                this.scheduleRequest(FocusRequestReason.AFTER_INTERVAL_CHANGING);
            }
        }
    }

    private boolean canRequestFocus() {
        // Only request while in the requesting state and no other music is playing
        return this.focusState == FocusState.REQUESTING_FOCUS
            && !this.audioManager.isMusicActive();
    }


    // Activity events handlers

    @Subscribe
    public void onActivityDestroy(GameActivityOnDestroyCalled event) {
        // Only stops event delivery; the timer and any held focus stay until cleanup or
        // abandonFocus.
        ServiceLocator.getInstance().getEventBus().unregister(this);
    }


    // Focus state handling

    private void onFocusChange(int focusChange) {
        // Runs with the lock held. A gain also ends a transient loss, returning the state to
        // HAS_FOCUS.
        switch(focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                this.setFocusState(FocusState.HAS_FOCUS);
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                // Only a permanent loss restarts periodic requests, and only from HAS_FOCUS or a
                // transient loss of it. Transient losses just record the state.
                this.scheduleRequest(FocusRequestReason.AFTER_LOSS);
            break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                this.setFocusState(FocusState.NO_FOCUS_TRANSIENT);
                break;
            
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                this.setFocusState(FocusState.NO_FOCUS_TRANSIENT_CAN_DUCK);
                break;
        }
    }

    /**
     * Repeated states are dropped, so native code is told only about real transitions. If no
     * thread manager is registered, the field still changes but no report is sent.
     */
    private void setFocusState(FocusState newState) {
        if (this.focusState == newState) {
            return;
        }

        this.focusState = newState;
        ZLog.info(TAG, "Audio focus state changed: " + this.focusState);
        IThreadManager thread = ServiceLocator.getInstance().getService(IThreadManager.class);
        if (thread == null) {
            ZLog.warning(TAG, "Couldn't report about new state: thread manager is absent.");
            return;
        }

        thread.runOnGameThread(new Runnable() {
            public void run() {
                AudioFocusManager.this.onStateChanged(AudioFocusManager.this.nativeHandle, newState.ordinal());
            }
        });
    }

    /**
     * Runs on the Timer thread under the lock. On any failure the state stays REQUESTING_FOCUS and
     * the repeating task tries again after the next period.
     */
    private boolean tryRequestFocus() {
        this.setFocusState(FocusState.REQUESTING_FOCUS);
        if (!this.canRequestFocus()) {
            return false;
        }

        if (this.audioManager.requestAudioFocus(this.focusListener, AudioManager.STREAM_MUSIC,
            AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
            return false;
        }

        // Cancelling the task from inside its own run stops later repeats; the current run still
        // finishes.
        if (this.requestTask != null) {
            this.requestTask.cancel();
            this.requestTask = null;
        }

        // The request was granted, so report the gain right away
        this.setFocusState(FocusState.HAS_FOCUS);
        return true;
    }

    /**
     * Combinations that are not accepted return silently, e.g. MANUAL while HAS_FOCUS, or
     * AFTER_LOSS from NO_FOCUS.
     */
    private void scheduleRequest(FocusRequestReason reason) {
        boolean isManual = reason == FocusRequestReason.MANUAL
                           && this.focusState == FocusState.NO_FOCUS;

        // After a permanent loss, start requesting again only if we had focus, even if it was
        // lost for a while before
        boolean isAfterLoss = reason == FocusRequestReason.AFTER_LOSS
                              && (this.focusState == FocusState.HAS_FOCUS
                                  || this.focusState == FocusState.NO_FOCUS_TRANSIENT
                                  || this.focusState == FocusState.NO_FOCUS_TRANSIENT_CAN_DUCK);

        // A changed interval only reschedules a request that is already running
        boolean isAfterChange = reason == FocusRequestReason.AFTER_INTERVAL_CHANGING
                                && this.focusState == FocusState.REQUESTING_FOCUS;
            
        if (!isManual && !isAfterLoss && !isAfterChange) {
            return;
        }

        this.setFocusState(FocusState.REQUESTING_FOCUS);

        // The field is overwritten; callers that replace a running task cancel it before calling
        // this.
        this.requestTask = new TimerTask() {
            public void run() {
                synchronized (AudioFocusManager.this.lock) {
                    AudioFocusManager.this.tryRequestFocus();
                }
            }
        };

        // Recreated here if cleanup has cancelled and cleared it.
        if (this.focusTimer == null) {
            this.focusTimer = new Timer();
        }

        // Until setRequestingPeriod gives a period (the field starts at 0), a request is tried once.
        if (this.requestPeriod <= 0) {
            this.focusTimer.schedule(this.requestTask, 0);
            return;
        }
        // With requestPeriod 500, a manual start tries at once and then every 500 ms; after a loss
        // or an interval change the first try waits 500 ms.
        this.focusTimer.schedule(this.requestTask, isManual ? 0 : this.requestPeriod, // delay
                                 this.requestPeriod);
    }
}
