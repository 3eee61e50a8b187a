package com.zf;

import android.content.res.AssetManager;
import android.hardware.SensorEvent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The engine's renderer. The GL callbacks go to the engine; touches arrive on the UI thread, are
 * queued and handed to the engine on the GL thread before the next frame.
 */
public class ZRenderer implements GLSurfaceView.Renderer {
	public ZJNIManager jniManager;
	public AssetManager assetManager;
	private final List<MotionEvent> touchQueue = new ArrayList<>();

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		nativeOnSurfaceCreated(assetManager, jniManager);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		nativeOnSurfaceChanged(width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		List<MotionEvent> touches;
		synchronized (touchQueue) {
			touches = new ArrayList<>(touchQueue);
			touchQueue.clear();
		}
		for (MotionEvent event : touches) {
			int action = event.getActionMasked();
			if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_CANCEL) {
				for (int i = 0; i < event.getPointerCount(); i++)
					nativeOnTouch(action, event.getPointerId(i), event.getX(i), event.getY(i));
			} else {
				int i = event.getActionIndex();
				nativeOnTouch(action, event.getPointerId(i), event.getX(i), event.getY(i));
			}
			event.recycle();
		}
		nativeOnDrawFrame();
	}

	public boolean onTouchEvent(MotionEvent event) {
		synchronized (touchQueue) {
			touchQueue.add(MotionEvent.obtain(event));
		}
		return true;
	}

	/** Drops the touches not yet handed to the engine, so none arrive after a pause. */
	public void clearTouchQueue() {
		synchronized (touchQueue) {
			for (MotionEvent event : touchQueue)
				event.recycle();
			touchQueue.clear();
		}
	}

	/** rotation is the display rotation (0-3), so the engine can map the axes to the screen. */
	public void onSensorChanged(SensorEvent event, int rotation) {
		nativeOnSensorChanged(event.sensor.getType(), event.values.clone(), rotation);
	}

	native void nativeOnSurfaceCreated(AssetManager assetManager, ZJNIManager jniManager);
	native void nativeOnSurfaceChanged(int width, int height);
	native void nativeOnDrawFrame();
	native void nativeOnTouch(int action, int pointerId, float x, float y);
	native void nativeOnSensorChanged(int sensorType, float[] values, int rotation);
	public native boolean nativeBackPressed();
	public native void nativeMenuPressed();
	public native void nativeOnPause();
	public native void nativeOnResume();
	public native void nativeOnDestroy();
	public native void nativeSaveState(Bundle outState);
	public native void nativeRestoreState(Bundle savedInstanceState);
	public native void nativeSurfaceViewDisplayCutoutApplied(int top, int bottom, int left, int right);
}
