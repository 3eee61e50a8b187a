package co.garlador.garlador;

import android.graphics.Rect;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.view.View;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

@RequiresApi(18)
final class OpenGLScreenCapture extends ScreenCapture {

	private final String glVersion;

	/**
	 * Only 3 selects ES3. Any other value falls back to ES2, both for the native render mode and
	 * for getGlVersion.
	 */
	public OpenGLScreenCapture(int version, double scale) {
		String renderModeName = version == 3 ? "OpenGLES3" : "OpenGLES2";
		JNI.getInstance().configure(scale, renderModeName);
		JNI.getInstance().registerCallback(this, "initializeRenderThread");
		glVersion = version == 3 ? "es3" : "es2";
	}

	@Override
	void reset() {
		Tracer.log("Resetting capture buffers");
		JNI.getInstance().resetBuffers();
	}

	@Override
	protected void prepare(View view) throws CaptureException {
		int[] size = JNI.getInstance().getNativeSize();
		// A zero width or height means the native side has no frame size yet. Throwing here leaves
		// the capture unprepared, so preparation is retried later.
		if (size[0] == 0 || size[1] == 0) {
			throw new CaptureException("Native size not ready yet");
		}
		setSize(size[0], size[1]);
	}

	@Override
	public boolean captureFrame(View view, @Nullable Rect bounds, @NonNull String recipe, int captureHash) {
		super.captureFrame(view, bounds, recipe, captureHash);

		boolean shouldTrackMetrics = Tracer.getDebugClient() != null;
		JNI.PixelFormat pixelFormat = JNI.PixelFormat.J420;

		// The native result packs capture time (top 16 bits), store time (next 16 bits) and byte count (low 32 bits)
		long result = JNI.getInstance().captureFrameNative(recipe, captureHash, pixelFormat, shouldTrackMetrics);
		// The times are tenths of a millisecond. For example, 0x0064003200001000 gives captureMs
		// 10.0, storeMs 5.0 and bytes 4096.
		int bytes = (int) result;
		if (shouldTrackMetrics) {
			Tracer.addTag("captureMs", (result >>> 48) / 10.0f);
			Tracer.addTag("storeMs", ((result >> 32) & 0xffff) / 10.0f);
			Tracer.addTag("bytes", bytes);
			Tracer.addTag("sampling", pixelFormat.name);
		}

		// A zero or negative byte count counts as a failed capture.
		if (bytes <= 0) {
			Tracer.log("Failed to get bytes from native frame capture");
			return false;
		}

		return true;
	}

	@Override
	void onPreCapture() {
		// Prepare lazily. While the native size is still unknown, this pass skips finishFrame.
		if (!isPrepared()) {
			try {
				prepare(null);
			} catch (CaptureException e) {
				Tracer.warn("Ignoring pre-capture fork, not prepared yet and failed to prepare");
				return;
			}
		}

		JNI.getInstance().finishFrame();
	}

	/**
	 * Public so it can be called by name from the native layer.
	 *
	 * As its first action it collects the EGL context of the calling thread. It then queues a
	 * Runnable on the Garlador render thread where it creates a new shared EGL context for
	 * Garlador, before it finally notifies the native layer that the render thread is ready.
	 */
	@Keep
	public void initializeRenderThread() {
		// These must be read on the calling GL thread before posting, because the current context
		// and display belong to this thread.
		final EGLContext externalContext = EGL14.eglGetCurrentContext();
		final EGLDisplay externalDisplay = EGL14.eglGetCurrentDisplay();

		// Allocate a pointer to recieve the context version in
		final int[] contextVersionInRef = new int[1];

		// Immediately query the external context's version
		EGL14.eglQueryContext(externalDisplay, externalContext, EGL14.EGL_CONTEXT_CLIENT_VERSION,
				contextVersionInRef, 0);

		// Everything from here runs on the renderer's thread, which builds its own context that
		// shares objects with externalContext.
		Components.getInstance().renderer().post(new Runnable() {
			@Override
			public void run() {

				// Create the a new EGLDisplay for the Garlador render thread.
				EGLDisplay garladorDisplay = EGL14.eglGetDisplay(
						EGL14.EGL_DEFAULT_DISPLAY);

				int[] eglVersion = new int[2];
				EGL14.eglInitialize(garladorDisplay, eglVersion, 0, eglVersion, 1);

				// Choose an EGLConfig
				final int glMajorVersion = contextVersionInRef[0];
				int[] attributes = {
						EGL14.EGL_COLOR_BUFFER_TYPE,  EGL14.EGL_RGB_BUFFER,
						EGL14.EGL_LEVEL,              0,
						EGL14.EGL_RENDERABLE_TYPE,    EGL14.EGL_OPENGL_ES2_BIT,
						EGL14.EGL_SURFACE_TYPE,       EGL14.EGL_PBUFFER_BIT,
						EGL14.EGL_NONE
				};

				EGLConfig[] configs = new EGLConfig[1];
				int[] numConfigs = new int[1];
				EGL14.eglChooseConfig(garladorDisplay, attributes, 0, configs, 0, configs.length, numConfigs, 0);
				EGLConfig garladorConfig = configs[0];

				// Simulate an EGLSurface at the minimum possible size
				int[] surfaceAttributes = {
						EGL14.EGL_WIDTH, 1,
						EGL14.EGL_HEIGHT, 1,
						EGL14.EGL_NONE
				};
				// This 1x1 pbuffer exists only so that eglMakeCurrent has a surface to bind.
				EGLSurface garladorSurface = EGL14.eglCreatePbufferSurface(
						garladorDisplay, garladorConfig, surfaceAttributes, 0);

				// Request the same client version that was queried from the external context.
				int[] ctxAttributes = {
						EGL14.EGL_CONTEXT_CLIENT_VERSION, glMajorVersion,
						EGL14.EGL_NONE
				};

				// This call creates the shared EGL context, which is what allows us to work with the
				// external context's resources. E.g. the textures used in the app.
				EGLContext garladorContext = EGL14.eglCreateContext(garladorDisplay, garladorConfig,
						externalContext, ctxAttributes, 0);

				// Make the new EGL context current for the new Garlador render thread
				EGL14.eglMakeCurrent(garladorDisplay, garladorSurface, garladorSurface, garladorContext);

				// Notify the native layer that we are done creating the shared EGL context
				JNI.getInstance().onRenderThreadReady();
			}
		});

	}

	@NonNull
	@Override
	String getGlVersion() {
		return glVersion;
	}
}
