package com.zaldelix.cats;

import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;

import com.zf.BaseGameSurfaceView;

/**
 * Android-specific implementation of the OpenGL surface view that extends BaseGameSurfaceView
 * Handles Android-specific setup and rendering using ZRenderer
 */
public class CatsView extends BaseGameSurfaceView {

    /**
     * Creates a new CATS-specific surface view
     * @param activity The activity that owns this view
     * @param mainLayout The main layout to attach the view to
     */
    public CatsView(FragmentActivity activity, RelativeLayout mainLayout) {
        super(activity, mainLayout);

        // The renderer shares the view's jniManager. GLSurfaceView accepts setRenderer only once
        // per view.
        renderer = new CatsRenderer();
        renderer.jniManager = jniManager;
        setRenderer(renderer);

        // Registered under "renderer" only after setup, so lookups by that name get the configured
        // instance.
        jniManager.put("renderer", renderer);
    }
}
