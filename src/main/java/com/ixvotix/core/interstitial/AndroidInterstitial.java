package com.ixvotix.core.interstitial;

import android.opengl.GLSurfaceView;

/**
 * Base of the loaded ads that providers hand to the engine, which then calls isValid(), show()
 * and invalidate() on the subclass. The subclass reports the show through the on* methods; each
 * reaches the matching native notify* on the GL thread of the game view.
 */
public abstract class AndroidInterstitial {
    private final GLSurfaceView m_view;

    protected AndroidInterstitial(GLSurfaceView view) {
        m_view = view;
    }

    protected abstract void notifyInterstitialWillBeShown();

    protected abstract void notifyInterstitialWasPressed();

    protected abstract void notifyInterstitialWasClosed(boolean canBeIncented);

    protected abstract void notifyInterstitialError();

    protected void onInterstitialWillShow() {
        m_view.queueEvent(this::notifyInterstitialWillBeShown);
    }

    protected void onInterstitialPressed() {
        m_view.queueEvent(this::notifyInterstitialWasPressed);
    }

    protected void onInterstitialClosed(final boolean canBeIncented) {
        m_view.queueEvent(() -> notifyInterstitialWasClosed(canBeIncented));
    }

    protected void onInterstitialShowError() {
        m_view.queueEvent(this::notifyInterstitialError);
    }
}
