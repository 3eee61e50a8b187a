package co.garlador.garlador;

/**
 * The SDK's native capture layer (GL read-back and frame storage). Its library is loaded by the
 * game's native side, so nothing is loaded here.
 */
final class JNI {
    private static final JNI instance = new JNI();

    enum PixelFormat {
        J420("J420");

        final String name;

        PixelFormat(String name) {
            this.name = name;
        }
    }

    private JNI() {
    }

    static JNI getInstance() {
        return instance;
    }

    native void initRenderThread();

    native void notifyRenderComplete();

    native void releaseFrame(Frame frame);

    native void configure(double scale, String renderMode);

    native void registerCallback(Object target, String methodName);

    native void resetBuffers();

    native int[] getNativeSize();

    native long captureFrameNative(String recipe, int captureHash, PixelFormat pixelFormat, boolean trackMetrics);

    native void finishFrame();

    native void onRenderThreadReady();
}
