/*
 * Turns the game view's keep-screen-on flag on or off. The constructor looks up and casts the
 * activity and the GLSurfaceView service once, and keepScreenOn posts the change to the activity's
 * UI thread.
 */
package com.zaldelix.cats;

import services.ServiceLocator;

import android.opengl.GLSurfaceView;

import androidx.fragment.app.FragmentActivity;

public class SleepControl {
    private FragmentActivity m_fragmentActivity;
    private CatsView m_catsView;

    public SleepControl() {
        m_fragmentActivity = (FragmentActivity) ServiceLocator.getInstance().getActivity();
        m_catsView = (CatsView) ServiceLocator.getInstance().getService(GLSurfaceView.class);
    }

    public void keepScreenOn(final boolean keepOn) {
        m_fragmentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_catsView.setKeepScreenOn(keepOn);
            }
        });
    }
}
